/*
 * Shows progress dialogs. One kind has a time-out callback through SuperProgressDialog. The other
 * is a plain ProgressDialog that can be reused by passing the previous instance back.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.ProgressDialog;
import android.content.Context;

import com.brilavel.smartknorns.component.SuperProgressDialog;

/**
 * 转转框工具
 */
public class ShowDialogUtil {

	/**
	 * 显示带超时的转转框，timeOut毫秒后回调listener并关闭
	 */
	public static SuperProgressDialog showSuperProgressDiaglog(Context context, String title, String msg, long timeOut,
			SuperProgressDialog.OnTimeOutListener listener) {
		SuperProgressDialog dialog = new SuperProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setTimeOut(timeOut, listener);
		dialog.show();
		return dialog;
	}

	/**
	 * 显示转转框，dialog为null时新建
	 */
	public static ProgressDialog showDialog(ProgressDialog dialog, Context context, String title, String msg) {
		// Passing the returned dialog back reuses it, so repeated calls change its text instead of
		// stacking new dialogs.
		if (dialog == null) {
			dialog = new ProgressDialog(context);
		}
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.show();
		return dialog;
	}
}
