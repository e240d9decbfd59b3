/*
 * Current conditions parsed by Gson; temperatures are kept in Celsius, and the static toFahrenheit
 * is the one conversion shared with the daily rows.
 */
package com.brinedor.weather.ipc.data.api;

/**
 * 实况天气
 */
public class WeatherModel {
    private String city;
    private String weatherDesc;
    private int weatherIconID;
    /**
     * 摄氏度
     */
    private double currentTemp;

    public static double toFahrenheit(double celsius) {
        // The arithmetic stays in double, so 21 gives 69.8 with no truncation.
        return celsius * 9 / 5 + 32;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }
}
