// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): no analytics server can be had,
// so events and page sessions are written to the Android log only. Members as the app calls them.
package com.umeng.analytics;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static boolean sDebug = false;

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void onEvent(Context context, String eventId) {
		onEvent(context, eventId, null);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		// the app passes static Activity fields that may be null: accept them
		String who = context == null ? "null" : context.getClass().getSimpleName();
		if (sDebug || Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "event " + eventId + (map == null ? "" : " " + map) + " from " + who);
		}
	}

	public static void onResume(Context context) {
		if (sDebug) {
			Log.d(TAG, "resume " + (context == null ? "null" : context.getClass().getSimpleName()));
		}
	}

	public static void onPause(Context context) {
		if (sDebug) {
			Log.d(TAG, "pause " + (context == null ? "null" : context.getClass().getSimpleName()));
		}
	}
}
