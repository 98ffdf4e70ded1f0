/*
 * Holds a key/value pair with an optional label, an int kind, an icon name and path, a note and a
 * footer, and passes it across a binder as a Parcelable. writeToParcel and the Parcel constructor
 * keep the same order of nine values.
 */
package com.talriza.wifiplay.aidl;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class EmojiInfo implements Parcelable {

    /**
     * Private and without a setter, so it changes only when read from a Parcel. It is still
     * written first, so both directions must keep it as the leading value.
     */
    private String placeholder = "\u250a";

    public String label = null;
    public int kind = 0;

    public String iconName = null;
    public String iconPath = null;

    public String key;
    public String value;

    public String note = null;
    public String footer = null;

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.placeholder);
        dest.writeString(this.label);
        dest.writeInt(this.kind);
        dest.writeString(this.iconName);
        dest.writeString(this.iconPath);
        dest.writeString(this.key);
        dest.writeString(this.value);
        dest.writeString(this.note);
        dest.writeString(this.footer);
    }

    public EmojiInfo() {
    }

    /**
     * Sets only key and value; the other strings stay null and kind stays 0.
     */
    public EmojiInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    protected EmojiInfo(Parcel in) {
        this.placeholder = in.readString();
        this.label = in.readString();
        this.kind = in.readInt();
        this.iconName = in.readString();
        this.iconPath = in.readString();
        this.key = in.readString();
        this.value = in.readString();
        this.note = in.readString();
        this.footer = in.readString();
    }

    public static final Parcelable.Creator<EmojiInfo> CREATOR = new Parcelable.Creator<EmojiInfo>() {
        @Override
        public EmojiInfo createFromParcel(Parcel source) {
            return new EmojiInfo(source);
        }

        @Override
        public EmojiInfo[] newArray(int size) {
            return new EmojiInfo[size];
        }
    };
}
