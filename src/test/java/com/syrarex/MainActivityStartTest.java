package com.syrarex;

import static com.syrarex.StubServerReady.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.extdata.Helper;
import com.syrarex.customview.TeacherPopu1;
import com.syrarex.ui.TrafficManagerActivity;
import com.syrarex.ui.activity.FlowRecharge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Clicks as the user does: the screen takes one click a second. */
	static void click(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		v.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A tap as the menu panel's touch listener reads it: down and up on the same spot. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	static String started(MainActivity m) {
		Intent next = shadowOf(m).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void menusSlideOutAndEachItemOpensItsScreen() {
		MainActivity m = main();
		assertFalse(MainActivity.menu.isMenuShowing());
		click(m.findViewById(R.id.newmenu)); // the right-hand panel
		assertTrue(MainActivity.menu.isMenuShowing());
		assertTrue(m.findViewById(R.id.setting_newMenu).isShown());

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
		assertFalse(MainActivity.menu.isMenuShowing());
		assertFalse(m.isFinishing());

		// the log button opens the left-hand panel: the interception log, empty so far
		click(m.findViewById(R.id.open_ratemanager_btn));
		assertTrue(MainActivity.menu.isMenuShowing());
		assertTrue(m.findViewById(R.id.txv_default).isShown());
		assertFalse(m.findViewById(R.id.setting_newMenu).isShown());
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

		click(m.findViewById(R.id.flow_buy_btn));
		assertTrue(popup() instanceof VedioPopuWindow && popup().isShowing());
		GridView apps = popup().getContentView().findViewById(R.id.vedio_grid);
		assertEquals(1, apps.getAdapter().getCount());
		assertEquals(View.GONE, popup().getContentView().findViewById(R.id.vedio_empty).getVisibility());
	}

	@Test
	public void firstRunShowsTheGuideOnce() {
		MainActivity m = main();
		PopupWindow guide = popup();
		assertTrue(guide instanceof TeacherPopu1 && guide.isShowing());
		assertEquals("false", Helper.ReadConfigStringData(m, "isFirstGuide", "None"));
		guide.getContentView().findViewById(R.id.jieshu).performClick();
		assertFalse(guide.isShowing());
		assertFalse(m.mVpnStatus);

		MainActivity again = main();
		assertFalse(popup() instanceof TeacherPopu1 && popup() != guide);
		// the guide link brings it back while blocking is off
		click(again.findViewById(R.id.user_guide));
		assertTrue(popup() instanceof TeacherPopu1 && popup() != guide && popup().isShowing());
	}

	@Test
	public void promotionOpensTheShareBoardWhoseTargetsShare() {
		StubServerReady.await();
		MainActivity m = main();
		idleUntil("promotion", () -> popup() instanceof AdsShareBoard && popup().isShowing());
		AdsShareBoard board = (AdsShareBoard) popup();
		assertEquals(1, (int) Helper.get(m, "flow_buy_promotion", -1)); // shown once for this version
		board.getContentView().findViewById(R.id.dis).performClick();
		idleUntil("share targets", () -> board.isShowing() && board.mContainer.getChildCount() == 8);
		assertEquals("微信", ((TextView) board.mContainer.getChildAt(0).findViewById(R.id.share_name)).getText());

		board.mContainer.getChildAt(0).performClick();
		assertFalse(board.isShowing());
		Intent share = shadowOf(m).getNextStartedActivity();
		Intent send = Intent.ACTION_CHOOSER.equals(share.getAction())
				? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(m.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));

		// the QR-code target shows the code; its cancel closes the board
		board.shareButtonClicked(null);
		idleUntil("share targets", () -> board.mContainer.getChildCount() == 8);
		board.mContainer.getChildAt(7).performClick();
		View cancel = board.getContentView().findViewById(R.id.popup_qrcode_cancel_bt);
		assertTrue(board.isShowing());
		cancel.performClick();
		assertFalse(board.isShowing());
		assertNull(shadowOf(m).getNextStartedActivity());
	}
}
