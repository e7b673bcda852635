/*
 * Tests the settings screen. Values typed into the plan fields reach the service and the NETCTRL
 * row when focus leaves a field or the screen closes. The dialogs and switches write the billing
 * day, check frequency and switch preferences. The second test puts a proxy on MainActivity's
 * service field whose getUsedTraffic throws DeadObjectException. It checks that the screen still
 * opens and keeps the warning threshold already in the service.
 */
package com.syrarex.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.DeadObjectException;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aidl.IAdsVpnService;
import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.syrarex.MainActivity;
import com.syrarex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/** The settings screen saves the plan and its switches to the service and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class TrafficSettingActivityTest {

	private static final long MB = 1024 * 1024;
	private IAdsVpnService vpn;

	@Before
	public void setUp() throws Exception {
		vpn = TrafficTestSupport.connectVpn();
	}

	@After
	public void tearDown() throws Exception {
		TrafficTestSupport.disconnectVpn();
	}

	/**
	 * NETCTRL is read as a single row; the column name is joined into the query.
	 */
	private static String netctrl(String column) {
		return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
				.exeScalar("select " + column + " from NETCTRL");
	}

	/**
	 * Clicks an item in the latest dialog's list and idles so the choice is shown and saved before
	 * the next assertion.
	 */
	private static void pick(int item) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = dialog.getListView();
		items.performItemClick(items, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesPlanWarningDayFrequencyAndSwitches() throws Exception {
		ActivityController<TrafficSettingActivity> c = Robolectric
				.buildActivity(TrafficSettingActivity.class).setup();
		TrafficSettingActivity ts = c.get();

		EditText total = (EditText) ts.findViewById(R.id.edv_total);
		EditText used = (EditText) ts.findViewById(R.id.edv_used);
		EditText warning = (EditText) ts.findViewById(R.id.edv_waring_mouth);
		total.requestFocus();
		total.setText("2048");
		used.requestFocus(); // the total is pushed when its field loses focus
		// The used value reaches the service as 300 MB, 314572800 bytes.
		used.setText("0300"); // a leading zero is dropped
		warning.requestFocus();
		warning.setText("600");
		// Turning the daily warning on writes its flag and the 600 typed above into NETCTRL at
		// once.
		ts.findViewById(R.id.btn_traffic_waring).performClick(); // daily warning on
		assertEquals("1", netctrl("THRESHOLD_FLAG"));
		assertEquals("600", netctrl("THRESHOLD_VALUE"));

		ts.findViewById(R.id.btn_date).performClick();
		// Item 9 is the 10th: the button and ACCOUNT_DAY show 10, while the preference "DATE"
		// keeps the index 9.
		pick(9);
		assertEquals("10号", ((TextView) ts.findViewById(R.id.btn_date)).getText().toString());
		assertEquals("10", netctrl("ACCOUNT_DAY")); // the billing day the bookkeeping counts from
		ts.findViewById(R.id.btn_frequency_check).performClick();
		// Item 2 is every three days, kept as index 2 in CHECK_FREQUENCY.
		pick(2);
		assertEquals("每三天", ((TextView) ts.findViewById(R.id.btn_frequency_check)).getText().toString());
		// Three switches are turned off here; their preferences must read false against a default
		// of true.
		ts.findViewById(R.id.btn_connect_close).performClick();
		ts.findViewById(R.id.btn_traffic_screen_close).performClick();
		ts.findViewById(R.id.btn_traffic_ctrl).performClick();
		c.pause().stop().destroy(); // leaving pushes the field still being edited

		assertEquals(String.valueOf(2048 * MB), netctrl("MAX_TRAFFIC"));
		assertEquals(String.valueOf(300 * MB), vpn.getUsedTraffic());
		assertEquals(9, Helper.get(ts, "DATE", 0));
		assertEquals(2, Helper.get(ts, TrafficSettingActivity.CHECK_FREQUENCY, 0));
		assertEquals(false, Helper.get(ts, TrafficSettingActivity.TRAFFIC_WARING_USED_SWITCH, true));
		assertEquals(false, Helper.get(ts, TrafficSettingActivity.TRAFFIC_WARING_SCREEN_CLOSE_SWITCH, true));
		assertEquals(false, Helper.get(ts, TrafficSettingActivity.TRAFFIC_MANAGER_SWITCH, true));
		assertEquals(true, Helper.get(ts, TrafficSettingActivity.TRAFFIC_WARING_SWITCH, false));
		// Saving also marks the first check as done.
		assertEquals(false, Helper.get(ts, TrafficManagerActivity.FIRST_CHECK, true));
	}

	@Test
	public void usedTrafficThatCannotBeReadKeepsTheWarningThreshold() throws Exception {
		// Threshold flag on and value 600, set in the service before the failing proxy is
		// installed.
		vpn.setMaxTrafficValue(1, 600);
		final IAdsVpnService real = vpn;
		// Every call except getUsedTraffic goes to the real binder. A thrown
		// InvocationTargetException is unwrapped, so callers see the original exception type.
		IAdsVpnService failing = (IAdsVpnService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAdsVpnService.class }, (proxy, m, args) -> {
					if (m.getName().equals("getUsedTraffic"))
						throw new DeadObjectException(); // the service's process went away
					try {
						return m.invoke(real, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		// Same static field TrafficTestSupport.setVpn writes; tearDown's disconnectVpn sets it
		// back to null.
		Field f = MainActivity.class.getDeclaredField("vpnService");
		f.setAccessible(true);
		f.set(null, failing);

		TrafficSettingActivity ts = Robolectric.buildActivity(TrafficSettingActivity.class).setup().get();
		// The warning field and the NETCTRL row still hold 600 although the used traffic could not
		// be read.
		assertEquals("600", ((EditText) ts.findViewById(R.id.edv_waring_mouth)).getText().toString());
		assertEquals("600", netctrl("THRESHOLD_VALUE"));
	}
}
