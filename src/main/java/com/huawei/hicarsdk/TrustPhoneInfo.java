package com.huawei.hicarsdk;

/**
 * A trusted phone as the SDK shows it, under its outward id.
 */
public class TrustPhoneInfo {
    private final String mDeviceId;

    TrustPhoneInfo(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * The outward id, which HiCarAdapter.deleteTrustDevice takes.
     */
    public String getDeviceId() {
        return mDeviceId;
    }
}
