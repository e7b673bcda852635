// Stand-in for the Umeng social-share SDK's platform list (com.umeng.socialize.bean.SHARE_MEDIA): the share
// targets the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA, TENCENT, RENREN
}
