/*
 * Screen where the user types or picks a mobile number, sees the data packages offered for it, and
 * starts payment for one. A text watcher groups the digits as 3-4-4, and once 11 digits are
 * present it calls checkPhoneNum. Its success leads to requestPackagesInfo, which either queries
 * packages at once or first gets a token through checkToken and getToken. The asynchronous
 * callbacks share requestState, tokenIsOk and mPhoneNumber, and a token callback runs the waiting
 * package query only while requestState is REQUEST_PREPARE. parsePackagesInfo fills the slow and
 * fast lists that the radio buttons switch between, and generateOrderInfo builds two signed orders
 * for the pay screen.
 */
package com.syrarex;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.JSONUtils;

import com.adapter.AutoCompleteTextAdapter;
import com.adapter.RechargeAdapter;
import com.alipay.RSACoder;
import com.baidu.mobstat.StatService;
import com.entity.PackageInfo;
import com.entity.RecentInfo;
import com.entity.RechargeHistoryDBHelper;
import com.extdata.AdsApplication;
import com.extdata.Helper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.utils.ViewParamsUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class FlowRechargeActivity extends Activity implements
		Handler.Callback, View.OnClickListener {

	/**
	 * Gson target for the package_available response; field names must match the JSON keys, so
	 * renaming a field silently leaves it at its default.
	 */
	class FlowPackageInfo {
		String isp_id = "";
		String isp_name = "";
		String location = "";

		Packages packages = new Packages();

		class Packages {
			/**
			 * The two package groups shown under the fast and slow radio buttons;
			 * parsePackagesInfo copies id, salePrice, size and tip from each entry into
			 * PackageInfo objects.
			 */
			List<Package> fast = new ArrayList<FlowRechargeActivity.FlowPackageInfo.Packages.Package>();
			List<Package> slow = new ArrayList<FlowRechargeActivity.FlowPackageInfo.Packages.Package>();

			class Package {
				String id = "";
				String name = "";
				String salePrice = "";
				String showPrice = "";
				String size = "";
				String tip = "";
			}
		}
	}

	ImageView ending_month;

	/** 标题栏 **/
	private RelativeLayout title_bar_rl = null;

	private RelativeLayout order_history_rl = null;

	private RelativeLayout btn_phone_book_rl = null;

	/** 套餐tab **/
	private LinearLayout recharge_ll = null;

	/**
	 * Values of requestState; it starts at -1, meaning no package query has been asked for yet, so
	 * token callbacks that arrive in that state only set tokenIsOk.
	 */
	private static final int REQUEST_PREPARE = 0;
	private static final int REQUEST_RUN = 1;
	private static final int REQUEST_COMPLETE = 2;

	/**
	 * Dialing prefixes stripped by clearPhoneNumber from numbers longer than 11 characters; the
	 * first match in array order wins and only one is removed.
	 */
	private static final String[] prefixStr = { "12580", "17951", "12593",
			"17911", "17909", "17969" }; // 号码前缀

	private LinearLayout.LayoutParams titlebar_params = null;
	private LinearLayout.LayoutParams ll_params = null;
	private RelativeLayout.LayoutParams rl_params = null;

	/** 订单记录按钮 **/
	private ImageView btn_order_history = null;

	/** 通讯录按钮 **/
	private ImageView btn_phone_book = null;

	/** 新订单提示 **/
	private ImageView new_point = null;

	private ImageView load_bg = null;
	private ImageView loading_progress = null;
	/** 输入手机号码 **/
	private AutoCompleteTextView phone_num_edit = null;

	private TextView locale_tx = null;
	private TextView recharge_tip = null;

	TextView problem = null;
	TextView commissioner_qq = null;

	private RadioButton rbtn_slow = null;
	private RadioButton rbtn_fast = null;

	/** 套餐列表 **/
	private ListView package_list = null;

	private RechargeAdapter mAdapter = null;

	private List<PackageInfo> fast_list_package = new ArrayList<PackageInfo>();
	private List<PackageInfo> slow_list_package = new ArrayList<PackageInfo>();

	private View divider_up = null;

	private View divider_down = null;

	private View divider_down1 = null;

	private View divider_down2 = null;

	/**
	 * True from onCreate until the first onWindowFocusChanged, so the title bar is resized once,
	 * after the window exists and the status bar height can be read.
	 */
	private boolean isCreate = false;

	/**
	 * Separator the text watcher inserts between digit groups; every reader of the field strips
	 * plain spaces, so changing it would also need those replace calls changed.
	 */
	String splitCharacter = " ";

	private InputMethodManager imm = null;

	/**
	 * isFirst makes the watcher ignore the nested onTextChanged caused by its own setText. mAfter
	 * and beforeChangeLen hold the inserted count and old length from the user's edit, for cursor
	 * placement.
	 */
	boolean isFirst = true;
	int mAfter = 0;
	int beforeChangeLen = 0;

	private HttpUtils httpUtils = new HttpUtils();
	private Handler mHandler = null;

	// 历史联系人
	ArrayList<RecentInfo> mOriginalValues = new ArrayList<RecentInfo>();

	/**
	 * Auto-complete adapter over mOriginalValues; it is refreshed through updateData whenever the
	 * list is cleared or a number is added.
	 */
	AutoCompleteTextAdapter autoAdapter = null;

	/**
	 * Number last confirmed by checkPhoneNum or read back in parsePackagesInfo, without spaces;
	 * token callbacks and order building use it instead of the field text.
	 */
	String mPhoneNumber = "";
	/**
	 * Location text joined with the operator name, as shown in locale_tx; it is stored with the
	 * number in the recent table after payment.
	 */
	private String mLocalString = "";
	private ObjectAnimator objectAnimator = null;

	/**
	 * Set only by a successful token check or fetch and never reset here, so after one success
	 * every later query goes straight to httpRequestPackagesInfo.
	 */
	boolean tokenIsOk = false;
	int requestState = -1; // 标示请求状态

	private Bitmap ending_month_pic = null; // 月结日图片

	LinearLayout flow_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flow_recharge_activity);
		PushAgent.getInstance(getApplicationContext()).onAppStart();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// An expiry of 0 keeps the library's HTTP cache from serving an old answer for the same
		// GET URL, so each lookup goes to the network.
		httpUtils.configDefaultHttpCacheExpiry(0); // HttpCache Time

		isCreate = true;
		Helper.initSystemBar(this);

		MobclickAgent.onEvent(this, "8001");
		initViews();
		// The handler is created after initViews, because handleMessage only touches views that
		// initViews has looked up.
		if (null == mHandler) {
			mHandler = new Handler(this);
		}

		// Token check at start-up; with requestState still -1, success only sets tokenIsOk, so a
		// later number entry can query packages without waiting.
		checkToken();
	}

	private void initViews() {

		findViewById(R.id.top_back_btn).setLayoutParams(
				ViewParamsUtils.getBtnParams(this));
		title_bar_rl = (RelativeLayout) findViewById(R.id.top_back_btn_rl);
		title_bar_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		title_bar_rl.setOnClickListener(this);

		order_history_rl = (RelativeLayout) findViewById(R.id.order_history_rl);
		rl_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(150, this), LayoutParams.MATCH_PARENT);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		order_history_rl.setLayoutParams(rl_params);
		order_history_rl.setOnClickListener(this);

		btn_order_history = (ImageView) findViewById(R.id.order_history);
		rl_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(38, this), Helper.getdpbypx(44, this));
		rl_params.rightMargin = Helper.getdpbypx(33, this);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
		btn_order_history.setLayoutParams(rl_params);

		divider_up = findViewById(R.id.divider_up);
		divider_down = findViewById(R.id.divider_down);
		ll_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(1, this));
		ll_params.leftMargin = Helper.getdpbypx(21, this);
		ll_params.rightMargin = Helper.getdpbypx(21, this);
		ll_params.topMargin = Helper.getdpbypx(29, this);
		divider_up.setLayoutParams(ll_params);

		ll_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(1, this));
		ll_params.leftMargin = Helper.getdpbypx(21, this);
		ll_params.rightMargin = Helper.getdpbypx(21, this);
		divider_down.setLayoutParams(ll_params);

		phone_num_edit = (AutoCompleteTextView) findViewById(R.id.phone_num_auto_tv);
		ll_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, this));
		phone_num_edit.setLayoutParams(ll_params);
		phone_num_edit.setPadding(Helper.getdpbypx(48, this), 0, 0, 0);
		phone_num_edit.setTextSize(16);
		// The watcher is attached before the SIM number is filled in below, so that prefill is
		// formatted and checked like typed input.
		phoneNumberFormat(phone_num_edit);

		btn_phone_book_rl = (RelativeLayout) findViewById(R.id.btn_phone_book_rl);
		rl_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(120, this), Helper.getdpbypx(100, this));
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
		btn_phone_book_rl.setLayoutParams(rl_params);
		btn_phone_book_rl.setOnClickListener(this);

		btn_phone_book = (ImageView) findViewById(R.id.btn_phone_book);
		rl_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(47, this), Helper.getdpbypx(45, this));
		rl_params.rightMargin = Helper.getdpbypx(48, this);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
		btn_phone_book.setLayoutParams(rl_params);

		locale_tx = (TextView) findViewById(R.id.locale);
		rl_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, Helper.getdpbypx(48, this));
		rl_params.leftMargin = Helper.getdpbypx(350, this);
		rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
		locale_tx.setLayoutParams(rl_params);

		ll_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(106, this));
		recharge_ll = (LinearLayout) findViewById(R.id.recharge_rl);
		recharge_ll.setLayoutParams(ll_params);

		rbtn_slow = (RadioButton) findViewById(R.id.imgbtn_slow);
		ll_params = new LinearLayout.LayoutParams(
				Helper.getdpbypx(131, this), Helper.getdpbypx(64, this));
		ll_params.leftMargin = Helper.getdpbypx(48, this);
		rbtn_slow.setLayoutParams(ll_params);
		rbtn_slow.setOnClickListener(this);

		rbtn_fast = (RadioButton) findViewById(R.id.imgbtn_fast);
		ll_params = new LinearLayout.LayoutParams(
				Helper.getdpbypx(131, this), Helper.getdpbypx(64, this));
		ll_params.leftMargin = Helper.getdpbypx(52, this);
		rbtn_fast.setLayoutParams(ll_params);
		rbtn_fast.setOnClickListener(this);

		recharge_tip = (TextView) findViewById(R.id.recharge_tip);
		ll_params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll_params.leftMargin = Helper.getdpbypx(48, this);
		recharge_tip.setTextSize(12);
		recharge_tip.setLayoutParams(ll_params);

		ll_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(1, this));
		ll_params.leftMargin = Helper.getdpbypx(21, this);
		ll_params.rightMargin = Helper.getdpbypx(21, this);

		divider_down1 = findViewById(R.id.divider_down1);
		divider_down1.setLayoutParams(ll_params);

		divider_down2 = findViewById(R.id.divider_down2);
		divider_down2.setLayoutParams(ll_params);

		problem = (TextView) findViewById(R.id.problem);
		rl_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		problem.setLayoutParams(rl_params);
		problem.setOnClickListener(this);
		problem.setPadding(Helper.getdpbypx(10, this),
				Helper.getdpbypx(16, this), Helper.getdpbypx(48, this),
				Helper.getdpbypx(30, this));

		commissioner_qq = (TextView) findViewById(R.id.commissioner_qq);
		rl_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		commissioner_qq.setLayoutParams(rl_params);
		commissioner_qq.setPadding(Helper.getdpbypx(48, this),
				Helper.getdpbypx(16, this), Helper.getdpbypx(10, this),
				Helper.getdpbypx(30, this));
		commissioner_qq.setOnClickListener(this);

		package_list = (ListView) findViewById(R.id.package_list);
		ll_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ll_params.leftMargin = Helper.getdpbypx(21, this);
		ll_params.rightMargin = Helper.getdpbypx(21, this);
		package_list.setLayoutParams(ll_params);

		new_point = (ImageView) findViewById(R.id.new_point);
		rl_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(13, this), Helper.getdpbypx(13, this));
		rl_params.addRule(RelativeLayout.LEFT_OF, R.id.order_history);
		rl_params.addRule(RelativeLayout.ALIGN_TOP, R.id.order_history);
		rl_params.topMargin = Helper.getdpbypx(3, this);
		new_point.setLayoutParams(rl_params);
		// The red dot is shown when a flag in the stored configuration is set; onResume re-reads
		// it, and the order history click clears it.
		if (Helper.ReadConfigBooleanData(this, "order_new_flag_need_show",
				false)) {
			new_point.setVisibility(View.VISIBLE);
		}

		load_bg = (ImageView) findViewById(R.id.load_bg);
		loading_progress = (ImageView) findViewById(R.id.loading_progress);
		rl_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(100, this), Helper.getdpbypx(100, this));
		rl_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		load_bg.setLayoutParams(rl_params);
		loading_progress.setLayoutParams(rl_params);

		ending_month = (ImageView) findViewById(R.id.flow_recharge_activity_endingmonth);
		ending_month_pic = Helper.readBitMap(this, R.drawable.endingmonth_pic);
		ending_month.setImageBitmap(ending_month_pic);
		ending_month.setVisibility(View.GONE);

		flow_content = (LinearLayout) findViewById(R.id.flow_recharge_content);
		flow_content.setVisibility(View.VISIBLE);

		// Package list, tip, dividers and both radio buttons start hidden, and the loading overlay
		// starts off, until a number has been checked and parsed.
		setEnable(false);
		showLoadingProgress(false);

		/*
		 * 只在SIM卡上有号码的时候才获取
		 */

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// If the SIM reports its own number, it is cleaned and set as text. The watcher then
		// formats it, e.g. 13812345678 becomes 138 1234 5678, and starts checkPhoneNum.
		String line1Number = tm.getLine1Number();
		if (line1Number != null && !line1Number.isEmpty()) {
			String phoneNumber = clearPhoneNumber(line1Number);
			phone_num_edit.setText(phoneNumber);
		}

		// 初始化历史联系人
		initRecentList();
		autoAdapter = new AutoCompleteTextAdapter(FlowRechargeActivity.this,
				mOriginalValues, 5);
		// A threshold of 0 lets the drop-down open without any typed characters.
		phone_num_edit.setThreshold(0);
		phone_num_edit.setAdapter(autoAdapter);

		// 点击最底部的"清空历史记录"逻辑
		phone_num_edit
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The last row of the drop-down is handled as the clear-history row: a
						// click on it deletes from the Recent table with no condition and empties
						// the cached list.
						if (autoAdapter.getCount() == (position + 1)) {
							RechargeHistoryDBHelper
									.getInstance(FlowRechargeActivity.this)
									.delete("Recent", null);
							RechargeHistoryDBHelper.destoryInstance();
							mOriginalValues.clear();
							autoAdapter.updateData(mOriginalValues);
						}

					}
				});
	}

	/**
	 * While loading, the number field and contacts button are disabled, so no new check can start
	 * during a request. Passing false hides the overlay and cancels the most recently created
	 * animator.
	 */
	final void showLoadingProgress(boolean enable) {

		phone_num_edit.setEnabled(!enable);
		btn_phone_book_rl.setEnabled(!enable);

		if (enable) {
			// One full turn every 2000 ms, with linear speed and endless repeats, until cancel is
			// called from the false branch.
			objectAnimator = ObjectAnimator
					.ofFloat(loading_progress, "rotation", new float[] { 0,
							360 }).setDuration(2000);
			objectAnimator.setInterpolator(new LinearInterpolator());
			objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			objectAnimator.start();

			load_bg.setVisibility(View.VISIBLE);
			loading_progress.setVisibility(View.VISIBLE);
		} else {
			load_bg.setVisibility(View.GONE);
			loading_progress.setVisibility(View.GONE);

			if (objectAnimator != null) {
				objectAnimator.cancel();
			}
		}
	}

	/**
	 * Loads the RECENT table into mOriginalValues once at start-up; later inserts in
	 * updateRecentTable append to the same list, so it is not re-read.
	 */
	private void initRecentList() {

		List<String[]> m_temp_recent = RechargeHistoryDBHelper.getInstance(this)
				.exeScalars(3, "select * from RECENT");

		if (m_temp_recent != null && m_temp_recent.size() > 0) {
			for (int i = 0; i < m_temp_recent.size(); i++) {
				RecentInfo m_temp_info = new RecentInfo();
				// Each row array is read by position: index 0 is the phone number, 1 the name, 2
				// the location, so the table's column order must stay the same.
				m_temp_info.setPhoneNum(m_temp_recent.get(i)[0]);
				m_temp_info.setName(m_temp_recent.get(i)[1]);
				m_temp_info.setLocation(m_temp_recent.get(i)[2]);

				mOriginalValues.add(m_temp_info);
			}
		}

		// The helper instance is released after each use here and in updateRecentTable and the
		// clear-history click; getInstance creates it again on demand.
		RechargeHistoryDBHelper.destoryInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// 判断flag决定是否显示小红点
		if (Helper.ReadConfigBooleanData(this, "order_new_flag_need_show",
				false)) {
			// The flag may be turned off by the order history click while this screen is in the
			// background, so the dot is updated on every resume.
			new_point.setVisibility(View.VISIBLE);
		} else {
			new_point.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RESULT_OK is handled as a contact pick. The pay screen is started with request code
		// 5000, but the next branch tests the result code, so the number is saved only when the
		// pay screen returns 5000 as its result.
		if (resultCode == Activity.RESULT_OK) {
			Uri fromContacts = data.getData();
			onGetPhoneNumFromContactsSucc(fromContacts);
		} else if (resultCode == 5000) {
			updateRecentTable(phone_num_edit.getText().toString(), mLocalString);
		}
		// Puts the cursor after the last character, since the contacts click moved it to the
		// start.
		phone_num_edit.setSelection(phone_num_edit.getText().length());
	}

	/**
	 * The picked contact URI yields the contact _ID, and that ID selects the first matching row in
	 * the phone table. If nothing is found the number stays empty, and setting it as text clears
	 * the field.
	 */
	private void onGetPhoneNumFromContactsSucc(Uri contactData) {

		String strPhoneNumber = "";

		ContentResolver cr = getContentResolver();

		if (cr != null && contactData != null) {

			Cursor cur = cr.query(contactData, null, null, null, null);

			if (cur != null && cur.moveToFirst()) {
				String id = cur
						.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

				// Only the first phone row is used, so for a contact with several numbers the
				// number chosen depends on the order the provider returns.
				Cursor pCur = cr.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = " + id, null, null);

				if (pCur != null && pCur.moveToFirst()) {
					strPhoneNumber = pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
				if (pCur != null)
					pCur.close();
			}
			if (cur != null)
				cur.close();
		}

		// The package area is hidden before setText, because the watcher shows it again only after
		// the new number is checked and parsed.
		strPhoneNumber = clearPhoneNumber(strPhoneNumber);
		setEnable(false);
		phone_num_edit.setText(strPhoneNumber);
	}

	/**
	 * Strings of length 11 or less are returned unchanged. Longer strings lose +, - and spaces,
	 * then a leading 86 or 0086, then at most one dial prefix. Example: "+86 138-1234-5678"
	 * becomes 8613812345678, then 13812345678.
	 */
	private String clearPhoneNumber(String strPhoneNumber) {

		if (strPhoneNumber.length() != 11) {
			// 不是11位则做特殊处理，去除+、-、 等特殊字符
			if (strPhoneNumber.length() > 11) {

				// 去除+、-、 等特殊字符
				strPhoneNumber = strPhoneNumber.replace("+", "")
						.replace("-", "").replace(" ", "");

				// 去除+、-、 等特殊字符后判断如果开头为86
				if (strPhoneNumber.startsWith("86")) {
					// The 86 check runs first, so a string starting 0086 is not affected by it and
					// falls through to the 0086 check.
					strPhoneNumber = strPhoneNumber.substring(2,
							strPhoneNumber.length());
				}
				if (strPhoneNumber.startsWith("0086")) {
					strPhoneNumber = strPhoneNumber.substring(4,
							strPhoneNumber.length());
				}

				// 判断号码是否以特殊前缀
				for (int i = 0; i < prefixStr.length; i++) {
					if (strPhoneNumber.startsWith(prefixStr[i])) {
						strPhoneNumber = strPhoneNumber.substring(
								prefixStr[i].length(), strPhoneNumber.length());
						break;
					}
				}
			}
		}

		return strPhoneNumber;
	}

	/**
	 * Returns the display name of the first contact whose stored number equals phoneNumber
	 * exactly, or an empty string when none matches.
	 */
	private String getNameByNumber(String phoneNumber) {

		String contact_name = "";

		String[] projection = {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };

		// The number is passed as a selection argument, so it is matched literally, and
		// differently spaced or dashed spellings of the same number do not match.
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection, ContactsContract.CommonDataKinds.Phone.NUMBER
						+ " = ?", new String[] { phoneNumber }, null);

		if (cursor != null && cursor.moveToFirst()) {
			contact_name = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}
		if (cursor != null)
			cursor.close();

		return contact_name;
	}

	/**
	 * Splits an 11-digit number into 3, 4 and 4 digits joined by split, e.g. 13812345678 with "-"
	 * becomes 138-1234-5678. Shorter input stops at the first substring that runs out of range, so
	 * 12345 gives "123-".
	 */
	private String formatPhoneNumber(String phone, String split) {

		StringBuilder sBuilder = new StringBuilder();

		try {
			sBuilder.append(phone.substring(0, 3));
			sBuilder.append(split);
			sBuilder.append(phone.substring(3, 7));
			sBuilder.append(split);
			sBuilder.append(phone.substring(7, 11));
		} catch (IndexOutOfBoundsException e) {
		}

		return sBuilder.toString();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the end-of-month picture decoded in initViews; the ImageView must not draw it
		// after this.
		if (null != ending_month_pic)
			ending_month_pic.recycle();
		System.gc();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Runs once per creation: the title bar gets a 110 height and a top margin equal to the
		// status bar height.
		if (isCreate) {
			title_bar_rl = (RelativeLayout) findViewById(R.id.titlebar);
			titlebar_params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, this));
			titlebar_params.topMargin = Helper.getStatusBarHeight(this);
			title_bar_rl.setLayoutParams(titlebar_params);

			isCreate = false;
		}
	}

	@Override
	public void onClick(View v) {
		Intent mIntent;
		switch (v.getId()) {
		case R.id.problem:
			mIntent = new Intent(this, AdsHelpActivity.class);
			startActivity(mIntent);
			break;

		case R.id.commissioner_qq:
			mIntent = new Intent(this, AdsHelpActivity.class);
			mIntent.putExtra("vpnpath", "http://m.service.example/help/faqkf.html");
			startActivity(mIntent);
			break;

		case R.id.top_back_btn_rl:
			finish();
			break;

		case R.id.order_history_rl:
			MobclickAgent.onEvent(FlowRechargeActivity.this, "8007");
			mIntent = new Intent();
			mIntent.putExtra("month_have", "Flow_true");
			mIntent.setClass(this, OrderDetail.class);
			// The history screen is opened with an extra that marks this flow, and the new-order
			// flag is then cleared so onResume hides the dot.
			startActivity(mIntent);
			/** 关闭新标识 **/
			Helper.WriteConfigBooleanData(this, "order_new_flag_need_show",
					false);
			break;

		case R.id.btn_phone_book_rl: // 通讯录
			MobclickAgent.onEvent(FlowRechargeActivity.this, "8002");
			// The cursor is moved to the start before the contacts picker opens; onActivityResult
			// moves it back to the end.
			phone_num_edit.setSelection(0);
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 0);
			break;

		case R.id.imgbtn_slow:
			// The radio buttons only swap which list the shared adapter shows; both lists come
			// from the last parsePackagesInfo call.
			if (null != mAdapter)
				mAdapter.updateData(slow_list_package, true);
			recharge_tip.setText(R.string.slow_tip);
			break;

		case R.id.imgbtn_fast:
			if (null != mAdapter)
				mAdapter.updateData(fast_list_package, true);
			recharge_tip.setText(R.string.fast_tip);
			break;
		}
	}

	private void phoneNumberFormat(final AutoCompleteTextView view) {
		view.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// If the whole text equals the clear_phone string, it is replaced by the last
				// confirmed number, so that string never stays in the field.
				if (s.toString().equals(
						getString(R.string.clear_phone))) {
					view.setText(mPhoneNumber);
				} else {
					// The first call formats the text; the setText below runs this method again,
					// and that nested call flips isFirst back to true and returns, so each edit is
					// formatted only once.
					if (isFirst) {
						isFirst = false;
					} else {
						isFirst = true;
						return;
					}

					String phoneNumber = "";
					// Works on the digits only. Example: "1381234" (7) gives "138 1234";
					// "13812345678" (11) gives "138 1234 5678". With 3 or fewer digits no space is
					// added.
					String temp = s.toString().replace(" ", "");
					int tempLen = temp.length();
					String firstStr = "", enterStr = "";
					int firstStrLen = 0;
					if (3 < tempLen) {
						firstStr = temp.subSequence(0, 3).toString();
						firstStrLen = 3;
						phoneNumber += firstStr + splitCharacter;
					}

					if (7 < tempLen) {
						enterStr = temp
								.subSequence(firstStrLen, firstStrLen + 4)
								.toString();
						phoneNumber += enterStr + splitCharacter;
						firstStrLen += 4;
					}

					phoneNumber += temp.subSequence(firstStrLen, tempLen)
							.toString();

					view.setText(phoneNumber);

					// On insert (mAfter > 0) the cursor moves by the change in length. Typing "5"
					// at the end of "138 1234": start 8, old length 8, new length 10, so the
					// cursor lands at 8 + 10 - 8 = 10.
					if (mAfter > 0) {
						int cursorPosStart = start;
						// When inserting in the middle at a space position (3 or 8), the cursor is
						// moved one place further so it stays after the inserted space.
						if (cursorPosStart != beforeChangeLen) {
							if (cursorPosStart == 3 || cursorPosStart == 8) {
								cursorPosStart += 1;
							}
						}

						int selectionPos = cursorPosStart + phoneNumber.length()
								- beforeChangeLen;
						if (selectionPos >= 0
								&& selectionPos <= view.getText().length())
							view.setSelection(selectionPos);
					} else {
						// On delete, a cursor at a space position goes to the end; at 4 or 9 it
						// steps back over the space so the next delete removes a digit.
						if (3 == start || 8 == start)
							view.setSelection(phoneNumber.length());
						else if (4 == start || 9 == start)
							view.setSelection(start - 1);
						else
							view.setSelection(start);
					}

					// A length of 13 means exactly 11 digits plus two spaces; any other length
					// hides the package area, so a partial or longer number never shows old
					// packages.
					if (phoneNumber.length() == 13) {
						if (Helper.isLegalPhoneNum(temp))
							checkPhoneNum(temp);
						else
							AdsApplication.getInstance().showMsg(
									getString(R.string.phone_num_format_tip));
					} else {
						setEnable(false);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (isFirst) {
					mAfter = after;
					beforeChangeLen = s.length();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Shows the loading overlay and asks the service to look up the number. On success it records
	 * mPhoneNumber and hands over to requestPackagesInfo, which leaves the overlay up until the
	 * package request ends.
	 */
	final void checkPhoneNum(final String phone) {
		showLoadingProgress(true);

		httpUtils.send(HttpRequest.HttpMethod.GET,
				"https://flow.service.example/v1/wherephone?phone=" + phone,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Helper.PrintLog(msg);
						showLoadingProgress(false);
						AdsApplication.getInstance().showMsg(
								"网络错误，请检查网络后重试");
					}

					@Override
					public void onSuccess(ResponseInfo<String> rsp) {
						// When Helper.realSuccess rejects the answer, the overlay is hidden
						// without any message, and the package area stays hidden.
						if (Helper.realSuccess(rsp.result)) {
							mPhoneNumber = phone;
							requestPackagesInfo(mPhoneNumber);
						} else {
							showLoadingProgress(false);
						}
					}
				});
	}

	final void requestPackagesInfo(String phoneNumber) {

		// While an earlier query still waits for a token, only the token check is repeated; the
		// keyboard stays open in that case.
		if (requestState == REQUEST_PREPARE) // 等待查询token
		{
			checkToken();
		} else { // 不是等待token 隐藏输入法键盘
			imm.hideSoftInputFromWindow(phone_num_edit.getWindowToken(), 0);

			// Without a token, the loading indicator shown by checkPhoneNum stays up until a token
			// callback runs the query, or the token request fails.
			if (tokenIsOk) // 已获取token 请求号码流量包列表
				httpRequestPackagesInfo(phoneNumber);
			else {
				// 没有获取token 标记为等待token，并重新获取token
				requestState = REQUEST_PREPARE;
				checkToken();
			}
		}
	}

	/**
	 * requestState is REQUEST_RUN while the request is in flight and REQUEST_COMPLETE after either
	 * callback, so token callbacks that arrive later do not start a second query.
	 */
	final void httpRequestPackagesInfo(String phoneNumber) {
		requestState = REQUEST_RUN;
		httpUtils.send(HttpRequest.HttpMethod.GET,
				"https://flow.service.example/v1/package_available?phone="
						+ phoneNumber, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						requestState = REQUEST_COMPLETE;
						showLoadingProgress(false);
						AdsApplication.getInstance().showMsg(
								"网络错误，请检查网络后重试");
					}

					@Override
					public void onSuccess(ResponseInfo<String> rsp) {
						System.out.println("onsuccess");
						requestState = REQUEST_COMPLETE;
						showLoadingProgress(false);

						// Helper.judgeReal chooses between the normal package view and the
						// end-of-month picture; the help links are hidden together with the
						// package content.
						if (Helper.judgeReal(rsp.result)) {
							ending_month.setVisibility(View.GONE);
							flow_content.setVisibility(View.VISIBLE);
							commissioner_qq.setVisibility(View.VISIBLE);
							problem.setVisibility(View.VISIBLE);
							parsePackagesInfo(rsp);
						} else {
							System.out.println("月结日");
							ending_month.setVisibility(View.VISIBLE);
							flow_content.setVisibility(View.GONE);
							commissioner_qq.setVisibility(View.GONE);
							problem.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * A stored token is verified by posting it with a time and an RSA-signed copy to the auth
	 * endpoint. An answer of "false" leads to getToken, "true" sets tokenIsOk, and any other value
	 * changes nothing. Without a stored token it calls getToken directly.
	 */
	public void checkToken() {

		long time = System.currentTimeMillis() / 1000;
		// The time sent is the current Unix time in seconds plus 8 hours (28800 s), and it is
		// written both into the encrypted text and into the plain JSON.
		long time4authed = time + 60 * 60 * 8;

		final String token = AdsApplication.getInstance().getNativeToken();

		if (!token.isEmpty()) {
			// 如果本地有Token
			String tt = "token=" + token + "&time=" + time4authed;
			byte[] ttt = tt.getBytes();
			String authbase64 = "";
			try {
				// The plain text "token=...&time=..." is encrypted with the embedded public key
				// and Base64-encoded; if encryption throws, sign is sent as an empty string.
				byte[] etatata = RSACoder
						.encryptByPublicKey(
								ttt,
								"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCPem8nKmhzOtgzcDErgQ+gMIFvxVh6tqSQJhyXNh0f/BTDhX/hNoUJAZwyiBOaJC9ej/zzt4+Vx9GYMfusYry5UnuSORyyiv6BkRt4X76xtUMsYg1GafI/nGh42kSwL+EqVZorarLWG1+g6LDV1zBNZxNf5FJ3FrTQqUNqXGSdQIDAQAB");
				authbase64 = RSACoder.encryptBASE64(etatata);
			} catch (Exception e) {
			}

			// LinkedHashMap keeps the keys in insertion order, so the JSON body is always token,
			// time, sign in that order.
			Map<String, String> mapper2 = new LinkedHashMap<String, String>();
			mapper2.put("token", token);
			mapper2.put("time", time4authed + "");
			mapper2.put("sign", authbase64);
			Gson gson2 = new Gson();
			String stringjsontxt = gson2.toJson(mapper2);

			HttpUtils nttpU = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(stringjsontxt));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			nttpU.send(HttpRequest.HttpMethod.POST,
					"https://flow.service.example/v1/token/auth", params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							AdsApplication.getInstance().showMsg(
									"网络错误，请检查网络后重试");
							Helper.PrintLog("check token failed : " + msg);
							// A waiting query gives up; the next number entry checks again.
							if (requestState == REQUEST_PREPARE) {
								showLoadingProgress(false);
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> rsp) {
							Helper.PrintLog("check token result = "
									+ rsp.result);

							String isauth = JSONUtils.getString(rsp.result,
									"success", "");
							// The success field is read as a string, so a missing field gives the
							// default "" and matches neither branch.
							if (isauth.equals("false")) {
								// 如果token过期，则重新请求token
								getToken();
							} else if (isauth.equals("true")) {
								tokenIsOk = true;
								// A query is run only if one is waiting; with requestState -1, RUN
								// or COMPLETE, the token is just marked usable.
								if (requestState == REQUEST_PREPARE) {
									httpRequestPackagesInfo(mPhoneNumber);
								}
							}
						}
					});

		} else {

			getToken();
		}
	}

	/**
	 * Requests a new token with a signed time only. A non-empty token in the answer is stored in
	 * the application and marks the token usable; an empty or missing token changes nothing.
	 */
	public void getToken() {

		long time = System.currentTimeMillis() / 1000;
		long time4authed = time + 60 * 60 * 8;

		// Same time rule as checkToken: current seconds plus 28800, encrypted as "time=<value>".
		byte[] ttt = ("time=" + time4authed).getBytes();
		String authbase64 = "";
		try {
			byte[] etatata = RSACoder
					.encryptByPublicKey(
							ttt,
							"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCPem8nKmhzOtgzcDErgQ+gMIFvxVh6tqSQJhyXNh0f/BTDhX/hNoUJAZwyiBOaJC9ej/zzt4+Vx9GYMfusYry5UnuSORyyiv6BkRt4X76xtUMsYg1GafI/nGh42kSwL+EqVZorarLWG1+g6LDV1zBNZxNf5FJ3FrTQqUNqXGSdQIDAQAB");
			authbase64 = RSACoder.encryptBASE64(etatata);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Map<String, String> mapper2 = new LinkedHashMap<String, String>();
		mapper2.put("time", time4authed + "");
		mapper2.put("sign", authbase64);
		Gson gson2 = new Gson();
		String stringjsontxt = gson2.toJson(mapper2);

		HttpUtils nttpU = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(stringjsontxt));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		nttpU.send(HttpRequest.HttpMethod.POST,
				"https://flow.service.example/v1/token", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> rsp) {
						String newToken = JSONUtils.getString(rsp.result, "token", "");
						if (!newToken.isEmpty()) {
							AdsApplication.getInstance().saveToken(newToken);
							tokenIsOk = true;
							// Runs the waiting query with mPhoneNumber, which checkPhoneNum set
							// before requestPackagesInfo asked for the token.
							if (requestState == REQUEST_PREPARE) {
								httpRequestPackagesInfo(mPhoneNumber);
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Helper.PrintLog("get token failed : " + msg);
						AdsApplication.getInstance().showMsg("网络错误，请检查网络后重试");
						// Same as a failed check in checkToken.
						if (requestState == REQUEST_PREPARE) {
							showLoadingProgress(false);
						}
					}
				});
	}

	/**
	 * 成功支付后，添加到Recent表
	 */
	private void updateRecentTable(String phone, String locale) {

		// Inserts the number into RECENT only if no row with that phone exists yet, so repeats do
		// not create duplicates; the in-memory list and adapter are updated together with the
		// table.
		RechargeHistoryDBHelper dbHelper = RechargeHistoryDBHelper
				.getInstance(this);

		String phone_num = dbHelper.exeScalar(
				"select * from RECENT where phone_num=?", new String[] { phone });

		if (null == phone_num || phone_num.isEmpty()) {

			// The name is looked up with mPhoneNumber in three spellings, plain, dashed and
			// spaced, because the contacts query matches the stored text exactly; the first
			// non-empty result is kept.
			String contact_name = getNameByNumber(mPhoneNumber);

			if (null == contact_name || contact_name.isEmpty())
				contact_name = getNameByNumber(formatPhoneNumber(mPhoneNumber,
						"-"));
			if (null == contact_name || contact_name.isEmpty())
				contact_name = getNameByNumber(formatPhoneNumber(mPhoneNumber,
						" "));

			ContentValues values = new ContentValues();
			values.put("phone_num", phone);
			values.put("name", contact_name == null ? "" : contact_name);
			values.put("location", locale);

			dbHelper.insert("RECENT", values);

			/** 插入的时候同步更新历史记录缓存 **/
			RecentInfo m_temp_info = new RecentInfo();
			m_temp_info.setPhoneNum(phone);
			m_temp_info.setName(contact_name == null ? "" : contact_name);
			m_temp_info.setLocation(locale);

			// Appending here keeps the drop-down in step with the table without re-reading it.
			mOriginalValues.add(m_temp_info);

			autoAdapter.updateData(mOriginalValues);
		}

		// Released on both paths, including when the number was already present.
		RechargeHistoryDBHelper.destoryInstance();
	}

	final void parsePackagesInfo(ResponseInfo<String> rsp) {

		try {
			// The number is read back from the field, so it matches what the user sees when the
			// answer arrives.
			mPhoneNumber = phone_num_edit.getText().toString().replace(" ", "");

			String locale = "location";
			String provider = "isp_name";
			String txt = rsp.result;

			// Location and operator name are joined without a separator, e.g. a location "X" and
			// an operator "Y" show as "XY".
			mLocalString = JSONUtils.getString(txt, locale, "")
					+ JSONUtils.getString(txt, provider, "");

			locale_tx.setText(mLocalString);

			FlowPackageInfo primaryInfo = new Gson().fromJson(txt,
					FlowPackageInfo.class);

			// Both lists are emptied before refilling, so packages from an earlier number are
			// never mixed in.
			slow_list_package.clear();
			fast_list_package.clear();

			boolean slow_package = false;

			// A radio button is shown only for a non-empty group; when both are empty the fast
			// branch below still runs, with an empty list and both buttons hidden.
			if (primaryInfo.packages.slow.size() > 0) {
				rbtn_slow.setVisibility(View.VISIBLE);
				slow_package = true;

				for (int i = 0; i < primaryInfo.packages.slow.size(); i++) {

					PackageInfo p = new PackageInfo();
					p.setPrice(primaryInfo.packages.slow.get(i).salePrice);
					p.setSize(primaryInfo.packages.slow.get(i).size);
					p.setDescription(primaryInfo.packages.slow.get(i).tip);
					p.setId(primaryInfo.packages.slow.get(i).id);

					slow_list_package.add(p);
				}
			} else {
				slow_package = false;
				rbtn_slow.setVisibility(View.GONE);
			}

			boolean fast_package = false;

			if (primaryInfo.packages.fast.size() > 0) {
				rbtn_fast.setVisibility(View.VISIBLE);
				fast_package = true;

				for (int i = 0; i < primaryInfo.packages.fast.size(); i++) {

					PackageInfo p = new PackageInfo();
					p.setPrice(primaryInfo.packages.fast.get(i).salePrice);
					p.setSize(primaryInfo.packages.fast.get(i).size);
					p.setDescription(primaryInfo.packages.fast.get(i).tip);
					p.setId(primaryInfo.packages.fast.get(i).id);

					fast_list_package.add(p);
				}
			} else {
				fast_package = false;
				rbtn_fast.setVisibility(View.GONE);
			}

			// Slow packages take priority: if any exist they are shown and their button checked,
			// otherwise the fast list is shown. The adapter is created once and then only updated.
			if (slow_package) {
				if (null == mAdapter) {
					mAdapter = new RechargeAdapter(this, slow_list_package,
							true);
					package_list.setAdapter(mAdapter);
				} else
					mAdapter.updateData(slow_list_package, true);

				recharge_tip.setText(R.string.slow_tip);
				rbtn_slow.setChecked(true);
			} else {
				if (null == mAdapter) {
					mAdapter = new RechargeAdapter(this, fast_list_package,
							true);
					package_list.setAdapter(mAdapter);
				} else
					mAdapter.updateData(fast_list_package, true);

				recharge_tip.setText(R.string.fast_tip);
				rbtn_fast.setChecked(true);
			}

			// Showing the tip, list and dividers happens last, after the lists and the adapter are
			// filled.
			setEnable(true);

		} catch (Exception e) {
		}
	}

	/**
	 * 跳转合并支付
	 */
	public void generateOrderInfo(int position) {

		try {

			String payment = "";
			String price = "";

			// 封装两份订单一份用于支付宝另一份用于微信支付
			StringBuilder sBuilder = new StringBuilder();
			StringBuilder sBuilder2 = new StringBuilder();

			// The checked radio button picks the list, so position refers to the list the adapter
			// currently shows. An index past its end re-requests packages and shows an error
			// instead of building an order.
			if (rbtn_slow.isChecked()) {
				if (position >= slow_list_package.size()) { // 防止非正常情况下数组越界
					requestPackagesInfo(mPhoneNumber); // 当用户订单号码有误，重新请求套餐列表
					AdsApplication.getInstance().showMsg("获取订单信息错误，请稍后重试");
					return;
				}
				payment = slow_list_package.get(position).getId();
				price = slow_list_package.get(position).getPrice();
			} else {
				if (position >= fast_list_package.size()) {
					requestPackagesInfo(mPhoneNumber);
					AdsApplication.getInstance().showMsg("获取订单信息错误，请稍后重试");
					return;
				}
				payment = fast_list_package.get(position).getId();
				price = fast_list_package.get(position).getPrice();
			}

			// The same token and time, current seconds plus 28800, go into both orders, so the two
			// orders differ only in pay_type and sign.
			String token = AdsApplication.getInstance().getNativeToken();
			long time = System.currentTimeMillis() / 1000;
			long time4authed = time + 60 * 60 * 8;

			// 默认2支付宝支付

			String payment_type = "2";

			// The plain text to sign has the fixed order package_id, token, pay_type, phone, time;
			// the JSON below repeats the same fields, plus sign, in the same order.
			sBuilder.append("package_id=" + payment + "&");
			sBuilder.append("token=" + token + "&");
			sBuilder.append("pay_type=" + payment_type + "&");
			sBuilder.append("phone=" + mPhoneNumber + "&");
			sBuilder.append("time=" + String.valueOf(time4authed));

			// The second order is identical except that pay_type is 1; it is passed as order_wx.
			payment_type = "1";
			sBuilder2.append("package_id=" + payment + "&");
			sBuilder2.append("token=" + token + "&");
			sBuilder2.append("pay_type=" + payment_type + "&");
			sBuilder2.append("phone=" + mPhoneNumber + "&");
			sBuilder2.append("time=" + String.valueOf(time4authed));

			byte[] etatata = sBuilder.toString().getBytes();
			byte[] etatata2 = sBuilder2.toString().getBytes();

			String orderinfobase641 = "";
			String orderinfobase642 = "";
			// Each plain string is encrypted with the embedded public key and Base64-encoded; if
			// either step throws, the remaining signs stay empty strings.
			try {
				orderinfobase641 = RSACoder
						.encryptBASE64(RSACoder
								.encryptByPublicKey(
										etatata,
										"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCPem8nKmhzOtgzcDErgQ+gMIFvxVh6tqSQJhyXNh0f/BTDhX/hNoUJAZwyiBOaJC9ej/zzt4+Vx9GYMfusYry5UnuSORyyiv6BkRt4X76xtUMsYg1GafI/nGh42kSwL+EqVZorarLWG1+g6LDV1zBNZxNf5FJ3FrTQqUNqXGSdQIDAQAB"));
				orderinfobase642 = RSACoder
						.encryptBASE64(RSACoder
								.encryptByPublicKey(
										etatata2,
										"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCPem8nKmhzOtgzcDErgQ+gMIFvxVh6tqSQJhyXNh0f/BTDhX/hNoUJAZwyiBOaJC9ej/zzt4+Vx9GYMfusYry5UnuSORyyiv6BkRt4X76xtUMsYg1GafI/nGh42kSwL+EqVZorarLWG1+g6LDV1zBNZxNf5FJ3FrTQqUNqXGSdQIDAQAB"));
			} catch (Exception e) {
			}

			Map<String, String> mapper = new LinkedHashMap<String, String>();
			mapper.put("package_id", payment);
			mapper.put("token", token);
			mapper.put("pay_type", "2");
			mapper.put("phone", mPhoneNumber);
			mapper.put("time", String.valueOf(time4authed));
			mapper.put("sign", orderinfobase641);

			Map<String, String> mapper2 = new LinkedHashMap<String, String>();
			mapper2.put("package_id", payment);
			mapper2.put("token", token);
			mapper2.put("pay_type", "1");
			mapper2.put("phone", mPhoneNumber);
			mapper2.put("time", String.valueOf(time4authed));
			mapper2.put("sign", orderinfobase642);

			Gson gson = new Gson();
			String stringjsontxt = gson.toJson(mapper);
			String stringjsontxt2 = gson.toJson(mapper2);

			Intent intent = new Intent(this, PayActivity.class);
			intent.putExtra("order", stringjsontxt);
			intent.putExtra("order_wx", stringjsontxt2);
			intent.putExtra("price", price);
			intent.putExtra("number", mPhoneNumber);
			// Request code 5000 is used here; onActivityResult reacts to a result code of 5000 by
			// saving the number to the recent table.
			startActivityForResult(intent, 5000);

		} catch (Exception e) {
		}
	}

	/**
	 * Hiding also clears the location text and both radio buttons; showing only turns on the tip,
	 * list and dividers, leaving radio button visibility to parsePackagesInfo.
	 */
	final void setEnable(boolean enable) {
		if (!enable) {
			locale_tx.setText("");
			rbtn_fast.setVisibility(View.GONE);
			rbtn_slow.setVisibility(View.GONE);
		}

		recharge_tip.setVisibility(enable ? View.VISIBLE : View.GONE);
		package_list.setVisibility(enable ? View.VISIBLE : View.GONE);
		divider_down1.setVisibility(enable ? View.VISIBLE : View.GONE);
		divider_down2.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 138 only puts mLocalString back into the location view.
		switch (msg.what) {

		case 138:
			locale_tx.setText(mLocalString);
			break;

		default:
			break;
		}
		// Returning false lets the Handler also run its own handleMessage after this callback.
		return false;
	}

}
