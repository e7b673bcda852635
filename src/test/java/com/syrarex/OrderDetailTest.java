/*
 * Checks the order list screen OrderDetail against orders that FlowRechargeActivityTest's helpers
 * create through the recharge and pay screens, then checks the month history Order and the
 * recharge verify screen. The first test makes N unpaid orders, opens the list from the recharge
 * screen, closes the last order with its row's button, and pulls the list down to reload it from
 * the shop. touch() sends single MotionEvents, so the order of down, move and up can be set
 * exactly. SilderListView.DeleteNum is static and records which row a touch selected, so it is set
 * to -1 before it is read.
 */
package com.syrarex;

import static com.syrarex.StubServerReady.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {
	static final int N = 12; // more rows than the screen shows

	@BeforeClass
	public static void server() {
		StubServerReady.await();
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void listsTheMonthsOrdersAndClosesOne() {
		// unpaid orders of this app's token, made through the recharge screens
		new FlowRechargeActivityTest().grant();
		FlowRechargeActivity recharge = FlowRechargeActivityTest.typed(FlowRechargeActivityTest.NUMBER);
		for (int i = 0; i < N; i++) {
			// pay() waits for any toast, so the previous order's toast is cleared first; otherwise
			// the wait would end before this order exists.
			ShadowToast.reset();
			FlowRechargeActivityTest.pay(FlowRechargeActivityTest.buy(recharge).intent);
		}

		recharge.findViewById(R.id.order_history_rl).performClick();
		Intent open = shadowOf(recharge).getNextStartedActivity();
		OrderDetail detail = Robolectric.buildActivity(OrderDetail.class, open).setup().get();
		SilderListView list = detail.findViewById(R.id.list);
		// Waits for both the adapter and exactly N parsed orders.
		idleUntil("orders", () -> list.getAdapter() != null && detail.mMessageItems.size() == N);
		idleUntil("rows", () -> list.getChildCount() > 1);
		View row = list.getChildAt(1); // after the pull-to-refresh header
		assertEquals("充值500M ", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("等待付款", ((TextView) row.findViewById(R.id.status)).getText().toString());
		assertEquals("关闭", ((TextView) row.findViewById(R.id.delete)).getText().toString());

		// scroll to the last row, touch it, then its close button
		list.setSelection(N);
		idleUntil("scrolled", () -> list.getLastVisiblePosition() == N);
		row = list.getChildAt(list.getChildCount() - 1);
		float y = row.getTop() + row.getHeight() / 2f;
		// -1 matches no row, so the assert proves the touch set it: the touched row sits at
		// adapter position N, which is order index N-1.
		SilderListView.DeleteNum = -1;
		touch(list, MotionEvent.ACTION_DOWN, 10, y);
		touch(list, MotionEvent.ACTION_UP, 10, y);
		assertEquals(N - 1, SilderListView.DeleteNum);
		// holder is the row's close button; clicking it sends the close request to the shop.
		row.findViewById(R.id.holder).performClick();
		// the row above touched before the shop answers: the answer is still for the closed one
		float above = y - row.getHeight();
		touch(list, MotionEvent.ACTION_DOWN, 10, above);
		touch(list, MotionEvent.ACTION_UP, 10, above);
		// A newer touch moves DeleteNum to N-2 before the answer arrives, yet the answer must
		// still be applied to the row that was closed.
		assertEquals(N - 2, SilderListView.DeleteNum);
		idleUntil("shop's answer", () -> detail.Code != null);
		assertEquals("交易失败", ((TextView) row.findViewById(R.id.status)).getText().toString());
		// Order N-2, touched but not closed, keeps status_flag 1.
		assertEquals(1, detail.mMessageItems.get(N - 2).status_flag);

		// pulled down at the top: the shop now has that one closed, and only that one
		list.setSelectionFromTop(1, 200); // the first order, with the header above it
		idleUntil("top", () -> list.getFirstVisiblePosition() == 0);
		// A drag down of 300 px at the top starts the reload, and the items are cleared while it
		// is under way.
		touch(list, MotionEvent.ACTION_DOWN, 10, 100);
		touch(list, MotionEvent.ACTION_MOVE, 10, 400);
		touch(list, MotionEvent.ACTION_UP, 10, 400);
		assertEquals(0, detail.mMessageItems.size());
		// and dragged up before the shop answers
		touch(list, MotionEvent.ACTION_DOWN, 10, 300);
		touch(list, MotionEvent.ACTION_MOVE, 10, 200);
		touch(list, MotionEvent.ACTION_MOVE, 10, 50);
		touch(list, MotionEvent.ACTION_UP, 10, 50);
		idleUntil("reloaded", () -> detail.mMessageItems.size() == N);
		for (int i = 0; i < N; i++)
			assertEquals(i == N - 1 ? 6 : 1, detail.mMessageItems.get(i).status_flag);
	}

	@Test
	public void reusedRowShowsItsOwnOrdersButton() {
		OrderDetail detail = Robolectric.buildActivity(OrderDetail.class,
				new Intent().putExtra("month_have", "Flow_true")).setup().get();
		// the shop's answer: an order being recharged, one waiting for payment, one done
		String items = "";
		// Statuses 2, 1 and 4 in that order, each with its own order_num; every item starts with a
		// comma, and substring(1) drops the first one.
		for (int status : new int[] { 2, 1, 4 })
			items += ",{\"order_num\":\"" + status + "\",\"status\":" + status
					+ ",\"time\":\"2020-01-01 10:00:00\",\"order_type\":1,\"phone\":{\"number\":\"1\"}}";
		detail.parseData("{\"success\":true,\"items\":[" + items.substring(1) + "]}");
		SilderListView list = detail.findViewById(R.id.list);
		// Position 1 is the first order after the header; the row for status 2 hides the close
		// button.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.holder).getVisibility());
		row = list.getAdapter().getView(2, row, list); // the list reuses the row's view
		assertEquals(View.VISIBLE, row.findViewById(R.id.holder).getVisibility());
		row = list.getAdapter().getView(3, row, list);
		assertEquals("删除", ((TextView) row.findViewById(R.id.delete)).getText().toString());
	}

	@Test
	public void historyTabOpensAMonthOfOrders() {
		Intent flow = new Intent().putExtra("month_have", "Flow_true");
		OrderDetail detail = Robolectric.buildActivity(OrderDetail.class, flow).setup().get();
		detail.findViewById(R.id.orderdetail_second).performClick();
		assertTrue(detail.isFinishing());
		Intent history = shadowOf(detail).getNextStartedActivity();
		assertEquals(Order.class.getName(), history.getComponent().getClassName());

		Order order = Robolectric.buildActivity(Order.class, history).setup().get();
		ListView months = order.findViewById(R.id.order_month_list);
		// Calendar months count from 0, so 1 is added; the history lists one entry per month so
		// far this year, so in March it has 3.
		int thisMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		assertEquals(thisMonth, months.getAdapter().getCount());
		// Position 0 is the current month, so the months run newest first.
		months.performItemClick(null, 0, 0);
		Intent month = shadowOf(order).getNextStartedActivity();
		assertEquals("Order_true", month.getStringExtra("month_have"));
		assertEquals(String.valueOf(thisMonth), month.getStringExtra("month"));
	}

	@Test
	public void verifyScreenShowsAndCloses() {
		RechargeVerifyActivity verify = Robolectric.buildActivity(RechargeVerifyActivity.class).setup().get();
		assertEquals(View.VISIBLE, verify.findViewById(R.id.verify_icon).getVisibility());
		verify.findViewById(R.id.verify_btn).performClick();
		assertTrue(verify.isFinishing());
	}
}
