/*
 * A single shared instance bridges HiCarAdapter to the device SDK's DMSDPAdapter, which it holds
 * only between a successful init and either deInit or the service's death. Each call reads the
 * volatile adapter and connected phone into locals once, checks them, and returns -1 when either
 * is missing, so a death clearing them midway does not reach a null field. Connect events store
 * the phone and attach the data listener; a disconnect of that same phone clears it; projection
 * and disconnect act only on that stored phone. Reconnect discovery hands each found phone's
 * Bluetooth MAC to CarAuthentication.
 */
package com.huawei.hicarsdk;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.DiscoverListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the device SDK's DMSDPAdapter for HiCarAdapter. Device events go straight to the
 * CarListener with their codes, the connected phone is remembered and its data passed on, and
 * discovery looks for trusted phones to reconnect.
 */
class DmsdpAdapter {
    private static final String PARAM_SURFACE = "SURFACE";
    private static final String PARAM_VIDEO_WIDTH = "VIDEO_WIDTH";
    private static final String PARAM_VIDEO_HEIGHT = "VIDEO_HEIGHT";
    /**
     * Passed as the first argument of every DMSDPAdapter call, so all listeners and services here
     * sit under the same business id.
     */
    private static final int BUSINESS_ID = 1;
    private static final int SERVICE_TYPE_DISPLAY = 1;
    private static final int SERVICE_TYPE_DATA = 2;
    private static final int ACTION_UPDATE = 1;
    private static final int DISCOVER_PROTOCOL = 1;
    private static final int DISCOVER_DEVICE_TYPE = 0;
    private static final int DISCOVER_SERVICE_TYPE = 0;
    /**
     * State codes compared in onDeviceChange; any other state is only forwarded to the
     * CarListener.
     */
    private static final int EVENT_DEVICE_CONNECT = 101;
    private static final int EVENT_DEVICE_DISCONNECT = 102;
    private static final String TAG = "DmsdpAdapter";
    private static final int SUCCESS = 0;
    /**
     * Returned whenever the adapter or the connected phone is missing, and by getConnectionType
     * when no phone is connected.
     */
    private static final int FAILED = -1;
    private static DmsdpAdapter sInstance;

    /**
     * Volatile because the death recipient clears it from a binder thread while the other methods
     * read it from the caller's thread.
     */
    private volatile DMSDPAdapter mAdapter;
    private volatile CarListener mCarListener;
    /**
     * The one phone this class acts on: only a connect event sets it; a disconnect of the same id,
     * the service's death or deInit clears it.
     */
    private volatile DMSDPDevice mConnectedDevice;
    /**
     * Kept with the recipient so deInit can unlink exactly what init linked.
     */
    private IBinder mServiceBinder;
    private IBinder.DeathRecipient mDeathRecipient;

    private final DMSDPListener mDmsdpListener = new DMSDPListener() {
        @Override
        public void onDeviceChange(DMSDPDevice device, int state, int reason) {
            DMSDPAdapter adapter = mAdapter;
            // A connect event stores the phone even when another is stored, replacing it, and then
            // subscribes to the phone's data service type.
            if (state == EVENT_DEVICE_CONNECT) {
                mConnectedDevice = device;
                if (adapter != null) {
                    adapter.registerDataListener(BUSINESS_ID, device, SERVICE_TYPE_DATA, mDataListener);
                }
            } else if (state == EVENT_DEVICE_DISCONNECT && isConnectedDevice(device.getDeviceId())) {
                // Reached only when the disconnecting phone is the stored one; disconnects of
                // other phones leave it and its data listener in place but are still forwarded
                // below.
                mConnectedDevice = null;
                if (adapter != null) {
                    adapter.unRegisterDataListener(BUSINESS_ID, device, SERVICE_TYPE_DATA);
                }
            }
            // Every device event reaches the listener with its raw state and reason after the
            // stored phone is updated, so getConnectionType already reflects the event inside the
            // callback.
            CarListener listener = mCarListener;
            if (listener != null) {
                listener.onDeviceChange(device.getDeviceId(), state, reason);
            }
        }

        @Override
        public void onDeviceServiceChange(DMSDPDeviceService deviceService, int state) {
            CarListener listener = mCarListener;
            if (listener != null) {
                listener.onDeviceServiceChange(deviceService.getDeviceId(), state);
            }
        }
    };

    /**
     * Forwards each data packet with the phone's id and the type as received; with no listener set
     * the packet is dropped, not buffered.
     */
    private final DataListener mDataListener = (device, dataType, data) -> {
        CarListener listener = mCarListener;
        if (listener != null) {
            listener.onDataReceive(device.getDeviceId(), dataType, data);
        }
    };

    /**
     * Runs for each discovered device; only a MAC that CarAuthentication reports as trusted starts
     * the handshake, the rest are ignored.
     */
    private final DiscoverListener mDiscoverListener = device -> {
        CarAuthentication carAuthentication = CarAuthentication.getInstance();
        if (carAuthentication.isAuthHiCar(device.getBtMac())) {
            HwLog.i(TAG, "trusted phone found");
            carAuthentication.startConnectTrustPeerDevice(device.getBtMac());
        }
    };

    static synchronized DmsdpAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new DmsdpAdapter();
        }
        return sInstance;
    }

    /**
     * Gets the DMSDPAdapter; the callback learns the result, and later the death of the device
     * service.
     */
    void init(Context context, HiCarAdapter hiCarAdapter, HiCarInitCallback callback) {
        // The result arrives through the SDK's callback, so init returns before the caller's
        // callback learns success or failure.
        DMSDPAdapter.createInstance(context, adapter -> {
            if (adapter == null) {
                HwLog.e(TAG, "device service is not ready");
                // Released so that a later init binds again.
                DMSDPAdapter.releaseInstance();
                callback.onInitFail(FAILED);
                return;
            }
            mAdapter = adapter;
            // Linking to death lets a crash of the device service clear the adapter and phone,
            // after which the calls here return -1.
            mServiceBinder = adapter.getDMSDPService().asBinder();
            mDeathRecipient = () -> {
                HwLog.e(TAG, "device service died");
                mAdapter = null;
                mConnectedDevice = null;
                callback.onBinderDied();
            };
            try {
                // A failed link is only logged; init still reports success, but the service's
                // death would then not reach onBinderDied.
                mServiceBinder.linkToDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
                HwLog.e(TAG, "link to death failed");
            }
            callback.onInitSuccess(hiCarAdapter);
        });
    }

    void deInit() {
        if (mServiceBinder != null) {
            // Unlinked first so the recipient no longer fires onBinderDied for a service this
            // class is releasing itself.
            mServiceBinder.unlinkToDeath(mDeathRecipient, 0);
            mServiceBinder = null;
        }
        mAdapter = null;
        mConnectedDevice = null;
        DMSDPAdapter.releaseInstance();
    }

    int registerCarListener(CarListener listener) {
        DMSDPAdapter adapter = mAdapter;
        if (adapter == null) {
            return FAILED;
        }
        // Stored before registering, so it stays set even when the SDK returns an error code,
        // which is passed back as is.
        mCarListener = listener;
        return adapter.registerDMSDPListener(BUSINESS_ID, mDmsdpListener);
    }

    int unRegisterCarListener() {
        // Cleared first so that events arriving while unregistering are no longer forwarded.
        mCarListener = null;
        DMSDPAdapter adapter = mAdapter;
        return adapter == null ? FAILED : adapter.unRegisterDMSDPListener(BUSINESS_ID, mDmsdpListener);
    }

    int registerCarAudioListener(CarAudioListener listener) {
        DMSDPAdapter adapter = mAdapter;
        return adapter == null ? FAILED : adapter.registerDmsdpCarAudioListener(BUSINESS_ID, listener);
    }

    int unRegisterCarAudioListener(CarAudioListener listener) {
        DMSDPAdapter adapter = mAdapter;
        return adapter == null ? FAILED : adapter.unRegisterDmsdpCarAudioListener(BUSINESS_ID, listener);
    }

    int setDeviceInfo(DeviceInfo deviceInfo) {
        DMSDPAdapter adapter = mAdapter;
        return adapter == null ? FAILED : adapter.setDeviceInfo(BUSINESS_ID, deviceInfo);
    }

    /**
     * Discovers phones; a trusted one is handshaken.
     */
    int startReconnect() {
        DMSDPAdapter adapter = mAdapter;
        return adapter == null ? FAILED : adapter.startDiscover(BUSINESS_ID, DISCOVER_PROTOCOL,
                DISCOVER_DEVICE_TYPE, DISCOVER_SERVICE_TYPE, mDiscoverListener);
    }

    int stopReconnect() {
        DMSDPAdapter adapter = mAdapter;
        // Must pass the same protocol and listener instance that startReconnect used for
        // discovery.
        return adapter == null ? FAILED : adapter.stopDiscover(BUSINESS_ID, DISCOVER_PROTOCOL, mDiscoverListener);
    }

    /**
     * The channel type of the connected phone, -1 with none.
     */
    int getConnectionType() {
        DMSDPDevice device = mConnectedDevice;
        return device == null ? FAILED : device.getChannelType();
    }

    int startProjection(CarConfig carConfig) {
        DMSDPAdapter adapter = mAdapter;
        DMSDPDevice device = mConnectedDevice;
        if (adapter == null || device == null) {
            return FAILED;
        }
        // Start and stop both address a service object built fresh from the phone's id and the
        // display type, not one received from the SDK.
        return adapter.startDeviceService(BUSINESS_ID, displayOf(device), SERVICE_TYPE_DISPLAY, params(carConfig));
    }

    int pauseProjection() {
        DMSDPAdapter adapter = mAdapter;
        DMSDPDevice device = mConnectedDevice;
        if (adapter == null || device == null) {
            return FAILED;
        }
        return adapter.stopDeviceService(BUSINESS_ID, displayOf(device), SERVICE_TYPE_DISPLAY);
    }

    /**
     * Hands a new surface and size to the connected phone's display; with no phone connected the
     * config only waits for the next projection.
     */
    int updateCarConfig(CarConfig carConfig) {
        DMSDPAdapter adapter = mAdapter;
        DMSDPDevice device = mConnectedDevice;
        if (adapter == null || device == null) {
            // Success with no phone, because HiCarAdapter has already stored the new config, and
            // startProjection sends that one later.
            return SUCCESS;
        }
        return adapter.updateDeviceService(BUSINESS_ID, displayOf(device), ACTION_UPDATE, params(carConfig));
    }

    int disconnectDevice(String deviceId) {
        DMSDPAdapter adapter = mAdapter;
        DMSDPDevice device = mConnectedDevice;
        // Only the stored phone can be disconnected; any other id, or no phone, gives -1. The
        // phone's own channel type goes to the SDK.
        if (adapter == null || device == null || !device.getDeviceId().equals(deviceId)) {
            return FAILED;
        }
        return adapter.disconnectDevice(BUSINESS_ID, device.getChannelType(), device);
    }

    private boolean isConnectedDevice(String deviceId) {
        DMSDPDevice device = mConnectedDevice;
        return device != null && device.getDeviceId().equals(deviceId);
    }

    private static DMSDPDeviceService displayOf(DMSDPDevice device) {
        return new DMSDPDeviceService(device.getDeviceId(), SERVICE_TYPE_DISPLAY);
    }

    /**
     * A new map on every call, with ints autoboxed; for the demo car's config, which sets only
     * screen values, width and height stay 0 unless updateVideoWidth and updateVideoHeight were
     * called.
     */
    private static Map<String, Object> params(CarConfig carConfig) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_SURFACE, carConfig.getSurface());
        params.put(PARAM_VIDEO_WIDTH, carConfig.getVideoWidth());
        params.put(PARAM_VIDEO_HEIGHT, carConfig.getVideoHeight());
        return params;
    }
}
