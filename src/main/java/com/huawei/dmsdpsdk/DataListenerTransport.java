package com.huawei.dmsdpsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands data from a remote device to a DataListener on the adapter's looper.
 */
class DataListenerTransport extends IDataListener.Stub {
    private final DataListener mListener;
    private final Handler mHandler;

    DataListenerTransport(DataListener listener, Looper looper) {
        mListener = listener;
        mHandler = new Handler(looper);
    }

    @Override
    public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) {
        mHandler.post(() -> mListener.onDataReceive(device, dataType, data));
    }
}
