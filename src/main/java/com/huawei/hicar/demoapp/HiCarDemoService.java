/*
 * Runs the HiCar SDK for a car-side demo: it loads the SDK on a background handler thread,
 * advertises with retries, tracks the connected phone and projection state, and passes SDK
 * callbacks on to one registered HiCarDemoServiceListener. onCreate starts the thread and posts
 * MSG_LOAD_HICAR_SDK. HiCarAdapter.init then reports back asynchronously, and onInitSuccess stores
 * the adapter and registers the car and audio listeners. Clients bind through MyBind, register a
 * listener, post MSG_START_ADV or MSG_STOP_ADV with sendMsgDelayed, and call the projection
 * methods, which act only while a device id is stored. The adapter, config, device id and
 * projection flag are static, and onDestroy clears them and quits the thread.
 */
package com.huawei.hicar.demoapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.hicarsdk.CarAudioListener;
import com.huawei.hicarsdk.CarConfig;
import com.huawei.hicarsdk.CarListener;
import com.huawei.hicarsdk.HiCarAdapter;
import com.huawei.hicarsdk.HiCarInitCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * DEMO HiCar服务端 Service
 *
 */
public class HiCarDemoService extends Service {
    private static final String TAG = "HiCarDemoService";
    /**
     * Holds the id from the last connect event, and the empty string means no phone is connected.
     * It is cleared by a matching disconnect, by onDestroy and by binder death.
     */
    private static String connectedDevice = "";

    /**
     * This and the other MSG_ codes are the Message.what values that DemoMsgHandler dispatches.
     */
    public static final int MSG_LOAD_HICAR_SDK = 1;

    /**
     * 启广播message
     */
    public static final int MSG_START_ADV = 2;

    /**
     * 停广播message
     */
    public static final int MSG_STOP_ADV = 3;

    private static final int SUCCESS = 0;
    private static final int FAILED = -1;
    /**
     * handleStartAdv retries up to 5 times, 500 ms apart, after the first attempt, so it makes at
     * most 6 attempts over about 2.5 s before giving up.
     */
    private static final int ADV_MAX_RETRY_TIMES = 5;
    private static final int TIME_FOR_ADV_RETRY = 500;
    private static final int TIME_FOR_ADV = 5 * 60 * 1000;
    /**
     * A zero delay still routes SDK loading through the handler thread rather than running it
     * inside onCreate.
     */
    private static final int TIME_FOR_DELAY_BOOT = 0;

    /**
     * Non-null only between onInitSuccess and unloadHiCarSdk, and loadHiCarSdk checks it to refuse
     * a second init.
     */
    private static HiCarAdapter mHiCarAdapter = null;
    /**
     * Set only when the SDK returns SUCCESS for a projection call, and reset to false on every
     * connect or disconnect event.
     */
    private static boolean mIsProject = false;
    /**
     * Built once in loadHiCarSdk, then changed in place by updateCarConfig and pushed back to the
     * adapter.
     */
    private static CarConfig mCarConfig;

    /**
     * Stays null if onCreate returns early because the thread has no looper.
     */
    private DemoMsgHandler mMsgHandler;

    /**
     * Only one listener slot exists, and each forwarding callback null-checks it because SDK
     * events can arrive before registration or after unregistration.
     */
    private HiCarDemoServiceListener mListener = null;
    private HiCarListener mHiCarListener = new HiCarListener();
    private HiCarAudioListener mHiCarAudioListener = new HiCarAudioListener();
    /**
     * Counts consecutive failed advertising attempts, and is reset on success or when the retries
     * run out.
     */
    private int mRetryTimes = 0;

    private MyBind mBind = new MyBind();

    public HiCarDemoService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind invoke");
        return mBind;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // A dedicated thread runs SDK init and advertising calls off the main thread, one message
        // at a time in queue order.
        HandlerThread handlerThread = new HandlerThread(HiCarDemoService.class.getSimpleName());
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        if (looper == null) {
            Log.d(TAG, "getLooper failed");
            return;
        }
        mMsgHandler = new DemoMsgHandler(looper);
        sendMsgDelayed(MSG_LOAD_HICAR_SDK, TIME_FOR_DELAY_BOOT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        mListener = null;
        connectedDevice = "";
        // Unregisters the listeners and deinits the SDK before the handler looper is stopped
        // below.
        unloadHiCarSdk();
        // Ends the handler thread that onCreate started; a later onCreate starts a new one.
        if (null != mMsgHandler) {
            mMsgHandler.getLooper().quitSafely();
        }
    }

    /**
     * 注册监听
     *
     * @param listener
     */
    public void registerServiceListener(HiCarDemoServiceListener listener) {
        // Replaces any earlier listener, so only the last one registered receives callbacks.
        mListener = listener;
    }

    /**
     * 取消注册监听
     */
    public void unregisterServiceListener() {
        mListener = null;
    }

    /**
     * SUCCESS means only that init was requested, since the outcome arrives later in
     * HiCarInitCallback. FAILED is returned when an adapter already exists or no config could be
     * built. The handler ignores the return value.
     */
    private int loadHiCarSdk() {
        if (null != mHiCarAdapter) {
            Log.d(TAG, "HiCar has inited, return");
            return FAILED;
        }

        mCarConfig = HiCarDemoCarAdapter.getInstance().createBasicCarConfig();
        if (null == mCarConfig) {
            Log.d(TAG, "carConfig is null");
            return FAILED;
        }

        Log.i(TAG, "carConfig build");
        HiCarAdapter.init(getApplicationContext(), mCarConfig, new HiCarInitCallback() {

            @Override
            public void onInitSuccess(HiCarAdapter hiCarAdapter) {
                Log.i(TAG, "HiCar onInitSuccess");
                if (null != hiCarAdapter) {
                    mHiCarAdapter = hiCarAdapter;
                    int retCode = mHiCarAdapter.registerCarListener(mHiCarListener);
                    if (retCode != SUCCESS) {
                        Log.d(TAG, "HiCar reg listener failed");
                    } else {
                        // The audio listener is registered only after the car listener succeeds,
                        // and an audio failure is logged without undoing the car listener.
                        int carAudioRetCode = mHiCarAdapter.registerCarAudioListener(mHiCarAudioListener);
                        if (carAudioRetCode != SUCCESS) {
                            Log.d(TAG, "HiCar reg audio listener failed");
                        }
                        Log.i(TAG, "HiCar reg listener success");
                    }

                } else {
                    Log.d(TAG, "onInitSuccess: hiCarAdapter is null");
                }
            }

            @Override
            public void onInitFail(int errorCode) {
                Log.i(TAG, "HiCar init failed");
            }

            @Override
            public void onBinderDied() {
                Log.i(TAG, "HiCar service bind died");
                // Clears the connection and the adapter, then ends this whole process, so bound
                // clients lose the service.
                connectedDevice = "";
                unloadHiCarSdk();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        return SUCCESS;
    }

    /**
     * Unregisters in reverse order of registration (audio, then car) before deInit. The null check
     * makes a second call a no-op.
     */
    private void unloadHiCarSdk() {
        if (null != mHiCarAdapter) {
            if (mHiCarAdapter.unRegisterCarAudioListener(mHiCarAudioListener) != SUCCESS) {
                Log.d(TAG, "HiCar unreg audio listener failed");
            }
            int retCode = mHiCarAdapter.unRegisterCarListener(mHiCarListener);
            if (retCode != SUCCESS) {
                Log.d(TAG, "HiCar unreg listener failed");
            }

            mHiCarAdapter.deInit();
            mHiCarAdapter = null;
        }
    }

    /**
     * Runs on the handler thread. A missing adapter counts as a failure, so a start posted before
     * init completes is retried until the adapter appears or the retries run out.
     */
    private void handleStartAdv() {
        Log.i(TAG, "handleStartAdv enter");
        if (null != mHiCarAdapter) {
            Log.i(TAG, "handleStartAdv: try start adv");
            int retCode = mHiCarAdapter.startAdv();
            Log.i(TAG, "start adv,connect type;" + mHiCarAdapter.getConnectionType());
            if (retCode == SUCCESS) {
                Log.i(TAG, "handleStartAdv: start adv success");
                mRetryTimes = 0;
                return;
            }
        }
        // Example: with mRetryTimes at 4, a failure raises it to 5 and reposts; the next failure
        // sees 5 and resets it to 0 without reposting.
        if (mRetryTimes < ADV_MAX_RETRY_TIMES) {
            mRetryTimes++;
            sendMsgDelayed(MSG_START_ADV, TIME_FOR_ADV_RETRY);
            Log.d(TAG, "startAdv retry " + mRetryTimes);
        } else {
            mRetryTimes = 0;
            Log.d(TAG, "startAdv failed");
        }
    }

    /**
     * Makes no retry, and the SDK result is ignored.
     */
    private void handleStopAdv() {
        Log.i(TAG, "handleStopAdv enter");
        if (null != mHiCarAdapter) {
            mHiCarAdapter.stopAdv();
        }
    }

    /**
     * 是否已连接上手机
     */
    public boolean isConnectedDevice() {
        if (connectedDevice.isEmpty()) {
            Log.d(TAG, "isConnectedDevice: false");
            return false;
        } else {
            Log.d(TAG, "isConnectedDevice: true");
            return true;
        }
    }

    /**
     * 启动投屏
     */
    public void startProjection() {
        // Acts only when connected and not already projecting. The flag is set only on SUCCESS, so
        // a failed start can be tried again.
        if (isConnectedDevice() && !mIsProject) {
            Log.i(TAG, "start Projection");
            int retCode = mHiCarAdapter.startProjection();
            if (retCode == SUCCESS) {
                Log.i(TAG, "start Projection success");
                mIsProject = true;
            }
        }
    }

    /**
     * 暂停投屏
     */
    public void pauseProjection() {
        // Acts only while connected and projecting, and clears the flag only when the SDK reports
        // success.
        if (isConnectedDevice() && mIsProject) {
            Log.i(TAG, "pause Projection");
            int retCode = mHiCarAdapter.pauseProjection();
            if (retCode == SUCCESS) {
                mIsProject = false;
            }
        }
    }

    /**
     * 停止投屏
     */
    public void stopProjection() {
        if (isConnectedDevice() && mIsProject) {
            Log.i(TAG, "pause Projection");
            int retCode = mHiCarAdapter.pauseProjection();
            if (retCode == SUCCESS) {
                mIsProject = false;
            }
        }
    }


    /**
     * 断开连接
     * @param device
     */
    public int disconnectDevice(String device){
        // Returns FAILED without calling the SDK unless a device is connected and projecting. The
        // device argument is passed as given and is not compared with the stored id.
        int retCode = FAILED;
        if (isConnectedDevice() && mIsProject) {
            Log.i(TAG, "disconnectDevice");
            retCode = mHiCarAdapter.disconnectDevice(device);
            Log.i(TAG, "disconnectDevice result:"+retCode);
            if (retCode == SUCCESS) {
                mIsProject = false;
            }
        }
        return retCode;
    }


    /**
     * 更新投屏信息
     *
     * @param surface
     * @param width
     * @param height
     */
    public boolean updateCarConfig(Surface surface, int width, int height) {
        Log.i(TAG, "updateCarInfo: width = " + width + ", height = " + height);
        if (null == mCarConfig) {
            Log.d(TAG, "updateCarInfo: mCarConfig is null");
            return false;
        } else {
            Log.d(TAG, mCarConfig.toString());
        }

        // The config is updated before the adapter check, so the new surface and size remain in
        // mCarConfig even when false is returned for a missing adapter.
        mCarConfig.updateSurface(surface);
        mCarConfig.updateVideoWidth(width);
        mCarConfig.updateVideoHeight(height);
        if (null == mHiCarAdapter) {
            Log.d(TAG, "updateCarInfo: mHiCarAdapter is null");
            return false;
        } else {
            // Returns true only when the SDK returns SUCCESS.
            int ret = mHiCarAdapter.updateCarConfig(mCarConfig);
            if (ret == SUCCESS) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 发送消息
     *
     * @param msg
     * @param delay
     */
    public void sendMsgDelayed(int msg, long delay) {
        // Posts the code to the background thread after delay milliseconds, so the work runs there
        // in queue order.
        mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(msg), delay);
    }

    public String getQrString() {
        if (mHiCarAdapter != null) {
            // Returns the empty string instead when the SDK is not loaded.
            return mHiCarAdapter.generateQrCode();
        }
        return "";
    }

    private class DemoMsgHandler extends Handler {

        private final String TAG = "DemoMsgHandler";

        DemoMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage: " + msg.what);

            // Codes not listed below are logged and ignored.
            switch (msg.what) {
                case MSG_LOAD_HICAR_SDK:
                    loadHiCarSdk();
                    break;
                case MSG_START_ADV:
                    handleStartAdv();
                    break;
                case MSG_STOP_ADV:
                    handleStopAdv();
                    break;
            }
        }
    }

    /**
     * HiCar事件监听
     */
    public class HiCarListener implements CarListener {

        @Override
        public void onDeviceChange(String devId, int event, int reason) {
            if (event == HiCarDemoServiceListener.EVENT_DEVICE_CONNECT) {
                Log.i(TAG, "onDeviceChange: EVENT_DEVICE_CONNECT");
                // A new connection always starts with projection off.
                mIsProject = false;
                connectedDevice = devId;
                Context context = getApplicationContext();
                Intent intent = new Intent(context,
                        HiCarDemoActivity.class);
                // NEW_TASK is required to start an activity from the application context.
                // SINGLE_TOP reuses the activity if it is already on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                Log.i(TAG, "connect success,connect type;" + mHiCarAdapter.getConnectionType());
            } else if (event == HiCarDemoServiceListener.EVENT_DEVICE_DISCONNECT) {
                Log.i(TAG, "disconnect success,connect type;" + mHiCarAdapter.getConnectionType());
                mIsProject = false;
                // Only a disconnect for the stored id clears it, so a disconnect from a different
                // device leaves the current connection in place.
                if (connectedDevice.equals(devId)) {
                    connectedDevice = "";
                } else {
                    Log.i(TAG, "onDeviceChange: disconnect diff device");
                }
            }
            // Forwarded after local state is updated, so a listener calling isConnectedDevice sees
            // the new state.
            if (null == mListener) {
                Log.d(TAG, "onDeviceChange: mListener is null");
            } else {
                mListener.onDeviceChange(devId, event, reason);
            }
        }

        @Override
        public void onDeviceServiceChange(String devId, int event) {
            if (null == mListener) {
                Log.d(TAG, "onDeviceServiceChange: mListener is null");
            } else {
                mListener.onDeviceServiceChange(devId, event);
            }
        }

        @Override
        public void onDataReceive(String devId, int type, byte[] data) {
            if (null == mListener) {
                Log.d(TAG, "onDataReceive: mListener is null");
            } else {
                mListener.onDataReceive(devId, type, data);
            }
        }

        @Override
        public void onPinCode(String pinCode) {
            if (null == mListener) {
                Log.d(TAG, "onPinCode: mListener is null");
            } else {
                mListener.onPinCode(pinCode);
            }
        }

        @Override
        public long getSecureFileSize(String fileName) {
            // Returns available() on a freshly opened file, or -1 on any IOException, which
            // includes a missing file.
            long size = -1;
            try (FileInputStream fis = getApplicationContext().openFileInput(fileName)) {
                size = fis.available();
            } catch (IOException e) {
                Log.d(TAG, "read file IOException");
                size = -1;
            }
            return size;
        }

        /**
         * Reads in 1024-byte chunks, copying everything into a new array each time. Example: a
         * 2500-byte file reads 1024, 1024 and 452 bytes, giving arrays of 1024, 2048 and 2500. An
         * empty file never assigns readFileData, so it also returns null.
         */
        @Override
        public byte[] readSecureFile(String fileName) {
            Log.i(TAG, "readSecureFile: fileName = " + fileName);
            byte[] readFileData = null;
            boolean isSuccess = false;
            FileInputStream fis = null;
            try {
                fis = getApplicationContext().openFileInput(fileName);
                byte[] temp = new byte[1024];
                int len;
                Log.d(TAG, "readSecureFile: openFileInput success");
                while ((len = fis.read(temp)) != -1) {
                    if (null == readFileData || readFileData.length == 0) {
                        readFileData = byteMerger(new byte[0], temp, len);
                    } else {
                        readFileData = byteMerger(readFileData, temp, len);
                    }
                }
                isSuccess = true;
                Log.d(TAG, "read secure file");
            } catch (IOException e) {
                Log.d(TAG, "read file IOException");
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.d(TAG, "close file IOException");
                    }
                }
            }
            // On failure, any bytes read so far are discarded and null is returned.
            if (!isSuccess) {
                readFileData = null;
            }
            return readFileData;
        }

        @Override
        public boolean writeSecureFile(String fileName, byte[] dataContent) {
            Log.i(TAG, "write secure file:" + fileName);
            boolean isSuccess = false;
            FileOutputStream fos = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name in app-private storage
                // rather than appending to it.
                fos = getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(dataContent);
                fos.flush();
                isSuccess = true;
            } catch (FileNotFoundException ef) {
                Log.d(TAG, "write file FileNotFoundException");
            } catch (IOException e) {
                Log.d(TAG, "write file IOException");
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.d(TAG, "close file IOException");
                    }
                }
            }
            return isSuccess;
        }

        @Override
        public boolean removeSecureFile(String fileName) {
            // Returns false when the file could not be deleted.
            return getApplicationContext().deleteFile(fileName);
        }

        /**
         * Copies all of bt1, then the first bt2Len bytes of bt2. Example: a bt1 of length 1024 and
         * a bt2Len of 452 give 1476 bytes.
         */
        private byte[] byteMerger(byte[] bt1, byte[] bt2, int bt2Len) {
            byte[] bt3 = new byte[bt1.length + bt2Len];
            System.arraycopy(bt1, 0, bt3, 0, bt1.length);
            System.arraycopy(bt2, 0, bt3, bt1.length, bt2Len);
            return bt3;
        }
    }

    /**
     * HiCar音频监听
     */
    public class HiCarAudioListener extends CarAudioListener {

        @Override
        public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] usage, int[] contentType, int focusGain, Map<String, String> extra) {
            Log.d(TAG, "getCustomizedAudioAttributes");
            if (null != mListener) {
                return mListener.getCustomizedAudioAttributes(usage, contentType, focusGain, extra);
            } else {
                return null;
            }
        }
    }

    /**
     * HiCarBind
     */
    public class MyBind extends Binder {
        /**
         * Hands bound clients this service instance so they can call its public methods directly.
         */
        public HiCarDemoService getService() {
            return HiCarDemoService.this;
        }
    }
}
