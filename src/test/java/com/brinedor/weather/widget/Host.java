/*
 * Plays Android's part around the widget under Robolectric. It creates a widget, delivers system
 * broadcasts to manifest receivers, runs WeatherClientService by hand from the intents the code
 * starts and stops, and carries out named steps. Each state change ends in run, which loops until
 * nothing is pending, so callers read a settled view. Widget state comes from the shadow's private
 * widgetInfos map, which the nested shadow also uses to merge partial updates.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brinedor.temperature.weather.WeatherProvider;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The host's part that Android plays for the widget: a launcher with one widget, the stand-in
 * main app, services run from their started intents, broadcasts delivered, and the steps a person
 * or Android takes.
 */
public class Host {
    /** Android's updateAppWidget(ComponentName, RemoteViews) updates every widget of the provider. */
    @Implements(AppWidgetManager.class)
    public static class ComponentAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /** Android merges a partial update into the views it keeps and hands the host the result. */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                // Reads the views last applied to this id from the shadow's private map. An id
                // that never had a full update has nothing to merge into.
                RemoteViews kept = ReflectionHelpers.getField(
                        ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").get(id), "lastRemoteViews");
                kept.mergeRemoteViews(views);
                // Applying the merged views lets the host view show both the earlier and the
                // partial changes, and keeps them for a later rotate.
                updateAppWidget(id, kept);
            }
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The same map the shadow keeps; view() uses it to detect a removed widget, and the remove
     * step deletes from it.
     */
    private final Map<Integer, ?> widgetInfos = ReflectionHelpers.getField(widgets, "widgetInfos");
    private final String weatherFile;
    /**
     * One service object at a time, created on the first started intent and cleared on a stop.
     */
    private WeatherClientService service;
    private int widgetId;

    /** weatherFile: what the stand-in main app serves, once installed. */
    public Host(String weatherFile, boolean mainInstalled) {
        // Kept so that install-main later serves the same file.
        this.weatherFile = weatherFile;
        if (mainInstalled) {
            WeatherProvider.install(app, weatherFile);
        }
    }

    /** Adds a widget as a launcher does and runs what follows. */
    public Host addWidget() {
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        // run lets the update and any service work started by adding the widget finish before
        // callers read the view.
        run();
        return this;
    }

    public void step(String step) throws Exception {
        // A step is a name or name:argument, split at the first colon only.
        String[] parts = step.split(":", 2);
        switch (parts[0]) {
            case "tap":
                // The id name is resolved through the app's resources and clicked on the current
                // host view, so a tap step needs the widget to be present.
                view().findViewById(app.getResources().getIdentifier(parts[1], "id", app.getPackageName())).performClick();
                break;
            case "screen-on":
                // Reaches the screen receiver only while the service that registered it exists.
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
                break;
            case "alarm":
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
                if (alarm != null) {
                    alarm.operation.send();
                }
                break;
            case "install-main":
                WeatherProvider.install(app, weatherFile);
                // The package changes first and the broadcast follows, so receivers see the new
                // install state.
                deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", WeatherProvider.PACKAGE, null)));
                break;
            case "remove-main":
                WeatherProvider.remove(app);
                deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", WeatherProvider.PACKAGE, null)));
                break;
            case "wait":
                // wait:6 blocks the thread for 6000 ms of real time.
                Thread.sleep(Long.parseLong(parts[1]) * 1000);
                break;
            case "rotate":
                widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
                break;
            case "remove":
                // The widget info is removed before the broadcasts, so view() returns null and id
                // queries made during DELETED and DISABLED no longer list it.
                widgetInfos.remove(widgetId);
                ComponentName provider = new ComponentName(app, WidgetProvider.class);
                deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
                deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        run();
    }

    /** A broadcast only the system sends, to the manifest receivers that match it. */
    private void deliver(Intent intent) throws Exception {
        // Each matching receiver is built fresh through its no-argument constructor and gets
        // onReceive synchronously with the application as context.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    /** Delivers broadcasts and hands each started intent to one service, destroyed on a stop. */
    public void run() {
        ShadowApplication shadowApp = shadowOf(app);
        // busy forces another pass, because handling an intent or a stop can queue more broadcasts
        // or starts; the loop ends on the first pass that finds nothing.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(WeatherClientService.class).create().get();
                }
                // Every started intent reaches the same service object until a stop clears it. The
                // looper is idled after each intent so that broadcasts it sends are handled before
                // the next one.
                service.onStartCommand(started, 0, 0);
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // At most one stop is taken per pass; a stop with no live service is consumed and
            // ignored.
            if (shadowApp.getNextStoppedService() != null && service != null) {
                service.onDestroy();
                service = null;
                busy = true;
            }
        }
    }

    public View view() {
        return widgetInfos.containsKey(widgetId) ? widgets.getViewFor(widgetId) : null;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public boolean shows(int id) {
        return view().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The main app, the store page or nothing: what the last started activity was. */
    public String lastActivity() {
        Intent intent = shadowOf(app).peekNextStartedActivity();
        if (intent == null) {
            return "none";
        }
        // An intent with data, such as the store link, reports its URI; otherwise the component's
        // package name is reported.
        return intent.getData() != null ? intent.getData().toString() : intent.getComponent().getPackageName();
    }

    public int alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }
}
