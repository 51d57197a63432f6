/*
 * Checks DMSDPAdapter against a DMSDPService hosted by Robolectric, whose binder is registered for
 * the device-service component so that the adapter's bind reaches it. Each test gets the singleton
 * through create(), which idles the main looper so the callback of createInstance fires. The test
 * then calls adapter methods and reads what the service recorded through lastCall(), its calls
 * list and its public fields. Events raised by the service are observed only after the adapter's
 * own looper is idled, and tearDown releases the singleton so the next test starts from a fresh
 * bind.
 */
package com.huawei.dmsdpsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.KeyEvent;

import com.huawei.dmsdpdevice.DMSDPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DMSDPAdapterTest {
    /**
     * The recorded argument lists are compared with equals, so this one device instance is passed
     * through every call.
     */
    private static final DMSDPDevice PHONE = new DMSDPDevice("phone-1", "Phone", "AA:BB:CC:DD:EE:FF", 2);
    private static final ComponentName DEVICE_SERVICE =
            new ComponentName("com.huawei.dmsdpdevice", "com.huawei.dmsdpdevice.DMSDPService");
    private DMSDPService service;
    private DMSDPAdapter adapter;

    @Before
    public void setUp() {
        // setupService runs the service's creation lifecycle, and its onBind binder is then handed
        // to any bindService that names DEVICE_SERVICE.
        service = Robolectric.setupService(DMSDPService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(DEVICE_SERVICE, service.onBind(null));
    }

    @After
    public void tearDown() {
        // Releases the singleton after each test so neither the instance nor its binding carries
        // into the next test.
        DMSDPAdapter.releaseInstance();
    }

    private DMSDPAdapter create() {
        // The callback is a lambda, so a one-element array carries the result out; the slot stays
        // null if the callback receives null.
        DMSDPAdapter[] got = new DMSDPAdapter[1];
        DMSDPAdapter.createInstance(RuntimeEnvironment.getApplication(), a -> got[0] = a);
        // Runs the queued bind and callback work on the main looper so got[0] is filled before it
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    private void assertLastCall(Object... expected) {
        // lastCall() holds the most recent call as the method name followed by its arguments; list
        // equality compares elements with equals, so byte arrays match only by reference.
        assertEquals(Arrays.asList(expected), service.lastCall());
    }

    @Test
    public void createInstanceDeliversAdapterWhoseCallsReachTheService() {
        adapter = create();
        assertNotNull(adapter);
        Map<String, Object> param = Collections.singletonMap("k", "v");
        DMSDPDeviceService display = new DMSDPDeviceService("phone-1", 1);
        DeviceInfo info = new DeviceInfo("car");

        // Each forwarding call returns 0 and reaches the service with its arguments unchanged; for
        // example stopScan accepts 255, while 0 and 256 are rejected in
        // invalidArgumentsAreRejected.
        assertEquals(0, adapter.startScan(7, 1));
        assertLastCall("startScan", 7, 1);
        assertEquals(0, adapter.stopScan(7, 255));
        assertLastCall("stopScan", 7, 255);
        assertEquals(0, adapter.connectDevice(7, 2, PHONE, param));
        assertLastCall("connectDevice", 7, 2, PHONE, param);
        assertEquals(0, adapter.disconnectDevice(7, 2, PHONE));
        assertLastCall("disconnectDevice", 7, 2, PHONE);
        // 524287 is 2^19 − 1; it passes here, while 0 and 524288 are rejected further down.
        assertEquals(0, adapter.requestDeviceService(7, PHONE, 524287));
        assertLastCall("requestDeviceService", 7, PHONE, 524287);
        assertEquals(0, adapter.startDeviceService(7, display, 1, param));
        assertLastCall("startDeviceService", 7, display, 1, param);
        assertEquals(0, adapter.updateDeviceService(7, display, 3, param));
        assertLastCall("updateDeviceService", 7, display, 3, param);
        assertEquals(0, adapter.stopDeviceService(7, display, 1));
        assertLastCall("stopDeviceService", 7, display, 1);
        assertEquals(0, adapter.unRegisterDataListener(7, PHONE, 1));
        assertLastCall("unRegisterDataListener", 7, PHONE, 1);
        byte[] data = {1, 2};
        assertEquals(0, adapter.sendData(7, PHONE, 9, data));
        // Passes because the same array instance is recorded, so the reference comparison in list
        // equality holds.
        assertLastCall("sendData", 7, PHONE, 9, data);
        assertEquals(0, adapter.setDeviceInfo(7, info));
        // setDeviceInfo, the trust-list calls and setSecureFileListener are checked through the
        // service's fields rather than through lastCall.
        assertSame(info, service.deviceInfo);
        service.trustDevices.add(PHONE);
        List<DMSDPDevice> trusted = new ArrayList<>();
        // The caller supplies the list, and the adapter fills it with the service's trustDevices.
        assertEquals(0, adapter.getTrustDeviceList(7, trusted));
        assertEquals(Collections.singletonList(PHONE), trusted);
        assertEquals(0, adapter.deleteTrustDevice(7, "phone-1"));
        assertEquals(0, service.trustDevices.size());
        ISecureFileListener fileListener = new ISecureFileListener.Stub() { };
        adapter.setSecureFileListener(7, fileListener);
        assertSame(fileListener, service.secureFileListener);
        adapter.reportData(param);
        assertLastCall("reportData", param);
    }

    @Test
    public void keyEventsAndHotWordsAreSentAsTypedData() {
        adapter = create();
        // The key event is sent as 8 bytes: keycode 0x0102 as a big-endian int {0,0,1,2}, then
        // action 1 as {0,0,0,1}.
        assertEquals(0, adapter.sendKeyEvent(7, 0x0102, 1));
        assertArrayEquals(new byte[] {0, 0, 1, 2, 0, 0, 0, 1}, (byte[]) service.lastCall().get(4));
        // Typed data goes through sendData with a null device: key events use type 3 and hot words
        // type 2, and both keep the caller's 7.
        assertEquals(Arrays.asList("sendData", 7, null, 3), service.lastCall().subList(0, 4));

        assertEquals(0, adapter.sendHotWord(7, "hi"));
        assertArrayEquals("hi".getBytes(), (byte[]) service.lastCall().get(4));
        assertEquals(2, service.lastCall().get(3));

        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The static variant needs no adapter reference; it sends 1 as the first argument with
        // type 5, and returns -1 for a null event.
        assertEquals(0, DMSDPAdapter.sendHiSightKeyEvent(key));
        assertEquals(Arrays.asList("sendData", 1, null, 5), service.lastCall().subList(0, 4));
        assertEquals(-1, DMSDPAdapter.sendHiSightKeyEvent(null));
    }

    @Test
    public void serviceEventsReachListenersOnTheAdapterLooper() throws Exception {
        adapter = create();
        // The list is synchronized because the listeners run on the adapter's looper thread while
        // the assertions run on the test thread.
        List<Object> got = Collections.synchronizedList(new ArrayList<>());
        DMSDPListener dmsdpListener = new DMSDPListener() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, int reason) {
                // Records the running looper so the assertion can show the callback was posted to
                // the adapter's looper.
                got.add(Arrays.asList(Looper.myLooper(), device, state, reason));
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService deviceService, int state) {
                got.add(Arrays.asList(deviceService, state));
            }
        };
        DiscoverListener discoverListener = device -> got.add(device);
        DataListener dataListener = (device, type, data) -> got.add(Arrays.asList(device, type, data));
        assertEquals(0, adapter.registerDMSDPListener(7, dmsdpListener));
        assertEquals(0, adapter.startDiscover(7, 1, 0, 0, discoverListener));
        assertEquals(0, adapter.registerDataListener(7, PHONE, 1, dataListener));

        DMSDPDeviceService display = new DMSDPDeviceService("phone-1", 1);
        byte[] data = {5};
        service.deviceChange(PHONE, 101, 0);
        service.serviceChange(display, 204);
        service.deviceFound(PHONE);
        service.dataFromPhone(PHONE, 6, data);
        // Events wait on the adapter's looper until it is idled, and they are then delivered in
        // the order they were raised.
        shadowOf(adapter.getLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList(adapter.getLooper(), PHONE, 101, 0),
                Arrays.asList(display, 204), PHONE, Arrays.asList(PHONE, 6, data)), got);

        // Unregistering the same listener a second time returns -4, as do stopDiscover and the
        // car-audio unregister.
        assertEquals(0, adapter.unRegisterDMSDPListener(7, dmsdpListener));
        assertEquals(-4, adapter.unRegisterDMSDPListener(7, dmsdpListener));
        assertEquals(0, adapter.stopDiscover(7, 1, discoverListener));
        assertEquals(-4, adapter.stopDiscover(7, 1, discoverListener));
        // After unregistering, these events reach no listener, so the count stays at the four
        // entries recorded above; the data listener is still registered, but no data is sent.
        service.deviceChange(PHONE, 102, 0);
        service.deviceFound(PHONE);
        shadowOf(adapter.getLooper()).idle();
        assertEquals(4, got.size());
    }

    @Test
    public void carAudioListenerAnswersSynchronously() throws Exception {
        adapter = create();
        CustomizedAudioAttributes answer = new CustomizedAudioAttributes(4, 1, null);
        // The listener answers only for usage 4 and returns null for anything else.
        DMSDPCarAudioListener listener = (usage, contentType, focusGain, pkgName) -> usage[0] == 4 ? answer : null;
        assertEquals(0, adapter.registerDmsdpCarAudioListener(7, listener));
        // The listener's answer comes back within this same call, with no looper idled in between.
        assertSame(answer, service.askAudioAttributes(new int[] {4}, new int[] {4}, 1, null));
        assertEquals(0, adapter.unRegisterDmsdpCarAudioListener(7, listener));
        assertEquals(-4, adapter.unRegisterDmsdpCarAudioListener(7, listener));
        // With no listener registered, the service gets null.
        assertNull(service.askAudioAttributes(new int[] {4}, new int[] {4}, 1, null));
    }

    @Test
    public void releasedOrUninitialisedServiceFailsEveryCall() {
        adapter = create();
        // The adapter object is still in hand after release; its instance calls then fail with -2,
        // and the static key event fails with -1.
        DMSDPAdapter.releaseInstance();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertEquals(-2, adapter.startScan(7, 1));
        assertEquals(-2, adapter.registerDataListener(7, PHONE, 1, (device, type, data) -> { }));
        assertEquals(-2, adapter.sendKeyEvent(7, 4, 1));
        assertEquals(-1, DMSDPAdapter.sendHiSightKeyEvent(key));

        // A service that reports itself uninitialised makes createInstance answer null, and the
        // adapter released above still fails.
        service.initialized = false;
        assertNull(create());
        assertEquals(-2, adapter.setDeviceInfo(7, new DeviceInfo("car")));
        assertEquals(-1, DMSDPAdapter.sendHiSightKeyEvent(key));

        DMSDPAdapter.releaseInstance();
        // When the bind itself fails, the callback receives null at once with no looper idled, and
        // no call reaches the service at any point in this test.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(DEVICE_SERVICE);
        List<DMSDPAdapter> answers = new ArrayList<>();
        DMSDPAdapter.createInstance(RuntimeEnvironment.getApplication(), answers::add);
        assertEquals(Collections.singletonList(null), answers);
        assertEquals(Collections.emptyList(), service.calls);
    }

    @Test
    public void unbindGoesThroughTheContextThatBound() {
        Application app = RuntimeEnvironment.getApplication();
        // application serves as the application context of both wrappers that follow, while each
        // wrapper records its own binds.
        Context application = new OwnBindsContext(app, null);
        Context activity = new OwnBindsContext(app, application);
        DMSDPAdapter[] got = new DMSDPAdapter[1];
        DMSDPAdapter.createInstance(activity, a -> got[0] = a);
        shadowOf(Looper.getMainLooper()).idle();
        // A second createInstance from another wrapper; each later unbind must go through the
        // context that bound, or OwnBindsContext throws.
        DMSDPAdapter.createInstance(new OwnBindsContext(app, application), a -> got[0] = a);
        DMSDPAdapter.releaseInstance();

        service.initialized = false;
        // With the service uninitialised the answer is null, and afterwards no connection remains
        // bound on the application.
        DMSDPAdapter.getDMSDPAdapter(activity, a -> got[0] = a);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got[0]);
        assertEquals(Collections.emptyList(), shadowOf(app).getBoundServiceConnections());
    }

    /**
     * As on a device, a connection is unbound only through the context that bound it.
     */
    private static class OwnBindsContext extends ContextWrapper {
        /**
         * Holds the connections bound through this wrapper; unbindService accepts only these.
         */
        private final List<ServiceConnection> bound = new ArrayList<>();
        private final Context application;

        OwnBindsContext(Context base, Context application) {
            super(base);
            // A null application makes this wrapper its own application context.
            this.application = application == null ? this : application;
        }

        @Override
        public Context getApplicationContext() {
            return application;
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            bound.add(connection);
            return super.bindService(intent, connection, flags);
        }

        @Override
        public void unbindService(ServiceConnection connection) {
            // Unbinding a connection that this context did not bind throws
            // IllegalArgumentException.
            if (!bound.remove(connection)) {
                throw new IllegalArgumentException("Service not registered: " + connection);
            }
            super.unbindService(connection);
        }
    }

    @Test
    public void invalidArgumentsAreRejected() {
        adapter = create();
        DiscoverListener discoverListener = device -> { };
        // Each rejection returns -2, and the final check shows that none of them reaches the
        // service.
        assertEquals(-2, adapter.registerDMSDPListener(7, null));
        assertEquals(-2, adapter.unRegisterDMSDPListener(7, null));
        assertEquals(-2, adapter.registerDataListener(7, PHONE, 1, null));
        assertEquals(-2, adapter.registerDmsdpCarAudioListener(7, null));
        assertEquals(-2, adapter.unRegisterDmsdpCarAudioListener(7, null));
        // Each row puts one argument just outside what startDiscover accepts (first 0 or 256,
        // second -1 or 32, third -1 or 64), with 1, 0, 0 as the in-range values.
        for (int[] range : new int[][] {{0, 0, 0}, {256, 0, 0}, {1, -1, 0}, {1, 32, 0}, {1, 0, -1}, {1, 0, 64}}) {
            assertEquals(-2, adapter.startDiscover(7, range[0], range[1], range[2], discoverListener));
        }
        // An unknown listener with a valid first argument gives -4, but an invalid first argument
        // gives -2, so the range check comes before the registration check.
        assertEquals(-4, adapter.stopDiscover(7, 1, discoverListener));
        assertEquals(-2, adapter.stopDiscover(7, 0, discoverListener));
        assertEquals(-2, adapter.startScan(7, 256));
        assertEquals(-2, adapter.stopScan(7, 0));
        assertEquals(-2, adapter.requestDeviceService(7, PHONE, 0));
        assertEquals(-2, adapter.requestDeviceService(7, PHONE, 524288));
        // Actions -1 and 3 both fail, while action 1 passes in the earlier test.
        assertEquals(-2, adapter.sendKeyEvent(7, 4, -1));
        assertEquals(-2, adapter.sendKeyEvent(7, 4, 3));
        assertEquals(-2, adapter.sendHotWord(7, ""));
        assertEquals(-2, adapter.setDeviceInfo(7, null));
        assertEquals(-2, adapter.getTrustDeviceList(7, null));
        assertEquals(-2, adapter.deleteTrustDevice(7, ""));
        assertEquals(Collections.emptyList(), service.calls);
    }
}
