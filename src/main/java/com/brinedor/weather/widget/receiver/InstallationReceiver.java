/*
 * Reacts to package install and removal broadcasts, acting only when the affected package is the
 * main weather app. On install it switches the widget to main-app mode, launches the main app and
 * arms the periodic weather refresh. On removal it switches the widget back to logo-and-store
 * mode. Both paths reach the widget through WidgetProvider.sendBroadcastAction, with actions that
 * WidgetProvider.onReceive handles.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AppStatusChecker;
import com.brinedor.weather.widget.util.EventLogger;

/**
 * 主天气app安装/移除需要更新
 *
 */
public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts name the package in a data URI, so without one there is nothing to
        // compare and the broadcast is dropped.
        if (intent == null || intent.getData() == null) {
            return;
        }

        String action = intent.getAction();
        // For a data URI such as package:some.name, the scheme-specific part is the bare package
        // name.
        String packageName = intent.getData().getSchemeSpecificPart();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED://新安装app
                // 安装了主天气app
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventLogger.log("激活天气主app");
                    WidgetProvider.sendBroadcastAction(context, "com.brinedor.weather.widget.deer.INSTALLED_MAINAPP");
                    if (AppStatusChecker.isMainAppInstalled(context)) {
                        PackageManager packageManager = context.getPackageManager();
                        try {
                            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // receiver's context. Any failure here is swallowed, such as
                            // getLaunchIntentForPackage returning null, so the refresh below is
                            // still scheduled.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(launchIntent);
                        } catch (Exception e){
                        }

                        //启用定时刷新天气提醒
                        PeriodicRefreshReceiver.scheduleRefresh(context);
                    }
                }
                break;

            case Intent.ACTION_PACKAGE_REMOVED://删除app
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventLogger.log("移除主天气app");
                    WidgetProvider.sendBroadcastAction(context, "com.brinedor.weather.widget.deer.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
