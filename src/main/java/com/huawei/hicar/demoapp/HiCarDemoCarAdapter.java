package com.huawei.hicar.demoapp;

import com.huawei.hicarsdk.CarConfig;
import com.huawei.hicarsdk.HardwareInfo;

/**
 * DEMO 车机配置: the demo car's values for the SDK.
 */
public class HiCarDemoCarAdapter {
    private static final float SCREEN_SIZE = 12.3f;
    private static final int SCREEN_WIDTH = 1920;
    private static final int SCREEN_HEIGHT = 720;
    private static HiCarDemoCarAdapter sInstance;

    public static synchronized HiCarDemoCarAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new HiCarDemoCarAdapter();
        }
        return sInstance;
    }

    /**
     * A new config of the demo car: model, chips, a 1920x720 screen, wireless and USB.
     */
    public CarConfig createBasicCarConfig() {
        CarConfig carConfig = new CarConfig();
        carConfig.setHardwareInfo(new HardwareInfo("HiCarDemoCar", "DemoBtChip", "DemoWifiChip"));
        carConfig.setScreenSize(SCREEN_SIZE);
        carConfig.setScreenWidth(SCREEN_WIDTH);
        carConfig.setScreenHeight(SCREEN_HEIGHT);
        carConfig.setSupportWireless(true);
        carConfig.setSupportUsb(true);
        return carConfig;
    }
}
