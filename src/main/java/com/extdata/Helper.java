/*
 * Gathers static utilities whose only shared state is the two preference files and the public
 * static fields and arrays. ReadConfig/WriteConfig use the "config" file and get/set use the
 * "setting" file, so a key written through one family cannot be read through the other. Every
 * preference write uses commit, which blocks until the value is stored.
 */
package com.extdata;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.entity.PInfo;

import org.json.JSONObject;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The app's shared helpers: preferences, screen sizes on the 720-px-wide design, byte formatting,
 * installed-app lookups and a few server-reply checks.
 */
public class Helper {

	private static final String TAG = "syrarex";
	/** The preferences file behind ReadConfig and WriteConfig. */
	public static final String CONFIG_NAME = "config";
	/** The preferences file behind get and set. */
	public static final String SETTING_NAME = "setting";
	/** Width in px of the design every layout size is given in. */
	public static final int DESIGN_WIDTH = 720;

	/** The app's data folder; MainActivity sets it at start, readers before that get this. */
	public static String m_strDataPath = "/data/data/com.syrarex";
	public static boolean s_Main_start = false;

	/** Apps that conflict with the filter (PROTECTED.P_ENABLE 0). */
	public static String[] conflictApp = { "com.qihoo360.mobilesafe", "com.tencent.qqpimsecure",
			"cn.opda.a.phonoalbumshoushou", "com.lbe.security" };
	/** Apps protected by default (PROTECTED.P_ENABLE 1). */
	public static String[] defaultProtectApp = { "com.tencent.mm", "com.tencent.mobileqq",
			"com.eg.android.AlipayGphone" };
	/** Packages of app markets. */
	public static String[] MARKETPNAME = { "com.qihoo.appstore", "com.baidu.appsearch",
			"com.tencent.android.qqdownloader", "com.wandoujia.phoenix2", "com.xiaomi.market",
			"com.huawei.appmarket", "com.android.vending" };

	/**
	 * Anchored at both ends, so numbers with a country code, spaces or dashes fail.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	public static void PrintLog(String msg) {
		// String.valueOf turns a null message into "null", so Log.d never receives null.
		Log.d(TAG, String.valueOf(msg));
	}

	// ---- preferences: ReadConfig / WriteConfig ----

	private static SharedPreferences config(Context context) {
		return context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	}

	public static boolean ReadConfigBooleanData(Context context, String key, boolean def) {
		return config(context).getBoolean(key, def);
	}

	public static void WriteConfigBooleanData(Context context, String key, boolean value) {
		config(context).edit().putBoolean(key, value).commit();
	}

	public static String ReadConfigStringData(Context context, String key, String def) {
		return config(context).getString(key, def);
	}

	public static void WriteConfigData(Context context, String key, String value) {
		config(context).edit().putString(key, value).commit();
	}

	public static int ReadConfigIntData(Context context, String key, int def) {
		return config(context).getInt(key, def);
	}

	public static void WriteConfigData(Context context, String key, int value) {
		config(context).edit().putInt(key, value).commit();
	}

	// ---- preferences: get / set ----

	private static SharedPreferences setting(Context context) {
		return context.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reading a key as a different type than it was stored with makes SharedPreferences throw
	 * ClassCastException.
	 */
	public static boolean get(Context context, String key, boolean def) {
		return setting(context).getBoolean(key, def);
	}

	public static int get(Context context, String key, int def) {
		return setting(context).getInt(key, def);
	}

	public static long get(Context context, String key, long def) {
		return setting(context).getLong(key, def);
	}

	public static String get(Context context, String key, String def) {
		return setting(context).getString(key, def);
	}

	public static void set(Context context, String key, boolean value) {
		setting(context).edit().putBoolean(key, value).commit();
	}

	public static void set(Context context, String key, int value) {
		setting(context).edit().putInt(key, value).commit();
	}

	public static void set(Context context, String key, long value) {
		setting(context).edit().putLong(key, value).commit();
	}

	public static void set(Context context, String key, String value) {
		setting(context).edit().putString(key, value).commit();
	}

	// ---- screen ----

	/** A size given in px on the 720-px-wide design, in px of this screen. */
	public static int getdpbypx(int px, Context context) {
		// Scales linearly and rounds half up. For example, 100 px on a 1080-px-wide screen gives
		// 100*1080/720+0.5 = 150.5, which the cast turns into 150.
		return (int) (px * getScWidth(context) / (float) DESIGN_WIDTH + 0.5f);
	}

	public static int getScWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// This is the current width, which changes with orientation, so every scaled size follows
		// rotation.
		return dm.widthPixels;
	}

	public static int getStatusBarHeight(Context context) {
		// Looks up the framework dimen by name and gives 0 when the platform has none.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** Lays the screen under a translucent status bar. */
	public static void initSystemBar(Activity activity) {
		// Translucent status bars exist from KitKat on; older versions keep the normal bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/** Decodes a drawable resource with the low-memory RGB_565 config. */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, so transparent areas come
		// out opaque.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				// Errors on close are ignored; the decoded bitmap, or null, is still returned.
				is.close();
			} catch (Exception e) {
			}
		}
	}

	// ---- sizes ----

	public static int bytesToMb(long bytes) {
		// Integer division truncates: 1,572,864 bytes, which is 1.5 MB, gives 1.
		return (int) (bytes / (1024 * 1024));
	}

	public static int bytesToKB(long bytes) {
		// Truncates in the same way: 1,500 bytes gives 1.
		return (int) (bytes / 1024);
	}

	/** Bytes as text: "0.50KB", "1.25MB", "2.00GB". */
	public static String bytes2kbDouble(long bytes) {
		DecimalFormat df = new DecimalFormat("0.00");
		double kb = bytes / 1024.0;
		// Each unit is used while the value stays under 1024 of it. 1,536 bytes is 1.5 KB and
		// gives "1.50KB", while 1,048,576 bytes reaches 1024 KB and gives "1.00MB".
		if (kb < 1024)
			return df.format(kb) + "KB";
		double mb = kb / 1024.0;
		if (mb < 1024)
			return df.format(mb) + "MB";
		// GB is the top unit, so 2 TB prints as "2048.00GB".
		return df.format(mb / 1024.0) + "GB";
	}

	// ---- installed apps ----

	/** Installed apps that hold the INTERNET permission. */
	public static List<PInfo> getInternetAppInfos(Context context) {
		List<PInfo> list = new ArrayList<PInfo>();
		PackageManager pm = context.getPackageManager();
		// GET_PERMISSIONS fills requestedPermissions; without it that array would be null and
		// every package would be skipped.
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		for (PackageInfo info : packages) {
			// Packages that request no permissions have a null array and are skipped.
			if (info.requestedPermissions == null || info.applicationInfo == null)
				continue;
			for (String permission : info.requestedPermissions) {
				if (Manifest.permission.INTERNET.equals(permission)) {
					PInfo p = new PInfo();
					p.setPname(info.packageName);
					p.setAppname(String.valueOf(info.applicationInfo.loadLabel(pm)));
					// Apps that share a user id also share this uid, so the list can hold several
					// entries with the same uid.
					p.setUid(info.applicationInfo.uid);
					list.add(p);
					// Stops at the first match, so a package listing INTERNET twice is added only
					// once.
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Throws NameNotFoundException for a package that is not installed, so callers must catch it.
	 */
	public static ApplicationInfo getApplicationInfoByPname(String pname, Context context)
			throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getApplicationInfo(pname, 0);
	}

	public static String getVersion(Context context) {
		try {
			// A failed lookup gives ""; a package with no versionName gives null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** A meta-data value of the application in the manifest, or "". */
	public static String getAppMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Values of any type, such as an integer, come back through String.valueOf. A missing
			// key or a missing metadata block gives "".
			if (ai.metaData != null && ai.metaData.get(key) != null)
				return String.valueOf(ai.metaData.get(key));
		} catch (Exception e) {
		}
		return "";
	}

	public static boolean checkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the active network counts, and a network that is still connecting reports false.
		return info != null && info.isConnected();
	}

	// ---- time ----

	@SuppressLint("SimpleDateFormat")
	public static String getTime() {
		// Uses the local time zone and a 24-hour clock, to the second.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The day of ms as year, two-digit month and day: 2024-06-05 gives "2024065". */
	public static String formatDate(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		// Calendar.MONTH counts from 0, hence the +1. Only the month is zero-padded, not the day.
		int month = c.get(Calendar.MONTH) + 1;
		return c.get(Calendar.YEAR) + (month < 10 ? "0" : "") + month + c.get(Calendar.DAY_OF_MONTH);
	}

	/** Pads a one-digit day after the sixth character: "2024065" gives "20240605". */
	public static String insertAfter6(String date) {
		// Only a 7-character value is padded, which with a four-digit year means a one-digit day.
		// Values of other lengths come back unchanged, and so does null.
		if (date != null && date.length() == 7)
			return date.substring(0, 6) + "0" + date.substring(6);
		return date;
	}

	// ---- recharge service ----

	/** An 11-digit mobile number: 1, then 3 to 9, then nine digits. */
	public static boolean isLegalPhoneNum(String num) {
		return num != null && PHONE.matcher(num).matches();
	}

	/** Whether the service's reply says success. */
	public static boolean realSuccess(String json) {
		try {
			// Unparsable or null input, or a missing success field, gives false instead of
			// throwing.
			return new JSONObject(json).optBoolean("success", false);
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the package reply holds packages to sell (code "0"). */
	public static boolean judgeReal(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// Both must hold: success is true and code is the string "0". A numeric 0 code also
			// passes, because optString turns it into "0".
			return obj.optBoolean("success", false) && "0".equals(obj.optString("code"));
		} catch (Exception e) {
			return false;
		}
	}

	public static void sendSMS(String to, String body, PendingIntent sent) {
		SmsManager sms = SmsManager.getDefault();
		// divideMessage splits a long body into SMS-sized parts, and each part is sent with the
		// same sent intent, so that intent can fire once per part.
		for (String part : sms.divideMessage(body))
			sms.sendTextMessage(to, null, part, sent, null);
	}
}
