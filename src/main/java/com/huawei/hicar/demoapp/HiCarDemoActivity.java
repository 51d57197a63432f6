/*
 * Full-screen activity that lets a user connect a device by PIN or QR code and then shows
 * projected content on a SurfaceView. onCreate wires the buttons and surface callbacks, then
 * starts and binds HiCarDemoService. Once the binder arrives, a listener registered on the service
 * routes device and service events to the private handlers, which start, pause or stop projection,
 * toggle the connection controls or finish the activity. The PIN text, QR image and buttons stay
 * visible only while the service reports no connected device. The surface size goes to the service
 * through updateCarConfig before projection starts, and onDestroy sends MSG_STOP_ADV, drops the
 * listener, cancels the countdown and unbinds.
 */
package com.huawei.hicar.demoapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;

import java.util.Map;

public class HiCarDemoActivity extends Activity {
    private static final String TAG = "HiCarDemoActivity";

    /**
     * Replaced by the instance taken from the binder in onServiceConnected, and set to null in
     * onServiceDisconnected.
     */
    private HiCarDemoService mDemoService = new HiCarDemoService();

    private TextView mPinText;

    private Button mConnectBtn;

    private Button mExitBtn;

    private SurfaceView mSurfaceView;

    private ImageView mQrImage;

    private Button mShowQrBtn;

    /**
     * Built during field initialisation, so the same object exists before onCreate passes it to
     * bindService and is still there when onDestroy unbinds with it.
     */
    private ServiceConnection mConnection = getServiceConnection();

    /**
     * FRESH_PIN_INTERVAL is 60,000 ms, how long the connect button stays locked after a press;
     * FRESH_DISPLAY_INTERVAL is the 1,000 ms tick that rewrites its countdown label.
     */
    private static final long FRESH_PIN_INTERVAL = 60 * 1000;
    private static final long FRESH_DISPLAY_INTERVAL = 1000;
    private AdvTimer timer = new AdvTimer(FRESH_PIN_INTERVAL, FRESH_DISPLAY_INTERVAL);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hicar);
        Log.i(TAG, "onCreate");

        hideStatusNavigationBar();

        mPinText = findViewById(R.id.pin_text);

        mConnectBtn = findViewById(R.id.connect_btn);
        mConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A delay of 0 queues MSG_START_ADV at once; the timer then keeps this button
                // unclickable for a minute, so no second request can be sent before then.
                mDemoService.sendMsgDelayed(HiCarDemoService.MSG_START_ADV, 0);
                timer.start();
            }
        });

        mExitBtn = findViewById(R.id.exit_btn);
        mExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSurfaceView = findViewById(R.id.surface);
        if (null != mSurfaceView) {
            // The surface callback is attached only after the first layout pass, and the listener
            // removes itself at once, so the callback is added a single time.
            mSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mSurfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            Log.i(TAG, "surface view created");
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                            Log.i(TAG, "surface view changed: width = "
                                    + width + ", height = " + height);
                            if (null == mDemoService) {
                                Log.i(TAG, "surfaceChanged: mDemoService is null");
                                return;
                            }

                            // A missing or invalid surface cannot take frames, so projection is
                            // paused instead of reconfigured.
                            if (null == holder || holder.getSurface() == null || !holder.getSurface().isValid()) {
                                Log.i(TAG, "surface holder or surface is null or invalid");
                                pauseProjection();
                                return;
                            }

                            // Projection starts only when the service accepted the new surface and
                            // size; a failed update leaves projection as it was.
                            boolean isSuccess = mDemoService.
                                    updateCarConfig(holder.getSurface(), width, height);
                            if (isSuccess) {
                                startProjection();
                            }
                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            Log.i(TAG, "surface view destroyed");
                            pauseProjection();
                        }
                    });
                }
            });
        }

        mQrImage = findViewById(R.id.qr_image);

        mShowQrBtn = findViewById(R.id.show_qr_btn);
        mShowQrBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null == mDemoService) {
                    return;
                }

                // A null or empty string returns early and leaves the current QR image unchanged.
                String qrStr = mDemoService.getQrString();
                Log.i(TAG, "get qr string:" + qrStr);
                if (null == qrStr || qrStr.isEmpty()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The 200 x 200 dp size is turned into pixels inside createQrCode,
                            // e.g. 400 x 400 px at density 2.0.
                            Bitmap bitmap = createQrCode(getApplicationContext(), qrStr, 200, 200);
                            mQrImage.setImageBitmap(bitmap);
                        } catch (WriterException e) {
                            Log.e(TAG, "generate qr code exception");
                        }
                    }
                });
            }
        });

        // Starting the service keeps it running apart from the binding; binding with
        // BIND_AUTO_CREATE hands the binder to mConnection so the activity can reach the service
        // object.
        Intent intent = new Intent(HiCarDemoActivity.this, HiCarDemoService.class);
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // Run on every resume, together with updateLayout, so the bars are hidden again and the
        // controls match the current connection state.
        hideStatusNavigationBar();
        updateLayout();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // MSG_STOP_ADV is queued and the listener removed while the service reference is still
        // set; unbindService comes last.
        if (null != mDemoService) {
            mDemoService.sendMsgDelayed(HiCarDemoService.MSG_STOP_ADV, 0);
            mDemoService.unregisterServiceListener();
        } else {
            Log.d(TAG, "onDestroy mDemoService is null");
        }

        // The countdown would otherwise go on updating the button of this destroyed activity.
        timer.cancel();
        unbindService(mConnection);
    }

    @Override
    public void finish() {
        super.finish();
        Log.i(TAG, "finish");
    }

    private void startProjection() {
        Log.i(TAG, "startProjection");

        if (null != mDemoService) {
            mDemoService.startProjection();
        } else {
            Log.i(TAG, "startProjection mDemoService is null");
        }
    }

    private void pauseProjection() {
        Log.i(TAG, "pauseProjection");

        if (null != mDemoService) {
            mDemoService.pauseProjection();
        } else {
            Log.i(TAG, "pauseProjection mDemoService is null");
        }
    }

    private void stopProjection() {
        Log.i(TAG, "stopProjection");

        if (null != mDemoService) {
            mDemoService.stopProjection();
        } else {
            Log.i(TAG, "stopProjection mDemoService is null");
        }
    }

    private void updateLayout() {
        Log.i(TAG, "updateLayout");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All five connection views are hidden together while a device is connected and
                // shown together otherwise.
                if (mDemoService.isConnectedDevice()) {
                    mPinText.setVisibility(View.GONE);
                    mConnectBtn.setVisibility(View.GONE);
                    mExitBtn.setVisibility(View.GONE);
                    mShowQrBtn.setVisibility(View.GONE);
                    mQrImage.setVisibility(View.GONE);
                } else {
                    mPinText.setVisibility(View.VISIBLE);
                    mConnectBtn.setVisibility(View.VISIBLE);
                    mExitBtn.setVisibility(View.VISIBLE);
                    mShowQrBtn.setVisibility(View.VISIBLE);
                    mQrImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * A new connection hides the connection controls and starts projection right away.
     */
    private void onDeviceConnect() {
        Log.i(TAG, "onDeviceConnect");

        updateLayout();
        startProjection();
    }

    /**
     * A device disconnect only closes the activity; the service is not told anything here.
     */
    private void onDeviceDisconnect() {
        Log.i(TAG, "onDeviceDisconnect");
        finish();
    }

    private void onDeviceProjectConnect() {
        Log.i(TAG, "onDeviceProjectConnect");
    }

    /**
     * Asks the service to drop the device whose projection ended, then closes the activity.
     */
    private void onDeviceProjectDisconnect(String deviceId) {
        Log.i(TAG, "onDeviceProjectDisconnect");
        mDemoService.disconnectDevice(deviceId);
        finish();
    }

    /**
     * Pause and stop both close the activity after halting projection, while start and resume keep
     * it open and refresh the layout.
     */
    private void onDeviceServicePause() {
        Log.i(TAG, "onDeviceServicePause");
        pauseProjection();
        finish();
    }

    private void onDeviceServiceResume() {
        Log.i(TAG, "onDeviceServiceResume");
        startProjection();
        updateLayout();
    }

    private void onDeviceServiceStart() {
        Log.i(TAG, "onDeviceServiceStart");
        startProjection();
        updateLayout();
    }

    private void onDeviceServiceStop() {
        Log.i(TAG, "onDeviceServiceStop");
        stopProjection();
        finish();
    }

    private void hideStatusNavigationBar() {
        Log.i(TAG, "hideStatusNavigationBar");

        // Before Jelly Bean only the window fullscreen flag is used; later versions hide both
        // status and navigation bars, and IMMERSIVE_STICKY lets a swipe show them briefly without
        // clearing the flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            int uiflag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiflag);
        }
    }

    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i(TAG, "onServiceConnected");
                // The binder is cast to HiCarDemoService.MyBind to reach the service object
                // directly.
                HiCarDemoService.MyBind myBind = (HiCarDemoService.MyBind) iBinder;
                mDemoService = myBind.getService();

                if (null == mDemoService) {
                    Log.i(TAG, "onServiceConnected: mDemoService is null");
                    return;
                }

                mDemoService.registerServiceListener(new HiCarDemoServiceListener() {
                    @Override
                    public void onDeviceChange(String deviceId, int changeType, int errCode) {
                        // Change types not listed and errCode are ignored.
                        switch (changeType) {
                            case EVENT_DEVICE_CONNECT:
                                onDeviceConnect();
                                break;
                            case EVENT_DEVICE_DISCONNECT:
                                onDeviceDisconnect();
                                break;
                            case EVENT_DEVICE_PROJECT_CONNECT:
                                onDeviceProjectConnect();
                                break;
                            case EVENT_DEVICE_PROJECT_DISCONNECT:
                                onDeviceProjectDisconnect(deviceId);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onDeviceServiceChange(String deviceId, int serviceType) {
                        switch (serviceType) {
                            case EVENT_DEVICE_SERVICE_START:
                                onDeviceServiceStart();
                                break;
                            case EVENT_DEVICE_SERVICE_STOP:
                                onDeviceServiceStop();
                                break;
                            case EVENT_DEVICE_SERVICE_PAUSE:
                                onDeviceServicePause();
                                break;
                            case EVENT_DEVICE_SERVICE_RESUME:
                                onDeviceServiceResume();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onDataReceive(String deviceId, int channelType, byte[] msg) {
                    }

                    @Override
                    public void onPinCode(String pinCode) {
                        // Posted to the UI thread so the views change there whatever thread
                        // delivers the callback; the PIN is shown only while no device is
                        // connected.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mDemoService.isConnectedDevice()) {
                                    mPinText.setText(pinCode);
                                    mPinText.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    @Override
                    public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] audioUsages,
                                                                                  int[] audioFlags,
                                                                                  int focusGain,
                                                                                  Map<String, String> parameters) {
                        Log.i(TAG, "getCustomizedAudioAttributes.");
                        CustomizedAudioAttributes ca = null;
                        // Only the first usage decides the result. Example: USAGE_ALARM maps to
                        // STREAM_ALARM, which maps to CONTENT_TYPE_SONIFICATION.
                        int streamType = usageToStreamType(audioUsages[0]);
                        int contentType = streamType2ContentType(streamType);
                        // Strictly above O, so O itself takes the stream-type branch; newer
                        // versions build full AudioAttributes from the usage and the derived
                        // content type.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                            AudioAttributes aa = new AudioAttributes.Builder()
                                .setUsage(audioUsages[0])
                                .setContentType(contentType).build();
                            ca = new CustomizedAudioAttributes(aa, focusGain, parameters);
                        } else {
                            ca = new CustomizedAudioAttributes(streamType, focusGain, parameters);
                        }
                        Log.i(TAG, "getCustomizedAudioAttributes, mCustomizedAudioAttributes:" + ca.toString());
                        return ca;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i(TAG, "onServiceDisconnected");
                mDemoService = null;
            }
        };
    }

    // create QR code
    private Bitmap createQrCode(Context context, String str, int widthDp, int heightDp) throws WriterException {
        // The size asked of the writer is in pixels; width and height are then read back from the
        // matrix so the pixel array matches it exactly.
        BitMatrix bitMatrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE,
                dp2px(context, widthDp), dp2px(context, heightDp));
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();

        int[] pixels = new int[width * height];
        // Row-major fill at index y * width + x: set bits become opaque black, the rest opaque
        // white.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    // change dp to pixel
    private int dp2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 200 dp at density 1.5 gives
        // 300.5, stored as 300.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    // change Usage to StreamType.
    private static int usageToStreamType(int usage) {
        // Any usage not listed, such as USAGE_MEDIA or USAGE_GAME, falls through to STREAM_MUSIC.
        switch (usage) {
            case AudioAttributes.USAGE_VOICE_COMMUNICATION:
                return AudioManager.STREAM_VOICE_CALL;
            case AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING:
                return AudioManager.STREAM_DTMF;
            case AudioAttributes.USAGE_ALARM:
                return AudioManager.STREAM_ALARM;
            case AudioAttributes.USAGE_NOTIFICATION:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED:
            case AudioAttributes.USAGE_NOTIFICATION_EVENT:
                return AudioManager.STREAM_NOTIFICATION;
            case AudioAttributes.USAGE_NOTIFICATION_RINGTONE:
                return AudioManager.STREAM_RING;
            case AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY:
                return AudioManager.STREAM_ACCESSIBILITY;
            case AudioAttributes.USAGE_ASSISTANCE_SONIFICATION:
                return AudioManager.STREAM_SYSTEM;
            default:
                return AudioManager.STREAM_MUSIC;
        }
    }

    // change StreamType to ContentType; 6 and 7 are hidden stream types.
    private int streamType2ContentType(int streamType) {
        // Preset to music, so the default branch, which only logs, still returns
        // CONTENT_TYPE_MUSIC.
        int contentType = AudioAttributes.CONTENT_TYPE_MUSIC;

        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
            case 6:
            case AudioManager.STREAM_ACCESSIBILITY:
                contentType = AudioAttributes.CONTENT_TYPE_SPEECH;
                break;
            case AudioManager.STREAM_SYSTEM:
            case 7:
            case AudioManager.STREAM_RING:
            case AudioManager.STREAM_ALARM:
            case AudioManager.STREAM_NOTIFICATION:
                contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION;
                break;
            case AudioManager.STREAM_MUSIC:
                contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                break;
            case AudioManager.STREAM_DTMF:
                contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION;
                break;
            default:
                Log.e(TAG, "Invalid stream type " + streamType);
        }

        return contentType;
    }

    /**
     * Counts down 60 s in 1 s ticks, keeping the connect button unclickable and showing the
     * remaining seconds; onFinish restores its label, colour and clickability.
     */
    class AdvTimer extends CountDownTimer {
        public AdvTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mConnectBtn.setBackgroundColor(Color.parseColor("#B6B6D8"));
            mConnectBtn.setClickable(false);
            // Integer division drops the remainder, so 59,400 ms left shows 59.
            mConnectBtn.setText("(" + millisUntilFinished / 1000 + ")秒后可刷新PIN码");
        }

        @Override
        public void onFinish() {
            mConnectBtn.setText("刷新PIN码");
            mConnectBtn.setClickable(true);
            mConnectBtn.setBackgroundColor(Color.parseColor("#4EB84A"));
        }
    }
}
