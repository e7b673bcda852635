/*
 * Plain holder of one installed app's row, filled through setters: package, label, icon bytes,
 * uid, traffic counters and an unsaved switch state. Only the package name feeds behaviour,
 * through getIntent.
 */
package com.syrarex;

import android.content.Intent;

/**
 * An app row of APPINFOS as the main screen keeps it (MainActivity.appInfoList).
 */
public class AppInfo {

	private String pkgName;
	private String appName;
	private byte[] icon;
	private int uid;
	private long net_up;
	private long net_down;
	private int switchUnSavedStatus;

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/** The icon as stored in APPINFOS.APPICON (encoded image bytes). */
	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setNet_up(long net_up) {
		this.net_up = net_up;
	}

	public void setNet_down(long net_down) {
		this.net_down = net_down;
	}

	public void setSwitchUnSavedStatus(int switchUnSavedStatus) {
		this.switchUnSavedStatus = switchUnSavedStatus;
	}

	/** The intent that opens the app: its launcher activity. */
	public Intent getIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Setting the package limits resolution to this app's own launcher activities.
		intent.setPackage(pkgName);
		// The new-task flag lets the intent be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
