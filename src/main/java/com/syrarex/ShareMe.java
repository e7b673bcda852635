/*
 * A screen with a back button and a share button; sharing sends plain text through the system
 * chooser.
 */
package com.syrarex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Recommends the app to friends: the share button hands a short recommendation text to the
 * apps that can send text.
 */
public class ShareMe extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_share_me);
		findViewById(R.id.top_back_btn_rl).setOnClickListener(this);
		findViewById(R.id.shareme_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back_btn_rl:
			finish();
			break;
		case R.id.shareme_btn:
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, getString(R.string.set_shareme_text));
			// The chooser shows even when only one app could take the text, titled from resources;
			// no result comes back.
			startActivity(Intent.createChooser(send, getString(R.string.set_shareme_title)));
			break;
		}
	}
}
