/*
 * Toggle view whose state is one boolean. The click path flips it, repaints and then notifies the
 * listener, while setChecked changes it from code without any callback. onMeasure supplies a
 * default size and onDraw paints the track and knob from the current state.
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
 * 开关按钮：点一下切换开/关并通知监听者；setChecked只改显示，不通知
 */
public class SwitchButton extends View {

	public interface OnChangedListener {
		void OnChanged(SwitchButton wiperSwitch, boolean checkState);
	}

	private boolean checked = false;
	private OnChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable so a tap reaches performClick, where the toggle happens.
		setClickable(true);
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// invalidate must be called on the UI thread, unlike postInvalidate.
		invalidate();
	}

	public boolean getChecked() {
		return checked;
	}

	@Override
	public boolean performClick() {
		// The super call keeps any OnClickListener and accessibility click event working alongside
		// the toggle.
		super.performClick();
		checked = !checked;
		invalidate();
		// The listener is optional and receives the new state after the flip.
		if (listener != null) {
			listener.OnChanged(this, checked);
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		// Default 52x28 dp; resolveSize honours an exact size from the parent and caps the default
		// at an AT_MOST limit.
		setMeasuredDimension(resolveSize((int) (52 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		paint.setColor(getResources().getColor(checked ? R.color.blue : R.color.gray));
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(getResources().getColor(R.color.white));
		// The knob centre is r from the left when off and from the right when on, and its radius r
		// - 3 leaves a 3 px rim of track.
		canvas.drawCircle(checked ? w - r : r, r, r - 3, paint);
	}
}
