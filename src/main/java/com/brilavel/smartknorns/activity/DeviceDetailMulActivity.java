/*
 * A detail screen for one device with three relays and two USB ports. Tapping an icon builds a
 * "%"-separated toggle command and sends it through Smart2Thread or Smart1Thread, and a 12 s timer
 * restores the icon if no reply comes. Replies come in through receiveMsg or XmppConnectionEvent
 * and go to doBack, which queues them on the main-thread handler. handleMessage parses them,
 * updates the isOpen/isUSBOpen flags and redraws the icons. A 3 s timer and onResume send status
 * checks whose answers take the same path.
 */
package com.brilavel.smartknorns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * Also acts as the Handler.Callback for its own handler, so every reply, poll tick and timeout is
 * handled on the UI thread.
 */
public class DeviceDetailMulActivity extends SuperBaseActivity implements
		View.OnClickListener, MinaListener, Handler.Callback, MinaResponseTimeOutListener {
	private ImageView mul_device1_state_img, mul_device2_state_img,
			mul_device3_state_img, mul_device1_set, mul_device2_set,
			mul_device3_set;
	private ImageView usb_state1_img, usb_state2_img;
	private Button usb_state1_set, usb_state2_set;

	private String mac;
	private String state;
	private String username;
	private String userpwd;
	/**
	 * Last known relay states, first taken from the launching extras and then from replies. They
	 * pick the next toggle command and the icon restored on timeout.
	 */
	private boolean isOpen1, isOpen2, isOpen3;
	/**
	 * Stay false until a USB reply arrives, so before that a tap always sends "open1" or "open2".
	 */
	private boolean isUSBOpen1, isUSBOpen2;
	private TextView mul_device1_title, mul_device2_title, mul_device3_title,
			mul_device1_state, mul_device2_state, mul_device3_state;

	private TextView usb_state1_txt, usb_state2_txt;

	/**
	 * Holds at most one pending toggle timeout; each toggle and each matching reply cancels the
	 * previous one.
	 */
	private Timer timeroutTimer;
	private SoundPool sp;// 声音池
	private int music; // 定义一个整型用load（）；来设置suondID
	private boolean hasMusic = true;// 是否有声音
	private String pwd;
	private Handler handler;

	/**
	 * Device MAC of this phone in lowercase with dashes; it goes into the command sent on the
	 * Smart2Thread path.
	 */
	private String phoneMac;
	private boolean isDirect;
	private DeviceModel model;
	private boolean isGetDeviceStateOk;
	private boolean isGetUSBStateOk;
	private boolean isOpenfireOk;
	private MinaHandler minaHandler;

	@Override
	public void initHongMiHeader() {
	}

	private void initView() {
		initCommonHeader();
		commonheaderrightbtn.setBackgroundResource(R.drawable.device_detail_more);
		commonheaderrightbtn.setOnClickListener(this);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(this);

		mul_device1_state_img = (ImageView) findViewById(R.id.mul_device1_state_img);
		mul_device1_state_img.setOnClickListener(this);
		mul_device2_state_img = (ImageView) findViewById(R.id.mul_device2_state_img);
		mul_device2_state_img.setOnClickListener(this);
		mul_device3_state_img = (ImageView) findViewById(R.id.mul_device3_state_img);
		mul_device3_state_img.setOnClickListener(this);

		mul_device1_set = (ImageView) findViewById(R.id.mul_device1_set);
		mul_device1_set.setOnClickListener(this);
		mul_device2_set = (ImageView) findViewById(R.id.mul_device2_set);
		mul_device2_set.setOnClickListener(this);
		mul_device3_set = (ImageView) findViewById(R.id.mul_device3_set);
		mul_device3_set.setOnClickListener(this);

		usb_state1_img = (ImageView) findViewById(R.id.usb_state1_img);
		usb_state1_img.setOnClickListener(this);
		usb_state2_img = (ImageView) findViewById(R.id.usb_state2_img);
		usb_state2_img.setOnClickListener(this);

		usb_state1_set = (Button) findViewById(R.id.usb_state1_set);
		usb_state1_set.setOnClickListener(this);
		usb_state2_set = (Button) findViewById(R.id.usb_state2_set);
		usb_state2_set.setOnClickListener(this);

		mul_device1_title = (TextView) findViewById(R.id.mul_device1_title);
		mul_device2_title = (TextView) findViewById(R.id.mul_device2_title);
		mul_device3_title = (TextView) findViewById(R.id.mul_device3_title);
		mul_device1_state = (TextView) findViewById(R.id.mul_device1_state);
		mul_device2_state = (TextView) findViewById(R.id.mul_device2_state);
		mul_device3_state = (TextView) findViewById(R.id.mul_device3_state);

		usb_state1_txt = (TextView) findViewById(R.id.usb_state1_txt);
		usb_state2_txt = (TextView) findViewById(R.id.usb_state2_txt);

	}

	private void initData() {
		phoneMac = NetUtil.getMacAddress(this);
		// For example "0A:1B:2C" becomes "0a-1b-2c".
		phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
		sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
		music = sp.load(DeviceDetailMulActivity.this, R.raw.switch_sound, 1);

		new Bundle();
		Bundle bd = this.getIntent().getExtras();
		mac = bd.getString("mac");
		// The extra is a comma list such as "open,close,open", giving isOpen1=true, isOpen2=false,
		// isOpen3=true. A list with fewer than three entries leaves all three false, and any entry
		// other than exactly "open" counts as closed.
		String openStrs = bd.getString("isOpen");
		String[] open_strs = openStrs.split(",");
		if (open_strs.length > 2) {
			isOpen1 = "open".equals(open_strs[0]) ? true : false;
			isOpen2 = "open".equals(open_strs[1]) ? true : false;
			isOpen3 = "open".equals(open_strs[2]) ? true : false;
		}

		// Decides the send path in doSwitchDevice for the life of the screen.
		isDirect = DataUtil.isDirect(this, mac);

		model = DeviceDao.getDeviceByMac(this, mac);
		// The stored password is sent with every toggle and status command.
		pwd = model.getPassword();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_detail_mul);
		// Created before the poll timer is scheduled, so the task's handler field is set before
		// its first run 3 s later.
		handler = new Handler(this);
		minaHandler = new MinaHandler(this, this);
		checkStatusTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 323;
				handler.sendMessage(message);
			}
		};
		// Polls relay state every 3 s until onDestroy cancels the timer; each tick only posts
		// what=323, so the check itself runs on the UI thread.
		checkStatusTimer.schedule(checkStatusTask, 3000, 3000);
		initView();
		initData();
		// This local SoundPool-named variable is a SharedPreferences object and hides the field;
		// the field sp still holds the sound pool loaded in initData.
		SharedPreferences sp = this.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		hasMusic = sp.getBoolean("hasMusic", true);

	}

	@Override
	public void onClick(View v) {
		String deviceState;
		switch (v.getId()) {
		case R.id.mul_device1_state_img:
			// The state icons send the opposite of the cached state, numbered by channel; for
			// example relay 1 shown open sends "close1". The set buttons pass the current state as
			// plain "open" or "close".
			deviceState = isOpen1 ? "close1" : "open1";
			doSwitchDevice(deviceState, "relay", 1);
			break;
		case R.id.mul_device1_set:
			deviceState = isOpen1 ? "open" : "close";
			doEnterDeviceDetail(deviceState, "relay1");
			break;
		case R.id.mul_device2_state_img:
			deviceState = isOpen2 ? "close2" : "open2";
			doSwitchDevice(deviceState, "relay", 2);
			break;
		case R.id.mul_device2_set:
			deviceState = isOpen2 ? "open" : "close";
			doEnterDeviceDetail(deviceState, "relay2");
			break;
		case R.id.mul_device3_state_img:
			deviceState = isOpen3 ? "close3" : "open3";
			doSwitchDevice(deviceState, "relay", 3);
			break;
		case R.id.mul_device3_set:
			deviceState = isOpen3 ? "open" : "close";
			doEnterDeviceDetail(deviceState, "relay3");
			break;
		case R.id.usb_state1_img:
			deviceState = isUSBOpen1 ? "close1" : "open1";
			doSwitchDevice(deviceState, "usb", 1);
			break;
		case R.id.usb_state1_set:
			deviceState = isUSBOpen1 ? "open" : "close";
			doEnterDeviceDetail(deviceState, "usb1");
			break;
		case R.id.usb_state2_img:
			deviceState = isUSBOpen2 ? "close2" : "open2";
			doSwitchDevice(deviceState, "usb", 2);
			break;
		case R.id.usb_state2_set:
			deviceState = isUSBOpen2 ? "open" : "close";
			doEnterDeviceDetail(deviceState, "usb2");
			break;

		default:
			break;
		}

	}

	/**
	 * Opens DeviceDetailActivity for one channel, with relayType such as "relay2" or "usb1" naming
	 * which channel it manages.
	 */
	protected void doEnterDeviceDetail(String isOpen, String relayType) {
		Bundle bd = new Bundle();
		bd.putString("mac", mac);
		bd.putString("isOpen", isOpen);
		bd.putString("relayType", relayType);
		Intent it = new Intent();
		it.setClass(DeviceDetailMulActivity.this, DeviceDetailActivity.class);
		it.putExtras(bd);
		startActivity(it);
	}

	private final Timer checkStatusTimer = new Timer();
	private TimerTask checkStatusTask;

	protected void doSwitchDevice(String state, final String clickType,
			final int flag) {
		// Each switch shows a loading icon and disables the tapped icon until a reply or the
		// timeout turns it back on, so repeated taps cannot stack toggles on one channel.
		isOpenfireOk = false;
		if (hasMusic) {
			sp.play(music, 1, 1, 0, 0, 1);
		}
		if (flag == 1) {
			if ("usb".equals(clickType)) {
				usb_state1_img.setClickable(false);
				usb_state1_img
						.setBackgroundResource(R.drawable.device_mul_usb_loading);
			} else {
				mul_device1_state_img.setClickable(false);
				mul_device1_state_img
						.setBackgroundResource(R.drawable.device_mul_loading);
			}
		} else if (flag == 2) {
			if ("usb".equals(clickType)) {
				usb_state2_img.setClickable(false);
				usb_state2_img
						.setBackgroundResource(R.drawable.device_mul_usb_loading);
			} else {
				mul_device2_state_img.setClickable(false);
				mul_device2_state_img
						.setBackgroundResource(R.drawable.device_mul_loading);
			}
		} else if (flag == 3) {
			mul_device3_state_img.setClickable(false);
			mul_device3_state_img
					.setBackgroundResource(R.drawable.device_mul_loading);
		}
		Smart1Thread st;
		String cmd;
		// When the network is connected and the device is not direct, the command carries phoneMac
		// and goes to Smart2Thread with an ID built from the device MAC. Otherwise it carries the
		// device mac and goes to Smart1Thread with the stored IP. Example:
		// "wan_phone%0a-1b-2c%pw%open2%relay".
		if (NetUtil.isNetConnect() && !isDirect) {
			cmd = "wan_phone" + "%" + phoneMac + "%" + pwd
					+ "%" + state + "%" + clickType;
			String userJID = mac + "@devicehub.example";
			Smart2Thread st2 = new Smart2Thread(cmd, userJID, this, phoneMac,
					handler, model, "", minaHandler);
			st2.start();

		} else {
			cmd = "wan_phone" + "%" + mac + "%" + pwd + "%"
					+ state + "%" + clickType;
			String confirmBeforeCmd = "";
			String confirmAfterCmd = "";
			st = new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd,
					handler, 45398, isDirect, this, model.getIp());
			st.start();

		}

		// After 12 s this posts what=12 with obj = clickType + flag, e.g. "relay1" or "usb2". A
		// relay or USB reply cancels it first.
		if (timeroutTimer != null) {
			// Only the newest toggle keeps a pending timeout.
			timeroutTimer.cancel();
		}
		timeroutTimer = new Timer();
		TimerTask timerTast = new TimerTask() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				msg.what = 12;
				msg.obj = clickType + flag;
				handler.sendMessage(msg);
			}
		};
		timeroutTimer.schedule(timerTast, 12 * 1000);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg != null) {

			// Appending "" turns a null obj into the text "null", so the string checks below never
			// see null.
			String backMsg = msg.obj + "";
			LogUtil.logMsg(this, "============DeviceDetailMulBack======"
					+ backMsg);

			// doBack sets arg1 to 111 for every reply that contains "rack".
			if (msg.arg1 == 111) {
				// A relay reply carries the states as its fourth "%" field, for example
				// "open1,close2,open3". This block also clears the timeout and turns the relay
				// icons back on.
				if (backMsg.contains("rack")
						&& (backMsg.startsWith("wan_device") || backMsg
								.startsWith("lan_device"))) {
					isOpenfireOk = true;
					if (timeroutTimer != null) {
						timeroutTimer.cancel();
						timeroutTimer = null;
					}
					mul_device1_state_img.setClickable(true);
					mul_device2_state_img.setClickable(true);
					mul_device3_state_img.setClickable(true);
					// Returns before touching the flags if fewer than three states arrive; the
					// icons stay enabled but keep whatever image they last had.
					if (backMsg.split("%")[3].split(",").length < 3) {
						return false;
					}
					// Only the exact tokens closeN count as closed, so any other token marks that
					// relay open, the opposite default from the USB parsing below.
					isOpen1 = "close1".equals(backMsg.split("%")[3]
							.split(",")[0]) ? false : true;
					isOpen2 = "close2".equals(backMsg.split("%")[3]
							.split(",")[1]) ? false : true;
					isOpen3 = "close3".equals(backMsg.split("%")[3]
							.split(",")[2]) ? false : true;
					if (isOpen1) {
						mul_device1_state_img
								.setBackgroundResource(R.drawable.device_mul_on);
					} else {
						mul_device1_state_img
								.setBackgroundResource(R.drawable.device_mul_off);
					}

					if (isOpen2) {
						mul_device2_state_img
								.setBackgroundResource(R.drawable.device_mul_on);

					} else {
						mul_device2_state_img
								.setBackgroundResource(R.drawable.device_mul_off);
					}
					if (isOpen3) {
						mul_device3_state_img
								.setBackgroundResource(R.drawable.device_mul_on);
					} else {
						mul_device3_state_img
								.setBackgroundResource(R.drawable.device_mul_off);
					}

				}
				// This block refreshes the flags and icons for status replies without touching the
				// timeout or clickability. A "lan_device" reply matches both blocks and gets the
				// same result twice.
				if (backMsg.contains("rack")
						&& (backMsg.startsWith("wan_server") || backMsg
								.startsWith("lan_device"))) {
					if (backMsg.split("%")[3].split(",").length < 3) {
						return false;
					}
					isOpen1 = "close1".equals(backMsg.split("%")[3]
							.split(",")[0]) ? false : true;
					isOpen2 = "close2".equals(backMsg.split("%")[3]
							.split(",")[1]) ? false : true;
					isOpen3 = "close3".equals(backMsg.split("%")[3]
							.split(",")[2]) ? false : true;
					if (isOpen1) {
						mul_device1_state_img
								.setBackgroundResource(R.drawable.device_mul_on);
					} else {
						mul_device1_state_img
								.setBackgroundResource(R.drawable.device_mul_off);
					}

					if (isOpen2) {
						mul_device2_state_img
								.setBackgroundResource(R.drawable.device_mul_on);

					} else {
						mul_device2_state_img
								.setBackgroundResource(R.drawable.device_mul_off);
					}
					if (isOpen3) {
						mul_device3_state_img
								.setBackgroundResource(R.drawable.device_mul_on);
					} else {
						mul_device3_state_img
								.setBackgroundResource(R.drawable.device_mul_off);
					}
				}

			}

			// USB replies are taken whether doBack tagged them with 3212 or they only end in
			// "uack".
			if (msg.what == 3212 || backMsg.endsWith("uack")) {
				String[] usbStates = backMsg.split("%");
				// Needs exactly five "%" fields and the device MAC in field 1, so a reply about
				// another device is ignored.
				if (usbStates.length == 5 && usbStates[1].equals(mac)) {
					if (usbStates[3].split(",").length < 2) {
						return false;
					}
					// Here only the exact "open1" and "open2" count as open; anything else is
					// closed.
					isUSBOpen1 = "open1".equals(usbStates[3].split(",")[0]) ? true
							: false;
					isUSBOpen2 = "open2".equals(usbStates[3].split(",")[1]) ? true
							: false;
					if (timeroutTimer != null) {
						timeroutTimer.cancel();
						timeroutTimer = null;
					}
					usb_state1_img.setClickable(true);
					usb_state2_img.setClickable(true);
					if (isUSBOpen1) {
						usb_state1_img
								.setBackgroundResource(R.drawable.device_mul_usb_on);
					} else {
						usb_state1_img
								.setBackgroundResource(R.drawable.device_mul_usb_off);
					}
					if (isUSBOpen2) {
						usb_state2_img
								.setBackgroundResource(R.drawable.device_mul_usb_on);
					} else {
						usb_state2_img
								.setBackgroundResource(R.drawable.device_mul_usb_off);
					}
				}
			}

			switch (msg.what) {
			// The periodic check asks only for relay state; USB state is requested only in
			// onResume and changes only through toggle replies.
			case 323:
				String address = "xx@getDeviceStatus.devicehub.example";
				String message = "wan_phone%" + mac + "%"
						+ pwd + "%check%relay";
				DeviceModel model = DeviceDao.getDeviceByMac(this, mac);
				XMPPUtil.getInstance(this).sendEncodeMessage(address, message,
						this, handler, "", model, "getDeviceStatus", minaHandler);
				break;
			// No reply changed the flags, so the channel named in obj (for example "usb2") gets
			// its icon back from its cached state and is clickable again.
			case 12:
				if (timeroutTimer != null) {
					timeroutTimer.cancel();
					timeroutTimer = null;
				}
				Toast.makeText(this,
						getResources().getString(R.string.timeout),
						Toast.LENGTH_LONG).show();
				if ("relay1".equals(backMsg)) {
					mul_device1_state_img.setClickable(true);
					if (isOpen1) {
						mul_device1_state_img
								.setBackgroundResource(R.drawable.device_mul_on);
					} else {
						mul_device1_state_img
								.setBackgroundResource(R.drawable.device_mul_off);
					}

				} else if ("relay2".equals(backMsg)) {
					mul_device2_state_img.setClickable(true);
					mul_device2_state_img
							.setBackgroundResource(isOpen2 ? R.drawable.device_mul_on
									: R.drawable.device_mul_off);
				} else if ("relay3".equals(backMsg)) {
					mul_device3_state_img.setClickable(true);
					mul_device3_state_img
							.setBackgroundResource(isOpen3 ? R.drawable.device_mul_on
									: R.drawable.device_mul_off);
				} else if ("usb1".equals(backMsg)) {
					usb_state1_img.setClickable(true);
					usb_state1_img
							.setBackgroundResource(isUSBOpen1 ? R.drawable.device_mul_usb_on
									: R.drawable.device_mul_usb_off);
				} else if ("usb2".equals(backMsg)) {
					usb_state2_img.setClickable(true);
					usb_state2_img
							.setBackgroundResource(isUSBOpen2 ? R.drawable.device_mul_usb_on
									: R.drawable.device_mul_usb_off);
				}
				break;
			default:
				break;
			}

		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels both timers so no poll or timeout is posted to the handler after the screen is
		// gone, then frees the sound pool.
		if (checkStatusTimer != null) {
			checkStatusTimer.cancel();
		}
		if (timeroutTimer != null) {
			timeroutTimer.cancel();
			timeroutTimer = null;
		}
		if (sp != null) {
			sp.release();
		}
	}

	/**
	 * Sorts a raw reply string into a handler message. "rack" is tested first, so a string holding
	 * both markers is treated as a relay reply. Strings with neither are dropped.
	 */
	protected void doBack(String backMsg) {
		LogUtil.logMsg(this, "=========DeviceDetailMulBack========" + backMsg);
		// A fresh Message has what=0 and arg1=0, so each kind of reply matches only the branch
		// meant for it in handleMessage.
		Message message = Message.obtain();
		if (backMsg.contains("rack")) {
			message.arg1 = 111;
			message.obj = backMsg;
			handler.sendMessage(message);
		} else if (backMsg.endsWith("uack")) {
			message.what = 3212;
			message.obj = backMsg;
			handler.sendMessage(message);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		String address = "xx@getDeviceStatus.devicehub.example";
		String message = "wan_phone%" + mac + "%"
				+ pwd + "%check%relay";
		DeviceModel model = DeviceDao.getDeviceByMac(this, mac);
		XMPPUtil.getInstance(this).sendEncodeMessage(address, message, this,
				handler, "", model, "getDeviceStatus", minaHandler);

		address = "xx@getDeviceStatus.devicehub.example";
		message = "wan_phone%" + mac + "%"
				+ pwd + "%check%usb";
		model = DeviceDao.getDeviceByMac(this, mac);
		XMPPUtil.getInstance(this).sendEncodeMessage(address, message, this,
				handler, "", model, "getDeviceStatus", minaHandler);
	}

	@Override
	public void receiveMsg(Object message) {
		String bsgMsg = message + "";
		doBack(bsgMsg);
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		String body = event.msg;
		doBack(body);
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void doWhenTimeOut(IoSession session) {
	}
}
