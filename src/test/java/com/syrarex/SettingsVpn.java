/*
 * Stands in for the VPN service binder by extending the IAdsVpnService stub. It logs the
 * settings-facing calls as strings in calls and answers the rest with fixed values. bindMain
 * registers it for binds to VpnRouterService, opens a MainActivity and feeds it a granted consent
 * result so the main screen binds to it. unbindMain later destroys that screen and resets the
 * statics. Calls must pair within each test, because sMain holds only one controller.
 */
package com.syrarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.aidl.IAdsVpnService;
import com.aidl.IVpnStateCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The VPN service binder as the main screen binds it, recording what the settings send to it. */
public class SettingsVpn extends IAdsVpnService.Stub {
	/**
	 * Entries are the method name followed by its arguments, so tests compare the whole list as
	 * one string.
	 */
	public final List<String> calls = new ArrayList<String>();
	private static ActivityController<MainActivity> sMain;

	/** A live main screen whose VPN consent was given, bound to a recording binder. */
	public static SettingsVpn bindMain() {
		Application app = RuntimeEnvironment.getApplication();
		SettingsVpn vpn = new SettingsVpn();
		// Must be registered before the main screen is built, so that screen's bind returns this
		// object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnRouterService.class), vpn);
		sMain = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = sMain.get();
		main.onActivityResult(0, Activity.RESULT_OK, null); // the host's part: consent given
		// Runs the work posted by that result, including the bind.
		shadowOf(Looper.getMainLooper()).idle();
		// Calls made while the main screen starts up are dropped, so tests see only their own.
		vpn.calls.clear();
		// Drains every recorded started service, so a test's getNextStartedService sees only
		// services it caused.
		while (shadowOf(app).getNextStartedService() != null) {
			// the VPN service's own start is the host's business
		}
		return vpn;
	}

	/**
	 * After each test: closes the main screen of bindMain and clears the statics it set
	 * (MainActivity's binder, which reports a running tunnel, and mainActivity), so that a later
	 * main screen asks for consent.
	 */
	public static void unbindMain() throws Exception {
		if (sMain != null) {
			sMain.pause().stop().destroy();
			sMain = null;
		}
		MainActivity.mainActivity = null;
		com.syrarex.ui.TrafficTestSupport.disconnectVpn();
	}

	public void updateConfig(int index, boolean on) { calls.add("updateConfig " + index + " " + on); }
	public void maliciousInstall(boolean on) { calls.add("maliciousInstall " + on); }
	public void deleteAllWebCleanInfo() { calls.add("deleteAllWebCleanInfo"); }
	public void stopVpn() { calls.add("stopVpn"); }
	public void registerCallback(IVpnStateCallback callback) {}
	/**
	 * Always reports a running tunnel to whatever asks the binder.
	 */
	public boolean vpnThreadIsRunning() { return true; }
	public void changeFilter(boolean on) {}
	public void updateLockedSwitch(int uid, boolean on) {}
	public void closeAllLockedSwitch(boolean on) {}
	public void openSwitchs(boolean enable, int netType) {}
	public int getstruct(int[] uids, int[] bytesPerSec, int max) { return 0; }
	public void notifyDeleteSpecifyAdinfo(int uid) {}
	public void notifyDeleteItem(int uid) {}
	public void notifyUpdateItem(int uid, int netType, boolean allow) {}
	public String getUsedTraffic() { return "0"; }
	public String getTodayUsedTraffic() { return "0"; }
	public int getPredictDays() { return 0; }
	public String setMaxTrafficValue(int warnOn, int thresholdMb) { return ""; }
	public void setLockedTipFlag(boolean on) {}
	public void gprsManager(boolean on) {}
	public void setDisconnectFlag(boolean on) {}
	public void recalibrateGPRS(int totalMb, int usedMb) {}
}
