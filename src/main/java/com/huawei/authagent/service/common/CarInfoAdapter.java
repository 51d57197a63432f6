/*
 * Holds the car set through HiCarAuthenticationImpl.setLocalCarInfo; HiChainAuthControl reads its
 * device id before each HiChain call.
 */
package com.huawei.authagent.service.common;

import com.huawei.authagent.data.CarInfo;

/**
 * Process-wide holder for the local car's information.
 */
public class CarInfoAdapter {
    private static CarInfoAdapter sInstance;
    /**
     * Null until set, and while it is null HiChainAuthControl returns false.
     */
    private CarInfo mCarInfo;

    public static synchronized CarInfoAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new CarInfoAdapter();
        }
        return sInstance;
    }

    public CarInfo getCarInfo() {
        return mCarInfo;
    }

    public void setCarInfo(CarInfo carInfo) {
        mCarInfo = carInfo;
    }
}
