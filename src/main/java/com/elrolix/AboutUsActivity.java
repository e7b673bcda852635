/*
 * Shows the app's version name on an about screen and routes taps on a back button and three text
 * links through one click handler. onCreate looks up the views, fills the version label from
 * getVersion and registers the activity as the listener for all four views. onClick then either
 * finishes the activity or only sends an analytics event for the tapped link.
 */
package com.elrolix;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syrarex.R;
import com.umeng.analytics.MobclickAgent;

/**
 * About us page
 */
public class AboutUsActivity extends RoomActivity implements View.OnClickListener{
	
	private TextView version_textView = null;
	private Button rback_bButton;
	private TextView officalWeb = null;
	private TextView froumTextView = null;
	private TextView weiboTextView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus_activity);
		version_textView = (TextView) findViewById(R.id.version_textView);
		// The label is "V " plus the package's versionName, so a failed lookup leaves just "V " on
		// screen.
		version_textView.setText("V "+getVersion());

		rback_bButton= (Button) findViewById(R.id.rback_btn);
		
		officalWeb = (TextView) findViewById(R.id.officalweb);
		froumTextView = (TextView) findViewById(R.id.froum);
		weiboTextView = (TextView) findViewById(R.id.weibo);
		
		officalWeb.setOnClickListener(this);
		froumTextView.setOnClickListener(this);
		weiboTextView.setOnClickListener(this);
		rback_bButton.setOnClickListener(this);
	}
		
	/**
	 * Get the version number
	 * @return String version number
	 */
	public String getVersion() {

		// Starts empty so that a failed lookup returns an empty string instead of throwing to
		// onCreate.
		String version = "";
		PackageManager packageManager = getPackageManager();
		try {
			// Flag 0 asks for the basic package record, which already carries versionName.
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			showMsg("获取版本号失败");
		}
		return version;
	}
	
	@Override
	public void onClick(View v) {
		// None of the three links opens anything here; each only logs its own analytics event.
		switch(v.getId()){
		case R.id.rback_btn:
			finish();
			break;
		case R.id.officalweb:
			MobclickAgent.onEvent(this, "2600");
			break;
		case R.id.froum:
			MobclickAgent.onEvent(this, "2602");
			break;
		case R.id.weibo:
			MobclickAgent.onEvent(this, "2601");
			break;
		}
	}
	
}
