/*
 * Tests the traffic dashboard, built on its own with the service binder set by TrafficTestSupport.
 * The first test calibrates the service and adds mobile bytes through ShadowTrafficStats, then
 * checks the total, month, day and remaining figures. The second opens each tool button on a fresh
 * screen and checks which activity it starts. The third checks that a check with no SIM operator
 * only shows a toast.
 */
package com.syrarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.aidl.IAdsVpnService;
import com.extdata.Helper;
import com.syrarex.R;
import com.syrarex.RateOptimizeActivity;
import com.syrarex.RealTimeFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

/** The traffic dashboard: its figures and its tools (its SMS check: TrafficFromMainTest). */
@RunWith(RobolectricTestRunner.class)
public class TrafficManagerActivityTest {

	private static final long MB = 1024 * 1024;
	private IAdsVpnService vpn;
	private ActivityController<TrafficManagerActivity> controller;

	@Before
	public void setUp() throws Exception {
		vpn = TrafficTestSupport.connectVpn();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.destroy();
		}
		TrafficTestSupport.disconnectVpn();
	}

	/**
	 * Builds the dashboard and gives it 300 ms of looper time to read its figures; the controller
	 * is kept for tearDown.
	 */
	private TrafficManagerActivity open() {
		controller = Robolectric.buildActivity(TrafficManagerActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return controller.get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void dashboardShowsMonthDayAndDaysLeftFromTheService() throws Exception {
		// A 1000 MB plan with 250 MB used, as the dashboard shows below.
		vpn.recalibrateGPRS(1000, 250);
		// ShadowTrafficStats takes an int; 5 MB is 5242880 bytes. The month then shows 250 + 5 =
		// 255 MB, the day 5 MB, and the remainder 1000 − 255 = 745.
		ShadowTrafficStats.setMobileRxBytes((int) (5 * MB)); // 5 MB more since the service's last reading
		// With FIRST_CHECK false the dashboard treats a check as done, which brings up the
		// check-success area.
		Helper.set(RuntimeEnvironment.getApplication(), TrafficManagerActivity.FIRST_CHECK, false);

		TrafficManagerActivity tm = open();

		assertEquals("总共1000MB", text(tm, R.id.txv_total_traffic));
		assertEquals("255MB", text(tm, R.id.txtv_content_mouth));
		assertEquals("5MB", text(tm, R.id.txtv_content_day));
		assertEquals("745", text(tm, R.id.txv_surplus));
		assertEquals(View.VISIBLE, tm.findViewById(R.id.rl_check_succ).getVisibility());
		assertEquals(View.VISIBLE, tm.findViewById(R.id.txv_days_estimate).getVisibility());
		assertTrue(text(tm, R.id.txv_days_estimate).matches("预计使用天数\\d+天"));
	}

	@Test
	public void toolButtonsOpenTheirScreens() {
		// buttons[i] must open screens[i]; the two arrays stay in the same order.
		int[] buttons = { R.id.btn_traffic_screen_close, R.id.btn_traffic_fire_wall,
				R.id.traffic_setting, R.id.btn_test_speed, R.id.btn_real_traffic };
		Class<?>[] screens = { RateOptimizeActivity.class, TrafficFirewallActivity.class,
				TrafficSettingActivity.class, TestNetSpeedActivity.class, RealTimeFlow.class };
		for (int i = 0; i < buttons.length; i++) {
			// a fresh screen each time: clicks within a second of each other are dropped
			TrafficManagerActivity tm = open();
			tm.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(tm).getNextStartedActivity().getComponent().getClassName());
			// Nulled after destroy so tearDown does not destroy the same screen twice.
			controller.destroy();
			controller = null;
		}
	}

	@Test
	public void checkWithoutKnownSimSaysSo() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimOperator("");
		TrafficManagerActivity tm = open();
		tm.findViewById(R.id.btn_check_traffic).performClick();
		assertEquals("无SIM卡", ShadowToast.getTextOfLatestToast());
		// After the toast, no screen is started.
		assertEquals(null, shadowOf(tm).getNextStartedActivity());
	}
}
