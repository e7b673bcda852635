/*
 * Sorts the active network into one coarse class: no connection, wifi, a mobile link through a
 * proxy, or mobile split by subtype into slow and fast.
 */
package com.extdata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;

/**
 * The kind of network the device is on.
 */
public class CheckNetType {

	public static final int NETWORKTYPE_INVALID = 0;
	public static final int NETWORKTYPE_WAP = 1;
	public static final int NETWORKTYPE_2G = 2;
	public static final int NETWORKTYPE_3G = 3;
	public static final int NETWORKTYPE_WIFI = 4;

	/** One of the NETWORKTYPE_ values. */
	@SuppressWarnings("deprecation")
	public static int getNetWorkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return NETWORKTYPE_INVALID;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return NETWORKTYPE_WIFI;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			// On mobile, a set default proxy host is taken as a WAP connection and wins over the
			// subtype check.
			String proxy = Proxy.getDefaultHost();
			if (proxy != null && !proxy.isEmpty())
				return NETWORKTYPE_WAP;
			return isFastMobile(info.getSubtype()) ? NETWORKTYPE_3G : NETWORKTYPE_2G;
		}
		// Other connected network types, such as ethernet or bluetooth, also report invalid.
		return NETWORKTYPE_INVALID;
	}

	/**
	 * Lists the slow 2G-era subtypes. Every other subtype, including later ones such as LTE,
	 * counts as fast.
	 */
	private static boolean isFastMobile(int subtype) {
		switch (subtype) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return false;
		default:
			return true;
		}
	}
}
