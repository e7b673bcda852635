/*
 * Starts MainActivity under Robolectric and checks where its controls lead: the sliding menu's two
 * panels and their items, the bottom buttons, the first-run guide, the promotion popup with its
 * share board, and the app list after quick pause and resume cycles. Popups are not in the
 * activity's view tree, so popup() finds them by scanning the window manager's views for a shown
 * PopupDecorView that holds a given id. click() lets a real second pass before each click and then
 * runs the looper, because the screen takes one click a second; tap() sends raw down and up events
 * because the menu items are read by a touch listener. MainActivity.menu and
 * MainActivity.appInfoList are static and are read straight from the class.
 */
package com.syrarex;

import static com.syrarex.StubServerReady.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.syrarex.ui.TrafficManagerActivity;
import com.syrarex.ui.activity.FlowRecharge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	static MainActivity main() {
		// Built through setup() and then given window focus, as a real first display would deliver
		// it.
		return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
	}

	/** The content of the shown popup window over m that holds the view id, or null. */
	static View popup(MainActivity m, int id) {
		// Each popup window is added to the window manager as a separate view; only a shown one
		// that contains id counts, so a dismissed popup yields null.
		ShadowWindowManagerImpl windows = Shadow.extract(m.getSystemService(Context.WINDOW_SERVICE));
		for (View w : windows.getViews())
			if (w.getClass().getName().endsWith("PopupDecorView") && w.isShown() && w.findViewById(id) != null)
				return w;
		return null;
	}

	/** Clicks as the user does: the screen takes one click a second. */
	static void click(View v) {
		try {
			// Real time passes here; the looper then runs 100 ms before the click and 400 ms after
			// it for the work the click posts.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		v.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A tap as the menu panel's touch listener reads it: down and up on the same spot. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Both events carry the same time and the same spot (10, 10), which the listener reads
			// as a tap and not as a drag.
			MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	static String started(MainActivity m) {
		Intent next = shadowOf(m).getNextStartedActivity();
		// null when nothing was started, so an assert tells a button that did nothing from one
		// that opened the wrong screen.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void menusSlideOutAndEachItemOpensItsScreen() {
		MainActivity m = main();
		assertFalse(MainActivity.menu.isMenuShowing());
		click(m.findViewById(R.id.newmenu)); // the right-hand panel
		assertTrue(MainActivity.menu.isMenuShowing());
		assertTrue(m.findViewById(R.id.setting_newMenu).isShown());

		// Parallel arrays: tapping items[i] must start screens[i], and the feedback item must also
		// pass a conversation_id extra.
		int[] items = { R.id.information_newMenu, R.id.setting_newMenu, R.id.help_newMenu,
				R.id.feedback_newMenu, R.id.securitycenter, R.id.sharelist_newMenu };
		Class<?>[] screens = { InformationCenter.class, SetActivity.class, AdsHelpActivity.class,
				FeedbackActivity.class, CenterActivity.class, ShareMe.class };
		for (int i = 0; i < items.length; i++) {
			tap(m.findViewById(items[i]));
			Intent next = shadowOf(m).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (items[i] == R.id.feedback_newMenu)
				assertNotNull(next.getStringExtra("conversation_id"));
		}

		// back closes the menu instead of leaving the app
		assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// onKeyDown has returned true, the menu is closed, and the activity is not finishing.
		assertFalse(MainActivity.menu.isMenuShowing());
		assertFalse(m.isFinishing());

		// the log button opens the left-hand panel: the interception log
		click(m.findViewById(R.id.open_ratemanager_btn));
		assertTrue(MainActivity.menu.isMenuShowing());
		// The left panel's container is shown while the right panel's items are not.
		assertTrue(m.findViewById(R.id.rl_right_menu).isShown());
		assertFalse(m.findViewById(R.id.setting_newMenu).isShown());

		// a swipe to the left on the content beside the log panel closes it; another opens the right panel
		swipe(MainActivity.menu, 0.95f, 0.1f);
		assertFalse(MainActivity.menu.isMenuShowing());
		swipe(MainActivity.menu, 0.9f, 0.1f);
		assertTrue(MainActivity.menu.isMenuShowing());
		assertTrue(m.findViewById(R.id.setting_newMenu).isShown());
	}

	/** A swipe across v from and to the given fractions of its width. */
	static void swipe(View v, float from, float to) {
		// Positions are fractions of the view's current width; for a width of 480, 0.95 to 0.1
		// runs from x 456 to x 48, at a fixed y of 400.
		float fromX = from * v.getWidth(), toX = to * v.getWidth();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		// Ten moves 10 ms apart, each a tenth of the way: with the numbers above, 415.2, 374.4 and
		// so on down to 48, then the up event at 120 ms.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, 400, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, 400, 0));
		// The looper runs 400 ms of posted work so the menu can finish moving before isMenuShowing
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void bottomButtonsOpenTheirScreens() {
		// a video player, for the experience popup
		PackageInfo player = new PackageInfo();
		player.packageName = "com.example.player";
		player.applicationInfo = new ApplicationInfo();
		player.applicationInfo.packageName = player.packageName;
		player.applicationInfo.nonLocalizedLabel = "播放器";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(player);
		ComponentName play = new ComponentName(player.packageName, "com.example.player.Play");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(play);
		IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
		video.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			video.addDataType("video/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(play, video);

		MainActivity m = main();
		assertFalse(m.findViewById(R.id.menu_btn).isShown()); // com.elrolix's panel of the shared layout
		click(m.findViewById(R.id.open_share_btn));
		Intent recharge = shadowOf(m).getNextStartedActivity();
		assertEquals(FlowRecharge.class.getName(), recharge.getComponent().getClassName());
		assertEquals("https://flow.vendor.example/h5/", recharge.getStringExtra("url"));

		click(m.findViewById(R.id.ring_information_btn));
		assertEquals(InformationCenter.class.getName(), started(m));
		click(m.findViewById(R.id.open_rate_combo_btn)); // wired from the layout
		assertEquals(RateFlowSet.class.getName(), started(m));
		click(m.findViewById(R.id.open_rate_optimize_btn));
		assertEquals(RateOptimizeActivity.class.getName(), started(m));

		m.mVpnStatus = true; // blocking on: the traffic button opens the traffic manager
		click(m.findViewById(R.id.open_webandvideo_btn));
		assertEquals(TrafficManagerActivity.class.getName(), started(m));

		// This button opens a popup instead of a screen; its grid lists the one installed player,
		// so the empty view stays gone.
		click(m.findViewById(R.id.flow_buy_btn));
		View videos = popup(m, R.id.vedio_grid);
		assertEquals(1, ((GridView) videos.findViewById(R.id.vedio_grid)).getAdapter().getCount());
		assertEquals(View.GONE, videos.findViewById(R.id.vedio_empty).getVisibility());
	}

	@Test
	public void quickResumesListEachAppOnce() throws Exception {
		// 300 APPINFOS rows, each with its own id and package name.
		for (int uid = 10001; uid <= 10300; uid++) {
			ContentValues row = new ContentValues();
			row.put("_id", uid);
			row.put("APPPACAGENAME", "com.example.app" + uid);
			DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("APPINFOS", row);
		}
		// Two pause and resume cycles on one screen start loads of the list that can overlap; the
		// list must still end at 300 entries, not at twice that.
		Robolectric.buildActivity(MainActivity.class).setup().pause().resume().pause().resume();
		// Polls for up to 10 seconds for the list to fill, then waits one more second so that a
		// slower second load would have had time to add duplicates.
		for (int i = 0; i < 100 && MainActivity.appInfoList.size() < 300; i++)
			Thread.sleep(100);
		Thread.sleep(1000); // both queries done
		assertEquals(300, MainActivity.appInfoList.size());
	}

	@Test
	public void firstRunShowsTheGuideOnce() {
		MainActivity m = main();
		View guide = popup(m, R.id.btn_start_test);
		// Showing the guide writes isFirstGuide as false, which is why the second MainActivity
		// below shows no guide.
		assertEquals("false", Helper.ReadConfigStringData(m, "isFirstGuide", "None"));
		guide.findViewById(R.id.jieshu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(popup(m, R.id.btn_start_test));
		// Closing the guide leaves blocking off.
		assertFalse(m.mVpnStatus);

		MainActivity again = main();
		assertNull(popup(again, R.id.btn_start_test));
		// the guide link brings it back while blocking is off
		click(again.findViewById(R.id.user_guide));
		assertNotNull(popup(again, R.id.btn_start_test));
	}

	@Test
	public void promotionOpensTheShareBoardWhoseTargetsShare() {
		StubServerReady.await();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Built without window focus; the promotion popup is awaited on the looper and is found by
		// its dis view.
		idleUntil("promotion", () -> popup(m, R.id.dis) != null);
		assertEquals(1, Helper.get(m, "flow_buy_promotion", -1)); // shown once for this version
		popup(m, R.id.dis).findViewById(R.id.dis).performClick();
		// The board fills its grid asynchronously; it counts as ready once all 8 targets are laid
		// out.
		idleUntil("share targets", () -> popup(m, R.id.gv_share) != null
				&& ((GridView) popup(m, R.id.gv_share).findViewById(R.id.gv_share)).getChildCount() == 8);
		GridView targets = popup(m, R.id.gv_share).findViewById(R.id.gv_share);
		assertEquals("微信", ((TextView) targets.getChildAt(0).findViewById(R.id.share_name)).getText());

		// Target 0 closes the board and starts a send intent, which may come wrapped in a chooser;
		// the inner EXTRA_INTENT is unwrapped before the checks.
		targets.getChildAt(0).performClick();
		assertNull(popup(m, R.id.gv_share));
		Intent share = shadowOf(m).getNextStartedActivity();
		Intent send = Intent.ACTION_CHOOSER.equals(share.getAction())
				? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(m.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));

		// the QR-code target shows the code; its cancel closes the board
		AdsShareBoard board = new AdsShareBoard(m);
		board.shareButtonClicked(null);
		idleUntil("share targets", () -> board.mContainer.getChildCount() == 8);
		board.mContainer.getChildAt(7).performClick();
		idleUntil("QR code", () -> popup(m, R.id.popup_qrcode_cancel_bt) != null);
		popup(m, R.id.popup_qrcode_cancel_bt).findViewById(R.id.popup_qrcode_cancel_bt).performClick();
		assertFalse(board.isShowing());
		// Cancelling the code closes the board and starts no activity.
		assertNull(shadowOf(m).getNextStartedActivity());
	}
}
