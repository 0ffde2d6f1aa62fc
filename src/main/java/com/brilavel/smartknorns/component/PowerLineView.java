/*
 * Shows power readings as a line chart by passing straight through to the parent's line drawing.
 * The context argument is not used.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 当日功率曲线：与温度折线同一种画法，读数为功率（W）
 */
public class PowerLineView extends SuperLineChartView {

	public PowerLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean mDraw(Context context, String data, String flag, String nowPower) {
		return mDraw(data, flag, nowPower);
	}
}
