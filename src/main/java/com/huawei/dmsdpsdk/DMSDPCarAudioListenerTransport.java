package com.huawei.dmsdpsdk;

import java.util.Map;

/**
 * Answers the device service's audio question synchronously on the calling binder thread: it has
 * no looper, since the service waits for the result.
 */
class DMSDPCarAudioListenerTransport extends IDMSDPCarAudioListener.Stub {
    private final DMSDPCarAudioListener mListener;

    DMSDPCarAudioListenerTransport(DMSDPCarAudioListener listener) {
        mListener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] usage, int[] contentType,
            int focusGain, Map pkgName) {
        return mListener.getCustomizedAudioAttributes(usage, contentType, focusGain, pkgName);
    }
}
