/*
 * Loads a JSON file from the app assets and keeps its version fields for later queries. initParam
 * reads the asset in 64-byte chunks, parses it, and parseParam copies sdkVersion and versionTime
 * from its "version" object into a ParamData. getVersionInfo then returns that data's version
 * text, or "A_0" when nothing was loaded or either field is empty.
 */
package com.huawei.authagent.service.common;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.authagent.service.common.param.ParamData;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamHandler {
    private static final String TAG = "ParamHandler ";
    private static final String PARAM_FILE = "hicar_param.json";
    private static final int RECEIVE_MAX_SIZE = 5120;
    private static final int BUFFER_SIZE = 64;
    private static ParamHandler sInstance;
    private ParamData mParamData;

    public static synchronized ParamHandler getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "init ParamHandler instance.");
            sInstance = new ParamHandler();
        }
        return sInstance;
    }

    /**
     * Init param related json.
     */
    public void initParam(Context context) {
        // A missing asset or malformed JSON leaves mParamData as it was, so before the first
        // successful load getVersionInfo keeps answering "A_0".
        String jsonStr = getJsonStrByFile(context);
        if (TextUtils.isEmpty(jsonStr)) {
            LogUtils.w(TAG, "param is empty.");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            parseParam(jsonObject);
        } catch (JSONException e) {
            LogUtils.e(TAG, "comes JSONException.");
        }
    }

    /**
     * Get version info.
     *
     * @return A string of version info.
     */
    public String getVersionInfo() {
        if (mParamData == null) {
            LogUtils.i(TAG, "param is null.");
            return "A_0";
        }
        if (TextUtils.isEmpty(mParamData.getSdkVersion())
                || TextUtils.isEmpty(mParamData.getVersionTime())) {
            LogUtils.i(TAG, "version info is not complete.");
            return "A_0";
        }
        return mParamData.getVersionInfo();
    }

    private String getJsonStrByFile(Context context) {
        InputStream is = null;
        byte[] datas = null;
        try {
            is = context.getAssets().open(PARAM_FILE);
            byte[] data = new byte[BUFFER_SIZE];
            int receiveDataSize;
            // read returns -1 at the end of the stream, which ends the loop. The first chunk is
            // merged onto an empty array because datas is still null, and the count of bytes
            // filled by this read is passed along with the reused buffer.
            while ((receiveDataSize = is.read(data)) >= 0) {
                if (datas != null && receiveDataSize > RECEIVE_MAX_SIZE) {
                    LogUtils.i(TAG, "param data size is too large : " + receiveDataSize);
                    return "";
                }
                if (datas != null && receiveDataSize <= RECEIVE_MAX_SIZE) {
                    datas = CommonUtil.byteMerger(datas, data, receiveDataSize);
                } else {
                    datas = CommonUtil.byteMerger(new byte[0], data, receiveDataSize);
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "init param io exception.");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, "close input stream io exception.");
                }
            }
        }
        // After an IOException, whatever was gathered so far, possibly nothing, is converted. The
        // stream is closed in the finally block either way.
        return CommonUtil.bytesToString(datas);
    }

    private void parseParam(JSONObject jsonObject) {
        // A new ParamData replaces the old one even when "version" is absent or not an object; its
        // fields are then never set. optString yields an empty string for a missing key, and
        // either case makes getVersionInfo answer "A_0".
        mParamData = new ParamData();
        Object obj = jsonObject.opt("version");
        if (obj instanceof JSONObject) {
            JSONObject version = (JSONObject) obj;
            mParamData.setSdkVersion(version.optString("sdkVersion"));
            mParamData.setVersionTime(version.optString("versionTime"));
        }
    }
}
