/*
 * Plain carrier for one installed app, filled by Helper.getInternetAppInfos from PackageManager
 * data. The strings start empty, while icon stays null and uid stays 0 until set.
 */
package com.entity;

import android.graphics.drawable.Drawable;

/**
 * An installed app: package name, label, icon and uid.
 */
public class PInfo {

	private String pname = "";
	private String appname = "";
	private Drawable icon;
	private int uid;

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}
}
