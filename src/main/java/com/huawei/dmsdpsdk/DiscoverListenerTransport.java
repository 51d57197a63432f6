package com.huawei.dmsdpsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands devices found by the device service to a DiscoverListener on the adapter's looper.
 */
class DiscoverListenerTransport extends IDiscoverListener.Stub {
    private final DiscoverListener mListener;
    private final Handler mHandler;

    DiscoverListenerTransport(DiscoverListener listener, Looper looper) {
        mListener = listener;
        mHandler = new Handler(looper);
    }

    @Override
    public void onDeviceFound(DMSDPDevice device) {
        mHandler.post(() -> mListener.onDeviceFound(device));
    }
}
