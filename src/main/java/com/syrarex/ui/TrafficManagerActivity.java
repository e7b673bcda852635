/*
 * Shows this month's and today's mobile data use, the remaining allowance and an estimated number
 * of days left, and runs a calibration that sends an SMS query to a service number chosen by SIM
 * type. The displayed figures come from the NETCTRL table and the VPN service through updateData,
 * which runs at start and again 200 ms after each resume via the Handler. A calibration runs from
 * the check button through onAutoCheck and the SmsListener callbacks to onUpdateProgress, which
 * posts a TrafficCheckEvent. The reply arrives as a TrafficCheckCompletedEvent and ends in
 * doCheckResult. The stored FIRST_CHECK flag decides the initial screen state and whether the
 * first calibration opens OperatorInfoActivity first.
 */
package com.syrarex.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;

import com.syrarex.MainActivity;
import com.syrarex.R;
import com.syrarex.RateOptimizeActivity;
import com.syrarex.RealTimeFlow;
import com.syrarex.customview.ProgressView;
import com.syrarex.customview.WaveView;
import com.syrarex.event.TrafficCheckCompletedEvent;
import com.syrarex.event.TrafficCheckEvent;
import com.entity.AdsNotification;
import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.receiver.SmsListener;
import com.utils.AnimationManager;
import com.utils.ScaleUtils;
import com.utils.ScreenUtils;
import com.utils.TrafficCheckUtils;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.TimeZone;

public class TrafficManagerActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {

	@Bind(R.id.view_wave)
	WaveView view_wave;
	@Bind(R.id.txv_surplus)
	TextView txv_surplus;
	@Bind(R.id.txtv_content_day)
	TextView txtv_content_day;
	@Bind(R.id.txtv_content_mouth)
	TextView txtv_content_mouth;
	@Bind(R.id.imgv_check_status)
	ImageView imgv_check_status;
	@Bind(R.id.btn_check_traffic)
	Button btn_check_traffic;
	@Bind(R.id.progress)
	ProgressView progress;
	@Bind(R.id.rl_check_succ)
	RelativeLayout rl_check_succ;
	@Bind(R.id.txv_total_traffic)
	TextView txv_total_traffic;
	@Bind(R.id.txv_unit_traffic)
	TextView txv_unit_traffic;
	@Bind(R.id.imgv_check_inital)
	ImageView imgv_check_inital;
	@Bind(R.id.txv_days_estimate)
	TextView txv_days_estimate;
	@Bind(R.id.rl_check_txt)
	RelativeLayout rl_check_txt;

	/**
	 * Created in setView and used by onResume and onUpdateProgress, so setView must run before
	 * either of them.
	 */
	private Handler mHandler;

	/**
	 * -1 means not measured yet, so the title layout work in onWindowFocusChanged runs only until
	 * a height has been read.
	 */
	private int mStatusBarHeight = -1;
	private SmsListener mListener = null;

	
	/**
	 * The message codes are dispatched in handleMessage: MSG_CODE reloads the figures and
	 * MSG_UPDATE_STATUS re-enables the button as manual calibration.
	 */
	private final int MSG_CODE = 1;
	private final int MSG_UPDATE_STATUS = 2;
	
	/**
	 * Preference key that is true until the first calibration is started (its default is true). It
	 * is also passed as a boolean extra to OperatorInfoActivity.
	 */
	public static final String FIRST_CHECK = "FIRST_CHECK";
	public static final String LAST_TIME_YEAR = "LAST_TIME_YEAR";
	public static final String LAST_TIME_DAYS = "LAST_TIME_DAYS";
	/**
	 * The button's current text is compared with these two strings to choose between an automatic
	 * check and opening the settings screen.
	 */
	private static final String AUTO_CHECK_STR = "一键校准";
	private static final String MANUAL_CHECK_STR = "手动校准";
	
	/**
	 * Used both as the request code for OperatorInfoActivity and as the result code that
	 * onActivityResult expects.
	 */
	public static final int RESULTE_CODE = 1000;
	/**
	 * 0 and -1 mean no usable SIM; 1, 2 and 3 each select a different service number in
	 * onUpdateProgress.
	 */
	private int mSimType = 0;
	/**
	 * Time of the last accepted click, used to drop clicks that arrive within CLICK_DELAY
	 * milliseconds.
	 */
	private long lastClickTime = 0;
	private static final int CLICK_DELAY = 1000;
	
	@Override
	public void setView() {
		setContentView(R.layout.activity_traffic_manager);
		Helper.initSystemBar(this);
		// The Handler is bound to the thread calling setView and routes its messages to
		// handleMessage.
		mHandler = new Handler(this);
	}

	@Override
	public void initView() {
		// The top and bottom sections and their children are scaled by one factor taken from
		// ScreenUtils.getRealScale.
		float scale = ScreenUtils.getRealScale(this);
		View rlTop = findViewById(R.id.rl_top);
		ScaleUtils.scaleViewAndChildren(rlTop, scale, 0);
		View rlBottom = findViewById(R.id.rl_bottom);
		ScaleUtils.scaleViewAndChildren(rlBottom, scale, 0);
	}

	@Override
	public void setListener() {
		// Registering lets onEventMainThread receive TrafficCheckCompletedEvent. It is paired with
		// the unregister in onDestroy.
		EventBus.getDefault().register(this);
		registerSmsReceiver();
	}

	@Override
	public void initData() {
		updateData();
		// updateData already sets the wave for a first check. For a returning user, this branch
		// switches to the success panel even when updateData's own condition did not.
		if (Helper.get(this, FIRST_CHECK, true)) {
			view_wave.updateValue(0.1f);
		} else {
			imgv_check_inital.setVisibility(View.GONE);
			rl_check_succ.setVisibility(View.VISIBLE);
		}
	}

	private void updateData() {
		try {
			// Before any calibration, only the placeholder wave level 0.1 is shown and no stored
			// figures are read.
			if (Helper.get(this, FIRST_CHECK, true)) {
				view_wave.updateValue(0.1f);
				return;
			}
			// total stays 0 when the table holds no value or the query throws.
			int total = 0; // M
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
			try {
				String result = dbHelper
						.exeScalar("select MAX_TRAFFIC from NETCTRL");
				if (result != null) {
					total = Helper.bytesToMb(Long.valueOf(result)); // M
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Releases the shared DatabaseHelper instance after its single query.
			DatabaseHelper.destoryInstance();

			int usedTraffic = Helper.bytesToMb(Long.valueOf(MainActivity
					.getVpnService().getUsedTraffic()));
			txv_total_traffic.setText("总共" + total + "MB");
			// All values are in MB after Helper.bytesToMb. For example, a total of 1024 with 256
			// used shows 768 remaining and a wave level of 1 - 256/1024 = 0.75.
			txv_surplus.setText(String.valueOf(total - usedTraffic));
			txtv_content_mouth.setText(usedTraffic + "MB");// 当月使用
			int usedToday = Helper.bytesToMb(Long.valueOf(MainActivity
					.getVpnService().getTodayUsedTraffic())); // M
			txtv_content_day.setText(usedToday + "MB");
			view_wave.updateValue(1 - (float) usedTraffic / total);

			// 校准完成，修改UI
			if ((total > 0 || usedTraffic > 0)
					&& imgv_check_status.getVisibility() != View.VISIBLE) {
				// This runs only when some figure is known and no calibration status image is
				// showing, so a check in progress keeps its progress view. It also refreshes the
				// notification.
				imgv_check_inital.setVisibility(View.GONE);
				rl_check_succ.setVisibility(View.VISIBLE);

				refreshNotification();
			}

			int restDays = MainActivity.getVpnService().getPredictDays();
			if (restDays > 0) {
				// An estimate of 100 days or more is shown as 50, so 120 displays as 50. A value
				// of 0 or less leaves the text unchanged and hidden.
				if (restDays >= 100) {
					restDays = 50;
				}
				txv_days_estimate.setText("预计使用天数" + restDays + "天");
				txv_days_estimate.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// Any failure in the steps above is printed, and the remaining UI updates are skipped.
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// handleMessage calls updateData once the 200 ms delay has passed.
		mHandler.sendEmptyMessageDelayed(MSG_CODE, 200);// 异步加载流量更新UI

		super.onResume();

	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);

		// mListener stays null if setListener never ran.
		if (mListener != null) {
			mListener.unregisterListener();
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// On the first focus gain this does the layout work. Later gains call
			// showActive(true), and losing focus calls showActive(false).
			if (-1 == mStatusBarHeight) {
				mStatusBarHeight = Helper
						.getStatusBarHeight(this);
				// Moves the title bar down by the status bar height through its top margin, but
				// only when its layout params support margins.
				if (mStatusBarHeight > 0) {
					RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rate_title_rl);
					ViewGroup.LayoutParams params = rl_title.getLayoutParams();
					if (null != params
							&& params instanceof ViewGroup.MarginLayoutParams) {
						((ViewGroup.MarginLayoutParams) params).topMargin = mStatusBarHeight;
						rl_title.setLayoutParams(params);
					}
				}
				// The progress view and its caption start hidden until onAutoCheck shows them.
				progress.setVisibility(View.GONE);
				rl_check_txt.setVisibility(View.GONE);
			} else {
				view_wave.showActive(true);
			}
		} else {
			view_wave.showActive(false);
		}
	}

	private void registerSmsReceiver() {
		mListener = new SmsListener(this);
		// The callbacks report whether the calibration SMS was sent.
		mListener.startListen(new SmsListener.SmsStateListener() {

			@Override
			public void onSendSuccess() {
				onUpdateProgress(0, true);

				Calendar calendar = Calendar.getInstance();
				// The send date is stored as a year and a day of the year in the GMT+8 zone.
				calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
				int year = calendar.get(Calendar.YEAR);
				int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

				Helper.set(TrafficManagerActivity.this,
						LAST_TIME_YEAR, year);
				Helper.set(TrafficManagerActivity.this,
						LAST_TIME_DAYS, dayOfYear);
			}

			@Override
			public void onSendFailed() {
				// A failed send ends the calibration at once as a failure.
				onUpdateProgress(0, false);
				doCheckResult(false, null);
			}
		});
	}

	/**
	 * Step 0 is the SMS send, step 1 the reply received and step 2 the final result, each passed
	 * to ProgressView with its success flag. Only a successful step 0 posts a TrafficCheckEvent,
	 * carrying the number for mSimType 1, 2 or 3 (none for any other value), and schedules
	 * MSG_UPDATE_STATUS.
	 */
	final void onUpdateProgress(final int progressed, final boolean isSucced) {
		if (progressed == 0 && isSucced) {
			if (1 == mSimType) {
				EventBus.getDefault().post(
						new TrafficCheckEvent("10086"));
			} else if (2 == mSimType) {
				EventBus.getDefault().post(
						new TrafficCheckEvent("10010"));
			} else if (3 == mSimType) {
				EventBus.getDefault().post(
						new TrafficCheckEvent("10001"));

			}
			// Three seconds after the send, the button is re-enabled and labelled for manual
			// calibration, even if doCheckResult has already reset it.
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, 3000);
		}
		progress.updateProgress(progressed, isSucced);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When OperatorInfoActivity returns RESULTE_CODE, the automatic check continues at once.
		// The request code is not checked, and any other result does nothing here.
		if (resultCode == RESULTE_CODE) {
			onAutoCheck(mSimType);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		// A click within 1000 ms of the last accepted one is dropped: after 1000 a click at 1500
		// is ignored, while one at 2000 is accepted. A clock that has moved backwards lets the
		// click through.
		if (currentTime > lastClickTime
				&& currentTime - lastClickTime < CLICK_DELAY) {
			return;
		}
		lastClickTime = currentTime;
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_traffic_screen_close: // 流量监控
			startActivity(new Intent(this, RateOptimizeActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		case R.id.btn_traffic_fire_wall:// 流量防火墙
			startActivity(new Intent(this, TrafficFirewallActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		case R.id.traffic_setting:// 流量校准
			startActivity(new Intent(this, TrafficSettingActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		case R.id.btn_test_speed:
			startActivity(new Intent(this,TestNetSpeedActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		case R.id.btn_check_traffic:
			mSimType = TrafficCheckUtils.getSimType(this);
			// With no usable SIM, a toast is shown and nothing is sent.
			if (mSimType == 0 || -1 == mSimType ) {
				Toast.makeText(this,"无SIM卡",Toast.LENGTH_SHORT).show();
				return;
			}
			// The button text chooses the action, and MANUAL_CHECK_STR appears only after
			// MSG_UPDATE_STATUS has been handled.
			if (btn_check_traffic.getText().equals(AUTO_CHECK_STR)) {
				if (Helper.get(this,
						FIRST_CHECK, true)) {
					// FIRST_CHECK is cleared before the operator screen opens, so later clicks go
					// straight to onAutoCheck even if that screen is not completed.
					Helper.set(
							this, FIRST_CHECK,
							false);
					Intent intent = new Intent(this,
							OperatorInfoActivity.class);
					intent.putExtra(FIRST_CHECK, true);
					startActivityForResult(intent,
							RESULTE_CODE);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_right);
				} else {
					onAutoCheck(mSimType);
				}
			} else if (btn_check_traffic.getText()
					.equals(MANUAL_CHECK_STR)) {
				onManualCheck();
			}
			break;
		case R.id.btn_real_traffic:// 实时流量
			Intent rt_intent = new Intent(this, RealTimeFlow.class);
			startActivity(rt_intent);
			break;
		}
	}

	private PendingIntent createPendingIntent() {
		// The broadcast fires with SmsListener.SMS_SEND_ACTIOIN for the send result. The request
		// code is the current time cast to int, so successive calls differ, and
		// FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent.
		Intent intent = new Intent(SmsListener.SMS_SEND_ACTIOIN);
		return PendingIntent.getBroadcast(
				getApplicationContext(), (int) System.currentTimeMillis(),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Disables the button until doCheckResult or MSG_UPDATE_STATUS enables it again, and shows the
	 * checking image. While that image is visible, updateData will not switch to the success
	 * panel.
	 */
	private void onAutoCheck(int simType) {
		// 开始检测
		btn_check_traffic.setEnabled(false);
		imgv_check_inital.setVisibility(View.GONE);
		rl_check_succ.setVisibility(View.GONE);
		imgv_check_status.setVisibility(View.VISIBLE);
		imgv_check_status.setImageResource(R.drawable.txt_traffic_checking);
		progress.reset();
		rl_check_txt.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);

		// Sends using the mSimType field set by the last check-button click.
		TrafficCheckUtils.sendMessage(this, mSimType, createPendingIntent());
	}

	/**
	 * EventBus delivers these on the main thread. RECEIVE_SUCC moves the progress to step 1, while
	 * SUCCESS and FAILED finish at step 2 and go to doCheckResult; any other status is ignored.
	 */
	public void onEventMainThread(TrafficCheckCompletedEvent event) {
		if (event.mStatus == TrafficCheckCompletedEvent.TrafficCheckStatus.RECEIVE_SUCC) {
			onUpdateProgress(1, true);
		} else if (event.mStatus == TrafficCheckCompletedEvent.TrafficCheckStatus.SUCCESS) {
			onUpdateProgress(2, true);
			doCheckResult(true, event.mResult);
		} else if (event.mStatus == TrafficCheckCompletedEvent.TrafficCheckStatus.FAILED) {
			onUpdateProgress(2, false);
			doCheckResult(false, null);
		}
	}

	/**
	 * On success, result needs at least three entries: total MB, remaining MB and used MB. For
	 * example, {1000, 750, 250} shows 750 left, a total of 1000MB and a wave level of 1 - 250/1000
	 * = 0.75, after which updateData reloads the stored figures.
	 */
	final void doCheckResult(boolean isSucced, int[] result) {
		btn_check_traffic.setEnabled(true);
		btn_check_traffic.setText(AUTO_CHECK_STR);
		if (isSucced) {// 校准成功，界面守护中
			// Each view fades out with the shared alpha-hide animation and is then set to GONE.
			imgv_check_status
					.startAnimation(AnimationManager.getInstance()
							.getAlphaHideAnimation());
			rl_check_txt.startAnimation(AnimationManager
					.getInstance().getAlphaHideAnimation());
			progress.startAnimation(AnimationManager
					.getInstance().getAlphaHideAnimation());
			imgv_check_status.setVisibility(View.GONE);
			rl_check_txt.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			rl_check_succ.setVisibility(View.VISIBLE);

			txv_surplus.setText(String.valueOf(result[1]));
			txv_total_traffic.setText("总共" + result[0] + "MB");
			view_wave.updateValue(1 - (float) result[2]
					/ (float) result[0]);
			updateData();

			Toast.makeText(this, "校准成功", Toast.LENGTH_LONG)
					.show();
		} else {// 校准失败，界面切换回初始化状态
			Toast.makeText(this, "校准失败", Toast.LENGTH_LONG)
					.show();
			// On failure the status image stays visible with the failed picture, which also stops
			// updateData from showing the success panel.
			rl_check_succ.setVisibility(View.GONE);
			imgv_check_status
					.setImageResource(R.drawable.txt_check_failed);
			imgv_check_status.setVisibility(View.VISIBLE);
		}
	}

	private void onManualCheck() {
		// Restores the automatic label before leaving, so the next click starts a calibration
		// again.
		btn_check_traffic.setText(AUTO_CHECK_STR);
		Intent traffic_setting = new Intent(this,
				TrafficSettingActivity.class);
		startActivity(traffic_setting);
		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_right);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_CODE:
			updateData();
			break;
		case MSG_UPDATE_STATUS:
			btn_check_traffic.setEnabled(true);
			btn_check_traffic.setText(MANUAL_CHECK_STR);
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	private synchronized void refreshNotification() {
		// The flag is true when the config entry STATE reads "on", which is also its default.
		AdsNotification.showAdsNotification(this,
				Helper.ReadConfigStringData(this, "STATE", "on").equals("on"));
	}

}
