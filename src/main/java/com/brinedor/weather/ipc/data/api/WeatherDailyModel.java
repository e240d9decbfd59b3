/*
 * Daily forecast rows parsed by Gson, one WeatherDailyInfo per day, with Celsius values converted
 * on request through WeatherModel.toFahrenheit so both models convert alike.
 */
package com.brinedor.weather.ipc.data.api;

import java.util.List;

/**
 * 逐日天气预报
 */
public class WeatherDailyModel {
    /**
     * Null when the JSON has no weathers key, since Gson leaves absent fields unset.
     */
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo {
        /**
         * Unix 时间, 秒
         */
        private long dt;
        // 摄氏度
        private double tempMax;
        private double tempMin;
        private int weatherIconID;

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        /**
         * For example, tempMin 15 gives 15 * 9 / 5 + 32 = 59.0.
         */
        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
