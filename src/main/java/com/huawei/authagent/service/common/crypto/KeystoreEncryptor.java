/*
 * Encrypts text for storage with AES-GCM under one AndroidKeyStore key, which is created on first
 * use with alias KEY_ALIAS and a size of 256 bits. The cipher picks a fresh IV for each
 * encryption, so a caller must read getIv right after encrypt and keep it with the ciphertext,
 * because KeystoreDecryptor needs both. The constants are package-visible so the decryptor opens
 * the same key with the same transformation.
 */
package com.huawei.authagent.service.common.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypts with AES-GCM under a key kept in the AndroidKeyStore provider, created on first use.
 * The IV of the last encryption is kept for getIv.
 */
public class KeystoreEncryptor {
    static final String KEY_STORE = "AndroidKeyStore";
    static final String KEY_ALIAS = "hicar_auth_key";
    static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String TAG = "KeystoreEncryptor ";
    private static final int KEY_SIZE = 256;
    private static KeystoreEncryptor sInstance;
    /**
     * Replaced by each successful encrypt; a failed encrypt leaves the earlier value in place.
     */
    private byte[] mIv;

    public static synchronized KeystoreEncryptor getInstance() {
        if (sInstance == null) {
            sInstance = new KeystoreEncryptor();
        }
        return sInstance;
    }

    /**
     * The encrypted UTF-8 bytes of the text, or null on failure.
     */
    public synchronized byte[] encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed in; the cipher generates one, which is why it is read back from the
            // cipher after encryption.
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            byte[] encrypted = cipher.doFinal(CommonUtil.stringToBytes(text));
            mIv = cipher.getIV();
            return encrypted;
        } catch (GeneralSecurityException | IOException e) {
            LogUtils.e(TAG, "encrypt exception.");
            return null;
        }
    }

    /**
     * The IV of the last encryption.
     */
    public synchronized byte[] getIv() {
        return mIv;
    }

    /**
     * Returns the stored key when the alias exists, otherwise generates a new key, which the
     * provider keeps under that alias for later calls.
     */
    private static SecretKey getSecretKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // The key is limited to GCM with no padding, matching TRANSFORMATION, and may be used both
        // to encrypt and to decrypt.
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE)
                .build());
        return keyGenerator.generateKey();
    }
}
