/*
 * Draws and wires the home-screen weather widget. Broadcast actions arrive in onReceive and are
 * routed to drawing methods. updateWeatherWidget renders city, description, current temperature
 * and up to four forecast rows from a WeatherSetModel. changeSkin swaps the background, and
 * showRefreshing runs a five-second spinner. The install and remove actions switch the corner icon
 * and the whole-widget click between modes. Each method builds its own RemoteViews for
 * weather_widget and pushes it separately. Lifecycle callbacks arm the periodic refresh when
 * widgets appear, and stop the service and alarm when the last one goes.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppStatusChecker;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.FontUtils;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.brinedor.weather.widget.util.WeekFormatter;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every update below targets all widget instances of the ComponentName. Each is a partial update,
 * merged into the views that earlier calls pushed.
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Set once updateWeatherWidget gets past its model checks, after which onUpdate stops drawing
     * from the cache. It lives on this provider instance only, not in preferences.
     */
    private boolean widgetDataShown = false; // 标记是否显示了widget的真实数据
    /**
     * Background path as last read from preferences by changeSkin, which is the only reader.
     */
    private String lastBackground ;

    /**
     * Sends an implicit broadcast that carries only the action, with no extras. Exceptions while
     * sending are printed and dropped, so callers continue regardless.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled. The switch below adds this app's own actions.
        super.onReceive(context, intent);
        String action = intent.getAction();

        switch (action) {
            case "com.brinedor.weather.widget.deer.ACTION_UPDATE_WEATHER":
                // The -1 id is passed, but updateWeatherWidget redraws every instance. A missing
                // INTENT_KEY_DATA extra yields null, which that method ignores.
                updateWeatherWidget(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
                break;
            case "com.brinedor.weather.widget.deer.CLICK_REFRESH": // 点击刷新
                EventLogger.log("点击刷新按钮");
                showRefreshing(context);
                break;
            case "com.brinedor.weather.widget.deer.CLICK_SKIN": // 换肤
                changeSkin(context);
                break;
            case "com.brinedor.weather.widget.deer.INSTALLED_MAINAPP":
                EventLogger.log("激活天气主app");
                // After the main app is installed: settings icon in the corner, then the main-app
                // click binding.
                showSettingsIcon(context);
                bindMainAppClick(context);
                break;
            case "com.brinedor.weather.widget.deer.REMOVE_MAINAPP":
                EventLogger.log("移除主天气app");
                // After the main app is removed: logo in the corner, then the store click binding.
                showLogo(context);
                bindGooglePlayClick(context);
                break;
        }
    }

    private void changeSkin(Context context) {

        lastBackground = PrefsHelper.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A null or empty path means no background was saved, and the widget is left as it is.
        if(lastBackground == null || lastBackground.equals("")) return;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        // The saved image is loaded and run through BitmapUtils effect 2 before it replaces
        // widget_background.
        Bitmap bitmap = BitmapUtils.loadBitmap(lastBackground);
        bitmap = BitmapUtils.applyEffect(bitmap, 2);
        remoteViews.setImageViewBitmap(R.id.widget_background, bitmap);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
        Log.e("TAG", "换肤完成");

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Every update re-arms the 30-minute alarm and, through scheduleRefresh, starts an
        // immediate fetch.
        PeriodicRefreshReceiver.scheduleRefresh(context);

        // Until real data has been drawn by this instance, the last cached WeatherSetModel is
        // drawn; a null cache leaves the widget unchanged.
        if (!widgetDataShown) {
            WeatherSetModel setModel = WeatherDataManager.getInstance(context)
                    .getCachedWeatherSet();
            if (setModel != null) {
                updateWeatherWidget(context, 0, setModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.log("添加桌面小部件");

        // 启动定时刷新
        PeriodicRefreshReceiver.scheduleRefresh(context);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs once the last widget instance is gone, so both the service and the alarm are
        // stopped before the base handling.
        EventLogger.log("移除桌面小部件");
        // 停止Service
        WeatherClientService.stopService(context);

        // 取消定时刷新Alarm
        PeriodicRefreshReceiver.cancelRefresh(context);

        super.onDisabled(context);

    }

    /**
     * 点击刷新按钮时，动画持续5秒后恢复
     */
    private void showRefreshing(final Context context) {

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        final ComponentName componentName = new ComponentName(context, WidgetProvider.class);

        // Swaps the refresh icon for the progress indicator. INVISIBLE keeps the icon's space.
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

        // Starts the actual fetch at once and restarts the 30-minute cycle.
        PeriodicRefreshReceiver.scheduleRefresh(context);

        // The restore fires after the fixed delay whether or not the fetch has finished. The task
        // cancels its own Timer so the timer's thread ends after one run.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // This fresh RemoteViews touches only the two views. Progress goes to GONE, so it
                // no longer takes space.
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.weather_widget);
                final ComponentName componentName = new ComponentName(context, WidgetProvider.class);

                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                        AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);
                timer.cancel();
            }
        };

        timer.schedule(timerTask, 5000L);
        // Pushes the spinner state now. The timer's restore later arrives as a separate partial
        // update on top of it.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);
    }

    public void updateWeatherWidget(Context context, int appWidgetId, WeatherSetModel setModel) {

        // Without a set model, or without its current WeatherModel, nothing is drawn and
        // widgetDataShown stays false.
        if (setModel == null) {
            return;
        }

        WeatherModel weatherModel = setModel.getWeatherModel();
        if (weatherModel == null) {
            return;
        }

        // The flag is set here, ahead of the config check below.
        widgetDataShown = true;

        WeatherConfig weatherConfig = App.getInstance().getConfig();
        if (weatherConfig == null) {
            return;
        }

        final ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);

        // 显示widget
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        // 显示数据
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        // changeSkin pushes the saved background in its own partial update, not through this
        // RemoteViews.
        changeSkin(context);

        // 加载温度位图
        int dimen = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        Bitmap temp = null;
        // 0 为摄氏度
        if (weatherConfig.getTemperatureUnit() == 0) {
            // The int cast truncates toward zero: 23.7 gives "23°" and -3.9 gives "-3°".
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            int tempC = (int) weatherModel.getCurrentTemp();
            String tempCStr = String.format(Locale.ENGLISH, "%d°", tempC);
            temp = BitmapUtils.renderText(context, tempCStr, FontUtils.getDefaultTypeface(), dimen, Color.WHITE);
        } else {
            int tempF = (int) weatherModel.getCurrentTempFah();
            String tempFStr = String.format(Locale.ENGLISH, "%d°", tempF);
            temp = BitmapUtils.renderText(context, tempFStr, FontUtils.getDefaultTypeface(), dimen, Color.WHITE);
        }

        // The temperature is set as a rendered white bitmap in the temp ImageView, not as TextView
        // text.
        remoteViews.setImageViewBitmap(R.id.temp, temp);

        // Sets the skin and refresh clicks on this RemoteViews. The corner icon and whole-widget
        // click are sent as separate partial updates from inside the call.
        bindClickIntents(context, remoteViews);

        WeatherDailyModel weatherDailyModel = setModel.getDailyModel();

        if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> dailyInfos;
            // At most five daily entries are used. For example, a seven-entry list is cut to its
            // first five, giving today's max/min plus four rows.
            if (weatherDailyModel.getWeathers().size() > 5) {
                dailyInfos = weatherDailyModel.getWeathers().subList(0, 5);
            } else {
                dailyInfos = weatherDailyModel.getWeathers();
            }
            // addView appends, so rows are cleared first to keep repeated updates from stacking
            // duplicates in linearLayout.
            remoteViews.removeAllViews(R.id.linearLayout);

            for (int i = 0; i < dailyInfos.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo dailyInfo = dailyInfos.get(i);
                // Entry 0 only fills the max_min text and gets no row.
                if (i == 0) {
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°",
                                (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°",
                                (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));
                    }
                    continue;
                }

                // Each later entry inflates one item layout with max/min, a weekday from its dt
                // and an icon. Rows are appended in list order.
                RemoteViews itemViews = new RemoteViews(context.getPackageName(),
                        R.layout.item);

                if (weatherConfig.getTemperatureUnit() == 0) {
                    itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",
                            (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));
                } else {
                    itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",
                            (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));
                }
                itemViews.setTextViewText(R.id.item_week, WeekFormatter.formatWeekday(dailyInfo.getDt()));

                itemViews.setImageViewResource(R.id.item_weather, getWeatherIconRes(dailyInfo.getWeatherIconID()));

                remoteViews.addView(R.id.linearLayout, itemViews);
            }
        }

        // One partial update carries every view set above to all instances.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * 实况天气icon资源
     */
    public int getWeatherIconRes(int weatherCode) {
        // Codes 1 to 19 map to icons, several sharing one: 6 and 7, 8 and 9, the rain codes 11 to
        // 14 and 19, and snow 15, 17 and 18. Any other code, such as 0 or 20, keeps the default
        // clear icon.
        int resInt = R.mipmap.clear;
        switch (weatherCode) {
            case 1:
                resInt = R.mipmap.nt_clear;
                break;
            case 2:
                resInt = R.mipmap.fewclouds;
                break;
            case 3:
                resInt = R.mipmap.nt_fewclouds;
                break;
            case 4:
                resInt = R.mipmap.scatteredclouds;
                break;
            case 5:
                resInt = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                resInt = R.mipmap.brokenclouds;
                break;
            case 7:
                resInt = R.mipmap.brokenclouds;
                break;
            case 8:
                resInt = R.mipmap.fog;
                break;
            case 9:
                resInt = R.mipmap.fog;
                break;
            case 10:
                resInt = R.mipmap.hazy;
                break;
            case 11:
                resInt = R.mipmap.rain;
                break;
            case 12:
                resInt = R.mipmap.rain;
                break;
            case 13:
                resInt = R.mipmap.rain;
                break;
            case 14:
                resInt = R.mipmap.rain;
                break;
            case 15:
                resInt = R.mipmap.snow;
                break;
            case 16:
                resInt = R.mipmap.tstorms;
                break;
            case 17:
                resInt = R.mipmap.snow;
                break;
            case 18:
                resInt = R.mipmap.snow;
                break;
            case 19:
                resInt = R.mipmap.rain;
                break;
            default:
                break;
        }
        return resInt;
    }

    /**
     * 点击跳转到主app
     */
    public void launchMainApp(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // If the package has no launchable activity, getLaunchIntentForPackage returns null.
            // The resulting exception lands in the catch and nothing starts.
            Intent homeIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLogo(Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        // The corner icon becomes the app logo.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            // Tapping it starts WeatherClientService with CLICK_WIDGET. bindGooglePlayClick and
            // bindMainAppClick use the same component, action, request code and flag, so all three
            // set one shared PendingIntent.
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.brinedor.weather.widget.deer.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));

        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * 显示设置icon
     */
    public void showSettingsIcon(Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);

        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        // The CLICK_SETTING action keeps this PendingIntent apart from the others that also use
        // request code 0. FLAG_UPDATE_CURRENT only refreshes extras.
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.brinedor.weather.widget.deer.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);

        EventLogger.log("点击设置按钮");
    }

    /**
     * 绑定跳转google市场
     */
    public void bindGooglePlayClick(Context context) {
        EventLogger.log("点击widget跳到googleplay");

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        try {
            // Sets the same CLICK_WIDGET intent on relativeLayout as bindMainAppClick. The two
            // modes differ only in their log entry.
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.brinedor.weather.widget.deer.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * 绑定跳转主天气app
     */
    public void bindMainAppClick(Context context) {
        EventLogger.log("点击widget进入主天气app");
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.brinedor.weather.widget.deer.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);
    }

    private void bindClickIntents(Context context, RemoteViews remoteViews) {
        // Main-app status is checked once for the corner icon and once for the click. Each branch
        // pushes its own partial update at once, apart from the caller's RemoteViews.
        if (!AppStatusChecker.isMainAppInstalled(context)) {
            showLogo(context);
        } else {
            showSettingsIcon(context);
        }

        if (!AppStatusChecker.isMainAppInstalled(context)) {
            bindGooglePlayClick(context);
        } else {
            bindMainAppClick(context);
        }

        // Skin and refresh taps start WeatherClientService with their own actions, which also
        // appear in onReceive's switch. Unlike the two bindings above, these are set on the
        // caller's RemoteViews and go out with its update.
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.brinedor.weather.widget.deer.CLICK_SKIN");
        remoteViews.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.brinedor.weather.widget.deer.CLICK_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

    }
}
