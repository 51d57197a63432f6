package com.huawei.hicarsdk;

/**
 * The car's listener: phone events, data and PIN, and the secure files the SDK keeps through it.
 */
public interface CarListener {
    void onDeviceChange(String devId, int event, int reason);

    void onDeviceServiceChange(String devId, int event);

    void onDataReceive(String devId, int type, byte[] data);

    void onPinCode(String pinCode);

    long getSecureFileSize(String fileName);

    byte[] readSecureFile(String fileName);

    boolean writeSecureFile(String fileName, byte[] dataContent);

    boolean removeSecureFile(String fileName);
}
