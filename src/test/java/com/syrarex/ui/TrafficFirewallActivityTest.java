/*
 * Tests the firewall list: it shows apps from APPINFOS with their month traffic, drops apps the
 * package manager no longer knows, and its per-row switches write one app's W_ENABLE and M_ENABLE.
 * setUp connects the VPN service binder, installs only the browser package and writes two APPINFOS
 * rows. One row is for the browser with 3 MB this month; the other is for a package that is not
 * installed. tearDown destroys the screen and disconnects, which also releases the database
 * helper.
 */
package com.syrarex.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.syrarex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The firewall: apps with their month traffic, per-app switches (all apps: TrafficFromMainTest). */
@RunWith(RobolectricTestRunner.class)
public class TrafficFirewallActivityTest {

	/**
	 * Set by the test so tearDown can destroy the screen even after a failed assertion.
	 */
	private ActivityController<TrafficFirewallActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Must come first: connectVpn calls destoryInstance, and the rows below go into the
		// instance getInstance opens afterwards.
		TrafficTestSupport.connectVpn();
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.example.browser";
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = pkg.packageName;
		pkg.applicationInfo.uid = 10123;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
		app(10123, "浏览器", "com.example.browser", 3 * 1024 * 1024);
		app(10200, "已卸载", "com.example.gone", 1024);
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.destroy();
		}
		TrafficTestSupport.disconnectVpn();
	}

	/**
	 * Writes one APPINFOS row keyed by uid; MMONTH is stored as a string of bytes.
	 */
	private static void app(int uid, String name, String pkg, long monthBytes) {
		ContentValues v = new ContentValues();
		v.put("_id", uid);
		v.put("APPNAME", name);
		v.put("APPPACAGENAME", pkg);
		v.put("MMONTH", String.valueOf(monthBytes));
		db().insert("APPINFOS", v);
	}

	private static DatabaseHelper db() {
		return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void listsAppsWithMonthTrafficAndItsSwitchesChangeOneAppsRules() {
		controller = Robolectric.buildActivity(TrafficFirewallActivity.class).setup();
		// 300 ms of looper time for the list to load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		TrafficFirewallActivity tf = controller.get();
		ListView list = (ListView) tf.findViewById(R.id.listv_firewall);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		// an app no longer installed is dropped from the table
		assertEquals("", db().exeScalar("select _id from APPINFOS where _id = 10200"));

		View row = adapter.getView(0, null, list);
		assertEquals("浏览器", ((TextView) row.findViewById(R.id.txv_app_name)).getText().toString());
		// The traffic cell shows Helper.bytes2kbDouble of the month bytes, here 3 × 1024 × 1024 =
		// 3145728.
		assertEquals(Helper.bytes2kbDouble(3 * 1024 * 1024),
				((TextView) row.findViewById(R.id.txv_value_item)).getText().toString());
		// Each switch click turns that app's flag from enabled to "0" for uid 10123 only, read
		// straight from the table.
		row.findViewById(R.id.btn_wifi_item).performClick();
		assertEquals("0", db().exeScalar("select W_ENABLE from APPINFOS where _id = 10123"));
		row.findViewById(R.id.btn_mobile_item).performClick();
		assertEquals("0", db().exeScalar("select M_ENABLE from APPINFOS where _id = 10123"));
	}
}
