/*
 * Supplies KeyPanelActivity with this remote's key table. Each inner array pairs a label string
 * resource with an integer key code.
 */
package com.brilavel.smartknorns.activity;

import com.tianmeng.smartplugcronus.R;

/**
 * 天猫魔盒遥控器：红外，学习按键(类型5)。
 */
public class TmallControlActivity extends KeyPanelActivity {

	@Override
	protected int[][] keys() {
		return new int[][] {{R.string.key_power, 1}, {R.string.key_home, 3}, {R.string.key_back, 4}, {R.string.key_menu, 1},
				{R.string.key_up, 7}, {R.string.key_down, 8}, {R.string.key_left, 1}, {R.string.key_right, 1},
				{R.string.key_ok, 9}, {R.string.key_volup, 20}, {R.string.key_voldown, 21}};
	}
}
