/*
 * Holds one song's transfer record: source path, display name, artist, title, length and received
 * length, the agree and reject state, ids and a device name. The same object moves three ways: as
 * JSON through Gson using the short @SerializedName keys, through Java serialization, and across a
 * binder as a Parcelable. A Parcel carries no field names, so writeToParcel and the Parcel
 * constructor must list the fields in the same order. Binder code rebuilds instances through
 * CREATOR.
 */
package com.talriza.wifiplay.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ChooseSongInfo implements Parcelable, Serializable {

    // Gson uses the short keys, not the Java names, so renaming a field leaves the JSON unchanged,
    // but changing a key changes what this class writes and accepts.
    @SerializedName("p") public String path;
    @SerializedName("n") public String name;
    @SerializedName("a") public String artist;
    @SerializedName("t") public String title;
    @SerializedName("l") public long length;
    @SerializedName("rl") public long receivedLength;
    // These defaults differ from Java's zero values: empty strings instead of null, and -1 for
    // rejectCode and duration. A fresh object can therefore be told apart from one holding a real
    // code or duration of 0.
    @SerializedName("ag") public boolean agree = false;
    @SerializedName("id") public String uuid = "";
    @SerializedName("pid") public String pathLinkedUUID = "";
    @SerializedName("dn") public String deviceName = "";
    @SerializedName("ae") public boolean alreadyExist = false;
    @SerializedName("rc") public int rejectCode = -1;
    @SerializedName ("d") public long duration = -1;

    // Fixed so that Java deserialization still accepts earlier streams after compatible edits to
    // the class; changing it makes those streams unreadable.
    private static final long serialVersionUID = 4868520935997746408L;

    public String getArtist() {
        return artist;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getDuration() {
        return duration;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getPathLinkedUUID() {
        return pathLinkedUUID;
    }

    public long getReceivedLength() {
        return receivedLength;
    }

    public int getRejectCode() {
        return rejectCode;
    }

    public String getTitle() {
        return title;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isAgree() {
        return agree;
    }

    public boolean isAlreadyExist() {
        return alreadyExist;
    }

    // True only when artist is non-null, not blank after trimming, and not the literal
    // "<unknown>". For example, "  " trims to "" and gives false, while " <unknown>" gives true,
    // because the "<unknown>" comparison is not trimmed.
    public boolean isArtistValid() {
        return artist != null && !artist.trim().equals("") && !artist.equals("<unknown>");
    }

    // Uses the same null and blank test as isArtistValid but has no "<unknown>" check, so a title
    // of "<unknown>" counts as valid.
    public boolean isTitleValid() {
        return title != null && !title.trim().equals("");
    }

    public void setAgree(boolean agree) {
        this.agree = agree;
    }

    public void setAlreadyExist(boolean alreadyExist) {
        this.alreadyExist = alreadyExist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPathLinkedUUID(String pathLinkedUUID) {
        this.pathLinkedUUID = pathLinkedUUID;
    }

    public void setReceivedLength(long receivedLength) {
        this.receivedLength = receivedLength;
    }

    public void setRejectCode(int rejectCode) {
        this.rejectCode = rejectCode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "ChooseSongInfo{" +
                "path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", length=" + length +
                ", receivedLength=" + receivedLength +
                ", agree=" + agree +
                ", uuid='" + uuid + '\'' +
                ", pathLinkedUUID='" + pathLinkedUUID + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", alreadyExist=" + alreadyExist +
                ", rejectCode=" + rejectCode +
                ", duration=" + duration +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format: the Parcel constructor reads these 13 values in the
        // same sequence, and a new field must go at the same position in both.
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeString(this.artist);
        dest.writeString(this.title);
        dest.writeLong(this.length);
        dest.writeLong(this.receivedLength);
        // Booleans travel as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte(this.agree ? (byte) 1 : (byte) 0);
        dest.writeString(this.uuid);
        dest.writeString(this.pathLinkedUUID);
        dest.writeString(this.deviceName);
        dest.writeByte(this.alreadyExist ? (byte) 1 : (byte) 0);
        dest.writeInt(this.rejectCode);
        dest.writeLong(this.duration);
    }

    public ChooseSongInfo() {
    }

    // Reads from a Parcel positioned at the first value writeToParcel wrote; reading out of order
    // would shift every later field into the wrong slot.
    protected ChooseSongInfo(Parcel in) {
        this.path = in.readString();
        this.name = in.readString();
        this.artist = in.readString();
        this.title = in.readString();
        this.length = in.readLong();
        this.receivedLength = in.readLong();
        this.agree = in.readByte() != 0;
        this.uuid = in.readString();
        this.pathLinkedUUID = in.readString();
        this.deviceName = in.readString();
        this.alreadyExist = in.readByte() != 0;
        this.rejectCode = in.readInt();
        this.duration = in.readLong();
    }

    public static final Parcelable.Creator<ChooseSongInfo> CREATOR = new Parcelable.Creator<ChooseSongInfo>() {
        @Override
        public ChooseSongInfo createFromParcel(Parcel source) {
            return new ChooseSongInfo(source);
        }

        @Override
        public ChooseSongInfo[] newArray(int size) {
            return new ChooseSongInfo[size];
        }
    };
}
