/*
 * Fetches the weather answer from the main app's content provider in one call and keeps the parsed
 * weather set in memory for later readers. getInstance hands out one shared manager bound to the
 * application context. requestWeatherData fills the cache as a side effect, so getCachedWeatherSet
 * is null before any answer and afterwards reflects only the latest non-null one.
 */
package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.google.gson.Gson;

/**
 * 通过主天气app的 ContentProvider 获取天气数据, 并保留最近一次的结果
 */
public class WeatherDataManager {
    public static final String AUTHORITY = "com.brinedor.temperature.weather.provider";
    public static final String METHOD_GET_WEATHER = "getWeather";
    // 应答 Bundle 的键: 天气(WeatherSetModel 的 JSON), 设置(WeatherConfig 的 JSON), 背景图片路径
    public static final String KEY_SET = "set";
    public static final String KEY_CONFIG = "config";
    public static final String KEY_BACKGROUND = "background";

    /**
     * Shared instance. getInstance replaces it whenever a different application context is passed,
     * which also drops the cached set.
     */
    private static WeatherDataManager instance;

    private final Context context;
    private WeatherSetModel cachedWeatherSet;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    // 每个 Application 一个实例
    public static synchronized WeatherDataManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WeatherDataManager(context.getApplicationContext());
        }
        return instance;
    }

    public WeatherSetModel getCachedWeatherSet() {
        return cachedWeatherSet;
    }

    /**
     * 向主天气app请求天气, 主app未安装或无应答时返回 null
     */
    public Bundle requestWeatherData() {
        Bundle answer;
        try {
            // Any exception from the resolver call, such as when no provider answers for the
            // authority, returns null and leaves the cache as it was.
            answer = context.getContentResolver().call(Uri.parse("content://" + AUTHORITY),
                    METHOD_GET_WEATHER, null, null);
        } catch (Exception e) {
            return null;
        }
        if (answer != null) {
            // A non-null answer always overwrites the cache. Gson returns null for a missing set
            // key, so the cache can become null here.
            cachedWeatherSet = new Gson().fromJson(answer.getString(KEY_SET), WeatherSetModel.class);
        }
        return answer;
    }
}
