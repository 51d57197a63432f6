package com.huawei.hicarsdk;

/**
 * A trusted phone as the SDK shows it: its outward id and its name.
 */
public class TrustPhoneInfo {
    private final String mDeviceId;
    private final String mDeviceName;

    TrustPhoneInfo(String deviceId, String deviceName) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
    }

    /**
     * The outward id, which HiCarAdapter.deleteTrustDevice takes.
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
