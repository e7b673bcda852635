package com.syrarex.ui.activity;

import static com.syrarex.StubServerReady.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;

import com.extdata.AdsApplication;
import com.syrarex.PayActivity;
import com.syrarex.R;
import com.syrarex.StubServerReady;
import com.syrarex.ui.TrafficTestSupport;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlowRechargeTest {

	private static final String URL = "https://flow.vendor.example/h5/";

	@BeforeClass
	public static void server() {
		StubServerReady.await();
	}

	private FlowRecharge open() {
		Intent intent = new Intent().putExtra("Activity", "MainActivity").putExtra("url", URL);
		return Robolectric.buildActivity(FlowRecharge.class, intent).setup().get();
	}

	@Test
	public void getsTokenLoadsPageAndTopayReachesPayActivity() throws Exception {
		FlowRecharge activity = open();
		idleUntil("token", () -> !AdsApplication.getInstance().getNativeToken().isEmpty());
		String token = AdsApplication.getInstance().getNativeToken();
		WebView web = activity.findViewById(R.id.flowcharge_web);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());

		// the page calls topay.jumptopay(package id, number, price)
		Object topay = shadowOf(web).getJavascriptInterface("topay");
		Method jump = topay.getClass().getMethod("jumptopay", String.class, String.class, String.class);
		jump.setAccessible(true);
		jump.invoke(topay, "1101", "13800212345", "9.80");

		ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
		assertEquals(5000, pay.requestCode);
		assertEquals("13800212345", pay.intent.getStringExtra("number"));
		JSONObject order = new JSONObject(pay.intent.getStringExtra("order"));
		assertEquals(token, order.getString("token"));
		assertEquals("2", order.getString("pay_type"));
		assertEquals("1", new JSONObject(pay.intent.getStringExtra("order_wx")).getString("pay_type"));
		assertEquals(172, order.getString("sign").length()); // Base64 of one RSA-1024 block
	}

	@Test
	public void issuedTokenIsKeptAndForeignOneReplaced() {
		open();
		idleUntil("token", () -> !AdsApplication.getInstance().getNativeToken().isEmpty());
		String issued = AdsApplication.getInstance().getNativeToken();

		FlowRecharge again = open(); // token/auth accepts the issued token
		idleUntil("auth", () -> again.tokenIsOk);
		assertEquals(issued, AdsApplication.getInstance().getNativeToken());

		AdsApplication.getInstance().saveToken("not-issued");
		FlowRecharge third = open(); // refused, so a new one is fetched
		idleUntil("new token", () -> third.tokenIsOk);
		String renewed = AdsApplication.getInstance().getNativeToken();
		assertNotEquals("not-issued", renewed);
		assertNotEquals(issued, renewed);
		assertFalse(renewed.isEmpty());
		assertTrue(third.flowWebview.getVisibility() == View.VISIBLE);
	}

	@Test
	public void pickedContactsNumberReachesThePageAndNamesFollowTheAskedNumber() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		FlowRecharge activity = open();
		Object topay = shadowOf(activity.flowWebview).getJavascriptInterface("topay");
		Method pick = topay.getClass().getMethod("getcontactNumber");
		Method name = topay.getClass().getMethod("getNameByNumber", String.class);
		pick.setAccessible(true);
		name.setAccessible(true);

		FutureTask<Object> bridge = new FutureTask<>(() -> pick.invoke(topay)); // the page's bridge thread
		new Thread(bridge).start();
		idleUntil("the contact picker", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		Thread.sleep(1000); // the user picks a contact
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2")));
		assertEquals("13900000002", bridge.get(10, TimeUnit.SECONDS));

		assertEquals("Lin", name.invoke(topay, "13900000001"));
		assertEquals("Wang", name.invoke(topay, "13900000002"));
	}

	/** The address book: two contacts with one number each. */
	public static class Contacts extends TrafficTestSupport.QueryProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE data (contact_id INTEGER, display_name TEXT, data1 TEXT)");
			db.execSQL("INSERT INTO data VALUES (1, 'Lin', '13900000001'), (2, 'Wang', '13900000002')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPathSegments().get(0).equals("contacts")) // one contact
				return db.rawQuery("SELECT contact_id AS _id, display_name FROM data WHERE contact_id = ?",
						new String[] { uri.getLastPathSegment() });
			return db.query("data", projection, selection, args, null, null, order); // phone numbers
		}
	}
}
