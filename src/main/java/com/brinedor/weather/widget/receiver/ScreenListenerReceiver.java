/*
 * Listens for screen-on broadcasts and refreshes the weather at most once per ten minutes. With
 * the main app installed it re-arms the periodic refresh, which also fetches at once. Otherwise it
 * broadcasts the widget's refresh-click action, which shows the spinner. The time of the last
 * accepted screen-on is kept in preferences, so the throttle holds across receiver instances.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStatusChecker;
import com.brinedor.weather.widget.util.PrefsHelper;

/**
 * 监听屏幕的开关广播, 主要用于解锁之后自动刷新一次天气数据
 *
 */
public class ScreenListenerReceiver extends BroadcastReceiver {
	
	private static final long THROTTLE_INTERVAL_MILLIS = 10 * 60 * 1000;// 10分钟
	private static final String KEY_PREF_SCREEN_ON = "screen_on";
	
	@SuppressWarnings("unused")
	private static final String TAG = "ScreenListenerReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		
		switch(action) {
		case Intent.ACTION_SCREEN_ON:
			handleScreenOn(context);
			break;
			
		case Intent.ACTION_SCREEN_OFF:
			break;
		}
	}
	
	private void handleScreenOn(Context context) {
		long lastCheckTime = PrefsHelper.getLong(context, KEY_PREF_SCREEN_ON, 0L);
		long now = System.currentTimeMillis();
		// The stored time defaults to 0, so the first screen-on passes. For example, last
		// 1,000,000 and now 1,500,000 give a 500,000 ms gap, under the 600,000 limit, so nothing
		// happens. A clock moved backwards gives a negative gap and blocks refreshes until it
		// passes the stored time again.
		if (now - lastCheckTime >= THROTTLE_INTERVAL_MILLIS) {
			PrefsHelper.putLong(context, KEY_PREF_SCREEN_ON, now);
			
			if (AppStatusChecker.isMainAppInstalled(context)) {
				PeriodicRefreshReceiver.scheduleRefresh(context);
			} else {
				WidgetProvider.sendBroadcastAction(context, "com.brinedor.weather.widget.deer.CLICK_REFRESH");
			}
		}
	}
}
