/*
 * Drives the demo app end to end under Robolectric. setUp installs the key-store provider, binds
 * the device service through HiCarDemoLauncher, builds the activity, idles every looper so the
 * service loads the SDK, and then takes the service from the activity's mDemoService field.
 * Phone-side events are raised on DMSDPService through fromPhone, which idles all loopers
 * afterwards so the service thread and the UI have reacted before any assertion. The calls list
 * records each SDK call in order, and most tests read it back by method name. tearDown destroys
 * the activity unless a test already did, and calls onDestroy on the service.
 */
package com.huawei.hicar.demoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.dmsdpdevice.DMSDPService;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.hichain.HiChain;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HiCarDemoAppTest {
    /**
     * Its "p1" id matches the display service id and the pairing calls used below.
     */
    private static final DMSDPDevice PHONE = new DMSDPDevice("p1", "Phone", "AA:BB:CC:DD:EE:01", 2);
    private final Application app = RuntimeEnvironment.getApplication();
    private DMSDPService deviceService;
    private ActivityController<HiCarDemoActivity> controller;
    private HiCarDemoActivity activity;
    private HiCarDemoService service;

    /** The host's part: the device-service stand-in bound, the activity launched, the SDK loaded. */
    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        // Registered before the activity exists, so the SDK bind made during startup reaches this
        // DMSDPService.
        deviceService = HiCarDemoLauncher.bindDeviceService(app);
        controller = Robolectric.buildActivity(HiCarDemoActivity.class).setup();
        activity = controller.get();
        HiCarDemoLauncher.idle();
        // mDemoService is private, so it is read by reflection.
        service = ReflectionHelpers.getField(activity, "mDemoService");
    }

    @After
    public void tearDown() {
        // The exit test already destroys the activity, so it is destroyed here only while it is
        // still alive.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The service is stopped directly, and the loopers are then idled so its queued work runs
        // before the next test.
        service.onDestroy();
        HiCarDemoLauncher.idle();
    }

    /**
     * Runs the event, then idles every looper so the work it queued has finished before the test
     * checks the result.
     */
    private void fromPhone(PhoneEvent event) throws Exception {
        event.run();
        HiCarDemoLauncher.idle();
    }

    /**
     * Lets event lambdas throw checked exceptions, which Runnable does not allow.
     */
    private interface PhoneEvent {
        void run() throws Exception;
    }

    /**
     * Idles all loopers after the click so the work it queued has run.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        HiCarDemoLauncher.idle();
    }

    private List<Object> callNames() {
        List<Object> names = new ArrayList<>();
        // Each recorded call is a list whose first element is the method name.
        for (List<Object> call : deviceService.calls) {
            names.add(call.get(0));
        }
        return names;
    }

    private Object lastCallName() {
        return deviceService.lastCall().get(0);
    }

    @Test
    public void bootCompletedStartsTheServiceAndOtherActionsDoNot() {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        HiCarDemoLauncher.idle();
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        HiCarDemoLauncher.idle();
        assertEquals(HiCarDemoService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceLoadsTheSdkAndRegistersItsListeners() {
        // At startup, only the two listener registrations reach the SDK, in this order, and the
        // hardware_info file is written to app storage.
        assertEquals(Arrays.asList("registerDMSDPListener", "registerDmsdpCarAudioListener"), callNames());
        assertTrue(app.getFileStreamPath("hardware_info").exists());
    }

    @Test
    public void screenShowsItsControlsFullScreen() {
        for (int id : new int[] {R.id.pin_text, R.id.connect_btn, R.id.show_qr_btn, R.id.exit_btn, R.id.qr_image,
                R.id.surface}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("刷新PIN码", ((Button) activity.findViewById(R.id.connect_btn)).getText().toString());
        assertEquals("显示二维码", ((Button) activity.findViewById(R.id.show_qr_btn)).getText().toString());
        assertEquals("退出", ((Button) activity.findViewById(R.id.exit_btn)).getText().toString());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The mask leaves only the full-screen bit, so other system UI flags may also be set.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertNull(activity.getActionBar());
    }

    @Test
    public void refreshPinShowsPinAndLocksTheButtonForAMinute() {
        Button connect = activity.findViewById(R.id.connect_btn);
        click(R.id.connect_btn);
        // A click produces a six-digit PIN and makes the button unclickable.
        assertTrue(((TextView) activity.findViewById(R.id.pin_text)).getText().toString().matches("\\d{6}"));
        assertFalse(connect.isClickable());
        // The label counts down from 60 and may already show 59; idling 61 seconds takes the
        // countdown past its end and restores the button.
        assertTrue(connect.getText().toString().matches("\\((60|59)\\)秒后可刷新PIN码"));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(connect.isClickable());
        assertEquals("刷新PIN码", connect.getText().toString());
    }

    @Test
    public void startAdvRetriesFiveTimesWhileTheSdkIsNotLoaded() {
        // unloadHiCarSdk is private and leaves the service without an SDK, so every advertising
        // attempt fails.
        ReflectionHelpers.callInstanceMethod(service, "unloadHiCarSdk");
        ShadowLog.clear();
        service.sendMsgDelayed(HiCarDemoService.MSG_START_ADV, 0);
        // Six passes of idling with 500 ms clock advances let the first attempt and five delayed
        // retries run; the final idle runs whatever came due on the last advance.
        for (int i = 0; i < 6; i++) {
            HiCarDemoLauncher.idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        HiCarDemoLauncher.idle();
        List<String> retries = new ArrayList<>();
        // Only the service's log lines starting with startAdv are collected, and they must be five
        // numbered retries followed by one failure line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HiCarDemoService")) {
            if (item.msg.startsWith("startAdv")) {
                retries.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("startAdv retry 1", "startAdv retry 2", "startAdv retry 3", "startAdv retry 4",
                "startAdv retry 5", "startAdv failed"), retries);
    }

    @Test
    public void showQrDrawsTheCodeAndNothingWithoutTheSdk() {
        ImageView qrImage = activity.findViewById(R.id.qr_image);
        click(R.id.show_qr_btn);
        // 200 dp converted to pixels and rounded; at density 1.0 this is 200, and at 1.5 it is
        // 300.
        int size = (int) (200 * app.getResources().getDisplayMetrics().density + 0.5f);
        assertEquals(size, ((BitmapDrawable) qrImage.getDrawable()).getBitmap().getWidth());

        // Destroying the service removes the SDK, and clearing the image first shows that the
        // click draws nothing new.
        service.onDestroy();
        qrImage.setImageDrawable(null);
        click(R.id.show_qr_btn);
        assertNull(qrImage.getDrawable());
    }

    @Test
    public void exitFinishesStopsAdvertisingAndUnbinds() {
        // On a device the service that the activity started outlives the activity's unbind.
        // Robolectric counts binds only, so the host holds one, or the service can be destroyed
        // before its thread stops advertising.
        app.bindService(new Intent(app, HiCarDemoService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Refreshing the PIN starts advertising, which registers exactly one discover listener
        // with DMSDPService.
        click(R.id.connect_btn);
        String pin = ((TextView) activity.findViewById(R.id.pin_text)).getText().toString();
        assertEquals(1, deviceService.discoverListeners.size());
        click(R.id.exit_btn);
        assertTrue(activity.isFinishing());
        // finish() only marks the activity as finishing, so the controller drives the rest of its
        // lifecycle.
        controller.pause().stop().destroy();
        HiCarDemoLauncher.idle();
        // Exit removed the discover listener, made the last PIN unusable and unbound the
        // activity's mConnection.
        assertEquals(0, deviceService.discoverListeners.size());
        assertFalse(HiChain.getInstance().enterPin("p1", "Phone", PHONE.getBtMac(), pin));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(activity, "mConnection")));
    }

    @Test
    public void phonePairsByPinAndIsReconnectedWhenFoundAgain() throws Exception {
        click(R.id.connect_btn);
        String pin = ((TextView) activity.findViewById(R.id.pin_text)).getText().toString();
        // Entering the shown PIN completes pairing: DMSDPService gets device info with the phone's
        // MAC and a 32-byte session key, the deviceInfo and deviceExtra files are saved, and
        // advertising stops.
        assertTrue(HiChain.getInstance().enterPin("p1", "Phone", PHONE.getBtMac(), pin));
        assertEquals(PHONE.getBtMac(), deviceService.deviceInfo.getPeerMac());
        assertEquals(32, deviceService.deviceInfo.getSessionKey().length);
        assertTrue(app.getFileStreamPath("deviceInfo").exists());
        assertTrue(app.getFileStreamPath("deviceExtra").exists());
        assertEquals(0, deviceService.discoverListeners.size());

        // Clearing the held device info shows that the next device info is sent anew rather than
        // left over from pairing.
        deviceService.deviceInfo = null;
        service.sendMsgDelayed(HiCarDemoService.MSG_START_ADV, 0);
        HiCarDemoLauncher.idle();
        // Finding the paired phone while advertising sends device info with a 32-byte key again
        // and stops advertising, with no new PIN entered.
        fromPhone(() -> deviceService.deviceFound(PHONE));
        assertEquals(32, deviceService.deviceInfo.getSessionKey().length);
        assertEquals(0, deviceService.discoverListeners.size());
    }

    @Test
    public void connectedPhoneHidesTheControlsAndStartsProjection() throws Exception {
        shadowOf(app).clearNextStartedActivities();
        // After device state 101 the app reports a connection, hides its controls, starts the
        // activity again and calls startDeviceService.
        fromPhone(() -> deviceService.deviceChange(PHONE, 101, 0));
        assertTrue(service.isConnectedDevice());
        for (int id : new int[] {R.id.pin_text, R.id.connect_btn, R.id.show_qr_btn, R.id.exit_btn, R.id.qr_image}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(HiCarDemoActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("startDeviceService", lastCallName());
    }

    @Test
    public void validSurfaceUpdatesTheConfigAndStartsProjectionAndNullPauses() throws Exception {
        SurfaceView surfaceView = activity.findViewById(R.id.surface);
        ShadowSurfaceView.FakeSurfaceHolder fakeHolder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The activity registers exactly one surface callback, which the test then calls directly
        // with two different holders.
        assertEquals(1, fakeHolder.getCallbacks().size());
        SurfaceHolder.Callback callback = fakeHolder.getCallbacks().iterator().next();
        Surface surface = new Surface(new SurfaceTexture(false));
        // This holder returns a real Surface, unlike the default fake holder.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        fromPhone(() -> deviceService.deviceChange(PHONE, 101, 0));
        // With the default fake holder, the app calls stopDeviceService.
        callback.surfaceChanged(fakeHolder, 1, 800, 400);
        assertEquals("stopDeviceService", lastCallName());

        // With a usable surface, the app updates the service and then starts it, passing the
        // surface and size in the parameter map at argument index 4.
        callback.surfaceChanged(holder, 1, 1280, 480);
        List<Object> start = deviceService.lastCall();
        assertEquals("startDeviceService", start.get(0));
        Map<?, ?> params = (Map<?, ?>) start.get(4);
        assertEquals(Arrays.asList(surface, 1280, 480),
                Arrays.asList(params.get("SURFACE"), params.get("VIDEO_WIDTH"), params.get("VIDEO_HEIGHT")));
        assertEquals("updateDeviceService", deviceService.calls.get(deviceService.calls.size() - 2).get(0));
    }

    @Test
    public void serviceEventsStartPauseAndStopProjection() throws Exception {
        DMSDPDeviceService display = new DMSDPDeviceService("p1", 1);
        fromPhone(() -> deviceService.deviceChange(PHONE, 101, 0));
        // Service state 202 stops projection and closes the screen; 204 and 203 start it again,
        // and 205 stops it.
        fromPhone(() -> deviceService.serviceChange(display, 202));
        assertEquals("stopDeviceService", lastCallName());
        assertTrue(activity.isFinishing());
        fromPhone(() -> deviceService.serviceChange(display, 204));
        assertEquals("startDeviceService", lastCallName());
        fromPhone(() -> deviceService.serviceChange(display, 205));
        assertEquals("stopDeviceService", lastCallName());
        fromPhone(() -> deviceService.serviceChange(display, 203));
        assertEquals("startDeviceService", lastCallName());
    }

    @Test
    public void leavingPhoneClosesTheScreen() throws Exception {
        fromPhone(() -> deviceService.deviceChange(PHONE, 101, 0));
        // State 102 after 101 clears the connection and closes the screen.
        fromPhone(() -> deviceService.deviceChange(PHONE, 102, 0));
        assertFalse(service.isConnectedDevice());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void projectionDisconnectDisconnectsThePhoneAndClosesTheScreen() throws Exception {
        fromPhone(() -> deviceService.deviceChange(PHONE, 101, 0));
        // State 105 makes the app disconnect the phone, with 1 and 2 as the first two arguments,
        // and close the screen.
        fromPhone(() -> deviceService.deviceChange(PHONE, 105, 0));
        assertEquals(Arrays.asList("disconnectDevice", 1, 2, PHONE), deviceService.lastCall());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioAttributesFollowTheUsage() throws Exception {
        // These calls are answered by the app's car-audio listener: alarm usage maps to
        // sonification, media to music, and the requested focus gain of 2 comes back unchanged.
        CustomizedAudioAttributes alarm = deviceService.askAudioAttributes(
                new int[] {AudioAttributes.USAGE_ALARM}, new int[] {0}, 2, Collections.emptyMap());
        assertEquals(AudioAttributes.USAGE_ALARM, alarm.getAudioAttributes().getUsage());
        assertEquals(AudioAttributes.CONTENT_TYPE_SONIFICATION, alarm.getAudioAttributes().getContentType());
        assertEquals(2, alarm.getFocusGain());
        CustomizedAudioAttributes media = deviceService.askAudioAttributes(
                new int[] {AudioAttributes.USAGE_MEDIA}, new int[] {0}, 1, Collections.emptyMap());
        assertEquals(AudioAttributes.CONTENT_TYPE_MUSIC, media.getAudioAttributes().getContentType());
    }

    @Test
    public void secureFilesAreWrittenReadSizedAndRemoved() {
        // HiCarListener is an inner class, so it is created on the running service instance.
        HiCarDemoService.HiCarListener listener = service.new HiCarListener();
        // 2500 bytes of one value, so the read must return the whole content and the size must be
        // exactly 2500.
        byte[] data = new byte[2500];
        Arrays.fill(data, (byte) 7);
        assertTrue(listener.writeSecureFile("secure", data));
        assertTrue(Arrays.equals(data, listener.readSecureFile("secure")));
        assertEquals(2500, listener.getSecureFileSize("secure"));
        assertTrue(listener.removeSecureFile("secure"));
        // After removal, a read gives null, the size is -1 and a second remove returns false.
        assertNull(listener.readSecureFile("secure"));
        assertEquals(-1, listener.getSecureFileSize("secure"));
        assertFalse(listener.removeSecureFile("secure"));
    }
}
