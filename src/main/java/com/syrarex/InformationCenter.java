/*
 * Hosts a WebView screen that loads either a fixed start page or the URL saved in the instance
 * state, and lets the user step back through the page history. onCreate clears the launcher badge
 * count and writes reset values into config data. Then initRes wires up the views, the page
 * client, the download handler and the progress bar, and only after that is a page loaded.
 * onResume repeats the badge and config reset each time the screen returns. Downloads are handed
 * to another app through a VIEW intent, and page script can reach a share bridge that shows a
 * toast.
 */
package com.syrarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.extdata.Helper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.utils.ViewParamsUtils;
import com.view.InformationWebViewClient;

@SuppressLint("JavascriptInterface")
public class InformationCenter extends Activity implements View.OnClickListener {
	/**
	 * Assigned in initRes; onSaveInstanceState, onKeyDown and onClick all dereference it, so they
	 * rely on onCreate having run.
	 */
	private WebView informationWebView = null;
	private RelativeLayout title_bar_rl = null;
	ProgressBar mProgressBar = null;
	/**
	 * Key under which onSaveInstanceState stores the current URL and onCreate reads it back after
	 * recreation.
	 */
	public static final String EXTRA_SAVED_URL = "EXTRA_SAVED_URL";
	/**
	 * True from onCreate until the first onWindowFocusChanged, so the title bar layout is adjusted
	 * once per creation, not on every focus change.
	 */
	private boolean isCreate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_center);
		
		// Clearing the badge and writing the config flags run again in onResume.
		PushAgent.getInstance(this.getApplicationContext()).onAppStart();
		System.out.println("informationcenter");

				String manufacturer = Build.MANUFACTURER;
		// Only devices whose manufacturer string matches, in any letter case, get the badge
		// broadcast and the judgeClear flag; the two ring_count values are written on every
		// device.
		if (manufacturer.equalsIgnoreCase("samsung")) {
			sendToSamsumg( this.getApplicationContext(), 0);
			Helper.WriteConfigData(this.getApplicationContext(), "judgeClear", "1");
		}
		Helper.WriteConfigData(getApplicationContext(), "ring_count_clear", "Clear");
		Helper.WriteConfigData(getApplicationContext(), "ring_count", "None");
		isCreate = true;
		Helper.initSystemBar(this);
		MobclickAgent.onEvent( this.getApplicationContext() , "9003");

		// Must run before addJavascriptInterface and loadUrl, because it is what assigns
		// informationWebView.
		initRes();

		String url = null;
		// On a fresh start the bundle is null and the fixed page is loaded; after recreation the
		// URL stored by onSaveInstanceState is restored instead.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString(EXTRA_SAVED_URL);
		}

		 // Page script sees this object as "share" and can call only its @JavascriptInterface
		 // methods.
		 informationWebView.addJavascriptInterface(new ShareInterface(),
				 "share");
		if (url != null && !url.isEmpty()) {
			informationWebView.loadUrl(url);
		} else {
			 informationWebView.loadUrl("https://notice.vendor.example:8001/active/activityCenter.html");
		}
	}
	/**
	 * Sends the badge count (0 from both callers, which clears it) with the package and launcher
	 * activity class as extras; nothing is sent when no launcher class name comes back.
	 */
	private static void sendToSamsumg(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isCreate) {
			// 因为沉浸式状态栏后可能状态栏会挡住titleBar，调整titleBar上边的margin
			RelativeLayout titleBarLl = (RelativeLayout) findViewById(R.id.information_titlebar_ll);
			// The 110 height goes through Helper.getdpbypx before use, and the top margin pushes
			// the bar below the status bar.
			LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, this));
			ll_params.topMargin = Helper.getStatusBarHeight(this);
			titleBarLl.setLayoutParams(ll_params);
			isCreate = false;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initRes() {
		title_bar_rl = (RelativeLayout) findViewById(R.id.information_back_btn_rl);
		title_bar_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		title_bar_rl.setOnClickListener(this);
		findViewById(R.id.information_back_btn).setLayoutParams(ViewParamsUtils.getBtnParams(this));

		informationWebView = (WebView) findViewById(R.id.information_webview);
		mProgressBar = (ProgressBar) findViewById(R.id.WebViewProgress);
		mProgressBar.setProgress(0);

		informationWebView.setWebViewClient(new InformationWebViewClient(this));
		informationWebView.setDownloadListener(new WebViewDownLoadListener());
		initializeWebView(informationWebView);
		// With true, the disk cache files are cleared as well, so each creation starts without
		// cached page resources.
		informationWebView.clearCache(true);

	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initializeWebView(WebView webView) {
		WebSettings webSettings = webView.getSettings();
		// If settings are unavailable, JavaScript, storage and the progress client are all
		// skipped, and the bar stays at the 0 set in initRes.
		if (webSettings == null) {
			return;
		}
		// 启用谷歌H5的js
		webSettings.setJavaScriptEnabled(true);
		// 接受Cookies
		CookieManager.getInstance().setAcceptCookie(true);
		// 开启应用缓存
		webSettings.setAppCacheEnabled(true);
		// 开启html5的本地存储
		webSettings.setDatabaseEnabled(true);
		// 启用localStorage
		webSettings.setDomStorageEnabled(true);
		// Forwards load progress (0 to 100) to mProgressBar, which initRes assigns before calling
		// this method.
		webView.setWebChromeClient(new WebChromeClient() {
			// 当进度条发送变化调用
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
			}
		});
	}

	/**
	 * The app does not save downloads itself; the URL goes to whichever app handles ACTION_VIEW
	 * for it.
	 */
	private class WebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			InformationCenter.this.startActivity(intent);
		}

	}

	public void onPageFinished() {

	}

	public void onLoadUrlError(int code, String message) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer.equalsIgnoreCase("samsung")) {
			sendToSamsumg(getApplicationContext(), 0);
			Helper.WriteConfigData(getApplicationContext(), "judgeClear", "1");
		}
		Helper.WriteConfigData(getApplicationContext(), "ring_count_clear", "Clear");
		Helper.WriteConfigData(getApplicationContext(), "ring_count", "None");
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// getUrl can be null before any page loads; onCreate's null and empty check then falls
		// back to the fixed page.
		bundle.putString(EXTRA_SAVED_URL, informationWebView.getUrl());
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Resolves this package's MAIN/LAUNCHER activity, first with MATCH_DEFAULT_ONLY and then with
	 * flags 0, which also accepts activities that lack the DEFAULT category.
	 */
	private static String getLauncherClassName(Context context) {

		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setPackage(context.getPackageName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ResolveInfo resolveInfo = packageManager.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
		
		
		if (resolveInfo == null) {
			resolveInfo = packageManager.resolveActivity(intent, 0);
		}

		return resolveInfo.activityInfo.name;
	}
	/** 后退键对应的功能 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; only when no history is left does the default back
		// handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& informationWebView.canGoBack()) {
			informationWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.information_back_btn_rl:
			// The on-screen back button follows the same order as the hardware back key: page
			// history first, then finish.
			if (informationWebView.canGoBack()) {
				informationWebView.goBack();
			} else {
				finish();
			}
			break;
		}

	}

	class ShareInterface {
		@JavascriptInterface
		public void showShareDialog() {
			Toast.makeText(getApplicationContext(), "share",
					Toast.LENGTH_SHORT).show();
		}
	}

}
