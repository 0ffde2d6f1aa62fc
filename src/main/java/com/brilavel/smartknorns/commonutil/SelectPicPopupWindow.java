package com.brilavel.smartknorns.commonutil;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tianmeng.smartplugcronus.R;

/**
 * 底部弹出的分享选择：朋友圈(sharetotimeline)、微信好友(sharetowechat)、微博(sharetoweibo)交给调用者的监听，取消则关闭
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.share_popwindow, null);
		view.findViewById(R.id.sharetotimeline).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.sharetowechat).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.sharetoweibo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.popupAnimation);
		setBackgroundDrawable(new ColorDrawable(0));
	}
}
