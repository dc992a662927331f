// Stand-in for the analytics SDK (vendor SDK, not served): records events locally, uploads nothing.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's entry point (vendor SDK, not served), under its short member
 * names. Nothing is uploaded: events are logged and kept in memory, and a() (flush) appends them to
 * files/mistat_events.log of the app. a(Context, appId, appKey, channel) starts it, a(int, long) sets
 * the upload policy (kept only), a(boolean) marks a release build.
 */
public class c {
	private static final String TAG = "MiStat";
	private static Context context = null;
	private static final ArrayList<String> events = new ArrayList<String>();
	static int uploadPolicy = 0;
	static long uploadInterval = 0;
	static boolean release = false;

	public static void a(Context ctx, String appId, String appKey, String channel) {
		context = ctx.getApplicationContext();
		record("start app=" + appId + " channel=" + channel);
	}

	public static void a(int policy, long interval) {
		uploadPolicy = policy;
		uploadInterval = interval;
	}

	public static void a(boolean isRelease) {
		release = isRelease;
	}

	/** A named event of the app (a page or a source opened). */
	public static void a(Context ctx, String label) {
		record("event " + label);
	}

	public static void a(String category, String label) {
		record("count " + category + "/" + label);
	}

	public static void a(String category, String label, Map<String, String> params) {
		record("count " + category + "/" + label + " " + params);
	}

	public static void a(String category, String label, long value) {
		record("value " + category + "/" + label + "=" + value);
	}

	/** Appends the recorded events to the app's event log and clears them. */
	public static synchronized void a() {
		if (context == null || events.isEmpty()) {
			return;
		}
		try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "mistat_events.log"), true)) {
			for (String event : events) {
				out.write(event + "\n");
			}
			events.clear();
		} catch (IOException e) {
			Log.w(TAG, "flush failed", e);
		}
	}

	private static synchronized void record(String event) {
		Log.i(TAG, event);
		events.add(System.currentTimeMillis() + " " + event);
	}
}
