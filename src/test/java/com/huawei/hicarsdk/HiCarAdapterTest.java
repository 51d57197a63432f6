/*
 * Drives HiCarAdapter under Robolectric with a DMSDPService bound in-process, playing the car
 * through the recording Car listener and the phone through that service and the HiChain singleton.
 * Each test inits the adapter with one fixed CarConfig and registers the car, then acts and checks
 * three things: the calls the service recorded, the events the car received, and the secure files
 * it was asked to write. Phone actions go through fromPhone, which idles the device SDK's looper
 * so their callbacks land before any assertion. init idles the main looper for the same reason.
 * tearDown undoes the registration and init that register made.
 */
package com.huawei.hicarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.huawei.dmsdpdevice.DMSDPService;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.hichain.HiChain;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HiCarAdapterTest {
    /**
     * Also passed as the peer MAC when pairing, so the MAC stored with the session key matches the
     * MAC of PHONE when discovery finds it.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Most tests connect, pair or find only this device, with device id "p1".
     */
    private static final DMSDPDevice PHONE = new DMSDPDevice("p1", "Phone", MAC, 2);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object per test method, so every test starts with an empty Car.
     */
    private final Car car = new Car();
    private DMSDPService service;
    /**
     * Set only by register or by a test that inits; tearDown skips it while null.
     */
    private HiCarAdapter adapter;

    /** The car's listener: secure files in memory, and what the SDK tells it. */
    private static class Car implements CarListener {
        /**
         * Each entry holds one callback's arguments in order, so a single list comparison checks
         * both content and order. A byte[] inside compares by identity, so a data event matches
         * only if the very array the phone sent is delivered.
         */
        final List<List<Object>> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Secure files held in memory by name; the pairing test expects "deviceInfo" and
         * "deviceExtra" to appear here.
         */
        final Map<String, byte[]> files = new HashMap<>();
        /**
         * The PIN last shown to the car; pair reads it to answer on the phone's side.
         */
        String pin;

        @Override
        public void onDeviceChange(String devId, int event, int reason) {
            events.add(Arrays.asList(devId, event, reason));
        }

        @Override
        public void onDeviceServiceChange(String devId, int event) {
            events.add(Arrays.asList(devId, event));
        }

        @Override
        public void onDataReceive(String devId, int type, byte[] data) {
            events.add(Arrays.asList(devId, type, data));
        }

        @Override
        public void onPinCode(String pinCode) {
            pin = pinCode;
        }

        @Override
        public long getSecureFileSize(String fileName) {
            // A missing file gives -1, while a stored empty file gives 0.
            return files.containsKey(fileName) ? files.get(fileName).length : -1;
        }

        @Override
        public byte[] readSecureFile(String fileName) {
            return files.get(fileName);
        }

        @Override
        public boolean writeSecureFile(String fileName, byte[] dataContent) {
            // Overwrites any file of the same name and always reports success.
            files.put(fileName, dataContent);
            return true;
        }

        @Override
        public boolean removeSecureFile(String fileName) {
            // True only when a file by that name was present.
            return files.remove(fileName) != null;
        }
    }

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        service = Robolectric.setupService(DMSDPService.class);
        // A bindService to this component now connects to the binder of the service created just
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.huawei.dmsdpdevice", "com.huawei.dmsdpdevice.DMSDPService"),
                service.onBind(null));
    }

    @After
    public void tearDown() {
        if (adapter != null) {
            adapter.unRegisterCarListener(car);
            adapter.deInit();
        }
    }

    /**
     * These values are what the hardware_info file is expected to contain after
     * registerCarListener.
     */
    private static CarConfig config() {
        CarConfig config = new CarConfig();
        config.setHardwareInfo(new HardwareInfo("Model T", "BT-1", "WIFI-1"));
        config.setScreenSize(12.3f);
        config.setScreenWidth(1920);
        config.setScreenHeight(720);
        config.setSupportWireless(true);
        config.setInitialConfig(Collections.singletonMap("BRAND", "Demo"));
        return config;
    }

    /**
     * The one-element array holds the adapter on success or the Integer error code on failure. It
     * stays null if neither callback has run by the time the main looper is idle.
     */
    private Object[] init(CarConfig config) {
        Object[] result = new Object[1];
        HiCarAdapter.init(app, config, new HiCarInitCallback() {
            @Override
            public void onInitSuccess(HiCarAdapter hiCarAdapter) {
                result[0] = hiCarAdapter;
            }

            @Override
            public void onInitFail(int errorCode) {
                result[0] = errorCode;
            }

            @Override
            public void onBinderDied() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void register() {
        // If init reported an error code instead, this cast throws ClassCastException on the
        // Integer.
        adapter = (HiCarAdapter) init(config())[0];
        assertEquals(0, adapter.registerCarListener(car));
    }

    /** The phone acts through the device service; its events are handled on the device SDK's looper. */
    private void fromPhone(PhoneEvent event) {
        // Checked exceptions such as RemoteException from the service are rethrown as
        // AssertionError, so the test fails with the cause attached.
        try {
            event.run();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Looper[] looper = new Looper[1];
        // looper[0] is read right after createInstance, so that callback must already have run
        // when it returns.
        DMSDPAdapter.createInstance(app, dmsdpAdapter -> looper[0] = dmsdpAdapter.getLooper());
        shadowOf(looper[0]).idle();
    }

    private interface PhoneEvent {
        void run() throws Exception;
    }

    private void pair(String peerId, String mac) {
        // startAdv is what hands the car its PIN through onPinCode; the phone then enters that PIN
        // with the given peer id and MAC.
        assertEquals(0, adapter.startAdv());
        assertTrue(HiChain.getInstance().enterPin(peerId, "Phone", mac, car.pin));
    }

    private void connect() {
        // State 101 for PHONE with reason 0; after it the adapter is expected to report connection
        // type 2.
        fromPhone(() -> service.deviceChange(PHONE, 101, 0));
    }

    @Test
    public void initGivesFailureWhileTheServiceIsNotReadyThenTheAdapter() {
        // With hasInit answering false, init must report -1. The same service then lets a second
        // init succeed.
        service.initialized = false;
        assertEquals(-1, init(config())[0]);
        service.initialized = true;
        adapter = (HiCarAdapter) init(config())[0];
        assertNotNull(adapter);
    }

    @Test
    public void registerCarListenerFeedsHardwareInfoAndRegistersAuthentication() throws Exception {
        register();
        String hardware = new String(Files.readAllBytes(new File(app.getFilesDir(), "hardware_info").toPath()));
        assertTrue(hardware.contains("CAR_MODEL=Model T\nBT_CHIP=BT-1\nWIFI_CHIP=WIFI-1\nSCREEN_SIZE=12.3\n"));
        assertTrue(hardware.contains("SCREEN_METRICS=1920x720"));
        // One listener is registered after register; unregistering must remove it and make
        // startAdv fail with -1.
        assertEquals(1, service.dmsdpListeners.size());
        assertEquals(0, adapter.unRegisterCarListener(car));
        assertEquals(-1, adapter.startAdv());
        assertEquals(0, service.dmsdpListeners.size());
    }

    @Test
    public void pinEnteredOnThePhoneGivesTheDeviceServiceItsSessionKey() {
        register();
        assertEquals(0, adapter.startAdv());
        assertTrue(car.pin.matches("\\d{6}"));
        // startAdv also starts discovery; a correct PIN is expected to stop it.
        assertEquals(1, service.discoverListeners.size());
        assertTrue(HiChain.getInstance().enterPin("p1", "Phone", MAC, car.pin));
        assertEquals(DeviceId.getDeviceId(), service.deviceInfo.getDeviceId());
        assertEquals(MAC, service.deviceInfo.getPeerMac());
        // HmacSHA256 output is 32 bytes, the length the session key handed to setDeviceInfo must
        // have.
        assertEquals(32, service.deviceInfo.getSessionKey().length);
        assertEquals(0, service.discoverListeners.size());
        assertNotNull(car.files.get("deviceInfo"));
        assertNotNull(car.files.get("deviceExtra"));
    }

    @Test
    public void trustedPhoneFoundIsHandshakenAndReconnectStops() {
        register();
        pair("p1", MAC);
        byte[] pinKey = service.deviceInfo.getSessionKey();
        // Cleared so that only a new setDeviceInfo call can fill it again.
        service.deviceInfo = null;
        assertEquals(0, adapter.startAdv());
        // An untrusted device must not be handshaken: no device info is set and discovery keeps
        // running.
        fromPhone(() -> service.deviceFound(new DMSDPDevice("x", "Other", "00:00:00:00:00:09", 2)));
        assertNull(service.deviceInfo);
        assertEquals(1, service.discoverListeners.size());

        fromPhone(() -> service.deviceFound(PHONE));
        assertEquals(MAC, service.deviceInfo.getPeerMac());
        // The handshake derives its key from the stored trust secret and a fresh nonce, so it
        // differs from the key made at PIN entry.
        assertFalse(Arrays.equals(pinKey, service.deviceInfo.getSessionKey()));
        assertEquals(0, service.discoverListeners.size());
    }

    @Test
    public void phoneEventsReachTheCarListener() {
        register();
        // -1 before any phone connects.
        assertEquals(-1, adapter.getConnectionType());
        connect();
        assertEquals(2, adapter.getConnectionType());
        byte[] data = {7};
        DMSDPDeviceService display = new DMSDPDeviceService("p1", 1);
        fromPhone(() -> {
            service.dataFromPhone(PHONE, 3, data);
            // Service events are expected to reach the car in this exact order, each as device id
            // plus event.
            for (int event : new int[] {204, 203, 202, 205}) {
                service.serviceChange(display, event);
            }
            service.deviceChange(PHONE, 105, 0);
            // A change for another device is still forwarded to the car, but leaves PHONE's
            // connection type at 2.
            service.deviceChange(new DMSDPDevice("p2", "Other", "00:00:00:00:00:09", 1), 102, 0);
        });
        assertEquals(2, adapter.getConnectionType());
        // State 102 with reason 1 for PHONE is expected to drop the connection type to -1 and
        // remove the phone's data listener.
        fromPhone(() -> service.deviceChange(PHONE, 102, 1));
        assertEquals(-1, adapter.getConnectionType());
        assertFalse(service.dataListeners.containsKey("p1"));
        assertEquals(Arrays.asList(Arrays.asList("p1", 101, 0), Arrays.asList("p1", 3, data),
                Arrays.asList("p1", 204), Arrays.asList("p1", 203), Arrays.asList("p1", 202),
                Arrays.asList("p1", 205), Arrays.asList("p1", 105, 0), Arrays.asList("p2", 102, 0),
                Arrays.asList("p1", 102, 1)), car.events);
    }

    @Test
    public void projectionReachesTheDeviceServiceWithSurfaceAndSize() {
        register();
        CarConfig config = config();
        Surface surface = new Surface(new SurfaceTexture(false));
        config.updateSurface(surface);
        config.updateVideoWidth(1280);
        config.updateVideoHeight(480);
        // updateCarConfig succeeds with no phone, but startProjection fails with -1 until connect.
        assertEquals(0, adapter.updateCarConfig(config));
        assertEquals(-1, adapter.startProjection());

        connect();
        // The surface and video size set by updateSurface and the update calls are expected to
        // reach the device service under these keys.
        Map<String, Object> params = new HashMap<>();
        params.put("SURFACE", surface);
        params.put("VIDEO_WIDTH", 1280);
        params.put("VIDEO_HEIGHT", 480);
        assertEquals(0, adapter.startProjection());
        // Recorded call layout: name, business id 1, the phone's display service, service type 1,
        // parameters.
        assertEquals(Arrays.asList("startDeviceService", 1, "p1", 1, params), describe(service.lastCall()));
        assertEquals(0, adapter.updateCarConfig(config));
        assertEquals(Arrays.asList("updateDeviceService", 1, "p1", 1, params), describe(service.lastCall()));
        assertEquals(0, adapter.pauseProjection());
        // Pausing is expected to stop the device service rather than update it.
        assertEquals(Arrays.asList("stopDeviceService", 1, "p1", 1), describe(service.lastCall()));
    }

    private static List<Object> describe(List<Object> call) {
        List<Object> described = new ArrayList<>(call);
        // Index 2 of a start, update or stop call holds a DMSDPDeviceService. It is swapped for
        // its device id so the comparison needs no DMSDPDeviceService equality.
        described.set(2, ((DMSDPDeviceService) call.get(2)).getDeviceId());
        return described;
    }

    @Test
    public void disconnectDeviceReachesOnlyTheConnectedPhone() {
        register();
        // Fails with -1 while no phone is connected, and also for an id other than the connected
        // phone's.
        assertEquals(-1, adapter.disconnectDevice("p1"));
        connect();
        assertEquals(-1, adapter.disconnectDevice("p2"));
        assertEquals(0, adapter.disconnectDevice("p1"));
        // Channel type 2 is passed with the PHONE object the connect event carried.
        assertEquals(Arrays.asList("disconnectDevice", 1, 2, PHONE), service.lastCall());
    }

    @Test
    public void trustedPhonesAreListedAndDeletedUnderOutwardIds() {
        register();
        // Before any pairing, an unknown id gives 0. Once a phone is trusted, the same unknown id
        // gives -2 and an empty id gives -1.
        assertEquals(0, adapter.deleteTrustDevice("nobody"));
        pair("p1", MAC);
        List<TrustPhoneInfo> phones = adapter.getTrustDeviceList();
        assertEquals(1, phones.size());
        String outwardId = phones.get(0).getDeviceId();
        // The listed id is not the peer id "p1" that HiChain stores, and deleting by it must also
        // remove "p1" from HiChain.
        assertFalse(outwardId.contains("p1"));
        assertEquals(-1, adapter.deleteTrustDevice(""));
        assertEquals(-2, adapter.deleteTrustDevice("nobody"));
        assertEquals(0, adapter.deleteTrustDevice(outwardId));
        assertTrue(adapter.getTrustDeviceList().isEmpty());
        assertFalse(HiChain.getInstance().getTrustedPeers(DeviceId.getDeviceId()).contains("p1"));
    }

    @Test
    public void qrCodeNamesTheCarAndTheSdkVersion() throws Exception {
        register();
        JSONObject qrCode = new JSONObject(adapter.generateQrCode());
        assertEquals(DeviceId.getDeviceId(), qrCode.getString("deviceId"));
        // Exactly 64 upper-case hexadecimal characters.
        assertTrue(qrCode.getString("deviceId").matches("[0-9A-F]{64}"));
        assertEquals(DeviceId.getModeId(), qrCode.getString("modeId"));
        assertEquals("1.0.0_20201230", qrCode.getString("version"));
    }

    @Test
    public void carAudioListenerAnswersThroughTheDeviceService() throws Exception {
        register();
        CustomizedAudioAttributes answer = new CustomizedAudioAttributes(4, 1, null);
        CarAudioListener listener = new CarAudioListener() {
            @Override
            public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] usage, int[] contentType,
                    int focusGain, Map<String, String> pkgName) {
                return answer;
            }
        };
        assertEquals(0, adapter.registerCarAudioListener(listener));
        // The service returns the very object the car listener gave. After unregistering, no
        // listener is left, so the service answers null.
        assertSame(answer, service.askAudioAttributes(new int[] {4}, new int[] {4}, 1, null));
        assertEquals(0, adapter.unRegisterCarAudioListener(listener));
        assertNull(service.askAudioAttributes(new int[] {4}, new int[] {4}, 1, null));
    }
}
