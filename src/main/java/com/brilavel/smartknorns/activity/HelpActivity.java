/*
 * Shows one help text for the mini and k2pro types and another for any other or missing
 * devicetype. Back finishes without setting a result. The AP button returns RESULT_OK with flag
 * "ap", so the caller's onActivityResult can tell the two cases apart.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

/**
 * 配置帮助：按devicetype说明配置步骤(mini、k2pro为一键配置，其他经插座热点0K_SP3)。
 * 点"改用AP配置"以RESULT_OK返回extra flag="ap"，配置界面随之切到AP配置
 */
public class HelpActivity extends RootActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_help);
		initCommonHeader(getString(R.string.config_help_title));
		// Only the back button is used in the header.
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A null devicetype falls through to the AP text, since equals is called on the literals.
		String devicetype = getIntent().getStringExtra("devicetype");
		((TextView) findViewById(R.id.config_help_text)).setText("mini".equals(devicetype) || "k2pro".equals(devicetype)
				? R.string.config_help_smart : R.string.config_help_ap);
		findViewById(R.id.config_help_ap_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("flag", "ap");
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * The base class's event, broadcast and header hooks do nothing on this screen.
	 */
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
