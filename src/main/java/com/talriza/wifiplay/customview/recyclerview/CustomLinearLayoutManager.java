package com.talriza.wifiplay.customview.recyclerview;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The layout manager of the song lists (host screen, MusicAddActivity).
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The lists are changed from worker threads, so a layout pass can see a size that no
        // longer matches the adapter. The IndexOutOfBoundsException is logged and that pass is
        // skipped.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void scrollToPosition(int position) {
        try {
            Log.d("MusicAdapterUpdateTag", "MyLinearLayoutManager. scrollToPosition. position:" + position);
            super.scrollToPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Predictive item animations stay off, matching the null item animator.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
