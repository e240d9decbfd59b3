/*
 * Drives the periodic weather fetch. scheduleRefresh asks WeatherClientService for data at once.
 * It then arms an inexact repeating wakeup alarm whose PendingIntent starts that service with
 * PERIODIC_ALARM_ACTION every 30 minutes. cancelRefresh rebuilds the same intent to clear that
 * alarm. onReceive requests data when it gets that action, but only on a supported SDK while the
 * widget is active.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.AppStatusChecker;
import com.brinedor.weather.widget.SdkChecker;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 定时拉取天气数据
 *
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {
	public static final long MICROS_PER_SECOND = 1000L * 1000L;
	public static final int MILLIS_PER_SECOND = 1000;
	public static final int ONE_MINUTE_MILLIS = 60 * MILLIS_PER_SECOND;
	public static final int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;
	
	public static final String PERIODIC_ALARM_ACTION = "com.brinedor.weather.widget.deer.receiver.action.widget.PERIODIC_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		// 版本检测
		if (!SdkChecker.isSupported() || !AppStatusChecker.isWidgetActive(context)) {
			return;
		}
		
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		
		switch(action) {
		case PERIODIC_ALARM_ACTION:
			WeatherClientService.requestWeatherData(context, "com.brinedor.weather.widget.deerservice.REQUEST_WEATHER_DAT");
			break;
		}
	}
	
	public static void scheduleRefresh(Context context) {
		if (!SdkChecker.isSupported()) {
			return;
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		WeatherClientService.requestWeatherData(context, "com.brinedor.weather.widget.deerservice.REQUEST_WEATHER_DAT");


		Intent intent = new Intent(context, WeatherClientService.class)
				.setAction(PERIODIC_ALARM_ACTION);
		// Component, action and request code 0 match the intent built in cancelRefresh, so both
		// methods address the same alarm.
		PendingIntent op = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 每30分钟刷新一次
		am.cancel(op);
		// 1800000 ms is 30 × 60 × 1000, or 30 minutes. Because the alarm is cancelled and
		// re-armed, each call restarts the cycle, with the first firing 30 minutes after now.
		// ELAPSED_REALTIME_WAKEUP counts time asleep and wakes the device.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1800000L, 1800000L, op);
	}
	
	public static void cancelRefresh(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, WeatherClientService.class)
		.setAction(PERIODIC_ALARM_ACTION);
		// FLAG_CANCEL_CURRENT replaces any existing matching PendingIntent. The alarm is still
		// cleared, because AlarmManager.cancel matches alarms by Intent.filterEquals, that is,
		// component and action, not by PendingIntent identity.
		PendingIntent op = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(op);
	}
}
