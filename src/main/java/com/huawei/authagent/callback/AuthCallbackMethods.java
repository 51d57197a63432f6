package com.huawei.authagent.callback;

import com.huawei.authagent.data.DeviceInfo;

/**
 * Callbacks of the authentication agent into its host: secure-file storage, PIN display and the
 * results of authentication.
 */
public interface AuthCallbackMethods {
    byte[] readSecureFile(String fileName);

    boolean writeSecureFile(String fileName, byte[] data);

    long getSecureFileSize(String fileName);

    boolean removeSecureFile(String fileName);

    /**
     * Shows the PIN; false refuses PIN authentication.
     */
    boolean isAllowPinAuthentication(String pinCode);

    void authenticationSuccess(DeviceInfo deviceInfo, byte[] sessionKey);

    /**
     * Called when an authentication has ended, true when the phone was paired.
     */
    void notifyBluetoothCallback(boolean isPair);
}
