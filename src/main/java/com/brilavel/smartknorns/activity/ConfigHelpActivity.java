/*
 * First device-setup step, which shows an indicator image that a background thread blinks once a
 * second through the main-thread Handler. The next button leads to DeviceConfigureNewActivity when
 * Wi-Fi is connected and to ConfigHelp2Activity otherwise, passing "devicetype" to either one. The
 * blink thread stops once onDestroy sets isStop, which the thread checks on each pass.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.List;

public class ConfigHelpActivity extends Activity implements View.OnClickListener {

	private ImageView mini_config_cancel;
	private ImageView mini_config_next;
	private TextView mini_title;
	private TextView mini_config_help;
	private ImageView lightView;
	String deviceType = "";
	/**
	 * Volatile so that the blink thread sees the write made in onDestroy on the main thread.
	 */
	private volatile boolean isStop = false;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs on the main thread; a message with arg2 equal to 1 carries a drawable id in arg1 to
		// apply.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg2 == 1) {
					lightView.setBackgroundResource(msg.arg1);
				}
			}
		};

		this.setContentView(R.layout.config_firstpage);
		deviceType = this.getIntent().getStringExtra("devicetype");
		mini_title = (TextView) findViewById(R.id.mini_config_title);
		mini_config_cancel = (ImageView) findViewById(R.id.mini_config_cancel);
		mini_config_next = (ImageView) findViewById(R.id.mini_config_next);
		mini_config_cancel.setOnClickListener(this);
		mini_config_next.setOnClickListener(this);

		mini_config_help = (TextView) findViewById(R.id.mini_config_help);
		mini_config_help.setOnClickListener(this);

		lightView = (ImageView) findViewById(R.id.mini_config_light);

		// Only "mini" gets an initial image; for other types the list in the blink thread is empty
		// and the thread ends at once.
		if (deviceType.equals("mini")) {
			lightView.setBackgroundResource(R.drawable.mini_config_light);
		}

		flashLight t = new flashLight();
		t.start();
	}

	@Override
	protected void onDestroy() {
		// 结束指示灯闪烁线程
		isStop = true;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.mini_config_cancel:
			finish();
			break;
		case R.id.mini_config_next:

			System.out.println("connection=="
					+ NetUtil.isWifiConnected(ConfigHelpActivity.this));

			// Either branch finishes this screen, so back navigation does not return here.
			if (NetUtil.isWifiConnected(ConfigHelpActivity.this)) {
				Bundle bundle = new Bundle();
				bundle.putString("devicetype", deviceType);

				Intent i = new Intent(this, DeviceConfigureNewActivity.class);
				i.putExtras(bundle);
				startActivity(i);
				finish();

			} else {
				Bundle bundle = new Bundle();
				bundle.putString("devicetype", deviceType);

				Intent i = new Intent(this, ConfigHelp2Activity.class);
				i.putExtras(bundle);
				startActivity(i);
				finish();
			}

			break;
		case R.id.mini_config_help:
			DataUtil.openWeb(this, "http://www.vendor-help.example/article-tmapp.html");
			break;
		default:
			break;

		}
	}

	// 交替切换指示灯图片，模拟闪烁
	class flashLight extends Thread {
		/**
		 * Index 0 holds the lit image and index 1 the unlit one.
		 */
		private List<Integer> list = new ArrayList<Integer>();
		private boolean flag = true;

		public flashLight() {
			if (deviceType.equals("mini")) {
				list.add(R.drawable.mini_config_light);
				list.add(R.drawable.mini_config_unlight);
			}
		}

		@Override
		public void run() {

			// Starts with the unlit image because onCreate already set the lit one, then
			// alternates every second. Only "mini" has images to alternate.
			while (!isStop && list.size() > 1) {
				if (flag) {
					Message message = new Message();
					message.arg1 = list.get(1);
					message.arg2 = 1;
					handler.sendMessage(message);
				} else {
					Message message = new Message();
					message.arg1 = list.get(0);
					message.arg2 = 1;
					handler.sendMessage(message);
				}

				try {
					// The thread can take up to this 1 s sleep to notice isStop after onDestroy.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				// Flipped after each sleep, so the next message sends the other image.
				flag = !flag;
			}
		}
	}
}
