package com.huawei.dmsdpsdk;

parcelable CustomizedAudioAttributes;
