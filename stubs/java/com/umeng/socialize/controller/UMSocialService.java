// Stand-in for the Umeng social-share SDK (com.umeng.socialize.controller.UMSocialService): a share service with
// its config and share text. No platform SDK can be had, so postShare hands the text to the platform's own app
// through ACTION_SEND when it is installed, otherwise to the system's share chooser. Members as the app calls them.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;

public class UMSocialService {
	private final String mDescriptor;
	private final SocializeConfig mConfig = new SocializeConfig();
	private String mShareContent = "";

	UMSocialService(String descriptor) {
		mDescriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, mShareContent);
		String pkg = packageOf(platform);
		Intent target = Intent.createChooser(send, null);
		if (pkg != null) {
			Intent direct = new Intent(send).setPackage(pkg);
			if (context.getPackageManager().resolveActivity(direct, 0) != null) {
				target = direct;
			}
		}
		if (!(context instanceof android.app.Activity)) {
			target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(target);
		if (listener != null) {
			listener.onComplete(platform, 200);
		}
	}

	private static String packageOf(SHARE_MEDIA platform) {
		switch (platform) {
		case WEIXIN:
		case WEIXIN_CIRCLE:
			return "com.tencent.mm";
		case QQ:
			return "com.tencent.mobileqq";
		case QZONE:
			return "com.qzone";
		case SINA:
			return "com.sina.weibo";
		case TENCENT:
			return "com.tencent.WBlog";
		case RENREN:
			return "com.renren.mobile.android";
		default:
			return null;
		}
	}
}
