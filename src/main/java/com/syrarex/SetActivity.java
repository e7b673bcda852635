/*
 * Presents the app's settings: toggles for the notification, the floating window, start on boot
 * and traffic management, plus rows for resetting the block counter, rating, about, checking for
 * updates and exiting. onCreate loads each toggle from the config store. Each click writes the new
 * value back, starts or stops the matching service or notification, and for three toggles tells
 * the running MainActivity through updateConfig. Exit and counter reset go through a WindowUtils
 * dialog whose listener carries out the action. Many steps reach MainActivity through its static
 * mainActivity field, which may be null.
 */
package com.syrarex;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import cn.trinea.android.common.util.FileUtils;

import com.baidu.mobstat.StatService;
import com.entity.AdsNotification;
import com.extdata.Helper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;
import com.utils.ViewParamsUtils;
import com.utils.WindowUtils;

public class SetActivity extends Activity implements View.OnClickListener
{
	private RelativeLayout clearLayout = null;
	private RelativeLayout exitLayout = null;
	private RelativeLayout aboutus = null;
	private RelativeLayout settingProtected = null;
	private RelativeLayout checkupdate = null;
	private RelativeLayout markme = null;
	private ImageView fens = null;
	private ToggleButton tb_boot, tb_notaion,tgbTrafficManager;
	ToggleButton tb_float;
	/**
	 * Initial toggle states read in onCreate. The defaults are true for notification, boot and
	 * traffic manager, and false for the floating window.
	 */
	private boolean nt_ischeck, fo_ischeck, boot_ischeck,traffic_ischeck;
	private RelativeLayout title_bar_rl = null;
	private boolean isCreate = false;
	/**
	 * Assigned during the counter reset to MainActivity's handler, just before message 1 is sent
	 * to it.
	 */
	Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_activity);
		PushAgent.getInstance(getApplicationContext()).onAppStart();
		isCreate = true;
		Helper.initSystemBar(SetActivity.this);
		findViewById(R.id.top_back_btn).setLayoutParams(ViewParamsUtils.getBtnParams(SetActivity.this));
		title_bar_rl = (RelativeLayout)findViewById(R.id.top_back_btn_rl);
		title_bar_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(SetActivity.this));
		title_bar_rl.setOnClickListener(this);
		nt_ischeck = Helper.ReadConfigBooleanData(this, "NOTAION_STATE", true);
		fo_ischeck = Helper.ReadConfigBooleanData(this, "FLOAT_STATE", false);
		boot_ischeck = Helper.ReadConfigBooleanData(this, "BOOT_STATE", true);
		traffic_ischeck = Helper.ReadConfigBooleanData(this,"traffic_manager",true);
		tb_notaion = (ToggleButton) findViewById(R.id.toggle_notaion);
		tb_float = (ToggleButton) findViewById(R.id.toggle_float);
		tb_boot = (ToggleButton) findViewById(R.id.toggle_boot);

		clearLayout = (RelativeLayout) findViewById(R.id.clear);
		exitLayout = (RelativeLayout) findViewById(R.id.exit);
		checkupdate = (RelativeLayout) findViewById(R.id.checkupdate);
		markme = (RelativeLayout) findViewById(R.id.markme);
		aboutus = (RelativeLayout) findViewById(R.id.aboutus);
		fens = (ImageView) findViewById(R.id.fens);
		settingProtected = (RelativeLayout) findViewById(R.id.settingProtected);
		tgbTrafficManager=(ToggleButton)findViewById(R.id.toggle_set_traffic);
		tgbTrafficManager.setOnClickListener(this);
		
		
		exitLayout.setOnClickListener(this);
		clearLayout.setOnClickListener(this);
		settingProtected.setOnClickListener(this);
		tb_float.setOnClickListener(this);
		tb_notaion.setOnClickListener(this);
		tb_boot.setOnClickListener(this);
		tb_notaion.setChecked(nt_ischeck);
		tb_float.setChecked(fo_ischeck);
		tb_boot.setChecked(boot_ischeck);
		tgbTrafficManager.setChecked(traffic_ischeck);
		
		checkupdate.setOnClickListener(this);
		markme.setOnClickListener(this);
		aboutus.setOnClickListener(this);
		JudgeisRoot();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(isCreate)
		{
			title_bar_rl = (RelativeLayout) findViewById(R.id.titlebar);
			LinearLayout.LayoutParams titlebar_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, SetActivity.this));
			titlebar_params.topMargin = Helper.getStatusBarHeight(SetActivity.this);
			title_bar_rl.setLayoutParams(titlebar_params);
			isCreate = false;
		}
	}

	/**
	 * Shows the protected-app row and the fens image only when the config flag root_2.5 is true.
	 * The flag defaults to false, so both stay hidden until it has been written.
	 */
	private void JudgeisRoot()
	{
		boolean canroot = Helper.ReadConfigBooleanData(this, "root_2.5", false);
		if (canroot)
		{
			settingProtected.setVisibility(View.VISIBLE);
			fens.setVisibility(View.VISIBLE);
		}
		else
		{
			settingProtected.setVisibility(View.GONE);
			fens.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		//百度
		StatService.onResume(this);
		//友盟
		MobclickAgent.onResume(this);
		Helper.s_Main_start = true;
		// If OPENENABLE is YES and MainActivity is still alive, that existing instance is
		// reordered to the front. Any other value, including the default "not", leaves this screen
		// in front.
		String Open = Helper.ReadConfigStringData(this, "OPENENABLE", "not");
		if (Open.equals("YES"))
		{
			if(MainActivity.mainActivity !=null && !MainActivity.mainActivity.isFinishing())
			{
				 Intent intent = new Intent(this,MainActivity.class);
				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				 startActivity(intent);
			}
		}
	}
	

	@Override
	protected void onPause()
	{
		super.onPause();
		//百度
		StatService.onPause(this);
		//友盟
		MobclickAgent.onPause(this);
		System.gc();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		System.gc();
	}
	

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.top_back_btn_rl:
				finish();
				break;
	
			case R.id.toggle_notaion:
				// A ToggleButton flips its checked state before onClick runs, so isChecked already
				// gives the new value; the other toggle branches rely on this too.
				boolean nt_checkedornot = tb_notaion.isChecked();
				if (nt_checkedornot)
				{
					Helper.WriteConfigBooleanData(SetActivity.this, "NOTAION_STATE", true);
					// Turning the toggle on shows the notification, passing true when the config
					// STATE is "on", which is also its default.
					AdsNotification.showAdsNotification(this, Helper.ReadConfigStringData(this, "STATE", "on").equals("on"));
					MobclickAgent.onEvent(getApplicationContext(), "2901");
				}
				else
				{
					Helper.WriteConfigBooleanData(SetActivity.this, "NOTAION_STATE", false);
					NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
					if (nm != null)
					{
						nm.cancel(R.string.app_name);
					}
					MobclickAgent.onEvent(getApplicationContext(), "2902");
				}
				try
				{
					// When mainActivity is null, the exception is caught and the config already
					// written above still stands. The updateConfig codes are 1 for notification, 2
					// for float and 3 for traffic manager.
					MainActivity.mainActivity.updateConfig(1,nt_checkedornot);
				}
				catch (Exception e)
				{}
				break;
	
			case R.id.toggle_float:
				boolean fo_checkedornot = tb_float.isChecked();
				if (fo_checkedornot)
				{
					Helper.WriteConfigBooleanData(SetActivity.this, "FLOAT_STATE", true);
					// Turning the toggle on starts FloatingWindowService with OPERATION_SHOW;
					// turning it off stops the service outright.
					Intent intent = new Intent(getApplicationContext(),FloatingWindowService.class);
					intent.putExtra("operation", FloatingWindowService.OPERATION_SHOW);
					startService(intent);
					MobclickAgent.onEvent(getApplicationContext(), "2903");
				}
				else
				{
					Helper.WriteConfigBooleanData(SetActivity.this, "FLOAT_STATE", false);
					Intent intent = new Intent(getApplicationContext(),FloatingWindowService.class);
					stopService(intent);
					MobclickAgent.onEvent(getApplicationContext(), "2904");
				}
				try
				{
					MainActivity.mainActivity.updateConfig(2,fo_checkedornot);
				}
				catch (Exception e){}
				break;
	
			case R.id.toggle_boot:
				boolean boot_on = tb_boot.isChecked();
				if (boot_on)
				{
					Helper.WriteConfigBooleanData(SetActivity.this, "BOOT_STATE", true);
					MobclickAgent.onEvent(getApplicationContext(), "2904");
				}
				else
				{
					Helper.WriteConfigBooleanData(SetActivity.this, "BOOT_STATE", false);
					MobclickAgent.onEvent(getApplicationContext(), "2905");
				}
				// The boot toggle only writes the config. Nothing is started here, and
				// MainActivity is not told.
				Helper.PrintLog("boot_on  = " + boot_on);
				break;
			case R.id.toggle_set_traffic:
				boolean traffic_on = tgbTrafficManager.isChecked();
				Helper.WriteConfigBooleanData(SetActivity.this, "traffic_manager", traffic_on);
				try
				{
					MainActivity.mainActivity.updateConfig(3,traffic_on);
				}
				catch (Exception e){}
				break;
			case R.id.settingProtected:
				startActivity(new Intent(getApplicationContext(), ProtectedApp.class));
				break;
	
			case R.id.clear:
				clearCount();
				break;
	
			case R.id.markme:
				Intent intent = new Intent();
				intent.setClass(this, ShareAndRate.class);
				
				startActivity(intent);
				break;
	
			case R.id.aboutus:
				MobclickAgent.onEvent(this, "2207");
				Intent i = new Intent(this, NewAboutUsActivity.class);
				startActivity(i);
				break;
			case R.id.checkupdate:
				MobclickAgent.onEvent(this, "2200");
				// The update check calls onMenuUpdate through the class rather than the
				// mainActivity field, then asks UmengUpdateAgent.forceUpdate to check.
				MainActivity.onMenuUpdate();
				MobclickAgent.onEvent(this, "2200");
				UmengUpdateAgent.forceUpdate(this);
				break;
				
			case R.id.exit:
				onExit();
				break;
		}
	}

	/**
	 * Shows the exit dialog. Here onEnsure only logs event 2302 and closes the dialog; onCancle
	 * carries out the shutdown.
	 */
	private void onExit()
	{
		WindowUtils.WindowStyle w_style = WindowUtils.WindowStyle.Exit;
		WindowUtils.OnBtnClickListener listener = new WindowUtils.OnBtnClickListener()
		{
			@Override
			public void onEnsure()
			{
				MobclickAgent.onEvent(SetActivity.this, "2302");
				WindowUtils.hideWindow();
			}
			
			@Override
			public void onCancle()
			{
				try
				{
					// The exit and ensureclose flags are written first, so they are stored before
					// anything is torn down and before the process ends.
					Helper.WriteConfigBooleanData(SetActivity.this, "exit", true);
					MobclickAgent.onEvent(SetActivity.this, "2303");
					Helper.WriteConfigBooleanData(SetActivity.this, "ensureclose", true);
					//关闭悬浮窗
					if(tb_float.isChecked())
					{
						Intent intent = new Intent(SetActivity.this,FloatingWindowService.class);
						stopService(intent);
					}

					if (MainActivity.mainActivity != null)
					{
						MainActivity.mainActivity.stopVpnService();
						MainActivity.mainActivity.finish();
					}

					NotificationManager nm = (NotificationManager) SetActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
					if (nm != null)
					{
						nm.cancel(R.string.app_name);
					}
					WindowUtils.hideWindow();
					finish();
					Helper.PrintLog("exit finished");

					// Killing the process comes last, after the float service, the VPN service,
					// MainActivity and the notification have been stopped. An exception at any
					// earlier step skips every later step, including this kill.
					Process.killProcess(Process.myPid());
				}
				catch (Exception e)
				{}
			}
		};
		WindowUtils.showWindow(WindowUtils.WindowType.Nomal, this, w_style, listener);
	}

	/**
	 * Asks for confirmation before resetting the block counter. On confirm, it overwrites the
	 * counter file, asks MainActivity to refresh through message 1, redraws the notification and
	 * closes this screen.
	 */
	private void clearCount()
	{
		WindowUtils.WindowStyle w_style = WindowUtils.WindowStyle.FilterNumReset;
		WindowUtils.OnBtnClickListener listener = new WindowUtils.OnBtnClickListener()
		{
			//清零
			@Override
			public void onEnsure()
			{
				try
				{
					// The false argument means overwrite rather than append, so the file's whole
					// content becomes 0. If the write throws, the refresh, notification and finish
					// are all skipped.
					FileUtils.writeFile(Helper.m_strDataPath + "/log/blockCount.txt", "0", false);
					// With no MainActivity there is no counter on screen to refresh.
					if (MainActivity.mainActivity != null)
					{
						handler = MainActivity.mainActivity.handler;
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
					// The notification is redrawn with true whatever the STATE config holds,
					// unlike in the notification toggle.
					AdsNotification.showAdsNotification(SetActivity.this, true);
					WindowUtils.hideWindow();
					finish();
				}
				catch (Exception e)
				{}
			}

			//取消
			@Override
			public void onCancle()
			{
				Helper.PrintLog("取消");
				MobclickAgent.onEvent(getApplicationContext(), "2302");
				WindowUtils.hideWindow();
			}
		};
		WindowUtils.showWindow(WindowUtils.WindowType.Nomal, this, w_style, listener);
	}
	public Handler smsHandler = new Handler()
	{
	};
}
