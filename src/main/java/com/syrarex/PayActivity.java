/*
 * Holds the two signed orders and the price taken from the extras. Each pay button posts its
 * order's JSON to the shop server as the request body. Payment starts only when the answer holds a
 * non-empty order_num. Both network outcomes are reported through AdsApplication messages. The
 * callbacks come after the request completes, so the screen stays usable meanwhile.
 */
package com.syrarex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.trinea.android.common.util.JSONUtils;

import com.extdata.AdsApplication;
import com.extdata.Helper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.payment.PaymentProvider;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * Pays one recharge order, for FlowRechargeActivity and ui.activity.FlowRecharge (request 5000).
 * Extras: order (signed order JSON for Alipay, pay_type 2), order_wx (the same for WeChat,
 * pay_type 1), price and number. The chosen order is created at the shop server, then handed to
 * the payment provider. Only a paid order returns 5000 (the callers then keep the number) and
 * shows RechargeVerifyActivity; otherwise the screen stays for another try or back.
 */
public class PayActivity extends Activity implements View.OnClickListener {

	/**
	 * Alipay's order JSON; order_wx holds WeChat's. Each is read only by its own button.
	 */
	private String order = null;
	private String order_wx = null;
	/**
	 * Kept as given, both for the screen and as the amount passed to the payment provider.
	 */
	private String price = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_activity);
		Helper.initSystemBar(this);

		Intent intent = getIntent();
		order = intent.getStringExtra("order");
		order_wx = intent.getStringExtra("order_wx");
		price = intent.getStringExtra("price");

		((TextView) findViewById(R.id.pay_number)).setText(intent.getStringExtra("number"));
		((TextView) findViewById(R.id.pay_price)).setText(price + "元");
		findViewById(R.id.pay_back_rl).setOnClickListener(this);
		findViewById(R.id.pay_alipay).setOnClickListener(this);
		findViewById(R.id.pay_weixin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_back_rl:
			finish();
			break;
		case R.id.pay_alipay:
			createOrder(order, PaymentProvider.ALIPAY);
			break;
		case R.id.pay_weixin:
			createOrder(order_wx, PaymentProvider.WEIXIN);
			break;
		}
	}

	/** Creates the order at the shop server, then pays it. */
	private void createOrder(String orderJson, final int payType) {
		RequestParams params = new RequestParams();
		try {
			// The order JSON goes as the raw request body.
			params.setBodyEntity(new StringEntity(orderJson));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		new HttpUtils().send(HttpRequest.HttpMethod.POST,
				"https://flow.shop.example/v1/orders", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> rsp) {
						// A missing order_num yields the empty default and is treated as a failed
						// order.
						String orderNum = JSONUtils.getString(rsp.result, "order_num", "");
						if (orderNum.isEmpty()) {
							AdsApplication.getInstance().showMsg("下单失败，请稍后重试");
							return;
						}
						// A new order waits in the order list: its red dot shows.
						Helper.WriteConfigBooleanData(PayActivity.this,
								"order_new_flag_need_show", true);
						// payType picks the provider chosen by the button that started this
						// request.
						pay(payType, orderNum);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						AdsApplication.getInstance().showMsg("网络错误，请检查网络后重试");
					}
				});
	}

	private void pay(int payType, String orderNum) {
		// A true result opens the verify screen, sets result 5000 for the caller and closes this
		// screen. setResult must come before finish for the caller to receive it.
		if (PaymentProvider.pay(this, payType, orderNum, price)) {
			startActivity(new Intent(this, RechargeVerifyActivity.class));
			setResult(5000);
			finish();
		} else {
			// On false the screen stays open, so the user can retry or pick the other method.
			AdsApplication.getInstance().showMsg("支付未完成");
		}
	}
}
