/*
 * Wraps a three-wheel TimePicker in an AlertDialog. The OK button reports the wheels' hour, minute
 * and second to the listener passed in. Cancel closes the dialog without calling back.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tianmeng.smartplugcronus.R;

/**
 * 带秒的时间选择对话框：点确定时把选中的时、分、秒交给OnTimeSetListener
 */
public class MyTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnTimeSetListener {
		void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
	}

	private final OnTimeSetListener callBack;
	private final TimePicker timePicker;

	/**
	 * is24HourView：滚轮总是24小时制（选的是时长），此参数不改变显示
	 */
	public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int seconds, boolean is24HourView) {
		super(context);
		this.callBack = callBack;
		timePicker = new TimePicker(context, hourOfDay, minute, seconds);
		setView(timePicker);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		// The cast picks the OnClickListener overload over the Message one. With null, the button
		// only closes the dialog.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This is registered only on the positive button, so it runs only for OK. The wheel values
		// are read at click time, not when the dialog is built.
		callBack.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), timePicker.getCurrentSecond());
	}
}
