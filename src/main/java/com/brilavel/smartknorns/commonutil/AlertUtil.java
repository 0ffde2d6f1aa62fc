/*
 * Builds and shows AlertDialogs at once through the builder: one-button notices in the default or
 * the device light theme, and two-button confirmations. The short forms fill in default texts or a
 * null listener and delegate to the full forms. The Context passed in must be able to show a
 * dialog.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tianmeng.smartplugcronus.R;

/**
 * 提示框工具
 */
public class AlertUtil {

	/**
	 * 只有"确定"的提示框
	 */
	public static void nomalAlert(String title, String msg, Context context) {
		// A null listener means pressing OK only closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * 浅色主题的提示框
	 */
	public static void lightAlert(String title, String msg, Context context) {
		// Passes a null listener, so OK only dismisses.
		lightAlert(title, msg, context, null);
	}

	/**
	 * 浅色主题的提示框，点"确定"回调ok
	 */
	public static void lightAlert(String title, String msg, Context context, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.ok, ok).show();
	}

	/**
	 * 确认框："确定"回调ok，"取消"关闭
	 */
	public static void showDialog(Context context, String title, String msg, DialogInterface.OnClickListener ok) {
		// The OK and Cancel labels are read from resources here, and a null negative listener
		// makes Cancel simply close the dialog.
		showDialog(context, title, msg, context.getString(R.string.ok), context.getString(R.string.cancel), ok, null);
	}

	/**
	 * 两个按钮的确认框，按钮文字和回调由调用者给出
	 */
	public static void showDialog(Context context, String title, String msg, String positive, String negative,
			DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
		// Either listener may be null. That button then only dismisses.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(positive, onPositive)
				.setNegativeButton(negative, onNegative).show();
	}
}
