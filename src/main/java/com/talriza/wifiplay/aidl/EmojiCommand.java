/*
 * Describes one emoji animation request: effect names for entering, exiting and hiding, a content
 * type and value to show, a count, and a uuid. It travels as JSON through Gson under the
 * @SerializedName keys, or across a binder as a Parcelable. writeToParcel writes all seven fields
 * in a fixed order, and the Parcel constructor reads them back in that order.
 */
package com.talriza.wifiplay.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class EmojiCommand implements Parcelable {

    /**
     * The defaults apply only to objects built with the public constructor. The Parcel constructor
     * overwrites every field, including with null if null was written.
     */
    public @SerializedName("pebt") String exitEffect = "fadeOut";
    public @SerializedName("cest") String enterEffect = "fallIn";
    public @SerializedName("ceht") String hideEffect = "fadeOut";

    public @SerializedName("cept") String contentType = "drawable";
    public @SerializedName("cepv") String contentValue;
    public @SerializedName("cec") int count = 15;

    public @SerializedName("uuid") String uuid = "";

    public String getUuid() {
        return uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.exitEffect);
        dest.writeString(this.enterEffect);
        dest.writeString(this.hideEffect);
        dest.writeString(this.contentType);
        dest.writeString(this.contentValue);
        dest.writeInt(this.count);
        dest.writeString(this.uuid);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * This is the only public constructor, so every command built in code starts with a content
     * value; the effects, a count of 15 and an empty uuid come from the field defaults.
     */
    public EmojiCommand(String contentType, @NonNull String contentValue) {
        this.contentType = contentType;
        this.contentValue = contentValue;
    }

    protected EmojiCommand(Parcel in) {
        this.exitEffect = in.readString();
        this.enterEffect = in.readString();
        this.hideEffect = in.readString();
        this.contentType = in.readString();
        this.contentValue = in.readString();
        this.count = in.readInt();
        this.uuid = in.readString();
    }

    public static final Parcelable.Creator<EmojiCommand> CREATOR = new Parcelable.Creator<EmojiCommand>() {
        @Override
        public EmojiCommand createFromParcel(Parcel source) {
            return new EmojiCommand(source);
        }

        @Override
        public EmojiCommand[] newArray(int size) {
            return new EmojiCommand[size];
        }
    };
}
