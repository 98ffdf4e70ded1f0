/*
 * Collects an alert dialog's settings in public fields. apply pushes them into an AlertController
 * in a fixed order: texts and icon, custom view, the three buttons, at most one list source, the
 * list-view hook, the checked item and the dismiss flag. apply only reads fields, so one instance
 * can be applied more than once.
 */
package com;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Mutable holder of dialog settings. Fields take effect when apply copies them onto a
 * AlertController, so changes made after that need another apply call.
 */
public final class DialogParams {
    /**
     * Handed to setCheckedItem as is; it starts at -1 and is passed only when singleChoice is set.
     */
    public int checkedItem = -1;
    public final Context context;
    public CharSequence topTitle;
    public CharSequence title;
    public CharSequence message;
    public Drawable icon;
    public CharSequence positiveButtonText;
    public CharSequence negativeButtonText;
    public CharSequence negativeButtonTextAlt;
    public CharSequence neutralButtonText;
    public int layoutResId;
    public View customView;
    public DialogInterface.OnClickListener positiveButtonListener;
    public DialogInterface.OnClickListener negativeButtonListener;
    public DialogInterface.OnClickListener neutralButtonListener;
    public DialogInterface.OnCancelListener onCancelListener;
    public DialogInterface.OnDismissListener onDismissListener;
    public DialogInterface.OnKeyListener onKeyListener;
    public CharSequence[] items;
    public ListAdapter adapter;
    public DialogInterface.OnClickListener itemsClickListener;
    public Cursor cursor;
    public String labelColumn;
    public String isCheckedColumn;
    public boolean singleChoice;
    public boolean recycleOnMeasure;
    public boolean forceInverseBackground;
    public boolean multiChoice;
    public boolean[] checkedItems;
    public DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener;
    public OnPrepareListViewListener onPrepareListViewListener;
    public boolean cancelable;
    public boolean showTitle = true;
    public boolean canceledOnTouchOutside;

    /**
     * Both flags start true here. showTitle starts true and checkedItem -1 at their declarations,
     * and every other field keeps Java's default of null, false or 0.
     */
    public DialogParams(Context paramContext) {
        this.context = paramContext;
        this.cancelable = true;
        this.canceledOnTouchOutside = true;
    }

    public void apply(AlertController paramAlertController) {
        paramAlertController.setTopTitle(this.topTitle);
        paramAlertController.setTitle(this.title);
        paramAlertController.setIcon(this.icon);
        paramAlertController.setMessage(this.message);
        paramAlertController.setCustomView(this.layoutResId, this.customView);
        // forceInverseBackground is the value that reaches setPositiveAlert, and recycleOnMeasure
        // below is the value that reaches setButtonsVertical.
        paramAlertController.setPositiveAlert(this.forceInverseBackground);
        // Ids -1, -2 and -3 are the DialogInterface BUTTON_POSITIVE, BUTTON_NEGATIVE and
        // BUTTON_NEUTRAL constants. The Builder's setNegativeButton carries the action, which is
        // the dialog's positive button (-1); its setPositiveButton carries the cancel (-2).
        paramAlertController.setButton(-1, this.negativeButtonText, this.negativeButtonListener, null);
        paramAlertController.setButton(-2, this.positiveButtonText, this.positiveButtonListener, null);
        paramAlertController.setButton(-3, this.neutralButtonText, this.neutralButtonListener, null);
        paramAlertController.setButtonsVertical(this.recycleOnMeasure);
        // Only one list source is installed, and multiChoice wins over singleChoice. Multi choice
        // takes items, then cursor. Single choice and plain lists take items, then adapter, then
        // cursor. With multiChoice set and only adapter non-null, no list is installed; with both
        // items and cursor set, the cursor is ignored.
        if (this.multiChoice) {
            if (this.items != null) {
                paramAlertController.setMultiChoiceItems(this.items, this.checkedItems, this.multiChoiceClickListener);
            } else if (this.cursor != null) {
                paramAlertController.setMultiChoiceCursor(this.cursor, this.labelColumn, this.isCheckedColumn, this.multiChoiceClickListener);
            }
        } else if (this.singleChoice) {
            if (this.items != null) {
                paramAlertController.setSingleChoiceItems(this.items, this.itemsClickListener);
            } else if (this.adapter != null) {
                paramAlertController.setSingleChoiceAdapter(this.adapter, this.itemsClickListener);
            } else if (this.cursor != null) {
                paramAlertController.setSingleChoiceCursor(this.cursor, this.labelColumn, this.itemsClickListener);
            }
        } else if (this.items != null) {
            paramAlertController.setItems(this.items, this.itemsClickListener);
        } else if (this.adapter != null) {
            paramAlertController.setAdapterItems(this.adapter, this.itemsClickListener);
        } else if (this.cursor != null) {
            paramAlertController.setCursorItems(this.cursor, this.labelColumn, this.itemsClickListener);
        }
        // Passed on only when set, and only after the list setters above have run.
        if (this.onPrepareListViewListener != null) {
            paramAlertController.prepareListView(this.onPrepareListViewListener);
        }
        // Applied whenever singleChoice is set, even when multiChoice took precedence above.
        if (this.singleChoice) {
            paramAlertController.setCheckedItem(this.checkedItem);
        }
        // showTitle, true by default, is the value passed to setDismissOnClick.
        paramAlertController.setDismissOnClick(this.showTitle);
    }

    public interface OnPrepareListViewListener {
        void onPrepareListView(ListView paramListView);
    }
}
