/*
 * Checks the settings screen SetActivity in five areas. Its switches are saved to config and
 * forwarded to a recording VPN binder. The clear button resets the blocked counter on a live main
 * screen after a confirm window. The update check shows nothing. Its rows start their screens.
 * Exit stops the VPN and the app only on one window button. Tests that need the binder call
 * SettingsVpn.bindMain first, and tearDown always calls unbindMain so that main screen and its
 * statics do not reach later tests.
 */
package com.syrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.extdata.Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/** com.syrarex.SetActivity, the settings screen of the right-hand menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSetActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Runs after every test, including those that never bound, since unbindMain skips a
		// missing controller.
		SettingsVpn.unbindMain();
	}

	/**
	 * Each call builds a new screen, which reads config afresh, so a second call shows what was
	 * saved.
	 */
	private SetActivity settings() {
		return Robolectric.buildActivity(SetActivity.class).setup().get();
	}

	/** Clicks a button of the two-button window now showing. */
	static void window(int button) {
		// Takes the most recent dialog and fails unless it is showing. It then clicks the button
		// and runs posted main-looper work so the click's effects can be checked.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the whole file with the default charset and trims it, so a trailing newline does not
	 * change comparisons.
	 */
	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath())).trim();
	}

	@Test
	public void switchesAreSavedAndPassedToTheVpn() {
		SettingsVpn vpn = SettingsVpn.bindMain();
		SetActivity s = settings();
		s.findViewById(R.id.toggle_notaion).performClick(); // on by default
		s.findViewById(R.id.toggle_float).performClick(); // off by default
		s.findViewById(R.id.toggle_boot).performClick(); // on by default
		s.findViewById(R.id.toggle_set_traffic).performClick(); // on by default

		assertFalse(Helper.ReadConfigBooleanData(app, "NOTAION_STATE", true));
		assertTrue(Helper.ReadConfigBooleanData(app, "FLOAT_STATE", false));
		assertFalse(Helper.ReadConfigBooleanData(app, "BOOT_STATE", true));
		assertFalse(Helper.ReadConfigBooleanData(app, "traffic_manager", true));
		// Four clicks give three binder calls, each recorded as index and new value in the order
		// sent.
		assertEquals("[updateConfig 1 false, updateConfig 2 true, updateConfig 3 false]", vpn.calls.toString());
		// The float switch instead starts FloatingWindowService with operation 100.
		Intent floating = shadowOf(app).getNextStartedService();
		assertEquals(FloatingWindowService.class.getName(), floating.getComponent().getClassName());
		assertEquals(100, floating.getIntExtra("operation", 0));

		// a new screen shows what was saved
		s = settings();
		assertFalse(((android.widget.ToggleButton) s.findViewById(R.id.toggle_notaion)).isChecked());
		assertTrue(((android.widget.ToggleButton) s.findViewById(R.id.toggle_float)).isChecked());
	}

	@Test
	public void clearAsksThenResetsTheCounterOnTheMainScreen() throws Exception {
		SettingsVpn.bindMain();
		MainActivity main = MainActivity.mainActivity;
		String count = Helper.m_strDataPath + "/log/blockCount.txt";
		// Writes 7 to the counter file; message 1 on the main screen's handler then shows that
		// count.
		cn.trinea.android.common.util.FileUtils.writeFile(count, "7", false);
		main.handler.sendEmptyMessage(1);
		shadowOf(Looper.getMainLooper()).idle();
		TextView times = (TextView) main.findViewById(R.id.filter_times);
		assertEquals("总计阻止7次", times.getText().toString());

		SetActivity s = settings();
		s.findViewById(R.id.clear).performClick();
		window(R.id.window_cancle); // keep it
		assertEquals("7", read(count));
		// Cancelling keeps the settings screen open.
		assertFalse(s.isFinishing());

		s.findViewById(R.id.clear).performClick();
		window(R.id.window_ensure);
		// Confirming writes 0 to the file, updates the live main screen's text and closes
		// settings.
		assertEquals("0", read(count));
		assertEquals("总计阻止0次", times.getText().toString());
		assertTrue(s.isFinishing());
	}

	@Test
	public void updateCheckOffersNoUpdate() {
		SetActivity s = settings();
		s.findViewById(R.id.checkupdate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No dialog, no started screen and no finish: the check ends quietly.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(s).getNextStartedActivity());
		assertFalse(s.isFinishing());
	}

	@Test
	public void rowsOpenAboutRateAndProtectedAppsWhenRooted() {
		SetActivity s = settings();
		assertEquals(View.GONE, s.findViewById(R.id.settingProtected).getVisibility());
		// The protected-apps row is hidden until config key root_2.5 is true when the screen is
		// created.
		Helper.WriteConfigBooleanData(app, "root_2.5", true);
		s = settings();
		assertEquals(View.VISIBLE, s.findViewById(R.id.settingProtected).getVisibility());

		int[] rows = { R.id.settingProtected, R.id.markme, R.id.aboutus };
		Class<?>[] screens = { ProtectedApp.class, ShareAndRate.class, NewAboutUsActivity.class };
		// Each row's click is matched with the next started activity, in row order.
		for (int i = 0; i < rows.length; i++) {
			s.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void exitStopsTheVpnAndTheAppOnlyWhenConfirmed() {
		SettingsVpn vpn = SettingsVpn.bindMain();
		Helper.WriteConfigBooleanData(app, "FLOAT_STATE", true);
		SetActivity s = settings();
		s.findViewById(R.id.exit).performClick();
		window(R.id.window_ensure); // stay
		assertFalse(s.isFinishing());
		// Staying must send nothing to the binder.
		assertTrue(vpn.calls.isEmpty());

		s.findViewById(R.id.exit).performClick();
		window(R.id.window_cancle); // leave
		// Leaving sets exit and ensureclose, calls stopVpn, stops the floating window service
		// since FLOAT_STATE was on, and finishes both screens.
		assertTrue(Helper.ReadConfigBooleanData(app, "exit", false));
		assertTrue(Helper.ReadConfigBooleanData(app, "ensureclose", false));
		assertEquals("[stopVpn]", vpn.calls.toString());
		assertEquals(FloatingWindowService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(MainActivity.mainActivity.isFinishing());
		assertTrue(s.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid())); // recorded by the host, not done
	}
}
