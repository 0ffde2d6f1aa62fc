/*
 * Keeps a SwipeRefreshLayout from moving its own top and bottom by replacing every offset request
 * with zero.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * @Description: 屏蔽位移，使布局无法被拉动
 */
public class SwipeRefreshLayoutNoPull extends SwipeRefreshLayout {

    public SwipeRefreshLayoutNoPull(Context context) {
        super(context);
    }

    public SwipeRefreshLayoutNoPull(Context context ,AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whatever offset is asked for, the superclass receives 0, so the view's position is left
     * unchanged.
     */
    @Override
    public void offsetTopAndBottom(int offset) {
        super.offsetTopAndBottom(0);
    }

}
