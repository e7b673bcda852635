// Stand-in for the Umeng social-share SDK's config (com.umeng.socialize.bean.SocializeConfig): maps an
// activity-result request code to the sign-in (SSO) handler that started it. No sign-in platform is
// available here, so no handler is ever registered and a lookup finds none.
package com.umeng.socialize.bean;

import android.util.SparseArray;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private final SparseArray<UMSsoHandler> mSsoHandlers = new SparseArray<UMSsoHandler>();

	public UMSsoHandler getSsoHandler(int requestCode) {
		return mSsoHandlers.get(requestCode);
	}
}
