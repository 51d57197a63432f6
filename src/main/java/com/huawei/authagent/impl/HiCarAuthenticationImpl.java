/*
 * Drives the car side of phone authentication. The host registers its callbacks first; until then
 * startPinAuthentication returns false and a finished authentication is dropped. PIN sessions and
 * trusted-phone handshakes both report through the single mAuthResult callback. Its success path
 * builds a DeviceInfo, records it, makes it the linked phone, stores the session key and then
 * calls the host. State is shared through process-wide singletons: AuthCallbackAdapter holds the
 * callbacks, DeviceStorageAdapter the trusted list and the linked phone, and CarInfoAdapter the
 * car whose id HiChainAuthControl passes to HiChain.
 */
package com.huawei.authagent.impl;

import android.content.Context;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.common.AuthCallbackAdapter;
import com.huawei.authagent.service.common.AuthInfoAdapter;
import com.huawei.authagent.service.common.CarInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.common.ParamHandler;
import com.huawei.authagent.service.utils.LogUtils;
import com.huawei.hichain.HiChain;
import com.huawei.managementsdk.api.DfxLogCallbackMethods;

import java.security.SecureRandom;
import java.util.List;

/**
 * Entry of the authentication agent: registration of the host's callbacks, PIN authentication of
 * new phones, the trusted-phone list and the handshake with trusted phones. A finished
 * authentication records the phone, makes it the linked device, keeps the session key and tells
 * the host.
 */
public class HiCarAuthenticationImpl {
    private static final String TAG = "HiCarAuthenticationImpl ";
    /**
     * Each of the six digits is drawn from 0 to PIN_DIGITS - 1, so a PIN runs from 000000 to
     * 999999 and keeps any leading zeros, for example 042719.
     */
    private static final int PIN_LENGTH = 6;
    private static final int PIN_DIGITS = 10;
    private static final String SUMMARY_PIN = "pin";
    private static HiCarAuthenticationImpl sInstance;
    /**
     * One SecureRandom instance supplies every PIN digit.
     */
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * Optional; dfxLog forwards messages to it only when it is set.
     */
    private DfxLogCallbackMethods mDfxCallback;

    /**
     * Given to HiChain both for PIN sessions and for handshakes, so either kind ends in
     * onAuthFinished or in a logged error.
     */
    private final HiChain.Callback mAuthResult = new HiChain.Callback() {
        @Override
        public void onAuthSuccess(String peerId, String peerName, String peerMac, byte[] sessionKey) {
            onAuthFinished(peerId, peerName, peerMac, sessionKey);
        }

        @Override
        public void onAuthError(String peerId, int errorCode) {
            // A failure is only logged; no host callback is called.
            dfxLog("authentication failed, error " + errorCode);
        }
    };

    public static synchronized HiCarAuthenticationImpl getInstance() {
        if (sInstance == null) {
            sInstance = new HiCarAuthenticationImpl();
        }
        return sInstance;
    }

    public void setDfxCallback(DfxLogCallbackMethods dfxCallback) {
        mDfxCallback = dfxCallback;
    }

    /**
     * HiChainAuthControl reads the car's device id from here, so this must be set before PIN
     * authentication or a handshake, or those calls return false.
     */
    public void setLocalCarInfo(CarInfo carInfo) {
        CarInfoAdapter.getInstance().setCarInfo(carInfo);
    }

    /**
     * Keeps the host's callbacks, loads the parameters and the trusted-phone list.
     */
    public boolean registerAuthentication(Context context, AuthCallbackMethods callback) {
        // Nothing is stored when either argument is null.
        if (context == null || callback == null) {
            LogUtils.w(TAG, "register with null context or callback.");
            return false;
        }
        AuthCallbackAdapter.getInstance().setAuthCallbackMethods(callback);
        ParamHandler.getInstance().initParam(context);
        DeviceStorageAdapter.getInstance().initTrustDeviceList();
        return true;
    }

    /**
     * Drops the callbacks registered before; false for any other.
     */
    public boolean unregisterAuthentication(AuthCallbackMethods callback) {
        // The comparison is by identity, so only the very object that was registered is accepted;
        // null is refused even when nothing is registered.
        if (callback == null || callback != AuthCallbackAdapter.getInstance().getAuthCallbackMethods()) {
            LogUtils.w(TAG, "unregister a callback that is not registered.");
            return false;
        }
        // Teardown runs in this order: close the PIN session, reset the stored device status,
        // clear the linked phone, then drop the callbacks.
        releasePinAuthentication();
        DeviceStorageAdapter.getInstance().resetDeviceInfoStatus();
        DeviceStorageAdapter.getInstance().setLinkDeviceInfo(null);
        AuthCallbackAdapter.getInstance().setAuthCallbackMethods(null);
        return true;
    }

    /**
     * Refreshes the linked phone's record: connected while the projection shows.
     */
    public void setIsShowRunning(boolean isShowRunning) {
        // Only the phone set by the last finished authentication is updated; it is null before any
        // success and after unregistration.
        DeviceInfo linkDeviceInfo = DeviceStorageAdapter.getInstance().getLinkDeviceInfo();
        if (linkDeviceInfo == null) {
            LogUtils.i(TAG, "no linked device.");
            return;
        }
        linkDeviceInfo.setConnected(isShowRunning);
        // Each call refreshes the save time and writes the record again.
        linkDeviceInfo.setSaveTime(System.currentTimeMillis());
        DeviceStorageAdapter.getInstance().recordDevice(linkDeviceInfo);
    }

    /**
     * Makes a new 6-digit PIN, hands it to the host and, when the host allows it, opens the PIN
     * session with it.
     */
    public boolean startPinAuthentication() {
        AuthCallbackMethods callback = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (callback == null) {
            LogUtils.w(TAG, "start pin without callback.");
            return false;
        }
        StringBuilder pinCode = new StringBuilder(PIN_LENGTH);
        for (int i = 0; i < PIN_LENGTH; i++) {
            pinCode.append(mRandom.nextInt(PIN_DIGITS));
        }
        // The host sees the PIN first; if it refuses, false is returned and no session is opened.
        if (!callback.isAllowPinAuthentication(pinCode.toString())) {
            LogUtils.w(TAG, "pin authentication is not allowed.");
            return false;
        }
        // Also returns false when no car info is set, since HiChainAuthControl then has no car id.
        return HiChainAuthControl.getInstance().startPinAuth(pinCode.toString(), mAuthResult);
    }

    public void releasePinAuthentication() {
        HiChainAuthControl.getInstance().stopPinAuth();
    }

    public List<DeviceInfo> getTrustPeerDeviceList() {
        return DeviceStorageAdapter.getInstance().getTrustDeviceList();
    }

    public boolean deleteTrustPeerDevice(String deviceId) {
        return DeviceStorageAdapter.getInstance().deleteDevice(deviceId);
    }

    /**
     * True when some trusted phone has this MAC, compared without regard to case.
     */
    public boolean isTrustPeerDevice(String btMac) {
        return findTrustDevice(btMac) != null;
    }

    /**
     * Handshake with the trusted phone of this Bluetooth MAC.
     */
    public void startConnectTrustPeerDevice(String btMac) {
        DeviceInfo deviceInfo = findTrustDevice(btMac);
        if (deviceInfo == null) {
            LogUtils.w(TAG, "connect a device that is not trusted.");
            return;
        }
        // The outcome reaches the host through mAuthResult, as with PIN authentication.
        HiChainAuthControl.getInstance().connectTrustPeer(deviceInfo.getDeviceId(), mAuthResult);
    }

    /**
     * Scans the list in order and returns the first record whose MAC equals btMac ignoring case,
     * so "aa:bb:cc:dd:ee:ff" matches a stored "AA:BB:CC:DD:EE:FF". A null MAC or a null list gives
     * null, and records with a null MAC never match.
     */
    private DeviceInfo findTrustDevice(String btMac) {
        List<DeviceInfo> deviceInfoList = DeviceStorageAdapter.getInstance().getTrustDeviceList();
        if (btMac == null || deviceInfoList == null) {
            return null;
        }
        for (DeviceInfo deviceInfo : deviceInfoList) {
            if (btMac.equalsIgnoreCase(deviceInfo.getDeviceMac())) {
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * Runs for PIN and handshake successes alike; when no callbacks are registered, nothing is
     * recorded.
     */
    private void onAuthFinished(String peerId, String peerName, String peerMac, byte[] sessionKey) {
        AuthCallbackMethods callback = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (callback == null) {
            LogUtils.w(TAG, "authentication finished without callback.");
            return;
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(peerId);
        deviceInfo.setDeviceName(peerName);
        deviceInfo.setDeviceMac(peerMac);
        deviceInfo.setSaveTime(System.currentTimeMillis());
        deviceInfo.setSummary(SUMMARY_PIN);
        deviceInfo.setConnected(true);
        // The result of recording is only logged; the phone still becomes the linked phone and the
        // host is still told if recording fails.
        boolean isRecorded = DeviceStorageAdapter.getInstance().recordDevice(deviceInfo);
        DeviceStorageAdapter.getInstance().setLinkDeviceInfo(deviceInfo);
        AuthInfoAdapter.getInstance().setSessionKey(sessionKey);
        dfxLog("authentication success, recorded " + isRecorded);
        // The key handed to the host is the one read back from AuthInfoAdapter after it was
        // stored.
        callback.authenticationSuccess(deviceInfo, AuthInfoAdapter.getInstance().getSessionKey());
        // Every success reports pairing as true.
        callback.notifyBluetoothCallback(true);
    }

    /**
     * Always writes to the local log, and also to the DFX callback when one is set.
     */
    private void dfxLog(String message) {
        LogUtils.i(TAG, message);
        if (mDfxCallback != null) {
            mDfxCallback.onLog(TAG, message);
        }
    }
}
