/*
 * STAND-IN, not the real thing: the device-service app (package com.huawei.dmsdpdevice) that links
 * the car with phones and commands them cannot be had here. This plain Service only keeps what the
 * SDK hands it, records each call, answers 0, and offers calls with which a run or a test plays
 * the phone: they fire device changes, service changes, found devices, data and the audio
 * question through the transports the SDK registered.
 */
package com.huawei.dmsdpdevice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.IDMSDPCarAudioListener;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.dmsdpsdk.ISecureFileListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each binder method stores its argument in a public field or collection, then goes through
 * record, which appends the call's name and arguments to calls and gives 0, so a test reads the
 * effect from the fields and from lastCall. The listener lists skip a listener they already hold,
 * while data listeners are keyed by the remote device's id, so a second registration for one
 * device replaces the first. The firing methods loop over a copy of each list, so a listener may
 * unregister inside its callback. askAudioAttributes asks every audio listener in turn and returns
 * the last one's answer.
 */
public class DMSDPService extends Service {
    private static final int SUCCESS = 0;

    /** What hasInit answers. */
    public boolean initialized = true;
    /** Every call the SDK made, as its name followed by its arguments. */
    public final List<List<Object>> calls = new ArrayList<>();
    public final List<IDMSDPListener> dmsdpListeners = new ArrayList<>();
    public final List<IDiscoverListener> discoverListeners = new ArrayList<>();
    public final Map<String, IDataListener> dataListeners = new HashMap<>();
    public final List<IDMSDPCarAudioListener> carAudioListeners = new ArrayList<>();
    /** Started device services by service type, with their parameters. */
    public final Map<Integer, Map> startedServices = new HashMap<>();
    public final List<DMSDPDevice> trustDevices = new ArrayList<>();
    public DeviceInfo deviceInfo;
    public ISecureFileListener secureFileListener;

    private final IDMSDPAdapter.Stub mBinder = new IDMSDPAdapter.Stub() {
        @Override
        public boolean hasInit() {
            return initialized;
        }

        @Override
        public int registerDMSDPListener(int businessId, IDMSDPListener listener) {
            if (!dmsdpListeners.contains(listener)) {
                dmsdpListeners.add(listener);
            }
            return record("registerDMSDPListener", businessId, listener);
        }

        @Override
        public int unRegisterDMSDPListener(int businessId, IDMSDPListener listener) {
            dmsdpListeners.remove(listener);
            return record("unRegisterDMSDPListener", businessId, listener);
        }

        @Override
        public int startDiscover(int businessId, int protocol, int deviceType, int serviceType,
                IDiscoverListener listener) {
            if (!discoverListeners.contains(listener)) {
                discoverListeners.add(listener);
            }
            return record("startDiscover", businessId, protocol, deviceType, serviceType, listener);
        }

        @Override
        public int stopDiscover(int businessId, int protocol, IDiscoverListener listener) {
            discoverListeners.remove(listener);
            return record("stopDiscover", businessId, protocol, listener);
        }

        @Override
        public int startScan(int businessId, int protocol) {
            return record("startScan", businessId, protocol);
        }

        @Override
        public int stopScan(int businessId, int protocol) {
            return record("stopScan", businessId, protocol);
        }

        @Override
        public int connectDevice(int businessId, int channelType, DMSDPDevice device, Map connectParam) {
            return record("connectDevice", businessId, channelType, device, connectParam);
        }

        @Override
        public int disconnectDevice(int businessId, int channelType, DMSDPDevice device) {
            return record("disconnectDevice", businessId, channelType, device);
        }

        @Override
        public int requestDeviceService(int businessId, DMSDPDevice remoteDevice, int remoteServiceType) {
            return record("requestDeviceService", businessId, remoteDevice, remoteServiceType);
        }

        @Override
        public int startDeviceService(int businessId, DMSDPDeviceService deviceService, int serviceType,
                Map deviceServiceParam) {
            startedServices.put(serviceType, deviceServiceParam);
            return record("startDeviceService", businessId, deviceService, serviceType, deviceServiceParam);
        }

        @Override
        public int stopDeviceService(int businessId, DMSDPDeviceService deviceService, int serviceType) {
            startedServices.remove(serviceType);
            return record("stopDeviceService", businessId, deviceService, serviceType);
        }

        @Override
        public int updateDeviceService(int businessId, DMSDPDeviceService deviceService, int action,
                Map deviceServiceParam) {
            return record("updateDeviceService", businessId, deviceService, action, deviceServiceParam);
        }

        @Override
        public int registerDataListener(int businessId, DMSDPDevice remoteDevice, int service,
                IDataListener listener) {
            dataListeners.put(remoteDevice.getDeviceId(), listener);
            return record("registerDataListener", businessId, remoteDevice, service, listener);
        }

        @Override
        public int unRegisterDataListener(int businessId, DMSDPDevice remoteDevice, int service) {
            dataListeners.remove(remoteDevice.getDeviceId());
            return record("unRegisterDataListener", businessId, remoteDevice, service);
        }

        @Override
        public int sendData(int businessId, DMSDPDevice remoteDevice, int dataType, byte[] data) {
            return record("sendData", businessId, remoteDevice, dataType, data);
        }

        @Override
        public int setDeviceInfo(int businessId, DeviceInfo info) {
            deviceInfo = info;
            return record("setDeviceInfo", businessId, info);
        }

        @Override
        public int getTrustDeviceList(int businessId, List<DMSDPDevice> list) {
            list.addAll(trustDevices);
            return record("getTrustDeviceList", businessId, list);
        }

        @Override
        public int deleteTrustDevice(int businessId, String deviceId) {
            trustDevices.removeIf(device -> device.getDeviceId().equals(deviceId));
            return record("deleteTrustDevice", businessId, deviceId);
        }

        @Override
        public void setSecureFileListener(int businessId, ISecureFileListener callback) {
            secureFileListener = callback;
            record("setSecureFileListener", businessId, callback);
        }

        @Override
        public void reportData(Map requestMap) {
            record("reportData", requestMap);
        }

        @Override
        public int registerDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener) {
            if (!carAudioListeners.contains(listener)) {
                carAudioListeners.add(listener);
            }
            return record("registerDmsdpCarAudioListener", businessId, listener);
        }

        @Override
        public int unRegisterDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener) {
            carAudioListeners.remove(listener);
            return record("unRegisterDmsdpCarAudioListener", businessId, listener);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private synchronized int record(Object... call) {
        calls.add(Arrays.asList(call));
        return SUCCESS;
    }

    /** The last call the SDK made, as its name followed by its arguments. */
    public synchronized List<Object> lastCall() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** The phone's device state changes, as the device service reports it. */
    public void deviceChange(DMSDPDevice device, int state, int reason) throws RemoteException {
        for (IDMSDPListener listener : new ArrayList<>(dmsdpListeners)) {
            listener.onDeviceChange(device, state, reason);
        }
    }

    /** A service of the phone changes state. */
    public void serviceChange(DMSDPDeviceService deviceService, int state) throws RemoteException {
        for (IDMSDPListener listener : new ArrayList<>(dmsdpListeners)) {
            listener.onDeviceServiceChange(deviceService, state);
        }
    }

    /** Discovery finds a phone. */
    public void deviceFound(DMSDPDevice device) throws RemoteException {
        for (IDiscoverListener listener : new ArrayList<>(discoverListeners)) {
            listener.onDeviceFound(device);
        }
    }

    /** The phone sends data to the car. */
    public void dataFromPhone(DMSDPDevice device, int dataType, byte[] data) throws RemoteException {
        IDataListener listener = dataListeners.get(device.getDeviceId());
        if (listener != null) {
            listener.onDataReceive(device, dataType, data);
        }
    }

    /** The phone's audio asks the car for its policy; null with no listener registered. */
    public CustomizedAudioAttributes askAudioAttributes(int[] usage, int[] contentType, int focusGain,
            Map<String, String> pkgName) throws RemoteException {
        CustomizedAudioAttributes result = null;
        for (IDMSDPCarAudioListener listener : new ArrayList<>(carAudioListeners)) {
            result = listener.getCustomizedAudioAttributes(usage, contentType, focusGain, pkgName);
        }
        return result;
    }
}
