package com.huawei.hicarsdk;

import com.huawei.managementsdk.api.DfxLogCallbackMethods;

/**
 * DFX log lines of the management SDK and the authentication agent, written to the log.
 */
class DfxLogCallbackImpl implements DfxLogCallbackMethods {
    @Override
    public void onLog(String tag, String message) {
        HwLog.i(tag, message);
    }
}
