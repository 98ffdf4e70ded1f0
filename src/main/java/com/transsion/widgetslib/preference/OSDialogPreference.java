/*
 * Base for preferences that open an OsAlertDialog on click and report which button closed it.
 * showDialog builds the dialog from the stored title, icon, button texts and either a custom
 * layout or a plain message. It also registers with the PreferenceManager through reflection, so
 * onActivityDestroy can dismiss the dialog. onDismiss unregisters, clears the dialog and calls
 * onDialogClosed with whether the last click was BUTTON_POSITIVE. Subclasses customise through
 * onPrepareDialogBuilder, bindMessage, needInputMethod and onDialogClosed, and the saved-state
 * pair carries an open dialog across recreation.
 */
package com.transsion.widgetslib.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.DialogUtils;
import com.OsAlertDialog;
import com.transsion.widgetslib.R;

import java.lang.reflect.Method;

public abstract class OSDialogPreference extends Preference implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, PreferenceManager.OnActivityDestroyListener {
    private CharSequence dialogTitle;
    private CharSequence dialogMessage;
    private Drawable dialogIcon;
    private CharSequence positiveText;
    private CharSequence negativeText;

    /**
     * Layout for the custom dialog body; 0 means no custom view, so the plain message is used.
     */
    private int layoutResId;
    /**
     * Non-null only between showDialog and onDismiss; onClick checks it to avoid opening a second
     * dialog.
     */
    private Dialog dialog;
    /**
     * Last button reported through onClick; it is reset to BUTTON_NEGATIVE on each show, so
     * closing without a button reports a negative result.
     */
    private int clickedButton;
    /**
     * Kept so createCustomView can inflate with the builder's themed context.
     */
    private OsAlertDialog.Builder dialogBuilder;

    /**
     * With paddingEnd, applied as the row's horizontal padding in onBindView.
     */
    private int paddingStart;
    private int paddingEnd;

    /**
     * Posted to the dialog's decor view by scheduleDismiss.
     */
    private Runnable dismissRunnable;

    /**
     * Null when there is no dialog or it has no window, in which case callers skip posting or
     * removing.
     */
    @Nullable
    private View getDialogDecorView() {
        if (null != dialog && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        } else {
            return null;
        }
    }

    private void removeDismissCallbacks() {
        View dialogDecorView = getDialogDecorView();
        if (null != dialogDecorView) {
            dialogDecorView.removeCallbacks(dismissRunnable);
        }
    }

    /**
     * Removing before posting keeps at most one dismissRunnable pending; three calls in a row
     * still leave a single queued run.
     */
    void scheduleDismiss() {
        removeDismissCallbacks();
        View dialogDecorView = getDialogDecorView();
        if (null != dialogDecorView) {
            dialogDecorView.post(dismissRunnable);
        }
    }

    @Override
    public void onActivityDestroy() {
        // Dismissing here when the host activity is destroyed also runs onDismiss, and with it the
        // unregister step.
        if (dialog != null && dialog.isShowing()) {
            this.dialog.dismiss();
        }

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Only when the row is a LinearLayout whose second child is a RelativeLayout is that
        // child's side margin zeroed and the container given paddingStart and paddingEnd; other
        // row layouts are left untouched.
        if (view instanceof LinearLayout) {
            LinearLayout container = (LinearLayout) view;
            if (container.getChildCount() >= 2) {
                View child = container.getChildAt(1);
                if (child instanceof RelativeLayout) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                    lp.setMarginStart(0);
                    lp.setMarginEnd(0);
                    child.setLayoutParams(lp);

                    container.setPadding(paddingStart, container.getPaddingTop(), paddingEnd, container.getPaddingBottom());
                }
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onClick() {
        // Ignores taps while the dialog is showing, so repeated clicks never stack dialogs.
        if (dialog == null || !dialog.isShowing()) {
            showDialog((Bundle)null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Undoes the reflective registration made in showDialog.
        this.invokeManagerMethod(getPreferenceManager(), "unregisterOnActivityDestroyListener");
        this.dialog = null;
        // Only BUTTON_POSITIVE counts as a positive result; every other button code and dismissal
        // without a click yield false.
        onDialogClosed(clickedButton == DialogInterface.BUTTON_POSITIVE);
    }

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    protected void showDialog(Bundle state) {
        Context context = getContext();

        // The default is negative, so a back press or other dismissal without a button counts as a
        // cancel.
        this.clickedButton = DialogInterface.BUTTON_NEGATIVE;

        OsAlertDialog.Builder builder = new OsAlertDialog.Builder(context);
        builder.setTitle(dialogTitle);
        builder.setIcon(dialogIcon);
        builder.setNegativeButton(positiveText, this);
        builder.setPositiveButton(negativeText, this);
        // Must be stored before createCustomView, which inflates from this builder's context.
        dialogBuilder = builder;

        View contentView = createCustomView();
        if (contentView != null) {
            bindMessage(contentView);
            builder.setCustomView(contentView);
        } else {
            builder.setMessage(dialogMessage);
        }

        onPrepareDialogBuilder(builder);
        invokeManagerMethod(getPreferenceManager(), "registerOnActivityDestroyListener");
        dialog = builder.create();
        DialogUtils.setupAlertDialog(context, dialog, true, true);
        // The saved dialog state is applied before show, so the reopened dialog returns with its
        // previous content.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }

        if (needInputMethod()) {
            setSoftInputAdjust(dialog);
        }

        dialog.setOnDismissListener(this);

        dialog.show();
    }

    /**
     * Looks up the named method declared on the manager's own class with one
     * OnActivityDestroyListener parameter and calls it with this. Any failure is printed and
     * ignored, so the dialog still opens but is not dismissed on activity destroy.
     */
    private void invokeManagerMethod(PreferenceManager prefManager, String methodName) {
        try {
            Method method = prefManager.getClass().getDeclaredMethod(methodName, PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            method.invoke(prefManager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Keeps the soft input visible while the dialog is shown.
     * @param dialog the dialog of preference.
     */
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    private void setSoftInputAdjust(Dialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Subclasses return true to keep the soft keyboard visible while the dialog is open.
     */
    protected boolean needInputMethod() {
        return false;
    }

    /**
     * The exact class match means states of other classes, including a subclass's own SavedState,
     * go straight to super.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            // Reopens the dialog with its saved bundle only when it was showing at save time.
            if (myState.wasShowing) {
                showDialog(myState.dialogState);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Wraps the state only while the dialog is showing; otherwise the plain super state is
        // saved.
        if (dialog != null && dialog.isShowing()) {
            final SavedState myState = new SavedState(superState);
            myState.wasShowing = true;
            myState.dialogState = dialog.onSaveInstanceState();
            return myState;
        } else {
            return superState;
        }
    }


    /**
     * Hook run after the title, icon, buttons and content are set, and before create.
     */
    protected void onPrepareDialogBuilder(OsAlertDialog.Builder builder) {
    }
    /**
     * Only records the button; the result is reported later from onDismiss.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickedButton = which;
    }


    protected void onDialogClosed(boolean positiveResult) {
    }

    @Nullable
    public CharSequence getDialogMessage() {
        return dialogMessage;
    }


    /**
     * writeToParcel must write in the order the Parcel constructor reads: the showing flag as int
     * 1 or 0, then the dialog bundle.
     */
    private static class SavedState extends Preference.BaseSavedState {
        boolean wasShowing;
        Bundle dialogState;

        public SavedState(Parcel source) {
            super(source);
            wasShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(wasShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }


        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    protected OSDialogPreference(Context context) {
        super(context);
    }

    /**
     * Hides the message view when the message is null or empty and shows it otherwise; text is set
     * only when the view is a TextView, and visibility changes only when it differs.
     */
    @CallSuper
    protected void bindMessage(View contentView) {
        View messageView = contentView.findViewById(R.id.message);
        if (messageView != null) {
            CharSequence dialogMessage = getDialogMessage();
            int newVisibility = View.GONE;

            if (!TextUtils.isEmpty(dialogMessage)) {
                if (messageView instanceof TextView) {
                    ((TextView) messageView).setText(dialogMessage);
                }
                newVisibility = View.VISIBLE;
            }

            if (messageView.getVisibility() != newVisibility) {
                messageView.setVisibility(newVisibility);
            }
        }
    }

    /**
     * Depends on dialogBuilder having been set earlier in showDialog.
     */
    protected View createCustomView() {
        if (layoutResId == 0) {
            return null;
        }
        return LayoutInflater.from(dialogBuilder.getContext()).inflate(layoutResId, null);
    }
}
