/*
 * Text preference whose dialog body holds one EditText reused across openings. setText stores,
 * persists and notifies. bindMessage puts the EditText into the custom view's edittext_container
 * and fills it with the current text. onDialogClosed copies the edited value back only on a
 * positive result that the change listener accepts, and needInputMethod returns true so the base
 * class keeps the keyboard visible.
 */
package com.transsion.widgetslib.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.transsion.widgetslib.R;

public class OSEditTextPreference extends OSDialogPreference {

    private String text;
    /**
     * Separates "never set" from "set to null", so the first setText always persists.
     */
    private boolean textSet;

    private EditText editText;

    public OSEditTextPreference(Context context) {
        super(context);
    }

    /**
     * Persists on a change or on the first call, and notifies only on a change. For example, a
     * first setText(null) while text is null persists without notifying, and a repeat of that call
     * does nothing.
     */
    public void setText(String text) {
        boolean changed = !TextUtils.equals(this.text, text);
        if (changed || !textSet) {
            this.text = text;
            textSet = true;
            persistString(text);
            if (changed) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    public String getText() {
        return text;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            setText(myState.savedText);
        }
    }

    /**
     * Persistent preferences recover their text from storage, so only non-persistent ones wrap it
     * here.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.savedText = getText();
        return myState;
    }

    /**
     * With restoreValue the stored string is read, with the current text as fallback; otherwise
     * the default from onGetDefaultValue is applied.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setText(restoreValue ? getPersistedString(text) : (String) defaultValue);
    }

    /**
     * Null or empty text disables dependents, in addition to whatever the base rule decides.
     */
    @Override
    public boolean shouldDisableDependents() {
        return TextUtils.isEmpty(text) || super.shouldDisableDependents();
    }

    @Override
    protected void bindMessage(View contentView) {
        super.bindMessage(contentView);
        // Created once and reused, so its parent may belong to an earlier dialog's view.
        if (this.editText == null) {
            this.editText = new EditText(getContext());
        }
        EditText editText = this.editText;
        editText.setText(getText());
        ViewParent oldParent = editText.getParent();
        // A view can have only one parent, so it is detached from the old one before being added.
        if (oldParent != contentView) {
            if (oldParent != null) {
                ((ViewGroup) oldParent).removeView(editText);
            }
            addEditTextToContainer(contentView, editText);
        }
    }

    protected void addEditTextToContainer(View contentView, EditText editText) {
        ViewGroup container = contentView.findViewById(R.id.edittext_container);

        if (container != null) {
            // -1 and -2 mean MATCH_PARENT width and WRAP_CONTENT height; if the container is
            // missing, the EditText is not added.
            container.addView(editText, -1, -2);
        }
    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            String value = editText.getText().toString();
            // The change listener can veto; a rejected value leaves text unchanged.
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }

    @Override
    protected boolean needInputMethod() {
        return true;
    }

    /**
     * Carries the text only for non-persistent preferences; the string is written and read as the
     * single field after the super state.
     */
    private static class SavedState extends BaseSavedState {
        String savedText;

        public SavedState(Parcel source) {
            super(source);
            this.savedText = source.readString();
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.savedText);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @NonNull
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
