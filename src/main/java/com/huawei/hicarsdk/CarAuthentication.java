/*
 * Lets the head unit pair with and authenticate phones through a PIN flow, with all state held in
 * static fields shared by one lazily created instance. initCarAuth must run first: it wires the
 * diagnostic callbacks, reports hardware data, builds the local car description, and registers a
 * callback object that sends secure-file and PIN requests back to the caller's CarListener. The
 * other public methods pass their calls to the auth implementation and return a failure value
 * while it is null. unRegisterAuthentication clears that shared state, so initCarAuth must run
 * again before the flow can be reused.
 */
package com.huawei.hicarsdk;

import android.content.Context;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.impl.HiCarAuthenticationImpl;
import com.huawei.hiview.HiView;
import com.huawei.managementsdk.api.ManagementApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 车机认证适配层
 *
 */
class CarAuthentication {
    private static final String TAG = "CarAuthentication";

    /**
     * Returned by the callback's getSecureFileSize when no listener is registered, so callers can
     * tell it apart from a real size of zero or more.
     */
    private static final int INVALID_VALUE = -1;

    /**
     * All of these are static, so every caller of getInstance sees the same values; initCarAuth
     * sets them and unRegisterAuthentication nulls most of them.
     */
    private static Context mContext;

    private static HiCarAuthenticationImpl mCarAuth;

    private static CarListener mCarListener;

    private static CarAuthentication mCarAuthInstance = null;

    private static AuthCallbackMethods mCarAuthListener;

    private CarAuthentication() { }

    /**
     * Returns null both for a null name and when no listener is registered, so a null result does
     * not say which case happened.
     */
    private static byte[] readSecureData(String fileName) {
        if (fileName == null) {
            HwLog.e(TAG, "fileName is null when read secure data ");
            return null;
        }
        if (mCarListener != null) {
            return mCarListener.readSecureFile(fileName);
        }
        HwLog.e(TAG, "CarListener is null when read secure data ");
        return null;
    }

    /**
     * Rejects null or zero-length data before reaching the listener, so an empty write is reported
     * as failure rather than stored.
     */
    private static boolean writeSecureData(String fileName, byte[] data) {
        if (fileName == null) {
            HwLog.e(TAG, "fileName is null when write secure data ");
            return false;
        }

        if (data == null || data.length == 0) {
            HwLog.e(TAG, "data is invalid when write secure data ");
            return false;
        }

        if (mCarListener != null) {
            return mCarListener.writeSecureFile(fileName, data);
        }
        HwLog.e(TAG, "CarListener is null when write secure data ");
        return false;
    }

    /**
     * Sends the generated PIN to the listener for display and allows PIN authentication whenever a
     * listener exists; with no listener it refuses.
     */
    private static boolean isAllowAuth(String code) {
        HwLog.i(TAG, "generate pin code");
        if (mCarListener != null) {
            mCarListener.onPinCode(code);
            return true;
        } else {
            HwLog.e(TAG, "mCarListener is null when isAllowAuth");
            return false;
        }
    }

    /**
     * Returns null only when no listener is set; initCarAuth assigns mCarListener before calling
     * this, so the null path is not reached from there. Each callback reads the static
     * mCarListener at call time, so after unregistering they report failure instead of calling a
     * stale listener.
     */
    private AuthCallbackMethods getAuthListener() {
        if (mCarListener == null) {
            HwLog.e(TAG, "mCarListener is null when getAuthListener");
            return null;
        }
        return new AuthCallbackMethods() {
            @Override
            public byte[] readSecureFile(String fileName) {
                return readSecureData(fileName);
            }

            @Override
            public boolean writeSecureFile(String fileName, byte[] data) {
                return writeSecureData(fileName, data);
            }

            @Override
            public boolean isAllowPinAuthentication(String pinCode) {
                return isAllowAuth(pinCode);
            }

            @Override
            public void authenticationSuccess(DeviceInfo deviceInfo, byte[] sessionKey) {
                HwLog.i(TAG, "authentication success.");
                // The key is passed on only when non-empty; it is set on a new DMSDP device info
                // keyed by the phone's MAC and also handed to the management API.
                if (sessionKey != null && sessionKey.length > 0) {
                    HwLog.i(TAG, "set device info with session key");
                    com.huawei.dmsdpsdk.DeviceInfo dmsdpDeviceInfo =
                            new com.huawei.dmsdpsdk.DeviceInfo(DeviceId.getDeviceId());
                    dmsdpDeviceInfo.setSessionKey(deviceInfo.getDeviceMac(), sessionKey);
                    DmsdpAdapter.getInstance().setDeviceInfo(dmsdpDeviceInfo);
                    ManagementApi.getInstance().setSessionKey(sessionKey);
                }
            }

            @Override
            public void notifyBluetoothCallback(boolean isPair) {
                HwLog.d(TAG, "notify bluetooth callback " + isPair);
                // Reconnect attempts stop on every Bluetooth notification, whether or not it
                // reports a pairing.
                DmsdpAdapter.getInstance().stopReconnect();
            }

            @Override
            public long getSecureFileSize(String fileName) {
                if (mCarListener != null) {
                    return mCarListener.getSecureFileSize(fileName);
                }
                HwLog.e(TAG, "read file length when mCarListener is null");
                return INVALID_VALUE;
            }

            @Override
            public boolean removeSecureFile(String fileName) {
                if (mCarListener != null) {
                    return mCarListener.removeSecureFile(fileName);
                }
                HwLog.e(TAG, "remove secure file when mCarListener is null");
                return false;
            }
        };
    }

    /**
     * 获取配网单例
     *
     * @return CarAuthentication 返回值
     */
    public static CarAuthentication getInstance() {
        // Creation is locked so concurrent first calls build only one instance.
        synchronized (CarAuthentication.class) {
            if (mCarAuthInstance == null) {
                mCarAuthInstance = new CarAuthentication();
            }
        }
        return mCarAuthInstance;
    }

    /**
     * 初始化配网
     *
     * @param context Context值
     * @param listener 配网监听器
     * @param carConfig 车机配置项
     * @return 是否初始化成功
     */
    public boolean initCarAuth(Context context, CarListener listener, CarConfig carConfig) {
        HwLog.d(TAG, "init car auth");
        // mCarAuth is assigned before the listener check, so a call with a null listener still
        // leaves the implementation stored while reporting failure.
        mCarAuth = HiCarAuthenticationImpl.getInstance();
        if (mCarAuth == null) {
            HwLog.e(TAG, "carAuth is null when initCarAuth");
            return false;
        }
        if (listener == null) {
            HwLog.e(TAG, "listener is null when initCarAuth");
            return false;
        }

        // One log callback object is shared by the auth implementation and the management API.
        DfxLogCallbackImpl dfxLogCallbackImpl = new DfxLogCallbackImpl();
        mCarAuth.setDfxCallback(dfxLogCallbackImpl);
        ManagementApi.getInstance().registerManagement(context);
        ManagementApi.getInstance().setDfxLogCallbackMethods(dfxLogCallbackImpl);
        ManagementApi.getInstance().setDfxFileCallbackMethods(new DfxFileCallbackImpl());

        com.huawei.managementsdk.hardware.data.HardwareInfo hardwareInfo =
                new com.huawei.managementsdk.hardware.data.HardwareInfo();
        // carConfig and its hardware info are dereferenced without checks, so both must be
        // non-null.
        hardwareInfo.addValue("CAR_MODEL", carConfig.getHardwareInfo().getCarModel());
        hardwareInfo.addValue("BT_CHIP", carConfig.getHardwareInfo().getBtChip());
        hardwareInfo.addValue("WIFI_CHIP", carConfig.getHardwareInfo().getWifiChip());
        hardwareInfo.addValue("SCREEN_SIZE", String.valueOf(carConfig.getScreenSize()));
        // Width and height are joined with an x, e.g. 1920 and 720 give "1920x720".
        hardwareInfo.addValue("SCREEN_METRICS", carConfig.getScreenWidth() + "x" + carConfig.getScreenHeight());
        ManagementApi.getInstance().getHardwareManager().feedbackHardwareInfo(context, hardwareInfo);
        HwLog.d(TAG, "feed back hardware info:" + carConfig.getHardwareInfo());

        // Called for its side effect of refreshing the DeviceIdManager mapping from the stored
        // trusted devices; the returned list is discarded.
        getTrustDeviceList();
        mContext = context;
        mCarListener = listener;

        CarInfo localCarDevice = new CarInfo();
        localCarDevice.setCarName("car");
        localCarDevice.setDeviceId(DeviceId.getDeviceId());
        // Both transports give 3, wireless only gives 1, USB only gives 2, and neither leaves -1;
        // 3 is 1 and 2 combined as bit flags.
        int connectAbility = -1;
        if (carConfig.isSupportWireless() && carConfig.isSupportUsb()) {
            connectAbility = 3;
        }else if (carConfig.isSupportWireless()) {
            connectAbility = 1;
        }else if (carConfig.isSupportUsb()) {
            connectAbility = 2;
        }
        localCarDevice.setCarDetail("CONNECT_ABILITY_KEY", connectAbility);
        localCarDevice.setCarDetail("CAR_MODE_ID", DeviceId.getModeId());
        setCarDetail(localCarDevice, carConfig);
        mCarAuth.setLocalCarInfo(localCarDevice);
        mCarAuthListener = getAuthListener();

        // The result of initCarAuth is the registration result alone; the earlier management and
        // hardware setup is not undone on failure.
        if (mCarAuth.registerAuthentication(mContext, mCarAuthListener)) {
            HwLog.i(TAG, "registerAuthentication is success");
            return true;
        }
        HwLog.e(TAG, "registerAuthentication fail");
        return false;
    }

    /**
     * Copies only entries whose key and value are both non-null and non-empty; a null map adds
     * nothing.
     */
    private void setCarDetail(CarInfo localCarDevice, CarConfig carConfig) {
        Map<String, String> initialConfig = carConfig.getInitialConfig();
        if (initialConfig != null) {
            for (Map.Entry<String, String> entry : initialConfig.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    localCarDevice.setCarDetail(key, value);
                }
            }
        }
    }

    /**
     * 设置是否显示在前台的状态
     *
     * @param isShowRunning 是否显示在前台
     * @return 是否设置成功
     */
    public boolean setIsShowRunning(boolean isShowRunning) {
        // Reports false when initCarAuth has not run or unregistering has cleared the
        // implementation.
        if (mCarAuth != null) {
            mCarAuth.setIsShowRunning(isShowRunning);
            return true;
        }
        return false;
    }

    /**
     * 开始配网
     *
     * @return 开始配网结果
     */
    public boolean startPinAuthentication() {
        HwLog.i(TAG, "startPinAuthentication");
        if (mCarAuth != null) {
            return mCarAuth.startPinAuthentication();
        }
        HwLog.e(TAG, "startPinAuthentication when carAuth is null");
        return false;
    }

    /**
     * 配网结束后，清理资源
     */
    public void releasePinAuthentication() {
        if (mCarAuth != null) {
            HwLog.d(TAG, "release pin");
            mCarAuth.releasePinAuthentication();
        } else {
            HwLog.e(TAG, "release pin when carAuth is null");
        }
    }

    /**
     * 删除手机DeviceId成功，返回0；失败，返回-1；DeviceId不存在，返回-2
     *
     * @param deviceId Wifi设备指纹
     * @return 是否删除手机，成功返回0
     */
    public int deleteTrustDevice(String deviceId) {
        // Returns -1 for a bad id, a missing implementation, a failed delete or an id not in the
        // trust list, and -2 when the id has no mapping.
        if (deviceId == null || deviceId.length() == 0) {
            HwLog.e(TAG, "deleteTrustDevice deviceId is invalid");
            return -1;
        }
        if (mCarAuth == null) {
            HwLog.e(TAG, "getTrustDeviceList mCarAuth is null");
            return -1;
        }
        List<DeviceInfo> trustDeviceLists = mCarAuth.getTrustPeerDeviceList();
        // With no trusted devices the call counts as success and leaves the DeviceIdManager
        // mapping untouched.
        if (trustDeviceLists == null || trustDeviceLists.size() == 0) {
            return 0;
        }

        // The caller's id is translated to the stored device id, and its mapping is removed before
        // the result is checked, so it is gone even when a later step fails.
        String realDeviceId = DeviceIdManager.getDeviceId(deviceId);
        DeviceIdManager.removeDeviceId(deviceId);
        if (realDeviceId == null) {
            HwLog.e(TAG, "realDeviceId is null");
            return -2;
        }
        HwLog.d(TAG, "trustDeviceLists size:" + trustDeviceLists.size());
        // Deletes only the first entry whose stored id matches and returns at once with that
        // delete's result.
        for (DeviceInfo info : trustDeviceLists) {
            if (realDeviceId.equals(info.getDeviceId())) {
                if (mCarAuth.deleteTrustPeerDevice(realDeviceId)) {
                    HwLog.i(TAG, "deleteTrustDevice realDeviceId success");
                    return 0;
                }
                HwLog.e(TAG, "deleteTrustDevice fail");
                return -1;
            }
        }
        HwLog.e(TAG, "deleteTrustDevice not find deviceId");
        return -1;
    }

    /**
     * 获取已配网手机的列表
     *
     * @return 获取已配网手机的列表
     */
    public List<TrustPhoneInfo> getTrustDeviceList() {
        // The id mapping is cleared whenever there is nothing to list, so ids from an earlier list
        // can no longer be resolved.
        if (mCarAuth == null) {
            HwLog.e(TAG, "getTrustDeviceList mCarAuth is null");
            DeviceIdManager.clearMap();
            return new ArrayList<>(0);
        }
        List<DeviceInfo> trustDeviceLists = mCarAuth.getTrustPeerDeviceList();
        if (trustDeviceLists == null || trustDeviceLists.size() == 0) {
            HwLog.i(TAG, "getTrustDeviceList size:0");
            DeviceIdManager.clearMap();
            return new ArrayList<>(0);
        }
        // DeviceIdManager builds the phone info list from the stored device data.
        return DeviceIdManager.getPhoneInfo(trustDeviceLists);
    }

    /**
     * 解注册HICAR
     *
     * @param listener CarListener值
     * @return 是否解注册成功
     */
    public boolean unRegisterAuthentication(CarListener listener) {
        if (mCarAuth == null) {
            HwLog.e(TAG, "unRegisterAuthentication mCarAuth is null");
            return false;
        }
        boolean isUnRegisterSuccess;
        // Management is destroyed first, then the same callback object registered in initCarAuth
        // is unregistered, then the static references are nulled so later calls take their failure
        // paths.
        ManagementApi.getInstance().destroyManagement();
        isUnRegisterSuccess = mCarAuth.unregisterAuthentication(mCarAuthListener);
        HiView.onDestroy();
        mCarListener = null;
        mCarAuthListener = null;
        mCarAuth = null;

        return isUnRegisterSuccess;
    }

    /**
     * 校验是否为互认手机
     *
     * @param btMac 蓝牙id
     * @return 是否为互认手机
     */
    public boolean isAuthHiCar(String btMac) {
        // Reports false, not trusted, while the implementation is unset.
        if (mCarAuth == null) {
            HwLog.e(TAG, "isAuthHiCar mCarAuth is null");
            return false;
        }
        return mCarAuth.isTrustPeerDevice(btMac);
    }

    /**
     * 启动握手流程
     *
     * @param btMac 真实蓝牙MAC
     */
    public void startConnectTrustPeerDevice(String btMac) {
        // mCarAuth serves only as the initialized check; the call goes to the implementation's
        // shared instance.
        if (mCarAuth != null) {
            HiCarAuthenticationImpl.getInstance().startConnectTrustPeerDevice(btMac);
            return;
        }
        HwLog.e(TAG, "startConnectTrustPeerDevice mCarAuth is null");
    }

}
