/*
 * Hosts a web page for buying data-recharge packages and links it to the device through a
 * JavaScript object named "topay", which the page uses to read the SIM line number, pick a
 * contact, look up contact names, start payment or close the screen. onCreate first checks the
 * stored session token, or fetches a new one, over HTTP. It then reads the page url from the
 * intent and builds the views and the WebView in initRes. A payment call from the page goes
 * through generateOrderInfo, which builds two signed JSON orders and hands them to PayActivity.
 * Contact picking appears synchronous to the page: getcontactNumber opens the picker and waits on
 * judgestatus until onActivityResult stores phoneNumber.
 */
package com.syrarex.ui.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syrarex.R;
import com.syrarex.OrderDetail;
import com.syrarex.PayActivity;
import com.alipay.RSACoder;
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
import com.view.FlowRechargeWebViewClient;

import cn.trinea.android.common.util.JSONUtils;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * Activity that owns the recharge WebView, its title bar (back button and order-history entry with
 * a "new" badge) and the error layout that replaces the WebView when a token request fails.
 */
@SuppressLint("JavascriptInterface")
public class FlowRecharge extends SwipeActivity implements View.OnClickListener{

	/**
	 * Besides page loading and back navigation, the token callbacks switch this between VISIBLE
	 * and GONE, always opposite to errorLayout.
	 */
	WebView flowWebview = null;
	private RelativeLayout back_btn = null;
	/**
	 * Set in onCreate and cleared on the first focus change, so the title bar layout in
	 * onWindowFocusChanged is applied only once.
	 */
	private boolean isCreate = false;
	private RelativeLayout order_history_rl = null;
	/**
	 * Written by onActivityResult on the UI thread and read by getcontactNumber on the thread that
	 * runs the page's bridge calls.
	 */
	private String phoneNumber = null;
	ProgressBar mProgressBar = null;
	private String fromActivity = null;
	private String url = null;

	/**
	 * Volatile so the polling loop in getcontactNumber sees the write made on the UI thread.
	 * Because phoneNumber is assigned before this flag, the new number is visible once the flag
	 * reads true.
	 */
	private volatile boolean judgestatus = false;
	/**
	 * Set to true only when the server confirms the stored token or returns a new non-empty one.
	 */
	boolean tokenIsOk = false;

	/**
	 * Dialing prefixes that clearPhoneNumber removes from the front of numbers longer than 11
	 * characters. At most the first match in array order is removed.
	 */
	private final static String[] prefixStr = {"12580", "17951", "12593", "17911", "17909", "17969"};

	private int requestState = -1;
	private  RelativeLayout.LayoutParams rl_params = null ;
	private RelativeLayout rback_bButton;

	private ImageView btn_order_history = null;
	private ImageView new_point = null;
	private ImageView error_img;
	RelativeLayout	errorLayout= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.flowcharge);

		// Runs before initRes assigns flowWebview and errorLayout. This is still sound because the
		// HTTP callbacks that use those fields are delivered later on the main thread, after
		// onCreate has returned.
		checkToken();
		
		findViewById(R.id.flowcharge_top_back_btn).setLayoutParams(
				ViewParamsUtils.getBtnParams(this));
	 	rback_bButton = (RelativeLayout) findViewById(R.id.flowcharge_top_back_btn_rl);
	 	rback_bButton.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		
		PushAgent.getInstance(this.getApplicationContext()).onAppStart();

		isCreate = true;

		Helper.initSystemBar(this);

		Intent intent  = getIntent();
		fromActivity = intent.getStringExtra("Activity");

		// The intent must carry an "Activity" extra, because equals is called on it. Both branches
		// read the same "url" extra.
		if(fromActivity.equals("payActivity")){
			url = intent.getStringExtra("url");
		}else{
			url  = intent.getStringExtra("url");
		}

		// Must come after url is read, because initRes loads it into the WebView.
		initRes();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(isCreate) {
			RelativeLayout top1 = (RelativeLayout)findViewById(R.id.flowcharge_titlebar);
			// The title bar is 110 units high (converted by Helper.getdpbypx) and takes a top
			// margin equal to the status bar height, so it sits just below the status bar.
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, this));
			params1.topMargin = Helper.getStatusBarHeight(this);
			top1.setLayoutParams(params1);

			isCreate = false;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initRes(){
		back_btn = (RelativeLayout)findViewById(R.id.flowcharge_top_back_btn_rl);
		back_btn.setOnClickListener(this);

		order_history_rl = (RelativeLayout)findViewById(R.id.order_history_rl);
		// The order-history touch area is 150 units wide at the right edge. rl_params is
		// reassigned below for the badge, and because a new object is created, this layout stays
		// with order_history_rl.
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(150,this), RelativeLayout.LayoutParams.MATCH_PARENT);
		rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		order_history_rl.setLayoutParams(rl_params);
		order_history_rl.setOnClickListener(this);

		btn_order_history = (ImageView)findViewById(R.id.order_history);
		RelativeLayout.LayoutParams params12 = new RelativeLayout.LayoutParams( Helper.getdpbypx(38,this),Helper.getdpbypx(44,this));
		params12.rightMargin = Helper.getdpbypx(33,this);
		params12.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params12.addRule(RelativeLayout.CENTER_VERTICAL);
		btn_order_history.setLayoutParams(params12);

		new_point = (ImageView)findViewById(R.id.new_point);
		// A 13 by 13 badge is placed left of the history icon, aligned to its top and shifted down
		// 3 units.
		rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(13,this), Helper.getdpbypx(13,this));
		rl_params.addRule(RelativeLayout.LEFT_OF, R.id.order_history);
		rl_params.addRule(RelativeLayout.ALIGN_TOP, R.id.order_history);
		rl_params.topMargin = Helper.getdpbypx(3,this);
		new_point.setLayoutParams(rl_params);

		// Only turns the badge on here. onResume later sets it either way from the same stored
		// flag.
		if(Helper.ReadConfigBooleanData(this,"order_new_flag_need_show",false)) {
			new_point.setVisibility(ImageView.VISIBLE);
		}

		/*进度条*/
		mProgressBar = (ProgressBar)findViewById(R.id.WebViewProgress_flow);
		mProgressBar.setProgress(0);
		
		/*WebView*/
		flowWebview = (WebView)findViewById(R.id.flowcharge_web);
		
		// JavaScript must be enabled for the topay bridge and the page script to work. DOM storage
		// lets the page keep local data.
		WebSettings webSettings = flowWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		flowWebview.setWebViewClient(new FlowRechargeWebViewClient(this));
		// The page reaches the toPay methods as window.topay.
		flowWebview.addJavascriptInterface(new toPay(), "topay");
	    //我们要访问的界面
		flowWebview.loadUrl(url);
		flowWebview.clearCache(true);
		// Attaches the chrome client that drives mProgressBar while the page loads.
		initializeWebView(flowWebview);

		errorLayout = (RelativeLayout)findViewById(R.id.error);
		// Hidden at start. Only the token callbacks make it visible or hide it.
		errorLayout.setVisibility(View.INVISIBLE);
		error_img = (ImageView)findViewById(R.id.error_img);
		RelativeLayout.LayoutParams error_imgParams = new RelativeLayout.LayoutParams(Helper.getdpbypx(406,this),
				Helper.getdpbypx(241,this));
		error_imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		error_img.setLayoutParams(error_imgParams);

	}

	/**
	 * Sets JavaScript and DOM storage again and installs a WebChromeClient whose 0 to 100 load
	 * progress feeds mProgressBar. Nothing is attached if getSettings returns null.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initializeWebView(WebView findweb) {
		WebSettings webSettings = findweb.getSettings();
		if (null != webSettings) {
			webSettings.setDomStorageEnabled(true);
			webSettings.setJavaScriptEnabled(true);
			findweb.setWebChromeClient(new WebChromeClient(){

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					mProgressBar.setProgress(newProgress);
				}
				
			});
		}
		
	}

	private final class toPay{
		@JavascriptInterface
		public String getnumber(){
			// Returns null or an empty string when the SIM reports no number. Otherwise the number
			// is normalised by clearPhoneNumber.
			String phoneNumber = null;
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			phoneNumber = tm.getLine1Number();
			if ((null != phoneNumber) && (!phoneNumber.isEmpty())) {
				phoneNumber = clearPhoneNumber(phoneNumber);
			}
			return phoneNumber;
		}
		
		@JavascriptInterface
		public void jumptopay(String packerid,String displayNumber,String price){
			// Payment starts from page data as given. The price and phone number are passed on to
			// PayActivity without checks.
			generateOrderInfo(packerid,displayNumber,price);
		}


		@JavascriptInterface
		public String getcontactNumber(){
			judgestatus=false;
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 0);
			// 等待 onActivityResult 返回所选号码
			while(true){
				if(judgestatus)
					break;
				SystemClock.sleep(50);
			}
			return phoneNumber;
		}


		@JavascriptInterface
		public void end(){
			finish();
		}


		@JavascriptInterface
		public String getVersion(){
			return Helper.getVersion(FlowRecharge.this);
		}

		@JavascriptInterface
		public String getNameByNumber(String num){
			String name = null;
			Cursor cursor = null;
			String[] projection = {
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER
			};
			String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
			String[] selectionArgs = {String.valueOf(num)};
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, selection, selectionArgs, null);

			if (cursor != null){
				cursor.moveToPosition(0);  //It is must to move at least one position in cursor.

				try {
					name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				} catch (Exception e){
					name = null;
				}

				cursor.close();
			}
			return name;
		}
	}
	
	public void onPageFinished() {
	}
	
	public void onLoadUrlError(int errorCode, String description) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown_flag = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && flowWebview.canGoBack()) {
			flowWebview.goBack();
			onKeyDown_flag = true;
		}else{
			onKeyDown_flag = super.onKeyDown(keyCode, event);
		}
		
		return onKeyDown_flag;
	}

	@Override
	public void onClick(View v) {
		if (R.id.flowcharge_top_back_btn_rl == v.getId()) {		//点击返回按钮，判断webview是否可以后退，如果可以继续后退，如果不可以退出界面
			if (flowWebview.canGoBack()) {
				flowWebview.goBack();
			}else{
				FlowRecharge.this.finish();
			}

		}else if(R.id.order_history_rl == v.getId()){
			// Logs an analytics event, opens OrderDetail with the month_have extra, and clears the
			// stored badge flag so onResume hides the badge on return.
			MobclickAgent.onEvent(this,"8007");
			Intent intent = new Intent();
			intent.putExtra("month_have","Flow_true");
			intent.setClass(FlowRecharge.this, OrderDetail.class);
			startActivity(intent);
			Helper.WriteConfigBooleanData(this,"order_new_flag_need_show",false);
		}
	}
	
	/**
	 * Builds two orders that differ only in pay_type ("2" for order, "1" for order_wx). Each order
	 * signs its own query-style text, such as package_id=A&token=T&pay_type=2&phone=P&time=N, with
	 * the RSA public key and Base64. If any step throws, PayActivity is not started and the page
	 * is not told.
	 */
	public void generateOrderInfo(String packerid,String displayNumber,String price) {
			String token="";
		try {

			String pay_order = null;
			String pay_order_wx = null;
			StringBuilder sb = new StringBuilder();
			token = AdsApplication.getInstance().getNativeToken();
			// Unix seconds plus 28800, for example 1700000000 becomes 1700028800. The same rule is
			// used in checkToken and getToken.
			long time = System.currentTimeMillis() / 1000 + 60 * 60 * 8;     //当前时间＋8小时，即北京时间

			String content = "package_id=" + packerid + "&";
			content += "token=" + token + "&";
			content += "pay_type=" + "2" + "&";
			content += "phone=" + displayNumber + "&";
			content += "time=" + String.valueOf(time);

			sb.append("package_id=" + packerid + "&");
			sb.append("token=" + token + "&");
			sb.append("pay_type=" + "1" + "&");
			sb.append("phone=" + displayNumber + "&");
			sb.append("time=" + String.valueOf(time));

			String oriSign = content;
			byte[] bs = oriSign.getBytes();
			String sign = "";

			byte[] bs_wx = sb.toString().getBytes();
			String sign_wx = "";

			String public_key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCPem8nKmhzOtgzcDErgQ" +
					"+gMIFvxVh6tqSQJhyXNh0f/BTDhX/hNoUJAZwyiBOaJC9ej/zzt4+Vx9GYMfusYry5UnuSORyyiv6BkR" +
					"t4X76xtUMsYg1GafI/nGh42kSwL+EqVZorarLWG1+g6LDV1zBNZxNf5FJ3FrTQqUNqXGSdQIDAQAB";
			// If encryption throws, sign and sign_wx stay empty strings and the orders are still
			// sent.
			try {
				byte[] sign_data = RSACoder.encryptByPublicKey(bs, public_key);
				sign = RSACoder.encryptBASE64(sign_data);

				sign_data = RSACoder.encryptByPublicKey(bs_wx, public_key);
				sign_wx = RSACoder.encryptBASE64(sign_data);
			} catch (Exception e) {
			}

			// LinkedHashMap keeps insertion order, so Gson writes the fields as package_id, token,
			// pay_type, phone, time, sign, the same order as the signed text.
			Map<String, Object> packprams = new LinkedHashMap<String, Object>();
			packprams.put("package_id", packerid);
			packprams.put("token", token);
			packprams.put("pay_type", "2");
			packprams.put("phone", displayNumber);
			packprams.put("time", String.valueOf(time));
			packprams.put("sign", sign);

			Map<String, Object> packprams_wx = new LinkedHashMap<String, Object>();
			packprams_wx.put("package_id", packerid);
			packprams_wx.put("token", token);
			packprams_wx.put("pay_type", "1");
			packprams_wx.put("phone", displayNumber);
			packprams_wx.put("time", String.valueOf(time));
			packprams_wx.put("sign", sign_wx);

			Gson gson = new Gson();
			pay_order = gson.toJson(packprams);
			pay_order_wx = gson.toJson(packprams_wx);
			Intent intent = new Intent(FlowRecharge.this, PayActivity.class);
			intent.putExtra("order", pay_order);
			intent.putExtra("order_wx", pay_order_wx);
			intent.putExtra("price", price);
			intent.putExtra("number", displayNumber);

			// Request code 5000. onActivityResult does not branch on request codes, so this result
			// also sets judgestatus.
			FlowRecharge.this.startActivityForResult(intent, 5000);
		} catch (Exception aa) {
		}
	}

	/**
	 * Returns the input unchanged when it is null or has 11 or fewer characters. Longer input
	 * loses "+", "-" and spaces, then a leading "86", then a leading "0086", then the first
	 * matching prefixStr entry. For example, "+86 138-0000-0000" becomes "8613800000000" and then
	 * "13800000000".
	 */
	public static String clearPhoneNumber(String phoneNumber) {
		if (null != phoneNumber) {
			if (phoneNumber.length() != 11) {
				if (phoneNumber.length() > 11) {
					phoneNumber = phoneNumber.replace("+", "");
					phoneNumber = phoneNumber.replace("-", "");
					phoneNumber = phoneNumber.replace(" ", "");
					if (phoneNumber.startsWith("86")) {
						phoneNumber = phoneNumber.substring(2, phoneNumber.length());
					}
					if (phoneNumber.startsWith("0086")) {
						phoneNumber = phoneNumber.substring(4, phoneNumber.length());
					}

					for(int i=0; i<prefixStr.length; i++) {
						if (phoneNumber.startsWith(prefixStr[i])) {
							phoneNumber = phoneNumber.substring(prefixStr[i].length(), phoneNumber.length());
							break;
						}
					}
				}
			}
		}
		return phoneNumber;
	}

	/**
	 * getNativeToken must not return null. An empty token goes straight to getToken. Otherwise the
	 * token and time, signed like the orders, are posted as JSON. A "success" of "false" requests
	 * a new token, "true" sets tokenIsOk, and any other value only reveals the page.
	 */
	public void checkToken() {
		String token = AdsApplication.getInstance().getNativeToken();
		if (token.isEmpty()) {
			getToken();
		} else {
			long time = System.currentTimeMillis() / 1000 + 60 * 60 * 8;     //当前时间＋8小时，即北京时间
			String content = "token=" + token + "&";
			content += "time=" + time;

			String oriSign = content;
			byte[] bs = oriSign.getBytes();
			String sign = "";

			String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCPem8" +
					"nKmhzOtgzcDErgQ+gMIFvxVh6tqSQJhyXNh0f/BTDhX/hNoUJAZwyiBOaJC9ej/zzt" +
					"4+Vx9GYMfusYry5UnuSORyyiv6BkRt4X76xtUMsYg1GafI/nGh42kSwL+EqVZorarLW" +
					"G1+g6LDV1zBNZxNf5FJ3FrTQqUNqXGSdQIDAQAB";
			try {
				byte[] ret = RSACoder.encryptByPublicKey(bs, publicKey);
				sign = RSACoder.encryptBASE64(ret);
			} catch (Exception e) {
			}

			Map<String, Object> packprams = new LinkedHashMap<String, Object>();
			packprams.put("token", token);
			packprams.put("time", String.valueOf(time));
			packprams.put("sign", sign);

			Gson gson = new Gson();
			String checkKey = gson.toJson(packprams);
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(checkKey));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = "https://service.example/v1/token/auth";
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					Helper.PrintLog("check token result = " + responseInfo.result);
					if (responseInfo.result != null) {
						String result = JSONUtils.getString(responseInfo.result, "success", "");
						if (result.equals("false")) {
							getToken();
						} else if (result.equals("true")) {
							tokenIsOk = true;
						}
					}
					// Any successful HTTP response shows the page, even one without a readable
					// success field.
					flowWebview.setVisibility(View.VISIBLE);
					errorLayout.setVisibility(View.GONE);
				}

				@Override
				public void onFailure(HttpException e, String s) {
					AdsApplication.getInstance().showMsg("网络错误，请检查网络后重试");
					Helper.PrintLog("check token failed : " + s);
					// A network failure hides the page behind the error layout and shows a toast.
					// No retry follows.
					flowWebview.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Signs only the time text, posts {time, sign} and saves the returned token when it is
	 * non-empty. An empty or missing token still reveals the page, but tokenIsOk stays false.
	 */
	public void getToken() {
		long time = System.currentTimeMillis() / 1000 + 60 * 60 * 8;     //当前时间＋8小时，即北京时间
		String keyContent = "time=" + time;

		String oriSign = keyContent;
		byte[] bs = oriSign.getBytes();
		String sign = "";

		String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCPem8" +
				"nKmhzOtgzcDErgQ+gMIFvxVh6tqSQJhyXNh0f/BTDhX/hNoUJAZwyiBOaJC9ej/zzt" +
				"4+Vx9GYMfusYry5UnuSORyyiv6BkRt4X76xtUMsYg1GafI/nGh42kSwL+EqVZorarLW" +
				"G1+g6LDV1zBNZxNf5FJ3FrTQqUNqXGSdQIDAQAB";
		try {
			byte[] ret = RSACoder.encryptByPublicKey(bs, publicKey);
			sign = RSACoder.encryptBASE64(ret);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Gson gson = new Gson();
		String key = String.valueOf(time);
		Map<String, Object> packprams = new LinkedHashMap<>();
		packprams.put("time", key);
		packprams.put("sign", sign);

		key = gson.toJson(packprams);

		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(key));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url = "https://service.example/v1/token";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (responseInfo.result != null) {
					String token = JSONUtils.getString(responseInfo.result, "token", "");
					if (!token.isEmpty()) {
						AdsApplication.getInstance().saveToken(token);
						tokenIsOk = true;
					}
				}
				flowWebview.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(HttpException e, String s) {
				Helper.PrintLog("get token failed : " + s);
				AdsApplication.getInstance().showMsg("网络错误，请检查网络后重试");
				flowWebview.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			Uri result = data.getData();
			phoneNumber = onGetPhoneNumFromContactsSucc(result);
			judgestatus=true;
		}else{
			judgestatus=true;
		}
	}



	/**
	 * Queries the picked contact for its _ID, then its phone rows by CONTACT_ID, and returns the
	 * first number after clearPhoneNumber. If the URI, either cursor or any row is missing, "" is
	 * returned, because clearPhoneNumber leaves short strings unchanged.
	 */
	private String onGetPhoneNumFromContactsSucc(Uri result) {
		String phoneNum = "";
		String name = "";

		ContentResolver contentResolver = getContentResolver();
		if (null != contentResolver) {
			if (null != result) {
				Cursor cursor = contentResolver.query(result, null, null, null, null);
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						// The id comes from the picked contact row and is put directly into the
						// selection text.
						String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
						Cursor pn = contentResolver.query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
								null,
								null
						);
						if (null != pn) {
							if (pn.moveToFirst()) {
								phoneNum = pn.getString(pn.getColumnIndex(
										ContactsContract.CommonDataKinds.Phone.NUMBER));
								name = cursor.getString(cursor
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							} else {
								phoneNum = "";
							}
							pn.close();
						} else {
							phoneNum = "";
						}
					}
					cursor.close();
				}
			}
		}
		return clearPhoneNumber(phoneNum);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(Helper.ReadConfigBooleanData(this,"order_new_flag_need_show",false)) {
			new_point.setVisibility(ImageView.VISIBLE);
		}else{
			new_point.setVisibility(ImageView.GONE);
		}
	}


}
