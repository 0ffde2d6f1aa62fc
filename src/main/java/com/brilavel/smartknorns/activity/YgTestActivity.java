/*
 * Runs a test screen for one device, which is identified by the "mac" extra. Each tap on the test
 * button flips flag between 1 and 2, swaps the button's images and text, and starts or stops a
 * looping scale animation on amImage. It then calls emitCode, which reads the new flag and sends
 * an encoded XMPP message to the device. A flag of 2 sends a remind operation and a flag of 1
 * sends a quit operation.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

public class YgTestActivity extends SuperBaseActivity {

	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				YgTestActivity.this.finish();
			}
		});
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
	}
	private String mac;
	private ImageView testImage;
	private RelativeLayout testButton;
	private ImageView amImage;
	private TextView testText;
	/**
	 * A value of 1 means the test is idle and 2 means it is running. The click handler changes it
	 * before emitCode reads it.
	 */
	private int flag = 1;
	/**
	 * Scales from 10% to 120% of the view's size around its centre. This one instance is reused on
	 * every start.
	 */
	ScaleAnimation translateShow = new ScaleAnimation(0.1f, 1.2f, 0.1f,
			1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
			ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yg_test_view);
		initCommonHeader("蜂鸣测试");
		// Takes the device id from the launching intent. getExtras() returns null if the intent
		// has no extras, so the intent must carry "mac".
		mac = getIntent().getExtras().getString("mac");
		testImage = (ImageView) findViewById(R.id.testImage);
		testText = (TextView) findViewById(R.id.testText);
		testButton = (RelativeLayout) findViewById(R.id.testButton);
		amImage = (ImageView) findViewById(R.id.amImage);
		testButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// From idle, this branch starts the test and turns the visual pulse on.
				if (flag == 1) {
					flag = 2;
					testImage.setBackgroundResource(R.drawable.yg_test_on);
					// 声波动画
					amImage.setVisibility(View.VISIBLE);
					// 缩放效果
					translateShow.setDuration(500);
					translateShow.setFillAfter(true);
					// 重复次数
					translateShow.setRepeatCount(-1);
					translateShow.setRepeatMode(Animation.RESTART);
					// 设定动画
					amImage.setAnimation(translateShow);
					// 开始动画
					translateShow.startNow();
					testButton.setBackgroundResource(R.drawable.yg_test_press);
					testText.setText("关闭测试");
				} else {
					flag = 1;
					testImage.setBackgroundResource(R.drawable.yg_test_off);
					amImage.clearAnimation();
					amImage.setVisibility(View.GONE);
					testButton.setBackgroundResource(R.drawable.yg_test_normal);
					testText.setText("开启测试");
				}
				// Runs after flag has changed. The first tap sets flag to 2 and sends "remind",
				// and the next tap sets it back to 1 and sends "quit".
				emitCode();
			}
		});
	}
	/**
	 * Looks up the stored device by mac to get its password, so a saved model must exist for this
	 * mac. The message's operation part follows flag.
	 */
	public void emitCode(){
		DeviceModel model = DeviceDao.getDeviceByMac(this, mac);
		// Normalises the phone's MAC address, so "AA:BB:CC" becomes "aa-bb-cc".
		String phoneMac = NetUtil.getMacAddress(this)
				.replaceAll(":", "-").toLowerCase();
		String to = mac + "@device-host.example";
		// The fields are separated by "%": a prefix, the phone MAC, the device password, the
		// operation, and the "uart" suffix.
		String message = "wan_phone%" + phoneMac + "%" + model.getPassword()
				+ "%operate#3034#remind#10#%uart";
		if(flag == 1){
			message = "wan_phone%" + phoneMac + "%" + model.getPassword()
					+ "%operate#3034#quit%uart";
		}
		// The new Handler is bound to the calling UI thread.
		XMPPUtil.getInstance(YgTestActivity.this).sendEncodeMessage(to, message,
				YgTestActivity.this, new Handler(), phoneMac, model, "", null);
	}
	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText("蜂鸣测试");
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Finishes on any touch event, including the first down event, and consumes it.
				finish();
				return true;
			}
		});
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {

	}

	@Override
	protected void onResume() {
		// Build.DEVICE starting with "HM" selects the alternate header, whose title is set again
		// here on every resume.
		if (Build.DEVICE.startsWith("HM")) {
			TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
			hongmi_header_title.setText("蜂鸣测试");
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu subMenu1 = menu.addSubMenu("···").setIcon(
				R.drawable.device_detail_more);

		MenuItemCompat.setShowAsAction(subMenu1.getItem(),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the home item finishes the screen. Every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

}
