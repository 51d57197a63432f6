/*
 * Reverses KeystoreEncryptor: it loads the same AndroidKeyStore key by alias, decrypts with
 * AES-GCM using the caller's IV, and turns the plain bytes into UTF-8 text. A missing key or any
 * caught exception gives an empty string, so callers cannot tell a failure from empty plain text.
 */
package com.huawei.authagent.service.common.crypto;

import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts what KeystoreEncryptor encrypted, with the IV it gave.
 */
public class KeystoreDecryptor {
    private static final String TAG = "KeystoreDecryptor ";
    /**
     * GCM tag length in bits passed to GCMParameterSpec.
     */
    private static final int TAG_LENGTH_BITS = 128;
    private static KeystoreDecryptor sInstance;

    public static synchronized KeystoreDecryptor getInstance() {
        if (sInstance == null) {
            sInstance = new KeystoreDecryptor();
        }
        return sInstance;
    }

    /**
     * The decrypted text, or "" when the key is missing or the data or IV do not fit it.
     */
    public String decryptData(byte[] data, byte[] iv) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeystoreEncryptor.KEY_STORE);
            // The AndroidKeyStore has to be loaded, with a null parameter, before keys can be read
            // from it.
            keyStore.load(null);
            Key key = keyStore.getKey(KeystoreEncryptor.KEY_ALIAS, null);
            if (key == null) {
                LogUtils.w(TAG, "no key.");
                return "";
            }
            Cipher cipher = Cipher.getInstance(KeystoreEncryptor.TRANSFORMATION);
            // A wrong IV, or data that was altered or cut short, fails the tag check in doFinal
            // and ends in the catch with "". A null IV throws IllegalArgumentException, which is
            // caught too.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return CommonUtil.bytesToString(cipher.doFinal(data));
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            LogUtils.e(TAG, "decrypt exception.");
            return "";
        }
    }
}
