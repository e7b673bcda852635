/*
 * Walks Helper.getInternetAppInfos on a background thread, builds one ContentValues row per app,
 * and inserts or updates APPINFOS keyed by uid, with icons stored as PNG bytes from png. When
 * asked, it then hands off to AdsTrafficStatistics. Nothing is returned or posted, so callers
 * cannot tell when it finishes.
 */
package com.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;
import com.entity.PInfo;
import com.extdata.AdsApplication;
import com.extdata.Helper;

import java.io.ByteArrayOutputStream;

/**
 * Brings APPINFOS up to date with the installed apps that use the network (as the start screen
 * does, uid above 10000, this app left out): name, package, icon (PNG) and TYPE (0 user app,
 * 1 system app), adding the apps not listed yet. With withTraffic, the apps' traffic is counted
 * into their rows as well. Runs on a thread of its own.
 */
public class AppInfoCoordinatorUtil {

	public static void updateToDB(final boolean withTraffic) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = AdsApplication.getInstance();
				PackageManager pm = context.getPackageManager();
				DatabaseHelper db = DatabaseHelper.getInstance(context);
				for (PInfo app : Helper.getInternetAppInfos(context)) {
					// Uids up to and including 10000, and this app's own package, are skipped.
					if (app.getUid() <= 10000 || app.getPname().equals(context.getPackageName())) {
						continue;
					}
					ContentValues values = new ContentValues();
					values.put("APPNAME", app.getAppname());
					values.put("APPPACAGENAME", app.getPname());
					try {
						ApplicationInfo info = pm.getApplicationInfo(app.getPname(), 0);
						values.put("TYPE", (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0);
						values.put("APPICON", png(info.loadIcon(pm)));
					} catch (PackageManager.NameNotFoundException e) {
						// An app removed between the listing and this lookup is skipped, and no
						// row is written for it.
						continue;
					}
					String uid = String.valueOf(app.getUid());
					// An empty scalar result means no row has this uid. An insert sets _id to the
					// uid, while an update leaves _id alone.
					if (db.exeScalar("select _id from APPINFOS where _id = ?", uid).isEmpty()) {
						values.put("_id", app.getUid());
						db.insert("APPINFOS", values);
					} else {
						db.update("APPINFOS", values, "_id=?", uid);
					}
				}
				if (withTraffic) {
					// Runs only after every row is written, so the traffic pass sees newly added
					// apps.
					AdsTrafficStatistics.singleTrafficStatistics().notifyUpdateDB();
				}
			}
		}).start();
	}

	private static byte[] png(Drawable icon) {
		// Drawables without an intrinsic size report -1, and are drawn at 48 by 48 instead.
		int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
		int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, w, h);
		icon.draw(canvas);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
