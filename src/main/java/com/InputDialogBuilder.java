/*
 * Builds an OsAlertDialog with a text input field on top of OsAlertDialog.Builder, to which it
 * forwards most settings. setInputText inflates the input layout lazily, installs it as the
 * dialog's custom view and keeps the EditText, so the confirm listener can read its text when
 * clicked. build() creates the dialog with resize-on-keyboard input mode. When showKeyboard is set
 * and an input exists, build() also focuses the field and opens the keyboard after a delay.
 */
package com;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.transsion.widgetslib.R;

public class InputDialogBuilder {

    private Context context;
    private EditText inputEdit;
    private View dialogView;
    private OsAlertDialog.Builder builder;
    private boolean showKeyboard;

    public InputDialogBuilder(Context context) {
        this.context = context;
        this.builder = new OsAlertDialog.Builder(this.context);
        ContextCompat.getColor(this.context, R.color.os_red_basic_color);
        ContextCompat.getColor(this.context, R.color.os_gray_secondary_color);
    }

    /**
     * Each call runs build(), and the builder returns the same dialog instance it made in its
     * constructor, so repeated calls show one dialog.
     */
    public OsAlertDialog show() {
        OsAlertDialog dialog = build();
        dialog.show();
        return dialog;
    }

    private void inflateView() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.os_input_dialog_layout, null);
        builder.setCustomView(dialogView);
        dialogView.findViewById(R.id.divider_view);
    }

    public InputDialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public EditText getInputEdit() {
        return inputEdit;
    }

    public InputDialogBuilder setPositiveButton(CharSequence text, final OnInputConfirmListener listener) {
        builder.setNegativeButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Without a prior setInputText there is no EditText, and the listener receives
                    // an empty string.
                    listener.onConfirm(inputEdit != null ? inputEdit.getText().toString() : "");
                }
            }
        });
        return this;
    }

    public InputDialogBuilder setPositiveButton(int textId, final OnInputConfirmListener listener) {
        setPositiveButton(context.getText(textId), listener);
        return this;
    }

    /**
     * Fills the builder's positive-button slot; DialogParams holds one text and one listener per
     * slot, so the last call wins.
     */
    public InputDialogBuilder setButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public InputDialogBuilder setInputText(String text) {
        // Inflating only once keeps repeated calls from replacing the custom view, so each call
        // sets text on the same EditText.
        if (dialogView == null) {
            inflateView();
        }
        inputEdit = (EditText) dialogView.findViewById(R.id.input_edit_text);
        inputEdit.setText(text);
        return this;
    }

    public InputDialogBuilder setButton(int textId, DialogInterface.OnClickListener listener) {
        setButton(context.getText(textId), listener);
        return this;
    }

    public OsAlertDialog build() {
        final OsAlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (showKeyboard && inputEdit != null) {
            // Moves the cursor after the existing text; for example, index 3 for "abc".
            if (inputEdit.getText().length() != 0) {
                inputEdit.setSelection(inputEdit.getText().length());
            }
            //	@编辑框请求焦点
            Handler handler = new Handler();
            // new Handler() binds to the calling thread's Looper, so build() must run on a thread
            // that has one.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputEdit.requestFocus();
                    //	@调用弹出键盘的API
                    InputMethodManager inputManager =
                            (InputMethodManager) context.getSystemService(Context.
                                    INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(inputEdit, 0);
                }
            }, 500);
        }
        return dialog;
    }

    public interface OnInputConfirmListener {

        void onConfirm(String text);
    }
}
