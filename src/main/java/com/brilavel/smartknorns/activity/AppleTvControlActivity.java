/*
 * Gives KeyPanelActivity seven default keys, each a key_ string resource paired with an icon
 * number, for a remote that has no keys yet.
 */
package com.brilavel.smartknorns.activity;

import com.tianmeng.smartplugcronus.R;

/**
 * 苹果电视遥控器：红外，按键名apple_tv_…由云端发码(类型8)。
 */
public class AppleTvControlActivity extends KeyPanelActivity {

	@Override
	protected int[][] keys() {
		return new int[][] {{R.string.key_menu, 1}, {R.string.key_play, 1}, {R.string.key_up, 7}, {R.string.key_down, 8},
				{R.string.key_left, 1}, {R.string.key_right, 1}, {R.string.key_ok, 9}};
	}
}
