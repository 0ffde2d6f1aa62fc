/*
 * Circular 0–100 indicator. A gray full ring is drawn first, then a blue arc from the top whose
 * sweep is proportional to progress, then the percentage text in the centre. setProgress clamps
 * the value and schedules the redraw.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tianmeng.smartplugcronus.R;

/**
 * 圆环进度条（0-100），环中间写百分数；配网时显示进度
 */
public class RoundProgressBar extends View {

	private int progress = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Out-of-range input is clamped: 130 becomes 100 and -5 becomes 0. postInvalidate lets
		// this be called from any thread.
		this.progress = Math.max(0, Math.min(progress, 100));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Stroke scales with width, so a 120 px view gets a 10 px ring. The oval is inset by half
		// the stroke so the ring's outer edge isn't clipped.
		float stroke = getWidth() / 12f;
		oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(getResources().getColor(R.color.gray));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(getResources().getColor(R.color.blue));
		// -90 starts the arc at twelve o'clock; 25% sweeps 360*25/100 = 90 degrees clockwise.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getWidth() / 5f);
		paint.setTextAlign(Paint.Align.CENTER);
		// The baseline is dropped by a third of the text size so the digits sit roughly centred
		// vertically.
		canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3, paint);
	}
}
