/*
 * Routes two system broadcasts by action: boot completion and the closing of system dialogs. Any
 * other action is ignored.
 */
package com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.extdata.Helper;
import com.syrarex.BootActivity;

/**
 * Boot: when the start-at-boot setting (BOOT_STATE) is on, opens BootActivity, which asks for the
 * VPN consent and starts the VPN service. Home key (registered by BootActivity while it is shown):
 * closes BootActivity.
 */
public class AdsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// The setting defaults to true, so a device with no stored value opens BootActivity at
			// boot.
			if (Helper.ReadConfigBooleanData(context, "BOOT_STATE", true)) {
				Intent boot = new Intent(context, BootActivity.class);
				// A receiver's context is not an activity, so the new-task flag is needed to start
				// an activity from it.
				boot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(boot);
			}
		} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
			// Only the home key reason closes the screen; the null check covers the time when
			// BootActivity is not shown.
			if ("homekey".equals(intent.getStringExtra("reason"))
					&& BootActivity.bootactivity != null) {
				BootActivity.bootactivity.finish();
			}
		}
	}
}
