/*
 * Carries a device's uuid, name, an int stereo value and an int version tag across a binder as a
 * Parcelable. The Parcel constructor and readFromParcel read the fields in exactly the order
 * writeToParcel writes them.
 */
package com.talriza.wifiplay.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class DeviceInfo implements Parcelable {

    /**
     * These fields are package-private, so code outside this package sees them only through the
     * accessors; unset strings stay null and unset ints stay 0.
     */
    String uuid;
    int stereo;
    String deviceName;
    int versionTag;

    public DeviceInfo() { }

    public String getDeviceName() {
        return deviceName;
    }

    public int getStereo() {
        return stereo;
    }

    public String getUuid() {
        return uuid;
    }

    public int getVersionTag() {
        return versionTag;
    }

    /**
     * Refills this existing object instead of creating a new one, reading uuid, stereo, deviceName
     * and versionTag in writeToParcel's order. It has to change together with the Parcel
     * constructor whenever fields change.
     */
    public void readFromParcel(Parcel source) {

        uuid        = source.readString();
        stereo      = source.readInt();
        deviceName  = source.readString();
        versionTag  = source.readInt();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setStereo(int stereo) {
        this.stereo = stereo;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersionTag(int versionTag) {
        this.versionTag = versionTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(stereo);
        dest.writeString(deviceName);
        dest.writeInt(versionTag);
    }

    protected DeviceInfo(Parcel in) {
        uuid = in.readString();
        stereo = in.readInt();
        deviceName = in.readString();
        versionTag = in.readInt();
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
