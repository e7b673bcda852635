/*
 * Robolectric tests of the MenuPopActivity items, each built on top of a running MainActivity with
 * the static root flag cleared. Update, feedback and about each finish the menu, the last two
 * after starting another screen. Exit hides the menu layout and shows a dialog: cancel closes only
 * the menu, while confirm finishes both screens, ends the process named in the helper's pid.txt,
 * removes that file, and runs a thread that ends in System.exit.
 */
package com.elrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.extdata.AdsPuc;
import com.extdata.Helper;
import com.syrarex.FeedbackActivity;
import com.syrarex.R;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuPopActivityTest {
	private MainActivity main;
	private MenuPopActivity menu;

	@Before
	public void open() {
		AdsPuc.appInfo.s_isRoot = false;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu = Robolectric.buildActivity(MenuPopActivity.class).setup().get();
	}

	@Test
	public void updateFindsNoUpdateAndCloses() {
		menu.findViewById(R.id.pop_update).performClick();
		assertTrue(menu.isFinishing());
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void feedbackOpensTheUsersConversation() {
		menu.findViewById(R.id.pop_feedback).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
		// The id passed on must match the feedback agent's default conversation for this context.
		assertEquals(new FeedbackAgent(menu).getDefaultConversation().getId(), next.getStringExtra("conversation_id"));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void aboutOpensAboutUs() {
		menu.findViewById(R.id.pop_aboutus).performClick();
		assertEquals(AboutUsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void exitAsksFirstAndCancelOnlyClosesTheMenu() {
		menu.findViewById(R.id.pop_exit).performClick();
		assertEquals(View.GONE, menu.findViewById(R.id.pop_layout).getVisibility());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// the check label flips the kept IS_BACK setting
		dialog.findViewById(R.id.dialogvc_back_msg).performClick();
		assertFalse(Helper.ReadConfigBooleanData(menu, "IS_BACK", true));
		dialog.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(menu.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void exitConfirmedEndsTheScreens() throws Exception {
		File helper = new File(menu.m_strDataPath + "/custom/single_proc_instance");
		helper.getParentFile().mkdirs();
		helper.createNewFile();
		// A real sleep process gives the exit path a live pid to end; that pid is written to
		// pid.txt beside the helper.
		Process running = new ProcessBuilder("sleep", "60").start(); // the helper's process, in pid.txt
		Files.write(new File(helper.getParent(), "pid.txt").toPath(), (running.pid() + "\n").getBytes());
		menu.findViewById(R.id.pop_exit).performClick();
		final CountDownLatch exiting = new CountDownLatch(1);
		SecurityManager previous = System.getSecurityManager();
		// the exit thread ends in System.exit: stop it there, so the test JVM lives on
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			// Counting the latch down before throwing lets the await below learn that the thread
			// got as far as System.exit.
			@Override
			public void checkExit(int status) {
				exiting.countDown();
				throw new SecurityException("exit stopped by the test");
			}
		});
		try {
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
			// The exit thread gets up to 60 seconds, and the previous security manager is restored
			// whatever the outcome.
			assertTrue("the exit thread reaches System.exit", exiting.await(60, TimeUnit.SECONDS));
		} finally {
			System.setSecurityManager(previous);
		}
		assertTrue(menu.isFinishing());
		assertTrue(main.isFinishing());
		// The sleep process must end within 10 seconds, which shows the exit path killed it;
		// pid.txt must then be gone and the helper must not be writable by others.
		assertTrue(running.waitFor(10, TimeUnit.SECONDS));
		assertFalse(new File(helper.getParent(), "pid.txt").exists());
		assertFalse(Files.getPosixFilePermissions(helper.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
	}
}
