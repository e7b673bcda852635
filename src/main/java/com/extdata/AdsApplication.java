/*
 * Publishes itself as the static instance in onCreate, so getInstance returns null before the
 * Application has started, and configures the global ImageLoader once. The token and the last-run
 * version share one private preferences file, and writes to it are committed synchronously.
 */
package com.extdata;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's Application: the shared instance, user messages, the recharge service token and the
 * version the app last ran as.
 */
public class AdsApplication extends Application {

	private static final String PREFS = "app";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_VERSION = "last_version";

	private static AdsApplication instance;

	/**
	 * Bound to the main looper, so posted toasts run on the UI thread whichever thread called
	 * showMsg.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static AdsApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The isInited check skips a second init when ImageLoader is already configured.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	/** Shows msg as a short toast, from any thread. */
	public void showMsg(final String msg) {
		// A toast needs a looper thread. On the main thread it is shown at once; from any other
		// thread it is posted to the main handler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(AdsApplication.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/** The app's versionName. */
	public String getVersion() {
		return Helper.getVersion(this);
	}

	/**
	 * Records the running version as the last one run, once the data of a new version (the
	 * protected list) has been set up.
	 */
	public void onNewVersion() {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// commit blocks the calling thread until the value is written.
		prefs.edit().putString(KEY_VERSION, getVersion()).commit();
	}

	/** The recharge service token stored on this device, or "" when there is none. */
	public String getNativeToken() {
		return getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
	}

	public void saveToken(String token) {
		getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).commit();
	}
}
