/*
 * STAND-IN, not the real thing: a callback interface of the management SDK, which cannot be had
 * here. The SDK hands its DFX (fault and diagnosis) log lines to it.
 */
package com.huawei.managementsdk.api;

public interface DfxLogCallbackMethods {
    void onLog(String tag, String message);
}
