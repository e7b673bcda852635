/*
 * Reaches the traffic screens through MainActivity with a real VpnRouterService bound. startMain
 * registers the service's binder for bindService, builds MainActivity and presses the traffic
 * button. It answers the consent request with RESULT_OK, runs the service's start command and
 * waits until the dashboard intent is started. Tests then build each screen from the intents they
 * started, forwarding results and broadcasts by hand. Because some work runs on other threads,
 * waitFor alternates real sleeps with looper time until a condition holds.
 */
package com.syrarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.entity.DatabaseHelper;
import com.syrarex.MainActivity;
import com.syrarex.R;
import com.syrarex.VpnRouterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The traffic screens as reached from the main screen, with MainActivity handing their events on:
 * the SMS check (its reply is read on MainActivity's event thread) and the firewall's all-apps
 * switch.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficFromMainTest {

	private static final long MB = 1024 * 1024;
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<VpnRouterService> service;
	private ActivityController<MainActivity> main;
	/**
	 * The last screen a test built, torn down before MainActivity in stop.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void startMain() throws Exception {
		service = Robolectric.buildService(VpnRouterService.class).create();
		// bindService for VpnRouterService gets this service's own onBind binder, so MainActivity
		// talks to the created service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnRouterService.class),
				service.get().onBind(new Intent(app, VpnRouterService.class)));
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// the traffic button while blocking is off: consent, start, then the dashboard opens
		main.get().findViewById(R.id.open_webandvideo_btn).performClick();
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, null);
		// Delivers the start the consent led to (flags 0, start id 1) before waiting for the
		// dashboard.
		service.startCommand(0, 1);
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
	}

	@After
	public void stop() throws Exception {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		main.pause().stop().destroy();
		service.destroy();
		TrafficTestSupport.disconnectVpn();
	}

	/**
	 * Up to 200 rounds, each of 50 ms real sleep so other threads can run and 100 ms of main
	 * looper time: at most about 10 s of wall time. The final assert fails the test if the
	 * condition never came true.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.call());
	}

	@Test
	public void firstSmsCheckAsksTheOperatorReadsTheReplyAndUpdatesThePlan() throws Exception {
		// The SIM operator and the operator's reply in the inbox are set before the check, so the
		// reply is already there to be read once the send is reported.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("46001");
		TrafficTestSupport.installInbox().receive("10010", "您好，您本月国内流量共有2048MB，已用512MB，剩余1536MB。");
		Intent dashboard = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(TrafficManagerActivity.class.getName(), dashboard.getComponent().getClassName());
		screen = Robolectric.buildActivity(TrafficManagerActivity.class, dashboard).setup();
		TrafficManagerActivity tm = (TrafficManagerActivity) screen.get();

		// the first check goes through the operator picker
		tm.findViewById(R.id.btn_check_traffic).performClick();
		// With no check done yet, the check button opens the operator picker for a result instead
		// of texting at once.
		Intent toOperator = shadowOf(tm).getNextStartedActivityForResult().intent;
		OperatorInfoActivity oi = Robolectric.buildActivity(OperatorInfoActivity.class, toOperator).setup().get();
		assertEquals("保存并校准", ((TextView) oi.findViewById(R.id.btn_save)).getText().toString());
		oi.findViewById(R.id.btn_save).performClick();
		// The picker's own result code is handed back to the dashboard, which then sends the query
		// text.
		shadowOf(tm).receiveResult(toOperator, shadowOf(oi).getResultCode(), null);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10010 CXLL", sms.getDestinationAddress() + " " + sms.getText());
		// the report of its sending; MainActivity then reads the reply
		tm.sendOrderedBroadcast(new Intent("SMS_SEND_ACTIOIN"), null, null, null, Activity.RESULT_OK,
				null, null);
		waitFor(() -> "校准成功".equals(ShadowToast.getTextOfLatestToast()));

		// From the reply's 2048 MB total, 512 MB used and 1536 MB left. The table holds 2048 ×
		// 1048576 = 2147483648 bytes, and the service 512 × 1048576 = 536870912.
		assertEquals("总共2048MB", ((TextView) tm.findViewById(R.id.txv_total_traffic)).getText().toString());
		assertEquals("512MB", ((TextView) tm.findViewById(R.id.txtv_content_mouth)).getText().toString());
		assertEquals("1536", ((TextView) tm.findViewById(R.id.txv_surplus)).getText().toString());
		assertEquals(String.valueOf(2048 * MB), DatabaseHelper.getInstance(app)
				.exeScalar("select MAX_TRAFFIC from NETCTRL"));
		assertEquals(String.valueOf(512 * MB), MainActivity.getVpnService().getUsedTraffic());
	}

	@Test
	public void firewallAllAppsSwitchReachesTheService() throws Exception {
		// An APPINFOS row with uid 10123 that the all-apps switch must reach.
		ContentValues row = new ContentValues();
		row.put("_id", 10123);
		row.put("APPPACAGENAME", "com.syrarex");
		DatabaseHelper.getInstance(app).insert("APPINFOS", row);
		TrafficManagerActivity tm = Robolectric.buildActivity(TrafficManagerActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		tm.findViewById(R.id.btn_traffic_fire_wall).performClick();
		screen = Robolectric.buildActivity(TrafficFirewallActivity.class,
				shadowOf(tm).getNextStartedActivity()).setup();
		TrafficFirewallActivity tf = (TrafficFirewallActivity) screen.get();
		// The dashboard is finished so only the firewall screen remains.
		tm.finish();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the list loads

		tf.findViewById(R.id.btn_mobile).performClick();
		View dialog = tf.popupWindow.getContentView();
		assertEquals("通过移动网络联网", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// The forbid-all choice writes through the service, so M_ENABLE for 10123 and the table's
		// MOBILE_FLAG become "0" only after waitFor.
		dialog.findViewById(R.id.btn_forbid_all).performClick();
		waitFor(() -> "0".equals(DatabaseHelper.getInstance(app)
				.exeScalar("select M_ENABLE from APPINFOS where _id = 10123")));
		assertEquals("0", DatabaseHelper.getInstance(app).exeScalar("select MOBILE_FLAG from NETCTRL"));
	}
}
