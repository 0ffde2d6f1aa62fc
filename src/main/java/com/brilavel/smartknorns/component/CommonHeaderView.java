/*
 * Inflates a fixed header layout and adds it as a child of this RelativeLayout. Each of the three
 * constructors calls the superclass and then initView, so the header is in place however the view
 * is created, from code or from XML.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tianmeng.smartplugcronus.R;

public class CommonHeaderView extends RelativeLayout {
	private LayoutInflater layoutInflater;
	private View headerView;
	
	private void initView(Context context) {
		// 初始化
		layoutInflater = LayoutInflater.from(context);
		headerView = layoutInflater.inflate(R.layout.commonheader_layout, null);
		// Inflating with a null parent leaves the view without layout params, so full width and
		// content height are set here before adding.
		headerView.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		addView(headerView); // 将自定义布局添加到当前层布局中
	}

	
	public CommonHeaderView(Context context) {
		super(context);
		initView(context);
	}

	public CommonHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CommonHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
}
