// Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent): there is no update server, so a check
// always finds the running version is the newest and no update is ever offered. Members as the app calls them.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";

	public static void setDefault() {
	}

	public static void update(Context context) {
		Log.d(TAG, "update check: no update");
	}

	public static void forceUpdate(Context context) {
		Log.d(TAG, "forced update check: no update");
	}
}
