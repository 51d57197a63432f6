/*
 * Callback contract through which HiCarDemoService forwards HiCar SDK events, together with the
 * event codes. The service itself acts only on the connect and disconnect codes in onDeviceChange.
 */
package com.huawei.hicar.demoapp;

import com.huawei.dmsdpsdk.CustomizedAudioAttributes;

import java.util.Map;

/**
 * DEMO HiCar服务端回调函数
 *
 */
public interface HiCarDemoServiceListener {

    int EVENT_DEVICE_CONNECT = 101;

    int EVENT_DEVICE_DISCONNECT = 102;

    int EVENT_DEVICE_PROJECT_CONNECT = 104;

    int EVENT_DEVICE_PROJECT_DISCONNECT = 105;

    int EVENT_DEVICE_SERVICE_PAUSE = 202;

    int EVENT_DEVICE_SERVICE_RESUME = 203;

    int EVENT_DEVICE_SERVICE_START = 204;

    int EVENT_DEVICE_SERVICE_STOP = 205;

    /**
     * Receives every device event, called after the service has updated its own connection state.
     */
    void onDeviceChange(String devId, int event, int reason);

    void onDeviceServiceChange(String devId, int event);

    void onDataReceive(String devId, int type, byte[] data);

    void onPinCode(String pinCode);

    CustomizedAudioAttributes getCustomizedAudioAttributes(int[] usage, int[] contentType,int focusGain, Map<String, String> extra);
}
