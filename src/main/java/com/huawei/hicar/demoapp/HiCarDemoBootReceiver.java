/*
 * Starts HiCarDemoService once the device finishes booting. Every broadcast logs and shows a
 * toast; only an intent whose action equals BOOT_COMPLETED goes on to startService.
 */
package com.huawei.hicar.demoapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class HiCarDemoBootReceiver extends BroadcastReceiver {
    private static final String TAG = "HiCarDemoBootReceiver";
    private final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "HiCarDemoBootReceiver onReceive");
        Toast.makeText(context, "onReceive", Toast.LENGTH_LONG).show();
        if (null == intent) {
            Log.d(TAG, "intent is null.");
            return;
        }
        String action = intent.getAction();
        // A null action or any other action returns without starting the service.
        if (action == null || !action.equals(ACTION_BOOT)) {
            return;
        }
        Intent in = new Intent(context, HiCarDemoService.class);
        context.startService(in);
    }
}
