/*
 * Shows a fixed placeholder page with a title and a back button that closes it.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

/**
 * 穿戴设备(设置里的一行)：暂无可接入的穿戴设备，显示敬请期待
 */
public class WornActivity extends RootActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.worn);
		initCommonHeader(getString(R.string.worn_title));
		// INVISIBLE rather than GONE keeps the header button's space, so the title stays in the
		// same position.
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent) {
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void initHongMiHeader() {
	}
}
