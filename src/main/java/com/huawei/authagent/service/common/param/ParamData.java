package com.huawei.authagent.service.common.param;

/**
 * Version fields read from hicar_param.json.
 */
public class ParamData {
    private String mSdkVersion;
    private String mVersionTime;

    public String getSdkVersion() {
        return mSdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        mSdkVersion = sdkVersion;
    }

    public String getVersionTime() {
        return mVersionTime;
    }

    public void setVersionTime(String versionTime) {
        mVersionTime = versionTime;
    }

    /**
     * The SDK version and its time joined by "_", as the "A_0" fallback of ParamHandler has it.
     */
    public String getVersionInfo() {
        return mSdkVersion + "_" + mVersionTime;
    }
}
