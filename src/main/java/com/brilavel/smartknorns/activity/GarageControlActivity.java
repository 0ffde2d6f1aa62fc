/*
 * Supplies the garage door remote's three default keys, which KeyPanelActivity saves when the
 * remote has no keys yet.
 */
package com.brilavel.smartknorns.activity;

import com.tianmeng.smartplugcronus.R;

/**
 * 车库门遥控器：射频，学习按键(类型9)。
 */
public class GarageControlActivity extends KeyPanelActivity {

	@Override
	protected int[][] keys() {
		// Icon 1 marks each key auto, so the key shows its title.
		return new int[][] {{R.string.key_open, 1}, {R.string.key_stop, 1}, {R.string.key_close, 1}};
	}
}
