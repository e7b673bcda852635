package com.syrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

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
		ShadowTrafficStats.setMobileRxBytes((int) (rxMb * MB));
		ShadowTrafficStats.setMobileTxBytes((int) (txMb * MB));
	}

	@Test
	public void mobileUseIsCountedAndRecalibrationChangesWhatIsReported() throws Exception {
		mobileCounters(10, 0);
		assertEquals("0", vpn.getUsedTraffic()); // the first reading only sets the mark
		mobileCounters(15, 1);
		assertEquals(String.valueOf(6 * MB), vpn.getUsedTraffic());
		assertEquals(String.valueOf(6 * MB), vpn.getTodayUsedTraffic());
		mobileCounters(2, 0); // a reboot restarted the counters: all of the new reading counts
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
		assertEquals(String.valueOf(40 * MB), vpn.getUsedTraffic());
		int predicted = vpn.getPredictDays();
		assertTrue(predicted > 0 && predicted <= 100);
		vpn.recalibrateGPRS(-1, 100);
		assertEquals(0, vpn.getPredictDays()); // used up

		// billing day 1 (the default): the warning amount spread over the days left this month
		Calendar now = Calendar.getInstance();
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
		vpn.notifyUpdateItem(10050, 1, false);
		assertEquals("0", db.exeScalar("select W_ENABLE from APPINFOS where _id=?", "10050"));
		assertEquals("1", db.exeScalar("select M_ENABLE from APPINFOS where _id=?", "10050"));
		assertEquals("1", db.exeScalar("select W_ENABLE from APPINFOS where _id=?", "10051"));

		vpn.openSwitchs(false, 2);
		assertEquals("0", netctrl("MOBILE_FLAG"));
		assertEquals("1", netctrl("WIFI_FLAG"));
		assertEquals("0", db.exeScalar("select count(*) from APPINFOS where M_ENABLE='1'"));
		vpn.notifyUpdateItem(10051, 2, true);
		assertEquals("1", db.exeScalar("select M_ENABLE from APPINFOS where _id=?", "10051"));
	}
}
