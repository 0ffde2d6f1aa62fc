/*
 * Builds the order string from the payparam extra and runs PayTask.pay on a worker thread, because
 * that call blocks until payment ends. The outcome is then posted back to the main thread, mapped
 * to a result word, and the activity finishes.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.PayResult;

/**
 * 支付宝付款：payparam为"商品id|金额|订单号"，经支付宝SDK付款后以resultCode 0返回
 * result(success/processing/fail)和orderid；payparam不对时resultCode -1
 */
public class AliPayActivity extends Activity {

	private static final String PARTNER = "YOUR_ALIPAY_PARTNER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Prefixing "" turns a missing extra into the text "null", which splits into one part and
		// fails the length check instead of throwing.
		String[] param = ("" + getIntent().getStringExtra("payparam")).split("\\|");
		if (param.length != 3) {
			setResult(-1, new Intent());
			finish();
			return;
		}
		final String orderid = param[2];
		final String orderInfo = "partner=\"" + PARTNER + "\"&out_trade_no=\"" + orderid + "\"&subject=\"" + param[0]
				+ "\"&total_fee=\"" + param[1] + "\"";
		// Created on the main thread, so the posted result runs there, where setResult and finish
		// are called.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				final PayResult payResult = new PayResult(new PayTask(AliPayActivity.this).pay(orderInfo));
				handler.post(new Runnable() {
					@Override
					public void run() {
						String status = payResult.getResultStatus();
						LogUtil.logMsg(AliPayActivity.this, "支付结果：" + status + " " + payResult.getResult());
						Intent data = new Intent();
						// Status 9000 maps to success, 8000 to processing, and any other status,
						// null included, to fail.
						data.putExtra("result", "9000".equals(status) ? "success" : "8000".equals(status) ? "processing" : "fail");
						data.putExtra("orderid", orderid);
						setResult(0, data);
						finish();
					}
				});
			}
		}.start();
	}
}
