package com.brilavel.smartknorns.activity;

import android.os.Bundle;

import com.tianmeng.smartplugcronus.R;

/**
 * 魔力按钮：射频，学习按键(类型12)。The RF panel opens it with its "mac" and an empty "controlId":
 * the remote and its home shortcut are made then, on the plug's RF module (port 3035).
 */
public class MagicControlActivity extends KeyPanelActivity {

	@Override
	protected int[][] keys() {
		return new int[][] {{R.string.key_button, 1}};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if ("".equals(getIntent().getStringExtra("controlId"))) {
			int controlId = RemoteControlPanelIRActivity.addRemote(this, getIntent().getStringExtra("mac"), 3035, 12, "magic_",
					getResources().getString(R.string.magic_control), R.drawable.home_magic, R.drawable.home_magic, "magicRemoteControl");
			getIntent().putExtra("controlId", controlId + "");
		}
		super.onCreate(savedInstanceState);
	}
}
