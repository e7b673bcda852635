/*
 * askConsent makes VpnService.prepare report that consent is needed, so BootActivity starts the
 * consent screen for a result. Each test answers it through receiveResult, and the accepted answer
 * is followed into running and stopping the started VpnRouterService.
 */
package com.syrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.aidl.IAdsVpnService;
import com.extdata.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** BootActivity: VPN consent, then the VPN service is started and the state stored. */
@RunWith(RobolectricTestRunner.class)
public class VpnBootActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private BootActivity activity;

	private ShadowActivity askConsent() {
		// A non-null prepare result means consent is still needed; its action is only a marker
		// that the first test checks.
		ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
		activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		return shadowOf(activity);
	}

	@Test
	public void consentStartsTheServiceStoresStateOnAndFinishes() throws Exception {
		ShadowActivity boot = askConsent();
		Intent consent = boot.getNextStartedActivityForResult().intent;
		assertEquals("android.net.vpn.CONSENT", consent.getAction());

		// RESULT_OK stands for the user accepting the consent dialog.
		boot.receiveResult(consent, Activity.RESULT_OK, null);

		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(VpnRouterService.class.getName(), start.getComponent().getClassName());
		assertEquals("on", Helper.ReadConfigStringData(app, "STATE", "off"));
		assertTrue(Helper.ReadConfigBooleanData(app, "ISNEEDSTART", false));
		assertTrue(activity.isFinishing());

		// the host runs the started service: the tunnel comes up, the engine thread runs
		ServiceController<VpnRouterService> service = Robolectric
				.buildService(VpnRouterService.class, start).create().startCommand(0, 1);
		// asInterface on the service's own local binder gives back its stub, so the calls run
		// directly on the test thread.
		IAdsVpnService vpn = IAdsVpnService.Stub.asInterface(service.get().onBind(start));
		assertTrue(vpn.vpnThreadIsRunning());
		assertTrue(Helper.ReadConfigBooleanData(app, "open_state", false));

		// stopVpn ends the engine thread and clears open_state, while the service stays created
		// until destroy.
		vpn.stopVpn();
		assertFalse(vpn.vpnThreadIsRunning());
		assertFalse(Helper.ReadConfigBooleanData(app, "open_state", true));
		service.destroy();
	}

	@Test
	public void declinedConsentStartsNothingAndStaysOpen() {
		ShadowActivity boot = askConsent();
		// RESULT_CANCELED stands for the user declining.
		boot.receiveResult(boot.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("off", Helper.ReadConfigStringData(app, "STATE", "off"));
		assertFalse(activity.isFinishing());
	}
}
