// Stand-in for the Umeng social-share SDK's sign-in handler (com.umeng.socialize.sso.UMSsoHandler): receives
// the sign-in activity result. No sign-in platform is available here, so a result is only logged.
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

public abstract class UMSsoHandler {
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.d("UMSsoHandler", "sign-in result " + requestCode + "/" + resultCode + ": no sign-in platform");
	}
}
