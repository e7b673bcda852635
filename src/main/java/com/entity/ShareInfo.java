/*
 * Set once in the constructor and only read afterwards, pairing a share-board icon resource id and
 * label with a Umeng SHARE_MEDIA platform value.
 */
package com.entity;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * One target of the share board: its icon, its label and the platform it shares to.
 */
public class ShareInfo {
	private int mIcon;
	private String mName;
	private SHARE_MEDIA mMedia;

	public ShareInfo(int icon, String name, SHARE_MEDIA media) {
		mIcon = icon;
		mName = name;
		mMedia = media;
	}

	public int getIcon() {
		return mIcon;
	}

	public String getName() {
		return mName;
	}

	public SHARE_MEDIA getMedia() {
		return mMedia;
	}
}
