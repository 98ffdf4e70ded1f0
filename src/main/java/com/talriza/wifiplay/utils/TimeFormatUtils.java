/*
 * Formats a millisecond duration as a zero-padded clock string: mm:ss under an hour, hh:mm:ss from
 * one hour up, and 00:00 for zero or negative input. For example, 3725000 ms is 3725 s, which
 * gives 05 seconds, 62 minutes, then 01 hour and 02 minutes, so the result is "01:02:05".
 */
package com.talriza.wifiplay.utils;

public final class TimeFormatUtils {

    public static String formatDuration(int duration) {
        if (duration <= 0) {
            return "00:00";
        }

        // Integer division drops the fraction, so 999 ms shows as 00:00.
        duration = duration / 1000;
        int second = duration % 60;
        String sStr = "" + second;
        if (second >= 10) {
            sStr = "" + second;
        } else {
            sStr = "0" + second ;
        }

        if (duration < 60) {
            return "00:" + sStr;
        }

        duration = duration / 60;
        int minute = duration % 60;
        String mStr = "" + minute;
        if (minute >= 10) {
            mStr = "" + minute;
        } else {
            mStr = "0" + minute;
        }

        if (duration < 60) {
            return mStr + ":" + sStr;
        }

        int hour = duration / 60;
        String hStr = "" + hour;
        if (hour >= 10) {
            hStr = "" + hour;
        } else {
            hStr = "0" + hour;
        }

        return hStr + ":" + mStr + ":" + sStr;
    }
}
