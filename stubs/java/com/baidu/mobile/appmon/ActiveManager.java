// Stand-in for the Baidu app-activation SDK (com.baidu.mobile.appmon.ActiveManager): no activation server can be
// had, so the first activation of this install is only recorded in the app's SharedPreferences.
package com.baidu.mobile.appmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ActiveManager {
	public static void sendActive(Context context) {
		SharedPreferences sp = context.getSharedPreferences("baidu_appmon", Context.MODE_PRIVATE);
		if (sp.getLong("activated_at", 0) == 0) {
			sp.edit().putLong("activated_at", System.currentTimeMillis()).commit();
			Log.d("ActiveManager", "activated");
		}
	}
}
