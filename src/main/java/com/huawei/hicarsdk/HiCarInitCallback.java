package com.huawei.hicarsdk;

/**
 * Result of HiCarAdapter.init, and the death of the device service afterwards.
 */
public interface HiCarInitCallback {
    void onInitSuccess(HiCarAdapter hiCarAdapter);

    void onInitFail(int errorCode);

    void onBinderDied();
}
