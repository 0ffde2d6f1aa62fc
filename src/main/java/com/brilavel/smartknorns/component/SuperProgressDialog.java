/*
 * Progress dialog with an optional timeout. onStart schedules a task and onStop cancels it. If the
 * task fires while the dialog is still showing, the listener is called first and the dialog then
 * dismisses itself. setTimeOut must run before show, because the delay is read only in onStart.
 */
package com.brilavel.smartknorns.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 带超时的转转框：显示后超过设定时间仍未关闭，先通知OnTimeOutListener，再自行关闭
 */
public class SuperProgressDialog extends ProgressDialog {

	private long timeOut;
	private OnTimeOutListener onTimeOutListener;
	/**
	 * Bound to the main looper, so the timeout task runs on the UI thread whichever thread built
	 * the dialog.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeOutTask = new Runnable() {
		@Override
		public void run() {
			// Skips both callback and dismiss if the dialog is no longer showing when the delay
			// ends.
			if (isShowing()) {
				if (onTimeOutListener != null) {
					onTimeOutListener.onTimeOut(SuperProgressDialog.this);
				}
				dismiss();
			}
		}
	};

	public SuperProgressDialog(Context context) {
		super(context);
	}

	/**
	 * 超时毫秒数和超时回调，在show之前设置
	 */
	public void setTimeOut(long timeOut, OnTimeOutListener onTimeOutListener) {
		this.timeOut = timeOut;
		this.onTimeOutListener = onTimeOutListener;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The default of 0, or any negative value, schedules no timeout.
		if (timeOut > 0) {
			handler.postDelayed(timeOutTask, timeOut);
		}
	}

	@Override
	protected void onStop() {
		// Cancelling on stop keeps an old timer from dismissing a later showing early.
		handler.removeCallbacks(timeOutTask);
		super.onStop();
	}

	public interface OnTimeOutListener {
		void onTimeOut(SuperProgressDialog dialog);
	}
}
