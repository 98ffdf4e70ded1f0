/*
 * Maps each vertical offset of an AppBarLayout to expanded, collapsed or in between. The
 * subclass's onStateChanged is called only when that state differs from the last one reported.
 */
package com;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Turns the app bar's offset into a state and reports each change of state once.
 */
public abstract class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

    public enum AppBarState {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Starts as IDLE, so a first offset in the middle range reports nothing until the bar reaches
     * one end.
     */
    private AppBarState currentState = AppBarState.IDLE;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        AppBarState state;
        if (i == 0) {
            state = AppBarState.EXPANDED;
        } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {
            state = AppBarState.COLLAPSED;
        } else {
            state = AppBarState.IDLE;
        }
        if (state != currentState) {
            currentState = state;
            onStateChanged(appBarLayout, state);
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, AppBarState state);
}
