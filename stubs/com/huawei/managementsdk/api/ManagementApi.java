/*
 * STAND-IN, not the real thing: the management SDK, which cannot be had here. Plain, with the
 * members the project calls only: registration, the DFX callbacks, the session key, and a hardware
 * manager whose feedback logs through the log callback and writes a file through the file callback.
 */
package com.huawei.managementsdk.api;

import android.content.Context;

import com.huawei.managementsdk.hardware.data.HardwareInfo;

import java.nio.charset.StandardCharsets;

public final class ManagementApi {
    private static final ManagementApi INSTANCE = new ManagementApi();
    private static final String TAG = "ManagementApi";
    private static final String HARDWARE_FILE = "hardware_info";

    private final HardwareManager mHardwareManager = new HardwareManager();
    private Context mContext;
    private DfxLogCallbackMethods mDfxLogCallback;
    private DfxFileCallbackMethods mDfxFileCallback;
    private byte[] mSessionKey;

    /** The hardware manager: feedback of the car's hardware information. */
    public final class HardwareManager {
        public void feedbackHardwareInfo(Context context, HardwareInfo hardwareInfo) {
            if (mDfxLogCallback != null) {
                mDfxLogCallback.onLog(TAG, "hardware info: " + hardwareInfo);
            }
            if (mDfxFileCallback != null) {
                mDfxFileCallback.onWriteFile(context, HARDWARE_FILE,
                        hardwareInfo.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private ManagementApi() {
    }

    public static ManagementApi getInstance() {
        return INSTANCE;
    }

    public void registerManagement(Context context) {
        mContext = context;
    }

    public void setDfxLogCallbackMethods(DfxLogCallbackMethods callback) {
        mDfxLogCallback = callback;
    }

    public void setDfxFileCallbackMethods(DfxFileCallbackMethods callback) {
        mDfxFileCallback = callback;
    }

    public HardwareManager getHardwareManager() {
        return mHardwareManager;
    }

    public void setSessionKey(byte[] sessionKey) {
        mSessionKey = sessionKey;
    }

    public void destroyManagement() {
        mContext = null;
        mDfxLogCallback = null;
        mDfxFileCallback = null;
        mSessionKey = null;
    }
}
