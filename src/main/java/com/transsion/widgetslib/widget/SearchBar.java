/*
 * A collapsible search bar that starts as a clickable hint and expands into an auto-complete text
 * field with a back button and a delete button. Tapping the hint calls expand(), which swaps the
 * hint for the input and runs a 360 ms animation that slides the back button in and shifts the
 * input and search icon; when it ends, the input gets focus and the soft keyboard. By default, the
 * back button calls collapse(), which clears the text and runs the reverse animation, then hides
 * the input and shows the hint again. The animation offsets come from widths measured once, just
 * before the first draw. A text watcher shows or hides the delete button as the text changes.
 */
package com.transsion.widgetslib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import com.transsion.widgetslib.R;

public class SearchBar extends FrameLayout {

    private TextView clickableHint;
    private ImageView searchIcon;
    private ImageView backButton;
    private AutoCompleteTextView searchInput;
    private ImageView deleteButton;

    /**
     * These three widths are set in the one-time pre-draw pass and stay 0 until then, so expanding
     * before the first draw animates with zero offsets.
     */
    private int clickTextWidth;
    private int backOffset;
    private int inputStartWidth;

    private StateListener stateListener;
    private ItemClickListener onItemClickListener;

    /**
     * The default back action is collapse(). setBackClickListener replaces it.
     */
    private View.OnClickListener backClickListener = new CollapseClickListener();
    private TextWatcher textWatcher = new SearchTextWatcher();
    private boolean ignoreTextChanges;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.os_search_bar_layout, this);
        bindViews();
        bindListeners();
        initWidthMeasure();
    }

    /**
     * AutoCompleteTextView.setAdapter takes a ListAdapter that is also Filterable, so both bounds
     * are required.
     */
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        searchInput.setAdapter(adapter);
    }

    /**
     * A replacement listener does not collapse the bar unless it calls collapse() itself.
     */
    public void setBackClickListener(OnClickListener listener) {
        this.backClickListener = listener;
        this.backButton.setOnClickListener(backClickListener);
    }

    public void setDeleteButtonVisibility(int visibility) {
        this.deleteButton.setVisibility(visibility);
    }

    public void setHint(CharSequence hint) {
        clickableHint.setText(hint);
        searchInput.setHint(hint);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnStateChangeListener(StateListener listener) {
        this.stateListener = listener;
    }

    /**
     * A null watcher is ignored. The previous watcher is removed so only one is attached.
     * Replacing the default SearchTextWatcher drops the delete-button toggling, unless the new
     * watcher subclasses it and calls super.onTextChanged.
     */
    public void setTextWatcher(TextWatcher watcher) {
        if (watcher == null) return;
        searchInput.removeTextChangedListener(textWatcher);
        textWatcher = watcher;
        searchInput.addTextChangedListener(textWatcher);
    }

    private void bindListeners() {
        clickableHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });

        backButton.setOnClickListener(backClickListener);

        // Suggestion clicks are forwarded only when an ItemClickListener has been set. Otherwise
        // they are dropped.
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(searchInput.getText()) || searchInput.length() > 0) {
                    searchInput.setText(null);
                }
            }
        });

        searchInput.addTextChangedListener(textWatcher);
    }

    private void bindViews() {
        clickableHint = findViewById(R.id.text_click);
        searchInput = findViewById(R.id.text_search);
        backButton = findViewById(R.id.img_btn_back);
        searchIcon = findViewById(R.id.img_search_icon);
        // The half alpha marks the collapsed state. expand() raises it to 1 and collapse() lowers
        // it again.
        searchIcon.setAlpha(0.5f);
        deleteButton = findViewById(R.id.img_delete_all);
    }

    private void initWidthMeasure() {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so the measurement runs on the first pre-draw only.
                getViewTreeObserver().removeOnPreDrawListener(this);
                // The back button starts shifted left by its own width and hidden, ready to slide
                // in on expand.
                backButton.offsetLeftAndRight(-backButton.getMeasuredWidth());
                backButton.setVisibility(View.GONE);
                clickTextWidth = clickableHint.getMeasuredWidth();
                int expand = dpToPx(16);
                // The back button's width minus a 16 dp margin is how far the input and icon
                // shift. For example, a 48 px button with 16 dp equal to 32 px gives backOffset
                // 16; a 300 px hint then gives inputStartWidth 284.
                backOffset = backButton.getMeasuredWidth() - expand;
                inputStartWidth = clickTextWidth - backOffset;
                return true;
            }
        });
    }

    private void animateCollapse() {
        // In RTL layouts the signs flip: the back button hides to the right (+width) and the input
        // shifts by -backOffset instead of +backOffset.
        boolean safeBoolean = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Back button state
        int backButtonStartX = safeBoolean ? backButton.getWidth() : -backButton.getWidth();
        // Collapsing moves the back button from its resting place to off-screen, the reverse of
        // animateExpand.
        ObjectAnimator backBtnAnim = ObjectAnimator.ofFloat(backButton, "translationX",
                0, backButtonStartX);

        // EditText width
        ObjectAnimator editBackAnim = ObjectAnimator.ofInt(new WidthWrapper(searchInput),
                "width", inputStartWidth, clickTextWidth);

        // EditText translation
        int searchStartX = safeBoolean ? -backOffset : backOffset;
        ObjectAnimator searchAnim = ObjectAnimator.ofFloat(searchInput, "translationX",
                searchStartX, 0);

        // Search icon state
        ObjectAnimator searchIconAnim = ObjectAnimator.ofFloat(searchIcon, "translationX",
                searchStartX, 0);

        AnimatorSet animatorSet = new AnimatorSet();
        // All four animators run together for 360 ms.
        animatorSet.setDuration(360);
        animatorSet.playTogether(backBtnAnim, editBackAnim, searchAnim, searchIconAnim);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The keyboard is hidden as soon as the collapse starts, not after it ends.
                InputMethodManager imm = getContext().
                        getSystemService(InputMethodManager.class);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The background cleared in collapse() is restored here, after the button has slid
                // out, and the views are then switched back to the hint.
                backButton.setBackgroundResource(R.drawable.os_control_background_40dp);
                backButton.setVisibility(View.GONE);
                searchInput.setVisibility(View.GONE);
                clickableHint.setVisibility(View.VISIBLE);
            }
        });
        animatorSet.start();
    }

    private void animateExpand() {
        boolean safeBoolean = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Back button state
        int backButtonStartX = safeBoolean ? backButton.getWidth() : -backButton.getWidth();
        // The back button is made visible at the start, so it is seen sliding in from off-screen
        // to 0.
        ObjectAnimator backBtnAnim = ObjectAnimator.ofFloat(backButton, "translationX",
                backButtonStartX, 0);

        // EditText width
        ObjectAnimator editBackAnim = ObjectAnimator.ofInt(new WidthWrapper(searchInput),
                "width", clickTextWidth, inputStartWidth);

        // EditText translation
        int searchStartX = safeBoolean ? -backOffset : backOffset;
        // The input and icon move from 0 to the back offset, making room for the back button.
        ObjectAnimator searchAnim = ObjectAnimator.ofFloat(searchInput, "translationX",
                0, searchStartX);

        // Search icon state
        ObjectAnimator searchIconAnim = ObjectAnimator.ofFloat(searchIcon, "translationX",
                0, searchStartX);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(360);
        animatorSet.playTogether(backBtnAnim, editBackAnim, searchAnim, searchIconAnim);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                backButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Focus and the keyboard come only after the animation finishes, so the input is
                // already in place.
                searchInput.requestFocus();
                InputMethodManager imm = getContext().
                        getSystemService(InputMethodManager.class);
                if (imm != null) {
                    imm.showSoftInput(searchInput, 0);
                }
                if (!TextUtils.isEmpty(searchInput.getText()) || searchInput.getText().length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
                // This restores the clickability that collapse() switched off, so back only works
                // once expanded.
                backButton.setClickable(true);
            }
        });
        animatorSet.start();
    }

    /**
     * Clearing the text first fires the text watcher, which also hides the delete button. The back
     * button is made unclickable and its background removed while it animates out.
     */
    public void collapse() {
        deleteButton.setVisibility(View.GONE);
        searchInput.setText(null);
        backButton.setBackground(null);
        backButton.setClickable(false);
        searchIcon.setAlpha(0.5f);
        animateCollapse();
        // The listener is told right away, while the animation is still running.
        if (stateListener != null) stateListener.onCollapse();
    }

    public void expand() {
        // The hint is hidden and the input shown before the animation starts, so the input
        // animates from the hint's position.
        clickableHint.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        searchIcon.setAlpha(1f);
        animateExpand();
        // As in collapse(), onExpand fires before the animation ends.
        if (stateListener != null) stateListener.onExpand();
    }

    /**
     * The int is a string resource ID, resolved and passed to the CharSequence overload, so both
     * the hint view and the input get it.
     */
    public void setHint(int hint) {
        setHint(getResources().getString(hint));
    }

    public interface StateListener {

        void onCollapse();

        void onExpand();

    }

    public interface ItemClickListener {

        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private class WidthWrapper {
        public WidthWrapper(View view) {
        }
    }

    /**
     * The cast truncates the scaled value toward zero.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * This is the default back-button action: it runs the full collapse sequence.
     */
    public class CollapseClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            collapse();
        }
    }

    /**
     * Only onTextChanged has an effect. Subclasses that override it must call super to keep the
     * delete button in sync.
     */
    public class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (ignoreTextChanges) {
                return;
            }
        }

        @CallSuper
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text that is empty or only whitespace hides the delete button. For example, "  "
            // trims to length 0, so it stays hidden, while " a" shows it.
            if (count < 0 || s.toString().trim().length() <= 0) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }
            if (ignoreTextChanges) {
                return;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (ignoreTextChanges) {
                return;
            }
        }
    }
}
