package com.huawei.hicarsdk;

/**
 * Log helper of this SDK: the device SDK's log helper.
 */
class HwLog extends com.huawei.dmsdpsdk.HwLog {
}
