/*
 * Robolectric tests of two components. MyPushIntentService turns a push message's JSON body into a
 * notification whose id is the hash of msg_id and raises the stored ring_count.
 * AdsBroadcastReceiver, on boot, starts BootActivity in a new task only while the BOOT_STATE
 * preference is not false.
 */
package com.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.extdata.Helper;
import com.syrarex.BootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push message service and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class VpnReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pushMessageAddsANoticeToTheBadgeAndIsShown() throws Exception {
		Intent message = new Intent(app, MyPushIntentService.class).putExtra("body",
				"{\"msg_id\":\"m1\",\"body\":{\"title\":\"新活动\",\"text\":\"流量包五折\"}}");
		Robolectric.buildService(MyPushIntentService.class, message).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted off the test thread, so the test polls up to 50 times at 100
		// ms, five seconds in all, before checking.
		for (int i = 0; i < 50 && shadowOf(nm).getNotification("m1".hashCode()) == null; i++) {
			Thread.sleep(100);
		}
		// ring_count is kept as a string; None is only the read default, so 1 means the one notice
		// was counted.
		assertEquals("1", Helper.ReadConfigStringData(app, "ring_count", "None"));
		Notification shown = shadowOf(nm).getNotification("m1".hashCode());
		assertEquals("新活动", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void bootOpensBootActivityOnlyWhileStartAtBootIsOn() {
		AdsBroadcastReceiver receiver = new AdsBroadcastReceiver();
		receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(BootActivity.class.getName(), started.getComponent().getClassName());
		// NEW_TASK is needed because the start comes from the application context rather than an
		// activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Helper.WriteConfigBooleanData(app, "BOOT_STATE", false);
		receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
