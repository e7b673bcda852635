package com.syrarex.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.extdata.Helper;
import com.syrarex.R;
import com.syrarex.SettingsVpn;
import com.syrarex.ShareMe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** ui.activity.SetActivity, the newer settings screen on the swipe-back base. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUiSetActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		SettingsVpn.unbindMain();
	}

	private SetActivity settings() {
		return Robolectric.buildActivity(SetActivity.class).setup().get();
	}

	@Test
	public void switchesIncludingMaliciousInstallPreventionAreSavedAndSent() {
		SettingsVpn vpn = SettingsVpn.bindMain();
		SetActivity s = settings();
		s.findViewById(R.id.toggle_prevent).performClick(); // all three on by default
		s.findViewById(R.id.toggle_remindfilter).performClick();
		s.findViewById(R.id.toggle_notaion).performClick();

		assertFalse(Helper.ReadConfigBooleanData(app, "PREVENT_STATE", true));
		assertFalse(Helper.ReadConfigBooleanData(app, "REMINDFILTER_STATE", true));
		assertFalse(Helper.ReadConfigBooleanData(app, "NOTAION_STATE", true));
		assertEquals("[maliciousInstall false, updateConfig 1 false]", vpn.calls.toString());

		s.findViewById(R.id.share).performClick();
		assertEquals(ShareMe.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clearResetsBothCountersAndTheWebCleanLog() throws Exception {
		SettingsVpn vpn = SettingsVpn.bindMain();
		SetActivity s = settings();
		s.findViewById(R.id.clear).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.window_ensure).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		for (String f : new String[] { "blockCount.txt", "TodayCount.txt" })
			assertEquals("0", new String(Files.readAllBytes(new File(Helper.m_strDataPath + "/log/" + f).toPath())));
		assertEquals("[deleteAllWebCleanInfo]", vpn.calls.toString());
		assertFalse(d.isShowing());
		assertTrue(s.isFinishing());
	}
}
