/*
 * An immutable record of three strings naming the car model and its Bluetooth and Wi-Fi chips,
 * fixed in the constructor.
 */
package com.huawei.hicarsdk;

/**
 * The car's hardware: its model and its Bluetooth and Wi-Fi chips.
 */
public class HardwareInfo {
    private final String mCarModel;
    private final String mBtChip;
    private final String mWifiChip;

    public HardwareInfo(String carModel, String btChip, String wifiChip) {
        mCarModel = carModel;
        mBtChip = btChip;
        mWifiChip = wifiChip;
    }

    public String getCarModel() {
        return mCarModel;
    }

    public String getBtChip() {
        return mBtChip;
    }

    public String getWifiChip() {
        return mWifiChip;
    }

    @Override
    public String toString() {
        // Printed inside CarConfig's toString; null parts print as "null".
        return "HardwareInfo{carModel=" + mCarModel + ", btChip=" + mBtChip + ", wifiChip=" + mWifiChip + "}";
    }
}
