package com.huawei.dmsdpsdk;

/**
 * Device and device-service state changes reported by the device service.
 */
public interface DMSDPListener {
    void onDeviceChange(DMSDPDevice device, int state, int reason);

    void onDeviceServiceChange(DMSDPDeviceService deviceService, int state);
}
