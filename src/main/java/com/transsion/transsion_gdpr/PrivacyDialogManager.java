/*
 * Static entry point that forwards a callback to PrivacyDialogFragment, shows a new instance under
 * a fixed tag, and reports whether a fragment with that tag is added.
 */
package com.transsion.transsion_gdpr;

import android.app.Fragment;
import android.app.FragmentManager;

public class PrivacyDialogManager {

    public static void setCallback(PrivacyCallback callback) {
        PrivacyDialogFragment.setCallback(callback);
    }

    public static void show(FragmentManager manager) {
        PrivacyDialogFragment.newInstance().showDialog(manager, "privacy_fragment_tag",true);
    }

    public static boolean isShowing(FragmentManager manager) {
        Fragment fragment = manager.findFragmentByTag("privacy_fragment_tag");
        // A fragment found under the tag that is not currently added counts as not showing.
        return fragment != null && fragment.isAdded();
    }
}
