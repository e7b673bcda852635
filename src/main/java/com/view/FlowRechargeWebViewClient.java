/*
 * Calls back the FlowRecharge it was built with. Returning false for every URL lets the WebView
 * load links itself, and each finished load runs the base handler first.
 */
package com.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrarex.ui.activity.FlowRecharge;

/**
 * Keeps the recharge page's links inside its WebView and reports the end of a page load and
 * main-page load errors back to FlowRecharge.
 */
public class FlowRechargeWebViewClient extends WebViewClient {
	private FlowRecharge mActivity;

	public FlowRechargeWebViewClient(FlowRecharge activity) {
		mActivity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mActivity.onPageFinished();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// The activity gets the error code and text, but not which URL failed.
		mActivity.onLoadUrlError(errorCode, description);
	}
}
