/*
 * Builds and shows an alert dialog whose title, message, list items and buttons are all handled by
 * an AlertController that the dialog creates in its own constructor. The Builder creates the
 * dialog at once and collects settings in a DialogParams. create() applies those settings to that
 * same dialog's controller. It then wires the cancel, dismiss and key listeners and calls
 * DialogUtils.setupAlertDialog. The controller builds its views when onCreate calls
 * installContent. Volume keys are routed to an optional OnKeyDownListener instead of the default
 * key handling.
 */
package com.talriza.wifiplay.customview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.AlertController;
import com.DialogParams;
import com.DialogUtils;
import com.OsAlertDialog;
import com.talriza.wifiplay.R;

public class CustomAlertDialog extends OsAlertDialog {

    /**
     * Receives volume key presses; onKeyDown ignores the boolean this returns.
     */
    public interface OnKeyDownListener {
        boolean onKeyDown(int keyCode, @NonNull KeyEvent event);
    }

    private AlertController alertController;
    private OnKeyDownListener keyListener;

    public static class Builder {
        public final DialogParams params;
        /**
         * Created in the Builder constructor, so every create() on one Builder returns this same
         * instance.
         */
        public CustomAlertDialog dialog;

        public Builder(@NonNull Context context) {
            this(context, 0);
        }

        public Builder(@NonNull Context context, @StyleRes int themeResId) {
            // Wrap the context with the resolved theme.
            params = new DialogParams(new ContextThemeWrapper(context, resolveThemeResId(context, themeResId)));
            // Uses the same resolved theme as the themed context stored in params; the dialog
            // constructor resolves it once more.
            dialog = new CustomAlertDialog(params.context, resolveThemeResId(context, themeResId));
        }

        public Builder setMessage(CharSequence message) {
            params.title = message;
            return this;
        }

        public Builder setSingleChoiceItems(@ArrayRes int itemsId, int checkedItem,
                                            DialogInterface.OnClickListener listener) {
            // Loads the labels from the themed context's resources; an array id that does not
            // exist makes getTextArray throw Resources.NotFoundException.
            params.items = params.context.getResources().getTextArray(itemsId);
            params.checkedItem = checkedItem;
            params.itemsClickListener = listener;
            params.singleChoice = true;
            return this;
        }

        public CustomAlertDialog create() {
            // The collected params are pushed into the controller before the window-level settings
            // below are applied.
            params.apply(dialog.alertController);
            final CustomAlertDialog dialog = this.dialog;
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            dialog.setOnCancelListener(params.onCancelListener);
            dialog.setOnDismissListener(params.onDismissListener);
            if (params.onKeyListener != null) {
                dialog.setOnKeyListener(params.onKeyListener);
            }
            DialogUtils.setupAlertDialog(params.context, dialog, params.cancelable, params.canceledOnTouchOutside);
            return dialog;
        }
    }

    public void setKeyListener(OnKeyDownListener keyListener) {
        this.keyListener = keyListener;
    }

    private static int resolveThemeResId(Context context, int themeResId) {
        // Any id below this threshold, including the 0 passed by the one-argument Builder
        // constructor, falls back to the app's dialog theme; larger ids are used as given.
        if (themeResId < 0x1000000) {
            return R.style.Theme_WifiPlayDialog;
        }
        return themeResId;
    }

    public CustomAlertDialog(Context context, int themeResId) {
        super(context, resolveThemeResId(context, themeResId));
        // Built here so the Builder's create() and the overridden setters below can reach the
        // controller before the dialog is shown.
        alertController = new AlertController(getContext(), this, getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alertController.installContent();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Volume up, down and mute go only to keyListener and always report handled, so the
        // default volume handling never runs for them. Every other key uses the normal dialog
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if(keyListener != null)
                    keyListener.onKeyDown(keyCode, event);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        alertController.updateTitle(title);
    }

    @Override
    public void setView(View view) {
        alertController.setCustomView(0, view);
    }

    @Override
    public void setButton(int whichButton, CharSequence text,
                                DialogInterface.OnClickListener listener) {
        alertController.setButton(whichButton, text, listener, null);
    }

    @Override
    public void setMessage(CharSequence message) {
        alertController.updateMessage(message);
    }

    @Override
    public Button getButton(int whichButton) {
        return alertController.getButton(whichButton);
    }
}
