package com.syrarex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.entity.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** AppProcessService, started by intent, watches the app in front among the network apps. */
@RunWith(RobolectricTestRunner.class)
public class VpnAppProcessServiceTest {

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Myprocess")) {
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
		pkg.applicationInfo.uid = 10123;
		shadowOf(app.getPackageManager()).installPackage(pkg);
		ContentValues row = new ContentValues();
		row.put("_id", 10123);
		row.put("APPPACAGENAME", pkg.packageName);
		DatabaseHelper.getInstance(app).insert("APPINFOS", row);

		ActivityManager.RecentTaskInfo front = new ActivityManager.RecentTaskInfo();
		front.baseIntent = new Intent().setClassName(pkg.packageName, pkg.packageName + ".Main");
		ActivityManager.AppTask task = ShadowAppTask.newInstance();
		shadowOf(task).setTaskInfo(front);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setAppTasks(Collections.singletonList(task));

		Robolectric.buildService(AppProcessService.class, new Intent(app, AppProcessService.class))
				.create().startCommand(0, 1);

		// it looks every 3 s, 2 s more per task
		for (int i = 0; i < 100 && !logged("前台进程com.example.browser"); i++) {
			Thread.sleep(100);
		}
		assertTrue(logged("前台进程com.example.browser"));
		DatabaseHelper.destoryInstance();
	}
}
