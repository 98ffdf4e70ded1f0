/*
 * Supplies a DialogFragment base whose subclasses only build the Dialog. The final onCreateDialog
 * passes whether the host activity is in multi-window mode to createDialog and keeps the result in
 * the shared dialog field. show replaces any fragment already under the same tag in one
 * transaction and commits it even after state is saved.
 */
package com.transsion.transsion_gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
public abstract class BaseDialogFragment extends DialogFragment {


    /**
     * Set by onCreateDialog each time the dialog is created, so subclasses can reach it
     * afterwards; it is null before then.
     */
    protected Dialog dialog;

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // isInMultiWindowMode exists only from API 24, and a detached fragment has no activity;
        // both cases fall back to false.
        if (Build.VERSION.SDK_INT >= 24) {
            Activity activity = getActivity();
            if (activity != null) {
                dialog = createDialog(activity.isInMultiWindowMode());
            } else {
                dialog = createDialog(false);
            }
        } else {
            dialog = createDialog(false);
        }
        return dialog;
    }

    @NonNull
    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Removing an existing fragment with this tag in the same transaction as the add keeps
            // two copies from sitting under one tag.
            Fragment fragment = manager.findFragmentByTag(tag);
            FragmentTransaction ft = manager.beginTransaction();
            if (fragment != null) {
                ft.remove(fragment);
            }
            ft.add(this, tag);
            // On API 24 and up the commit runs synchronously and is skipped if the manager is
            // already destroyed; older versions queue it. An IllegalStateException from any of
            // these steps is swallowed so it does not reach the caller.
            if (Build.VERSION.SDK_INT >= 24) {
                if (!manager.isDestroyed()) {
                    ft.commitNowAllowingStateLoss();
                }
            } else {
                ft.commitAllowingStateLoss();
            }
        } catch (IllegalStateException ignore) {
        }
    }

    /**
     * Builds the dialog to show; the flag is true only when the activity is attached, the device
     * runs API 24 or later and the activity is in multi-window mode.
     */
    protected abstract Dialog createDialog(boolean isInMultiWindowMode);

}
