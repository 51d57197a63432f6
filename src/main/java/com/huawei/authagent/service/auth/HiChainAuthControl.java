package com.huawei.authagent.service.auth;

import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.utils.LogUtils;
import com.huawei.hichain.HiChain;

import java.util.List;

/**
 * Trust relations of the local car with its phones over HiChain: the trusted peers, the PIN
 * session and the handshake with a trusted peer. Each works for the car set in CarInfoAdapter.
 */
public class HiChainAuthControl {
    private static final String TAG = "HiChainAuthControl ";
    private static HiChainAuthControl sInstance;

    public static synchronized HiChainAuthControl getInstance() {
        if (sInstance == null) {
            sInstance = new HiChainAuthControl();
        }
        return sInstance;
    }

    /**
     * The ids of the phones the car trusts.
     */
    public List<String> getTrustPeerLists(String carDeviceId) {
        return HiChain.getInstance().getTrustedPeers(carDeviceId);
    }

    /**
     * Ends the local car's trust of a phone.
     */
    public boolean deleteTrustPeer(String deviceId) {
        String carId = getCarId();
        if (carId == null) {
            return false;
        }
        LogUtils.i(TAG, "delete trust peer.");
        return HiChain.getInstance().deletePeer(carId, deviceId);
    }

    /**
     * Opens the PIN session in which a phone can enter the PIN.
     */
    public boolean startPinAuth(String pinCode, HiChain.Callback callback) {
        String carId = getCarId();
        if (carId == null) {
            return false;
        }
        HiChain.getInstance().openPinSession(carId, pinCode, callback);
        return true;
    }

    public void stopPinAuth() {
        HiChain.getInstance().closePinSession();
    }

    /**
     * Handshake with a trusted phone; the result goes to the callback.
     */
    public boolean connectTrustPeer(String deviceId, HiChain.Callback callback) {
        String carId = getCarId();
        if (carId == null) {
            return false;
        }
        return HiChain.getInstance().handshake(carId, deviceId, callback);
    }

    private String getCarId() {
        CarInfo carInfo = CarInfoAdapter.getInstance().getCarInfo();
        if (carInfo == null) {
            LogUtils.w(TAG, "car info is null.");
            return null;
        }
        return carInfo.getDeviceId();
    }
}
