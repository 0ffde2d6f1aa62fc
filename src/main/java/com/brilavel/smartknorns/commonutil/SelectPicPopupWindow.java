/*
 * Builds a full-width bottom share sheet from share_popwindow. The three share targets report to
 * the caller's listener, while the cancel item dismisses the window itself.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tianmeng.smartplugcronus.R;

/**
 * 底部弹出的分享选择：朋友圈(sharetotimeline)、微信好友(sharetowechat)、微博(sharetoweibo)交给调用者的监听，取消则关闭。
 * 只有showAtLocation(View…)一种显示方式(PopupWindow另有IBinder的重载，调用者传findViewById的结果时会有歧义)。
 */
public class SelectPicPopupWindow {

	private final PopupWindow window;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		View view = LayoutInflater.from(context).inflate(R.layout.share_popwindow, null);
		// One listener serves all three items, so it has to tell them apart by the clicked view's
		// id.
		view.findViewById(R.id.sharetotimeline).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.sharetowechat).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.sharetoweibo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The final true makes the window focusable, so it takes touches and the back key.
		window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setAnimationStyle(R.style.popupAnimation);
		// A background drawable, even a transparent one, lets touches outside the window dismiss
		// it.
		window.setBackgroundDrawable(new ColorDrawable(0));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
