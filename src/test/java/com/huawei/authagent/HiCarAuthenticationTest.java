/*
 * Robolectric tests of the authentication agent. Each test registers the agent with an in-memory
 * Host, pairs phones through HiChain's PIN entry or records them straight into
 * DeviceStorageAdapter, then checks the trust list, the car's HiChain peers and the files the host
 * holds. setUp gives every test a new random car id, so peers() lists only peers paired under this
 * test's id. The agent and storage are shared singletons, so tearDown unregisters the host after
 * each test.
 */
package com.huawei.authagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.impl.HiCarAuthenticationImpl;
import com.huawei.authagent.service.common.AuthInfoAdapter;
import com.huawei.authagent.service.common.DeviceStorageAdapter;
import com.huawei.authagent.service.common.ParamHandler;
import com.huawei.hichain.HiChain;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HiCarAuthenticationTest {
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000; the long literal keeps products such as
     * 181 * DAY in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final HiCarAuthenticationImpl impl = HiCarAuthenticationImpl.getInstance();
    private final DeviceStorageAdapter storage = DeviceStorageAdapter.getInstance();
    private final Host host = new Host();
    private String carId;

    /** The host: secure files in memory, and what the agent tells it. */
    private static class Host implements AuthCallbackMethods {
        final Map<String, byte[]> files = new HashMap<>();
        /**
         * The host's answer when asked to allow a PIN; the refusal case sets it to false.
         */
        boolean allowPin = true;
        /**
         * The PIN the agent last offered, which pair() then types into HiChain as the phone would.
         */
        String pin;
        byte[] sessionKey;
        /**
         * Boxed so that null means the Bluetooth callback never came, distinct from false.
         */
        Boolean paired;

        @Override
        public byte[] readSecureFile(String fileName) {
            return files.get(fileName);
        }

        @Override
        public boolean writeSecureFile(String fileName, byte[] data) {
            files.put(fileName, data);
            return true;
        }

        @Override
        public long getSecureFileSize(String fileName) {
            // -1 marks a missing file, unlike a zero-length one.
            return files.containsKey(fileName) ? files.get(fileName).length : -1;
        }

        @Override
        public boolean removeSecureFile(String fileName) {
            return files.remove(fileName) != null;
        }

        @Override
        public boolean isAllowPinAuthentication(String pinCode) {
            pin = pinCode;
            return allowPin;
        }

        @Override
        public void authenticationSuccess(DeviceInfo deviceInfo, byte[] key) {
            sessionKey = key;
        }

        @Override
        public void notifyBluetoothCallback(boolean isPair) {
            paired = isPair;
        }
    }

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        carId = UUID.randomUUID().toString();
        CarInfo car = new CarInfo();
        car.setDeviceId(carId);
        impl.setLocalCarInfo(car);
        assertTrue(impl.registerAuthentication(RuntimeEnvironment.getApplication(), host));
    }

    @After
    public void tearDown() {
        impl.unregisterAuthentication(host);
    }

    private void pair(String peerId, String mac) {
        assertTrue(impl.startPinAuthentication());
        // HiChain is given the PIN the host was shown, so this pairing succeeds only with that
        // exact code.
        assertTrue(HiChain.getInstance().enterPin(peerId, "Phone " + peerId, mac, host.pin));
    }

    private static DeviceInfo device(String id, String mac, long saveTime) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceId(id);
        info.setDeviceName("Phone " + id);
        info.setDeviceMac(mac);
        info.setSaveTime(saveTime);
        info.setSummary("pin");
        return info;
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (DeviceInfo info : storage.getTrustDeviceList()) {
            ids.add(info.getDeviceId());
        }
        return ids;
    }

    private List<String> peers() {
        List<String> peers = HiChain.getInstance().getTrustedPeers(carId);
        Collections.sort(peers);
        return peers;
    }

    @Test
    public void rightPinRecordsPhoneEncryptedAndReadsItBack() {
        pair("p1", "AA:BB:CC:DD:EE:01");
        // The offered PIN is six digits, the session key 32 bytes, and the agent's own copy must
        // equal the key the host received.
        assertTrue(host.pin.matches("\\d{6}"));
        assertEquals(32, host.sessionKey.length);
        assertArrayEquals(host.sessionKey, AuthInfoAdapter.getInstance().getSessionKey());
        assertEquals(Boolean.TRUE, host.paired);
        assertNotNull(host.files.get("deviceExtra"));
        // ISO-8859-1 maps each byte to one char, so the search below looks at every raw byte for
        // the peer id.
        String stored = new String(host.files.get("deviceInfo"), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("p1"));

        // Reloading from the files brings the record back with the MAC's original case, while the
        // trust check accepts the MAC in lower case.
        storage.initTrustDeviceList();
        assertEquals(Collections.singletonList("p1"), ids());
        assertEquals("AA:BB:CC:DD:EE:01", storage.getTrustDeviceList().get(0).getDeviceMac());
        assertTrue(impl.isTrustPeerDevice("aa:bb:cc:dd:ee:01"));
        assertEquals(Collections.singletonList("p1"), peers());
    }

    @Test
    public void wrongOrRefusedPinRecordsNothing() {
        assertTrue(impl.startPinAuthentication());
        // Picks a PIN guaranteed to differ from the one offered.
        String wrong = host.pin.equals("000000") ? "111111" : "000000";
        assertFalse(HiChain.getInstance().enterPin("p1", "Phone", "AA:BB:CC:DD:EE:01", wrong));
        assertNull(host.paired);
        assertNull(host.sessionKey);
        assertTrue(host.files.isEmpty());
        assertTrue(storage.getTrustDeviceList().isEmpty());
        assertTrue(peers().isEmpty());

        // With the host refusing, startPinAuthentication fails, and even the offered PIN is then
        // rejected.
        host.allowPin = false;
        assertFalse(impl.startPinAuthentication());
        assertFalse(HiChain.getInstance().enterPin("p1", "Phone", "AA:BB:CC:DD:EE:01", host.pin));
    }

    @Test
    public void handshakeGivesSessionKeyOnlyForTrustedMac() {
        pair("p1", "AA:BB:CC:DD:EE:01");
        byte[] pinKey = host.sessionKey;
        host.sessionKey = null;
        host.paired = null;
        // An unknown MAC gives neither a session key nor a Bluetooth callback.
        impl.startConnectTrustPeerDevice("00:00:00:00:00:09");
        assertNull(host.sessionKey);
        assertNull(host.paired);

        impl.startConnectTrustPeerDevice("AA:BB:CC:DD:EE:01");
        assertEquals(32, host.sessionKey.length);
        // Each handshake yields a new 32-byte key, different from the one from PIN pairing.
        assertFalse(java.util.Arrays.equals(pinKey, host.sessionKey));
        assertEquals(Boolean.TRUE, host.paired);

        // Trust also rests on HiChain: once the peer is deleted there, the MAC still in the list
        // no longer yields a key.
        HiChain.getInstance().deletePeer(carId, "p1");
        host.sessionKey = null;
        host.paired = null;
        impl.startConnectTrustPeerDevice("AA:BB:CC:DD:EE:01");
        assertNull(host.sessionKey);
        assertNull(host.paired);
    }

    @Test
    public void recordOlderThan180DaysIsDroppedOnLoadAndFromHiChain() {
        pair("p1", "AA:BB:CC:DD:EE:01");
        pair("p2", "AA:BB:CC:DD:EE:02");
        // Rewrites p1 with a save time of now minus 181 × 86,400,000 ms, past the limit the test
        // name gives.
        assertTrue(storage.recordDevice(device("p1", "AA:BB:CC:DD:EE:01", System.currentTimeMillis() - 181 * DAY)));
        byte[] stored = host.files.get("deviceInfo");
        storage.initTrustDeviceList();
        assertEquals(Collections.singletonList("p2"), ids());
        assertEquals(Collections.singletonList("p2"), peers());
        byte[] rewritten = host.files.get("deviceInfo");
        // Loading drops the stale record and writes a new array; a second load has nothing to drop
        // and leaves that same array, which assertSame checks by identity.
        assertNotSame(stored, rewritten);
        storage.initTrustDeviceList();
        assertSame(rewritten, host.files.get("deviceInfo"));
    }

    @Test
    public void eleventhDeviceDropsTheOldest() {
        pair("old", "AA:BB:CC:DD:EE:00");
        long now = System.currentTimeMillis();
        // Eleven records: old at 100 days back, then p1 to p10 at 1 to 10 days back; ten are kept,
        // old goes, and p1 comes first.
        assertTrue(storage.recordDevice(device("old", "AA:BB:CC:DD:EE:00", now - 100 * DAY)));
        for (int i = 1; i <= 10; i++) {
            assertTrue(storage.recordDevice(device("p" + i, "AA:BB:CC:DD:EE:1" + i, now - i * DAY)));
        }
        assertEquals(10, storage.getTrustDeviceList().size());
        assertFalse(ids().contains("old"));
        assertEquals("p1", ids().get(0));
        // Dropping old also removes its HiChain peer, and p1 to p10 were never paired, so no peers
        // remain.
        assertTrue(peers().isEmpty());
    }

    @Test
    public void sameMacUpdatesTheRecordInPlace() {
        long now = System.currentTimeMillis();
        storage.recordDevice(device("p1", "AA:BB:CC:DD:EE:01", now - DAY));
        // Same MAC in another case with another id: the stored record keeps id p1 but takes the
        // new name and save time.
        DeviceInfo again = device("p9", "aa:bb:cc:dd:ee:01", now);
        again.setDeviceName("Renamed");
        storage.recordDevice(again);
        storage.initTrustDeviceList();
        assertEquals(Collections.singletonList("p1"), ids());
        assertEquals("Renamed", storage.getTrustDeviceList().get(0).getDeviceName());
        assertEquals(now, storage.getTrustDeviceList().get(0).getSaveTime());
    }

    @Test
    public void undecryptableFilesAreRemoved() {
        // Arbitrary bytes that do not decrypt; loading must delete both files and leave the list
        // empty.
        host.files.put("deviceInfo", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
        host.files.put("deviceExtra", new byte[12]);
        storage.initTrustDeviceList();
        assertTrue(host.files.isEmpty());
        assertTrue(storage.getTrustDeviceList().isEmpty());
    }

    @Test
    public void deleteDeviceRemovesRecordAndTrust() {
        pair("p1", "AA:BB:CC:DD:EE:01");
        assertTrue(impl.deleteTrustPeerDevice("p1"));
        // Deleting the same id twice, or an empty id, returns false.
        assertFalse(impl.deleteTrustPeerDevice("p1"));
        assertFalse(impl.deleteTrustPeerDevice(""));
        assertTrue(peers().isEmpty());
        storage.initTrustDeviceList();
        assertTrue(storage.getTrustDeviceList().isEmpty());
    }

    @Test
    public void hiChainPeersMissingFromTheListAreRemovedOnLoad() {
        pair("p1", "AA:BB:CC:DD:EE:01");
        Map<String, byte[]> onlyP1 = new HashMap<>(host.files);
        pair("p2", "AA:BB:CC:DD:EE:02");
        assertEquals(List.of("p1", "p2"), peers());
        // Restores the files saved before p2 was paired, so the stored list lacks p2 while HiChain
        // still has it; loading removes the extra peer.
        host.files.putAll(onlyP1);
        storage.initTrustDeviceList();
        assertEquals(Collections.singletonList("p1"), peers());
    }

    @Test
    public void paramHandlerReadsVersionOrFallsBack() {
        ParamHandler handler = new ParamHandler();
        // Before initParam the handler gives its fallback version, afterwards the version read
        // through the application.
        assertEquals("A_0", handler.getVersionInfo());
        handler.initParam(RuntimeEnvironment.getApplication());
        assertEquals("1.0.0_20201230", handler.getVersionInfo());
    }
}
