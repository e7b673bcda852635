/*
 * Posts or replaces the lasting status notification each time it is called. The text depends on
 * the open flag and, when open, on the first line of the block-count file. On Android O and later
 * a low-importance channel is registered first; registering an existing channel again is allowed.
 */
package com.entity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.extdata.Helper;
import com.syrarex.MainActivity;
import com.syrarex.R;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The lasting notification of the ad blocker, posted under the id R.string.app_name (the id the
 * settings screen cancels). On: the total of blocked ads from log/blockCount.txt. Off: blocking is
 * closed. Nothing is posted while the NOTAION_STATE setting is off.
 */
public class AdsNotification {

	private static final String CHANNEL_ID = "ads_state";

	public static void showAdsNotification(Context context, boolean open) {
		// The setting defaults to true, so a missing value still shows the notification.
		if (!Helper.ReadConfigBooleanData(context, "NOTAION_STATE", true)) {
			return;
		}
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String text = open ? "净网已开启，累计拦截" + readBlockCount() + "次"
				: "净网已关闭，点击打开";
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pi)
				.setOngoing(true);
		// The same id every time replaces the previous notification instead of adding another.
		nm.notify(R.string.app_name, builder.build());
	}

	private static String readBlockCount() {
		try (BufferedReader reader = new BufferedReader(new FileReader(
				Helper.m_strDataPath + "/log/blockCount.txt"))) {
			String line = reader.readLine();
			// An empty file, a missing file or any read failure shows 0.
			return line == null ? "0" : line.trim();
		} catch (Exception e) {
			return "0";
		}
	}
}
