/*
 * Keeps the traffic plan, the mobile-data totals and the per-app counters in one singleton: plan
 * values in NETCTRL, running totals in preferences through Helper, per-app bytes in APPINFOS.
 * Every read of the totals goes through sample(), which adds the counters' growth since the stored
 * mark and moves the mark, so no bytes are lost or counted twice. Totals are keyed by day and by
 * the start day of the billing month, so crossing either boundary starts a new total.
 */
package com.entity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;

import com.extdata.AdsApplication;
import com.extdata.Helper;
import com.syrarex.MainActivity;
import com.syrarex.R;
import com.syrarex.ui.OperatorInfoActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The traffic bookkeeping, shared by the traffic screens and the VPN service's binder.
 * <ul>
 * <li>The plan is the NETCTRL row: MAX_TRAFFIC (bytes a month), ACCOUNT_DAY (first day of the
 * billing month, 1..28), THRESHOLD_FLAG / THRESHOLD_VALUE (daily warning on, warning amount in
 * MB), WIFI_FLAG / MOBILE_FLAG (all apps may use wifi / mobile data), TIME_FLAG / START_TIME /
 * END_TIME (sleep period).</li>
 * <li>Mobile data used this billing month and today is counted from TrafficStats' mobile
 * counters: each reading adds what the counters grew by since the previous one (all of it after
 * a reboot reset them). The totals live in the "setting" preferences and start again at 0 on a
 * new day / billing month.</li>
 * <li>Per app (APPINFOS): the bytes each uid used since the previous update go to the wifi (W*)
 * or mobile (M*) day, week and month columns by the network in use; UID_RX / UID_TX keep the
 * uid's counters of that update.</li>
 * <li>With traffic control on, the running service's checks (checkTraffic, screenOn) warn once a
 * day when today's use passes today's allowance (daily warning on), tell the mobile data used while
 * the screen was off (lock-screen tip on) and forbid mobile data for all apps once this billing
 * month's use reaches the plan (cut-off on).</li>
 * </ul>
 */
public class AdsTrafficStatistics {

	/**
	 * Plan sizes arrive in MB and are stored in bytes, using 1,048,576 bytes to the MB.
	 */
	private static final long MB = 1024 * 1024;

	/**
	 * MARK holds the mobile counters at the last sample; DAY and CYCLE hold the keys the two
	 * totals belong to; the APP_ keys hold the periods the APPINFOS columns were last zeroed for;
	 * WARNED_DAY holds the day of the last daily warning.
	 */
	private static final String KEY_MARK = "TRAFFIC_MOBILE_MARK";
	private static final String KEY_MONTH_USED = "TRAFFIC_MONTH_USED";
	private static final String KEY_DAY_USED = "TRAFFIC_DAY_USED";
	private static final String KEY_DAY = "TRAFFIC_DAY";
	private static final String KEY_CYCLE = "TRAFFIC_CYCLE";
	private static final String KEY_APP_DAY = "APP_TRAFFIC_DAY";
	private static final String KEY_APP_WEEK = "APP_TRAFFIC_WEEK";
	private static final String KEY_APP_CYCLE = "APP_TRAFFIC_CYCLE";
	private static final String KEY_WARNED_DAY = "TRAFFIC_WARNED_DAY";
	private static final String NOTICE_CHANNEL = "traffic_notice";

	private static AdsTrafficStatistics sInstance;

	/** Traffic control on mobile data, the lock-screen tip and cutting off when the plan is used up. */
	private volatile boolean mGprsManager = true;
	private volatile boolean mLockedTip = true;
	private volatile boolean mDisconnect = true;
	/** The mobile counters when the screen went off, -1 while it is on. */
	private volatile long mScreenOffMark = -1;

	/** uid → {bytes, elapsed ms} of the previous getstruct reading. */
	private final Map<Integer, long[]> mLastUidBytes = new HashMap<Integer, long[]>();

	public static synchronized AdsTrafficStatistics singleTrafficStatistics() {
		if (sInstance == null) {
			sInstance = new AdsTrafficStatistics();
		}
		return sInstance;
	}

	/**
	 * No context is stored; every call fetches the application instance.
	 */
	private static Context context() {
		return AdsApplication.getInstance();
	}

	// ---- the plan (NETCTRL) ----

	private static String netctrl(String column) {
		return DatabaseHelper.getInstance(context()).exeScalar("select " + column + " from NETCTRL");
	}

	private static void setNetctrl(ContentValues values) {
		// There is no where clause, so every NETCTRL row takes the values.
		DatabaseHelper.getInstance(context()).update("NETCTRL", values, null);
	}

	private static long parse(String value) {
		try {
			// Null, blank and non-numeric values all read as 0, which callers treat as unset:
			// accountDay turns it into 1, and checkTraffic skips the cut-off when the plan is 0.
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public void setClearDay(int day) {
		sample(); // what this billing month used so far stays counted under the new day
		ContentValues values = new ContentValues();
		values.put("ACCOUNT_DAY", String.valueOf(day));
		setNetctrl(values);
		// Re-keying the cycle to its new start keeps the month total just sampled, so the next
		// sample does not reset it. Example: moving the day from 1 to 15 on the 20th keeps the
		// month's bytes under the cycle that starts on the 15th.
		Helper.set(context(), KEY_CYCLE, cycleKey(Calendar.getInstance()));
		Helper.set(context(), OperatorInfoActivity.DATE, day - 1); // the settings screens' index into R.array.dates
	}

	/**
	 * Stores the daily-warning flag (0/1) and the warning amount in MB (-1 clears it to 0), and
	 * returns the bytes a day that amount leaves for the rest of the billing month.
	 */
	public String setMaxTrafficValue(int flag, int warnMb) {
		ContentValues values = new ContentValues();
		values.put("THRESHOLD_FLAG", String.valueOf(flag));
		values.put("THRESHOLD_VALUE", String.valueOf(Math.max(warnMb, 0)));
		setNetctrl(values);
		return getTodayWaringTraffic();
	}

	/** The warning amount spread over the days left in the billing month, in bytes. */
	public String getTodayWaringTraffic() {
		long warn = parse(netctrl("THRESHOLD_VALUE")) * MB;
		// daysLeft is at least 1, so this never divides by zero. Example: a 600 MB warning with 10
		// days left gives 62914560 bytes, which is 60 MB a day.
		return String.valueOf(warn / daysLeft(Calendar.getInstance()));
	}

	/** New plan total and / or used amount this month, in MB; -1 leaves that value as it is. */
	public void recalibrateGPRS(int totalMb, int usedMb) {
		// Sampling first banks the growth so far; a new used amount then overwrites the month
		// total outright.
		sample();
		if (totalMb != -1) {
			ContentValues values = new ContentValues();
			// MB is a long, so the product cannot overflow int for large plans.
			values.put("MAX_TRAFFIC", String.valueOf(totalMb * MB));
			setNetctrl(values);
		}
		if (usedMb != -1) {
			Helper.set(context(), KEY_MONTH_USED, usedMb * MB);
		}
	}

	public void gprsManager(boolean on) {
		mGprsManager = on;
	}

	public void setLockedTipFlag(boolean on) {
		mLockedTip = on;
	}

	public void setDisconnectFlag(boolean on) {
		mDisconnect = on;
	}

	/** Allows (on) or forbids every app on wifi (net 1) or mobile data (net 2). */
	public void openSwitchs(boolean on, int net) {
		String flag = on ? "1" : "0";
		ContentValues plan = new ContentValues();
		// Any net other than 1 is treated as mobile.
		plan.put(net == 1 ? "WIFI_FLAG" : "MOBILE_FLAG", flag);
		setNetctrl(plan);
		ContentValues apps = new ContentValues();
		apps.put(net == 1 ? "W_ENABLE" : "M_ENABLE", flag);
		// With no where clause, every app takes the new value, overriding the per-app choices on
		// that network.
		DatabaseHelper.getInstance(context()).update("APPINFOS", apps, null);
	}

	/** Allows or forbids one app (uid) on wifi (net 1) or mobile data (net 2). */
	public void notifyUpdateItem(int uid, int net, boolean allow) {
		ContentValues values = new ContentValues();
		values.put(net == 1 ? "W_ENABLE" : "M_ENABLE", allow ? "1" : "0");
		// The uid is matched against APPINFOS _id, which notifyUpdateDB also reads as the uid.
		DatabaseHelper.getInstance(context()).update("APPINFOS", values, "_id=?",
				String.valueOf(uid));
	}

	/** The sleep period, start and end as "HH:MM". */
	public void openSleepModel(boolean on, String start, String end) {
		ContentValues values = new ContentValues();
		values.put("TIME_FLAG", on ? "1" : "0");
		values.put("START_TIME", start);
		values.put("END_TIME", end);
		setNetctrl(values);
	}

	// ---- mobile data used ----

	public String getUsedTraffic() {
		sample();
		return String.valueOf(Helper.get(context(), KEY_MONTH_USED, 0L));
	}

	public String getTodayUsedTraffic() {
		sample();
		return String.valueOf(Helper.get(context(), KEY_DAY_USED, 0L));
	}

	/**
	 * Days the rest of the plan lasts at this month's average use a day: 0 when it is used up,
	 * 100 when nothing was used yet.
	 */
	public int getPredictDays() {
		sample();
		long used = Helper.get(context(), KEY_MONTH_USED, 0L);
		long rest = parse(netctrl("MAX_TRAFFIC")) - used;
		// With no plan set, MAX_TRAFFIC reads as 0 and so does the result.
		if (rest <= 0) {
			return 0;
		}
		long perDay = used / daysGone(Calendar.getInstance());
		if (perDay == 0) {
			return 100;
		}
		// Example: with a 1024 MB plan and 300 MB used over 10 days, use is 30 MB a day and 724 MB
		// is left, which gives 24 days after integer division.
		return (int) Math.min(100, rest / perDay);
	}

	private static long mobileBytes() {
		// TrafficStats returns -1 when the counters are unavailable; clamping to 0 keeps that from
		// lowering the sum.
		return Math.max(TrafficStats.getMobileRxBytes(), 0)
				+ Math.max(TrafficStats.getMobileTxBytes(), 0);
	}

	/** The mobile bytes used since mark (none without a mark; all of now after a counter reset). */
	private static long grownSince(long mark, long now) {
		// Example: mark 5000 and now 7000 give 2000; now 300 after a reboot gives 300; mark -1
		// gives 0.
		return mark < 0 ? 0 : (now >= mark ? now - mark : now);
	}

	private synchronized void sample() {
		Context ctx = context();
		long now = mobileBytes();
		// -1 means there is no mark yet: the first sample records the counters and adds nothing.
		long mark = Helper.get(ctx, KEY_MARK, -1L);
		long grown = grownSince(mark, now);
		Calendar cal = Calendar.getInstance();
		long day = dayKey(cal);
		long cycle = cycleKey(cal);
		// A total whose stored key is not today's (or this cycle's) restarts from 0 before the
		// growth is added. All growth since the last sample therefore goes to the new day or
		// cycle.
		long dayUsed = Helper.get(ctx, KEY_DAY, 0L) == day ? Helper.get(ctx, KEY_DAY_USED, 0L) : 0;
		long monthUsed = Helper.get(ctx, KEY_CYCLE, 0L) == cycle ? Helper.get(ctx, KEY_MONTH_USED, 0L) : 0;
		Helper.set(ctx, KEY_DAY, day);
		Helper.set(ctx, KEY_CYCLE, cycle);
		Helper.set(ctx, KEY_DAY_USED, dayUsed + grown);
		Helper.set(ctx, KEY_MONTH_USED, monthUsed + grown);
		// Storing the mark last makes the next sample measure only from here.
		Helper.set(ctx, KEY_MARK, now);
	}

	// ---- the traffic manager's rules, checked by the running service ----

	/** Daily warning once a day past today's allowance; cut-off when the plan is used up. */
	public synchronized void checkTraffic() {
		// With traffic control off, nothing is sampled or checked here.
		if (!mGprsManager) {
			return;
		}
		sample();
		Context ctx = context();
		long today = Helper.get(ctx, KEY_DAY_USED, 0L);
		long allowance = parse(getTodayWaringTraffic());
		if ("1".equals(netctrl("THRESHOLD_FLAG")) && today > allowance
				&& Helper.get(ctx, KEY_WARNED_DAY, 0L) != Helper.get(ctx, KEY_DAY, 0L)) {
			Helper.set(ctx, KEY_WARNED_DAY, Helper.get(ctx, KEY_DAY, 0L));
			notice("warning", "今日已用移动数据" + Helper.bytes2kbDouble(today) + "，超过今日可用"
					+ Helper.bytes2kbDouble(allowance));
		}
		long max = parse(netctrl("MAX_TRAFFIC"));
		if (mDisconnect && max > 0 && Helper.get(ctx, KEY_MONTH_USED, 0L) >= max
				&& !"0".equals(netctrl("MOBILE_FLAG"))) {
			openSwitchs(false, 2);
			notice("cutoff", "本月流量已用完，已禁止全部应用使用移动数据");
		}
	}

	public void screenOff() {
		mScreenOffMark = mobileBytes();
	}

	/** Tells the mobile data used while the screen was off (lock-screen tip), then checks the rules. */
	public void screenOn() {
		// Without a screen-off mark nothing is reported; after a counter reset while the screen
		// was off, all current bytes are reported.
		long used = grownSince(mScreenOffMark, mobileBytes());
		// Clearing the mark makes a second screenOn report nothing.
		mScreenOffMark = -1;
		if (mGprsManager && mLockedTip && used > 0) {
			notice("locked", "锁屏期间使用移动数据" + Helper.bytes2kbDouble(used));
		}
		checkTraffic();
	}

	/** A traffic notice (tag: which one, a newer one replaces it) that opens the main screen. */
	private static void notice(String tag, String text) {
		Context ctx = context();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(NOTICE_CHANNEL, "流量提醒",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(ctx, NOTICE_CHANNEL);
		} else {
			builder = new Notification.Builder(ctx);
		}
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(ctx, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// The tag with id 0 gives each kind of notice one slot: warning, cutoff and locked replace
		// only their own kind.
		nm.notify(tag, 0, builder.build());
	}

	// ---- billing month dates ----

	private static int accountDay() {
		int day = (int) parse(netctrl("ACCOUNT_DAY"));
		// A value of 0 or less, including an unset one, reads as day 1.
		return day < 1 ? 1 : day;
	}

	/** The first day of the billing month that holds cal. */
	private static Calendar cycleStart(Calendar cal) {
		Calendar start = (Calendar) cal.clone();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		int accountDay = accountDay();
		// Example: with account day 15, the 10th of a month starts its cycle on the 15th of the
		// month before, and the 20th starts it on the 15th of the same month.
		if (cal.get(Calendar.DAY_OF_MONTH) < accountDay) {
			start.add(Calendar.MONTH, -1);
		}
		start.set(Calendar.DAY_OF_MONTH, accountDay);
		return start;
	}

	private static long cycleKey(Calendar cal) {
		return dayKey(cycleStart(cal));
	}

	private static long dayKey(Calendar cal) {
		// Year times 1000 plus day of year is unique, since day of year is at most 366.
		return cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR);
	}

	private static long weekKey(Calendar cal) {
		return cal.get(Calendar.YEAR) * 100L + cal.get(Calendar.WEEK_OF_YEAR);
	}

	/** Days of the billing month gone, today included. */
	private static long daysGone(Calendar cal) {
		// Example: a cycle that began at midnight on the 15th, read at noon on the 17th, gives 2
		// whole days plus 1, which is 3.
		return (cal.getTimeInMillis() - cycleStart(cal).getTimeInMillis()) / (24 * 3600 * 1000L) + 1;
	}

	/** Days left in the billing month, today included. */
	private static long daysLeft(Calendar cal) {
		Calendar next = cycleStart(cal);
		next.add(Calendar.MONTH, 1);
		// Adding one day minus 1 ms rounds up, so 12.5 days left reads as 13, and part of today
		// still counts as a day.
		return Math.max(1, (next.getTimeInMillis() - cal.getTimeInMillis() + 24 * 3600 * 1000L - 1)
				/ (24 * 3600 * 1000L));
	}

	// ---- per app ----

	/** Adds each app's bytes since the previous update to its APPINFOS day, week and month columns. */
	public synchronized void notifyUpdateDB() {
		Context ctx = context();
		DatabaseHelper db = DatabaseHelper.getInstance(ctx);
		Calendar cal = Calendar.getInstance();
		String[] periods = { "DAY", "WEEK", "MONTH" };
		long[] keys = { dayKey(cal), weekKey(cal), cycleKey(cal) };
		String[] prefKeys = { KEY_APP_DAY, KEY_APP_WEEK, KEY_APP_CYCLE };
		for (int i = 0; i < periods.length; i++) {
			// When a period's key changes, the W and M columns of every app are zeroed, so each
			// column holds only the current day, week or billing month.
			if (Helper.get(ctx, prefKeys[i], 0L) != keys[i]) {
				ContentValues zero = new ContentValues();
				zero.put("W" + periods[i], "0");
				zero.put("M" + periods[i], "0");
				db.update("APPINFOS", zero, null);
				Helper.set(ctx, prefKeys[i], keys[i]);
			}
		}
		// The whole growth since the previous update is credited to the network active now.
		String net = onWifi(ctx) ? "W" : "M";
		List<String[]> rows = db.exeScalars(6, "select _id, UID_RX, UID_TX, " + net + "DAY, "
				+ net + "WEEK, " + net + "MONTH from APPINFOS");
		for (String[] row : rows) {
			int uid = Integer.parseInt(row[0]);
			long rx = TrafficStats.getUidRxBytes(uid);
			long tx = TrafficStats.getUidTxBytes(uid);
			// TrafficStats returns -1 for a uid it cannot read; such rows keep their stored
			// counters.
			if (rx < 0 || tx < 0) {
				continue;
			}
			long last = parse(row[1]) + parse(row[2]);
			// Stored counters of 0 only set the baseline; counters below the stored ones count all
			// current bytes. Example: stored 8000 and now 9500 add 1500.
			long grown = last == 0 ? 0 : (rx + tx >= last ? rx + tx - last : rx + tx);
			ContentValues values = new ContentValues();
			values.put("UID_RX", rx);
			values.put("UID_TX", tx);
			for (int i = 0; i < periods.length; i++) {
				values.put(net + periods[i], String.valueOf(parse(row[3 + i]) + grown));
			}
			db.update("APPINFOS", values, "_id=?", row[0]);
		}
	}

	private static boolean onWifi(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Bytes a second each app sent and received since the previous call: fills uids[] and
	 * bytesPerSec[] with the apps that had traffic (at most max and the arrays' length) and
	 * returns how many.
	 */
	public synchronized int getstruct(int[] uids, int[] bytesPerSec, int max) {
		int limit = Math.min(max, Math.min(uids.length, bytesPerSec.length));
		Set<Integer> appUids = new LinkedHashSet<Integer>();
		// Several packages can share one uid; the set keeps each uid once, in the order the
		// installed list gives.
		for (ApplicationInfo info : context().getPackageManager().getInstalledApplications(0)) {
			appUids.add(info.uid);
		}
		long time = SystemClock.elapsedRealtime();
		int count = 0;
		for (int uid : appUids) {
			long rx = TrafficStats.getUidRxBytes(uid);
			long tx = TrafficStats.getUidTxBytes(uid);
			if (rx < 0 || tx < 0) {
				continue;
			}
			// Every readable uid gets its new reading stored, even past the limit, so the next
			// call measures all of them from now.
			long[] last = mLastUidBytes.put(uid, new long[] { rx + tx, time });
			// The first reading of a uid only sets its baseline; unchanged or reset counters, and
			// arrays already full, add no entry.
			if (last != null && time > last[1] && rx + tx > last[0] && count < limit) {
				uids[count] = uid;
				// Example: 300000 more bytes over 1500 ms gives 200000 bytes a second.
				bytesPerSec[count] = (int) ((rx + tx - last[0]) * 1000 / (time - last[1]));
				count++;
			}
		}
		return count;
	}

	/** Forgets an app that was uninstalled. */
	public synchronized void forgetUid(int uid) {
		// The next getstruct then treats a reused uid as new and sets a baseline instead of a
		// rate.
		mLastUidBytes.remove(uid);
	}
}
