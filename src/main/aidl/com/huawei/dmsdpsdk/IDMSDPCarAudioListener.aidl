package com.huawei.dmsdpsdk;

import com.huawei.dmsdpsdk.CustomizedAudioAttributes;

/**
 * Synchronous: the device service waits for the car's answer.
 */
interface IDMSDPCarAudioListener {
    CustomizedAudioAttributes getCustomizedAudioAttributes(in int[] usage, in int[] contentType, int focusGain, in Map pkgName);
}
