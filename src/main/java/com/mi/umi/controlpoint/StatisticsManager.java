/*
 * Wraps a statistics SDK behind a singleton whose tracking methods forward labels, parameters and
 * durations to static SDK calls. initialize must run with a real Context before tracking. An
 * instance built with a null context, as getInstance builds when nothing was initialized, turns
 * every tracking method into a no-op. Calling initialize again replaces the instance and repeats
 * the SDK setup in the constructor.
 */
package com.mi.umi.controlpoint;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.a.b;

import java.util.HashMap;

public class StatisticsManager {
	private static final String TAG = StatisticsManager.class.getSimpleName();
	private static StatisticsManager instance = null;

	private Context appContext = null;

	private StatisticsManager(Context context) {
		appContext = context;
		Log.i(TAG, "MiStatistics==========================in Progress:" + android.os.Process.myPid());


		if (appContext != null) {
			{
				com.xiaomi.mistatistic.sdk.c.a(appContext, "YOUR_APP_ID", "YOUR_APP_KEY", appContext.getString(R.string.app_channel_source));
				com.xiaomi.mistatistic.sdk.c.a(3, 0L);
				// Reads the version_type resource directly, not a value AppVersionPrefs may have
				// saved, so this extra SDK call depends only on the built resource being
				// "release".
				if ("release".equals(appContext.getResources().getString(R.string.version_type))) {
					com.xiaomi.mistatistic.sdk.c.a(true);
				}

				com.xiaomi.mistatistic.sdk.d.a();

				com.xiaomi.mistatistic.sdk.d.a(new com.xiaomi.mistatistic.sdk.controller.a_2() {
					@Override
					public b a(b event) {
						return event;
	    			}
				});
			}

		}
	}

	public static void initialize(Context context) {
		instance = new StatisticsManager(context);
	}

	public static void destroy() {
		if (instance != null) {
		}
		// After destroy, the next getInstance builds a null-context instance rather than reusing
		// the old one.
		instance = null;
	}

	public static StatisticsManager getInstance() {
		if (instance == null) {
			instance = new StatisticsManager(null);
		}
		return instance;
	}

	public void trackEvent(String label) {
		if (appContext != null) {
			com.xiaomi.mistatistic.sdk.c.a(appContext, label);
		}
	}

	public void flush() {
		if (appContext != null) {
			com.xiaomi.mistatistic.sdk.c.a();
		}
	}

	public void trackEventWithLabel(String category, String label) {
		if (appContext != null) {
			com.xiaomi.mistatistic.sdk.c.a(category, label);
		}
	}

	public void trackEventWithParams(String category, String label, HashMap<String, String> map) {
		if (appContext != null) {
			com.xiaomi.mistatistic.sdk.c.a(category, label, map);
		}
	}

	public void trackEventWithDuration(String category, String label, long duration) {
		if (appContext != null) {
			com.xiaomi.mistatistic.sdk.c.a(category, label, duration);
		}
	}
}
