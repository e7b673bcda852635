// Stand-in for the Umeng push SDK (com.umeng.message.PushAgent): no push server can be had, so nothing is ever
// pushed; it keeps the enabled state and the intent service class the app registers. Members as the app calls them.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static PushAgent sInstance;

	private boolean mEnabled = false;
	private Class<?> mIntentServiceClass;

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		return sInstance;
	}

	public void onAppStart() {
		Log.d("PushAgent", "app start, push " + (mEnabled ? "enabled" : "disabled"));
	}

	public void enable() {
		mEnabled = true;
	}

	public void setPushIntentServiceClass(Class<?> clazz) {
		mIntentServiceClass = clazz;
	}
}
