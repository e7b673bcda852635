/*
 * Builds the message once in the constructor. performShare sends it to the app package mapped from
 * the SHARE_MEDIA value, and falls back to a chooser when that app is missing or the value is
 * unmapped.
 */
package com.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Shares a speed-test result as text: to the platform's own app when it is installed, otherwise
 * through the system's share chooser.
 */
public class ShareUtils {

	private Activity mActivity;
	private String mContent;

	/**
	 * @param slow      the result was under the fast mark
	 * @param isWifi    the test ran over WIFI
	 * @param speedText the peak speed as shown, e.g. "1.5MB/s"
	 */
	public ShareUtils(Activity activity, boolean slow, boolean isWifi, String speedText) {
		mActivity = activity;
		// The network word goes into both message forms; only the speed wording differs between
		// slow and fast.
		String net = isWifi ? "WIFI" : "移动网络";
		if (slow) {
			mContent = "刚测了一下网速，我的" + net + "最高只有" + speedText + "，慢得像蜗牛，你的网速怎么样？";
		} else {
			mContent = "刚测了一下网速，我的" + net + "最高达到" + speedText + "，快如闪电，你的网速怎么样？";
		}
	}

	public void performShare(SHARE_MEDIA media) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, mContent);
		String pkg = packageOf(media);
		PackageManager pm = mActivity.getPackageManager();
		if (pkg != null) {
			send.setPackage(pkg);
			// A null result means no installed activity in that package handles a text SEND.
			if (pm.resolveActivity(send, 0) != null) {
				mActivity.startActivity(send);
				return;
			}
			// Clearing the package lets the chooser list every app that can take the text.
			send.setPackage(null);
		}
		mActivity.startActivity(Intent.createChooser(send, "分享到"));
	}

	private static String packageOf(SHARE_MEDIA media) {
		switch (media) {
		case WEIXIN:
		// Both WeChat targets open the same package; media not listed here return null and go
		// straight to the chooser.
		case WEIXIN_CIRCLE:
			return "com.tencent.mm";
		case QQ:
			return "com.tencent.mobileqq";
		case QZONE:
			return "com.qzone";
		case SINA:
			return "com.sina.weibo";
		default:
			return null;
		}
	}
}
