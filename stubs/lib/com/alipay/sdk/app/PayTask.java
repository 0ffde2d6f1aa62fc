package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Alipay mobile payment SDK (alipaySdk; no registry serves it). No money moves
 * here: every order is logged and answered as the SDK answers a payment the user cancelled
 * (resultStatus 6001), i.e. unpaid.
 */
public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		Log.v("PayTask", "order " + orderInfo + ": not paid");
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
