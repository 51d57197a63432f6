package com.huawei.dmsdpsdk;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;

oneway interface IDMSDPListener {
    void onDeviceChange(in DMSDPDevice device, int state, int reason);

    void onDeviceServiceChange(in DMSDPDeviceService deviceService, int state);
}
