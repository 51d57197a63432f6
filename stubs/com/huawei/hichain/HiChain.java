/*
 * STAND-IN, not the real thing: the HiChain trust library, and across the link the phone's side of
 * it, cannot be had here. It keeps trusted peers per car, one open PIN session and a handshake with
 * a trusted peer. enterPin is the call the phone side uses: with the right PIN the peer becomes
 * trusted and both sides get a session key derived from the PIN; a wrong PIN gives an error.
 */
package com.huawei.hichain;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HiChain {
    public static final int ERROR_WRONG_PIN = 1;
    public static final int ERROR_NOT_TRUSTED = 2;

    /**
     * Result of a PIN authentication or a handshake, on the thread of the call that ended it.
     */
    public interface Callback {
        void onAuthSuccess(String peerId, String peerName, String peerMac, byte[] sessionKey);

        void onAuthError(String peerId, int errorCode);
    }

    private static final HiChain INSTANCE = new HiChain();
    private static final String HMAC = "HmacSHA256";
    private static final int NONCE_SIZE = 16;

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Map<String, Peer>> mTrustedPeers = new HashMap<>();
    private String mSessionCarId;
    private String mSessionPin;
    private Callback mSessionCallback;

    private static final class Peer {
        final String name;
        final String mac;
        final byte[] secret;

        Peer(String name, String mac, byte[] secret) {
            this.name = name;
            this.mac = mac;
            this.secret = secret;
        }
    }

    private HiChain() {
    }

    public static HiChain getInstance() {
        return INSTANCE;
    }

    public synchronized List<String> getTrustedPeers(String carId) {
        return new ArrayList<>(peersOf(carId).keySet());
    }

    public synchronized boolean deletePeer(String carId, String peerId) {
        return peersOf(carId).remove(peerId) != null;
    }

    /**
     * Opens the PIN session of the car, replacing any open one.
     */
    public synchronized void openPinSession(String carId, String pin, Callback callback) {
        mSessionCarId = carId;
        mSessionPin = pin;
        mSessionCallback = callback;
    }

    public synchronized void closePinSession() {
        mSessionCarId = null;
        mSessionPin = null;
        mSessionCallback = null;
    }

    /**
     * The phone enters a PIN into the open session; false with no session or a wrong PIN.
     */
    public boolean enterPin(String peerId, String peerName, String peerMac, String pin) {
        Callback callback;
        byte[] sessionKey = null;
        synchronized (this) {
            callback = mSessionCallback;
            if (callback == null) {
                return false;
            }
            if (pin.equals(mSessionPin)) {
                byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
                byte[] secret = derive(pinBytes, mSessionCarId + "|" + peerId + "|" + nonce());
                peersOf(mSessionCarId).put(peerId, new Peer(peerName, peerMac, secret));
                sessionKey = derive(pinBytes, mSessionCarId + "|" + peerId + "|" + nonce());
                closePinSession();
            }
        }
        if (sessionKey == null) {
            callback.onAuthError(peerId, ERROR_WRONG_PIN);
            return false;
        }
        callback.onAuthSuccess(peerId, peerName, peerMac, sessionKey);
        return true;
    }

    /**
     * Handshake with a peer the car trusts: a fresh session key derived from the trust secret.
     */
    public boolean handshake(String carId, String peerId, Callback callback) {
        Peer peer;
        byte[] sessionKey = null;
        synchronized (this) {
            peer = peersOf(carId).get(peerId);
            if (peer != null) {
                sessionKey = derive(peer.secret, carId + "|" + peerId + "|" + nonce());
            }
        }
        if (peer == null) {
            callback.onAuthError(peerId, ERROR_NOT_TRUSTED);
            return false;
        }
        callback.onAuthSuccess(peerId, peer.name, peer.mac, sessionKey);
        return true;
    }

    private Map<String, Peer> peersOf(String carId) {
        return mTrustedPeers.computeIfAbsent(carId, id -> new HashMap<>());
    }

    private String nonce() {
        byte[] nonce = new byte[NONCE_SIZE];
        mRandom.nextBytes(nonce);
        StringBuilder text = new StringBuilder();
        for (byte b : nonce) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static byte[] derive(byte[] keyMaterial, String context) {
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(keyMaterial, HMAC));
            return mac.doFinal(context.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
