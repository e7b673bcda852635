/*
 * Shows a help or advert page in a WebView: the URL passed as the "vpnpath" extra, or a fixed help
 * page when that extra is absent. A WebChromeClient feeds load progress to the progress bar. The
 * hardware back key and the top back button both step back through web history first, and the
 * button finishes the screen once no history remains. Downloads are handed to an ACTION_VIEW
 * intent. On first window focus the title bar is pushed below the status bar, and resume and pause
 * are reported to StatService.
 */
package com.syrarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.extdata.Helper;
import com.umeng.message.PushAgent;
import com.utils.ViewParamsUtils;
import com.view.CustomWebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class AdsHelpActivity extends Activity implements OnClickListener {

	private WebView helpWebView = null;
	private RelativeLayout back_btn = null;
	ProgressBar mProgressBar = null;
	private RelativeLayout rback_bButton;
	/**
	 * True from onCreate until the first focus change, so the title bar layout is adjusted only
	 * once.
	 */
	private boolean isCreate=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		View top_back_btn = findViewById(R.id.help_top_back_btn);
		top_back_btn.setLayoutParams(ViewParamsUtils.getBtnParams(this));
		rback_bButton = (RelativeLayout) findViewById(R.id.help_top_back_btn_rl);
		rback_bButton.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));

		mProgressBar = (ProgressBar) findViewById(R.id.WebViewProgress);
		// The bar starts empty; the chrome client set in initRes fills it.
		mProgressBar.setProgress(0);
		// 友盟推送
		PushAgent.getInstance(getApplicationContext()).onAppStart();
		isCreate=true;
		Helper.initSystemBar(AdsHelpActivity.this);
		// initRes runs after mProgressBar is assigned, because the WebChromeClient it installs
		// writes to that field.
		initRes();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initializeWebView(WebView webView) {
		WebSettings webseting = webView.getSettings();
		// If there are no settings, nothing is enabled and no chrome client is set, so the
		// progress bar stays at 0.
		if (webseting != null) {
			webseting.setJavaScriptEnabled(true);
			// CookieManager is process-wide, so this setting applies to every WebView in the app.
			CookieManager.getInstance().setAcceptCookie(true);
			webseting.setAppCacheEnabled(true);
			webseting.setDatabaseEnabled(true);
			webseting.setDomStorageEnabled(true);
			webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					mProgressBar.setProgress(progress);
				}
			});
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(isCreate){//首次获得焦点时调整标题栏位置
			RelativeLayout titleRl=(RelativeLayout)findViewById(R.id.help_titlebar);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					Helper.getdpbypx(110, this));
			// The top margin equals the status bar height, so the 110-unit title bar (via
			// Helper.getdpbypx) sits just below it.
			lp.topMargin=Helper.getStatusBarHeight(this);
			titleRl.setLayoutParams(lp);
			isCreate=false;
		}
	}

	private void initRes() {

		back_btn = (RelativeLayout) findViewById(R.id.help_top_back_btn_rl);
		back_btn.setOnClickListener(this);
		helpWebView = (WebView) findViewById(R.id.help_web);
		helpWebView.setWebViewClient(new CustomWebViewClient(this));
		helpWebView.setDownloadListener(new WebViewDownLoadListener());
		initializeWebView(helpWebView);
		// Clearing the cache, disk files included, before loading makes the page come from the
		// network.
		helpWebView.clearCache(true);
		String vpnPath = getIntent().getStringExtra("vpnpath");
		if (vpnPath != null) {
			helpWebView.loadUrl(vpnPath);
		} else {
			helpWebView.loadUrl("http://notice.helpsite.example:8001/help/faq.html");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		// Back is consumed only when the page has history; otherwise the default handling closes
		// the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && helpWebView.canGoBack()) {
			helpWebView.goBack();
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}

	@Override
	public void onClick(View v) {
		// Only the back container is registered with this listener, so other ids are ignored.
		if (R.id.help_top_back_btn_rl == v.getId()) {
			if (helpWebView.canGoBack()) {
				helpWebView.goBack();
			} else {
				finish();
			}
		}
	}

	private class WebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// 调用系统的浏览器完成下载
			Uri uri = Uri.parse(url);
			// The download URL is opened by whichever app handles ACTION_VIEW for it; the WebView
			// itself downloads nothing.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Empty: load errors and page completion change nothing on this screen.
	 */
	public void onLoadUrlError(int errorCode, String errorString) {
	}

	public void onPageFinished() {
	}

}
