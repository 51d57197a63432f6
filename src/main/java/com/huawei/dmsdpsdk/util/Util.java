package com.huawei.dmsdpsdk.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Byte conversions for the data sent to the device service.
 */
public final class Util {
    private static final int INT_BYTES = 4;
    private static final int BYTE_BITS = 8;

    private Util() {
    }

    /**
     * Big-endian bytes of an int: 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToByteArray(int value) {
        byte[] bytes = new byte[INT_BYTES];
        for (int i = 0; i < INT_BYTES; i++) {
            bytes[i] = (byte) (value >> (BYTE_BITS * (INT_BYTES - 1 - i)));
        }
        return bytes;
    }

    /**
     * The parcelable flattened by writeToParcel and Parcel.marshall.
     */
    public static byte[] parcelableToByteArray(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
