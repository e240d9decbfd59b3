/*
 * Application that exposes itself statically and holds the main app's last settings in memory
 * only, so the config is null again after a process restart.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;

public class App extends Application {
    private static App instance;

    /**
     * 主天气app最近一次给出的设置, 之前为 null
     */
    private WeatherConfig config;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so getInstance returns null until the application's onCreate has run.
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public WeatherConfig getConfig() {
        return config;
    }

    public void setConfig(WeatherConfig config) {
        this.config = config;
    }
}
