/*
 * Drives the RealTimeFlow screen under Robolectric, with per-uid receive counters fed from a
 * static map instead of the real platform counters. It checks two things: that the screen's
 * sampler thread ends when the screen is left, and that the list it fills shows an installed app's
 * name with a formatted speed. The shadow's read counter lets a test wait for the sampler's first
 * reading. Holding the AdsTrafficStatistics singleton's monitor lets the test change bytes and
 * clock together between two readings. tearDown empties the shared map and counter and drops the
 * DatabaseHelper instance, so no test sees another's state.
 */
package com.syrarex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The real-time screen lists the apps using traffic now. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeFlowTest.UidTraffic.class)
public class RealTimeFlowTest {

	/** Per-app byte counters, which Robolectric leaves to the test. */
	@Implements(TrafficStats.class)
	public static class UidTraffic extends ShadowTrafficStats {
		/**
		 * Written by the test thread and read by the sampler thread, hence a concurrent map. A uid
		 * missing from it reads as -1 for both received and sent bytes.
		 */
		static final Map<Integer, Long> received = new ConcurrentHashMap<Integer, Long>();
		/**
		 * Counts only reads of uids present in the map, so a test can spin on it to know the
		 * sampler has read at least once. It is volatile so the test thread sees the sampler's
		 * increments.
		 */
		static volatile int reads;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			Long bytes = received.get(uid);
			if (bytes != null)
				reads++;
			return bytes == null ? -1 : bytes;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			// Sent bytes stay 0 for a known uid, so any speed shown comes from received bytes
			// alone.
			return received.containsKey(uid) ? 0 : -1;
		}
	}

	/**
	 * Counts stack frames, across all live threads, whose class name ends with
	 * RealTimeFlow$ThreadShow. A thread with several such frames counts more than once, so the
	 * result is only compared with an earlier count.
	 */
	private static int samplers() {
		int n = 0;
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				n += e.getClassName().endsWith("RealTimeFlow$ThreadShow") ? 1 : 0;
		return n;
	}

	@Test
	public void leavingBySystemBackEndsTheSampler() throws Exception {
		// Taking a baseline keeps the check independent of any such threads already alive.
		int before = samplers();
		ActivityController<RealTimeFlow> c = Robolectric.buildActivity(RealTimeFlow.class).setup();
		c.get().onBackPressed();
		c.pause().stop().destroy();
		// Polls at most 50 times, 100 ms apart, giving the thread about five seconds to leave its
		// loop before the final check.
		for (int i = 0; i < 50 && samplers() > before; i++)
			Thread.sleep(100);
		assertEquals(before, samplers());
	}

	@After
	public void tearDown() {
		UidTraffic.received.clear();
		UidTraffic.reads = 0;
		DatabaseHelper.destoryInstance();
	}

	@Test
	public void listsTheAppsUsingTrafficNow() throws Exception {
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.example.video";
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = pkg.packageName;
		pkg.applicationInfo.uid = 10321;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
		ContentValues v = new ContentValues();
		v.put("_id", 10321);
		v.put("APPNAME", "视频");
		v.put("APPPACAGENAME", "com.example.video");
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("APPINFOS", v);
		// The database row uses the uid 10321 as _id, matching the installed package, and the
		// counter starts at 1000 bytes.
		UidTraffic.received.put(10321, 1000L);

		ActivityController<RealTimeFlow> c = Robolectric.buildActivity(RealTimeFlow.class).setup();
		final RealTimeFlow rt = c.get();
		final ListView list = (ListView) rt.findViewById(R.id.realflowtime_list);
		// Busy-waits on the shadow's counter, since the sampler runs on its own thread.
		while (UidTraffic.reads == 0)
			Thread.sleep(10); // the sampler has taken its first reading
		// between two of its readings (the clock only moves when the test moves it): the bytes grow
		// and time passes, so that no reading sees the new bytes at the old time
		synchronized (AdsTrafficStatistics.singleTrafficStatistics()) {
			// Adds 512 KiB over one simulated second, so the next reading yields a nonzero speed.
			UidTraffic.received.put(10321, 1000L + 512 * 1024);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		}
		try {
			// The list has no adapter until a reading's result is set, so the wait is on it
			// becoming non-null.
			StubServerReady.idleUntil("the list", () -> list.getAdapter() != null);
			final ListAdapter shown = list.getAdapter();
			assertEquals(1, shown.getCount());
			View row = shown.getView(0, null, list);
			assertEquals("视频", ((TextView) row.findViewById(R.id.realtime_item_name)).getText().toString());
			String speed = ((TextView) row.findViewById(R.id.realtime_item_speed)).getText().toString();
			// Only the form is checked: digits and dots, then B, KB or MB per second.
			assertEquals(true, speed.matches("[\\d.]+(B|KB|MB)/s"));
			// the sampler's next reading (a slower one) writes its array again: the rows given keep
			// the speeds of their own reading
			UidTraffic.received.put(10321, 1000L + 512 * 1024 + 100);
			// A new adapter object marks the next reading. The old adapter is then asked again to
			// show its rows kept their earlier speed.
			StubServerReady.idleUntil("the next reading", () -> list.getAdapter() != shown);
			row = shown.getView(0, null, list);
			assertEquals(speed, ((TextView) row.findViewById(R.id.realtime_item_speed)).getText().toString());
		} finally {
			rt.findViewById(R.id.top_back_btn_rl).performClick(); // stops the sampler
			c.pause().stop().destroy();
			// Gives the sampler time to exit, so it is not counted in a later test's baseline.
			Thread.sleep(100);
		}
	}
}
