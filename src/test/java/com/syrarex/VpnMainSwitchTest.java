/*
 * Each test binds the real VpnRouterService to a fresh MainActivity, turns blocking on through
 * switchOn and its consent, and drives the switch and the tunnel from there. Traffic enters as
 * hand-built IPv4 packets written into ShadowVpnBuilder.tunnel. Results are read from the screen,
 * the notification and the INTERCEPTION table of the log database, whose file is removed around
 * each test.
 */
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
import android.database.Cursor;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The main switch of MainActivity with the real VpnRouterService behind its bind, and the requests
 * that the packet engine blocks in the tunnel, which the service reports through the registered
 * callback.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnMainSwitchTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<VpnRouterService> service;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void startMain() {
		// Removing the file first keeps rows from earlier runs out of interceptions().
		new File(StoreLogInfoToSQLite.DB_PATH).delete();
		service = Robolectric.buildService(VpnRouterService.class).create();
		Intent bind = new Intent(app, VpnRouterService.class);
		// bindService from MainActivity gets this service's binder, so the screen talks to the
		// instance the test starts and destroys.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VpnRouterService.class), service.get().onBind(bind));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void stop() throws Exception {
		// The screen is taken down before the service it is bound to.
		controller.pause().stop().destroy();
		service.destroy();
		new File(StoreLogInfoToSQLite.DB_PATH).delete();
		TrafficTestSupport.disconnectVpn(); // the binder the screen kept
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 100 rounds of 50 ms sleep and 100 ms of looper time, about 5 s real, before the
		// final assert.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.call());
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted under id R.string.app_name; its EXTRA_TEXT holds the status line
		// being checked.
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Clicks the switch on; the host gives the VPN consent and starts the service asked for. */
	private void switchOn() throws Exception {
		main.findViewById(R.id.btn_master_switch).performClick();
		// The click's consent request is awaited, then answered; the start it leads to is checked
		// and run by hand on the bound instance, and mVpnStatus going true shows that the
		// service's callback reached the screen.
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
		// Runs the click's queued main-thread work without moving the clock.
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
		// Drains the whole stopped-service queue; one VpnRouterService stop among its entries is
		// enough.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			stopped |= VpnRouterService.class.getName().equals(i.getComponent().getClassName());
		}
		assertTrue(stopped);
	}

	/** An IPv4 packet from the tunnel's address with the given protocol and layer-4 bytes. */
	private static byte[] packet(int protocol, byte[] layer4) {
		byte[] p = new byte[20 + layer4.length];
		p[0] = 0x45;
		p[2] = (byte) (p.length >> 8);
		p[3] = (byte) p.length;
		p[9] = (byte) protocol;
		p[12] = 10;
		p[15] = 2;
		System.arraycopy(layer4, 0, p, 20, layer4.length);
		return p;
	}

	private static byte[] http(String host, String path) {
		byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nAccept: */*\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII);
		byte[] tcp = new byte[20 + request.length];
		// Bytes 2-3 are the destination port, here 80 with source port 0, and 0x50 in byte 12 is a
		// 20-byte TCP header with no flag bits set in byte 13.
		tcp[3] = 80;
		tcp[12] = 0x50;
		System.arraycopy(request, 0, tcp, 20, request.length);
		return packet(6, tcp);
	}

	private static byte[] dnsQuery(String host) {
		ByteArrayOutputStream udp = new ByteArrayOutputStream();
		// The first 8 bytes are the UDP header, with destination port 53 and zero length and
		// checksum; the next 12 are the DNS header with one question.
		udp.writeBytes(new byte[] { 0x30, 0x39, 0, 53, 0, 0, 0, 0, 0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
		// Each label goes out length-first, so ad.doubleclick.net becomes 2 ad 11 doubleclick 3
		// net.
		for (String label : host.split("\\.")) {
			udp.write(label.length());
			udp.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
		}
		// The 0 ends the name; the two 2-byte fields after it give the question's type and class.
		udp.writeBytes(new byte[] { 0, 0, 1, 0, 1 });
		return packet(17, udp.toByteArray());
	}

	private static List<String> interceptions() {
		List<String> rows = new ArrayList<String>();
		// Reads the log database file directly, one 'TYPE CONTENT LINK' string per row in _id
		// order.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(StoreLogInfoToSQLite.DB_PATH, null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT TYPE, CONTENT, LINK FROM INTERCEPTION ORDER BY _id", null);
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
		}
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void blockedRequestsOfAppsAreLoggedWhileBlockingIsOn() throws Exception {
		switchOn();
		// apps' traffic enters the tunnel: a listed ad host's subdomain over HTTP, an unlisted host, a DNS query
		ShadowVpnBuilder.tunnel.write(http("pagead2.googlesyndication.com", "/pagead/show_ads.js"));
		ShadowVpnBuilder.tunnel.write(http("www.example.org", "/index.html"));
		ShadowVpnBuilder.tunnel.write(dnsQuery("ad.doubleclick.net"));
		TextView times = (TextView) main.findViewById(R.id.filter_times);
		waitFor(() -> times.getText().toString().equals("总计阻止2次"));
		// For HTTP the LINK is the full URL; for DNS it is just the queried name.
		assertEquals(Arrays.asList(
				"2 pagead2.googlesyndication.com http://pagead2.googlesyndication.com/pagead/show_ads.js",
				"2 ad.doubleclick.net ad.doubleclick.net"), interceptions());

		controller.pause().resume(); // the log panel reloads on resume
		MenuRightFragment panel = (MenuRightFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.leftmenu_frame);
		ListView list = (ListView) panel.getView().findViewById(R.id.listv_left_menu);
		assertEquals(2, list.getAdapter().getCount());
		TextView withMe = (TextView) main.findViewById(R.id.with_me);
		waitFor(() -> withMe.getText().toString().matches(".*(googlesyndication|doubleclick).*")); // the newest row

		Thread.sleep(1100); // the screen ignores a second click within a second
		main.findViewById(R.id.btn_master_switch).performClick(); // blocking off, the tunnel stays up
		shadowOf(Looper.getMainLooper()).idle();
		ShadowVpnBuilder.tunnel.write(http("ads.example", "/banner.js"));
		Thread.sleep(1100); // the engine takes it within its 200 ms wait
		main.findViewById(R.id.btn_master_switch).performClick(); // blocking on again
		shadowOf(Looper.getMainLooper()).idle();
		ShadowVpnBuilder.tunnel.write(dnsQuery("googleadservices.com"));
		waitFor(() -> times.getText().toString().equals("总计阻止3次"));
		// ads.example, sent while blocking was off, added no row, so this query is the third row,
		// index 2, and the count goes from 2 to 3.
		assertEquals("2 googleadservices.com googleadservices.com", interceptions().get(2));
	}
}
