/*
 * Settings screen for a mobile data plan: the user edits a monthly total, an account reset day,
 * the amount already used and a warning threshold, and can have these filled in from the carrier's
 * SMS reply. initpage sizes every row in code, loads the stored values from the NETCTRL table and
 * AdsTrafficStatistics, and then setDianji attaches listeners that commit a field's value when it
 * loses focus. The check button runs the SMS flow: getSimType picks the carrier type, sendmsm
 * sends the query, and getSmsFromPhone polls the inbox on a worker thread. The parsed int[3] from
 * getFlowDetail goes to smsHandler on the UI thread. While a check runs, the button is not
 * clickable, and both back paths read that state. The int fields mouthTraffic, usedTraffic,
 * waringTraffic and finalDay hold the last committed values shared by these listeners.
 */
package com.syrarex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.mobstat.StatService;
import com.entity.AdsNotification;
import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;
import com.extdata.AdsApplication;
import com.extdata.Helper;
import com.receiver.SmsListener;
import com.receiver.SmsListener.SmsStateListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.utils.SmsRegulars;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for every row, as the touch listener for the scroll view, and as a
 * Setting listener whose updateEnabled closes the screen when the feature is turned off.
 */
public class RateFlowSet extends Activity implements View.OnClickListener,
		View.OnTouchListener, Setting.Listener {
	/**
	 * Content URI that the polling thread queries for the carrier's reply; only the body column is
	 * read from it.
	 */
	Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	private RelativeLayout rate_flow_set_titlebar;
	private ImageView back_btn;
	private RelativeLayout back_btn_rl;
	private TextView top_txt;
	private RelativeLayout jiankong_rl;
	private TextView jiankong_txt, tv_jichu_rate;
	private ToggleButton tog_btn;
	private RelativeLayout rate_m_rl;
	private TextView rate_m_txt;
	private ImageView rate_m_jiantou;
	/**
	 * Monthly total editor, in MB as its range toast states; its focus-loss listener commits the
	 * value to mouthTraffic.
	 */
	EditText rate_m_edt;
	private TextView rate_m_nums;
	private RelativeLayout rate_set_m_jiesuan;
	private TextView rate_set_jiesuan_date;
	private TextView rate_set_jiesuan_num;
	private ImageView rate_jiesuan_jiantou;
	/**
	 * Reset-day editor; its text watcher only accepts 1 to 28.
	 */
	EditText rate_jiesuan_edt;
	private RelativeLayout rate_set_used;
	private TextView rate_used_txt;
	private TextView rate_used_nums;
	ImageView rate_used_jiantou;
	/**
	 * Used-amount editor; onResume overwrites it with the current value from AdsTrafficStatistics.
	 */
	EditText rate_used_edt;
	private RelativeLayout jiaoyan_rl;
	Button btn_jiaoyan;
	private TextView rate_senior_set;
	private RelativeLayout everyday_rate_waring_rl;
	private TextView everyday_rate_waring;
	private ToggleButton everyday_rate_tog;
	private RelativeLayout rate_used_waring_rl;
	private TextView rate_used_waring;
	private ImageView rate_used_waring_jiantou;
	private TextView rate_used_waring_nums;
	/**
	 * Warning threshold editor; a positive value is passed to setMaxTrafficValue together with the
	 * daily toggle state.
	 */
	EditText rate_used_waring_edt;
	private RelativeLayout rate_youhua_appointtime_rl;
	private TextView rate_youhua_appointtime;

	/**
	 * Used only to toggle the soft keyboard after a value row or arrow is tapped; each call site
	 * checks it for null.
	 */
	InputMethodManager imm;
	private ScrollView scroll_v = null;
	/**
	 * Poll counter for getSmsFromPhone, reset at the start of each run; it is static, so every
	 * instance of this screen shares it.
	 */
	static int checkNum = 0;
	/**
	 * Last committed monthly total, set from the database at start, on focus loss, or by a
	 * successful SMS check.
	 */
	int mouthTraffic = 0;
	int usedTraffic = 0;
	/**
	 * Warning threshold; the daily toggle branch reads it to decide whether to recompute the daily
	 * amount or send -1.
	 */
	int waringTraffic = 0;
	/**
	 * Account reset day; it stays 1 if the stored value does not parse, and the reset-day watcher
	 * restores it when an input is rejected.
	 */
	int finalDay = 1;
	private boolean isCreate = false;
	private RelativeLayout day_waring_rl;
	private ImageView day_waring_split;
	/**
	 * Shows the daily warning amount that Helper.bytes2kbDouble formats, or the literal "0KB" when
	 * the threshold is 0.
	 */
	TextView day_waring_nums;
	private TextView day_waring_text;
	/**
	 * 以下是短信
	 */
	private SmsListener mListener = null;

	// 消息处理
	public Handler smsHandler = new Handler() {
		// Runs on the main thread because the Handler is created while the activity object is
		// constructed, so the polling thread can update views only through it.
		public void handleMessage(android.os.Message msg) {
			// what == 1 is the timeout posted by the polling thread after 100 checks (or for an
			// unreadable reply). Any other
			// message carries the int[3] of total, remaining and used from getFlowDetail.
			if (msg.what == 1) {
				btn_jiaoyan.setText("短信自动校正");
				btn_jiaoyan.setClickable(true);
				AdsApplication.getInstance().showMsg("短信校正超时");
			} else {
				try {
					int[] arr = ((int[]) msg.obj);
					int mtraffic = arr[0];
					int rtraffic = arr[1];
					int utraffic = arr[2];
					// A missing total is rebuilt from the other two values, e.g. remaining 300 and
					// used 200 give a total of 500; this is the case for two-group patterns in
					// getFlowDetail.
					if (mtraffic < 1) {
						mtraffic = rtraffic + utraffic;
					}
					// A missing used amount is derived, e.g. total 1024 and remaining 824 give
					// used 200; it is left unchanged unless remaining is above 1.
					if (utraffic < 1 && rtraffic > 1) {
						utraffic = mtraffic - rtraffic;
					}
					rate_m_edt.setText(mtraffic + "");
					rate_used_edt.setText(utraffic + "");
					mouthTraffic = mtraffic;
					usedTraffic = utraffic;
					// The warning threshold is set to what is left of the month, e.g. 1024 - 200 =
					// 824; a value of 0 or less leaves the threshold field and the daily amount as
					// they were.
					waringTraffic = mtraffic - utraffic;
					if (waringTraffic > 0) {
						rate_used_waring_edt.setText(waringTraffic + "");
						// setMaxTrafficValue returns a numeric string, which is parsed as a Long
						// and formatted for the daily row; mode 1 is passed when the daily toggle
						// is on, otherwise 0.
						day_waring_nums.setText(Helper.bytes2kbDouble(Long
								.valueOf(AdsTrafficStatistics
										.singleTrafficStatistics()
										.setMaxTrafficValue(
												everyday_rate_tog.isChecked() ? 1 : 0,
												waringTraffic))));
					}
					// Making the button clickable again ends the in-progress state that the back
					// key and back button check.
					btn_jiaoyan.setText("短信自动校正");
					btn_jiaoyan.setClickable(true);
					AdsApplication.getInstance().showMsg("短信校正成功");
					refreshNotification();
					MobclickAgent.onEvent(RateFlowSet.this, "5011");
					// The new values are written to AdsTrafficStatistics only when the
					// "open_state" config flag is true; the fields on screen are updated either
					// way.
					if (Helper.ReadConfigBooleanData(RateFlowSet.this,
							"open_state", false)) {
						// Copies of the local values, because the anonymous thread needs
						// effectively final captures.
						final int count = mtraffic;
						final int used = utraffic;
						new Thread() {
							@Override
							public void run() {
								AdsTrafficStatistics.singleTrafficStatistics()
										.recalibrateGPRS(count,
												used);

							}
						}.start();

					}
				} catch (Exception e) {
				}

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode keeps the layout size fixed and shifts the window so the focused edit box stays
		// above the keyboard.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.rate_flow_set);
		/**
		 * umeng消息推送
		 */
		PushAgent mPushAgent = PushAgent.getInstance(getApplicationContext());
		mPushAgent.onAppStart();
		// Lets the first focus change add the status bar margin to the title bar exactly once.
		isCreate = true;
		Helper.initSystemBar(this);

		// Any exception from initpage is swallowed, so the Setting listener and the SMS receiver
		// below are still registered.
		try {
			initpage();
		} catch (Exception e) {
		}
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Paired with removeListener in onDestroy; without that call the Setting singleton would
		// keep a reference to a finished activity.
		Setting.getInstance().regiesterListener(this);
		registerSmsReceiver();
	}

	/**
	 * The send-result callback only handles the outgoing query SMS. Reading the reply is done
	 * separately by getSmsFromPhone, which onClick has already started.
	 */
	private void registerSmsReceiver() {
		mListener = new SmsListener(this);
		mListener.startListen(new SmsStateListener() {

			@Override
			public void onSendSuccess() {
				Helper.PrintLog("onSendSuccess");

			}

			@Override
			public void onSendFailed() {
				// A failed send puts the button back to its idle text and clickable state, which
				// also ends the in-progress state checked on back navigation.
				AdsApplication.getInstance().showMsg("短信发送失败，请重试");
				btn_jiaoyan.setText("短信自动校正");
				btn_jiaoyan.setClickable(true);

			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		// isCreate is true only until the first focus change after onCreate, so the status bar
		// height is added to the title bar just once.
		if (isCreate) {
			// This local variable hides the field of the same name, but both refer to the same
			// title bar view.
			RelativeLayout rate_flow_set_titlebar = (RelativeLayout) findViewById(R.id.rate_flow_set_titlebar);
			LinearLayout.LayoutParams rate_flow_set_titlebarPs = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, Helper.getdpbypx(110,
							RateFlowSet.this));
			// The top margin equals the status bar height, so the title bar sits below a status
			// bar that Helper.initSystemBar may have made see-through.
			rate_flow_set_titlebarPs
					.setMargins(0, Helper.getStatusBarHeight(this), 0, 0);
			rate_flow_set_titlebar.setLayoutParams(rate_flow_set_titlebarPs);
			isCreate = false;
		}
	}

	private PendingIntent createPendingIntent() {
		// Broadcasts the SmsListener send action when the query SMS has been sent or has failed;
		// SmsListener reacts to it and calls back into registerSmsReceiver's listener.
		Intent sentIntent = new Intent(SmsListener.SMS_SEND_ACTIOIN);
		// The request code is the current time in milliseconds cut to int, so each check gets its
		// own PendingIntent; FLAG_UPDATE_CURRENT would update one with an equal code.
		return PendingIntent.getBroadcast(getApplicationContext(),
				(int) System.currentTimeMillis(), sentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared DatabaseHelper, which initpage has already released once after its
		// reads.
		DatabaseHelper.destoryInstance();
		Setting.getInstance().removeListener(this);
		if (mListener != null) {
			// mListener is null only if onCreate stopped before registerSmsReceiver.
			mListener.unregisterListener();
		}
	}

	/**
	 * Each row is given explicit sizes from Helper.getdpbypx, e.g. 90 for value rows, 154 for the
	 * monitor row and 215 for the check area. Stored values are then read in order: monthly total,
	 * reset day, used amount, daily flag and threshold. An exception on any step stops the rest,
	 * and onCreate catches it.
	 */
	private void initpage() {
		rate_flow_set_titlebar = (RelativeLayout) findViewById(R.id.rate_flow_set_titlebar);
		LinearLayout.LayoutParams rate_flow_set_titlebarPs = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(110,
						RateFlowSet.this));
		rate_flow_set_titlebar.setLayoutParams(rate_flow_set_titlebarPs);

		back_btn_rl = (RelativeLayout) findViewById(R.id.rate_flow_set_top_back_btn_rl);
		LayoutParams back_btn_rlP = new LayoutParams(
				Helper.getdpbypx(150, RateFlowSet.this),
				Helper.getdpbypx(110, RateFlowSet.this));
		back_btn_rl.setLayoutParams(back_btn_rlP);
		back_btn_rl.setOnClickListener(this);

		back_btn = (ImageView) findViewById(R.id.rate_flow_set_top_back_btn);
		LayoutParams back_btnPs = new LayoutParams(Helper.getdpbypx(22,
				RateFlowSet.this), Helper.getdpbypx(39, RateFlowSet.this));
		back_btnPs.setMargins(Helper.getdpbypx(33, RateFlowSet.this), 0, 0, 0);
		back_btnPs.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back_btnPs.addRule(RelativeLayout.CENTER_VERTICAL);
		back_btn.setLayoutParams(back_btnPs);

		top_txt = (TextView) findViewById(R.id.rate_flow_set_txt);
		top_txt.setTextSize(20);

		jiankong_rl = (RelativeLayout) findViewById(R.id.rate_set_jiankong_rl);
		LinearLayout.LayoutParams jiankong_rlPs = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(154,
						RateFlowSet.this));
		jiankong_rl.setLayoutParams(jiankong_rlPs);

		jiankong_txt = (TextView) findViewById(R.id.rate_set_jiankong_txt);
		LayoutParams jiankong_txtPs = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		jiankong_txtPs.setMargins(Helper.getdpbypx(45, RateFlowSet.this), 0, 0,
				0);
		jiankong_txtPs.addRule(RelativeLayout.CENTER_VERTICAL);
		jiankong_txt.setLayoutParams(jiankong_txtPs);

		tv_jichu_rate = (TextView) findViewById(R.id.tv_jichu_rate);
		LayoutParams tv_jichu_ratePs = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv_jichu_ratePs.setMargins(Helper.getdpbypx(45, RateFlowSet.this), 0, 0,
				Helper.getdpbypx(5, this));
		tv_jichu_ratePs.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tv_jichu_rate.setLayoutParams(tv_jichu_ratePs);

		tog_btn = (ToggleButton) findViewById(R.id.rate_flow_tog);
		// The master switch defaults to on when ISOPENSUPERSET has never been written, and its
		// state is passed straight to gprsManager.
		tog_btn.setChecked(Helper.ReadConfigBooleanData(RateFlowSet.this,
				"ISOPENSUPERSET", true));
		AdsTrafficStatistics.singleTrafficStatistics().gprsManager(
				tog_btn.isChecked());
		tog_btn.setOnClickListener(this);
		LayoutParams tog_btnPs = new LayoutParams(Helper.getdpbypx(86,
				RateFlowSet.this), Helper.getdpbypx(52, RateFlowSet.this));
		tog_btnPs.setMargins(0, 0, Helper.getdpbypx(40, RateFlowSet.this), 0);
		tog_btnPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tog_btnPs.addRule(RelativeLayout.CENTER_VERTICAL);
		tog_btn.setLayoutParams(tog_btnPs);

		rate_m_rl = (RelativeLayout) findViewById(R.id.rate_m_rl);
		LinearLayout.LayoutParams rate_m_rlPs = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90, RateFlowSet.this));
		rate_m_rl.setLayoutParams(rate_m_rlPs);

		rate_m_txt = (TextView) findViewById(R.id.rate_m_txt);
		LayoutParams rate_m_txtPs = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rate_m_txtPs.setMargins(Helper.getdpbypx(45, RateFlowSet.this), 0, 0, 0);
		rate_m_txtPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_m_txt.setLayoutParams(rate_m_txtPs);

		rate_m_nums = (TextView) findViewById(R.id.rate_mon_nums);
		rate_m_edt = (EditText) findViewById(R.id.rate_m_edt);
		LayoutParams rate_m_numsPs = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rate_m_numsPs.addRule(RelativeLayout.LEFT_OF, R.id.rate_mon_jiantou);
		rate_m_numsPs.setMargins(0, 0, Helper.getdpbypx(31, RateFlowSet.this), 0);
		rate_m_numsPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_m_nums.setLayoutParams(rate_m_numsPs);
		rate_m_nums.setOnClickListener(this);
		LayoutParams rate_m_edtPs = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rate_m_edtPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_m_edtPs.addRule(RelativeLayout.LEFT_OF, R.id.rate_mon_nums);
		rate_m_edt.setLayoutParams(rate_m_edtPs);
		// One helper instance serves all the NETCTRL reads below and is destroyed near the end of
		// this method.
		DatabaseHelper dh = DatabaseHelper.getInstance(RateFlowSet.this);
		try {
			String sql = "select MAX_TRAFFIC from NETCTRL";
			String mouth = dh.exeScalar(sql);
			// A null MAX_TRAFFIC is read as 0, so a fresh table shows 0; a non-numeric value
			// throws and is caught below, leaving mouthTraffic at 0.
			Long ndata = (null == mouth ? 0L : Long
					.valueOf(mouth));
			// The stored total goes through Helper.bytesToMb, while THRESHOLD_VALUE below is
			// parsed as an int with no conversion.
			mouthTraffic = Helper.bytesToMb(ndata);
			Helper.PrintLog("mouthTraffic = " + mouthTraffic);
			rate_m_edt.setText(mouthTraffic + "");
			rate_m_edt.setSelectAllOnFocus(true);// 全选

		} catch (Exception e) {
			e.printStackTrace();
		}

		rate_m_jiantou = (ImageView) findViewById(R.id.rate_mon_jiantou);
		LayoutParams rate_m_jiantouPs = new LayoutParams(Helper.getdpbypx(13,
				RateFlowSet.this), Helper.getdpbypx(23, RateFlowSet.this));
		rate_m_jiantouPs.setMargins(0, 0,
				Helper.getdpbypx(26, RateFlowSet.this), 0);
		rate_m_jiantouPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_m_jiantouPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rate_m_jiantou.setLayoutParams(rate_m_jiantouPs);
		rate_m_jiantou.setOnClickListener(this);

		rate_set_m_jiesuan = (RelativeLayout) findViewById(R.id.rate_set_m_jiesuan);
		LinearLayout.LayoutParams rate_set_m_jiesuanPs = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90,
						RateFlowSet.this));
		rate_set_m_jiesuan.setLayoutParams(rate_set_m_jiesuanPs);

		rate_set_jiesuan_date = (TextView) findViewById(R.id.rate_set_jiesuan_date);
		LayoutParams rate_set_jiesuan_datePs = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_set_jiesuan_datePs.setMargins(
				Helper.getdpbypx(45, RateFlowSet.this), 0, 0, 0);
		rate_set_jiesuan_datePs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_set_jiesuan_date.setLayoutParams(rate_set_jiesuan_datePs);

		rate_set_jiesuan_num = (TextView) findViewById(R.id.rate_set_jiesuan_num);
		LayoutParams rate_set_jiesuan_numPs = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_set_jiesuan_numPs.setMargins(0, 0,
				Helper.getdpbypx(31, RateFlowSet.this), 0);
		rate_set_jiesuan_numPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_set_jiesuan_numPs.addRule(RelativeLayout.LEFT_OF,
				R.id.rate_jiesuan_jiantou);
		rate_set_jiesuan_num.setLayoutParams(rate_set_jiesuan_numPs);
		rate_set_jiesuan_num.setOnClickListener(this);

		rate_jiesuan_jiantou = (ImageView) findViewById(R.id.rate_jiesuan_jiantou);
		LayoutParams rate_jiesuan_jiantouPs = new LayoutParams(Helper.getdpbypx(13,
				RateFlowSet.this), Helper.getdpbypx(23, RateFlowSet.this));
		rate_jiesuan_jiantouPs.setMargins(0, 0,
				Helper.getdpbypx(26, RateFlowSet.this), 0);
		rate_jiesuan_jiantouPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_jiesuan_jiantouPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rate_jiesuan_jiantou.setLayoutParams(rate_jiesuan_jiantouPs);
		rate_jiesuan_jiantou.setOnClickListener(this);

		rate_jiesuan_edt = (EditText) findViewById(R.id.rate_jiesuan_edt);
		LayoutParams rate_jiesuan_edtPs = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_jiesuan_edtPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_jiesuan_edtPs.addRule(RelativeLayout.LEFT_OF,
				R.id.rate_set_jiesuan_num);
		rate_jiesuan_edt.setLayoutParams(rate_jiesuan_edtPs);
		rate_jiesuan_edt.setSelectAllOnFocus(true);// 全选

		String clear_day = dh
				.exeScalar("select ACCOUNT_DAY from NETCTRL");
		try {
			// A value that does not parse, such as null, leaves finalDay at its default of 1
			// without writing anything back.
			finalDay = Integer.parseInt(clear_day);
		} catch (NumberFormatException e) {
		}
		// A stored 0 is replaced by 1 and saved through setClearDay, so the field never starts on
		// a day the reset-day watcher would reject.
		if (finalDay == 0) {
			finalDay = 1;
			AdsTrafficStatistics.singleTrafficStatistics().setClearDay(finalDay);
		}
		rate_jiesuan_edt.setText(finalDay + "");

		rate_set_used = (RelativeLayout) findViewById(R.id.rate_set_used);
		LinearLayout.LayoutParams rate_set_usedPs = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90, RateFlowSet.this));
		rate_set_used.setLayoutParams(rate_set_usedPs);

		rate_used_txt = (TextView) findViewById(R.id.rate_used_txt);
		LayoutParams rate_used_txtPs = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rate_used_txtPs.setMargins(Helper.getdpbypx(45, RateFlowSet.this), 0, 0, 0);
		rate_used_txtPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_txt.setLayoutParams(rate_used_txtPs);

		rate_used_nums = (TextView) findViewById(R.id.rate_used_nums);
		LayoutParams rate_used_numsPs = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rate_used_numsPs.setMargins(0, 0,
				Helper.getdpbypx(31, RateFlowSet.this), 0);
		rate_used_numsPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_numsPs.addRule(RelativeLayout.LEFT_OF, R.id.rate_used_jiantou);
		rate_used_nums.setLayoutParams(rate_used_numsPs);
		rate_used_nums.setOnClickListener(this);

		rate_used_jiantou = (ImageView) findViewById(R.id.rate_used_jiantou);
		LayoutParams rate_used_jiantouPs = new LayoutParams(Helper.getdpbypx(13,
				RateFlowSet.this), Helper.getdpbypx(23, RateFlowSet.this));
		rate_used_jiantouPs.setMargins(0, 0,
				Helper.getdpbypx(26, RateFlowSet.this), 0);
		rate_used_jiantouPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_jiantouPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rate_used_jiantou.setLayoutParams(rate_used_jiantouPs);
		rate_used_jiantou.setOnClickListener(this);

		rate_used_edt = (EditText) findViewById(R.id.rate_used_edt);
		LayoutParams rate_used_edtPs = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rate_used_edtPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_edtPs.addRule(RelativeLayout.LEFT_OF, R.id.rate_used_nums);
		rate_used_edt.setLayoutParams(rate_used_edtPs);
		// The used amount comes from the statistics object, not from NETCTRL, and onResume repeats
		// this read.
		usedTraffic = Helper.bytesToMb(Long.valueOf(AdsTrafficStatistics
				.singleTrafficStatistics().getUsedTraffic()));
		rate_used_edt.setText(usedTraffic + "");
		rate_used_edt.setSelectAllOnFocus(true);// 全选

		jiaoyan_rl = (RelativeLayout) findViewById(R.id.jiaoyan_rl);
		LinearLayout.LayoutParams jiaoyan_rlPs = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(215,
						RateFlowSet.this));
		jiaoyan_rl.setLayoutParams(jiaoyan_rlPs);

		btn_jiaoyan = (Button) findViewById(R.id.btn_jiaoyan);
		btn_jiaoyan.setTextSize(18);
		btn_jiaoyan.setOnClickListener(this);

		rate_senior_set = (TextView) findViewById(R.id.rate_senior_set);
		LayoutParams rate_senior_setPs = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rate_senior_setPs.setMargins(Helper.getdpbypx(45, RateFlowSet.this), 0, 0,
				Helper.getdpbypx(5, this));
		rate_senior_setPs.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rate_senior_setPs.addRule(RelativeLayout.ABOVE,R.id.check_tip);
		rate_senior_set.setLayoutParams(rate_senior_setPs);

		everyday_rate_waring_rl = (RelativeLayout) findViewById(R.id.everyday_rate_waring_rl);
		LinearLayout.LayoutParams everyday_rate_waring_rlPs = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90,
						RateFlowSet.this));
		everyday_rate_waring_rl.setLayoutParams(everyday_rate_waring_rlPs);

		everyday_rate_waring = (TextView) findViewById(R.id.everyday_rate_waring);
		LayoutParams everyday_rate_waringPs = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		everyday_rate_waringPs.setMargins(Helper.getdpbypx(45, RateFlowSet.this),
				0, 0, 0);
		everyday_rate_waringPs.addRule(RelativeLayout.CENTER_VERTICAL);
		everyday_rate_waring.setLayoutParams(everyday_rate_waringPs);

		everyday_rate_tog = (ToggleButton) findViewById(R.id.everyday_rate_tog);
		LayoutParams everyday_rate_togPs = new LayoutParams(Helper.getdpbypx(86,
				RateFlowSet.this), Helper.getdpbypx(52, RateFlowSet.this));
		everyday_rate_togPs.setMargins(0, 0,
				Helper.getdpbypx(40, RateFlowSet.this), 0);
		everyday_rate_togPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		everyday_rate_togPs.addRule(RelativeLayout.CENTER_VERTICAL);
		everyday_rate_tog.setLayoutParams(everyday_rate_togPs);
		everyday_rate_tog.setOnClickListener(this);
		// Reads THRESHOLD_FLAG; only the value 1 turns the daily toggle on, and a value that does
		// not parse throws out of initpage.
		String everyday_flag = dh
				.exeScalar("select THRESHOLD_FLAG from NETCTRL");
		everyday_rate_tog.setChecked(Integer.parseInt(everyday_flag) == 1);

		rate_used_waring_rl = (RelativeLayout) findViewById(R.id.rate_used_waring_rl);
		LinearLayout.LayoutParams rate_used_waring_rlPs = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90,
						RateFlowSet.this));
		rate_used_waring_rl.setLayoutParams(rate_used_waring_rlPs);

		rate_used_waring = (TextView) findViewById(R.id.rate_used_waring);
		LayoutParams rate_used_waringPs = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_used_waringPs.setMargins(Helper.getdpbypx(45, RateFlowSet.this), 0, 0,
				0);
		rate_used_waringPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_waring.setLayoutParams(rate_used_waringPs);

		day_waring_text = (TextView) findViewById(R.id.day_waring_text);
		// Shares the LayoutParams object of the row title above, so both texts get the same margin
		// and centering.
		day_waring_text.setLayoutParams(rate_used_waringPs);

		rate_used_waring_jiantou = (ImageView) findViewById(R.id.rate_used_waring_jiantou);
		LayoutParams rate_used_waring_jiantouPs = new LayoutParams(
				Helper.getdpbypx(13, RateFlowSet.this), Helper.getdpbypx(23,
						RateFlowSet.this));
		rate_used_waring_jiantouPs.setMargins(0, 0,
				Helper.getdpbypx(26, RateFlowSet.this), 0);
		rate_used_waring_jiantouPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_waring_jiantouPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rate_used_waring_jiantou.setLayoutParams(rate_used_waring_jiantouPs);
		rate_used_waring_jiantou.setOnClickListener(this);

		rate_used_waring_nums = (TextView) findViewById(R.id.rate_used_waring_nums);
		LayoutParams rate_used_waring_numsPs = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_used_waring_numsPs.setMargins(0, 0,
				Helper.getdpbypx(31, RateFlowSet.this), 0);
		rate_used_waring_numsPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_waring_numsPs.addRule(RelativeLayout.LEFT_OF,
				R.id.rate_used_waring_jiantou);
		rate_used_waring_nums.setLayoutParams(rate_used_waring_numsPs);
		rate_used_waring_nums.setOnClickListener(this);

		day_waring_nums = (TextView) findViewById(R.id.day_waring_nums);
		LayoutParams day_waring_numsPs = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		day_waring_numsPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		day_waring_numsPs.setMargins(0, 0, Helper.getdpbypx(70, RateFlowSet.this),
				0);
		day_waring_numsPs.addRule(RelativeLayout.CENTER_VERTICAL);
		day_waring_nums.setLayoutParams(day_waring_numsPs);

		// Shows the stored daily warning amount before any edit; setMaxTrafficValue later replaces
		// it.
		day_waring_nums.setText(Helper.bytes2kbDouble(Long
				.valueOf(AdsTrafficStatistics.singleTrafficStatistics()
						.getTodayWaringTraffic())));
		rate_used_waring_edt = (EditText) findViewById(R.id.rate_used_waring_edt);
		LayoutParams rate_used_waring_edtPs = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_used_waring_edtPs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_waring_edtPs.addRule(RelativeLayout.LEFT_OF,
				R.id.rate_used_waring_nums);
		rate_used_waring_edt.setLayoutParams(rate_used_waring_edtPs);
		String traffic_value = dh
				.exeScalar("select THRESHOLD_VALUE from NETCTRL");
		// Any parse failure here propagates to onCreate's catch, and the rows after this one are
		// not configured.
		waringTraffic = Integer.parseInt(traffic_value);
		rate_used_waring_edt.setText(waringTraffic + "");
		rate_used_waring_edt.setSelectAllOnFocus(true);// 全选

		rate_youhua_appointtime_rl = (RelativeLayout) findViewById(R.id.rate_youhua_appointtime_rl);
		LinearLayout.LayoutParams rate_youhua_appointtime_rlPs = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90,
						RateFlowSet.this));
		rate_youhua_appointtime_rl.setLayoutParams(rate_youhua_appointtime_rlPs);
		rate_youhua_appointtime_rl.setOnClickListener(this);

		rate_youhua_appointtime = (TextView) findViewById(R.id.rate_youhua_appointtime);
		LayoutParams rate_youhua_appointtimePs = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_youhua_appointtimePs.setMargins(
				Helper.getdpbypx(45, RateFlowSet.this), 0, 0, 0);
		rate_youhua_appointtimePs.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_youhua_appointtime.setLayoutParams(rate_youhua_appointtimePs);
		day_waring_rl = (RelativeLayout) findViewById(R.id.day_waring_rl);
		LinearLayout.LayoutParams day_waring_rlPs = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90,
						RateFlowSet.this));
		day_waring_rl.setLayoutParams(day_waring_rlPs);

		day_waring_split = (ImageView) findViewById(R.id.day_waring_split);
		// The daily row and its divider are shown only when the daily toggle is on; the toggle's
		// click case keeps them in step later.
		day_waring_rl
				.setVisibility(everyday_rate_tog.isChecked() ? View.VISIBLE
						: View.GONE);
		day_waring_split
				.setVisibility(everyday_rate_tog.isChecked() ? View.VISIBLE
						: View.GONE);
		scroll_v = (ScrollView) findViewById(R.id.scroll_v);
		// Touches on the scroll view go through onTouch, which moves focus to the title bar and so
		// commits any edit box being edited.
		scroll_v.setOnTouchListener(this);
		setDianji();

		// Releases the helper now that all NETCTRL reads are done.
		DatabaseHelper.destoryInstance();
		// Applies the master switch after every view exists, because setEnable touches nearly all
		// of them.
		setEnable(tog_btn.isChecked());
		// Starts with focus on the title bar so no edit box is focused and no keyboard opens.
		changeFocus();

	}

	/**
	 * Edits are committed only when a field loses focus; the text watchers just clamp or reject
	 * input while typing. Focus is moved away by changeFocus, onTouchEvent or another field taking
	 * it.
	 */
	private void setDianji() {

		rate_m_edt.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void 
			onFocusChange(View view, boolean hasFocus) {
				// 监听焦点变化
				if (!hasFocus) {
					// 失去焦点
					String submitStr = "";
					// An empty field is committed as "0" and written back, so the box and
					// mouthTraffic agree.
					if (rate_m_edt.getText().toString().length() == 0) {
						submitStr = "0";
					} else {
						submitStr = rate_m_edt.getText().toString();
					}
					mouthTraffic = Integer.parseInt(submitStr);
					// The recalibration call passes -1 for the used amount; the used-field
					// listener below passes -1 for the total in the same way.
					if (Helper.ReadConfigBooleanData(RateFlowSet.this,
							"open_state", false)) {

						AdsTrafficStatistics.singleTrafficStatistics()
								.recalibrateGPRS(mouthTraffic, -1);
						MobclickAgent.onEvent(RateFlowSet.this, "5006");

					}
					// The notification is refreshed even when "open_state" is false and nothing
					// was recalibrated.
					refreshNotification();
					rate_m_edt.setText(submitStr);
				}
			}
		});
		rate_m_edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					if (s.length() != 0) {
						String str = s.toString();
						// Strips one leading zero, e.g. "05" becomes "5". setText calls this
						// watcher again with "5", which then passes, and the cursor is moved to
						// the end.
						if (str.length() > 1 && str.startsWith("0")) {
							rate_m_edt.setText(str.substring(1, str.length()));
							rate_m_edt.setSelection(rate_m_edt.getText()
									.length());
						} else {
							// Values over 99999 are replaced with "99999", which calls the watcher
							// again but passes; input too large for an int throws
							// NumberFormatException, which is logged and leaves the text
							// unchanged.
							if (Integer.parseInt(s.toString()) > 99999) {
								AdsApplication.getInstance().showMsg(
										"流量必须在0~99999MB之间");
								rate_m_edt.setText("99999");
							}
						}

					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		rate_used_edt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					// 监听焦点变化
					if (!hasFocus) {
						// 失去焦点
						String submitStr = "0";

						// Empty input commits as "0", like the monthly total; a
						// NumberFormatException from non-numeric text is caught and skips the
						// commit.
						if (rate_used_edt.getText().toString().equals("")) {
							submitStr = "0";
						} else {
							submitStr = rate_used_edt.getText().toString();
						}
						usedTraffic = Integer.parseInt(submitStr);
						// Makes sure the arrow is shown after editing, whatever its earlier
						// visibility was.
						rate_used_jiantou.setVisibility(View.VISIBLE);
						if (Helper.ReadConfigBooleanData(RateFlowSet.this,
								"open_state", false)) {

							AdsTrafficStatistics.singleTrafficStatistics()
									.recalibrateGPRS(-1, usedTraffic);
							MobclickAgent.onEvent(RateFlowSet.this, "5008");

						}
						refreshNotification();
						// Writing the text back and moving the cursor to the end leaves the box
						// holding exactly the committed value.
						rate_used_edt.setText(submitStr);
						rate_used_edt.setSelection(rate_used_edt.getText()
								.length());
					}
				} catch (NumberFormatException e) {
				}
			}
		});
		rate_used_edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					if (s.length() != 0) {
						// Only the upper bound is enforced here; unlike the monthly watcher,
						// leading zeros are kept.
						if (Integer.parseInt(s.toString()) > 99999) {
							AdsApplication.getInstance().showMsg(
									"流量必须在0~99999MB之间");
							rate_used_edt.setText("99999");
						}
					}
				} catch (NumberFormatException e) {
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		rate_used_waring_edt
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						try {
							// 监听焦点变化
							if (!hasFocus) {
								// 失去焦点
								String submitStr = "0";
								if (rate_used_waring_edt.getText().toString()
										.length() == 0) {
									submitStr = "0";
								} else {
									submitStr = rate_used_waring_edt.getText()
											.toString();
								}
								// waringTraffic is updated even when the result is 0, but the
								// daily amount is only recomputed for a positive value while
								// "open_state" is true.
								waringTraffic = Integer.parseInt(submitStr);
								rate_used_waring_edt.setText(submitStr);
								// 光标移到最后
								rate_used_waring_edt
										.setSelection(rate_used_waring_edt
												.getText().length());
								if (waringTraffic > 0
										&& Helper.ReadConfigBooleanData(
												RateFlowSet.this, "open_state",
												false)) {
									Helper.PrintLog("waringTraffic = "
											+ waringTraffic);
									// Returns the recomputed daily amount as a numeric string;
									// mode 1 is passed when the daily toggle is on, otherwise 0.
									String day = AdsTrafficStatistics
											.singleTrafficStatistics()
											.setMaxTrafficValue(everyday_rate_tog.isChecked() ? 1 : 0, waringTraffic);
									Helper.PrintLog(day + " = day");
									day_waring_nums.setText(Helper
											.bytes2kbDouble(Long.valueOf(day)));
									MobclickAgent.onEvent(RateFlowSet.this,
											"5009");

								}

							}
						} catch (Exception e) {
						}
					}
				});
		rate_used_waring_edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing 0 shows "0KB" at once, without waiting for the focus-loss commit; values
				// over 99999 are clamped as in the other fields.
				if (s.length() != 0) {
					int value = Integer.parseInt(s.toString());
					if (value == 0) {
						day_waring_nums.setText("0KB");

					}
					if (value > 99999) {
						AdsApplication.getInstance().showMsg("流量必须在0~99999MB之间");
						rate_used_waring_edt.setText("99999");
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		rate_jiesuan_edt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 监听焦点变化
				if (!hasFocus) {
					// 失去焦点
					if (rate_jiesuan_edt.getText().toString().length() == 0) {

					} else {
						try {
							finalDay = Integer.parseInt(rate_jiesuan_edt
									.getText().toString());
							// finalDay is assigned before this check, but only a positive day is
							// saved and reported to analytics.
							if (finalDay > 0) {
								AdsTrafficStatistics.singleTrafficStatistics()
										.setClearDay(finalDay);
								MobclickAgent.onEvent(RateFlowSet.this, "5007");

							}
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		});
		rate_jiesuan_edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					if (s.length() != 0) {
						int day = Integer.parseInt(s.toString());

						// Days outside 1 to 28 are rejected while typing, e.g. typing "30"
						// restores the last committed finalDay such as "1". The restored text
						// calls the watcher again and passes.
						if (day > 28 || day == 0) {
							AdsApplication.getInstance().showMsg(
									"输入日期不合法请重新输入");
							rate_jiesuan_edt.setText(finalDay + "");
							rate_jiesuan_edt.setSelection(rate_jiesuan_edt
									.getText().length());
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * With no check running, back closes the screen. During a check, MainActivity is brought to
	 * the front and this screen is not finished, so its polling thread and handler stay alive.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		default:
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_BACK:
			if (btn_jiaoyan.isClickable()) {
				finish();
			} else {
				Intent intent = new Intent(RateFlowSet.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			}
			return true;

		}
	}

	/**
	 * When false, turns the check button and every value row gray and disabled; when true, turns
	 * them green and enables them.
	 */
	private void setEnable(boolean flag) {
		if (!flag) {
			btn_jiaoyan.setEnabled(false);
			btn_jiaoyan.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_m_edt.setEnabled(false);
			rate_m_edt.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_m_nums.setEnabled(false);
			rate_m_nums.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_m_jiantou.setEnabled(false);
			rate_jiesuan_edt.setEnabled(false);
			rate_jiesuan_edt.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_set_jiesuan_num.setEnabled(false);
			rate_set_jiesuan_num.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_jiesuan_jiantou.setEnabled(false);
			rate_used_waring_edt.setEnabled(false);
			rate_used_waring_edt.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_used_waring_nums.setEnabled(false);
			rate_used_waring_nums.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			day_waring_nums.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_used_waring_jiantou.setEnabled(false);
			rate_used_edt.setEnabled(false);
			rate_used_edt.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_used_nums.setEnabled(false);
			rate_used_nums.setTextColor(getResources().getColor(
					R.color.rate_txt_gray));
			rate_used_jiantou.setEnabled(false);
			rate_youhua_appointtime_rl.setEnabled(false);
			// A checked daily toggle is disabled outright, while an unchecked one only stops being
			// clickable.
			if (everyday_rate_tog.isChecked()) {
				everyday_rate_tog.setEnabled(false);
			} else {
				everyday_rate_tog.setClickable(false);
			}

		} else {
			btn_jiaoyan.setEnabled(true);
			btn_jiaoyan.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_m_edt.setEnabled(true);
			rate_m_edt.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_m_nums.setEnabled(true);
			rate_m_nums.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_m_jiantou.setEnabled(true);
			rate_jiesuan_edt.setEnabled(true);
			rate_jiesuan_edt.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_set_jiesuan_num.setEnabled(true);
			rate_set_jiesuan_num.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_jiesuan_jiantou.setEnabled(true);
			rate_used_waring_edt.setEnabled(true);
			rate_used_waring_edt.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_used_waring_nums.setEnabled(true);
			rate_used_waring_nums.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			day_waring_nums.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_used_waring_jiantou.setEnabled(true);
			rate_used_edt.setEnabled(true);
			rate_used_edt.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_used_nums.setEnabled(true);
			rate_used_nums.setTextColor(getResources().getColor(
					R.color.rate_txt_green));
			rate_used_jiantou.setEnabled(true);
			rate_youhua_appointtime_rl.setEnabled(true);
			if (everyday_rate_tog.isChecked()) {
				everyday_rate_tog.setEnabled(true);
			} else {
				everyday_rate_tog.setClickable(true);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Every click case runs inside one try, so an exception in any case is swallowed and the
		// click does nothing further.
		try {
			switch (v.getId()) {
			case R.id.rate_mon_nums:
			case R.id.rate_mon_jiantou:
				// Tapping a value's label or arrow focuses its edit box and toggles the keyboard,
				// so the whole row acts as an entry point.
				rate_m_edt.requestFocus();
				if (imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			case R.id.rate_flow_set_top_back_btn_rl:
				if (btn_jiaoyan.isClickable()) {
					finish();
				} else {
					Intent intent = new Intent(RateFlowSet.this,
							MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
				}

				break;
			case R.id.rate_flow_tog:
				// The switch state is saved first and then passed to the statistics object and
				// setEnable, so the next initpage restores the same state.
				Helper.WriteConfigBooleanData(RateFlowSet.this, "ISOPENSUPERSET",
						tog_btn.isChecked());
				AdsTrafficStatistics.singleTrafficStatistics().gprsManager(
						tog_btn.isChecked());
				setEnable(tog_btn.isChecked());
				MobclickAgent.onEvent(this,
						tog_btn.isChecked() ? "5001" : "5002");

				break;
			case R.id.rate_set_jiesuan_num:
			case R.id.rate_jiesuan_jiantou:
				rate_jiesuan_edt.requestFocus();
				if (imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				break;
			case R.id.rate_used_nums:
			case R.id.rate_used_jiantou:
				rate_used_edt.requestFocus();
				if (imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				break;
			case R.id.btn_jiaoyan:

				MobclickAgent.onEvent(this, "5003");
				// -1 means no SIM was found and 0 means an unknown carrier; both stop here with a
				// toast and no SMS.
				int simcard = getSimType(this);
				if (0 == simcard || -1 == simcard) {
					MobclickAgent.onEvent(this, "5013");
					AdsApplication.getInstance().showMsg("无SIM卡");
				} else {
					// The query SMS is sent before the button enters the in-progress state, and
					// polling starts last with the sender number matching the carrier type.
					sendmsm(this, simcard, createPendingIntent());
					btn_jiaoyan.setText("正在校验...");
					btn_jiaoyan.setClickable(false);
					AdsApplication.getInstance().showMsg("正在发送校验短信...");
					Helper.PrintLog("simcard = " + simcard);
					switch (simcard) {
					case 1:
						getSmsFromPhone("10086");
						break;
					case 2:
						getSmsFromPhone("10010");
						break;
					case 3:
						getSmsFromPhone("10001");
						break;

					default:
						MobclickAgent.onEvent(this, "5012");

						AdsApplication.getInstance().showMsg("校验失败");
						break;
					}
				}

				break;
			case R.id.everyday_rate_tog:
				// isChecked already holds the new state after the click, because ToggleButton
				// flips before calling onClick.
				boolean everydayflag = everyday_rate_tog.isChecked();

				MobclickAgent.onEvent(this, everydayflag ? "5004" : "5010");
				// With a positive threshold the daily amount is recomputed; otherwise
				// setMaxTrafficValue gets -1 and the row shows "0KB".
				if (waringTraffic > 0) {
					String day = AdsTrafficStatistics
							.singleTrafficStatistics().setMaxTrafficValue(
									everydayflag ? 1 : 0, waringTraffic);
					day_waring_nums.setText(Helper.bytes2kbDouble(Long
							.valueOf(day)));

				} else {
					AdsTrafficStatistics.singleTrafficStatistics()
							.setMaxTrafficValue(everydayflag ? 1 : 0, -1);
					day_waring_nums.setText("0KB");
				}
				// The threshold label and arrow respond to taps only while the daily toggle is on.
				rate_used_waring_nums.setClickable(everydayflag);
				rate_used_waring_jiantou.setClickable(everydayflag);
				day_waring_rl
						.setVisibility(everydayflag ? View.VISIBLE
								: View.GONE);
				day_waring_split
						.setVisibility(everydayflag ? View.VISIBLE
								: View.GONE);

				break;
			case R.id.rate_used_waring_nums:
			case R.id.rate_used_waring_jiantou:
				rate_used_waring_edt.requestFocus();
				if (imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				break;
			case R.id.rate_youhua_appointtime_rl:
				MobclickAgent.onEvent(this, "5005");
				startActivity(new Intent(RateFlowSet.this,
						OptimizeOnTimeActivity.class));// 流量优化的页面
				break;
			}
		} catch (Exception e) {
		}

	}

	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Clearing focus on each edit box fires its focus-loss listener, which commits
			// whatever the user typed.
			rate_m_edt.clearFocus();// 失去焦点
			rate_jiesuan_edt.clearFocus();
			rate_used_waring_edt.clearFocus();
			rate_used_edt.clearFocus();

		} catch (Exception e) {
		}

		return super.onTouchEvent(event);
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// Moving focus to the title bar before the screen is left makes any focused edit box
		// commit its value.
		changeFocus();
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		try {
			// Reloads the used amount each time the screen returns, replacing any uncommitted text
			// in the used field.
			usedTraffic = Helper.bytesToMb(Long
					.valueOf(AdsTrafficStatistics.singleTrafficStatistics()
							.getUsedTraffic()));
			rate_used_edt.setText(usedTraffic + "");
		} catch (Exception e) {
		}

	}

	//刷新通知栏
	final synchronized void refreshNotification() {
	   // The notification is shown when config "STATE" is "on", its default; the flag passed is
	   // false for any other value.
	   AdsNotification.showAdsNotification(RateFlowSet.this, Helper.ReadConfigStringData(RateFlowSet.this, "STATE",
				"on").equals("on"));
	}

	/**
	 * Polls the SMS inbox on a new thread for the newest message from the given sender. The result
	 * goes to smsHandler: an int[3] on success, or message 1 on timeout or when nothing could be
	 * parsed.
	 */
	public void getSmsFromPhone(final String number) {
		
		checkNum = 0;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 每3秒查询一次收件箱，直到读到短信或查询满100次退出循环
				while (true) {
					try {
						// The counter goes up before each 3 s sleep, and the timeout is checked
						// right after waking, so the 100th wake-up posts the timeout without
						// querying: 99 queries over about 300 s.
						checkNum++;
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					if (checkNum >= 100) {
						smsHandler.sendMessage(smsHandler.obtainMessage(1));
						return;
					}
					// The screen is gone: stop polling for it.
					if (isDestroyed()) {
						return;
					}
					// 连接 数据库;
					ContentResolver cr = getContentResolver();
					if (cr == null) {
						// 访问失败
						return;
					}

					String[] projection = new String[] { "body" };

					// Only messages from the carrier number dated within the last 60 s of this
					// poll match, so a reply that is already older than a minute when a poll runs
					// is not picked up.
					String where = " address = '" + number
							+ "' AND date >  "
							+ (System.currentTimeMillis() - 60 * 1000);

					Cursor cur = cr
							.query(SMS_INBOX, projection, where, null, "date desc");
					// A null cursor does not end the thread; the loop just waits for the next
					// poll.
					if (null == cur) {
						continue;
					}

					// The loop ends at the first message found. If all three parsed values are 0,
					// the failure is posted like a timeout, so the check button comes back.
					if (cur.moveToFirst()) {

						// With "date desc" ordering, only the newest matching message is parsed.
						String body = cur.getString(cur.getColumnIndex("body"));
						Helper.PrintLog("body = " + body);
						int[] arr = getFlowDetail(body);
						if (arr[0] != 0 || arr[1] != 0 || arr[2] != 0) {
							Message msg = smsHandler.obtainMessage();
							msg.obj = arr;
							smsHandler.sendMessage(msg);
						} else {
							smsHandler.sendMessage(smsHandler.obtainMessage(1));
						}

						cur.close();
						break;

					}
					// An empty result closes the cursor and polls again after the next sleep.
					cur.close();
				}
			}
		}).start();

	}

	@Override
	public void updateEnabled(boolean enabled) {

		// Turning the feature off in Setting closes this screen; turning it on is ignored here.
		if (!enabled) {
			finish();
		}

	}

	public static void sendmsm(Context context, int simcard, PendingIntent pi) {
		// Marks that a check has been run; this happens for every carrier type, including the
		// default branch.
		Helper.WriteConfigBooleanData(context, "ISFIRSTOPENRATE", false);
		switch (simcard) {
		case 1:// 中国移动
			// For carrier type 1, the query text depends on the saved "simLocationIsShanghai"
			// value: 1 selects one text, and any other value, including the -1 default, selects
			// the other.
			int isShanghai_CMCC = Helper.ReadConfigIntData(
					context.getApplicationContext(), "simLocationIsShanghai", -1);

			if (1 == isShanghai_CMCC) {
				Helper.sendSMS("10086", "1091", pi);
			} else {

				Helper.sendSMS("10086", "CXLL", pi);

			}

			break;
		case 3:// 中国电信
			Helper.sendSMS("10001", "108", pi);
			break;
		case 2:// 中国联通
			Helper.sendSMS("10010", "CXLL", pi);
			break;
		default:
			// Types other than 1 to 3 send nothing and only show a failure toast.
			AdsApplication.getInstance().showMsg("自动校验流量失败！");
			break;
		}

	}

	/**
	 * type==0 表示总流量 type==1表示剩余流量 type==2表示 已使用流量
	 */
	private static String[] getRule(int type) {
		// Fixed size of 10, of which type 0 fills 5 slots, type 1 fills 4 and type 2 fills 3;
		// getRatenum moves through the slots by index until a sum of at least 1 is found or the
		// index reaches 10.
		String[] sta_regular_item = new String[10];
		switch (type) {
		case 0:// 总流量
			sta_regular_item[0] = "共";
			sta_regular_item[1] = "套餐赠送流量";
			sta_regular_item[2] = "套餐数据流量共有";
			sta_regular_item[3] = "国内流量含";
			sta_regular_item[4] = "国内流量";
			break;
		case 1:// 剩余流量
			sta_regular_item[0] = "剩余";
			sta_regular_item[1] = "剩余流量";
			sta_regular_item[2] = "剩余赠送流量";
			sta_regular_item[3] = "剩余流量还有";
			break;
		case 2:// 已使用流量
			sta_regular_item[0] = "已使用";
			sta_regular_item[1] = "已用";
			sta_regular_item[2] = "已使用移动数据流量";
			break;

		default:
			break;
		}
		return sta_regular_item;
	}

	/**
	 * type==0 表示总流量 type==1表示剩余流量 type==2表示 已使用流量
	 */
	private static double getRatenum(int keywordIndex, String body, int type) {
		// Sums every number, followed by "M", that comes after the keyword at keywordIndex. If the
		// sum is below 1, the next keyword is tried by recursion, and 0.0 is returned once the
		// index reaches the array length. Otherwise the sum is rounded half up to a whole number.
		double rate = 0.0;
		String lastValue = "";
		String[] sta_regular_item = getRule(type);
		if (keywordIndex < sta_regular_item.length) {
			String keyWord = sta_regular_item[keywordIndex];
			// The keyword may be followed by an ASCII or full-width colon, then an integer or
			// decimal, then M; e.g. "共:500.5M" yields "500.5".
			String regex = keyWord + "[:：]?(\\d+(?:\\.\\d+)?)M";
			Matcher matcher = Pattern.compile(regex).matcher(body);
			while (matcher.find()) {
				String value = matcher.group(1);
				// For remaining and used amounts, a value equal to the previous one added is
				// skipped, e.g. 100, 100 and 50 sum to 150. Totals add every match, e.g. 100, 100
				// and 50 give 250.
				if (1 == type || 2 == type) {// 剩余流量 和 已使用流量：与上一个值相同则不累加
					if (!lastValue.equals(value)) {
						rate = rate + Double.parseDouble(value);
						lastValue = value;
					}
				} else if (type == 0) {// 总流量

					rate = rate + Double.parseDouble(value);
					lastValue = value;

				}

			}
			// A sum of at least 1 ends the search, e.g. 499.6 rounds up to 500 and 0.4 falls
			// through to the next keyword.
			if (rate < 1) {// 取下一组正则规则
				return getRatenum(keywordIndex + 1, body, type);
			} else {
				return new BigDecimal(rate).setScale(0,
						BigDecimal.ROUND_HALF_UP).doubleValue();
			}
		}
		return rate;
	}

	/**
	 * @param str
	 *            短信内容
	 * @return int[3] int[0] 表示总流量 int[1]表示剩余流量 int[2]表示 已使用流量
	 */
	public static final int[] getFlowDetail(String str) {
		// Tries each pattern in SmsRegulars in order and uses only the first one that finds a
		// match, mapping its groups by their count. Each group is rounded half up on its own, e.g.
		// 10.5 becomes 11. If no pattern matches, the keyword search in getRatenum fills all three
		// values. The result is always total, remaining, used.
		int[] s = new int[3];
		boolean flag = false;
		for (int i = 0; i < SmsRegulars.regulars.length; i++) {

			Matcher matcher = Pattern.compile(SmsRegulars.regulars[i]).matcher(str);
			if (matcher.find()) {
				// Two groups mean used then remaining; the total is left 0 for the handler to
				// rebuild as remaining plus used.
				if (matcher.groupCount() == 2) {
					s[0] = 0;
					s[1] = (int) new BigDecimal(matcher.group(2)).setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
					s[2] = (int) new BigDecimal(matcher.group(1)).setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
				} else if (matcher.groupCount() == 3) {
					s[0] = (int) new BigDecimal(matcher.group(1)).setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
					s[1] = (int) new BigDecimal(matcher.group(3)).setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
					s[2] = (int) new BigDecimal(matcher.group(2)).setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
				} else if (matcher.groupCount() == 4) {
					s[0] = (int) new BigDecimal(matcher.group(1)).setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue()
							+ (int) new BigDecimal(matcher.group(3)).setScale(0,
									BigDecimal.ROUND_HALF_UP).doubleValue();
					s[1] = 0;
					s[2] = (int) new BigDecimal(matcher.group(2)).setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue()
							+ (int) new BigDecimal(matcher.group(4)).setScale(0,
									BigDecimal.ROUND_HALF_UP).doubleValue();
				} else if (matcher.groupCount() == 6) {
					s[0] = (int) new BigDecimal(matcher.group(1)).setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue()
							+ (int) new BigDecimal(matcher.group(4)).setScale(0,
									BigDecimal.ROUND_HALF_UP).doubleValue();
					s[1] = (int) new BigDecimal(matcher.group(3)).setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue()
							+ (int) new BigDecimal(matcher.group(6)).setScale(0,
									BigDecimal.ROUND_HALF_UP).doubleValue();
					s[2] = s[0] - s[1];
				}
				Helper.PrintLog("i = " + i + "总流量 = " + s[0] + " 还剩余 = " + s[1]
						+ " 已使用 = " + s[2]);
				// Any other group count leaves all three values at 0 while still skipping the
				// fallback below, so the poller posts message 1 for it.
				flag = true;
				break;
			}
		}
		// 如果在 正则匹配里没找到
		if (!flag) {
			// 根据M 前面的关键字查找
			s[0] = (int) getRatenum(0, str, 0);
			s[1] = (int) getRatenum(0, str, 1);
			s[2] = (int) getRatenum(0, str, 2);
		}
		return s;
	}

	/**
	 * 1 中国移动
	 * 2 中国联通
	 * 3 中国电信
	 * 0 未知的sim卡
	 * -1 未检测到sim卡
	 */
	public static int getSimType(Context context) {
		// Compares the SIM operator code from TelephonyManager with fixed code lists: a match
		// returns 1, 2 or 3, any other string, including an empty one, returns 0, and a null
		// manager or operator returns -1.
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			String ProvidersName = tm.getSimOperator();
			if (ProvidersName != null) {
				if (ProvidersName.equals("46000") || ProvidersName.equals("46002")
						|| ProvidersName.equals("46007")) {
					return 1;// 中国移动
				} else if (ProvidersName.equals("46001")) {
					return 2;// 中国联通
				} else if (ProvidersName.equals("46003") || ProvidersName.equals("46011")) {
					return 3;// 中国电信
				}
				return 0;// 未知的sim卡
			}
		}
		return -1;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Moves focus off the edit boxes first, so a touch on the scroll view commits pending
		// edits, and then hands the touch on as a click on that view.
		changeFocus();
		return v.performClick();
	}

	private void changeFocus() {
		// The title bar must be focusable in touch mode, or requestFocus would fail and the edit
		// box would keep focus without committing.
		rate_flow_set_titlebar.setFocusable(true);
		rate_flow_set_titlebar.setFocusableInTouchMode(true);
		rate_flow_set_titlebar.requestFocus();
	}
}
