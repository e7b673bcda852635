/*
 * Holds one static, mutable AppInfo shared by every screen that uses it. Its fields are plain
 * booleans that start false and have no synchronization.
 */
package com.extdata;

/**
 * State shared by the root-tool screens.
 */
public class AdsPuc {

	public static class AppInfo {
		/** The device is rooted (custom/rcheck.ads found). */
		public boolean s_isRoot = false;
		/** The filter list shows its toggle. */
		public boolean bShow = false;
		/** A toggle change is being handled. */
		public boolean s_btoggleEvent = false;
	}

	public static AppInfo appInfo = new AppInfo();
}
