// Stand-in for the Baidu mobile statistics SDK (com.baidu.mobstat.StatService): no statistics server can be had,
// so page sessions are only counted and logged. Members as the app calls them.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static int sResumed = 0;

	public static synchronized void onResume(Context context) {
		sResumed++;
		Log.d("StatService", "resume " + context.getClass().getSimpleName() + " (" + sResumed + ")");
	}

	public static synchronized void onPause(Context context) {
		Log.d("StatService", "pause " + context.getClass().getSimpleName());
	}
}
