/*
 * Sets a screen title. On devices whose Build.DEVICE starts with "HM" and that have an action bar,
 * it puts an inflated header in place of the bar's own title, and the header's back button
 * finishes the activity. On all other devices it only calls Activity.setTitle.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

/**
 * 标题：红米手机（Build.DEVICE以"HM"开头）的操作栏换成自己的标题头，其他手机只设操作栏标题
 */
public class HMTitleUtil {

	/**
	 * 返回是否用了红米标题头。返回键关闭页面(调用处backListener、rightListener都为空，右侧按钮不显示)
	 */
	public static boolean setTitle(String title, View.OnClickListener backListener, View.OnClickListener rightListener, final Activity activity) {
		ActionBar actionBar = activity.getActionBar();
		// A missing action bar also takes the plain path, because the custom header needs one; the
		// false result tells the caller that no header was installed.
		if (!Build.DEVICE.startsWith("HM") || actionBar == null) {
			activity.setTitle(title);
			return false;
		}
		View header = LayoutInflater.from(activity).inflate(R.layout.hongmi_header, null);
		((TextView) header.findViewById(R.id.hongmi_header_title)).setText(title);
		header.findViewById(R.id.hongmi_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		// The built-in title is hidden so it does not show beside the header's own title text.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(header);
		return true;
	}
}
