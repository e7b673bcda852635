/*
 * A screen without a layout that starts the VPN service, loading the native VpnRouter library when
 * the class loads. On create and on restart it calls VpnRouterService.prepare. If consent is
 * needed it launches the returned intent and waits; otherwise it calls onActivityResult itself
 * with RESULT_OK. An OK result starts the service, marks Setting enabled, saves STATE "on" and
 * ISNEEDSTART true, then finishes. A static receiver for ACTION_CLOSE_SYSTEM_DIALOGS is registered
 * on resume and removed on destroy.
 */
package com.syrarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.extdata.AdsApplication;
import com.extdata.Helper;
import com.receiver.AdsBroadcastReceiver;
import com.umeng.message.PushAgent;

@SuppressLint("NewApi")
public class BootActivity extends Activity {
	/**
	 * Static handle to the latest instance, set in onCreate.
	 */
	public static BootActivity bootactivity = null;
	private AdsApplication mAPP = null;

	static {
		// Runs once when the class is loaded, before any instance is created.
		System.loadLibrary("VpnRouter");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 友盟推送
		PushAgent.getInstance(getApplicationContext()).onAppStart();
		bootactivity = this;
		mAPP = (AdsApplication) getApplication();
		startvpn();
	}

	private void startvpn() {
		try {
			Helper.PrintLog("startvpn");
			// A null intent means no consent screen is needed.
			Intent intent = VpnRouterService.prepare(getApplicationContext());
			if (intent != null) {
				startActivityForResult(intent, 1);
			} else {
				// The request code is 0 here and 1 above; onActivityResult looks only at the
				// result code.
				onActivityResult(0, RESULT_OK, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			registerHomeKeyReceiver(this);
		} catch (Exception e) {
		}
		StatService.onResume(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		startvpn();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterHomeKeyReceiver(this);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Any other result, such as a declined consent, saves nothing and leaves the activity
		// open.
		if (result == RESULT_OK) {
			Helper.PrintLog("startvpn RESULT_OK");
			Intent intent = new Intent(this, VpnRouterService.class);
			startService(intent);
			Setting.getInstance().setEnabled(true);
			Helper.WriteConfigData(this, "STATE", "on");
			Helper.WriteConfigBooleanData(BootActivity.this,
					"ISNEEDSTART", true);
			finish();
		}
	}

	/**
	 * Registered at the first onResume and unregistered in onDestroy. Failures on either side are
	 * swallowed.
	 */
	private static AdsBroadcastReceiver madsReceiver = null;

	/** 注册Home键监听 **/
	@SuppressLint("NewApi")
	private static void registerHomeKeyReceiver(Context context) {
		try {
			// This guard keeps repeated onResume calls from registering a second receiver.
			if (null != madsReceiver) {
				return;
			}
			madsReceiver = new AdsBroadcastReceiver();
			IntentFilter homeFilter = new IntentFilter(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.registerReceiver(madsReceiver, homeFilter);

		} catch (Exception e) {
		}

	}

	/** 注销Home键监听 **/
	private static void unregisterHomeKeyReceiver(Context context) {
		try {
			if (null != madsReceiver) {
				context.unregisterReceiver(madsReceiver);
				// Clearing the field lets a later onResume register a receiver again.
				madsReceiver = null;
			}
		} catch (Exception e) {
		}

	}

}
