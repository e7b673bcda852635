package com.syrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.extdata.Helper;
import com.syrarex.ui.TrafficTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The main switch of MainActivity with the real VpnRouterService behind its bind, and an
 * interception that the service reports through the registered callback.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnMainSwitchTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<VpnRouterService> service;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void startMain() {
		new File(StoreLogInfoToSQLite.DB_PATH).delete();
		service = Robolectric.buildService(VpnRouterService.class).create();
		Intent bind = new Intent(app, VpnRouterService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VpnRouterService.class), service.get().onBind(bind));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void stop() throws Exception {
		controller.pause().stop().destroy();
		service.destroy();
		new File(StoreLogInfoToSQLite.DB_PATH).delete();
		TrafficTestSupport.disconnectVpn(); // the binder the screen kept
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.call());
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Clicks the switch on; the host gives the VPN consent and starts the service asked for. */
	private void switchOn() throws Exception {
		main.findViewById(R.id.btn_master_switch).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(VpnRouterService.class.getName(), start.getComponent().getClassName());
		service.startCommand(0, 1);
		waitFor(() -> main.mVpnStatus);
	}

	@Test
	public void switchTurnsBlockingOnAndOffAndStopEndsTheTunnel() throws Exception {
		switchOn();
		assertNotNull(MainActivity.getVpnService());
		assertTrue(MainActivity.getVpnService().vpnThreadIsRunning());
		assertEquals("on", Helper.ReadConfigStringData(app, "STATE", "off"));
		assertTrue(notificationText().startsWith("净网已开启"));

		Thread.sleep(1100); // the screen ignores a second click within a second
		main.findViewById(R.id.btn_master_switch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("off", Helper.ReadConfigStringData(app, "STATE", "on"));
		assertTrue(notificationText().startsWith("净网已关闭"));
		// filtering is off, the tunnel stays up for a quick switch back
		assertTrue(MainActivity.getVpnService().vpnThreadIsRunning());

		// leaving the app (settings' exit) stops the tunnel; the callback reports it down
		main.stopVpnService();
		waitFor(() -> !main.mVpnStatus);
		assertFalse(Helper.ReadConfigBooleanData(app, "open_state", true));
		boolean stopped = false;
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			stopped |= VpnRouterService.class.getName().equals(i.getComponent().getClassName());
		}
		assertTrue(stopped);
	}

	@Test
	public void reportedInterceptionIsStoredAndShownInLogPanelAndStatusLine() throws Exception {
		switchOn();
		main.mCallback.getLogTitle(0, "广告屏蔽", "http://ads.example/banner.js", "横幅广告",
				System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();
		TextView times = (TextView) main.findViewById(R.id.filter_times);
		waitFor(() -> times.getText().toString().equals("总计阻止1次"));

		SQLiteDatabase db = SQLiteDatabase.openDatabase(StoreLogInfoToSQLite.DB_PATH, null,
				SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "INTERCEPTION"));
		db.close();

		controller.pause().resume(); // the log panel reloads on resume
		MenuRightFragment panel = (MenuRightFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.leftmenu_frame);
		ListView list = (ListView) panel.getView().findViewById(R.id.listv_left_menu);
		assertEquals(1, list.getAdapter().getCount());
		TextView withMe = (TextView) main.findViewById(R.id.with_me);
		waitFor(() -> withMe.getText().toString().contains("横幅广告"));
	}
}
