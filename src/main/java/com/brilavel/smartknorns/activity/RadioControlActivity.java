/*
 * Supplies the radio remote's six default keys, which KeyPanelActivity saves when the remote has
 * no keys yet.
 */
package com.brilavel.smartknorns.activity;

import com.tianmeng.smartplugcronus.R;

/**
 * 收音机遥控器：红外，学习按键(类型6)。
 */
public class RadioControlActivity extends KeyPanelActivity {

	@Override
	protected int[][] keys() {
		// Power and mute take icon 1 and so show their titles; the volume and channel keys take
		// icons 20 to 23.
		return new int[][] {{R.string.key_power, 1}, {R.string.key_mute, 1}, {R.string.key_volup, 20}, {R.string.key_voldown, 21},
				{R.string.key_chup, 22}, {R.string.key_chdown, 23}};
	}
}
