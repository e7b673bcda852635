/*
 * A settings screen that loads stored on/off flags into toggle buttons, writes each toggle change
 * back through Helper's config calls, and passes some changes on to MainActivity or its VPN
 * service. onCreate scales the layout, reads the flags, finds the widgets and registers this
 * activity as the single click listener, so onClick branches on the view id. Exit and counter
 * reset open WindowUtils dialogs, and their callbacks act on MainActivity's static instance, its
 * handler and the VPN service. Each resume and pause reports to StatService and MobclickAgent, and
 * most clicks also send a MobclickAgent event.
 */
package com.syrarex.ui.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import cn.trinea.android.common.util.FileUtils;

import com.syrarex.FloatingWindowService;
import com.syrarex.MainActivity;
import com.syrarex.NewAboutUsActivity;
import com.syrarex.ProtectedApp;
import com.syrarex.ShareAndRate;
import com.syrarex.ShareMe;
import com.syrarex.R;
import com.baidu.mobstat.StatService;
import com.entity.AdsNotification;
import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;
import com.utils.ScaleUtils;
import com.utils.ScreenUtils;
import com.utils.ViewParamsUtils;
import com.utils.WindowUtils;

import java.util.ArrayList;
import java.util.List;

public class SetActivity extends SwipeActivity implements
		android.view.View.OnClickListener {
	private RelativeLayout clearLayout = null;
	private RelativeLayout shareLayout = null;
	private RelativeLayout exitLayout = null;
	private RelativeLayout aboutus = null;
	private RelativeLayout settingProtected = null;
	private RelativeLayout checkupdate = null;
	private RelativeLayout markme = null;
	private ImageView fens = null;

	private RelativeLayout title_bar_rl = null;
	/**
	 * These flags only seed the toggle states in onCreate; the toggles themselves are read again
	 * in onClick.
	 */
	private boolean nt_ischeck = false;
	private boolean remind_ischeck = false;
	private boolean boot_ischeck = false;
	private boolean prevent_ischeck = false;
	private boolean fo_ischeck = false;
	private boolean traffic_ischeck = false;

	ToggleButton tb_float;

	private RelativeLayout set_is_prevent;
	private RelativeLayout set_isvis_notc;
	private ImageView prevent_fence;
	private ToggleButton tb_notaion;
	private ToggleButton tb_prevent;
	private ToggleButton tb_remind;
	private ToggleButton tgbTrafficManager;

	/**
	 * Set in onCreate and cleared on the first window focus change, so the title bar layout is
	 * applied once per creation.
	 */
	private boolean isCreate = false;

	Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_activity);
		PushAgent mPushAgent = PushAgent.getInstance(this
				.getApplicationContext());
		mPushAgent.onAppStart();
		isCreate = true;
		Helper.initSystemBar(this);

		// 动态设置控件坐标
		float xScale = ScreenUtils.getRealScale(SetActivity.this);
		// The root view and its children are scaled first; the back button and its container then
		// get their own params set explicitly.
		ScaleUtils.scaleViewAndChildren(findViewById(R.id.set_activity_rl), xScale, 0);
		findViewById(R.id.top_back_btn).setLayoutParams(ViewParamsUtils.getBtnParams(this));

		// 返回按钮点击事件
		title_bar_rl = (RelativeLayout) findViewById(R.id.top_back_btn_rl);
		title_bar_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		title_bar_rl.setOnClickListener(this);

		// 读取状态标志位
		nt_ischeck = Helper.ReadConfigBooleanData(this, "NOTAION_STATE", true);
		fo_ischeck = Helper.ReadConfigBooleanData(this, "FLOAT_STATE", false);
		boot_ischeck = Helper.ReadConfigBooleanData(this, "BOOT_STATE", true);
		traffic_ischeck = Helper.ReadConfigBooleanData(this, "traffic_manager",
				true);
		prevent_ischeck = Helper.ReadConfigBooleanData(this, "PREVENT_STATE",
				true);
		remind_ischeck = Helper.ReadConfigBooleanData(this,
				"REMINDFILTER_STATE", true);

		// 获取设置界面按钮
		tb_notaion = (ToggleButton) findViewById(R.id.toggle_notaion);
		tb_float = (ToggleButton) findViewById(R.id.toggle_float);
		set_isvis_notc = (RelativeLayout) findViewById(R.id.set_isvis_notc);
		tb_prevent = (ToggleButton) findViewById(R.id.toggle_prevent);
		tb_remind = (ToggleButton) findViewById(R.id.toggle_remindfilter);
		clearLayout = (RelativeLayout) findViewById(R.id.clear);
		shareLayout = (RelativeLayout) findViewById(R.id.share);
		exitLayout = (RelativeLayout) findViewById(R.id.exit);
		checkupdate = (RelativeLayout) findViewById(R.id.checkupdate);
		markme = (RelativeLayout) findViewById(R.id.markme);
		aboutus = (RelativeLayout) findViewById(R.id.aboutus);
		fens = (ImageView) findViewById(R.id.fens);
		prevent_fence = (ImageView) findViewById(R.id.prevent_fence);
		settingProtected = (RelativeLayout) findViewById(R.id.settingProtected);
		set_is_prevent = (RelativeLayout) findViewById(R.id.set_is_prevent);
		tgbTrafficManager = (ToggleButton) findViewById(R.id.toggle_set_traffic);
		tgbTrafficManager.setOnClickListener(this);

		// 注册点击事件
		exitLayout.setOnClickListener(this);
		clearLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		settingProtected.setOnClickListener(this);
		tb_float.setOnClickListener(this);
		tb_notaion.setOnClickListener(this);
		tb_prevent.setOnClickListener(this);
		tb_remind.setOnClickListener(this);

		// setChecked does not fire the OnClickListener, so seeding the toggles here writes nothing
		// back to config.
		tb_notaion.setChecked(nt_ischeck);
		tb_float.setChecked(fo_ischeck);
		tb_prevent.setChecked(prevent_ischeck);
		tb_remind.setChecked(remind_ischeck);
		tgbTrafficManager.setChecked(traffic_ischeck);
		checkupdate.setOnClickListener(this);
		markme.setOnClickListener(this);

		aboutus.setOnClickListener(this);
		// Runs after all findViewById calls, because it changes the visibility of views found
		// above.
		JudgeisRoot();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isCreate) {
			// title_bar_rl now points at the titlebar view; the back button container found in
			// onCreate keeps its click listener. The bar gets a height from Helper.getdpbypx(110)
			// and a top margin equal to the status bar height, so it sits below the status bar.
			title_bar_rl = (RelativeLayout) findViewById(R.id.titlebar);
			LinearLayout.LayoutParams paramTitle = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					Helper.getdpbypx(110, SetActivity.this));
			paramTitle.topMargin = Helper
					.getStatusBarHeight(SetActivity.this);
			title_bar_rl.setLayoutParams(paramTitle);
			isCreate = false;
		}
	}

	private void JudgeisRoot() {
		// When the "root_2.5" flag is false (its default), the four views are set to GONE, so they
		// take no layout space.
		boolean canRoot = Helper.ReadConfigBooleanData(this, "root_2.5", false);
		if (canRoot) {
			settingProtected.setVisibility(View.VISIBLE);
			fens.setVisibility(View.VISIBLE);
			prevent_fence.setVisibility(View.VISIBLE);
			set_is_prevent.setVisibility(View.VISIBLE);
		} else {
			settingProtected.setVisibility(View.GONE);
			fens.setVisibility(View.GONE);
			prevent_fence.setVisibility(View.GONE);
			set_is_prevent.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
		// This row is hidden on every resume, whatever the layout declares.
		set_isvis_notc.setVisibility(View.GONE);
		Helper.s_Main_start = true;
		String openEnable = Helper.ReadConfigStringData(this, "OPENENABLE",
				"not");
		// Only the exact string "YES" matches; the default "not" skips this. When no live
		// MainActivity exists, it returns early. Otherwise REORDER_TO_FRONT brings an existing
		// MainActivity in the task in front of this screen.
		if (openEnable.equals("YES")) {
			if(MainActivity.mainActivity == null 
					||MainActivity.mainActivity.isFinishing()){
				return;
			}
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes any WindowUtils dialog still showing when the screen is no longer visible.
		WindowUtils.hideWindow();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	public Handler smsHandler = new Handler() {
	};

	@Override
	public void onClick(View v) {
		Intent i = null;
		// By the time a toggle's click arrives, isChecked already holds the new state, so each
		// branch writes that value.
		switch (v.getId()) {
		case R.id.exit:
			MobclickAgent.onEvent(this, "577");
			onExit();
			break;
		case R.id.top_back_btn_rl:
			finish();
			break;
		case R.id.toggle_notaion:
			boolean check = tb_notaion.isChecked();
			if (check) {
				Helper.WriteConfigBooleanData(this, "NOTAION_STATE", true);
				// isopen is true only when STATE is exactly "on"; a missing key defaults to "on".
				String state = Helper.ReadConfigStringData(this, "STATE", "on");
				boolean isopen = false;
				if (state.equals("on")) {
					isopen = true;
				}

				AdsNotification.showAdsNotification(getApplicationContext(),
						isopen);
				MobclickAgent.onEvent(getApplicationContext(), "552");

			} else {
				Helper.WriteConfigBooleanData(this, "NOTAION_STATE", false);
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (nm != null) {
					// Removes the notification posted under the id R.string.app_name.
					nm.cancel(R.string.app_name);
				}
				MobclickAgent.onEvent(getApplicationContext(), "553");
			}
			// Any exception here, including a null MainActivity.mainActivity, is swallowed, so the
			// stored flag and notification change still stand.
			try {
				MainActivity.mainActivity.updateConfig(1, check);
			} catch (Exception e) {
			}
			break;
		case R.id.toggle_prevent:
			check = tb_prevent.isChecked();
			// The config flag is written before the VPN service call, so the preference persists
			// even when that call throws and is only printed.
			if (check) {
				MobclickAgent.onEvent(getApplicationContext(), "558");
				Helper.WriteConfigBooleanData(this, "PREVENT_STATE", true);
				try {
					MainActivity.getVpnService().maliciousInstall(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				MobclickAgent.onEvent(getApplicationContext(), "559");
				Helper.WriteConfigBooleanData(this, "PREVENT_STATE", false);
				try {
					MainActivity.getVpnService().maliciousInstall(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.toggle_remindfilter:
			check = tb_remind.isChecked();
			// This toggle only stores its flag; nothing is forwarded to other components.
			if (check) {
				MobclickAgent.onEvent(getApplicationContext(), "560");
				Helper.WriteConfigBooleanData(this, "REMINDFILTER_STATE", true);
			} else {
				MobclickAgent.onEvent(getApplicationContext(), "561");
				Helper.WriteConfigBooleanData(this, "REMINDFILTER_STATE", false);
			}

			break;
		case R.id.settingProtected:
			startActivity(new Intent(getApplicationContext(),
					ProtectedApp.class));
			break;
		case R.id.clear:
			MobclickAgent.onEvent(SetActivity.this, "562");
			clearCount();
			break;
		case R.id.share:
			MobclickAgent.onEvent(SetActivity.this, "565");
			startActivity(new Intent(getApplicationContext(), ShareMe.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;

		case R.id.markme:
			MobclickAgent.onEvent(SetActivity.this, "566");
			i = new Intent();
			i.setClass(this, ShareAndRate.class);
			startActivity(i);
			break;
		case R.id.aboutus:
			MobclickAgent.onEvent(SetActivity.this, "571");
			i = new Intent(this, NewAboutUsActivity.class);
			startActivity(i);
			break;
		case R.id.checkupdate:
			MobclickAgent.onEvent(SetActivity.this, "568");
			// MainActivity.onMenuUpdate runs before the Umeng update check is forced.
			MainActivity.onMenuUpdate();
			UmengUpdateAgent.forceUpdate(this);
			break;

		default:
			break;
		}
	}

	private void onExit() {

		// In this dialog onEnsure only closes it, and onCancle performs the full shutdown.
		WindowUtils
				.showWindow(WindowUtils.WindowType.Nomal, SetActivity.this,
						WindowUtils.WindowStyle.Exit, new WindowUtils.OnBtnClickListener() {

							@Override
							public void onEnsure() {
								MobclickAgent
										.onEvent(SetActivity.this, "572");
								WindowUtils.hideWindow();

							}

							@Override
							public void onCancle() {
								try {
									MobclickAgent.onEvent(SetActivity.this,
											"573");
									// The exit and ensureclose flags are written first, so they
									// are saved before the process is killed below.
									Helper.WriteConfigBooleanData(
											SetActivity.this, "exit", true);
									Helper.WriteConfigBooleanData(
											SetActivity.this, "ensureclose",
											true);

									// The floating window service is stopped only when its toggle
									// is currently checked.
									if (tb_float.isChecked()) {
										Intent intent = new Intent(
												SetActivity.this,
												FloatingWindowService.class);
										SetActivity.this.stopService(intent);
									}
									// The VPN service is stopped and MainActivity finished only
									// when a MainActivity instance is still referenced.
									if (MainActivity.mainActivity != null) {
										MainActivity.mainActivity.stopVpnService();
										MainActivity.mainActivity.finish();
									}

									NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									if (nm != null) {
										nm.cancel(R.string.app_name);
									}
									WindowUtils.hideWindow();
									SetActivity.this.finish();

									Helper.PrintLog("exit finished");
									// Killing the process is the last step, so everything before
									// it has to complete first. If an earlier step throws, the
									// empty catch skips the rest, and the kill is skipped too.
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								} catch (Exception e) {

								}
							}
						});
	}

	private void clearCount() {

		WindowUtils.showWindow(WindowUtils.WindowType.Nomal, SetActivity.this,
				WindowUtils.WindowStyle.FilterNumReset, new WindowUtils.OnBtnClickListener() {

					@Override
					public void onEnsure() {
						try {
							MobclickAgent.onEvent(SetActivity.this, "563");

							// Passing false replaces the file contents, so both counters become
							// the single string "0".
							FileUtils.writeFile(Helper.m_strDataPath + "/log/blockCount.txt", "0", false);
							FileUtils.writeFile(Helper.m_strDataPath + "/log/TodayCount.txt", "0", false);
							// what = 1 is sent to MainActivity's handler when the main screen
							// is there.
							if (MainActivity.mainActivity != null) {
								// MainActivity's handler is kept in this field, and what = 1 is
								// posted to it.
								handler = MainActivity.mainActivity.handler;
								Message msg = new Message();
								msg.what = 1;
								handler.sendMessage(msg);
							}
							// The notification is re-shown with true, whatever the STATE setting
							// is.
							AdsNotification.showAdsNotification(getApplicationContext(), true);

							WindowUtils.hideWindow();
							SetActivity.this.finish();
						} catch (Exception e) {

						}
						// This is a separate try, so the web-clean records are deleted even when
						// the block above throws partway.
						try {
							MainActivity.getVpnService()
									.deleteAllWebCleanInfo();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onCancle() {
						Helper.PrintLog("取消");
						MobclickAgent.onEvent(getApplicationContext(), "564");
						WindowUtils.hideWindow();
					}

				});
	}

	/**
	 * Opens the database at a fixed path and reads UIDs from ADSKIPINFO, ordered by COUNT, highest
	 * first. It keeps each UID above 10000 once, in first-seen order, then asks the VPN service to
	 * delete the ad info for each one.
	 */
	private void clearInterruptInfo() {
		try {
			DatabaseHelper dbhelper = DatabaseHelper.getInstance(this);
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					"/data/data/com.syrarex/databases/adIntercept.db", null,
					SQLiteDatabase.OPEN_READWRITE);
			if (DatabaseHelper.tableIsExist(db, "ADSKIPINFO")) {
				List<String[]> values = dbhelper.exeScalars(db, 1,
						"select UID from ADSKIPINFO ORDER BY COUNT desc",
						new String[0]);
				List<String> uids = new ArrayList<String>();
				for (int i = 0; i < values.size(); i++) {
					// A non-numeric UID throws NumberFormatException here, which is not caught in
					// this loop, so the outer catch ends the whole method silently.
					if (Integer.valueOf((values.get(i))[0]) > 10000) {
						// Example: rows "10050", "1000", "10050" give uids ["10050"]. "1000" is
						// not above the threshold, and the repeat is skipped.
						if (!uids.contains(values.get(i)[0])) {
							uids.add(values.get(i)[0]);
						}
					}
				}
				for (int i = 0; i < uids.size(); i++) {
					// A failure for one UID is printed, and the loop moves on to the next.
					try {
						MainActivity.getVpnService()
								.notifyDeleteSpecifyAdinfo(
										Integer.valueOf(uids.get(i)));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
