/*
 * Handles each push message on the IntentService worker thread, one at a time. It parses the JSON,
 * raises the stored badge count, signals the main screen, then posts a notification. Any failure
 * along the way, such as missing JSON or a count that is not a number, is only logged. Steps done
 * before the failure stay done.
 */
package com.receiver;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.extdata.Helper;
import com.syrarex.InformationCenter;
import com.syrarex.MainActivity;
import com.syrarex.R;

import org.json.JSONObject;

/**
 * The service the push SDK hands each message to (registered by the main screen with
 * PushAgent.setPushIntentServiceClass). The message is the JSON text in the extra "body":
 * {"msg_id":…, "body":{"title":…, "text":…}}. Each message adds one to the notice badge
 * (ring_count, which the information centre clears), refreshes the badge on the main screen and
 * shows the message as a notification that opens the information centre.
 */
public class MyPushIntentService extends IntentService {

	/**
	 * Channel id used on Android 8 and later. Creating a channel with the same id on each message
	 * is allowed and keeps one channel.
	 */
	private static final String CHANNEL_ID = "push_notice";

	public MyPushIntentService() {
		super("MyPushIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			JSONObject message = new JSONObject(intent.getStringExtra("body"));
			JSONObject body = message.getJSONObject("body");
			Context context = getApplicationContext();

			String ringCount = Helper.ReadConfigStringData(context, "ring_count", "None");
			// The count is stored as text, and "None" stands for no count yet, so the first
			// message stores "1".
			int count = ringCount.equals("None") ? 0 : Integer.parseInt(ringCount);
			Helper.WriteConfigData(context, "ring_count", String.valueOf(count + 1));
			if (MainActivity.mainActivity != null) {
				// Message 9 is the badge refresh for the main screen's handler. Nothing is sent
				// while no main screen is alive.
				MainActivity.mainActivity.handler.sendEmptyMessage(9);
			}

			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息",
						NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
			Intent open = new Intent(context, InformationCenter.class);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Request code
			// 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent.
			builder.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(body.optString("title"))
					.setContentText(body.optString("text"))
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, 0, open,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			// The id is the hash of msg_id, so a repeated msg_id replaces its earlier
			// notification. All messages lacking msg_id share one id and replace each other.
			nm.notify(message.optString("msg_id").hashCode(), builder.build());
		} catch (Exception e) {
			Helper.PrintLog("push message " + e.getMessage());
		}
	}
}
