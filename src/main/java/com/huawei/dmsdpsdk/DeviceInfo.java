/*
 * Parcelable with a fixed device id, plus a MAC and a session key that are set together. The
 * parcel holds the id, the MAC and the key bytes in that order; CREATOR builds the object from the
 * id and then sets the MAC and key from the next two reads.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The local device's information for the device service, with the session key agreed with a
 * phone, bound to that phone's MAC.
 */
public class DeviceInfo implements Parcelable {
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            DeviceInfo deviceInfo = new DeviceInfo(in.readString());
            // The arguments are read left to right, the MAC first and then the key bytes, matching
            // writeToParcel.
            deviceInfo.setSessionKey(in.readString(), in.createByteArray());
            return deviceInfo;
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    private final String mDeviceId;
    private String mPeerMac;
    private byte[] mSessionKey;

    public DeviceInfo(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Sets the key and MAC in one call, so a key is always stored with the phone it belongs to.
     */
    public void setSessionKey(String peerMac, byte[] sessionKey) {
        mPeerMac = peerMac;
        // The array reference is kept as given, so later changes the caller makes to the array
        // show here.
        mSessionKey = sessionKey;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getPeerMac() {
        return mPeerMac;
    }

    public byte[] getSessionKey() {
        return mSessionKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeString(mPeerMac);
        dest.writeByteArray(mSessionKey);
    }
}
