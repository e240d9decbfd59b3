/*
 * Answers two yes-or-no questions about the device: whether the main app's package is installed
 * and whether any widget of this provider is on a home screen.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class AppStatusChecker {

    public static boolean isMainAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            // getPackageInfo throws NameNotFoundException for an absent package, which is mapped
            // to false.
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 桌面上是否有小部件
     */
    public static boolean isWidgetActive(Context context) {
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        return ids != null && ids.length > 0;
    }
}
