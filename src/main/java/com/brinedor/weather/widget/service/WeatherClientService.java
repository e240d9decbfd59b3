/*
 * Started service that acts on intent actions. It fetches weather through WeatherDataManager and
 * broadcasts the result, forwards alarm and some widget clicks to WidgetProvider, and opens the
 * main app or its store page. The screen receiver is registered in onCreate and unregistered in
 * onDestroy, so screen on and off events arrive only while the service exists.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppStatusChecker;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.google.gson.Gson;

/**
 * 向主天气app请求天气数据, 转发小部件的点击; 运行期间监听屏幕开关
 */
public class WeatherClientService extends Service {
    private ScreenListenerReceiver screenListenerReceiver;

    /**
     * Starts the service if needed and delivers one onStartCommand carrying this action; any
     * action works, not only the fetch.
     */
    public static void requestWeatherData(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 屏幕开关广播只能动态注册
        screenListenerReceiver = new ScreenListenerReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListenerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListenerReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process is killed brings a null intent, which is ignored
        // here.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_STICKY;
        }

        // Actions not listed fall through and do nothing.
        switch (action) {
            case "com.brinedor.weather.widget.deerservice.REQUEST_WEATHER_DAT":
                requestWeather();
                break;
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
            case "com.brinedor.weather.widget.deer.CLICK_SKIN":
            case "com.brinedor.weather.widget.deer.CLICK_REFRESH":
                WidgetProvider.sendBroadcastAction(this, action);
                break;
            case "com.brinedor.weather.widget.deer.CLICK_WIDGET":
                if (AppStatusChecker.isMainAppInstalled(this)) {
                    new WidgetProvider().launchMainApp(this);
                } else {
                    // Without the main app installed, the widget tap opens its store page instead.
                    openStorePage();
                }
                break;
            case "com.brinedor.weather.widget.deer.CLICK_SETTING":
                new WidgetProvider().launchMainApp(this);
                break;
        }
        return START_STICKY;
    }

    private void requestWeather() {
        WeatherDataManager manager = WeatherDataManager.getInstance(this);
        // Runs synchronously on the thread calling onStartCommand, which for a started service is
        // the main thread.
        Bundle answer = manager.requestWeatherData();
        if (answer == null) {
            // No answer leaves the config and the stored background as they were and sends no
            // update broadcast.
            return;
        }
        // The config is set before the broadcast, so receivers reading App.getConfig see the unit
        // from this same answer.
        App.getInstance().setConfig(new Gson().fromJson(answer.getString(WeatherDataManager.KEY_CONFIG), WeatherConfig.class));
        PrefsHelper.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", answer.getString(WeatherDataManager.KEY_BACKGROUND));

        Intent intent = new Intent("com.brinedor.weather.widget.deer.ACTION_UPDATE_WEATHER");
        // The set was just refreshed by requestWeatherData and travels through its JSON
        // Parcelable; it is null when the answer had no set.
        intent.putExtra("INTENT_KEY_DATA", manager.getCachedWeatherSet());
        sendBroadcast(intent);
    }

    // 主天气app在商店的页面
    private void openStorePage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.brinedor.temperature.weather"));
            // Needed because the activity is started from a service rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
