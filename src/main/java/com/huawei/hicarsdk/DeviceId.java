package com.huawei.hicarsdk;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Ids of this head unit, derived from android.os.Build so that they stay the same on every start.
 */
final class DeviceId {
    private static final int MODE_ID_LENGTH = 6;

    private DeviceId() {
    }

    /**
     * The head unit's device id: SHA-256 of its Build identity, in hex.
     */
    @SuppressWarnings("deprecation")
    static String getDeviceId() {
        return sha256(Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|" + Build.HARDWARE
                + "|" + Build.SERIAL);
    }

    /**
     * The id of the head unit's model, shared by all units of the model.
     */
    static String getModeId() {
        return sha256(Build.MANUFACTURER + "|" + Build.MODEL).substring(0, MODE_ID_LENGTH);
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
