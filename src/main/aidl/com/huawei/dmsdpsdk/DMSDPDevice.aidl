package com.huawei.dmsdpsdk;

parcelable DMSDPDevice;
