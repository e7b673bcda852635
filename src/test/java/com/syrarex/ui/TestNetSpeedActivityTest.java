/*
 * Tests the speed test screen: pressing start disables the button and shows "正在测速..." while a
 * download runs. When it ends the button comes back, the max and mean speeds and latency are
 * filled in, and a share popup appears. The second test leaves mid-download and checks that the
 * screen's own threads end, that no popup opens over it and that its network error receiver is
 * gone. Both wait first for the local download server through StubServerReady.await.
 */
package com.syrarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrarex.R;
import com.syrarex.StubServerReady;
import com.syrarex.customview.ReadFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The speed test downloads from the server stand-in, shows the speeds and the share popup. */
@RunWith(RobolectricTestRunner.class)
public class TestNetSpeedActivityTest {

	private static String text(TestNetSpeedActivity tn, int id) {
		return ((TextView) tn.findViewById(id)).getText().toString();
	}

	@Test
	public void measuresTheDownloadAndOffersToShareIt() {
		StubServerReady.await();
		ActivityController<TestNetSpeedActivity> c = Robolectric.buildActivity(TestNetSpeedActivity.class)
				.setup();
		final TestNetSpeedActivity tn = c.get();
		tn.findViewById(R.id.btn_start_test).performClick();
		assertEquals("正在测速...", text(tn, R.id.btn_start_test));
		assertFalse(tn.findViewById(R.id.btn_start_test).isEnabled());

		// A re-enabled start button marks the end of the run; idleUntil keeps the main looper
		// turning until then.
		StubServerReady.idleUntil("the result popup", () -> tn.findViewById(R.id.btn_start_test).isEnabled());
		assertEquals("开始测速", text(tn, R.id.btn_start_test));
		// Speeds are a decimal number with a KB/s or MB/s unit and latency a whole number of ms;
		// the first assert prints the text on failure.
		assertTrue(text(tn, R.id.maxspeed), text(tn, R.id.maxspeed).matches("[\\d.]+(KB|MB)/s"));
		assertTrue(text(tn, R.id.midspeed).matches("[\\d.]+(KB|MB)/s"));
		assertTrue(text(tn, R.id.wait_text).matches("\\d+ms"));
		assertTrue(tn.netWorkSpeedInfo.totalBytes > 0);
		// the download from the stand-in is far above 500 KB/s: the fast card
		assertTrue(tn.max > 500);

		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The weixin button starts a chooser around a send intent whose text contains the shown
		// max speed, and it closes the popup.
		popup.getContentView().findViewById(R.id.weixin).performClick();
		Intent share = shadowOf(tn).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text(tn, R.id.maxspeed)));
		assertFalse(popup.isShowing());
		// Runs any posts left from the share before teardown.
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().stop().destroy();
	}

	@Test
	public void leavingDuringATestEndsItsThreadsAndReceiver() throws Exception {
		StubServerReady.await();
		ActivityController<TestNetSpeedActivity> c = Robolectric.buildActivity(TestNetSpeedActivity.class)
				.setup();
		c.get().findViewById(R.id.btn_start_test).performClick();
		// 500 ms of looper time gives the download time to start, so the destroy below lands
		// mid-test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the download starts
		c.pause().stop().destroy(); // back during the test
		// Threads of TestNetSpeedActivity's nested classes are found by class name prefix "$";
		// each must end within 20 s of the destroy.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(TestNetSpeedActivity.class.getName() + "$")) {
				t.join(20000);
				assertFalse(t.isAlive());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		assertNull(shadowOf(app).getLatestPopupWindow()); // no result over the closed screen
		// No receiver is left for ReadFile.ACTION_NETWORK_ERROR, so the screen unregistered it
		// when destroyed.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ReadFile.ACTION_NETWORK_ERROR)).isEmpty());
	}
}
