/*
 * Shows a device's pending delay timer as zero-padded days, hours and minutes, and lets the user
 * edit or delete it from a popup menu. Device fields arrive as intent extras in onCreate. Edit
 * forwards them to AddDelayTaskActivity; delete sends a percent-delimited command on a worker
 * thread chosen by DataUtil.checkMac. Replies from broadcasts, XMPP events and the MINA listener
 * all pass through doReceviMsg. It posts arg1 111 to the handler only when the text contains both
 * "tack" and "unset", and handleMessage then closes the progress dialog and may finish the screen.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import org.apache.mina.core.session.IoSession;

/**
 * Implementing Handler.Callback lets the Handler built in onCreate route posted messages to
 * handleMessage on the main looper.
 */
public class DelaySettingActivity extends RootActivity implements Handler.Callback,
		MinaListener, MinaResponseTimeOutListener {

	private TextView daynum;
	private TextView hournum;
	private TextView minnum;

	/**
	 * Milliseconds, as read from the "delayTime" extra; initDate splits it into days, hours and
	 * minutes.
	 */
	private long delayTime;
	private String mac;
	private String pwd;
	private String fastFlag;
	private boolean isDirect;
	private boolean isOpen;

	private Handler handler;
	private MinaHandler minaHandler;

	private SuperProgressDialog myDialog;

	// 上下文菜单
	private ImageButton scene_control_menu;
	private TextView scene_control_menu_edit;
	private TextView scene_control_menu_update;
	/**
	 * Shared by both header right buttons and both menu items; it is built in onCreate, before any
	 * click can reach it.
	 */
	PopupWindow pop;

	private View.OnClickListener scene_control_menu_editClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (pop.isShowing()) {
				pop.dismiss();
			}

			updateDelay();
		}
	};

	private View.OnClickListener scene_control_menu_updateClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (pop.isShowing()) {
				pop.dismiss();
			}

			// The dialog is stored in myDialog before deleteDelay runs, so any reply or timeout
			// path can dismiss it; its own 12000 ms timeout only shows a toast.
			myDialog = ShowDialogUtil.showSuperProgressDiaglog(
					DelaySettingActivity.this,
					getResources().getString(R.string.waiting),
					getResources().getString(R.string.deleting), 12000,
					new SuperProgressDialog.OnTimeOutListener() {
						@Override
						public void onTimeOut(SuperProgressDialog dialog) {
							// 超时
							Toast.makeText(DelaySettingActivity.this,
									getResources().getString(R.string.timeout),
									Toast.LENGTH_LONG).show();
						}
					});
			deleteDelay();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Only the resume call is guarded, so an analytics failure cannot abort onResume;
			// onPause has no such guard.
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delay_setting_pannel);
		initCommonHeader();
		commonheadertitle.setText(getResources()
				.getString(R.string.delay_name_title));
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		commonheaderrightbtn
				.setBackgroundResource(R.drawable.device_detail_more);
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					// 获取分辨率
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// Division binds before subtraction, so the x offset is screen width minus
					// half the submenu width; for example 1080 - 300 / 2 gives 930.
					int screenWidth = dm.widthPixels
							- (int) getResources()
									.getDimension(
											R.dimen.scene_control_submenu_width)
							/ 2;
					pop.showAsDropDown(
							scene_control_menu,
							screenWidth,
							(int) getResources().getDimension(
									R.dimen.scene_control_submenu_y));
				}
			}
		});

		// Both handlers must exist before any delete command can be sent; this activity acts as
		// both the MINA listener and its timeout listener.
		handler = new Handler(this);
		minaHandler = new MinaHandler(this, this);
		initView();
		scene_control_menu = (ImageButton) findViewById(R.id.scene_control_menu);
		View view = getLayoutInflater().inflate(R.layout.scene_control_menu,
				null);
		scene_control_menu_edit = (TextView) view
				.findViewById(R.id.scene_control_menu_edit);
		scene_control_menu_edit.setText(getResources().getString(
				R.string.delay_update));
		scene_control_menu_edit.setClickable(true);
		scene_control_menu_edit.setFocusable(true);
		scene_control_menu_update = (TextView) view
				.findViewById(R.id.scene_control_menu_update);
		scene_control_menu_update.setText(getResources().getString(
				R.string.delay_delete));
		scene_control_menu_update.setClickable(true);
		scene_control_menu_update.setFocusable(true);

		Drawable br_icon = getResources().getDrawable(
				R.drawable.delay_update_ico);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
				br_icon.getMinimumHeight());
		scene_control_menu_edit.setCompoundDrawables(br_icon, null, null, null);
		br_icon = getResources().getDrawable(R.drawable.delay_delete_ico);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
				br_icon.getMinimumHeight());
		scene_control_menu_update
				.setCompoundDrawables(br_icon, null, null, null);
		// 初始化SubMenu

		pop = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// Setting a background drawable, together with setOutsideTouchable, lets a touch outside
		// the popup dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		scene_control_menu_edit.setOnClickListener(scene_control_menu_editClick);
		scene_control_menu_update
				.setOnClickListener(scene_control_menu_updateClick);

		Bundle bundle = new Bundle();
		// The launching intent must carry extras; if getExtras returns null, the next line throws.
		bundle = getIntent().getExtras();
		delayTime = bundle.getLong("delayTime");
		mac = bundle.getString("mac");
		pwd = bundle.getString("pwd");
		fastFlag = bundle.getString("fastFlag");
		isDirect = bundle.getBoolean("isDirect");
		isOpen = bundle.getBoolean("isOpen");
		// Must run after initView, so the text views exist, and after delayTime is read.
		initDate();

	}

	private void initView() {
		daynum = (TextView) findViewById(R.id.daynum);
		hournum = (TextView) findViewById(R.id.hournum);
		minnum = (TextView) findViewById(R.id.minnum);

	}

	private void initDate() {
		long day;
		long hour;
		long minute;

		// Integer products are used; 86,400,000 still fits in an int. For example, 93,784,000 ms
		// gives day 1, hour 7,384,000 / 3,600,000 = 2 and minute 184,000 / 60,000 = 3, and the
		// leftover seconds are dropped.
		day = delayTime / (1000 * 60 * 60 * 24);
		hour = (delayTime % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		minute = (delayTime % (1000 * 60 * 60)) / (1000 * 60);

		// Values below 10 get a leading zero, for example 5 becomes "05". Three-digit day counts
		// are shown unpadded.
		daynum.setText(Integer.parseInt(day + "") < 10 ? "0" + day : "" + day);
		hournum.setText(Integer.parseInt(hour + "") < 10 ? "0" + hour : ""
				+ hour);
		minnum.setText(Integer.parseInt(minute + "") < 10 ? "0" + minute : ""
				+ minute);

	}

	// 修改延时设置
	private void updateDelay() {
		// Passes every device field plus the current delay, and sets updateFlag true so the next
		// screen receives an edit request rather than a bare new task.
		Bundle bundle = new Bundle();
		bundle.putString("fastFlag", fastFlag);
		bundle.putLong("delayTime", delayTime);
		bundle.putBoolean("isOpen", isOpen);
		bundle.putString("mac", mac);
		bundle.putString("pwd", pwd);
		bundle.putLong("delayTime", delayTime);
		bundle.putBoolean("updateFlag", true);
		bundle.putBoolean("isDirect", isDirect);
		Intent intent = new Intent();
		intent.setClass(DelaySettingActivity.this, AddDelayTaskActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	// 删除 延时任务
	private void deleteDelay() {
		// Fields are separated by percent signs: the device MAC and password, a hash-delimited
		// payload ending in unset, then the timer tag. The confirm prefix and suffix go to
		// Smart1Thread alongside it.
		String cmd = "wan_phone%" + mac + "%" + pwd + "%alarm#1023#y#2013#y"
				+ "#0#unset%timer";
		String confirmBeforeCmd = "wan_phone%" + mac + "%" + pwd + "%confirm#";
		String confirmAfterCmd = "%timer";

		// A checkMac result of 1 selects Smart1Thread. Any other result goes through Smart2Thread,
		// addressed by a JID built from the device MAC.
		if (DataUtil.checkMac(mac) == 1) {
			Smart1Thread st = new Smart1Thread(cmd, confirmBeforeCmd,
					confirmAfterCmd, handler, 45398, isDirect,
					DelaySettingActivity.this);
			st.start();
		} else {
			String userJID = mac + "@device-chat.example";
			String phoneMac = NetUtil.getMacAddress(this);
			// For example, "AA:BB:CC:DD:EE:FF" becomes "aa-bb-cc-dd-ee-ff"; this phone MAC
			// replaces the device MAC in the second command.
			phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
			cmd = "wan_phone%" + phoneMac + "%" + pwd + "%alarm#1023#y#2013#y"
					+ "#2013#y#0#unset#relay%timer";
			// The stored device record is looked up locally by MAC and handed to the thread along
			// with the MINA handler.
			DeviceModel model = DeviceDao.getDeviceByMac(this, mac);
			Smart2Thread s2t = new Smart2Thread(cmd, userJID, this, phoneMac,
					handler, model, "", minaHandler);
			s2t.start();
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Dispatch uses arg1, not what. Code 111 dismisses the dialog and finishes when the reply
		// contains "tack"; code 112 only dismisses it, without a toast.
		switch (msg.arg1) {
		// 删除成功
		case 111:
			if (myDialog != null) {
				myDialog.dismiss();
			}
			// Concatenation turns a null obj into "null", so contains cannot throw here.
			String receStr = "" + msg.obj;
			if (receStr.contains("tack")) {
				finish();
			}
			break;
		// 删除失败
		case 112:
			if (myDialog != null) {
				myDialog.dismiss();
			}
			break;
		}
		// Returning false lets the plain Handler's own empty handleMessage run as well.
		return false;
	}

	@Override
	protected void onStop() {
		// Finishing on stop means the screen is not kept once another activity covers it,
		// including the edit screen opened by updateDelay.
		finish();
		super.onStop();
	}

	@Override
	public void doReceive(Intent intent) {
		// 处理新消息
		String bsgMsg = intent.getStringExtra("msgBody");
		doReceviMsg(bsgMsg);
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		// Handles XMPP replies the same way as broadcasts.
		String body = event.msg;
		doReceviMsg(body);
	}

	@Override
	public void doWhenTimeOut(IoSession session) {
		// 超时，关闭timeOut对话框
		if (myDialog != null) {
			myDialog.dismiss();
		}
		Toast.makeText(DelaySettingActivity.this,
				getResources().getString(R.string.timeout), Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void receiveMsg(Object backMsg) {
		// Concatenation converts a null reply to "null" before parsing.
		String bsgMsg = backMsg + "";
		doReceviMsg(bsgMsg);

	}

	/**
	 * 处理接受到的返回值
	 * 
	 * @param bsgMsg
	 */
	private void doReceviMsg(String bsgMsg) {
		// The message goes through the handler so the dialog and finish calls happen on its
		// looper. Replies lacking either marker are ignored, which leaves the dialog to its own
		// timeout.
		Message message = Message.obtain();
		if (bsgMsg.contains("tack")) {
			if (bsgMsg.contains("unset")) {
				message.arg1 = 111;
				message.obj = bsgMsg;
				handler.sendMessage(message);
			}
		}
	}

	@Override
	public void initHongMiHeader() {
		// Alternative header setup: tapping the title or back button closes the screen, and the
		// right button toggles the same popup as the common header.
		TextView hongmi_header_title = (TextView) this
				.findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(
				R.string.delay_name_title));
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		ImageButton hongmi_header_back = (ImageButton) this
				.findViewById(R.id.hongmi_header_back);
		// Any touch event, even the first down, finishes the activity and is consumed by returning
		// true.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});

		ImageButton hongmi_header_rightbtn = (ImageButton) this
				.findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setVisibility(View.VISIBLE);
		hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					// 获取分辨率
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// Same offset as the common header: screen width minus half the submenu width.
					int screenWidth = dm.widthPixels
							- (int) getResources()
									.getDimension(
											R.dimen.scene_control_submenu_width)
							/ 2;
					pop.showAsDropDown(
							scene_control_menu,
							screenWidth,
							(int) getResources().getDimension(
									R.dimen.scene_control_submenu_y));
				}
			}
		});

	}

}
