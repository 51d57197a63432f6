package com.huawei.hicar.demoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.huawei.dmsdpdevice.DMSDPService;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * The start: no device here, so this plays the host's part only. It registers the key-store
 * provider, binds the device-service stand-in, delivers BOOT_COMPLETED, launches the activity
 * (whose bind creates the service), lets the SDK load, prints what the screen shows and saves it
 * to target/hicar-screen.png. Run with: mvn -q test -Dtest=HiCarDemoLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class HiCarDemoLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        bindDeviceService(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("Boot completed starts: " + (started == null ? "nothing" : started.getComponent()));

        HiCarDemoActivity activity = Robolectric.buildActivity(HiCarDemoActivity.class).setup().get();
        idle();
        HiCarDemoService service = ReflectionHelpers.getField(activity, "mDemoService");
        System.out.println("SDK loaded: " + !service.getQrString().isEmpty());
        System.out.println("PIN text: '" + text(activity, R.id.pin_text) + "'");
        for (int id : new int[] {R.id.connect_btn, R.id.show_qr_btn, R.id.exit_btn}) {
            System.out.println("Button: '" + text(activity, id) + "' "
                    + (activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/hicar-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + bitmap.getWidth() + "x" + bitmap.getHeight() + " saved to target/hicar-screen.png");
    }

    private static String text(HiCarDemoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Puts the device-service stand-in where DMSDPAdapter binds it; the app's own binds stay real.
     */
    static DMSDPService bindDeviceService(Application app) {
        DMSDPService deviceService = Robolectric.setupService(DMSDPService.class);
        ComponentName component = new ComponentName("com.huawei.dmsdpdevice", "com.huawei.dmsdpdevice.DMSDPService");
        Intent intent = new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE")
                .setPackage(component.getPackageName()).setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, deviceService.onBind(null));
        return deviceService;
    }

    /**
     * Runs what the main, service and device-SDK threads have queued until all are idle.
     */
    static void idle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // a looper that has quit
                }
            }
        }
    }
}
