package com.huawei.authagent.service.utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Byte, text and list helpers; text is UTF-8.
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    /**
     * The bytes of first followed by the first secondLen bytes of second.
     */
    public static byte[] byteMerger(byte[] first, byte[] second, int secondLen) {
        byte[] merged = new byte[first.length + secondLen];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, secondLen);
        return merged;
    }

    /**
     * The UTF-8 text of the bytes; "" for null.
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
