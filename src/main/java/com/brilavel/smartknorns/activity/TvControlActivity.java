/*
 * Supplies KeyPanelActivity with the TV remote's key table, including power, volume, channel,
 * navigation and the digits 0–9. Each inner array pairs a label string resource with an integer
 * key code.
 */
package com.brilavel.smartknorns.activity;

import com.tianmeng.smartplugcronus.R;

/**
 * 电视遥控器：红外，学习按键(类型2)。
 */
public class TvControlActivity extends KeyPanelActivity {

	@Override
	protected int[][] keys() {
		return new int[][] {{R.string.key_power, 1}, {R.string.key_mute, 1}, {R.string.key_av, 2}, {R.string.key_home, 3},
				{R.string.key_volup, 20}, {R.string.key_voldown, 21}, {R.string.key_chup, 22}, {R.string.key_chdown, 23},
				{R.string.key_up, 7}, {R.string.key_down, 8}, {R.string.key_ok, 9}, {R.string.key_back, 4},
				{R.string.key_1, 11}, {R.string.key_2, 12}, {R.string.key_3, 13}, {R.string.key_4, 14},
				{R.string.key_5, 15}, {R.string.key_6, 16}, {R.string.key_7, 17}, {R.string.key_8, 18},
				{R.string.key_9, 19}, {R.string.key_0, 10}};
	}
}
