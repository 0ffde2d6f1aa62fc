/*
 * A CountDownTimer subclass that only forwards its two timing values, leaving onTick and onFinish
 * to subclasses.
 */
package com.brilavel.smartknorns.commonutil;

import android.os.CountDownTimer;

/**
 * 倒计时：每隔countDownInterval回调onTick，到时回调onFinish，start开始、cancel取消
 */
public abstract class CountDownTimerUtil extends CountDownTimer {

	/**
	 * Both values are in milliseconds and go straight to CountDownTimer.
	 */
	public CountDownTimerUtil(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
}
