package com.huawei.authagent.data;

/**
 * A trusted phone: its device id, name, Bluetooth MAC, the time it was last saved, a summary of
 * how it was trusted, and whether it is connected now.
 */
public class DeviceInfo {
    private String mDeviceId;
    private String mDeviceName;
    private String mDeviceMac;
    private long mSaveTime;
    private String mSummary;
    private boolean mIsConnected;

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        mDeviceMac = deviceMac;
    }

    public long getSaveTime() {
        return mSaveTime;
    }

    public void setSaveTime(long saveTime) {
        mSaveTime = saveTime;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void setConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }
}
