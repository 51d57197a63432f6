/*
 * Immutable Parcelable for a remote device. writeToParcel writes id, name, MAC and channel type,
 * and CREATOR reads them in that order, so a change of order in one must be made in the other.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A remote device (phone) as the device service reports it.
 */
public class DMSDPDevice implements Parcelable {
    public static final Creator<DMSDPDevice> CREATOR = new Creator<DMSDPDevice>() {
        @Override
        public DMSDPDevice createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order: id,
            // name, MAC, then channel type.
            return new DMSDPDevice(in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public DMSDPDevice[] newArray(int size) {
            return new DMSDPDevice[size];
        }
    };

    private final String mDeviceId;
    private final String mDeviceName;
    private final String mBtMac;
    private final int mChannelType;

    public DMSDPDevice(String deviceId, String deviceName, String btMac, int channelType) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        mBtMac = btMac;
        mChannelType = channelType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getBtMac() {
        return mBtMac;
    }

    public int getChannelType() {
        return mChannelType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeString(mDeviceName);
        dest.writeString(mBtMac);
        dest.writeInt(mChannelType);
    }
}
