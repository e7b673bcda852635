package com.syrarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.aidl.IAdsVpnService;
import com.extdata.Helper;
import com.syrarex.R;
import com.syrarex.RateOptimizeActivity;
import com.syrarex.RealTimeFlow;
import com.syrarex.event.TrafficCheckEvent;
import com.utils.TrafficCheckUtils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

/** The traffic dashboard: its figures, its tools and the SMS check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficTestSupport.SmsDevice.class)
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
		vpn.recalibrateGPRS(1000, 250);
		ShadowTrafficStats.setMobileRxBytes((int) (5 * MB)); // 5 MB more since the service's last reading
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
		assertEquals(null, shadowOf(tm).getNextStartedActivity());
	}

	/** Stands in for MainActivity, which hands the event to TrafficCheckUtils.startChecking. */
	public static class CheckEventCatcher {
		String number;

		public void onEvent(TrafficCheckEvent event) {
			number = event.mPhoneNum;
		}
	}

	@Test
	public void firstSmsCheckGoesThroughOperatorInfoAndUpdatesThePlan() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimOperator("46000");
		TrafficTestSupport.SmsInbox inbox = TrafficTestSupport.installInbox();
		CheckEventCatcher catcher = new CheckEventCatcher();
		EventBus.getDefault().register(catcher);
		try {
			TrafficManagerActivity tm = open();
			tm.findViewById(R.id.btn_check_traffic).performClick();

			Intent toOperator = shadowOf(tm).getNextStartedActivityForResult().intent;
			assertEquals(OperatorInfoActivity.class.getName(), toOperator.getComponent().getClassName());
			OperatorInfoActivity oi = Robolectric.buildActivity(OperatorInfoActivity.class, toOperator)
					.setup().get();
			assertEquals("保存并校准", text(oi, R.id.btn_save));
			oi.findViewById(R.id.btn_save).performClick();
			shadowOf(tm).receiveResult(toOperator, shadowOf(oi).getResultCode(), null);

			// the query went to the operator, and the report of its sending comes back
			assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()
					.getDestinationAddress());
			assertEquals("CXLL", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
			assertTrue(!tm.findViewById(R.id.btn_check_traffic).isEnabled());
			tm.sendOrderedBroadcast(new Intent("SMS_SEND_ACTIOIN"), null, null, null,
					Activity.RESULT_OK, null, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("10086", catcher.number);

			inbox.receive("10086", "尊敬的客户，截至今日您当月套餐内数据流量共1024.00MB，已使用200.00MB，剩余824.00MB。");
			TrafficCheckUtils.startChecking(RuntimeEnvironment.getApplication(), catcher.number);
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals("校准成功", ShadowToast.getTextOfLatestToast());
			assertEquals("总共1024MB", text(tm, R.id.txv_total_traffic));
			assertEquals("200MB", text(tm, R.id.txtv_content_mouth));
			assertEquals("824", text(tm, R.id.txv_surplus));
			assertEquals(String.valueOf(200 * MB), vpn.getUsedTraffic());
			assertTrue(tm.findViewById(R.id.btn_check_traffic).isEnabled());
			assertEquals(false, Helper.get(tm, TrafficManagerActivity.FIRST_CHECK, true));
		} finally {
			EventBus.getDefault().unregister(catcher);
		}
	}
}
