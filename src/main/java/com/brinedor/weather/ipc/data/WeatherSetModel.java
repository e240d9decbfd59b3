/*
 * Carries the current conditions and the daily forecast parsed from the answer's set JSON. It
 * crosses intents as a Parcelable by writing itself as one JSON string. Writing and reading both
 * use default Gson, so fields added to these classes travel without extra code. Field names must
 * still match the JSON keys the main app sends.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.google.gson.Gson;

/**
 * 主天气app给出的一组天气: 实况和逐日预报
 */
public class WeatherSetModel implements Parcelable {
    private WeatherModel weatherModel;
    private WeatherDailyModel dailyModel;

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // 以 JSON 写入 Parcel
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    /**
     * Reads back the single string that writeToParcel wrote, so the two must stay paired.
     */
    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), WeatherSetModel.class);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
