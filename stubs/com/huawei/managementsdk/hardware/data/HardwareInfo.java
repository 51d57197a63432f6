/*
 * STAND-IN, not the real thing: the management SDK's hardware information, which cannot be had
 * here. Plain: named values, shown as key=value lines.
 */
package com.huawei.managementsdk.hardware.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class HardwareInfo {
    private final Map<String, String> mValues = new LinkedHashMap<>();

    public void addValue(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return text.toString();
    }
}
