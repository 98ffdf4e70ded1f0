/*
 * Parcelable value object holding a song's path, title, title key and duration, passed through
 * IPlayControl and its listeners. Fields are public and mutable, and both String constructors
 * leave duration at 0.
 */
package com.talriza.wifiplay.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A song of the play list as the play service sees it. Songs are equal when their paths are, so
 * playList.indexOf(new Song(path)) finds a song by its path.
 */
public class Song implements Parcelable {

    public String path;
    public String title;
    public String titleKey;
    public long duration;

    public Song(String path) {
        this.path = path;
    }

    public Song(String path, String title, String titleKey) {
        this.path = path;
        this.title = title;
        this.titleKey = titleKey;
    }

    /**
     * Title, titleKey and duration play no part in equality. Two Songs whose paths are both null
     * are equal, since Objects.equals(null, null) is true.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        return Objects.equals(path, ((Song) o).path);
    }

    @Override
    public int hashCode() {
        // Hashing path alone keeps HashSet and HashMap lookups in step with equals;
        // Objects.hashCode gives 0 for a null path.
        return Objects.hashCode(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The Parcel constructor reads in this order: path, title, titleKey, duration.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(titleKey);
        dest.writeLong(duration);
    }

    /**
     * Reads back exactly the order that writeToParcel wrote. Changing either side alone would
     * shift every later field.
     */
    protected Song(Parcel in) {
        path = in.readString();
        title = in.readString();
        titleKey = in.readString();
        duration = in.readLong();
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            // newArray returns an array of nulls for the framework to fill.
            return new Song[size];
        }
    };
}
