/*
 * Runs the SMS traffic check end to end. sendMessage goes first; then startChecking polls the
 * inbox, passes the newest reply body to RateFlowSet.getFlowDetail, fills the missing figure, and
 * passes total and used to the VPN service. startChecking sleeps between polls, so it needs a
 * worker thread, and it reports only through EventBus events.
 */
package com.utils;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.extdata.Helper;
import com.syrarex.MainActivity;
import com.syrarex.RateFlowSet;
import com.syrarex.event.TrafficCheckCompletedEvent;
import com.syrarex.event.TrafficCheckCompletedEvent.TrafficCheckStatus;

import de.greenrobot.event.EventBus;

/**
 * The SMS traffic check of the traffic screens. The operator numbers, the query texts and the
 * reply parsing are RateFlowSet's; this class sends the query, waits for the reply in the inbox,
 * stores the plan through the VPN service and posts TrafficCheckCompletedEvent.
 */
public class TrafficCheckUtils {

	/**
	 * The content provider of received messages; reading it needs the READ_SMS permission.
	 */
	static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	/** The inbox is read every 3 s, at most 100 times, as RateFlowSet does. */
	private static final long CHECK_INTERVAL = 3000;
	private static final int MAX_CHECKS = 100;

	/**
	 * 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 unknown SIM, -1 no SIM.
	 */
	public static int getSimType(Context context) {
		return RateFlowSet.getSimType(context);
	}

	/**
	 * Sends the operator's traffic query for the SIM type; sentIntent may be null.
	 */
	public static void sendMessage(Context context, int simType, PendingIntent sentIntent) {
		RateFlowSet.sendmsm(context, simType, sentIntent);
	}

	/**
	 * Blocks until the operator's reply (a message from phoneNumber dated within the last minute)
	 * is in the inbox or the checks run out. Posts RECEIVE_SUCC when a reply is read, then
	 * SUCCESS with {total, remaining, used} MB, or FAILED.
	 */
	public static void startChecking(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		for (int i = 0; i < MAX_CHECKS; i++) {
			try {
				// Sleeping first gives the reply time to arrive; an interrupt stops the polling
				// and leads to FAILED.
				Thread.sleep(CHECK_INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
			// Each poll looks only at messages from phoneNumber dated within the minute before
			// that poll, newest first; the address has to match as stored.
			Cursor cur = cr.query(SMS_INBOX, new String[] { "body" },
					"address = ? AND date > ?",
					new String[] { phoneNumber,
							String.valueOf(System.currentTimeMillis() - 60 * 1000) },
					"date desc");
			// A null cursor still uses up one of the checks.
			if (null == cur) {
				continue;
			}
			String body = null;
			// Only the newest matching message is read.
			if (cur.moveToFirst()) {
				body = cur.getString(cur.getColumnIndex("body"));
			}
			cur.close();
			if (null != body) {
				Helper.PrintLog("body = " + body);
				// RECEIVE_SUCC goes out before parsing, so listeners see it even when parsing then
				// fails and FAILED follows.
				EventBus.getDefault().post(new TrafficCheckCompletedEvent(
						TrafficCheckStatus.RECEIVE_SUCC, null));
				int[] result = completeResult(RateFlowSet.getFlowDetail(body));
				// An unparsable reply ends the wait at once with FAILED, without waiting for
				// another message.
				if (null == result) {
					break;
				}
				try {
					// Passes total and used (indices 0 and 2). A failure here is only logged, and
					// SUCCESS is still posted.
					MainActivity.getVpnService().recalibrateGPRS(result[0], result[2]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				EventBus.getDefault().post(new TrafficCheckCompletedEvent(
						TrafficCheckStatus.SUCCESS, result));
				return;
			}
		}
		EventBus.getDefault().post(new TrafficCheckCompletedEvent(
				TrafficCheckStatus.FAILED, null));
	}

	/**
	 * Fills the figure a reply leaves out from the other two ({total, remaining, used}); null when
	 * the reply gave no total.
	 */
	static int[] completeResult(int[] arr) {
		// Fills the array in place. {0, 60, 40} gets a total of 100; {100, 0, 40} gets 60
		// remaining; {100, 60, 0} gets 40 used; {0, 0, 0} returns null.
		if (arr[0] < 1) {
			arr[0] = arr[1] + arr[2];
		}
		if (arr[0] < 1) {
			return null;
		}
		if (arr[2] < 1 && arr[1] > 0) {
			arr[2] = arr[0] - arr[1];
		}
		if (arr[1] < 1 && arr[0] > arr[2]) {
			arr[1] = arr[0] - arr[2];
		}
		return arr;
	}
}
