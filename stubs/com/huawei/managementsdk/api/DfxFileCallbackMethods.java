/*
 * STAND-IN, not the real thing: a callback interface of the management SDK, which cannot be had
 * here. The SDK hands its DFX (fault and diagnosis) files to it to be written.
 */
package com.huawei.managementsdk.api;

import android.content.Context;

public interface DfxFileCallbackMethods {
    boolean onWriteFile(Context context, String fileName, byte[] data);
}
