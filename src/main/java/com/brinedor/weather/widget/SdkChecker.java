/*
 * Reports whether the running API level is at least 16, which must be kept equal to the manifest
 * value by hand.
 */
package com.brinedor.weather.widget;

import android.os.Build;

public class SdkChecker {
    /**
     * AndroidManifest.xml 的 minSdkVersion
     */
    public static final int MIN_SDK_VERSION = 16;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= MIN_SDK_VERSION;
    }
}
