/*
 * Binder stub whose calls arrive on binder threads; each event is posted to a Handler on the given
 * looper, so the DMSDPListener runs on that looper's thread in the order of arrival.
 */
package com.huawei.dmsdpsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the device service's DMSDP events to a DMSDPListener on the adapter's looper.
 */
class DMSDPListenerTransport extends IDMSDPListener.Stub {
    private final DMSDPListener mListener;
    private final Handler mHandler;

    DMSDPListenerTransport(DMSDPListener listener, Looper looper) {
        mListener = listener;
        mHandler = new Handler(looper);
    }

    @Override
    public void onDeviceChange(DMSDPDevice device, int state, int reason) {
        // Returns as soon as the event is posted; the listener runs later.
        mHandler.post(() -> mListener.onDeviceChange(device, state, reason));
    }

    @Override
    public void onDeviceServiceChange(DMSDPDeviceService deviceService, int state) {
        mHandler.post(() -> mListener.onDeviceServiceChange(deviceService, state));
    }
}
