/*
 * Ring gauge for a wattage. A gray full ring is drawn, then a blue arc whose sweep is the value's
 * share of MAX_POWER, then the value with "W" in the centre. Only the arc is clamped; the stored
 * value and the text keep whatever was passed in.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tianmeng.smartplugcronus.R;

import java.text.DecimalFormat;

/**
 * 当前功率圆环：环按插座额定功率画满，中间写功率瓦数；可在工作线程里setProgress
 */
public class RoundProgressView extends View {

	/** 插座额定功率（W），环画满时的功率 */
	private static final float MAX_POWER = 2500f;

	private float progress = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public RoundProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Not clamped here, and postInvalidate makes calling from a worker thread work.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = getWidth() / 12f;
		oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(getResources().getColor(R.color.gray));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(getResources().getColor(R.color.blue));
		// The sweep is clamped to 0..MAX_POWER: 1250 W sweeps 180 degrees, 3000 W a full circle,
		// and a negative value draws no arc.
		canvas.drawArc(oval, -90, 360f * Math.max(0, Math.min(progress, MAX_POWER)) / MAX_POWER, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getWidth() / 6f);
		paint.setTextAlign(Paint.Align.CENTER);
		// "0.#" keeps at most one decimal, so 12.34 prints as 12.3W and 100.0 as 100W.
		canvas.drawText(new DecimalFormat("0.#").format(progress) + "W", getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3, paint);
	}
}
