/*
 * Exercises four older traffic screens against the real DatabaseHelper tables NETCTRL and
 * APPINFOS: editing the plan and checking it by SMS, ranking apps by traffic, and the sleep period
 * with its whitelist. Each test starts and ends by dropping the DatabaseHelper singleton, so no
 * test reuses the helper another test opened. Helpers insert app rows, read NETCTRL columns, type
 * into fields and run the looper. Background loads and the SMS poll run on real threads, so
 * waitFor checks a condition for up to 15 seconds while running the main looper in 50 ms steps.
 * The SMS device shadow from TrafficTestSupport applies to every test in the class.
 */
package com.syrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.entity.AdsTrafficStatistics;
import com.entity.ColumnHelper;
import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.syrarex.ui.TrafficTestSupport;
import com.syrarex.ui.TrafficTestSupport.SmsInbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The older traffic screens: the plan (RateFlowSet), the ranking (RateOptimizeActivity), the
 * sleep period (OptimizeOnTimeActivity) and its whitelist (WhiteListActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficTestSupport.SmsDevice.class)
public class RateScreensTest {

	/**
	 * A long, so products such as 2048 * MB give 2147483648 instead of overflowing int.
	 */
	private static final long MB = 1024 * 1024;
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Dropped here and in tearDown so the next getInstance opens a new helper.
		DatabaseHelper.destoryInstance();
	}

	@After
	public void tearDown() {
		DatabaseHelper.destoryInstance();
	}

	private DatabaseHelper db() {
		return DatabaseHelper.getInstance(app);
	}

	private String netctrl(String column) {
		// exeScalar gives the column's value as a string, so the asserts below compare strings.
		return db().exeScalar("select " + column + " from NETCTRL");
	}

	/** An app row: uid, name, wifi month/week/day and mobile month/week/day bytes, whitelisted. */
	private void app(int uid, String name, long[] w, long[] m, boolean white) {
		ContentValues v = new ContentValues();
		v.put("_id", uid);
		v.put("APPNAME", name);
		v.put("APPPACAGENAME", "com.example." + uid);
		v.put("WMONTH", String.valueOf(w[0]));
		v.put("WWEEK", String.valueOf(w[1]));
		v.put("WDAY", String.valueOf(w[2]));
		v.put("MMONTH", String.valueOf(m[0]));
		v.put("MWEEK", String.valueOf(m[1]));
		v.put("MDAY", String.valueOf(m[2]));
		v.put("T_ENABLE", white ? "1" : "0");
		db().insert("APPINFOS", v);
	}

	/** Runs the main looper 50 ms on (the screens post delayed reloads). */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper until done holds (background tasks and the SMS poll run for real). */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Fails with "timed out" after 15 s of real time; the 20 ms sleep lets the background
		// threads run between turns of the looper.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (done.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
	}

	/** A touch on a view, as the finger puts it down. */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Types text into a field, then touches the page, which commits the field. */
	private static void type(Activity a, int field, String text) {
		EditText e = (EditText) a.findViewById(field);
		e.requestFocus();
		e.setText(text);
		// A touch on the scroll view takes focus from the field, and the screen saves the field as
		// it loses focus; the assert checks that focus really moved.
		touch(a.findViewById(R.id.scroll_v));
		assertFalse(e.hasFocus());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String[] names(ListView lv) {
		String[] out = new String[lv.getAdapter().getCount()];
		for (int i = 0; i < out.length; i++)
			out[i] = ((String[]) lv.getAdapter().getItem(i))[ColumnHelper.APPINFOS_APPNAME];
		return out;
	}

	private static View row(ListView lv, int i) {
		// A freshly inflated row, not a child on screen, so rows beyond the visible ones can also
		// be checked.
		return lv.getAdapter().getView(i, null, lv);
	}

	// ---- RateFlowSet ----

	private RateFlowSet planScreen() {
		ContentValues v = new ContentValues();
		// Plan: 1024 MB in bytes, billing day 5, daily warning off with a value of 300.
		v.put("MAX_TRAFFIC", String.valueOf(1024 * MB));
		v.put("ACCOUNT_DAY", "5");
		v.put("THRESHOLD_FLAG", "0");
		v.put("THRESHOLD_VALUE", "300");
		db().update("NETCTRL", v, null);
		// the traffic service is running: edits go to the bookkeeping
		Helper.WriteConfigBooleanData(app, "open_state", true);
		return open(RateFlowSet.class);
	}

	@Test
	public void planShowsAndSavesTotalDayUsedAndWarnings() {
		RateFlowSet a = planScreen();
		assertEquals("1024", text(a, R.id.rate_m_edt));
		assertEquals("5", text(a, R.id.rate_jiesuan_edt));
		assertEquals("300", text(a, R.id.rate_used_waring_edt));
		assertFalse(((ToggleButton) a.findViewById(R.id.everyday_rate_tog)).isChecked());
		assertEquals(View.GONE, a.findViewById(R.id.day_waring_rl).getVisibility());

		type(a, R.id.rate_m_edt, "2048");
		type(a, R.id.rate_jiesuan_edt, "12");
		type(a, R.id.rate_used_edt, "100");
		type(a, R.id.rate_used_waring_edt, "600");
		// MAX_TRAFFIC is stored in bytes: 2048 typed becomes 2048 * MB, which is 2147483648.
		assertEquals(String.valueOf(2048 * MB), netctrl("MAX_TRAFFIC"));
		assertEquals("12", netctrl("ACCOUNT_DAY"));
		assertEquals("600", netctrl("THRESHOLD_VALUE"));
		// a warning value alone leaves the daily warning off, as its switch shows
		assertEquals("0", netctrl("THRESHOLD_FLAG"));
		// The used amount goes to AdsTrafficStatistics in bytes, 100 MB being 104857600, and not
		// to NETCTRL.
		assertEquals(100 * MB, Long.parseLong(
				AdsTrafficStatistics.singleTrafficStatistics().getUsedTraffic()));

		a.findViewById(R.id.everyday_rate_tog).performClick();
		assertEquals("1", netctrl("THRESHOLD_FLAG"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.day_waring_rl).getVisibility());
		// The daily warning shown is the statistics value run through Helper.bytes2kbDouble.
		assertEquals(Helper.bytes2kbDouble(Long.parseLong(AdsTrafficStatistics
				.singleTrafficStatistics().getTodayWaringTraffic())), text(a, R.id.day_waring_nums));

		// a billing day past 28 is refused
		EditText day = (EditText) a.findViewById(R.id.rate_jiesuan_edt);
		// The field filters what is typed: 30 is refused and 12 stays.
		day.setText("30");
		assertEquals("12", day.getText().toString());

		// the sleep-period row opens its screen
		a.findViewById(R.id.rate_youhua_appointtime_rl).performClick();
		assertEquals(OptimizeOnTimeActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private void sim(String operator) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator(operator);
	}

	@Test
	public void smsCheckSendsTheQueryAndFillsThePlanFromTheReply() throws Exception {
		// The query's destination follows the SIM operator: 46000 here, while 46001 in the next
		// test gives another number.
		sim("46000");
		SmsInbox inbox = TrafficTestSupport.installInbox();
		final RateFlowSet a = planScreen();
		final Button check = (Button) a.findViewById(R.id.btn_jiaoyan);
		check.performClick();
		assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()
				.getDestinationAddress());
		assertEquals("CXLL", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The button stays unclickable until a reply has been parsed or rejected.
		assertFalse(check.isClickable());

		// The reply is picked up from the inbox by a poll on another thread, so waitFor runs until
		// the button comes back.
		inbox.receive("10086", "您当月套餐内数据流量共1024.00MB，已使用200.00MB，剩余824.00MB。");
		waitFor(() -> check.isClickable());
		assertEquals("短信校正成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1024", text(a, R.id.rate_m_edt));
		assertEquals("200", text(a, R.id.rate_used_edt));
		// The warning field takes the remaining amount from the reply: 824 = 1024 - 200.
		assertEquals("824", text(a, R.id.rate_used_waring_edt));
		// The database writes come after the fields are filled, so they are waited for as well:
		// 1024 MB total and 200 MB used, both in bytes.
		waitFor(() -> String.valueOf(1024 * MB).equals(netctrl("MAX_TRAFFIC"))
				&& String.valueOf(200 * MB).equals(AdsTrafficStatistics
						.singleTrafficStatistics().getUsedTraffic()));
	}

	@Test
	public void smsCheckGivesTheButtonBackOnAnUnreadableReplyOrWithoutSim() throws Exception {
		// An empty operator counts as no SIM: a toast appears, no SMS is sent, and the button
		// stays clickable.
		sim("");
		SmsInbox inbox = TrafficTestSupport.installInbox();
		final RateFlowSet a = planScreen();
		final Button check = (Button) a.findViewById(R.id.btn_jiaoyan);
		check.performClick();
		assertEquals("无SIM卡", ShadowToast.getTextOfLatestToast());
		assertTrue(check.isClickable());

		sim("46001");
		check.performClick();
		assertEquals("10010", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()
				.getDestinationAddress());
		// A reply with no figures gives the button back with its label and leaves the plan at
		// 1024.
		inbox.receive("10010", "感谢您的使用");
		waitFor(() -> check.isClickable());
		assertEquals("短信自动校正", check.getText().toString());
		assertEquals("1024", text(a, R.id.rate_m_edt));
	}

	// ---- RateOptimizeActivity ----

	/** Waits until the ranking has no list load queued or running. */
	private static void settle(final RateOptimizeActivity a) throws Exception {
		// bBusy is private, so it is read by reflection; a queued message 134 or a set bBusy means
		// a load is still pending, and both must clear.
		final Field busy = RateOptimizeActivity.class.getDeclaredField("bBusy");
		busy.setAccessible(true);
		waitFor(() -> !a.mHandler.hasMessages(134) && !busy.getBoolean(a));
	}

	@Test
	public void rankingListsAppsByNetworkAndPeriodAndMasterSwitchesAll() throws Exception {
		// Mobile month is 1, 3, 2 MB for A, B, C, giving B, C, A; mobile week is 3, 1, 2 MB,
		// giving A, C, B; mobile day is 2, 3, 1 bytes, giving B, A, C.
		app(10001, "A", new long[] { 9 * MB, 1 * MB, 1 }, new long[] { 1 * MB, 3 * MB, 2 }, false);
		app(10002, "B", new long[] { 1 * MB, 9 * MB, 2 }, new long[] { 3 * MB, 1 * MB, 3 }, false);
		app(10003, "C", new long[] { 5 * MB, 5 * MB, 3 }, new long[] { 2 * MB, 2 * MB, 1 }, false);
		final RateOptimizeActivity a = open(RateOptimizeActivity.class);
		settle(a);
		final ListView phone = (ListView) a.findViewById(R.id.phone_lv);
		assertTrue(a.master_toggle.isChecked());
		assertEquals("B,C,A", String.join(",", names(phone)));
		// Row 0 is B, whose 3 MB for the month is shown as 3.00MB.
		assertEquals("3.00MB", ((TextView) row(phone, 0).findViewById(R.id.rate_item_traffic))
				.getText().toString());

		// the sort panel: by week, then by day
		a.findViewById(R.id.rate_type_txt).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rate_type_ll).getVisibility());
		a.findViewById(R.id.rate_w_type_txt).performClick();
		assertEquals("本周流量使用排行", text(a, R.id.rate_type_txt));
		// sortType 1 records the week choice in the config.
		assertEquals(1, Helper.ReadConfigIntData(app, "sortType", 0));
		settle(a);
		assertEquals("A,C,B", String.join(",", names(phone)));
		a.findViewById(R.id.rate_d_type_txt).performClick();
		settle(a);
		assertEquals("B,A,C", String.join(",", names(phone)));

		// the WIFI tab lists by wifi traffic, in the chosen period
		a.findViewById(R.id.tab_two).performClick();
		assertEquals(1, a.vaPager.getCurrentItem());
		settle(a);
		final ListView wifi = (ListView) a.findViewById(R.id.wifi_lv);
		// The period is still day: wifi day counts of 1, 2 and 3 for A, B and C give C, B, A.
		assertEquals("C,B,A", String.join(",", names(wifi)));

		// its master switch forbids every app on WIFI, and not on mobile data
		a.master_toggle.performClick();
		assertEquals("0", netctrl("WIFI_FLAG"));
		assertEquals("1", netctrl("MOBILE_FLAG"));
		assertEquals("3", db().exeScalar("select count(*) from APPINFOS where W_ENABLE='0' and M_ENABLE='1'"));
		assertFalse(((ToggleButton) row(wifi, 0).findViewById(R.id.rate_item_switch)).isChecked());

		// one app allowed again by its own switch
		row(wifi, 0).findViewById(R.id.rate_item_switch).performClick();
		// Row 0 of the wifi list is C, uid 10003.
		assertEquals("1", db().exeScalar("select W_ENABLE from APPINFOS where _id=10003"));

		// back on the phone tab the switch shows the mobile state
		a.findViewById(R.id.tab_one).performClick();
		assertTrue(a.master_toggle.isChecked());
	}

	@Test
	public void rankingMasterSwitchShowsTheStoredMobileState() throws Exception {
		ContentValues v = new ContentValues();
		v.put("MOBILE_FLAG", "0");
		db().update("NETCTRL", v, null);
		// AsyncTasks go to a paused executor, so the first mobile load is still pending when the
		// tab switches; once the executor is restored and the queued tasks run, the WIFI list must
		// have loaded as well.
		PausedExecutorService loads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loads);
		RateOptimizeActivity a = open(RateOptimizeActivity.class);
		assertEquals(0, a.vaPager.getCurrentItem());
		assertFalse(a.master_toggle.isChecked());

		// a swipe to WIFI while the first mobile list still loads: the WIFI list loads too
		a.findViewById(R.id.tab_two).performClick();
		idle();
		ShadowPausedAsyncTask.overrideExecutor(null);
		loads.runAll();
		settle(a);
		assertTrue(((ListView) a.findViewById(R.id.wifi_lv)).getAdapter() != null);
	}

	// ---- OptimizeOnTimeActivity and WhiteListActivity ----

	@Test
	public void sleepPeriodTurnsOnEditsItsTimesAndListsTheWhitelist() throws Exception {
		// Mail is whitelisted and Game is not.
		app(10001, "Mail", new long[] { 1, 1, 1 }, new long[] { 1, 1, 1 }, true);
		app(10002, "Game", new long[] { 2, 2, 2 }, new long[] { 2, 2, 2 }, false);
		ActivityController<OptimizeOnTimeActivity> screen = Robolectric
				.buildActivity(OptimizeOnTimeActivity.class).setup();
		final OptimizeOnTimeActivity a = screen.get();
		final ListView white = (ListView) a.findViewById(R.id.white_lv);
		waitFor(() -> white.getAdapter() != null);
		assertEquals("Mail", String.join(",", names(white)));
		// The default period is shown and cannot be edited until the toggle is turned on.
		assertEquals("23:00-07:30", text(a, R.id.set_time));
		assertFalse(a.set_time.isClickable());

		a.sleepToggle.performClick();
		assertEquals("1", netctrl("TIME_FLAG"));
		assertTrue(a.set_time.isClickable());

		a.set_time.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.start_hour)).setText("22");
		((EditText) dialog.findViewById(R.id.start_min)).setText("5");
		((EditText) dialog.findViewById(R.id.end_hour)).setText("6");
		((EditText) dialog.findViewById(R.id.end_min)).setText("45");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Hours and minutes are zero-padded: 5 becomes 05, and 6 becomes 06.
		assertEquals("22:05-06:45", text(a, R.id.set_time));
		assertEquals("22:05", netctrl("START_TIME"));
		assertEquals("06:45", netctrl("END_TIME"));
		assertEquals("1", netctrl("TIME_FLAG"));

		// the whitelist row opens the screen that adds to it
		a.findViewById(R.id.white_list_rl).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		final WhiteListActivity w = open(WhiteListActivity.class, next);
		final ListView all = (ListView) w.findViewById(R.id.all_app_lv);
		waitFor(() -> all.getAdapter() != null);
		assertEquals("Game", String.join(",", names(all)));
		row(all, 0).findViewById(R.id.white_item_btn).performClick();
		// Adding Game removes it from the candidates at once and sets its T_ENABLE.
		assertEquals(0, all.getAdapter().getCount());
		assertEquals("1", db().exeScalar("select T_ENABLE from APPINFOS where _id=10002"));

		// back on the sleep screen the list shows both
		screen.pause().resume();
		waitFor(() -> white.getAdapter() != null && white.getAdapter().getCount() == 2);

		// an app taken off the whitelist leaves it
		Button remove = (Button) row(white, 0).findViewById(R.id.white_item_btn);
		assertEquals("移除", remove.getText().toString());
		// Removing one app drops its row and clears T_ENABLE for it alone, so 1 of the 2 apps
		// stays whitelisted.
		remove.performClick();
		assertEquals(1, white.getAdapter().getCount());
		assertEquals("1", db().exeScalar("select count(*) from APPINFOS where T_ENABLE='1'"));
	}

	@Test
	public void timeFieldsRefuseAnHourPast23OrAMinutePast59() {
		OptimizeOnTimeActivity a = open(OptimizeOnTimeActivity.class);
		a.sleepToggle.performClick();
		a.set_time.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] fields = { R.id.start_hour, R.id.start_min, R.id.end_hour, R.id.end_min };
		// For each field in turn, the value that is too big is refused with a toast and the
		// previous text is kept (the defaults 23, 00, 07, 30); then a legal edge value is accepted
		// without a toast.
		String[] tooBig = { "24", "60", "25", "99" };
		String[] kept = { "23", "00", "07", "30" };
		String[] ok = { "23", "59", "0", "00" };
		for (int i = 0; i < fields.length; i++) {
			EditText e = (EditText) dialog.findViewById(fields[i]);
			e.setText(tooBig[i]);
			assertEquals(kept[i], e.getText().toString());
			assertEquals("请输入合法的时间", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			e.setText(ok[i]);
			assertEquals(ok[i], e.getText().toString());
			assertEquals(null, ShadowToast.getTextOfLatestToast());
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The accepted values give 23:59-00:00; the end hour typed as 0 is shown as 00.
		assertEquals("23:59-00:00", text(a, R.id.set_time));
	}
}
