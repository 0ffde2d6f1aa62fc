/*
 * Lays out every adapter item in one row and scrolls the row by shifting all children by a pixel
 * offset. Gestures feed the offset; onLayout clamps it and places the children, and taps are
 * matched to children by x position. Views are built all at once for each data set and rebuilt
 * from scratch whenever the adapter changes.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表：适配器的各项从左到右排开，手指左右拖动滚动，点一项回调OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Pixels the row is scrolled to the left; clamped in onLayout.
	 */
	private int offset = 0;
	private final GestureDetector gesture;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Dropping the children makes the next onLayout ask the adapter for every view again.
			removeAllViewsInLayout();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// The detector reports later scrolls and taps only if the down event is claimed.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, which scrolls the row left.
				offset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// The child index equals the adapter position, since children are added in
						// adapter order and never recycled.
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregistered so that changes in the old adapter no longer rebuild this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		offset = 0;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// Forces a rebuild even when the new adapter is null.
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (adapter == null) {
			return;
		}
		// Children are created only after a reset, not on every layout pass.
		if (getChildCount() == 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				LayoutParams lp = child.getLayoutParams();
				addViewInLayout(child, -1, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		int height = b - t;
		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getLayoutParams().width;
			// A positive layout width is used as is; other widths let the child take its natural
			// width.
			child.measure(w > 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			total += child.getMeasuredWidth();
		}
		// The max is applied last, so content narrower than the view pins the offset to 0.
		// Example: 900px of items in a 400px view allows offsets 0 to 500.
		offset = Math.max(0, Math.min(offset, total - (r - l)));
		int left = -offset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), height);
			left += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// 先给手势识别，项里有可点的控件时也能滚动和点选
		boolean handled = gesture.onTouchEvent(event);
		return super.dispatchTouchEvent(event) || handled;
	}
}
