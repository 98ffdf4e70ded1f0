/*
 * Builds and wires the content of a bottom-anchored dialog window. Setter calls record a title,
 * message, custom view, list and up to three buttons, either as inflated views or as flags.
 * installContent then sets the root container as the window's content and assembles the stored
 * pieces into the content and button panels. Because setupViews reads those fields only once,
 * setters must run before installContent, while the update methods change text in views already
 * built. Button clicks become Messages handled by ButtonHandler, which calls the caller's listener
 * and then dismisses the dialog; the list variants share one ListView field and, for multi-choice,
 * a checkedItems array that mirrors the list's check state.
 */
package com;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.transsion.widgetslib.R;
import com.transsion.widgetslib.widget.timepicker.OSDateTimePicker;

import java.lang.ref.WeakReference;

public final class AlertController {

    /**
     * Row layouts and the text view id used by every list variant; plain, single-choice and
     * multi-choice rows all put their label in the same text id.
     */
    private static final int listItemLayout;
    private static final int singleChoiceItemLayout;
    private static final int multiChoiceItemLayout;
    private static final int listItemTextId;
    static {
        listItemLayout = R.layout.os_prompt_dialog_list_item;
        singleChoiceItemLayout = R.layout.os_prompt_dialog_list_singlechoice_item;
        multiChoiceItemLayout = R.layout.os_prompt_dialog_list_multichoice_item;
        listItemTextId = R.id.text_list_item;
    }

    /**
     * Root view given to the window; contentPanel receives title, message, list and custom view,
     * while buttonPanel receives the divider and the button row.
     */
    private FrameLayout rootContainer;
    private LinearLayout contentPanel;
    private LinearLayout buttonPanel;

    /**
     * Each optional section stays null until its setter inflates it, and setupViews treats null as
     * meaning the section is absent.
     */
    private LinearLayout titleLayout;
    private TextView topTitleView;
    private ScrollView messageScrollView;
    private FrameLayout customPanel;
    private ListView listView;
    /**
     * When true, setupButtons gives the positive button text the alert colour.
     */
    private boolean positiveAlert;

    /**
     * For each button, the has flag is set only by setButton with non-empty text; the Button view
     * itself exists only after setupButtons has run.
     */
    private Button positiveButton;
    private boolean hasPositiveButton;
    private CharSequence positiveButtonText;
    private Message positiveButtonMessage;

    private Button negativeButton;
    private boolean hasNegativeButton;
    private CharSequence negativeButtonText;
    private Message negativeButtonMessage;

    private Button neutralButton;
    private boolean hasNeutralButton;
    private Message neutralButtonMessage;
    private CharSequence neutralButtonText;

    private Drawable icon;
    private final Context context;
    private final DialogInterface dialog;
    private final Window window;
    /**
     * setupButtons can force this back to false when the custom view holds a text editor.
     */
    private boolean buttonsVertical = false;
    private Handler handler;
    private final LayoutInflater inflater;
    /**
     * Governs only the three buttons; list clicks routed through setAdapterItems dismiss
     * regardless of this flag.
     */
    private boolean dismissOnClick = true;

    /**
     * Mirror of the multi-choice check state. When setMultiChoiceItems receives an array whose
     * length matches the items, this field holds that very array, so click updates write into the
     * caller's array.
     */
    public boolean[] checkedItems;

    public AlertController(Context context, final DialogInterface dialog, Window window) {
        this.context = context;
        this.dialog = dialog;
        this.window = window;
        // Messages built by setButton target this handler, so listener calls and dismissal both
        // run through its queue.
        this.handler = new ButtonHandler(dialog);

        this.inflater = LayoutInflater.from(context);
        // requestFeature has to happen before any content is set on the window, which is why it
        // sits here and setContentView waits for installContent.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(Gravity.BOTTOM);
        rootContainer = (FrameLayout) this.inflater.inflate(R.layout.os_prompt_dialog_container, null);
        // Consume all touches on the container.
        rootContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        contentPanel = rootContainer.findViewById(R.id.mContainer);
        buttonPanel = rootContainer.findViewById(R.id.btnLayout);

    }

    private void setupViews() {
        // Clearing both panels first detaches previously added sections, so the same views can be
        // added again without a child-already-has-parent error and without duplicates.
        contentPanel.removeAllViews();
        buttonPanel.removeAllViews();

        final boolean hasTitle = titleLayout != null;
        final boolean hasMessage = messageScrollView != null;
        final boolean hasCustom = customPanel != null;
        final boolean hasList = listView != null;

        if (hasTitle) {
            contentPanel.addView(titleLayout);
        }

        // Top padding applies only under a title. With no title but a custom view, the padding
        // moves to the bottom, between message and custom panel; otherwise the padding is zero.
        if (hasMessage) {
            if (hasTitle) {
                messageScrollView.setPadding(0, (int) context.getResources()
                        .getDimension(R.dimen.os_dialog_message_padding_top), 0, 0);
            } else if (hasCustom) {
                messageScrollView.setPadding(0, 0, 0, (int) context.getResources()
                        .getDimension(R.dimen.os_dialog_message_padding_top));
            } else {
                messageScrollView.setPadding(0, 0, 0, 0);
            }
            contentPanel.addView(messageScrollView);
        }

        // A list is shown only when there is no message; with both set, the list view is built but
        // never added.
        if (hasList && !hasMessage) {
            contentPanel.addView(listView);
        }

        // With a list under it, the title is restyled as a body-size, tertiary-coloured heading
        // with side and bottom padding.
        if (hasList && hasTitle) {
            TextView dialogTitle = getTitleView();
            if (dialogTitle != null) {
                dialogTitle.setTextColor(ContextCompat.getColor(context, R.color.os_text_tertiary_color));
                dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.os_body_font));
                dialogTitle.setTextAppearance(R.style.os_regular_fontweight);
                dialogTitle.setPadding((int) context.getResources()
                        .getDimension(R.dimen.os_dialog_padding_left_right), 0, (int) context.getResources()
                        .getDimension(R.dimen.os_dialog_padding_left_right), (int) context.getResources()
                        .getDimension(R.dimen.os_dialog_message_padding_bottom));
            }
        }

        // Without a title, the list sits flush with the panel edges.
        if (hasList && !hasTitle) {
            contentPanel.setPadding(0, 0, 0, 0);
        }

        // The custom panel always goes last. With a message, the message stops taking weighted
        // height and wraps its content. With a list but no message, the custom panel itself wraps.
        // Otherwise, when a visible OSDateTimePicker is inside, the title text is shrunk to body
        // size.
        if (hasCustom) {
            if (hasMessage) {
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) messageScrollView.getLayoutParams();
                lp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp2.weight = 0.0f;
                messageScrollView.setLayoutParams(lp2);
            } else if (hasList){
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) customPanel.getLayoutParams();
                lp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp2.weight = 0.0f;
                customPanel.setLayoutParams(lp2);
            } else if (containsDateTimePicker(customPanel)) {
                if (titleLayout != null) {
                    TextView titleTxt = titleLayout.findViewById(R.id.text_title);
                    if (titleTxt != null) {
                        titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                                .getDimension(R.dimen.os_body_font));
                        int pading = context.getResources().getDimensionPixelSize(
                                R.dimen.os_dialog_padding_left_right);
                        // Right padding is two thirds of the side padding; for example, 30px gives
                        // 30 / 1.5 = 20px.
                        titleTxt.setPadding(pading, 0, (int) (pading / 1.5f), 0);
                    }
                }
            }
            contentPanel.addView(customPanel);
        }

        // Buttons are built last because the bottom margin they set depends on whether listView is
        // present.
        setupButtons(hasCustom);
    }

    /**
     * A resource id wins over a view when both are given; with neither, any earlier custom panel
     * is kept. The wrapper is inflated against contentPanel for layout params only and is attached
     * later by setupViews.
     */
    public void setCustomView(int resId, View view) {
        if (resId != 0 || view != null) {
            customPanel = (FrameLayout) inflater.inflate(R.layout.os_prompt_dialog_view, contentPanel, false);
            if (resId != 0) {
                customPanel.addView(inflater.inflate(resId, customPanel, false));
            } else {
                customPanel.addView(view);
            }
        }
    }

    /**
     * Must follow all setters, since setupViews takes a one-time snapshot of which sections and
     * buttons exist.
     */
    public void installContent() {
        window.setContentView(rootContainer);
        setupViews();
    }

    /**
     * Shares the title layout with setTitle and setIcon, inflating it on first use. Empty text is
     * ignored and leaves the top title as it was.
     */
    public void setTopTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            if (titleLayout == null) {
                this.titleLayout = (LinearLayout) inflater.inflate(R.layout.os_prompt_dialog_title, contentPanel, false);
            }
            topTitleView = titleLayout.findViewById(R.id.text_top_title);
            topTitleView.setTextColor(ContextCompat.getColor(context, R.color.os_text_tertiary_color));
            if (topTitleView != null) {
                topTitleView.setVisibility(View.VISIBLE);
                topTitleView.setText(title);
            }
        }
    }

    /**
     * Empty or null text is ignored, so no title layout is created and setupViews omits the title
     * section.
     */
    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            if (titleLayout == null) {
                this.titleLayout = (LinearLayout) inflater.inflate(R.layout.os_prompt_dialog_title, contentPanel, false);
            }
            TextView titleText = titleLayout.findViewById(R.id.text_title);
            titleText.setText(title);
        }
    }

    public void setPositiveAlert(boolean positiveAlert) {
        this.positiveAlert = positiveAlert;
    }

    /**
     * Each non-empty call inflates a fresh message view, replacing any earlier one; empty text
     * leaves the field unchanged.
     */
    public void setMessage(CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            messageScrollView = (ScrollView) inflater.inflate(R.layout.os_prompt_dialog_message,
                    contentPanel, false);
            TextView messageTxt = messageScrollView.findViewById(R.id.text_message);
            attachScrollListener();
            messageTxt.setText(message);
        }
    }

    /**
     * With an existing title layout the text is replaced directly, even when empty; otherwise it
     * falls back to setTitle, which ignores empty text.
     */
    public void updateTitle(CharSequence title) {
        if (titleLayout != null) {
            TextView titleText = titleLayout.findViewById(R.id.text_title);
            titleText.setText(title);
        } else {
            setTitle(title);
        }
    }

    /**
     * Only records text and a Message; the button views are created later in setupButtons. When no
     * Message is given, one is built with what set to the button id and obj set to the listener,
     * which is the shape ButtonHandler expects. With neither a Message nor a listener, the button
     * still appears and a click only triggers dismissal.
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener,
                          Message msg) {
        // Empty text means the button is not declared at all, and any earlier settings for it stay
        // in place.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (msg == null && listener != null) {
            msg = handler.obtainMessage(whichButton, listener);
        }

        switch (whichButton) {

            case DialogInterface.BUTTON_POSITIVE:
                positiveButtonText = text;
                positiveButtonMessage = msg;
                hasPositiveButton = true;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                negativeButtonText = text;
                negativeButtonMessage = msg;
                hasNegativeButton = true;
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                neutralButtonText = text;
                neutralButtonMessage = msg;
                hasNeutralButton = true;
                break;

            // Unknown ids throw here, after a Message may already have been obtained for them.
            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    private void setupButtons(boolean containsCustom) {
        // With no buttons, no divider is added and the content panel's bottom margin is left
        // unchanged.
        if (!hasPositiveButton && !hasNegativeButton && !hasNeutralButton) {
            return;
        }
        // A custom view holding a visible text editor switches the window animation and forces a
        // horizontal button row, overriding setButtonsVertical. In every other case, a divider
        // goes above the buttons and FLAG_ALT_FOCUSABLE_IM is set on the window.
        if (containsCustom && containsTextEditor(customPanel)) {
            window.setWindowAnimations(R.style.OsInputDialogAnimStyle);
            buttonsVertical = false;
        } else {
            buttonPanel.addView(inflater.inflate(
                    R.layout.os_dialog_horizontal_divider, buttonPanel, false));
            window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager
                    .LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        int buttonLayout = buttonsVertical ? R.layout.os_prompt_dialog_buttons_vertical
                : R.layout.os_prompt_dialog_buttons_horizontal;
        View buttonView = inflater.inflate(buttonLayout, buttonPanel, false);

        // The inflated layout holds all three buttons; undeclared ones are hidden with GONE so
        // they take no space.
        positiveButton = buttonView.findViewById(R.id.btn_positive);
        if (hasPositiveButton) {
            positiveButton.setText(positiveButtonText);
            positiveButton.setOnClickListener(buttonClickListener);
            if (positiveAlert) {
                positiveButton.setTextColor(ContextCompat.getColor(context, R.color.os_dialog_positive_btn_alert_color));
            }
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        negativeButton = buttonView.findViewById(R.id.btn_negative);
        if (hasNegativeButton) {
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(buttonClickListener);
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        neutralButton = buttonView.findViewById(R.id.btn_neutral);
        if (hasNeutralButton) {
            neutralButton.setText(neutralButtonText);
            neutralButton.setOnClickListener(buttonClickListener);
        } else {
            neutralButton.setVisibility(View.GONE);
        }

        buttonPanel.addView(buttonView);

        // Sets a bottom margin on the content panel from the button area height. Horizontal rows
        // count one button height, while stacked rows count one height per declared button. The
        // divider margin is then added, using the _10 variant when a list is present. For example,
        // stacked positive and negative buttons give 2 × height plus that margin.
        if (contentPanel != null) {
            int buttonHeight = (int) context.getResources().getDimension(R.dimen.os_dialog_button_height);
            int mask = (int) context.getResources().getDimension(R.dimen.os_dialog_divider_margin);
            int maskMinLin = (int) context.getResources().getDimension(R.dimen.os_dialog_divider_margin_10);
            // Stacked buttons take one button height each.
            if (buttonsVertical) {
                buttonHeight = (hasPositiveButton ? 1 : 0) * buttonHeight + 
                        (hasNegativeButton ? 1 : 0) * buttonHeight + 
                        (hasNeutralButton ? 1 : 0) * buttonHeight;
            }
            int buttomMargin = buttonHeight + (listView != null ? maskMinLin : mask);
            FrameLayout.LayoutParams contentPanelLp = (FrameLayout.LayoutParams) contentPanel.getLayoutParams();
            contentPanelLp.setMargins(0, 0, 0, buttomMargin);
        }
    }

    /**
     * StableArrayAdapter makes item ids equal positions, so the ListView can track checked ids as
     * well as positions.
     */
    public void setSingleChoiceItems(CharSequence[] items,
                                     final DialogInterface.OnClickListener listener) {
        ListAdapter adapter = new StableArrayAdapter(context, singleChoiceItemLayout,
                listItemTextId, items);
        setSingleChoiceAdapter(adapter, listener);
    }


    /**
     * Active only on API 23 and later, where setOnScrollChangeListener exists; older versions get
     * no divider effect. Once the view scrolls below the top, a split line is set as the
     * background, and it is removed when scrollY returns to zero. The null check avoids resetting
     * the same drawable on every scroll step.
     */
    private void attachScrollListener() {
        if (Build.VERSION.SDK_INT >= 23) {
            messageScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX,
                                           int oldScrollY) {
                    if (scrollY > 0) {
                        if (messageScrollView.getBackground() == null) {
                            messageScrollView.setBackgroundResource(R.drawable.os_dialog_split_top_line);
                        }
                    } else {
                        messageScrollView.setBackground(null);
                    }
                }
            });
        }
    }

    /**
     * Clicks report the position to the caller but do not dismiss; single-choice mode lets the
     * ListView keep the checked row itself.
     */
    public void setSingleChoiceAdapter(ListAdapter adapter,
                                       final DialogInterface.OnClickListener clickListener) {
        listView = createListView(adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clickListener != null) {
                    clickListener.onClick(dialog, position);
                }
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Labels come from labelColumn, and the adapter registers a content observer so cursor changes
     * refresh the rows.
     */
    public void setSingleChoiceCursor(Cursor cursor, final String labelColumn,
                                      final DialogInterface.OnClickListener listener) {
        ListAdapter adapter = new SimpleCursorAdapter(context, singleChoiceItemLayout, cursor,
                new String[]{labelColumn}, new int[]{listItemTextId}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setSingleChoiceAdapter(adapter, listener);
    }

    /**
     * Has effect only after a list setter has created listView; otherwise the call does nothing.
     */
    public void setCheckedItem(int position) {
        if (listView != null) {
            listView.setItemChecked(position, true);
            listView.setSelection(position);
        }
    }

    /**
     * Plain rows; clicks go through setAdapterItems, which dismisses after calling the listener.
     */
    public void setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
        ListAdapter adapter = new ArrayAdapter<>(context, listItemLayout, listItemTextId, items);
        setAdapterItems(adapter, listener);
    }

    /**
     * Depth-first search from the last child backwards. A picker counts only if it, the start view
     * and every view between them are visible.
     */
    private boolean containsDateTimePicker(View view) {
        if (view.getVisibility() == View.VISIBLE && view instanceof OSDateTimePicker) {
            return true;
        }
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup vg = (ViewGroup) view;
        int count = vg.getChildCount();
        while (count > 0) {
            View child = vg.getChildAt(--count);
            if (child.getVisibility() == View.VISIBLE && containsDateTimePicker(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dismissal happens only when a listener is given; with a null listener, tapping a row does
     * nothing.
     */
    public void setAdapterItems(ListAdapter adapter,
                                final DialogInterface.OnClickListener clickListener) {
        listView = createListView(adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clickListener != null) {
                    clickListener.onClick(dialog, position);
                    dialog.dismiss();
                }
            }
        });
    }

    public void setCursorItems(Cursor cursor, final String labelColumn,
                               final DialogInterface.OnClickListener clickListener) {
        ListAdapter adapter = new SimpleCursorAdapter(context, listItemLayout, cursor,
                new String[]{labelColumn}, new int[]{listItemTextId}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setAdapterItems(adapter, clickListener);
    }

    /**
     * checkedItems is normalised to the item count before the adapter is built. The anonymous
     * adapter re-applies a true entry each time a row is rendered, which sets the initial checks
     * as rows appear. It never unchecks, so false entries rely on the ListView's own state.
     */
    public void setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                                    final DialogInterface.OnMultiChoiceClickListener multiChoiceListener) {
        copyCheckedItems(items, checkedItems);
        final ListAdapter adapter = new ArrayAdapter<CharSequence>(context, multiChoiceItemLayout, listItemTextId, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if(AlertController.this.checkedItems!=null&&listView!=null){
                    if (AlertController.this.checkedItems[position]) {
                        listView.setItemChecked(position, true);
                    }
                }
                return view;
            }
        };
        setMultiChoiceAdapter(adapter, multiChoiceListener);
    }

    /**
     * Requires titleLayout to be non-null; setIcon ensures this by inflating the title layout
     * first.
     */
    private void setIconImage(Drawable drawable) {
        ImageView iconImg = titleLayout.findViewById(R.id.iconImg);
        if (iconImg != null) {
            iconImg.setVisibility(View.VISIBLE);
            iconImg.setImageDrawable(drawable);
        }
    }

    /**
     * A null array leaves checkedItems untouched. A shorter array is padded with false and a
     * longer one is truncated; for example, 3 items with {true} give {true, false, false}.
     */
    private void copyCheckedItems(CharSequence[] items, boolean[] checkedItems) {
        if (checkedItems == null) {
            return;
        }
        if (items.length == checkedItems.length) {
            this.checkedItems = checkedItems;
        } else {
            this.checkedItems = new boolean[items.length];
            for (int i = 0; i < items.length; i++) {
                this.checkedItems[i] = i < checkedItems.length ? checkedItems[i] : false;
            }
        }
    }

    /**
     * Read in setupButtons, so it must be set before installContent.
     */
    public void setButtonsVertical(boolean vertical) {
        buttonsVertical = vertical;
    }

    /**
     * Ids equal positions and are declared stable, which lets the ListView keep checked-item ids
     * in step with positions.
     */
    private static class StableArrayAdapter extends ArrayAdapter<CharSequence> {

        public StableArrayAdapter(Context context, int resource, int textViewResourceId,
                                  CharSequence[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Checked state comes from isCheckedColumn, where only the integer 1 counts as checked. The
     * adapter is created without automatic requery.
     */
    public void setMultiChoiceCursor(Cursor cursor, final String labelColumn,
                                     final String isCheckedColumn,
                                     final DialogInterface.OnMultiChoiceClickListener multiChoiceListener) {
        ListAdapter adapter = new CursorAdapter(context, cursor, false) {
            private final int labelColumnIndex;
            private final int isCheckedColumnIndex;

            {
                final Cursor cursor = getCursor();
                labelColumnIndex = cursor.getColumnIndexOrThrow(labelColumn);
                isCheckedColumnIndex = cursor.getColumnIndexOrThrow(isCheckedColumn);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                final CheckedTextView text = view
                        .findViewById(listItemTextId);
                text.setText(cursor.getString(labelColumnIndex));
                // The cursor's row position is used as the list position. Before listView is
                // assigned, binding only sets the text.
                if (listView != null) {
                    listView.setItemChecked(cursor.getPosition(),
                            cursor.getInt(isCheckedColumnIndex) == 1);
                }
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return inflater.inflate(multiChoiceItemLayout,
                        parent, false);
            }
        };
        setMultiChoiceAdapter(adapter, multiChoiceListener);
    }

    /**
     * By the time the click listener runs, the ListView in multiple-choice mode has already
     * toggled the row. isItemChecked therefore returns the new state, which is stored into
     * checkedItems and passed to the caller. No dismissal happens here.
     */
    private void setMultiChoiceAdapter(ListAdapter adapter,
                                       final DialogInterface.OnMultiChoiceClickListener multiChoiceListener) {
        listView = createListView(adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView !=null) {
                    if (checkedItems != null) {
                        checkedItems[position] = listView.isItemChecked(position);
                    }
                    if (multiChoiceListener != null) {
                        multiChoiceListener.onClick(dialog, position, listView.isItemChecked(position));
                    }
                }
            }
        });

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * Inflated against contentPanel for layout params only, and attached later by setupViews; list
     * dividers are removed.
     */
    private ListView createListView(ListAdapter adapter, AdapterView.OnItemClickListener clickListener) {
        ListView listView = (ListView) inflater.inflate(R.layout.os_prompt_dialog_list, contentPanel, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(clickListener);
        listView.setDivider(null);
        return listView;
    }

    /**
     * Lets the caller adjust the list before it is shown; does nothing when no list was set.
     */
    public void prepareListView(final DialogParams.OnPrepareListViewListener listener) {
        if (listView != null) {
            listener.onPrepareListView(listView);
        }
    }

    /**
     * Unlike containsDateTimePicker, the starting view is tested without a visibility check; only
     * descendants must be visible.
     */
    static boolean containsTextEditor(View view) {
        if (view.onCheckIsTextEditor()) {
            return true;
        }
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup vg = (ViewGroup) view;
        int count = vg.getChildCount();
        while (count > 0) {
            View child = vg.getChildAt(--count);
            if (child.getVisibility() == View.VISIBLE && containsTextEditor(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Message.obtain copies the stored message, because a sent message is recycled after handling;
     * the copy keeps the original usable for later clicks. For messages made by setButton, the
     * listener message and then the dismiss message go to the same handler queue, so the listener
     * runs before the dialog closes.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message msg = null;
            if (v == positiveButton && positiveButtonMessage != null) {
                msg = Message.obtain(positiveButtonMessage);
            } else if (v == negativeButton && negativeButtonMessage != null) {
                msg = Message.obtain(negativeButtonMessage);
            } else if (v == neutralButton && neutralButtonMessage != null) {
                msg = Message.obtain(neutralButtonMessage);
            }
            if (msg != null) {
                msg.sendToTarget();
            }
            if (dismissOnClick) {
                handler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, dialog).sendToTarget();
            }
        }
    };

    // Dispatches button clicks to their listeners and dismisses the dialog.
    private static final class ButtonHandler extends Handler {

        /**
         * Differs from the button ids, which DialogInterface defines as -1, -2 and -3, so both
         * kinds of message share the what field without clashing.
         */
        public static final int MSG_DISMISS_DIALOG = 1;
        /**
         * Held weakly so the handler does not keep the dialog alive; if the dialog has been
         * collected, listeners receive null as the dialog.
         */
        private WeakReference<DialogInterface> dialogRef;

        ButtonHandler(DialogInterface dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            // Exceptions from listeners or casts are caught and printed, so a failing listener
            // does not propagate out of the handler. Dismiss messages carry the dialog itself in
            // obj.
            try {
                switch (msg.what) {
                    case DialogInterface.BUTTON_POSITIVE:
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                        ((DialogInterface.OnClickListener) msg.obj).onClick(
                                dialogRef.get(), msg.what);
                        break;

                    case MSG_DISMISS_DIALOG:
                        ((DialogInterface) msg.obj).dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Returns null before setupButtons has built the buttons, and for unknown ids. A button that
     * was not declared is still returned, but hidden.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return positiveButton;
            case DialogInterface.BUTTON_NEGATIVE:
                return negativeButton;
            case DialogInterface.BUTTON_NEUTRAL:
                return neutralButton;
            default:
                return null;
        }
    }

    /**
     * Null when no setter has created the title layout.
     */
    public TextView getTitleView() {
        return titleLayout != null ? (TextView) titleLayout.findViewById(R.id.text_title) : null;
    }

    /**
     * Inflates the title layout when needed, so an icon alone still makes setupViews show a title
     * section.
     */
    public void setIcon(Drawable icon) {
        if (this.icon != icon || icon != null) {
            this.icon = icon;
            if (titleLayout != null) {
                setIconImage(icon);
            } else {
                this.titleLayout = (LinearLayout) inflater.inflate(R.layout.os_prompt_dialog_title, contentPanel, false);
                setIconImage(icon);
            }
        }
    }

    /**
     * Changes the text in place and re-attaches the scroll listener. Without an existing message
     * view, it behaves like setMessage, which ignores empty text.
     */
    public void updateMessage(CharSequence message) {
        if (messageScrollView != null) {
            TextView messageTxt = messageScrollView.findViewById(R.id.text_message);
            attachScrollListener();
            messageTxt.setText(message);
        } else {
            setMessage(message);
        }
    }

    /**
     * Read on each button click, so it can be changed at any time; it does not affect list item
     * clicks.
     */
    public void setDismissOnClick(boolean dismiss) {
        this.dismissOnClick = dismiss;
    }
}
