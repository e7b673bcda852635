/**
 * STAND-IN for the payment providers (Alipay for pay_type 2, WeChat Pay for pay_type 1) that
 * PayActivity hands an order to. No provider can be reached here, so every payment answers
 * unpaid. Only a test's own call to setPaidForTest makes it answer paid.
 */
package com.payment;

import android.app.Activity;

public final class PaymentProvider {

	public static final int WEIXIN = 1;
	public static final int ALIPAY = 2;

	private static volatile boolean paidForTest = false;

	private PaymentProvider() {
	}

	/** For tests only: the answer of the following payments. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	/** Pays the shop's order orderNum of price through the provider payType; true when paid. */
	public static boolean pay(Activity activity, int payType, String orderNum, String price) {
		return paidForTest;
	}
}
