/*
 * Keeps a marquee TextView scrolling without real focus, by always reporting that it is focused.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 自动滚动的跑马灯文字：不用获得焦点也一直滚动
 */
public class AutoTextView extends TextView {

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A marquee scrolls only while its view is focused. Always returning true keeps it moving even
	 * while other views hold focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
