package com.huawei.hicarsdk;

import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.DMSDPCarAudioListener;

import java.util.Map;

/**
 * 车机的音频接口
 */
public class CarAudioListener implements DMSDPCarAudioListener {
    /**
     * 获取音频策略属性
     *
     * @param usage 音频属性用法
     * @param contentType 音频属性内容类型
     * @param focusGain 音频焦点属性
     * @param pkgName 音频属性对应的应用名称
     * @return 音频策略属性
     */
    public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] usage, int[] contentType,
                                                                  int focusGain, Map<String, String> pkgName) {
        // Base implementation always returns null; a subclass overrides this to supply audio
        // policy attributes.
        return null;
    }
}
