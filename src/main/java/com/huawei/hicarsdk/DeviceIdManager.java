package com.huawei.hicarsdk;

import com.huawei.authagent.data.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The outward ids under which trusted phones are shown, mapped to their real device ids.
 */
final class DeviceIdManager {
    private static final Map<String, String> REAL_IDS = new ConcurrentHashMap<>();

    private DeviceIdManager() {
    }

    /**
     * The real device id of an outward id, or null.
     */
    static String getDeviceId(String outwardId) {
        return REAL_IDS.get(outwardId);
    }

    static void removeDeviceId(String outwardId) {
        REAL_IDS.remove(outwardId);
    }

    static void clearMap() {
        REAL_IDS.clear();
    }

    /**
     * The trusted phones under outward ids, which replace the ones mapped before.
     */
    static List<TrustPhoneInfo> getPhoneInfo(List<DeviceInfo> deviceInfoList) {
        clearMap();
        List<TrustPhoneInfo> phones = new ArrayList<>(deviceInfoList.size());
        for (DeviceInfo deviceInfo : deviceInfoList) {
            String outwardId = DeviceId.sha256(deviceInfo.getDeviceId());
            REAL_IDS.put(outwardId, deviceInfo.getDeviceId());
            phones.add(new TrustPhoneInfo(outwardId));
        }
        return phones;
    }
}
