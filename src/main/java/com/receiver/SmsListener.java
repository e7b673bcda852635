/*
 * Wraps one dynamically registered receiver. startListen stores the listener and registers the
 * receiver, and unregisterListener undoes both. The result code of the sent broadcast, set by the
 * SMS system, picks which callback runs.
 */
package com.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Listens for the "sent" broadcast of the check message (the PendingIntent with action
 * SMS_SEND_ACTIOIN) and tells the listener whether the message went out.
 */
public class SmsListener {

	public static final String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";

	private Context mContext;
	private SmsStateListener mStateListener = null;
	private boolean mRegistered = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After unregisterListener the listener is null, so a late broadcast is dropped.
			// Broadcasts with any other action are ignored too.
			if (mStateListener == null || !SMS_SEND_ACTIOIN.equals(intent.getAction())) {
				return;
			}
			// RESULT_OK is the only success; every other result code counts as a failed send.
			if (getResultCode() == Activity.RESULT_OK) {
				mStateListener.onSendSuccess();
			} else {
				mStateListener.onSendFailed();
			}
		}
	};

	public SmsListener(Context context) {
		mContext = context;
	}

	public void startListen(SmsStateListener listener) {
		mStateListener = listener;
		IntentFilter filter = new IntentFilter(SMS_SEND_ACTIOIN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// The sent broadcast comes back through the app's own PendingIntent.
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}
		// The flag lets unregisterListener call unregisterReceiver only while registered, since
		// unregistering a receiver that is not registered throws.
		mRegistered = true;
	}

	public void unregisterListener() {
		if (mRegistered) {
			mContext.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
		mStateListener = null;
	}

	public interface SmsStateListener {
		void onSendSuccess();

		void onSendFailed();
	}
}
