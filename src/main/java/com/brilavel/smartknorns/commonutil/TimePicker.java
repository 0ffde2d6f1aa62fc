/*
 * Lays out three NumberPicker wheels side by side, each followed by its unit label: hours 0-23,
 * and minutes and seconds 0-59. MyTimePickerDialog reads the current values through the getters.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

/**
 * 带秒的时间选择：时(0-23)、分(0-59)、秒(0-59)三个滚轮
 */
public class TimePicker extends LinearLayout {

	private final NumberPicker hour;
	private final NumberPicker minute;
	private final NumberPicker second;

	public TimePicker(Context context, int hourOfDay, int minuteOfHour, int seconds) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		hour = addWheel(context, 23, hourOfDay, R.string.hour);
		minute = addWheel(context, 59, minuteOfHour, R.string.minute);
		second = addWheel(context, 59, seconds, R.string.second);
	}

	private NumberPicker addWheel(Context context, int max, int value, int unit) {
		NumberPicker wheel = new NumberPicker(context);
		wheel.setMinValue(0);
		wheel.setMaxValue(max);
		// The range is set before the value. A new NumberPicker spans only 0..0, so setting the
		// value first would not keep it.
		wheel.setValue(value);
		// Adding the label right after its wheel gives the order wheel, unit, wheel, unit.
		addView(wheel);
		TextView label = new TextView(context);
		label.setText(unit);
		addView(label);
		return wheel;
	}

	public int getCurrentHour() {
		return hour.getValue();
	}

	public int getCurrentMinute() {
		return minute.getValue();
	}

	public int getCurrentSecond() {
		return second.getValue();
	}
}
