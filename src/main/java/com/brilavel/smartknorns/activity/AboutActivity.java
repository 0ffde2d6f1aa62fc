/*
 * Shows the app's about screen. It inflates the layout and styles the shared header inherited from
 * RootActivity: header background, a fixed title, a hidden right button, and a back button that
 * finishes the activity. It also makes the about_www text open a web page through
 * DataUtil.openWeb. The header hook, XMPP connection and intent callbacks are all left empty, so
 * this screen takes no action on them.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

public class AboutActivity extends RootActivity {
	private TextView about_www;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_tianmeng);
		initCommonHeader();
		commen_top_bar.setBackgroundResource(R.drawable.device_main_foot);
		commonheadertitle.setText("关于示例智能门窗");
		// INVISIBLE keeps the button's space in the header layout, unlike GONE, so the title
		// position does not shift.
		commonheaderrightbtn.setVisibility(View.INVISIBLE);

		commonheaderleftbtn
				.setBackgroundResource(R.drawable.device_back);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
		
		about_www=(TextView) findViewById(R.id.about_www);
		about_www.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url="http://www.vendor.example/";
				DataUtil.openWeb(AboutActivity.this, url);
			}
		});
	}

	@Override
	public void initHongMiHeader() {
		
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppconnectionevent) {
		
	}

	@Override
	public void doReceive(Intent intent) {
		
	}

}
