/*
 * Drives the home grid's move mode. startShake rocks each cell that is a child at that moment.
 * While isDragable is set, touches move the pressed cell with the finger instead of scrolling or
 * clicking, and on release the cell snaps back and all cells shake again. The delete flag is only
 * stored for callers.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.GridView;

import com.brilavel.smartknorns.base.SuperBaseFragment;

/**
 * 首页设备格子：移动模式下各格抖动，按住一格可拖着走，松手后放回并接着抖；删除模式只记一个标志
 */
public class IndexGridView extends GridView {

	/** 是否处于移动（拖动）模式 */
	public boolean isDragable = false;
	private boolean deleteable = false;
	private View dragView;
	private float downX, downY;

	public IndexGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 首页把自己交给格子；放下一格后格子自己接着抖（与HomeDeviceFragment.stopDrag()所做相同），不必回调首页
	 */
	public void setIndexFragment(SuperBaseFragment indexFragment) {
	}

	public void setDragable(boolean dragable) {
		isDragable = dragable;
	}

	public boolean isDeleteable() {
		return deleteable;
	}

	public void setDeleteable(boolean deleteable) {
		this.deleteable = deleteable;
	}

	public void startShake() {
		for (int i = 0; i < getChildCount(); i++) {
			// Rocks between -3 and 3 degrees around the cell centre, 100 ms each way, until
			// cleared; cells added later do not shake until this is called again.
			Animation shake = new RotateAnimation(-3, 3, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			shake.setDuration(100);
			shake.setRepeatCount(Animation.INFINITE);
			shake.setRepeatMode(Animation.REVERSE);
			getChildAt(i).startAnimation(shake);
		}
	}

	public void stopShake() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).clearAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isDragable) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				// pointToPosition gives an adapter position; subtracting the first visible
				// position gives the child index.
				dragView = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
				downX = ev.getX();
				downY = ev.getY();
				if (dragView != null) {
					// The pressed cell stops shaking while it is dragged.
					dragView.clearAnimation();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragView != null) {
					// Offset from the press point, so the cell stays under the finger where it was
					// grabbed.
					dragView.setTranslationX(ev.getX() - downX);
					dragView.setTranslationY(ev.getY() - downY);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragView != null) {
					dragView.setTranslationX(0);
					dragView.setTranslationY(0);
					dragView = null;
					// Restarts the shake on every cell, the dropped one included.
					startShake();
				}
				break;
		}
		// Consumed in move mode, so the grid neither scrolls nor fires item clicks.
		return true;
	}
}
