// Stand-in for the Umeng social-share SDK's listeners (com.umeng.socialize.controller.listener.SocializeListeners):
// the share listener that UMSocialService.postShare reports to.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SocializeListeners {
	public interface SnsPostListener {
		void onStart();

		/** eCode 200: the share was handed to the platform's app or the system's share chooser. */
		void onComplete(SHARE_MEDIA platform, int eCode);
	}
}
