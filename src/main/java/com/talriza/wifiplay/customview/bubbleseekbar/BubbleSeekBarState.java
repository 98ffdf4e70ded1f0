/*
 * Holds a seek bar's track, text, thumb, bubble and timing settings as package-private fields with
 * no logic of its own. The constructor takes a BubbleSeekBar but reads nothing from it, so every
 * field starts at its Java default (0, 0f or false) until code in this package assigns it.
 */
package com.talriza.wifiplay.customview.bubbleseekbar;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BubbleSeekBarState {
    float trackLeft, trackTop;
    int trackWidth, progressWidth, progressLeft, progressRight;
    boolean isRtl;
    int minValue, sectionCount, sectionCountValue, sectionStart;
    int textSize, sectionTextSize;
    boolean autoAdjustSection;
    boolean showSectionText;
    boolean isFloat;
    boolean showThumbText, showSectionMark;
    float thumbRadius;
    int thumbWidth, thumbHeight;
    int bubbleColor, bubbleTextColor;
    int seekBy;
    int alwaysShowBubble;
    boolean touchActive;
    boolean hasSection;
    boolean reserveDecimal;
    long animDuration;
    boolean showProgressText;
    long delay;
    boolean showProgress, showBubble;
    int touchToSeek;

    BubbleSeekBarState(BubbleSeekBar bar) {
    }
}
