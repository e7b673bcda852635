/*
 * Shows the app entries from MainActivity's shared list in a ListView, lays out the title bar,
 * help link, reminder area, empty-list picture and a first-visit guide overlay in code, and starts
 * an entry's Intent when it is tapped. onCreate builds the views and calls userguide before
 * checking the list, because userguide creates the guidesetting image whose visibility that check
 * sets. It then calls list to bind the adapter. A config flag read and written through Helper
 * decides whether the guide overlay stays up, and onWindowFocusChanged resizes the title bar once
 * after each creation.
 */
package com.syrarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.adapter.CenterAdapter;
import com.extdata.Helper;
import com.utils.ViewParamsUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CenterActivity extends Activity {
	private ListView view = null;
	/**
	 * After onCreate this is the same list object as MainActivity.appInfoList, so the adapter and
	 * the click handlers read whatever that shared list holds at the moment of use.
	 */
	List<AppInfo> appInfoList = null;
	/**
	 * True only from onCreate until the first focus change, so the title bar is re-laid-out once
	 * per creation and not on every focus change.
	 */
	private boolean isCreate = false;
	/**
	 * First holds the back-button container; onWindowFocusChanged later repoints it to the
	 * titlebar view.
	 */
	private RelativeLayout title_bar_rl=null;
	private RelativeLayout userguide_security = null;//引导用户初始化点击事件
	private RelativeLayout reminder=null;
	private View security_center;
	private ImageView defaultPic;
	/**
	 * Assigned in userguide; onCreate makes it visible only for a non-empty list, since its click
	 * opens entry 0.
	 */
	private ImageView guidesetting;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		isCreate = true;
		Helper.initSystemBar(CenterActivity.this);
		findViewById(R.id.top_back_btn).setLayoutParams(ViewParamsUtils.getBtnParams(this));
		title_bar_rl = (RelativeLayout)findViewById(R.id.top_back_btn_rl);
		title_bar_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		title_bar_rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CenterActivity.this.finish();
			}
		});
		security_center = findViewById(R.id.security_center);
		security_help = (TextView)findViewById(R.id.security_help);
		// Help text is pinned to the right edge and centred, with a right margin of 33 passed
		// through Helper.getdpbypx.
		RelativeLayout.LayoutParams layoutParams_help = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_help.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams_help.rightMargin = Helper.getdpbypx(33, CenterActivity.this);
		layoutParams_help.addRule(RelativeLayout.CENTER_IN_PARENT);
		security_help.setLayoutParams(layoutParams_help);
		security_help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The help page address travels to AdsHelpActivity under the extra key "vpnpath".
				intent.putExtra("vpnpath", "http://help.example:8001/help/detailsAdd.html");
				intent.setClass(CenterActivity.this, AdsHelpActivity.class);
				CenterActivity.this.startActivity(intent);
			}
		});
		reminder = (RelativeLayout) findViewById(R.id.reminder);
		RelativeLayout.LayoutParams layoutParams_reminder = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_reminder.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams_reminder.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams_reminder.bottomMargin = Helper.getdpbypx(29, this);
		layoutParams_reminder.leftMargin = Helper.getdpbypx(34, this);
		reminder.setLayoutParams(layoutParams_reminder);
		view = (ListView)findViewById(R.id.listviewApp);
		// LayoutParams here is RelativeLayout.LayoutParams through the import; the list fills the
		// space between the title bar and the reminder.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.titlebar_ll);
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.reminder);
		view.setLayoutParams(layoutParams);
		defaultPic = (ImageView)findViewById(R.id.security_default);
		RelativeLayout.LayoutParams layoutParams_defaultpic = new RelativeLayout.LayoutParams(Helper
				.getdpbypx(406, CenterActivity.this), Helper.getdpbypx(241, CenterActivity.this));
		layoutParams_defaultpic.addRule(RelativeLayout.BELOW, R.id.titlebar_ll);
		layoutParams_defaultpic.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams_defaultpic.topMargin = Helper.getdpbypx(245, CenterActivity.this);
		defaultPic.setLayoutParams(layoutParams_defaultpic);
		// Hidden by default and shown only when the list turns out empty.
		defaultPic.setVisibility(View.INVISIBLE);
		// Each new onCreate overwrites this static reference with the current instance.
		centerActivity = this;
		userguide_security = (RelativeLayout)findViewById(R.id.userguide_security);
		// Must run before the list check below, because it assigns guidesetting; the check would
		// otherwise hit a null field.
		userguide(security_center);
		appInfoList = new ArrayList<AppInfo>();
		// The new ArrayList is discarded at once. MainActivity.appInfoList must be non-null by
		// now, or size() below throws.
		appInfoList = MainActivity.appInfoList;
		Helper.PrintLog("白名单" + appInfoList.size());
		// Example: with 3 entries the setting shortcut is shown and the placeholder stays
		// invisible; with 0 entries the placeholder is shown and the shortcut stays invisible.
		if (appInfoList.size() > 0) {
			guidesetting.setVisibility(View.VISIBLE);
		}else {
			Helper.PrintLog("判断显示");
			defaultPic.setVisibility(View.VISIBLE);
		}
		list();
		// A stored value of "None" means the key was never written, so it becomes "true". That
		// value is read back as true and flipped to "false" while the overlay stays visible. Every
		// later visit reads "false" and hides the overlay.
		if (Helper.ReadConfigStringData(this, "isFirstCenter", "None").equals("None")){
			Helper.WriteConfigData(this, "isFirstCenter", "true");
		}
		boolean isFirstCenter = Helper.ReadConfigStringData(this, "isFirstCenter", "false").equals("true");
		if (isFirstCenter) {
			Helper.WriteConfigData(this, "isFirstCenter", "false");
		}else {
			userguide_security.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(isCreate){
			title_bar_rl = (RelativeLayout)findViewById(R.id.titlebar);
			LinearLayout.LayoutParams layoutParams = new LinearLayout
					.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, CenterActivity.this));
			// The top margin equals the status bar height, so the 110-tall bar sits just below it.
			layoutParams.topMargin = Helper.getStatusBarHeight(this);
			title_bar_rl.setLayoutParams(layoutParams);
			isCreate = false;
		}
	}
	
	/**
	 * Binds a CenterAdapter over appInfoList. A tapped position indexes that same list, so row n
	 * starts entry n's Intent.
	 */
	public void list() {
		CenterAdapter adapter = new CenterAdapter(this, appInfoList);
		view.setAdapter(adapter);
		view.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent intent = appInfoList.get(position).getIntent();
				startActivity(intent);
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	public void userguide(View view) {
		// This local shadows the field but looks up the same id, so both refer to the same
		// overlay.
		final RelativeLayout userguide_security = (RelativeLayout) findViewById(R.id.userguide_security);
		LayoutParams layoutParams_guide = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		userguide_security.setLayoutParams(layoutParams_guide);
		ImageView guideSecurity = (ImageView) findViewById(R.id.security_guidehelp);
		RelativeLayout.LayoutParams layoutParams_guidesecurity = new RelativeLayout.LayoutParams(Helper
				.getdpbypx(477, CenterActivity.this), Helper.getdpbypx(111, CenterActivity.this));
		layoutParams_guidesecurity.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams_guidesecurity.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams_guidesecurity.topMargin = Helper.getdpbypx(71, CenterActivity.this);
		layoutParams_guidesecurity.rightMargin = Helper.getdpbypx(5, CenterActivity.this);
		guideSecurity.setLayoutParams(layoutParams_guidesecurity);
		guidesetting = (ImageView) findViewById(R.id.security_guidesetting);
		RelativeLayout.LayoutParams layoutParams_setting = new RelativeLayout.LayoutParams(Helper
				.getdpbypx(628, CenterActivity.this), Helper.getdpbypx(144, CenterActivity.this));
		layoutParams_setting.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams_setting.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams_setting.topMargin = Helper.getdpbypx(181, CenterActivity.this);;
		layoutParams_setting.rightMargin = Helper.getdpbypx(6, CenterActivity.this);
		guidesetting.setLayoutParams(layoutParams_setting);
		guidesetting.setVisibility(View.INVISIBLE);
		userguide_security.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				userguide_security.setVisibility(View.GONE);
			}
		});

		guideSecurity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("vpnpath", "http://help.example:8001/help/detailsAdd.html");
				intent.setClass(CenterActivity.this, AdsHelpActivity.class);
				CenterActivity.this.startActivity(intent);
				// The help page is started before the overlay is hidden, so the overlay is already
				// gone when the user returns.
				userguide_security.setVisibility(View.GONE);
			}
		});
		guidesetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only reachable while guidesetting is visible, which onCreate allows only for a
				// non-empty list, so index 0 exists.
				Intent intent = appInfoList.get(0).getIntent();
				startActivity(intent);
				userguide_security.setVisibility(View.GONE);
			}
		});
	}
	private TextView security_help;
	/**
	 * Static reference to the latest created instance. It is assigned in onCreate and never
	 * cleared in this class.
	 */
	public static CenterActivity centerActivity;
}
