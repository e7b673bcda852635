/*
 * Robolectric tests of the splash screen. It copies installed apps that use the network and have
 * an app uid into the APPINFOS table, and marks some packages in PROTECTED. It then starts
 * MainActivity, whose first run broadcasts a launcher shortcut back to the splash. Each test
 * installs fake packages through the shadow package manager before building the activity. It waits
 * with idleUntil until the splash is finishing, then reads the tables through DatabaseHelper and
 * calls destoryInstance before the next screen or test opens it again.
 */
package com.syrarex;

import static com.syrarex.StubServerReady.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.entity.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * Builds a PackageInfo whose ApplicationInfo carries the uid and label. It requests INTERNET
	 * only when internet is true, so the false case declares no permissions at all. It is
	 * registered with Robolectric's shadow package manager, where the splash's package queries
	 * find it.
	 */
	static void install(String pkg, int uid, String label, boolean internet) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.requestedPermissions = internet ? new String[] { Manifest.permission.INTERNET } : new String[0];
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.uid = uid;
		p.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	@Test
	public void splashRecordsInstalledAppsThenOpensTheMainScreen() {
		Application app = RuntimeEnvironment.getApplication();
		install("com.example.player", 10051, "播放器", true);
		install("com.tencent.mm", 10052, "微信", true); // protected by default
		install("com.lbe.security", 10053, "LBE", true); // conflicts with the filter
		install("com.example.offline", 10054, "离线", false); // no network use: not recorded
		install("com.example.system", 1000, "系统", true); // a system uid: not recorded

		// An explicit launcher intent, shaped like the one a home screen sends.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, WelcomeActivity.class.getName());
		// Focus is given after setup as well, as a window on screen would get it.
		WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup()
				.windowFocusChanged(true).get();
		// Idles the main looper until the splash is finishing, the point by which it has asked for
		// MainActivity.
		idleUntil("main screen", () -> splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		DatabaseHelper db = DatabaseHelper.getInstance(app);
		String name = "select APPNAME from APPINFOS where _id = ?";
		String prot = "select P_ENABLE from PROTECTED where _id = ?";
		// The apps without INTERNET (10054) and with uid 1000 have no row. The player gets a name
		// but no PROTECTED row. The messaging app is protected with P_ENABLE 1, and the LBE
		// package is recorded with 0.
		assertEquals("播放器", db.exeScalar(name, "10051"));
		assertEquals("微信", db.exeScalar(name, "10052"));
		assertEquals("", db.exeScalar(name, "10054"));
		assertEquals("", db.exeScalar(name, "1000"));
		assertEquals("1", db.exeScalar(prot, "10052"));
		assertEquals("0", db.exeScalar(prot, "10053"));
		assertEquals("", db.exeScalar(prot, "10051"));
		// The helper is released before MainActivity runs, so the main screen opens its own
		// instance.
		DatabaseHelper.destoryInstance();

		// the main screen it asked for comes up, and its first run puts the shortcut on the splash
		Robolectric.buildActivity(MainActivity.class, next).setup();
		boolean shortcut = false;
		// All broadcasts are scanned; the last INSTALL_SHORTCUT seen decides, and its
		// EXTRA_SHORTCUT_INTENT must name the splash class.
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(b.getAction())) {
				Intent target = b.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				shortcut = WelcomeActivity.class.getName().equals(target.getComponent().getClassName());
			}
		}
		assertTrue(shortcut);
	}

	@Test
	public void knownPackageMovedToANewUidKeepsOneRow() {
		Application app = RuntimeEnvironment.getApplication();
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		// A row for the player under its old uid 10060, written before the package is installed
		// under 10061.
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("_id", 10060);
		row.put("APPNAME", "播放器");
		row.put("APPPACAGENAME", "com.example.player");
		db.insert("APPINFOS", row);
		// Released so the splash opens the database with this row already in it.
		DatabaseHelper.destoryInstance();
		install("com.example.player", 10061, "播放器", true);

		WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil("main screen", () -> splash.isFinishing());

		db = DatabaseHelper.getInstance(app);
		// After the splash the package's row carries the new uid 10061, and the count of 1 shows
		// the old row was not kept beside it.
		assertEquals("10061", db.exeScalar("select _id from APPINFOS where APPPACAGENAME = ?", "com.example.player"));
		assertEquals("1", db.exeScalar("select count(*) from APPINFOS where APPPACAGENAME = ?", "com.example.player"));
		DatabaseHelper.destoryInstance();
	}
}
