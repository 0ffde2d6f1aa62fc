/*
 * Second device-setup step: the back button closes it, and the other button goes on to
 * DeviceConfigureNewActivity only while Wi-Fi is connected, passing the "devicetype" extra along.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brilavel.smartknorns.commonutil.NetUtil;
import com.tianmeng.smartplugcronus.R;

public class ConfigHelp2Activity extends Activity implements View.OnClickListener {

	private ImageButton back;
	private ImageButton alreadyConnection;
	private String deviceType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		deviceType = this.getIntent().getStringExtra("devicetype");

		this.setContentView(R.layout.config_secondpage);

		back = (ImageButton) findViewById(R.id.back);
		alreadyConnection = (ImageButton) findViewById(R.id.alreadyConenction);

		back.setOnClickListener(this);
		alreadyConnection.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.alreadyConenction:
			// Without Wi-Fi the user stays here with a short notice and can retry after
			// connecting.
			if (NetUtil.isWifiConnected(this)) {
				Bundle bundle = new Bundle();
				bundle.putString("devicetype", deviceType);
				Intent i = new Intent(this, DeviceConfigureNewActivity.class);
				i.putExtras(bundle);
				startActivity(i);
				// Finishing removes this step, so going back from the configure screen skips it.
				finish();
			} else {
				Toast.makeText(this, "没有连接WLAN", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
