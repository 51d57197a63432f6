package com.huawei.dmsdpsdk;

/**
 * Devices found by DMSDPAdapter.startDiscover.
 */
public interface DiscoverListener {
    void onDeviceFound(DMSDPDevice device);
}
