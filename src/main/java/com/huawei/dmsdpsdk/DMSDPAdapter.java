package com.huawei.dmsdpsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.huawei.dmsdpsdk.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class lets applications work with distributed devices through the
 * DMSDP service, such as discovering nearby devices, connecting to them,
 * starting their services and exchanging data with them.
 */
public final class DMSDPAdapter {
    private static final String DMSDP_ACTION_NAME = "com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE";

    private static final String DMSDP_SERVICE_NAME = "com.huawei.dmsdpdevice.DMSDPService";

    private static final String DMSDP_PACKAGE_NAME = "com.huawei.dmsdpdevice";

    private static final String TAG = "DMSDPServiceJar";

    /**
     * Guards all static binding state and the listener maps. Every public instance method except
     * reportData holds it.
     */
    private static final Object DMSDP_LOCK = new Object();

    /**
     * Set in onServiceConnected. Null when the service reports hasInit false, after unbind and
     * after disconnect.
     */
    private static IDMSDPAdapter mDMSDPService;

    /**
     * True only from onServiceConnected until unbind or disconnect. bindAidlService uses it to
     * avoid binding twice.
     */
    private static boolean mDMSDPBound = false;

    /**
     * Also serves createInstance and releaseInstance as the marker that an instance was requested.
     */
    private static Context mDMSDPContext = null;

    private static DMSDPAdapter mDMSDPAdapter = null;

    private static DMSDPServiceConnection mConnection;

    private static HandlerThread mThread;

    /**
     * Each map holds one transport per listener. Repeated registration then passes the same
     * transport to the service, and unregistration can hand back that same object. The maps belong
     * to the adapter instance, so a new adapter after unbind starts with them empty.
     */
    private final HashMap<DiscoverListener, DiscoverListenerTransport>
            mDiscoverListenerTransportMap = new HashMap<DiscoverListener, DiscoverListenerTransport>(0);

    private final HashMap<DMSDPListener, DMSDPListenerTransport>
            mDMSDPListenerTransportMap = new HashMap<DMSDPListener, DMSDPListenerTransport>(0);

    private final HashMap<DataListener, DataListenerTransport>
            mDataListenerTransportMap = new HashMap<DataListener, DataListenerTransport>(0);

    private final HashMap<DMSDPCarAudioListener, DMSDPCarAudioListenerTransport>
            mDmsdpCarAudioListenerTransportMap = new HashMap<DMSDPCarAudioListener,
                    DMSDPCarAudioListenerTransport>(0);

    /**
     * Inclusive bounds for the sendKeyEvent action.
     */
    private final int KEY_ACTION_MIN = 0;
    private final int KEY_ACTION_MAX = 2;

    /**
     * The constructor of DMSDPAdapter
     */
    private DMSDPAdapter() {
        // One HandlerThread is shared by every adapter, and its looper is handed to the discover,
        // DMSDP and data listener transports. It is quit and nulled on unbind or disconnect, so
        // the next adapter constructed starts a fresh one.
        if (mThread == null) {
            mThread = new HandlerThread("DMSDPAdapter Looper");
            mThread.start();
        }
        HwLog.d(TAG, "DMSDPAdapter init");
    }

    /**
     * Gets an instance of the DMSDP Adapter.
     * 
     * @param context
     *            A calling application uses its context to communicate with
     *            Android.
     * 
     * @param callback
     *            An instance of DMSDP callback that provides an instance of
     *            adapter.
     * 
     * @return return
     *            Void
     */
    public static void getDMSDPAdapter(Context context,
            DMSDPAdapterCallback callback) {
        HwLog.d(TAG, "getDMSDPAdapter");
        if (context == null) {
            HwLog.e(TAG, "context is null and return.");
            return;
        } else if (callback == null) {
            HwLog.e(TAG, "callback is null and return.");
            return;
        }

        // With an adapter already present, or when the bind is refused, the callback runs
        // synchronously on the caller's thread while DMSDP_LOCK is held. Otherwise it runs later
        // from onServiceConnected. In all cases the callback must not wait on another thread that
        // needs this lock.
        synchronized (DMSDP_LOCK) {
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                callback.onAdapterGet(DMSDPAdapter.mDMSDPAdapter);
            } else {
                DMSDPAdapter.bindAidlService(context, callback);
            }
        }
    }

    /**
     * Reads the static field shared by all adapter instances, not any state of this object.
     */
    private boolean hasNullService() {
        return DMSDPAdapter.mDMSDPService == null;
    }

    /**
     * Creates an instance of the DMSDP Adapter.
     * 
     * @param context
     *            A calling application uses its context to communicate with
     *            Android.
     * 
     * @param callback
     *            An instance of DMSDP callback that provides an instance of
     *            adapter.
     * 
     * @return return
     *            Void
     */
    public static void createInstance(Context context,
            DMSDPAdapterCallback callback) {
        HwLog.d(TAG, "createInstance start ");
        // Unlike getDMSDPAdapter, which only logs and returns, a null argument here throws
        // IllegalArgumentException.
        if ((context == null) || (callback == null)) {
            HwLog.e(TAG, "createInstance context or callback null");
            throw new IllegalArgumentException(
                    "createInstance context or callback null");
        }
        synchronized (DMSDP_LOCK) {
            // An existing adapter is returned at once and the stored context is replaced.
            // releaseInstance later unbinds through that context's application context, which
            // the bind used too.
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                DMSDPAdapter.mDMSDPContext = context;
                callback.onAdapterGet(DMSDPAdapter.mDMSDPAdapter);
            } else {
                // A context is stored but no adapter exists, as happens while a bind is pending or
                // after a failed connection before releaseInstance. This call then returns without
                // ever invoking its callback.
                if (DMSDPAdapter.mDMSDPContext != null) {
                    return;
                }
                DMSDPAdapter.mDMSDPContext = context;
                DMSDPAdapter.getDMSDPAdapter(context, callback);
            }
        }
    }

    /**
     * Releases an instance of the DMSDP Adapter.
     * 
     * @return return
     *            Void
     */
    public static void releaseInstance() {
        // Needs the context recorded by createInstance or onServiceConnected. Clearing it
        // afterwards lets the next createInstance bind again.
        if (DMSDPAdapter.mDMSDPContext == null) {
            HwLog.e(TAG, "Instance of DMDSPAdapter already released"
                            + " or have not got yet");
            return;
        }
        DMSDPAdapter.unbindAidlService(DMSDPAdapter.mDMSDPContext);
        DMSDPAdapter.mDMSDPContext = null;
    }

    public Looper getLooper() {
        synchronized (DMSDP_LOCK) {
            // Null after unbind or disconnect quit the thread. The registration methods that need
            // a looper then return -2.
            if (mThread == null) {
                return null;
            }
                return mThread.getLooper();
        }
    }

    /**
     * Returns the shared static service. It is null until a connected service reports hasInit
     * true, and null again after unbind or disconnect.
     */
    public IDMSDPAdapter getDMSDPService() {
        synchronized (DMSDP_LOCK) {
            return mDMSDPService;
        }
    }

    public static void bindAidlService(Context context, DMSDPAdapterCallback callback) {
        HwLog.d(TAG, "bindAidlService");
        synchronized (DMSDP_LOCK) {
            // When already bound, this does nothing, and the callback is not invoked.
            if (!DMSDPAdapter.mDMSDPBound) {
                Intent intent = new Intent();
                intent.setAction(DMSDP_ACTION_NAME);
                intent.setPackage(DMSDP_PACKAGE_NAME);
                intent.setComponent(new ComponentName(DMSDP_PACKAGE_NAME, DMSDP_SERVICE_NAME));
                boolean isBound = false;
                try {
                    // BIND_AUTO_CREATE starts the service if it is not running. BIND_IMPORTANT
                    // asks the system to treat the service as important to this client. The
                    // application context binds, as it unbinds in unbindAidlService.
                    isBound = context.getApplicationContext().bindService(intent,
                            new DMSDPServiceConnection(context, callback), Context.BIND_AUTO_CREATE
                                    | Context.BIND_IMPORTANT);

                } catch (SecurityException e) {
                    HwLog.e(TAG, "bindAidlService bindService DMSDPServiceConnection ERROR:"
                            + e.getLocalizedMessage());
                }
                // A refused bind hands the callback null, as a service that has not initialised
                // does, so the caller can release the instance and try again.
                if (!isBound) {
                    callback.onAdapterGet(null);
                }
            }
        }
    }

    public static void unbindAidlService(Context context) {
        try {
            synchronized (DMSDP_LOCK) {
                HwLog.d(TAG, "unbindAidlService mDMSDPBound = " + DMSDPAdapter.mDMSDPBound);
                // After onServiceDisconnected the flag is false, but the binding stays until it
                // is unbound, so mConnection is unbound then too.
                if (DMSDPAdapter.mDMSDPBound || DMSDPAdapter.mConnection != null) {
                    // Clearing must happen here, because onServiceDisconnected is not delivered
                    // after an explicit unbindService.
                    DMSDPAdapter.mDMSDPService = null;
                    DMSDPAdapter.mDMSDPAdapter = null;
                    // mConnection is non-null here: mDMSDPBound becomes true only in
                    // onServiceConnected, together with mConnection, which only this clears.
                    ServiceConnection connection = mConnection;
                    mConnection = null;
                    context.getApplicationContext().unbindService(connection);
                    DMSDPAdapter.mDMSDPBound = false;
                    if (mThread != null) {
                        // quitSafely lets messages that are already due be handled before the
                        // looper stops. It exists only from JELLY_BEAN_MR2, so older systems use
                        // quit, which drops all pending messages.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            mThread.quitSafely();
                        } else {
                            mThread.quit();
                        }
                        mThread = null;
                    }
                }
            }
        } catch (SecurityException e) {
            HwLog.e(TAG, "error in unbindAidlService mDMSDPService"
                            + e.getLocalizedMessage());
            // The flag is cleared even when unbindService threw, so a later bindAidlService is not
            // skipped. This assignment runs outside DMSDP_LOCK.
            DMSDPAdapter.mDMSDPBound = false;
        }
    }

    /**
     * The callback learns of the failure first, and then the binding is released. This relies on
     * mDMSDPBound already being true.
     */
    private static void callBackNull(Context context, DMSDPAdapterCallback callback) {
        callback.onAdapterGet(null);
        unbindAidlService(context);
    }

    /**
     * A new connection is created for each bind attempt. The last one to reach
     * onServiceConnected becomes mConnection, and that is the one unbound later.
     */
    private static class DMSDPServiceConnection implements ServiceConnection {
        private Context context;
        private DMSDPAdapterCallback callback;

        DMSDPServiceConnection(Context context,
                DMSDPAdapterCallback callback) {
            // The application context is kept so the pending binding does not hold on to an
            // activity or other short-lived context passed by the caller.
            this.context = context.getApplicationContext();
            this.callback = callback;
            HwLog.d(TAG, "DMSDPServiceConnection construct");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // ServiceConnection callbacks run on the main thread. DMSDP_LOCK is held for the whole
            // callback, including the caller's onAdapterGet.
            synchronized (DMSDP_LOCK) {
                HwLog.d(TAG, "client onServiceConnected  || service " + service);
                DMSDPAdapter.mDMSDPService = IDMSDPAdapter.Stub
                        .asInterface(service);
                // A failed hasInit call counts as not initialised. isHasInit stays false, the
                // service reference is dropped, and the caller is handed a null adapter.
                boolean isHasInit = false;
                try {
                    isHasInit = DMSDPAdapter.mDMSDPService.hasInit();
                } catch (RemoteException e) {
                    HwLog.e(TAG, "error in onServiceConnected"
                            + e.getLocalizedMessage());
                }
                if (!isHasInit) {
                    HwLog.d(TAG, "DMSDPService has not init. set mDMSDPService = null");
                    DMSDPAdapter.mDMSDPService = null;
                }
                // The adapter object is created even when the service was dropped above, because
                // hasNullService is asked on it. callBackNull clears it again through
                // unbindAidlService.
                if (DMSDPAdapter.mDMSDPAdapter == null) {
                    DMSDPAdapter.mDMSDPAdapter = new DMSDPAdapter();
                }
                // A second bind made before the first connected replaces it, so the earlier one is
                // unbound here, through the context stored when it connected, and only
                // mConnection stays bound.
                if (DMSDPAdapter.mConnection != null && DMSDPAdapter.mConnection != this) {
                    DMSDPAdapter.mDMSDPContext.getApplicationContext()
                            .unbindService(DMSDPAdapter.mConnection);
                }
                DMSDPAdapter.mConnection = this;
                // mDMSDPBound and mConnection must be set before callBackNull below.
                // unbindAidlService does nothing unless the flag is true or mConnection is set,
                // and it unbinds mConnection. In any other order the binding would stay open after
                // the callback received null.
                DMSDPAdapter.mDMSDPBound = true;
                // getDMSDPAdapter alone never records a context, so it is filled in here.
                // releaseInstance needs a context to unbind.
                if (DMSDPAdapter.mDMSDPContext == null) {
                    DMSDPAdapter.mDMSDPContext = context;
                }
                // After onServiceDisconnected clears callback and context, the system may call
                // onServiceConnected again on this same connection when the service restarts. This
                // check keeps that reconnect from invoking a stale callback.
                if (callback != null) {
                    if (DMSDPAdapter.mDMSDPAdapter.hasNullService()) {
                        DMSDPAdapter.callBackNull(context, callback);
                    } else {
                        callback.onAdapterGet(DMSDPAdapter.mDMSDPAdapter);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            synchronized (DMSDP_LOCK) {
                HwLog.d(TAG, "onServiceDisconnected");
                DMSDPAdapter.mDMSDPBound = false;
                DMSDPAdapter.mDMSDPService = null;
                DMSDPAdapter.mDMSDPAdapter = null;
                if (mThread != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        mThread.quitSafely();
                    } else {
                        mThread.quit();
                    }
                    mThread = null;
                }
                callback = null;
                context = null;
            }
        }
    }

    /**
     * Registers listener for DMSDP events occurs.
     * 
     * @param businessId
     *            An id for listener.
     * 
     * @param listener
     *            listens for a DMSDP state changes.
     * 
     * @return result
     *            0 or the service result on success, -2 on invalid state or
     *            parameter, -3 on remote error
     */
    public int registerDMSDPListener(int businessId, DMSDPListener listener) {
        synchronized (DMSDP_LOCK) {
            if (listener == null) {
                HwLog.e(TAG, "registerDMSDPListener listener null");
                return -2;
            }
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    Looper looper = DMSDPAdapter.mDMSDPAdapter.getLooper();
                    if (looper != null) {
                        DMSDPListenerTransport dmsdpListenerTransport = mDMSDPListenerTransportMap
                                .get(listener);
                        if (dmsdpListenerTransport == null) {
                            dmsdpListenerTransport = new DMSDPListenerTransport(listener, looper);
                            // The entry stays in the map even if the remote call below fails or
                            // returns an error code.
                            mDMSDPListenerTransportMap.put(listener, dmsdpListenerTransport);
                        }
                        try {
                            return dmsdpService.registerDMSDPListener(businessId, dmsdpListenerTransport);
                        } catch (RemoteException e) {
                            HwLog.e(TAG, "registerDMSDPListener ERROR:" + e.getLocalizedMessage());
                            return -3;
                        }
                    }
                }
            }
            HwLog.e(TAG, "registerDMSDPListener DMSDPService is null, " +
                    "createInstance ERROR");
            return -2;
        }
    }

    /**
     * Unregister listener for DMSDP called.
     * 
     * @param businessId
     *            An id of register listener.
     * 
     * @param listener
     *            listens for a DMSDP state changes.
     * 
     * @return result
     *            the service result, -2 on invalid state or parameter,
     *            -3 on remote error, -4 if the listener was not registered
     */
    public int unRegisterDMSDPListener(int businessId, DMSDPListener listener) {
        synchronized (DMSDP_LOCK) {
            if (listener == null) {
                HwLog.e(TAG, "unRegisterDMSDPListener listener null");
                return -2;
            }
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    DMSDPListenerTransport dmsdpListenerTransport = mDMSDPListenerTransportMap
                            .get(listener);
                    // A listener unknown to this adapter gives -4 without contacting the service.
                    if (dmsdpListenerTransport == null) {
                        HwLog.d(TAG, "DMSDPListener was not register");
                        return -4;
                    }
                    try {
                        // The entry is removed before the remote call, so it is gone locally even
                        // when the call throws and -3 is returned.
                        mDMSDPListenerTransportMap.remove(listener);
                        return dmsdpService.unRegisterDMSDPListener(businessId,
                                dmsdpListenerTransport);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "unRegisterDMSDPListener ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "unRegisterDMSDPListener DMSDPService is null, " +
                    "createInstance ERROR");
            return -2;
        }
    }

    /**
     * The function for starting discovering distributed devices that support
     * specified capabilities.
     * 
     * @param businessId
     *            An id for discover listener.
     * 
     * @param protocol
     *            specification of discovery protocols.
     * 
     * @param deviceType
     *            distributed devices that can be discovered.
     * 
     * @param serviceType
     *            services of a distributed device.
     * 
     * @param listener
     *            discover states listener.
     * 
     * @return result
     *            the service result, -2 on invalid state or parameter,
     *            -3 on remote error
     */
    public int startDiscover(int businessId, int protocol, int deviceType,
            int serviceType, DiscoverListener listener) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "startDiscover start");
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter
                        .getDMSDPService();
                if (dmsdpService != null) {
                    Looper looper = DMSDPAdapter.mDMSDPAdapter.getLooper();
                    if (looper != null) {
                        // Accepted ranges, all inclusive: protocol 1..255, deviceType 0..31,
                        // serviceType 0..63. Anything outside gives -2.
                        if (protocol < 1 || protocol > 255) {
                            HwLog.e(TAG, "startDiscover protocol is not valid");
                            return -2;
                        }

                        if (deviceType < 0 || deviceType > 31) {
                            HwLog.e(TAG, "startDiscover device filter is not valid");
                            return -2;
                        }

                        if (serviceType < 0 || serviceType > 63) {
                            HwLog.e(TAG, "startDiscover service filter is not valid");
                            return -2;
                        }

                        // The range checks come before this lookup, so a rejected call adds no map
                        // entry. They run only after the service and looper checks, so with no
                        // service the result is -2 whatever the arguments.
                        DiscoverListenerTransport listenerTransport = mDiscoverListenerTransportMap
                                .get(listener);
                        if (listenerTransport == null) {
                            listenerTransport = new DiscoverListenerTransport(listener, looper);
                            mDiscoverListenerTransportMap.put(listener, listenerTransport);
                        }
                        try {
                            return dmsdpService.startDiscover(businessId, protocol,
                                    deviceType, serviceType, listenerTransport);
                        } catch (RemoteException e) {
                            HwLog.e(TAG, "startDiscover ERROR:" + e.getLocalizedMessage());
                            return -3;
                        }
                    }
                }
            }
            HwLog.e(TAG, "startDiscover DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    /**
     * The function for stopping discovering distributed devices that support
     * the specified capabilities.
     * 
     * @param businessId
     *            An id of discover listener.
     * 
     * @param protocol
     *            specification of discovery protocols.
     * 
     * @param listener
     *            discover states listener.
     * 
     * @return result
     *            the service result, -2 on invalid state or parameter,
     *            -3 on remote error, -4 if the listener was not registered
     */
    public int stopDiscover(int businessId, int protocol, DiscoverListener listener) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "stopDiscover start");
            if (DMSDPAdapter.mDMSDPAdapter == null) {
                HwLog.e(TAG, "stopDiscover DMSDPService is null, createInstance ERROR");
                return -2;
            }
            IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "stopDiscover DMSDPService is null, createInstance ERROR");
                return -2;
            }

            // Only protocol is checked here, with the same 1..255 range as startDiscover. No
            // looper is needed.
            if (protocol < 1 || protocol > 255) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }
            DiscoverListenerTransport listenerTransport = mDiscoverListenerTransportMap
                    .get(listener);
            // A listener never passed to startDiscover, or already stopped, gives -4.
            if (listenerTransport == null) {
                HwLog.d(TAG, "DiscoverListener was not register");
                return -4;
            }

            try {
                // Removed before the remote call, so a RemoteException still leaves the listener
                // stopped locally.
                mDiscoverListenerTransportMap.remove(listener);
                return dmsdpService.stopDiscover(businessId, protocol,
                        listenerTransport);
            } catch (RemoteException e) {
                HwLog.e(TAG, "stopDiscover ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * The function used to start the device scanning .
     * 
     * @param businessId
     *            An id of discover listener.
     * @param protocol
     *            specification of discovery protocols
     * 
     * @return result
     *            the service result, -2 on invalid state or parameter,
     *            -3 on remote error
     */
    public int startScan(int businessId, int protocol) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "startScan start");
            if (DMSDPAdapter.mDMSDPAdapter == null) {
                HwLog.e(TAG, "startScan DMSDPService is null, createInstance ERROR");
                return -2;
            }
            IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "startScan DMSDPService is null, createInstance ERROR");
                return -2;
            }

            // Same protocol range as startDiscover, 1..255 inclusive.
            if (protocol < 1 || protocol > 255) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }

            try {
                return dmsdpService.startScan(businessId, protocol);
            } catch (RemoteException e) {
                HwLog.e(TAG, "startScan ERROR:" + e.getLocalizedMessage());
                return -3;
            }

        }
    }

    /**
     * The function used to stop the device scanning .
     * 
     * @param businessId
     *            An id of discover listener.
     * @param protocol
     *            specification of discovery protocols
     * 
     * @return result
     *            the service result, -2 on invalid state or parameter,
     *            -3 on remote error
     */
    public int stopScan(int businessId, int protocol) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "stopScan start");
            if (DMSDPAdapter.mDMSDPAdapter == null) {
                HwLog.e(TAG, "stopScan DMSDPService is null, createInstance ERROR");
                return -2;
            }
            IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "stopScan DMSDPService is null, createInstance ERROR");
                return -2;
            }

            if (protocol < 1 || protocol > 255) {
                HwLog.e(TAG, "startDiscover protocol is not valid");
                return -2;
            }

            try {
                return dmsdpService.stopScan(businessId, protocol);
            } catch (RemoteException e) {
                HwLog.e(TAG, "stopScan ERROR:" + e.getLocalizedMessage());
                return -3;
            }

        }
    }

    /**
     * Initiates a connection with the specified device.
     * 
     * @param businessId
     *            An id of discover listener.
     * 
     * @param channelType
     *            channel of communication.
     * 
     * @param dmsdpDevice
     *            A distributed device.
     * 
     * @param connectParam
     *            connection or communication parameters.
     * 
     * @return result
     *            the service result, -2 on invalid state, -3 on remote error
     */
    public int connectDevice(int businessId, int channelType,
            DMSDPDevice dmsdpDevice, Map<String, Object> connectParam) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "connectDevice start.");
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    try {
                        return dmsdpService.connectDevice(businessId, channelType,
                                dmsdpDevice, connectParam);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "connectDevice ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "connectDevice DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    /**
     * Closes the connection with the specified device.
     * 
     * @param businessId
     *            An id of discover listener.
     * 
     * @param channelType
     *            channel of communication.
     * 
     * @param dmsdpDevice
     *            A distributed device.
     * 
     * @return result
     *            the service result, -2 on invalid state, -3 on remote error
     */
    public int disconnectDevice(int businessId, int channelType,
            DMSDPDevice dmsdpDevice) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "disconnectDevice start");
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    try {
                        return dmsdpService.disconnectDevice(businessId,
                                channelType, dmsdpDevice);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "disconnectDevice ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "disconnectDevice DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    /**
     * Requests service from the distributed remote device.
     * 
     * @param businessId
     *            An id of discover listener.
     * 
     * @param remoteDevice
     *            A remote distributed device.
     * 
     * @param remoteServiceType
     *            services of a remote distributed device.
     * 
     * @return result
     *            the service result, -2 on invalid state or parameter,
     *            -3 on remote error
     */
    public int requestDeviceService(int businessId, DMSDPDevice remoteDevice,
            int remoteServiceType) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "requestDeviceService start");
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    // remoteServiceType is accepted in 1..524287 inclusive, so 0 and negatives are
                    // rejected.
                    if (remoteServiceType < 1 || remoteServiceType > 524287) {
                        HwLog.e(TAG, "startDiscover protocol is not valid");
                        return -2;
                    }
                    try {
                        return dmsdpService.requestDeviceService(businessId, remoteDevice,
                                remoteServiceType);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "requestDeviceService ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "requestDeviceService DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    /**
     * Starts a service of the distributed remote device.
     * 
     * @param businessId
     *            An id of discover listener.
     * 
     * @param dmsdpDeviceService
     *            Services of a distributed device.
     * 
     * @param serviceType
     *            service to be started.
     * 
     * @param deviceServiceParam
     *            configuration parameters for starting a service.
     * 
     * @return result
     *            the service result, -2 on invalid state, -3 on remote error
     */
    public int startDeviceService(int businessId,
            DMSDPDeviceService dmsdpDeviceService, int serviceType,
            Map<String, Object> deviceServiceParam) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "startDeviceService start");
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    try {
                        return dmsdpService.startDeviceService(businessId, dmsdpDeviceService,
                                serviceType, deviceServiceParam);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "startDeviceService ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "startDeviceService DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    /**
     * Stops a service of the distributed remote device.
     * 
     * @param businessId
     *            An id of discover listener.
     * 
     * @param dmsdpDeviceService
     *            Services of a distributed device.
     * 
     * @param serviceType
     *            service to be stopped.
     * 
     * @return result
     *            the service result, -2 on invalid state, -3 on remote error
     */
    public int stopDeviceService(int businessId, DMSDPDeviceService dmsdpDeviceService,
            int serviceType) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "stopDeviceService start");
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    try {
                        return dmsdpService.stopDeviceService(businessId,
                                dmsdpDeviceService, serviceType);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "stopDeviceService ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "stopDeviceService DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    /**
     * Updates a device service parameters.
     * 
     * @param businessId
     *            An id of discover listener.
     * 
     * @param dmsdpDeviceService
     *            Services of a distributed device.
     * 
     * @param action
     *            action to perform.
     * 
     * @param deviceServiceParam
     *            configuration parameters for updating a service.
     * 
     * @return result
     *            the service result, -2 on invalid state, -3 on remote error
     */
    public int updateDeviceService(int businessId,
                                   DMSDPDeviceService dmsdpDeviceService,
                                   int action,
                                   Map<String, Object> deviceServiceParam) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "updateDeviceService");
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    try {
                        return dmsdpService.updateDeviceService(businessId,
                                dmsdpDeviceService,
                                action,
                                deviceServiceParam);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "updateDeviceService ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "updateDeviceService DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    /**
     * Register listener to listen for received remote distributed device data.
     * 
     * @param businessId
     *            An id of discover listener.
     * 
     * @param remoteDevice
     *            Indicates which distributed device is registered.
     * 
     * @param service
     *            Indicates which distributed device service is registered.
     * 
     * @param dataListener
     *            A data listener.
     * 
     * @return result
     *            the service result, -2 on invalid state or parameter,
     *            -3 on remote error
     */
    public int registerDataListener(int businessId, DMSDPDevice remoteDevice,
            int service, DataListener dataListener) {
        synchronized (DMSDP_LOCK) {
            if (dataListener == null) {
                HwLog.e(TAG, "registerDataListener listener null");
                return -2;
            }
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    Looper looper = DMSDPAdapter.mDMSDPAdapter.getLooper();
                    if (looper != null) {
                        DataListenerTransport dataListenerTransport =
                                mDataListenerTransportMap.get(dataListener);
                        if (dataListenerTransport == null) {
                            dataListenerTransport = new DataListenerTransport(dataListener, looper);
                            mDataListenerTransportMap.put(dataListener, dataListenerTransport);
                        }
                        try {
                            return dmsdpService.registerDataListener(businessId, remoteDevice, service,
                                    dataListenerTransport);
                        } catch (RemoteException e) {
                            HwLog.e(TAG, "registerDMSDPListener ERROR:" + e.getLocalizedMessage());
                            return -3;
                        }
                    }
                }
            }
            HwLog.e(TAG, "registerDataListener DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    /**
     * Unregister listener to receive remote distributed device data.
     * 
     * @param businessId
     *            An id of discover listener.
     * 
     * @param remoteDevice
     *            Indicates which distributed device is unregistered.
     * 
     * @param service
     *            Indicates which distributed device service is unregistered.
     * 
     * @return result
     *            the service result, -2 on invalid state, -3 on remote error
     */
    public int unRegisterDataListener(int businessId, DMSDPDevice remoteDevice,
            int service) {
        // Takes no listener and leaves mDataListenerTransportMap untouched. A later
        // registerDataListener with the same listener reuses its old transport.
        synchronized (DMSDP_LOCK) {
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    try {
                        return dmsdpService.unRegisterDataListener(businessId,
                                remoteDevice, service);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "unRegisterDMSDPListener ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "unRegisterDMSDPListener DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    /**
     * Sends raw data of the given type to the remote device through the service.
     */
    public int sendData(int businessId, DMSDPDevice remoteDevice, int dataType, byte[] data) {
        synchronized (DMSDP_LOCK) {
            HwLog.d(TAG, "sendData");
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    try {
                        return dmsdpService.sendData(businessId, remoteDevice, dataType, data);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "sendData ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "sendData DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    /**
     * Sends key code and action as key event data.
     * 
     * @param keyCode
     *          The Key code
     * @param action
     *          The button action
     * 
     * @return result
     *          the service result, -2 on invalid state or parameter,
     *          -3 on remote error
     */
    public int sendKeyEvent(int businessId, int keyCode, int action) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "sendKeyEvent start");

            // The action is checked first, so an out-of-range action gives -2 even with no service
            // connected. Only 0, 1 and 2 pass.
            if (action < KEY_ACTION_MIN || action > KEY_ACTION_MAX) {
                HwLog.e(TAG, "sendKeyEvent invalid action: " + action);
                return -2;
            }

            if (DMSDPAdapter.mDMSDPAdapter == null) {
                HwLog.e(TAG, "sendKeyEvent DMSDPAdapter or DMSDPService is null");
                return -2;
            }
            IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "sendKeyEvent DMSDPAdapter or DMSDPService is null");
                return -2;
            }
            try {
                byte[] keyCodeArray = Util.intToByteArray(keyCode);
                byte[] actionArray = Util.intToByteArray(action);
                // key code bytes followed by action bytes
                byte[] mergeArray = new byte[keyCodeArray.length + actionArray.length];
                System.arraycopy(keyCodeArray, 0, mergeArray, 0, keyCodeArray.length);
                // The action bytes start at offset keyCodeArray.length. For example, if each
                // conversion yields 4 bytes, keyCode fills bytes 0-3 and action fills bytes 4-7 of
                // an 8-byte array.
                System.arraycopy(actionArray, 0, mergeArray, keyCodeArray.length,
                        actionArray.length);
                // Sent through the generic sendData with no device and data type 3. sendHotWord
                // uses type 2, and the HiSight methods use types 4 and 5 on the same call.
                return dmsdpService.sendData(businessId, null, 3,
                        mergeArray);
            } catch (RemoteException e) {
                HwLog.e(TAG, "sendKeyEvent ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Sends the voice hot word.
     * 
     * @param hotWordStr
     *          The hot word to be sent
     * 
     * @return result
     *          the service result, -2 on invalid state or parameter,
     *          -3 on remote error
     */
    public int sendHotWord(int businessId, String hotWordStr) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "sendHotWord start");

            // Both null and "" are rejected, and this happens before the state checks.
            if (TextUtils.isEmpty(hotWordStr)) {
                HwLog.e(TAG, "sendHotWord hotWordStr is null or empty");
                return -2;
            }

            if (DMSDPAdapter.mDMSDPAdapter == null) {
                HwLog.e(TAG, "sendHotWord DMSDPAdapter or DMSDPService is null");
                return -2;
            }
            IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "sendHotWord DMSDPAdapter or DMSDPService is null");
                return -2;
            }
            try {
                // getBytes() uses the platform default charset, which is UTF-8 on Android. For
                // example, "hi" becomes 2 bytes.
                return dmsdpService.sendData(businessId,
                        null,
                        2,
                        hotWordStr.getBytes());
            } catch (RemoteException e) {
                HwLog.e(TAG, "sendHotWord ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * The function for setting local information about which services the
     * device can provides and requires.
     * 
     * @param businessId
     *            An id of discover listener.
     * 
     * @param deviceInfo
     *            A local machine device.
     * 
     * @return result
     *            the service result, -2 on invalid state or parameter,
     *            -3 on remote error
     */
    public int setDeviceInfo(int businessId, DeviceInfo deviceInfo) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "setDeviceInfo start");

            // A null deviceInfo is rejected before the state checks.
            if (deviceInfo == null) {
                HwLog.d(TAG, "setDeviceInfo: deviceInfo is null");
                return -2;
            }
            if (DMSDPAdapter.mDMSDPAdapter == null) {
                HwLog.e(TAG, "setDeviceInfo DMSDPService is null, createInstance ERROR");
                return -2;
            }
            IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "setDeviceInfo DMSDPService is null, createInstance ERROR");
                return -2;
            }

            try {
                return dmsdpService.setDeviceInfo(businessId, deviceInfo);
            } catch (RemoteException e) {
                HwLog.e(TAG, "collectDeviceInfo ERROR:" + e.getLocalizedMessage());
                return -3;
            }
        }
    }

    /**
     * Gets trusted devices records.
     * 
     * @param businessId
     *              businessId for trusted devices query.
     * @param list
     *              list for result.
     * 
     * @return result
     *              the service result, -2 on invalid state or parameter,
     *              -3 on remote error
     */
    public int getTrustDeviceList(int businessId, List<DMSDPDevice> list) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "getTrustDeviceList start");
            if (mDMSDPAdapter == null) {
                HwLog.e(TAG, "getTrustDeviceList mDMSDPAdapter is null");
                return -2;
            }

            IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "getTrustDeviceList dmsdpService is null");
                return -2;
            }

            // The list is checked only after the state checks, so with no service the -2 comes
            // from the state check.
            if (list == null) {
                HwLog.e(TAG, "getTrustDeviceList devices is null");
                return -2;
            }
            try {
                return dmsdpService.getTrustDeviceList(businessId, list);
            } catch (RemoteException e) {
                HwLog.e(TAG, "getTrustDeviceList failed");
                return -3;
            }
        }
    }

    /**
     * Delete specified trusted device.
     * 
     * @param businessId
     *              businessId for trust record deletion.
     * @param deviceId
     *              device id to be delete.
     * 
     * @return result
     *              the service result, -2 on invalid state or parameter,
     *              -3 on remote error
     */
    public int deleteTrustDevice(int businessId, String deviceId) {
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "deleteTrustDevice start");
            if (mDMSDPAdapter == null) {
                HwLog.e(TAG, "deleteTrustDevice mDMSDPAdapter is null");
                return -2;
            }

            IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "deleteTrustDevice dmsdpService is null");
                return -2;
            }

            // TextUtils.isEmpty rejects both null and "".
            if (TextUtils.isEmpty(deviceId)) {
                HwLog.e(TAG, "deleteTrustDevice deviceId is empty");
                return -2;
            }
            try {
                return dmsdpService.deleteTrustDevice(businessId, deviceId);
            } catch (RemoteException e) {
                HwLog.e(TAG, "deleteTrustDevice failed");
                return -3;
            }
        }
    }

    /**
     * Set file transport channel callback.
     * 
     * @param businessId
     *              businessId for file transport callback register.
     * @param callback
     *              callback for file transport.
     * 
     * @return none.
     */
    public void setSecureFileListener(int businessId, ISecureFileListener callback) {
        // Returns nothing, so a missing service or RemoteException is only logged. The callback is
        // passed on without a null check.
        synchronized (DMSDP_LOCK) {
            HwLog.i(TAG, "setSecureFileListener start");
            if (mDMSDPAdapter == null) {
                HwLog.e(TAG, "setSecureFileListener mDMSDPAdapter is null");
                return;
            }

            IDMSDPAdapter dmsdpService = mDMSDPAdapter.getDMSDPService();
            if (dmsdpService == null) {
                HwLog.e(TAG, "setSecureFileListener dmsdpService is null");
                return;
            }

            try {
                dmsdpService.setSecureFileListener(businessId, callback);
            } catch (RemoteException e) {
                HwLog.e(TAG, "setSecureFileListener failed");
            }
        }
    }

    /**
     * Sends touchscreen motion event to Hisight service.
     * 
     * @param event
     *          The motion event
     * 
     * @return result
     *          the service result, -1 on error
     */
    public static int sendHiSightMotionEvent(MotionEvent event) {
        // Static and not synchronized on DMSDP_LOCK. It reads the static service field directly,
        // so it works without an adapter reference. Errors give -1 rather than -2 or -3, and
        // businessId is fixed at 1.
        HwLog.d(TAG, "sendMotionEvent start");
        // Read once, as a disconnect on another thread may clear the field at any time.
        IDMSDPAdapter dmsdpService = mDMSDPService;
        if (event == null || dmsdpService == null) {
            HwLog.e(TAG, "sendMotionEvent event but DMSDPService is null");
            return -1;
        }
        try {
            // The event is flattened by Util.parcelableToByteArray and sent as data type 4 with no
            // device.
            byte[] eventArray = Util.parcelableToByteArray(event);
            return dmsdpService.sendData(1,
                    null,
                    4,
                    eventArray);
        } catch (RemoteException e) {
            HwLog.e(TAG, "error in sendMotionEvent: " + e.getLocalizedMessage());
            return -1;
        }
    }

    /**
     * Sends Key event to Hisight service.
     * 
     * @param event
     *          The Key event
     * 
     * @return result
     *          the service result, -1 on error
     */
    public static int sendHiSightKeyEvent(KeyEvent event) {
        // Same pattern as sendHiSightMotionEvent, sent as data type 5: no lock, businessId 1, -1
        // on error.
        HwLog.d(TAG, "sendKeyEvent start");
        IDMSDPAdapter dmsdpService = mDMSDPService;
        if (event == null || dmsdpService == null) {
            HwLog.e(TAG, "sendKeyEvent event or DMSDPService is null");
            return -1;
        }
        try {
            byte[] eventArray = Util.parcelableToByteArray(event);
            return dmsdpService.sendData(1,
                    null,
                    5,
                    eventArray);
        } catch (RemoteException e) {
            HwLog.e(TAG, "error in sendKeyEvent: " + e.getLocalizedMessage());
            return -1;
        }
    }

    /**
     * Exposes the lock that guards the static binding state, so other classes can synchronise with
     * bind, unbind and the adapter calls.
     */
    public static final Object getDMSDPLock() {
        return DMSDP_LOCK;
    }

    /**
     * Not synchronized. It reads the static adapter rather than this instance, and failures are
     * only logged.
     */
    public void reportData(Map requestMap) {
        // Read once, as an unbind or disconnect on another thread may clear the field at any time.
        DMSDPAdapter adapter = mDMSDPAdapter;
        if ((requestMap == null) || (adapter == null)) {
            HwLog.e(TAG, "params or adapter is null");
            return;
        }
        IDMSDPAdapter dmsdpService = adapter.getDMSDPService();
        if (dmsdpService == null) {
            HwLog.e(TAG, "service error");
            return;
        }
        try {
            dmsdpService.reportData(requestMap);
        } catch (RemoteException e) {
            HwLog.e(TAG, "connectDevice ERROR:" + e.getLocalizedMessage());
        }
    }


    public int registerDmsdpCarAudioListener(int businessId,
                                             DMSDPCarAudioListener carAudioListener) {
        synchronized (DMSDP_LOCK) {
            if (carAudioListener == null) {
                HwLog.e(TAG, "registerDmsdpCarAudioListener listener null");
                return -2;
            }

            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    DMSDPCarAudioListenerTransport
                            carAudioListenerTransport =
                            mDmsdpCarAudioListenerTransportMap.get(carAudioListener);
                    if (carAudioListenerTransport == null) {
                        // This transport is built without a looper, so unlike the other register
                        // methods this one does not depend on the HandlerThread.
                        carAudioListenerTransport =
                                new DMSDPCarAudioListenerTransport(carAudioListener);
                        mDmsdpCarAudioListenerTransportMap.put(carAudioListener,
                                carAudioListenerTransport);
                    }
                    try {
                        return dmsdpService.registerDmsdpCarAudioListener(businessId,
                                carAudioListenerTransport);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "registerDmsdpCarAudioListener ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "registerDmsdpCarAudioListener DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }

    public int unRegisterDmsdpCarAudioListener(int businessId,
                                               DMSDPCarAudioListener carAudioListener) {
        synchronized (DMSDP_LOCK) {
            if (carAudioListener == null) {
                HwLog.e(TAG, "unRegisterDmsdpCarAudioListener listener null");
                return -2;
            }
            if (DMSDPAdapter.mDMSDPAdapter != null) {
                IDMSDPAdapter dmsdpService = DMSDPAdapter.mDMSDPAdapter.getDMSDPService();
                if (dmsdpService != null) {
                    DMSDPCarAudioListenerTransport carAudioListenerTransport =
                            mDmsdpCarAudioListenerTransportMap
                                    .get(carAudioListener);
                    // A listener not registered through this adapter gives -4 without contacting
                    // the service.
                    if (carAudioListenerTransport == null) {
                        HwLog.d(TAG, "DMSDPCarAudioListenerTransport was not register");
                        return -4;
                    }
                    try {
                        // Removed before the remote call, so a RemoteException still leaves the
                        // listener unregistered locally.
                        mDmsdpCarAudioListenerTransportMap.remove(carAudioListener);
                        return dmsdpService.unRegisterDmsdpCarAudioListener(businessId,
                                carAudioListenerTransport);
                    } catch (RemoteException e) {
                        HwLog.e(TAG, "unRegisterDmsdpCarAudioListener ERROR:" + e.getLocalizedMessage());
                        return -3;
                    }
                }
            }
            HwLog.e(TAG, "unRegisterDmsdpCarAudioListener DMSDPService is null, createInstance ERROR");
            return -2;
        }
    }
}
