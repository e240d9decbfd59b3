/*
 * Stand-in for the main weather app (com.brinedor.temperature.weather), another program that
 * can't be had here: install() puts it on the host as a launchable package whose provider answers
 * the widget's IPC request from a JSON file, read again at each request; remove() takes it away.
 */
package com.brinedor.temperature.weather;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.WeatherDataManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class WeatherProvider extends ContentProvider {
    public static final String PACKAGE = "com.brinedor.temperature.weather";

    /** The file served: {"set": a WeatherSetModel, "config": a WeatherConfig, "background": an image path}. */
    private static String file;

    public static void install(Context context, String weatherFile) {
        file = weatherFile;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        Robolectric.setupContentProvider(WeatherProvider.class, WeatherDataManager.AUTHORITY);
    }

    public static void remove(Context context) {
        shadowOf(context.getPackageManager()).removePackage(PACKAGE);
        ShadowContentResolver.registerProviderInternal(WeatherDataManager.AUTHORITY, null);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!WeatherDataManager.METHOD_GET_WEATHER.equals(method)) {
            return null;
        }
        JsonObject json;
        try {
            json = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = new Bundle();
        answer.putString(WeatherDataManager.KEY_SET, json.get("set").toString());
        answer.putString(WeatherDataManager.KEY_CONFIG, json.get("config").toString());
        answer.putString(WeatherDataManager.KEY_BACKGROUND, json.get("background").getAsString());
        return answer;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
