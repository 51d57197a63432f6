package com.huawei.dmsdpsdk;

/**
 * Receives the adapter from DMSDPAdapter.createInstance, or null when the device service is not
 * ready.
 */
public interface DMSDPAdapterCallback {
    void onAdapterGet(DMSDPAdapter adapter);
}
