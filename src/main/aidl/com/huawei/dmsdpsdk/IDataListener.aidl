package com.huawei.dmsdpsdk;

import com.huawei.dmsdpsdk.DMSDPDevice;

oneway interface IDataListener {
    void onDataReceive(in DMSDPDevice device, int dataType, in byte[] data);
}
