/*
 * Shows a verification screen with a centred icon and a bottom button, and both the button and the
 * back row close the activity. onCreate records the app start with the push agent, sets up the
 * system bar and views, and sends event 8005 to MobclickAgent, while onResume and onPause report
 * to StatService.
 */
package com.syrarex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.extdata.Helper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.utils.ViewParamsUtils;

public class RechargeVerifyActivity extends Activity implements View.OnClickListener
{
	private ImageView verify_icon = null;
	private LinearLayout.LayoutParams titlebar_params = null;
	private LinearLayout.LayoutParams ll_params = null;
	private RelativeLayout.LayoutParams rl_params = null;
	private Button verify_btn = null;
	private RelativeLayout title_bar_rl = null;
	/**
	 * Set in onCreate so that onWindowFocusChanged adjusts the title bar only on the first focus
	 * change.
	 */
	private boolean isCreate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.recharge_verify_activity);
		PushAgent.getInstance(getApplicationContext()).onAppStart();
		isCreate=true;
		Helper.initSystemBar(this);
		initViews();
		MobclickAgent.onEvent(this, "8005");
	}
	
	private void initViews()
	{
		findViewById(R.id.top_back_btn).setLayoutParams(ViewParamsUtils.getBtnParams(this));
		title_bar_rl = (RelativeLayout)findViewById(R.id.top_back_btn_rl);
		title_bar_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		title_bar_rl.setOnClickListener(this);
		verify_icon = (ImageView)findViewById(R.id.verify_icon);
		ll_params = new LinearLayout.LayoutParams(Helper.getdpbypx(100, this), Helper.getdpbypx(100, this));
		ll_params.topMargin = Helper.getdpbypx(120, this);
		//LayoutParams中要用Gravity而不能用 layout_gravity
		ll_params.gravity = Gravity.CENTER_HORIZONTAL;
		verify_icon.setLayoutParams(ll_params);
		verify_btn = (Button)findViewById(R.id.verify_btn);
		// The button is anchored to the bottom of its RelativeLayout parent and centred
		// horizontally, then lifted by a scaled bottom margin of 200.
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(628, this), Helper.getdpbypx(79, this));
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl_params.bottomMargin = Helper.getdpbypx(200, this);
		verify_btn.setLayoutParams(rl_params);
		verify_btn.setOnClickListener(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(isCreate)
		{
			// title_bar_rl now points at the titlebar container instead of the back row. Its top
			// margin equals the status-bar height, so the bar clears the status bar.
			title_bar_rl = (RelativeLayout) findViewById(R.id.titlebar);
			titlebar_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, this));
			titlebar_params.topMargin = Helper.getStatusBarHeight(this);
			title_bar_rl.setLayoutParams(titlebar_params);
			isCreate = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		// Both ids fall through to finish(), and clicks from any other id are ignored.
		case R.id.verify_btn:
		case R.id.top_back_btn_rl:
			finish();
			break;
		}
	}
}
