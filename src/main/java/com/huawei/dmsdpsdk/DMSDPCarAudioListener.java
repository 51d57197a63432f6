package com.huawei.dmsdpsdk;

import java.util.Map;

/**
 * Answers the device service's question for the car's audio policy.
 */
public interface DMSDPCarAudioListener {
    CustomizedAudioAttributes getCustomizedAudioAttributes(int[] usage, int[] contentType, int focusGain,
            Map<String, String> pkgName);
}
