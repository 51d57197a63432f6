/*
 * Holds the car's settings as plain mutable fields with no checks: the surface and video size
 * change through update methods, everything else through setters. DmsdpAdapter reads only the
 * surface and the video width and height, putting them into the display service's parameters when
 * projection starts or the config is updated. Fields left unset keep Java defaults: null, 0 or
 * false.
 */
package com.huawei.hicarsdk;

import android.view.Surface;

import java.util.Map;

/**
 * The car's configuration: the projection surface and video size, the screen, the connections it
 * supports, initial details and its hardware.
 */
public class CarConfig {
    /**
     * Null until updateSurface is called; DmsdpAdapter puts whatever is here into its parameter
     * map, null included.
     */
    private Surface mSurface;
    private int mVideoWidth;
    private int mVideoHeight;
    private float mScreenSize;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean mIsSupportWireless;
    private boolean mIsSupportUsb;
    /**
     * Stored and returned as the same map object, not a copy, so later changes the caller makes to
     * the map show up here.
     */
    private Map<String, String> mInitialConfig;
    private HardwareInfo mHardwareInfo;

    public Surface getSurface() {
        return mSurface;
    }

    public void updateSurface(Surface surface) {
        mSurface = surface;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public void updateVideoWidth(int videoWidth) {
        mVideoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void updateVideoHeight(int videoHeight) {
        mVideoHeight = videoHeight;
    }

    /**
     * The screen's diagonal in inches.
     */
    public float getScreenSize() {
        return mScreenSize;
    }

    public void setScreenSize(float screenSize) {
        mScreenSize = screenSize;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        mScreenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        mScreenHeight = screenHeight;
    }

    public boolean isSupportWireless() {
        return mIsSupportWireless;
    }

    public void setSupportWireless(boolean isSupportWireless) {
        mIsSupportWireless = isSupportWireless;
    }

    public boolean isSupportUsb() {
        return mIsSupportUsb;
    }

    public void setSupportUsb(boolean isSupportUsb) {
        mIsSupportUsb = isSupportUsb;
    }

    public Map<String, String> getInitialConfig() {
        return mInitialConfig;
    }

    public void setInitialConfig(Map<String, String> initialConfig) {
        mInitialConfig = initialConfig;
    }

    public HardwareInfo getHardwareInfo() {
        return mHardwareInfo;
    }

    public void setHardwareInfo(HardwareInfo hardwareInfo) {
        mHardwareInfo = hardwareInfo;
    }

    @Override
    public String toString() {
        // A null hardware info or map prints as "null" through string concatenation; video and
        // screen print as width x height, e.g. the demo car's screen as 1920x720.
        return "CarConfig{surface=" + mSurface + ", video=" + mVideoWidth + "x" + mVideoHeight
                + ", screenSize=" + mScreenSize + ", screen=" + mScreenWidth + "x" + mScreenHeight
                + ", wireless=" + mIsSupportWireless + ", usb=" + mIsSupportUsb
                + ", initialConfig=" + mInitialConfig + ", " + mHardwareInfo + "}";
    }
}
