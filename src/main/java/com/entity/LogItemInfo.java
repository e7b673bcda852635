/*
 * Holds one interception log entry for display. The LogType picked with setLogTitle supplies both
 * the shown title and the icon resource, while the style fixed at construction changes only the
 * content background.
 */
package com.entity;

import com.syrarex.R;

/**
 * One row of the interception log. The int given to the constructor picks the look: 0 for the
 * log screen, 1 for the sliding menu panel. The title defaults to Adblock until setLogTitle.
 */
public class LogItemInfo {

	public enum LogType {
		StealTraffic("偷跑流量", R.drawable.steal_flow),
		Adblock("广告屏蔽", R.drawable.filter_video),
		SilentInstall("恶意安装", R.drawable.install_nopermission);

		/**
		 * Shown exactly as written, with no string resource lookup.
		 */
		final String title;
		final int iconResId;

		LogType(String title, int iconResId) {
			this.title = title;
			this.iconResId = iconResId;
		}
	}

	private final int mStyle;
	private LogType mType = LogType.Adblock;
	private String mLogContent = "";
	private String mOccurTime = "";

	public LogItemInfo(int style) {
		mStyle = style;
	}

	public void setLogTitle(LogType type) {
		mType = type;
	}

	public String getLogTitle() {
		return mType.title;
	}

	public void setLogContent(String content) {
		mLogContent = content;
	}

	public String getLogContent() {
		return mLogContent;
	}

	public void setOccurTime(String time) {
		mOccurTime = time;
	}

	public String getOccurTime() {
		return mOccurTime;
	}

	public int getIconResId() {
		return mType.iconResId;
	}

	public int getContentBgResId() {
		// Any style other than 1, not only 0, gets the log screen background.
		return mStyle == 1 ? R.drawable.log_content_bg_menu : R.drawable.log_content_bg;
	}
}
