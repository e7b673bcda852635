package com.syrarex.ui.activity;

import static com.syrarex.StubServerReady.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.extdata.AdsApplication;
import com.syrarex.PayActivity;
import com.syrarex.R;
import com.syrarex.StubServerReady;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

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
}
