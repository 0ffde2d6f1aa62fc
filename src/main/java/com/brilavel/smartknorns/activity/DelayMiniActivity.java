/*
 * Turns the mini delay string into the remaining time and writes it into the intent as delayTime
 * before super.onCreate runs, so the value is there when the parent screen is built. The same
 * split parts are kept for the edit item in the parent's popup menu. Its listener is replaced so
 * that it opens the mini editor with the current values.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tianmeng.smartplugcronus.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * mini 插座（版本3、4）的延时查看界面：与 DelaySettingActivity 是同一个界面（剩余时间、删除延时），
 * 只是延时来自 extra "miniDelayStr"，即插座的 1023 号定时
 * alarm#1023#y#<开启分钟>#<y|n>#<关闭分钟>#<y|n>#<重复>,<设置时间>#…（AddDelayMiniActivity 的格式），
 * 剩余时间算到下一次开或关；"修改延时"打开 AddDelayMiniActivity。
 */
public class DelayMiniActivity extends DelaySettingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// After splitting on '#', parts 3 and 5 are the open and close minutes, 4 and 6 their y/n
		// flags, and 7 is "<repeat>,<set time>".
		final String[] parts = getIntent().getStringExtra("miniDelayStr").split("#");
		getIntent().putExtra("delayTime", getDelayTime(parts));
		super.onCreate(savedInstanceState);
		pop.getContentView().findViewById(R.id.scene_control_menu_edit)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (pop.isShowing()) {
							pop.dismiss();
						}
						updateMiniDelay(parts);
					}
				});
	}

	/**
	 * 离下一次开或关的毫秒数：设置时间加上已启用的分钟数中最早还没到的那个；都已过去为0
	 */
	private static long getDelayTime(String[] parts) {
		long left = 0;
		try {
			// The set time follows the comma in part 7, in the form yyyy-MM-dd-HH:mm:ss.
			long setTime = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").parse(parts[7].split(",")[1]).getTime();
			long now = System.currentTimeMillis();
			// i takes 3 and then 5, so the open pair is checked before the close pair. Example:
			// set at 10:00 with open 30 y and close 90 y; at 10:40 the open time has passed and
			// close is 50 minutes away, so 3,000,000 ms is returned.
			for (int i = 3; i <= 5; i += 2) {
				long at = setTime + Long.parseLong(parts[i]) * 60 * 1000;
				// left == 0 means no candidate yet, so the first enabled future time is taken, and
				// a later one replaces it only if it is sooner.
				if ("y".equals(parts[i + 1]) && at > now && (left == 0 || at - now < left)) {
					left = at - now;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return left;
	}

	/**
	 * 修改延时：把现有的两步延时交给 AddDelayMiniActivity（update 为 true，分钟数是相对设置时间的值）
	 */
	private void updateMiniDelay(String[] parts) {
		int openMin = Integer.parseInt(parts[3]);
		int closeMin = Integer.parseInt(parts[5]);
		boolean openState = "y".equals(parts[4]);
		boolean closeState = "y".equals(parts[6]);
		// 重复：0 永不，9999 无限次（第1项），其余为次数（第N项）
		boolean[] isCheck = new boolean[25];
		String repeat = parts[7].split(",")[0];
		// Example: repeat "9999" sets isCheck[1], "3" sets isCheck[3] and "0" sets isCheck[0].
		isCheck["9999".equals(repeat) ? 1 : Integer.parseInt(repeat)] = true;

		Bundle bundle = new Bundle();
		bundle.putString("mac", getIntent().getStringExtra("mac"));
		bundle.putString("pwd", getIntent().getStringExtra("pwd"));
		bundle.putString("miniDelayStr", getIntent().getStringExtra("miniDelayStr"));
		bundle.putString("delay_open_time_value", "" + openMin);
		bundle.putString("delay_close_time_value", "" + closeMin);
		bundle.putBoolean("openState", openState);
		bundle.putBoolean("closeState", closeState);
		// False only when both steps are enabled and opening comes after closing, e.g. open 90 and
		// close 30.
		bundle.putBoolean("isOpenUp", !(openState && closeState) || openMin <= closeMin);
		bundle.putBooleanArray("delay_repeat_value", isCheck);
		bundle.putBoolean("update", true);
		Intent intent = new Intent();
		intent.setClass(this, AddDelayMiniActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
