/*
 * Simulates a browser in front, installed with INTERNET, listed in APPINFOS and reported as the
 * foreground process by the Proc shadow. It then expects AppProcessService to log it under the
 * Myprocess tag, to keep one watcher thread though started twice, and to end that thread on
 * destroy.
 */
package com.syrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.util.Log;

import com.entity.DatabaseHelper;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

/** AppProcessService, started by intent, watches the app in front among the network apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnAppProcessServiceTest.Proc.class, instrumentedPackages = "com.jaredrummler.android.processes")
public class VpnAppProcessServiceTest {

	/** The device's /proc: the app processes in front, as android-processes reads them. */
	@Implements(AndroidProcesses.class)
	public static class Proc {
		/**
		 * Static and shared by all tests of the run; empty unless a test sets it.
		 */
		static List<AndroidAppProcess> front = Collections.emptyList();

		@Implementation
		protected static List<AndroidAppProcess> getRunningForegroundApps(Context c) {
			return front;
		}
	}

	/**
	 * Counts frames of AppProcessService$ProcessTask on the stacks of all live threads, taken as
	 * the number of running watchers.
	 */
	private static int watchers() {
		int n = 0;
		for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : st) {
				n += e.getClassName().endsWith("AppProcessService$ProcessTask") ? 1 : 0;
			}
		}
		return n;
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Myprocess")) {
			// Only INFO entries with exactly this text count.
			if (item.type == Log.INFO && item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void logsTheNetworkAppInFront() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.example.browser";
		pkg.requestedPermissions = new String[] { Manifest.permission.INTERNET };
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = pkg.packageName;
		// The uid 10123 links the installed package, the APPINFOS row's _id and the process's uid.
		pkg.applicationInfo.uid = 10123;
		shadowOf(app.getPackageManager()).installPackage(pkg);
		ContentValues row = new ContentValues();
		row.put("_id", 10123);
		row.put("APPPACAGENAME", pkg.packageName);
		DatabaseHelper.getInstance(app).insert("APPINFOS", row);

		// Written in the order createFromParcel reads them back: name, pid, a flag byte and uid;
		// setDataPosition(0) rewinds before reading.
		Parcel p = Parcel.obtain(); // another app's process in front
		p.writeString(pkg.packageName);
		p.writeInt(4321);
		p.writeByte((byte) 1);
		p.writeInt(10123);
		p.setDataPosition(0);
		Proc.front = Collections.singletonList(AndroidAppProcess.CREATOR.createFromParcel(p));

		ServiceController<AppProcessService> s = Robolectric.buildService(AppProcessService.class,
				new Intent(app, AppProcessService.class)).create().startCommand(0, 1);
		s.startCommand(0, 2);

		// it looks every 3 s, 2 s more per app
		for (int i = 0; i < 100 && !logged("前台进程com.example.browser"); i++) {
			// Up to 100 polls at 100 ms give the service about 10 s to log the browser.
			Thread.sleep(100);
		}
		assertTrue(logged("前台进程com.example.browser"));
		assertEquals(1, watchers()); // one watcher, however often it is started
		s.destroy();
		// The watcher ends on its own thread after destroy, so up to 2 s is allowed for it to
		// leave ProcessTask.
		for (int i = 0; i < 20 && watchers() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, watchers());
		DatabaseHelper.destoryInstance();
	}
}
