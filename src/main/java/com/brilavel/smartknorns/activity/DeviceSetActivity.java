/*
 * Lets the user pick one of three window-opening strengths (low, mid, high) for the device whose
 * MAC arrives in the intent, then reports whether the device accepted it. onCreate builds the
 * views before loading data, because initData highlights the image of the current level. A click
 * builds a %-separated command and starts a Smart2Thread with it. Replies can arrive through
 * doReceive, XmppConnectionEvent or receiveMsg. Each of these passes through doReceviMsg, which
 * keeps only this device's window acks and hands them to handleMessage as what 221.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.PhoneInfoUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import org.apache.mina.core.session.IoSession;

public class DeviceSetActivity extends RootActivity implements
		View.OnClickListener, Handler.Callback, MinaResponseTimeOutListener, MinaListener {
	private String phoneMac;//手机mac
	private ImageView device_set_low;//开关状态小，慢
	private ImageView device_set_mid;//开关状态中
	private ImageView device_set_high;//开关状态大
	private String setInfo;//开关状态
	private DeviceModel dm;//设备表
	private String pwd; //密码
	private String mac; //百灵mac
	private SuperProgressDialog myDialog = null;//弹出的转转框
	// mina用的handler 万能handler 发送和接收消息 用到它
	private MinaHandler minaHandler;
	private Handler handler; // 主线程操作data用的handler
	
	
	/**
	 * The three level images share this activity as their click listener, so onClick tells them
	 * apart by view id.
	 */
	private void initView() {
		initCommonHeader("开窗力度");
		commen_top_bar.setBackgroundResource(R.drawable.device_main_foot);//顶部背景
		commonheaderrightbtn.setVisibility(View.INVISIBLE);//隐藏右边按钮
		commonheaderleftbtn.setBackgroundResource(R.drawable.device_back);//左边的返回键
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {//点击返回 
			
			@Override
			public void onClick(View v) {
				DeviceSetActivity.this.finish();
			}
		});
		
		device_set_low = (ImageView)findViewById(R.id.device_set_low);
		device_set_low.setOnClickListener(this);
		device_set_mid = (ImageView)findViewById(R.id.device_set_mid);
		device_set_mid.setOnClickListener(this);
		device_set_high = (ImageView)findViewById(R.id.device_set_high);
		device_set_high.setOnClickListener(this);
	}
	
	/**
	 * Needs the extras "mac" and "setInfo" and a stored device for that MAC, since the password is
	 * read from it. A setInfo other than the three levels leaves every image unselected.
	 */
	private void initData() {
		phoneMac = PhoneInfoUtil.getPhoneMac(this);
		Bundle bd = getIntent().getExtras();
		mac = bd.getString("mac");
		setInfo = bd.getString("setInfo");
		dm = DeviceDao.getDeviceByMac(this, mac);
		pwd = dm.getPassword();
		if (setInfo.equals("low")) {
			device_set_low.setBackgroundResource(R.drawable.device_set_low_select);
		} else if (setInfo.equals("mid")) {
			device_set_mid.setBackgroundResource(R.drawable.device_set_mid_select);
		} else if (setInfo.equals("high")) {
			device_set_high.setBackgroundResource(R.drawable.device_set_high_select);
		}
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_set);
		// This activity is the callback, so handleMessage runs on the main thread.
		handler = new Handler(this);//主线程
		minaHandler = new MinaHandler(this, this);//mina线程关联主线程的handle
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		// If the id matches none of the cases, setState stays empty and the command carries
		// "operate#set#" with no level.
		String setState = "";
		switch(v.getId()){
		case R.id.device_set_low:
			setState = "low";
			break;
		case R.id.device_set_mid:
			setState = "mid";
			break;
		case R.id.device_set_high:
			setState = "high";
			break;
		}
		
		//显示最新样式的转圈框 强制12秒结束
		myDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert), "正在设置...", 12000, new SuperProgressDialog.OnTimeOutListener() {

			@Override
			public void onTimeOut(SuperProgressDialog sd) {

				
			}
		});
		// With phoneMac "aa", pwd "123" and mid chosen, this gives
		// "wan_phone%aa%123%operate#set#mid%window".
		String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%operate#set#"
		+ setState + "%window";
		String userJID = mac + "@device-host.example";// 设备的用户名
		// Runs on its own thread and gets both the main-thread handler and the mina handler.
		Smart2Thread st2 = new Smart2Thread(cmd, userJID, this, phoneMac,
				handler, dm, "", minaHandler);
		st2.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Concatenating with "" turns a null obj into the text "null".
		String backMsg = msg.obj + "";//返回的消息体
		LogUtil.logMsg(this, "====back====" + backMsg);
		if (msg.what == 221 || backMsg.endsWith("window_ack")) {
			// The fourth %-field holds the status, so "x%mac%y%operate#set#mid%window_ack" yields
			// "operate#set#mid".
			String state = backMsg.split("%")[3];
			// Any operate#set# state except "failed" counts as success. Both branches need
			// myDialog, so a reply before the first click shows nothing. Pressing OK on the
			// success alert closes the screen.
			if (state.startsWith("operate#set#") && !state.equals("operate#set#" + "failed") && myDialog != null) {
				myDialog.dismiss();
				DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeviceSetActivity.this.finish();
					}
				};
				AlertUtil.lightAlert("提示", "设置成功", this, ok);
			} else if (state.equals("operate#set#failed") && myDialog != null) {
				if (myDialog != null) {
					myDialog.dismiss();
				}
				AlertUtil.lightAlert("提示", "设置失败", this);
			}
		}

		return false;
	}
	
	/**
	 * Drops messages with fewer than two %-fields and messages whose second field is not this
	 * device's MAC. Only matching ones ending in "window_ack" reach the handler.
	 */
	private void doReceviMsg(String bsgMsg){
		LogUtil.logMsg(this, "=====doReceviMsg=back=====" + bsgMsg);
		if(bsgMsg != null){
			Message message = Message.obtain();
			String[] msgs = bsgMsg.split("%");
			if (msgs.length >= 2 && mac.equals(msgs[1])) {
				if (bsgMsg.endsWith("window_ack")) {// 窗户设置指令返回
					message.what = 221;
					message.obj = bsgMsg;
					handler.sendMessage(message);
				}
			}
		}
}


	/**
	 * A mina response timeout triggers no action here. Only the dialog's 12-second limit ends the
	 * wait.
	 */
	@Override
	public void doWhenTimeOut(IoSession session) {
		
	}

	@Override
	public void initHongMiHeader() {
		
	}

	@Override
	public void doReceive(Intent intent) {
		String bsgMsg = intent.getStringExtra("msgBody");
		doReceviMsg(bsgMsg);
		
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		String body=event.msg;
		doReceviMsg(body);
	}

	@Override
	public void receiveMsg(Object obj) {
		// A null obj becomes "null", which passes the null check but has one field and is dropped.
		String bsgMsg = obj + "";
		doReceviMsg(bsgMsg);
	}
}
