/*
 * Keeps the trusted device list in memory and mirrors it to two secure files through the callback
 * methods: encrypted JSON in "deviceInfo" and its IV in "deviceExtra". initTrustDeviceList must
 * run first, because it creates the list that recordDevice and deleteDevice work on. It decrypts
 * the files, drops entries older than AGING_TIME and trims HiChainAuthControl's trust peers to the
 * stored ids. recordDevice and deleteDevice change the list and rewrite both files, asking
 * HiChainAuthControl to delete the peer of any device that leaves the list. Changes to the list
 * are made under the static LOCK.
 */
package com.huawei.authagent.service.common;

import android.text.TextUtils;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.common.crypto.KeystoreDecryptor;
import com.huawei.authagent.service.common.crypto.KeystoreEncryptor;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStorageAdapter {
    private static final String TAG = "DeviceStorageAdapter ";
    /**
     * This is 180 days in milliseconds (180 × 86,400,000 = 15,552,000,000). The int product
     * 15,552,000 fits, and the trailing L makes the last multiplication long, since the result
     * exceeds int range.
     */
    private static final long AGING_TIME = 180 * 24 * 60 * 60 * 1000L;
    private static final int BIGGER = 1;
    private static final int SMALLER = -1;
    /**
     * Serves both as the starting capacity and as the cap on stored devices: updateDeviceList
     * removes the entry at index 10 once the list grows past 10.
     */
    private static final int INIT_SIZE = 10;
    private static final Object LOCK = new Object();
    private static DeviceStorageAdapter sInstance;
    private ArrayList<DeviceInfo> mDeviceInfoList;
    /**
     * The device of the current link is set and read without LOCK. It is separate from the stored
     * list and is not serialized by convertBytesFromDeviceList.
     */
    private DeviceInfo mLinkDeviceInfo;

    public static synchronized DeviceStorageAdapter getInstance() {

        if (sInstance == null) {
            LogUtils.i(TAG, "init DeviceStorageAdapter.");
            sInstance = new DeviceStorageAdapter();
        }
        return sInstance;
    }

    /**
     * Get the trusted devices list.
     * return List<DeviceInfo> Device List.
     */
    public List<DeviceInfo> getTrustDeviceList() {
        synchronized (LOCK) {
            // Returns a copy taken under the lock, so callers can iterate it while another thread
            // records or deletes a device; null before initTrustDeviceList has run.
            return mDeviceInfoList == null ? null : new ArrayList<DeviceInfo>(mDeviceInfoList);
        }
    }

    /**
     * Clear the device connect status.
     */
    public void resetDeviceInfoStatus() {
        // The connected flag is not among the keys written by convertJsonFromDeviceInfo, so this
        // clears in-memory state only and the files are not rewritten.
        synchronized (LOCK) {
            if (CommonUtil.isListEmpty(mDeviceInfoList)) {
                LogUtils.i(TAG, "device list is empty.");
                return;
            }
            for (DeviceInfo info : mDeviceInfoList) {
                info.setConnected(false);
            }
        }
    }

    /**
     * Initial the trusted device list from file.
     */
    public void initTrustDeviceList() {
        // The list is replaced with an empty one before any read, so it is non-null and empty even
        // when the callbacks or files are missing. A repeated call discards devices held in
        // memory.
        synchronized (LOCK) {
            mDeviceInfoList = new ArrayList<DeviceInfo>(INIT_SIZE);
        }
        AuthCallbackMethods authCallbackMethods
                = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "initTrustDeviceList,authCallbackMethods is null.");
            return;
        }
        // Both the ciphertext and its IV must be present, matching saveDeviceListToFile, which
        // writes the IV to "deviceExtra" and the data to "deviceInfo".
        byte[] deviceRecords = authCallbackMethods.readSecureFile("deviceInfo");
        if (deviceRecords == null || deviceRecords.length == 0) {
            LogUtils.w(TAG, "deviceRecords is null or length is zero.");
            return;
        }
        byte[] deviceIvs = authCallbackMethods.readSecureFile("deviceExtra");
        if (deviceIvs == null || deviceIvs.length == 0) {
            LogUtils.w(TAG, "deviceIvs is null or length is zero.");
            return;
        }
        String jsonStr = KeystoreDecryptor.getInstance().decryptData(deviceRecords, deviceIvs);
        // When decryption yields an empty string, both files are deleted and the list stays empty,
        // so the next save starts from nothing.
        if (TextUtils.isEmpty(jsonStr)) {
            LogUtils.i(TAG, "removeSecureFile");
            authCallbackMethods.removeSecureFile("deviceInfo");
            authCallbackMethods.removeSecureFile("deviceExtra");
            return;
        }
        LogUtils.i(TAG, "iv length = " + deviceIvs.length + ", data length = " + jsonStr.length());
        // The files are rewritten only when aging dropped at least one entry, so expired devices
        // also leave storage.
        boolean isSaveFlag = agingTimeDevice(authCallbackMethods, jsonStr);
        if (isSaveFlag) {
            saveDeviceListToFile(authCallbackMethods);
        }
        // Runs after the list is rebuilt, so the peer cleanup compares against the devices
        // actually loaded; the early returns above skip it.
        removeHiChainExtraDeviceId();
    }

    /**
     * Parses the decrypted array and keeps a device only while saveTime + AGING_TIME is later than
     * now, asking HiChainAuthControl to delete the peer of each expired one. Returns true when any
     * device expired. Example: a device saved 200 days ago fails the check, since 200 > 180 days,
     * and is dropped. Entries missing a field come back null and are skipped without setting the
     * flag.
     */
    private boolean agingTimeDevice(AuthCallbackMethods authCallbackMethods, String jsonStr) {
        boolean isSaveFlag = false;
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            int length = jsonArray.length();
            JSONObject jsonObject;
            DeviceInfo deviceInfo;
            for (int i = 0; i < length; i++) {
                jsonObject = jsonArray.getJSONObject(i);
                deviceInfo = convertDeviceInfoByJson(jsonObject);
                if (deviceInfo != null) {
                    LogUtils.i(TAG, "device time = " + deviceInfo.getSaveTime()
                            + ", system time = " + System.currentTimeMillis());
                    if (deviceInfo.getSaveTime() + AGING_TIME > System.currentTimeMillis()) {
                        synchronized (LOCK) {
                            mDeviceInfoList.add(deviceInfo);
                        }
                    } else {
                        isSaveFlag = true;
                        // delete the aging time device from hichain
                        HiChainAuthControl.getInstance().deleteTrustPeer(deviceInfo.getDeviceId());
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed array deletes only the "deviceInfo" file. Devices added before the
            // failing element stay in the list, and the flag keeps its value.
            LogUtils.e(TAG, "getTrustDeviceList get json data exception and delete");
            authCallbackMethods.removeSecureFile("deviceInfo");
        }
        LogUtils.i(TAG, "list length = " + mDeviceInfoList.size());
        return isSaveFlag;
    }

    /**
     * Remove the extra device id from hichain.
     * To make the data from hichain and hicar be same.
     */
    public void removeHiChainExtraDeviceId() {
        LogUtils.i(TAG, "remove hichain extra device id");
        // Without car info there is no device id to look up trust peers under, so nothing is
        // deleted.
        CarInfo carInfo = CarInfoAdapter.getInstance().getCarInfo();
        if (carInfo == null) {
            return;
        }
        // get device list from hicar
        List<DeviceInfo> hicarDeviceInfoList = getTrustDeviceList();
        if (hicarDeviceInfoList == null) {
            return;
        }
        LogUtils.i(TAG, "hicar phone list length = " + hicarDeviceInfoList.size());
        // trans from device list to device id lists
        List<String> hiCarDeviceIdList = new ArrayList<String>(INIT_SIZE);
        for (DeviceInfo deviceInfo : hicarDeviceInfoList) {
            if (deviceInfo != null) {
                hiCarDeviceIdList.add(deviceInfo.getDeviceId());
            }
        }
        // get device id list from hichain
        List<String> hiChainDeviceIdList
                = HiChainAuthControl.getInstance().getTrustPeerLists(carInfo.getDeviceId());
        if (hiChainDeviceIdList == null) {
            return;
        }
        LogUtils.i(TAG, "hichain phone list length = " + hiChainDeviceIdList.size());
        // remove extra device id from hichain, including the connected device.
        for (String deviceId : hiChainDeviceIdList) {
            // Any peer id absent from the stored ids is deleted, so afterwards the peers listed
            // for the car are limited to stored devices.
            if (!hiCarDeviceIdList.contains(deviceId)) {
                HiChainAuthControl.getInstance().deleteTrustPeer(deviceId);
            }
        }
    }

    /**
     * Get device info.
     *
     * @return DeviceInfo remote device info.
     */
    public DeviceInfo getLinkDeviceInfo() {
        return mLinkDeviceInfo;
    }

    /**
     * Set device info.
     *
     * @param linkDeviceInfo remote device info.
     */
    public void setLinkDeviceInfo(DeviceInfo linkDeviceInfo) {
        LogUtils.i(TAG, "set device info.");
        mLinkDeviceInfo = linkDeviceInfo;
    }

    /**
     * All five keys are required: getString and getLong throw when a key is missing or cannot be
     * converted, and the whole entry is then dropped by returning null. The connected flag is not
     * read from the record.
     */
    private DeviceInfo convertDeviceInfoByJson(JSONObject jsonObject) {
        DeviceInfo deviceInfo = new DeviceInfo();
        try {
            deviceInfo.setDeviceId(jsonObject.getString("deviceId"));
            deviceInfo.setDeviceName(jsonObject.getString("deviceName"));
            deviceInfo.setDeviceMac(jsonObject.getString("deviceMac"));
            deviceInfo.setSaveTime(jsonObject.getLong("saveTime"));
            deviceInfo.setSummary(jsonObject.getString("summary"));
        } catch (JSONException e) {
            LogUtils.e(TAG, "convertDeviceInfoByJson get json data exception.");
            return null;
        }
        return deviceInfo;
    }

    /**
     * Delete install device from mDeviceInfoList
     *
     * @param deviceId wait delete device id
     */
    public boolean deleteDevice(String deviceId) {
        // Returns false without changes when the callbacks are missing, the id is empty, or no
        // stored device has exactly this id (case-sensitive). Otherwise the result is whether the
        // files were rewritten. mDeviceInfoList is iterated directly, so initTrustDeviceList must
        // have run first.
        AuthCallbackMethods authCallbackMethods
                = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "deleteDevice,authCallbackMethods is null.");
            return false;
        }
        if (TextUtils.isEmpty(deviceId)) {
            LogUtils.w(TAG, "wait device id is null");
            return false;
        }
        DeviceInfo waitDeviceInfo = null;
        synchronized (LOCK) {
            for (DeviceInfo deviceInfo : mDeviceInfoList) {
                if (deviceId.equals(deviceInfo.getDeviceId())) {
                    waitDeviceInfo = deviceInfo;
                    break;
                }
            }
        }
        if (waitDeviceInfo == null) {
            LogUtils.w(TAG, "deleteDevice is not exist.");
            return false;
        }
        synchronized (LOCK) {
            mDeviceInfoList.remove(waitDeviceInfo);
        }
        // delete the peer from hichain
        HiChainAuthControl.getInstance().deleteTrustPeer(waitDeviceInfo.getDeviceId());
        return saveDeviceListToFile(authCallbackMethods);
    }

    private byte[] convertBytesFromDeviceList() {

        // Serializes under LOCK, skipping null entries, in the list's current order, which
        // saveDeviceListToFile has just sorted newest first.
        JSONArray jsonArray = new JSONArray();
        synchronized (LOCK) {
            for (DeviceInfo deviceInfo : mDeviceInfoList) {
                if (deviceInfo != null) {
                    JSONObject jsonObject = convertJsonFromDeviceInfo(deviceInfo);
                    jsonArray.put(jsonObject);
                }
            }
        }
        return CommonUtil.stringToBytes(jsonArray.toString());
    }

    /**
     * Record the trusted devices list.
     * only keep the last 10 devices
     */
    private void updateDeviceList(DeviceInfo deviceInfo) {
        // Matches stored entries by MAC, ignoring case, and updates their connected flag, save
        // time and name in place, keeping their id and summary. The loop does not stop early, so
        // every matching entry is updated. The incoming device must carry a MAC, since it is
        // dereferenced in every comparison.
        LogUtils.i(TAG ,"Device update time: " + deviceInfo.getSaveTime());
        synchronized (LOCK) {
            if (CommonUtil.isListEmpty(mDeviceInfoList)) {
                mDeviceInfoList.add(deviceInfo);
            } else {
                boolean isHasExistedFlag = false;
                for (DeviceInfo device : mDeviceInfoList) {
                    if (deviceInfo.getDeviceMac().equalsIgnoreCase(device.getDeviceMac())) {
                        device.setConnected(deviceInfo.isConnected());
                        device.setSaveTime(deviceInfo.getSaveTime());
                        device.setDeviceName(deviceInfo.getDeviceName());
                        isHasExistedFlag = true;
                    }
                    LogUtils.i(TAG ,"Device info time: " + device.getSaveTime()
                            + " connect : " + device.isConnected());
                }
                if (!isHasExistedFlag) {
                    mDeviceInfoList.add(deviceInfo);
                }
            }
        }
        // Sorting newest first puts the oldest save time last, so the check below removes it.
        // Example: with 10 stored devices, a new MAC makes 11; after sorting, index 10 holds the
        // oldest entry, which is removed and whose peer is deleted. At most one entry is removed
        // per call, and each call adds at most one.
        sortDeviceList();
        synchronized (LOCK) {
            if (mDeviceInfoList.size() > INIT_SIZE) {
                DeviceInfo removeDevice = mDeviceInfoList.remove(INIT_SIZE);
                if (removeDevice == null) {
                    return;
                }
                // delete the oldest device from hichain if count is more than ten
                HiChainAuthControl.getInstance().deleteTrustPeer(removeDevice.getDeviceId());
            }
        }
    }

    /**
     * Record the trusted devices to device file.
     * only keep the last 10 devices
     * return boolean whether the device file was saved.
     */
    public boolean recordDevice(DeviceInfo deviceInfo) {
        // Returns false without touching the list when the callbacks or the device are missing.
        // Otherwise the list is updated in memory first, and the result reflects only whether the
        // files were written.
        AuthCallbackMethods authCallbackMethods
                = AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "recordDevice,authCallbackMethods is null.");
            return false;
        }
        if (deviceInfo == null) {
            LogUtils.w(TAG, "device info is null.");
            return false;
        }
        updateDeviceList(deviceInfo);
        return saveDeviceListToFile(authCallbackMethods);
    }

    /**
     * Scans the array for an entry whose deviceId exactly equals the device's id. A parse error on
     * any element ends the scan and returns false.
     */
    private boolean hasDeviceIdExisted(JSONArray jsonArray, DeviceInfo deviceInfo) {
        try {
            int length = jsonArray.length();
            JSONObject jsonObject;
            String deviceId;
            for (int i = 0; i < length; i++) {
                jsonObject = jsonArray.getJSONObject(i);
                deviceId = jsonObject.getString("deviceId");
                if (deviceId.equals(deviceInfo.getDeviceId())) {
                    return true;
                }
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, " get json data exception");
        }
        return false;
    }

    private void sortDeviceList() {
        synchronized (LOCK) {
            if (CommonUtil.isListEmpty(mDeviceInfoList)) {
                LogUtils.w(TAG, "mDeviceInfoList is empty");
                return;
            }
            // Long.compare with the arguments swapped gives descending save time, newest first;
            // for example, 100, 300 and 200 become 300, 200 and 100.
            Collections.sort(mDeviceInfoList, new Comparator<DeviceInfo>() {
                @Override
                public int compare(DeviceInfo t0, DeviceInfo t1) {
                    if (t0 != null && t1 != null) {
                        return Long.compare(t1.getSaveTime(), t0.getSaveTime());
                    }
                    return SMALLER;
                }
            });
        }
    }

    private JSONObject convertJsonFromDeviceInfo(DeviceInfo deviceInfo) {
        // Writes the same five keys that convertDeviceInfoByJson requires, so saved entries can be
        // read back; the connected flag is left out.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("deviceId", deviceInfo.getDeviceId());
            jsonData.put("deviceName", deviceInfo.getDeviceName());
            jsonData.put("deviceMac", deviceInfo.getDeviceMac());
            jsonData.put("saveTime", deviceInfo.getSaveTime());
            jsonData.put("summary", deviceInfo.getSummary());
        } catch (JSONException e) {
            LogUtils.e(TAG, "convertJsonFromDeviceInfo get json data exception.");
            return null;
        }
        return jsonData;
    }

    private boolean saveDeviceListToFile(AuthCallbackMethods authCallbackMethods) {
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "saveDeviceListToFile,authCallbackMethods is null.");
            return false;
        }
        // The list is sorted, serialized and encrypted in that order. The IV is fetched from the
        // encryptor after encrypt and stored beside the ciphertext, because initTrustDeviceList
        // passes both to decryptData. Both writes are attempted, and true requires both to
        // succeed.
        sortDeviceList();
        // Save device list to encryption data
        byte[] datas = convertBytesFromDeviceList();
        if (datas == null) {
            LogUtils.w(TAG, "data is null. ");
            return false;
        }
        byte[] encryptDatas = KeystoreEncryptor.getInstance()
                .encrypt(CommonUtil.bytesToString(datas));
        if (encryptDatas != null) {
            boolean writeIvRes = authCallbackMethods.writeSecureFile("deviceExtra",
                    KeystoreEncryptor.getInstance().getIv());
            boolean writeDataRes = authCallbackMethods.writeSecureFile("deviceInfo",
                    encryptDatas);
            LogUtils.i(TAG, "save iv res = " + writeIvRes + ",write data res = " + writeDataRes);
            return writeDataRes && writeIvRes;
        } else {
            // When encryption yields null, "deviceInfo" is overwritten with zero bytes, which
            // initTrustDeviceList treats as no stored devices; "deviceExtra" is left unchanged.
            return authCallbackMethods.writeSecureFile("deviceInfo", new byte[0]);
        }
    }
}
