/*
 * Drives the flow-recharge screen end to end against the server that StubServerReady waits for. A
 * number is typed once the screen has its token, the package list is awaited, row 0 is bought, and
 * the PayActivity request this starts is run through PayActivity with its pay button pressed. The
 * static helpers typed, packages, buy and pay are meant to be called in that order, and
 * OrderDetailTest reuses them to create orders. PaymentProvider's paid flag is static state shared
 * across tests, so it is reset to unpaid after each one. Further tests cover the offer of recently
 * paid numbers, the local number check, a token request that fails through a proxy, and a number
 * the service does not know.
 */
package com.syrarex;

import static com.syrarex.StubServerReady.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.entity.RechargeHistoryDBHelper;
import com.extdata.Helper;
import com.payment.PaymentProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlowRechargeActivityTest {

	/**
	 * Shared with OrderDetailTest; the screen shows it regrouped into 3-4-4 digits, as 138 0021
	 * 2345.
	 */
	static final String NUMBER = "13800212345"; // 移动, 上海 in stubs/server/numbers.txt

	@BeforeClass
	public static void server() {
		// Runs once, before any screen in this class is built, so the screen's first requests have
		// a server to reach.
		StubServerReady.await();
	}

	@Before
	public void grant() {
		Application app = RuntimeEnvironment.getApplication();
		// Every test gets this permission before it builds a screen; OrderDetailTest calls this
		// method on a throwaway instance for the same reason.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void unpaid() {
		// Without this reset, a test that switched paid mode on would leave later tests, including
		// those in other classes of the same run, paying successfully.
		PaymentProvider.setPaidForTest(false);
	}

	/** Opens the screen, waits for its token and types number. */
	static FlowRechargeActivity typed(String number) {
		// The number is typed only after tokenIsOk turns true, so the lookup that typing starts
		// goes straight to the package request rather than first asking for a token.
		FlowRechargeActivity a = Robolectric.buildActivity(FlowRechargeActivity.class).setup().get();
		idleUntil("token", () -> a.tokenIsOk);
		((TextView) a.findViewById(R.id.phone_num_auto_tv)).setText(number);
		return a;
	}

	static ListView packages(FlowRechargeActivity a) {
		ListView list = a.findViewById(R.id.package_list);
		// Both conditions are needed, because the list is shown and given its adapter only when
		// the service answers; idleUntil keeps the looper running until then.
		idleUntil("packages", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
		return list;
	}

	/** Buys row 0 of the shown list: the PayActivity request it starts. */
	static ShadowActivity.IntentForResult buy(FlowRechargeActivity a) {
		ListView list = packages(a);
		// getView(0, null, list) inflates a fresh row for position 0 instead of using a laid-out
		// child; clicking its buy button starts PayActivity for a result, and the shadow hands
		// back that request, or null if nothing was started.
		list.getAdapter().getView(0, null, list).findViewById(R.id.buy).performClick();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** PayActivity for that request, with its Alipay button pressed and the shop's answer in. */
	static PayActivity pay(Intent intent) {
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
		pay.findViewById(R.id.pay_alipay).performClick();
		// The wait ends on either outcome: unpaid, PayActivity shows a toast and stays open; paid,
		// it finishes. A caller that loops must reset ShadowToast first, or the previous toast
		// ends the wait at once.
		idleUntil("order created", () -> ShadowToast.getTextOfLatestToast() != null || pay.isFinishing());
		return pay;
	}

	@Test
	public void typedNumberListsSlowAndFastPackages() {
		FlowRechargeActivity a = typed(NUMBER);
		ListView list = packages(a);
		// The 11 typed digits come back regrouped as 3-4-4, and the locale is filled from the
		// service's answer for this number.
		assertEquals("138 0021 2345", ((TextView) a.findViewById(R.id.phone_num_auto_tv)).getText().toString());
		assertEquals("上海移动", ((TextView) a.findViewById(R.id.locale)).getText().toString());
		// The slow tab is selected first and lists 2 packages; the fast tab lists 3.
		assertEquals(2, list.getAdapter().getCount()); // slow first
		assertEquals(a.getString(R.string.slow_tip), ((TextView) a.findViewById(R.id.recharge_tip)).getText().toString());
		a.findViewById(R.id.imgbtn_fast).performClick();
		assertEquals(3, list.getAdapter().getCount());
		// Row 1 of the fast list, read through its flow size and description fields.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("300M", ((TextView) row.findViewById(R.id.flow_size)).getText().toString());
		assertEquals("50M", ((TextView) row.findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void buyReachesPayActivityWhichAnswersUnpaid() throws Exception {
		FlowRechargeActivity a = typed(NUMBER);
		ShadowActivity.IntentForResult request = buy(a);
		assertEquals(PayActivity.class.getName(), request.intent.getComponent().getClassName());
		// 5000 is the request code used to start PayActivity; the paid test checks that
		// PayActivity returns the same value as its result code.
		assertEquals(5000, request.requestCode);
		assertEquals(NUMBER, request.intent.getStringExtra("number"));
		// The number travels without the display spaces, the price as a two-decimal string, and
		// the order JSON carries row 0's package_id.
		assertEquals("19.00", request.intent.getStringExtra("price"));
		assertEquals("1201", new JSONObject(request.intent.getStringExtra("order")).getString("package_id"));

		PayActivity pay = pay(request.intent);
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		// nothing started after the PayActivity request: no RechargeVerifyActivity
		assertEquals(PayActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
		// the order was made at the shop: the order list's red dot shows
		assertTrue(Helper.ReadConfigBooleanData(a, "order_new_flag_need_show", false));
	}

	@Test
	public void paidNumberIsOfferedAndCanBeCleared() {
		FlowRechargeActivity a = typed(NUMBER);
		ShadowActivity.IntentForResult request = buy(a);
		// Switched on only for the payment step; the After method switches it off again.
		PaymentProvider.setPaidForTest(true);
		PayActivity pay = pay(request.intent);
		assertTrue(pay.isFinishing());
		assertEquals(5000, shadowOf(pay).getResultCode());
		assertEquals(RechargeVerifyActivity.class.getName(),
				shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

		// The two screens are separate controllers, so PayActivity's result is delivered to a by
		// hand; receiving it is what stores the number in RECENT.
		shadowOf(a).receiveResult(request.intent, shadowOf(pay).getResultCode(), null);
		// Rows come back as String arrays: column 0 holds the spaced number and column 2 the
		// locale.
		List<String[]> recent = RechargeHistoryDBHelper.getInstance(a).exeScalars(3, "select * from RECENT");
		assertEquals(1, recent.size());
		assertEquals("138 0021 2345", recent.get(0)[0]);
		assertEquals("上海移动", recent.get(0)[2]);

		AutoCompleteTextView field = a.findViewById(R.id.phone_num_auto_tv);
		ListAdapter offer = field.getAdapter();
		((android.widget.Filterable) offer).getFilter().filter("1");
		idleUntil("offer", () -> offer.getCount() == 2);
		assertEquals("138 0021 2345", offer.getItem(0));
		assertEquals(a.getString(R.string.clear_phone), offer.getItem(1));
		// A one-element array, so the anonymous observer can set it; it turns true when the filter
		// publishes new results.
		boolean[] refiltered = { false };
		offer.registerDataSetObserver(new android.database.DataSetObserver() {
			@Override
			public void onChanged() {
				refiltered[0] = true;
			}
		});
		field.setText(""); // emptied: the view filters with no prefix
		idleUntil("offer for no text", () -> refiltered[0]);
		assertEquals("138 0021 2345", offer.getItem(0)); // a number, not a record
		// The listener is called directly with position 1, the clear row, so null parent and view
		// are enough; afterwards RECENT must be empty.
		field.getOnItemClickListener().onItemClick(null, null, 1, 1); // the clear row
		assertEquals(0, RechargeHistoryDBHelper.getInstance(a).exeScalars(3, "select * from RECENT").size());
	}

	@Test
	public void wrongNumberIsRefusedBeforeAnyRequest() {
		// The prefix is checked as the text is set: a toast appears, no loading cover shows, and
		// the field stays editable.
		FlowRechargeActivity a = typed("12800212345"); // bad prefix
		assertEquals(a.getString(R.string.phone_num_format_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.load_bg).getVisibility());
		assertTrue(a.findViewById(R.id.phone_num_auto_tv).isEnabled());

		((TextView) a.findViewById(R.id.phone_num_auto_tv)).setText("1380021234"); // too short
		assertEquals(View.GONE, a.findViewById(R.id.load_bg).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.package_list).getVisibility());
	}

	@Test
	public void numberTypedAfterAFailedTokenRequestAsksForOneAgain() {
		final ProxySelector direct = ProxySelector.getDefault();
		// Only requests whose path starts with /v1/token go through a proxy on port 1 of the
		// loopback address, where the connection fails; every other request goes direct.
		ProxySelector.setDefault(new ProxySelector() { // the token service is unreachable
			@Override
			public List<Proxy> select(URI uri) {
				return uri.getPath().startsWith("/v1/token") ? Collections.singletonList(
						new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : direct.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			FlowRechargeActivity a = Robolectric.buildActivity(FlowRechargeActivity.class).setup().get();
			// The failed first token request ends in a toast, which marks the screen as up with no
			// token.
			idleUntil("token failed", () -> ShadowToast.getTextOfLatestToast() != null);
			TextView field = a.findViewById(R.id.phone_num_auto_tv);
			field.setText(NUMBER);
			// Typing without a token shows the loading cover while a new token is requested.
			assertEquals(View.VISIBLE, a.findViewById(R.id.load_bg).getVisibility());
			// the token is asked for again, and its failure ends the wait
			idleUntil("wait ended", () -> a.findViewById(R.id.load_bg).getVisibility() == View.GONE);
			assertTrue(field.isEnabled());

			ProxySelector.setDefault(direct); // the service is back: the number is tried again
			field.setText(NUMBER);
			// The same number, typed again with the service reachable, gets a token and the 2 slow
			// packages.
			assertEquals(2, packages(a).getAdapter().getCount());
		} finally {
			// Restored again in finally, because the default ProxySelector is shared by the whole
			// JVM and a failed assertion would otherwise leave token requests broken for later
			// tests.
			ProxySelector.setDefault(direct);
		}
	}

	@Test
	public void numberTheServiceDoesNotKnowGetsNoPackages() {
		// This number passes the local format check, so the lookup is sent; the answer leaves the
		// list hidden and the locale empty.
		FlowRechargeActivity a = typed("19900212345");
		assertEquals(View.VISIBLE, a.findViewById(R.id.load_bg).getVisibility()); // checked at the service
		idleUntil("answer", () -> a.findViewById(R.id.load_bg).getVisibility() == View.GONE);
		assertEquals(View.GONE, a.findViewById(R.id.package_list).getVisibility());
		assertEquals("", ((TextView) a.findViewById(R.id.locale)).getText().toString());
	}
}
