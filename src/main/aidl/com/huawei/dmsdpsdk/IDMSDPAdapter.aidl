package com.huawei.dmsdpsdk;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.dmsdpsdk.IDMSDPCarAudioListener;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.ISecureFileListener;

/**
 * Binder interface of the device service (com.huawei.dmsdpdevice/.DMSDPService).
 */
interface IDMSDPAdapter {
    boolean hasInit();

    int registerDMSDPListener(int businessId, IDMSDPListener listener);

    int unRegisterDMSDPListener(int businessId, IDMSDPListener listener);

    int startDiscover(int businessId, int protocol, int deviceType, int serviceType, IDiscoverListener listener);

    int stopDiscover(int businessId, int protocol, IDiscoverListener listener);

    int startScan(int businessId, int protocol);

    int stopScan(int businessId, int protocol);

    int connectDevice(int businessId, int channelType, in DMSDPDevice device, in Map connectParam);

    int disconnectDevice(int businessId, int channelType, in DMSDPDevice device);

    int requestDeviceService(int businessId, in DMSDPDevice remoteDevice, int remoteServiceType);

    int startDeviceService(int businessId, in DMSDPDeviceService deviceService, int serviceType, in Map deviceServiceParam);

    int stopDeviceService(int businessId, in DMSDPDeviceService deviceService, int serviceType);

    int updateDeviceService(int businessId, in DMSDPDeviceService deviceService, int action, in Map deviceServiceParam);

    int registerDataListener(int businessId, in DMSDPDevice remoteDevice, int service, IDataListener listener);

    int unRegisterDataListener(int businessId, in DMSDPDevice remoteDevice, int service);

    int sendData(int businessId, in DMSDPDevice remoteDevice, int dataType, in byte[] data);

    int setDeviceInfo(int businessId, in DeviceInfo deviceInfo);

    int getTrustDeviceList(int businessId, out List<DMSDPDevice> list);

    int deleteTrustDevice(int businessId, String deviceId);

    void setSecureFileListener(int businessId, ISecureFileListener callback);

    void reportData(in Map requestMap);

    int registerDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener);

    int unRegisterDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener);
}
