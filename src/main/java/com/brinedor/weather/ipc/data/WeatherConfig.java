/*
 * Settings parsed by Gson from the answer's config JSON, so the field name must match the JSON key
 * temperatureUnit.
 */
package com.brinedor.weather.ipc.data;

/**
 * 主天气app的设置
 */
public class WeatherConfig {
    /**
     * 0 为摄氏度, 其它为华氏度
     */
    private int temperatureUnit;

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
