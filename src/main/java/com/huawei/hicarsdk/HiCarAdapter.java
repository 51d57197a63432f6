package com.huawei.hicarsdk;

import android.content.Context;

import com.huawei.authagent.service.common.ParamHandler;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The facade of the SDK for the car's app: init, listeners, PIN advertising, projection, the
 * connected phone, the QR code and the trusted phones. Methods returning int give 0 on success.
 */
public class HiCarAdapter {
    private static final String TAG = "HiCarAdapter";
    private static final int SUCCESS = 0;
    private static final int FAILED = -1;

    private final Context mContext;
    private CarConfig mCarConfig;

    private HiCarAdapter(Context context, CarConfig carConfig) {
        mContext = context;
        mCarConfig = carConfig;
    }

    /**
     * Connects to the device service; the callback gets the adapter, or the failure.
     */
    public static void init(Context context, CarConfig carConfig, HiCarInitCallback callback) {
        HwLog.i(TAG, "init");
        DmsdpAdapter.getInstance().init(context, new HiCarAdapter(context, carConfig), callback);
    }

    public void deInit() {
        HwLog.i(TAG, "deInit");
        DmsdpAdapter.getInstance().deInit();
    }

    /**
     * Passes the phone's events to the listener and registers the car's authentication with it.
     */
    public int registerCarListener(CarListener listener) {
        int ret = DmsdpAdapter.getInstance().registerCarListener(listener);
        if (ret != SUCCESS) {
            HwLog.e(TAG, "register dmsdp listener failed: " + ret);
            return ret;
        }
        return CarAuthentication.getInstance().initCarAuth(mContext, listener, mCarConfig) ? SUCCESS : FAILED;
    }

    public int unRegisterCarListener(CarListener listener) {
        int ret = DmsdpAdapter.getInstance().unRegisterCarListener();
        boolean isUnRegistered = CarAuthentication.getInstance().unRegisterAuthentication(listener);
        return ret == SUCCESS && isUnRegistered ? SUCCESS : FAILED;
    }

    public int registerCarAudioListener(CarAudioListener listener) {
        return DmsdpAdapter.getInstance().registerCarAudioListener(listener);
    }

    public int unRegisterCarAudioListener(CarAudioListener listener) {
        return DmsdpAdapter.getInstance().unRegisterCarAudioListener(listener);
    }

    /**
     * Shows a new PIN through the listener and looks for trusted phones to reconnect.
     */
    public int startAdv() {
        if (!CarAuthentication.getInstance().startPinAuthentication()) {
            HwLog.e(TAG, "start pin authentication failed");
            return FAILED;
        }
        DmsdpAdapter.getInstance().startReconnect();
        return SUCCESS;
    }

    public int stopAdv() {
        CarAuthentication.getInstance().releasePinAuthentication();
        DmsdpAdapter.getInstance().stopReconnect();
        return SUCCESS;
    }

    /**
     * The channel type of the current link, -1 with none.
     */
    public int getConnectionType() {
        return DmsdpAdapter.getInstance().getConnectionType();
    }

    /**
     * Starts the connected phone's display on the config's surface and size.
     */
    public int startProjection() {
        int ret = DmsdpAdapter.getInstance().startProjection(mCarConfig);
        if (ret == SUCCESS) {
            CarAuthentication.getInstance().setIsShowRunning(true);
        }
        return ret;
    }

    public int pauseProjection() {
        int ret = DmsdpAdapter.getInstance().pauseProjection();
        if (ret == SUCCESS) {
            CarAuthentication.getInstance().setIsShowRunning(false);
        }
        return ret;
    }

    public int updateCarConfig(CarConfig carConfig) {
        mCarConfig = carConfig;
        return DmsdpAdapter.getInstance().updateCarConfig(carConfig);
    }

    public int disconnectDevice(String deviceId) {
        return DmsdpAdapter.getInstance().disconnectDevice(deviceId);
    }

    /**
     * The text of the QR code a phone scans: the car's device id, mode id and SDK version.
     */
    public String generateQrCode() {
        try {
            JSONObject qrCode = new JSONObject();
            qrCode.put("deviceId", DeviceId.getDeviceId());
            qrCode.put("modeId", DeviceId.getModeId());
            qrCode.put("version", ParamHandler.getInstance().getVersionInfo());
            return qrCode.toString();
        } catch (JSONException e) {
            HwLog.e(TAG, "generate qr code failed");
            return "";
        }
    }

    public List<TrustPhoneInfo> getTrustDeviceList() {
        return CarAuthentication.getInstance().getTrustDeviceList();
    }

    /**
     * 0 when deleted, -1 when it failed, -2 for an unknown id.
     */
    public int deleteTrustDevice(String deviceId) {
        return CarAuthentication.getInstance().deleteTrustDevice(deviceId);
    }
}
