package com.huawei.authagent.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The local car: its name, device id and details such as its connect ability.
 */
public class CarInfo {
    private String mCarName;
    private String mDeviceId;
    private final Map<String, Object> mCarDetails = new HashMap<>();

    public void setCarName(String carName) {
        mCarName = carName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setCarDetail(String key, Object value) {
        mCarDetails.put(key, value);
    }
}
