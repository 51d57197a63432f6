/*
 * STAND-IN, not the real thing: the HiView event-reporting library, which cannot be had here.
 * Plain: it has nothing to release.
 */
package com.huawei.hiview;

public final class HiView {
    private HiView() {
    }

    public static void onDestroy() {
    }
}
