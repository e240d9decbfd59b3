/*
 * Writes each event name to the Android log at info level under one tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * 统计事件, 写入 Android 日志
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    public static void log(String event) {
        Log.i(TAG, event);
    }
}
