package com.huawei.dmsdpsdk;

import com.huawei.dmsdpsdk.DMSDPDevice;

oneway interface IDiscoverListener {
    void onDeviceFound(in DMSDPDevice device);
}
