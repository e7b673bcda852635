/*
 * Binds VpnRouterService directly and calls its binder as the ui screens would, with mobile
 * traffic faked through ShadowTrafficStats counters set in whole MB. Results are read from the
 * binder's return values, from the NETCTRL and APPINFOS tables through DatabaseHelper, and from
 * the notifications posted. Screen-off use is simulated by broadcasting the screen actions.
 */
package com.syrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.aidl.IAdsVpnService;
import com.entity.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;

/** The firewall and traffic calls the ui screens make on the service's binder. */
@RunWith(RobolectricTestRunner.class)
public class VpnTrafficTest {

	private static final long MB = 1024 * 1024;

	private ServiceController<VpnRouterService> service;
	private IAdsVpnService vpn;

	@Before
	public void bind() {
		service = Robolectric.buildService(VpnRouterService.class).create();
		vpn = IAdsVpnService.Stub.asInterface(service.get().onBind(new Intent()));
	}

	@After
	public void unbind() {
		service.destroy();
		DatabaseHelper.destoryInstance();
	}

	private static String netctrl(String column) {
		return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
				.exeScalar("select " + column + " from NETCTRL");
	}

	private static void mobileCounters(long rxMb, long txMb) {
		// The shadow takes int bytes, so values up to 2047 MB fit; 1000 MB is 1048576000.
		ShadowTrafficStats.setMobileRxBytes((int) (rxMb * MB));
		ShadowTrafficStats.setMobileTxBytes((int) (txMb * MB));
	}

	@Test
	public void mobileUseIsCountedAndRecalibrationChangesWhatIsReported() throws Exception {
		mobileCounters(10, 0);
		assertEquals("0", vpn.getUsedTraffic()); // the first reading only sets the mark
		mobileCounters(15, 1);
		// Received plus sent, 15 + 1 = 16 MB, against the 10 MB mark gives 6 MB.
		assertEquals(String.valueOf(6 * MB), vpn.getUsedTraffic());
		assertEquals(String.valueOf(6 * MB), vpn.getTodayUsedTraffic());
		mobileCounters(2, 0); // a reboot restarted the counters: all of the new reading counts
		// The reading of 2 is below the mark, so the whole 2 MB is added: 6 + 2 = 8 MB.
		assertEquals(String.valueOf(8 * MB), vpn.getUsedTraffic());
		assertEquals(0, vpn.getPredictDays()); // no plan total set: nothing is left
	}

	@Test
	public void planAndWarningDecideTheDailyFigureAndThePrediction() throws Exception {
		mobileCounters(0, 0);
		vpn.recalibrateGPRS(100, 0);
		assertEquals(String.valueOf(100 * MB), netctrl("MAX_TRAFFIC"));
		assertEquals(100, vpn.getPredictDays()); // nothing used yet

		vpn.recalibrateGPRS(-1, 40); // -1 keeps the total
		assertEquals(String.valueOf(100 * MB), netctrl("MAX_TRAFFIC"));
		// The second argument sets the used amount directly, here 40 MB of the 100 MB plan.
		assertEquals(String.valueOf(40 * MB), vpn.getUsedTraffic());
		int predicted = vpn.getPredictDays();
		assertTrue(predicted > 0 && predicted <= 100);
		vpn.recalibrateGPRS(-1, 100);
		assertEquals(0, vpn.getPredictDays()); // used up

		// billing day 1 (the default): the warning amount spread over the days left this month
		Calendar now = Calendar.getInstance();
		// Days left including today: on the 20th of a 30-day month, 30 - 20 + 1 = 11, so the
		// figure is 314572800 / 11 = 28597527 bytes by integer division.
		long daysLeft = now.getActualMaximum(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH) + 1;
		assertEquals(String.valueOf(300 * MB / daysLeft), vpn.setMaxTrafficValue(1, 300));
		assertEquals("1", netctrl("THRESHOLD_FLAG"));
		assertEquals("300", netctrl("THRESHOLD_VALUE"));
		assertEquals("0", vpn.setMaxTrafficValue(0, -1)); // -1 clears it
		assertEquals("0", netctrl("THRESHOLD_VALUE"));
	}

	@Test
	public void firewallRulesAreKeptPerAppAndForAllApps() throws Exception {
		DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		for (int uid : new int[] { 10050, 10051 }) {
			ContentValues v = new ContentValues();
			v.put("_id", uid);
			v.put("APPPACAGENAME", "com.example.app" + uid);
			db.insert("APPINFOS", v);
		}
		// As the checks show, kind 1 acts on W_ENABLE and kind 2 on M_ENABLE, and only for the uid
		// given.
		vpn.notifyUpdateItem(10050, 1, false);
		assertEquals("0", db.exeScalar("select W_ENABLE from APPINFOS where _id=?", "10050"));
		assertEquals("1", db.exeScalar("select M_ENABLE from APPINFOS where _id=?", "10050"));
		assertEquals("1", db.exeScalar("select W_ENABLE from APPINFOS where _id=?", "10051"));

		// openSwitchs(false, 2) turns mobile off for all apps, clearing every M_ENABLE while the
		// WiFi flag stays 1; a later per-app call can turn one back on.
		vpn.openSwitchs(false, 2);
		assertEquals("0", netctrl("MOBILE_FLAG"));
		assertEquals("1", netctrl("WIFI_FLAG"));
		assertEquals("0", db.exeScalar("select count(*) from APPINFOS where M_ENABLE='1'"));
		vpn.notifyUpdateItem(10051, 2, true);
		assertEquals("1", db.exeScalar("select M_ENABLE from APPINFOS where _id=?", "10051"));
	}

	private static NotificationManager nm() {
		return (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The texts of the notices shown. */
	private static String notices() {
		StringBuilder texts = new StringBuilder();
		for (Notification n : shadowOf(nm()).getAllNotifications()) {
			// Each text is followed by '|', so no notices give an empty string and one gives
			// 'text|'.
			texts.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('|');
		}
		return texts.toString();
	}

	private static void screen(String action) {
		// Idling the main looper lets the registered receivers handle the broadcast before the
		// test goes on.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trafficManagerWarnsTellsScreenOffUseAndCutsOffAtThePlan() throws Exception {
		int[] uids = new int[8], rates = new int[8];
		mobileCounters(0, 0);
		vpn.recalibrateGPRS(1000, 0);
		// With 11 days left the allowance is 28597527 bytes, 27 MB after integer division, so the
		// counter is then set just below it at 26 MB.
		long allowanceMb = Long.parseLong(vpn.setMaxTrafficValue(1, 300)) / MB; // 300 MB over the days left
		vpn.gprsManager(true);
		vpn.setLockedTipFlag(true);
		vpn.setDisconnectFlag(true);
		mobileCounters(allowanceMb - 1, 0);
		vpn.getstruct(uids, rates, 8); // the main screen's periodic reading
		assertEquals("", notices()); // below today's allowance and the plan

		// With traffic control off, 1000 MB used over a screen-off period brings no notice, and
		// mobile stays allowed.
		vpn.gprsManager(false); // traffic control off: nothing acts
		screen(Intent.ACTION_SCREEN_OFF);
		mobileCounters(1000, 0);
		screen(Intent.ACTION_SCREEN_ON);
		vpn.getstruct(uids, rates, 8);
		assertEquals("", notices());
		assertEquals("1", netctrl("MOBILE_FLAG"));

		vpn.gprsManager(true);
		vpn.getstruct(uids, rates, 8);
		// The same 1000 MB now exceeds today's allowance and uses up the 1000 MB plan, so both
		// warnings come and mobile data is cut off.
		assertTrue(notices(), notices().contains("超过今日可用"));
		assertTrue(notices(), notices().contains("本月流量已用完"));
		assertEquals("0", netctrl("MOBILE_FLAG")); // as the firewall's 全部禁止

		nm().cancelAll();
		screen(Intent.ACTION_SCREEN_OFF);
		mobileCounters(1005, 0);
		screen(Intent.ACTION_SCREEN_ON);
		// After cancelAll only the screen-off notice returns: 1005 - 1000 = 5 MB used while
		// locked, shown with two decimals.
		assertEquals("锁屏期间使用移动数据5.00MB|", notices()); // the warning only once a day
	}
}
