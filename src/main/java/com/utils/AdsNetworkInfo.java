/*
 * Keeps one ConnectivityManager taken from the application context. Until init is called, every
 * query reports no network: false and -1.
 */
package com.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read after init(Context).
 */
public class AdsNetworkInfo {

	private static ConnectivityManager sManager;

	public static void init(Context context) {
		// The application context is used so the static field does not keep an activity alive.
		sManager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static NetworkInfo active() {
		return sManager == null ? null : sManager.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected() {
		NetworkInfo info = active();
		// Both an active network and its connected state are needed; a network that is only
		// connecting gives false.
		return info != null && info.isConnected();
	}

	/** The active network's ConnectivityManager.TYPE_ value, or -1 when there is none. */
	public static int getNetworkType() {
		NetworkInfo info = active();
		return info == null ? -1 : info.getType();
	}
}
