package com.huawei.dmsdpsdk;

/**
 * Data received from a remote device.
 */
public interface DataListener {
    void onDataReceive(DMSDPDevice device, int dataType, byte[] data);
}
