/*
 * Immutable Parcelable pairing a device id with a service type; the parcel holds the string and
 * then the int, and CREATOR reads them back in that order.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service of a remote device, such as its display.
 */
public class DMSDPDeviceService implements Parcelable {
    public static final Creator<DMSDPDeviceService> CREATOR = new Creator<DMSDPDeviceService>() {
        @Override
        public DMSDPDeviceService createFromParcel(Parcel in) {
            return new DMSDPDeviceService(in.readString(), in.readInt());
        }

        @Override
        public DMSDPDeviceService[] newArray(int size) {
            return new DMSDPDeviceService[size];
        }
    };

    private final String mDeviceId;
    /**
     * Written to the parcel, but this class gives no getter for it.
     */
    private final int mServiceType;

    public DMSDPDeviceService(String deviceId, int serviceType) {
        mDeviceId = deviceId;
        mServiceType = serviceType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeInt(mServiceType);
    }
}
