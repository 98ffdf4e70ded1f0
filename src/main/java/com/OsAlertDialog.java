/*
 * A Dialog whose layout and buttons are handled by an AlertController, plus a Builder that gathers
 * settings first. The Builder makes a themed context and the dialog itself in its constructor, and
 * its setters only write fields of a DialogParams. create() copies those params into the dialog's
 * controller, sets cancel, dismiss and key behaviour, and then hands the dialog to
 * DialogUtils.setupAlertDialog. The controller builds its views only when the dialog's onCreate
 * runs, and after that the dialog's own setters delegate to it.
 */
package com;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.transsion.widgetslib.R;

public class OsAlertDialog extends Dialog {
    private AlertController controller;

    public static class Builder {
        /**
         * Shared store that every setter writes into; nothing reaches the dialog until create().
         */
        public final DialogParams params;
        /**
         * Made once per Builder, so each create() reconfigures and returns this same instance.
         */
        public OsAlertDialog dialog;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder setTitle(int resId) {
            this.params.title = this.params.context.getText(resId);
            return this;
        }

        public Context getContext() {
            return this.params.context;
        }

        public Builder(Context context, int themeResId) {
            // The params context is wrapped in the resolved theme, so text lookups in setters such
            // as setTitle(int) resolve against it; themeResId 0 falls back to
            // OS_Dialog_Alert_Base.
            this.params = new DialogParams(new ContextThemeWrapper(context, OsAlertDialog.resolveTheme(context, themeResId)));
            // The dialog receives the already-themed context together with the same resolved id.
            this.dialog = new OsAlertDialog(this.params.context, OsAlertDialog.resolveTheme(context, themeResId));
        }

        public Builder setIcon(Drawable icon) {
            this.params.icon = icon;
            return this;
        }


        public Builder setMessage(int resId) {
            DialogParams dialogParams = this.params;
            dialogParams.message = dialogParams.context.getText(resId);
            return this;
        }


        public Builder setTitle(CharSequence title) {
            this.params.title = title;
            return this;
        }

        /**
         * The small line shown above the title.
         */
        public Builder setTitle3(CharSequence topTitle) {
            this.params.topTitle = topTitle;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.params.message = message;
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            DialogParams dialogParams = this.params;
            dialogParams.positiveButtonText = dialogParams.context.getText(resId);
            this.params.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            DialogParams dialogParams = this.params;
            dialogParams.negativeButtonText = dialogParams.context.getText(resId);
            this.params.negativeButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            DialogParams dialogParams = this.params;
            dialogParams.positiveButtonText = text;
            dialogParams.positiveButtonListener = listener;
            return this;
        }


        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            DialogParams dialogParams = this.params;
            dialogParams.negativeButtonText = text;
            dialogParams.negativeButtonListener = listener;
            return this;
        }


        public Builder setCancelable(boolean cancelable) {
            this.params.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.params.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
            this.params.onKeyListener = onKeyListener;
            return this;
        }


        /**
         * items is shared with setSingleChoiceItems, so a later call of either replaces the list;
         * checkedItems is stored as given.
         */
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, final OnMultiChoiceClickListener listener) {
            DialogParams dialogParams = this.params;
            dialogParams.items = items;
            dialogParams.multiChoiceClickListener = listener;
            dialogParams.checkedItems = checkedItems;
            dialogParams.multiChoice = true;
            return this;
        }


        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            DialogParams dialogParams = this.params;
            dialogParams.items = items;
            dialogParams.itemsClickListener = listener;
            dialogParams.checkedItem = checkedItem;
            dialogParams.singleChoice = true;
            return this;
        }

        public Builder setCustomView(View rootView) {
            this.params.customView = rootView;
            this.params.layoutResId = 0;
            return this;
        }


        public OsAlertDialog create() {
            // Params are applied first, so the controller holds the title, message, buttons and
            // items before the dialog's onCreate calls installContent.
            this.params.apply(this.dialog.controller);
            this.dialog.setCancelable(this.params.cancelable);
            this.dialog.setCanceledOnTouchOutside(this.params.canceledOnTouchOutside);
            // Cancel and dismiss listeners are set even when null, replacing any set earlier on
            // this dialog, whereas the key listener below is set only when non-null.
            this.dialog.setOnCancelListener(this.params.onCancelListener);
            this.dialog.setOnDismissListener(this.params.onDismissListener);
            if (this.params.onKeyListener != null) {
                this.dialog.setOnKeyListener(this.params.onKeyListener);
            }
            // Runs last, after the cancel flags have been applied to the dialog, and receives the
            // same flags.
            DialogUtils.setupAlertDialog(this.params.context, this.dialog, this.params.cancelable, this.params.canceledOnTouchOutside);
            return this.dialog;
        }

    }


    public OsAlertDialog(Context context) {
        this(context, 0);
    }

    // Theme ids below 0x01000000 are not application resources, so the default theme is used
    private static int resolveTheme(Context context, int themeResId) {
        // Example: 0 maps to OS_Dialog_Alert_Base, while an id such as 0x7f0f0001 is returned
        // unchanged.
        if (themeResId >= 16777216) {
            return themeResId;
        }
        return R.style.OS_Dialog_Alert_Base;
    }

    public OsAlertDialog(Context context, int themeResId) {
        super(context, resolveTheme(context, themeResId));
        // The controller needs the dialog's window, which exists once the superclass constructor
        // returns; it is created here so the setters can use it before onCreate.
        this.controller = new AlertController(getContext(), this, getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and builds the views from whatever create() or the setters put
        // into the controller.
        this.controller.installContent();
    }

    public Button getButton(int whichButton) {
        return this.controller.getButton(whichButton);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overrides Dialog.setTitle, so the title goes into the controller's layout instead of the
        // window title.
        this.controller.updateTitle(title);
    }

    public void setMessage(CharSequence message) {
        this.controller.updateMessage(message);
    }

    public void setView(View view) {
        this.controller.setCustomView(0, view);
    }

    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        this.controller.setButton(whichButton, text, listener, null);
    }
}
