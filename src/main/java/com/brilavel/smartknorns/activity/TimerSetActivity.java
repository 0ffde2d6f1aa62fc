/*
 * Lets the user create or edit a device timer with an on time, an off time, an enable switch for
 * each, and seven weekday repeat buttons, then sends it to the device. onCreate reads the device
 * mac, password, mode flag and any existing timer values from the intent extras, and iniUpdataData
 * loads them into the switches, time labels and the dayFlag array. Saving goes through doSave,
 * which builds the command with getCmd and hands it to Smart1Thread or Smart2Thread depending on
 * DataUtil.checkMac. Replies from three listener callbacks are filtered in doReceviMsg and posted
 * to handleMessage, which patches the shared DeviceDetailActivity timer list and closes the
 * screen.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.BitmapUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.mina.core.session.IoSession;

/**
 * 定时管理界面
 */
public class TimerSetActivity extends RootActivity implements Handler.Callback, View.OnClickListener,
		SwitchButton.OnChangedListener, TimePicker.OnTimeChangedListener, MinaListener,
		MinaResponseTimeOutListener {
	/**
	 * Handler created on the main thread with this activity as its callback; the send threads and
	 * doReceviMsg post results here, and handleMessage switches on msg.arg1.
	 */
	private Handler handler;
	private TimePicker timePicker;
	/**
	 * timepicker_main is the container shown and hidden together with timePicker whenever a time
	 * row or switch is used.
	 */
	private RelativeLayout open_layout, close_layout, timepicker_main;
	private SwitchButton open_switchButton, close_switchButton;

	/**
	 * Progress dialog created by each doSave call and dismissed by handleMessage, doWhenTimeOut
	 * and onDestroy; it stays null until the first save, hence the null checks.
	 */
	private SuperProgressDialog myDialog;

	/**
	 * The open and close labels hold "HH:mm" text and are the only place the chosen times live:
	 * getCmd reads them and onClick parses them back into the picker.
	 */
	private TextView timerset_open_time, timerset_close_time,
			timerset_set_cancel, timerset_set_title, timerset_set_ok;
	/** 定时天数 */
	private boolean[] dayFlag = new boolean[7];
	/**
	 * finishCmd keeps the last command built by getCmd so handleMessage can store it in the timer
	 * list; fastFlag equal to "ok" saves at once, and any other value becomes the message of a
	 * confirm dialog first.
	 */
	private String finishCmd = "", fastFlag = "";
	/**
	 * Buttons 1 to 6 map to dayFlag[1] to dayFlag[6], while button 7 maps to dayFlag[0].
	 */
	private Button timer_repeat_date_1, timer_repeat_date_2,
			timer_repeat_date_3, timer_repeat_date_4, timer_repeat_date_5,
			timer_repeat_date_6, timer_repeat_date_7;
	/** 是否已有定时 */
	private boolean hasTimer;
	/** Mac地址 */
	private String mac = "", pwd = "";
	/** 是否为局域网通信 */
	private boolean isDirect = false;
	/**
	 * Passed to Smart2Thread on the relay path; this activity is both its message listener and its
	 * response-timeout listener.
	 */
	private MinaHandler minaHandler;
	/**
	 * Id of the timer being edited; getCmd parses it as an int for edits and handleMessage
	 * compares it with the second '#' field of list entries.
	 */
	private String timerid;
	/**
	 * "update" edits an existing timer, "light" edits and sends "light" instead of "relay" and
	 * closes without touching the list; any other value creates a new timer.
	 */
	private String flag;
	/**
	 * Device record looked up by mac in onCreate and passed to Smart2Thread.
	 */
	private DeviceModel model;

	/**
	 * Sets up the standard header: the left button leaves through doBack, and the right button
	 * saves, going through a confirm dialog whose message is fastFlag unless fastFlag is "ok".
	 */
	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doBack();
			}
		});
		commonheaderrightbtn.setBackgroundColor(getResources().getColor(R.color.none_color));
		commonheaderrightbtn.setText(getResources().getString(R.string.complete));
		commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("ok".equals(fastFlag)) {
					doSave();
				} else {

					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doSave();
						}
					};
					AlertUtil.showDialog(TimerSetActivity.this,
							getResources().getString(R.string.iscontinue),
							fastFlag, save);

				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Analytics resume is wrapped so a failure there cannot break the activity's resume;
			// onPause calls the agent without a guard.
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

	/**
	 * Shows a progress dialog with an 11500 ms timeout that only shows a toast, then sends the
	 * command over one of two paths. getCmd is called here, so finishCmd is refreshed on every
	 * save before any reply can arrive.
	 */
	private void doSave() {
		myDialog = ShowDialogUtil.showSuperProgressDiaglog(
				TimerSetActivity.this,
				getResources().getString(R.string.waiting), getResources()
						.getString(R.string.saving), 11500,
				new SuperProgressDialog.OnTimeOutListener() {
					public void onTimeOut(SuperProgressDialog progressDialog) {
						Toast.makeText(
								TimerSetActivity.this,
								getResources().getString(R.string.timeout),
								Toast.LENGTH_LONG).show();
					}
				});
		// A checkMac result of 1 takes the Smart1Thread path on port 45398, with a confirm command
		// sent around the main one and isDirect passed through.
		if (DataUtil.checkMac(mac) == 1) {
			// Shape of the result:
			// "wan_phone%<mac>%<pwd>%alarm#<id>#y#<on>#y#<off>#y#<days>#set%timer", since getCmd
			// always ends with '#'.
			String cmd = "wan_phone%" + mac + "%" + pwd + "%" + getCmd()
					+ "set%timer";
			int port = 45398;
			String beforeCmd = "wan_phone%" + mac + "%" + pwd + "%confirm#";
			String afterCmd = "%timer";
			Smart1Thread st = new Smart1Thread(cmd, beforeCmd,
					afterCmd, handler, port, isDirect, this);
			st.start();
		} else {
			// Relay path: the target JID is the device mac plus a fixed XMPP domain, and the
			// phone's own MAC, colons turned to dashes and lowercased, takes the mac slot in the
			// command.
			String userJID = mac + "@xmpp-host.example";
			String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-")
					.toLowerCase();
			String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%" + getCmd()
					+ "set#relay%timer";
			// Light timers send "set#light" instead of "set#relay"; the rest of the command is the
			// same.
			if ("light".equals(flag)) {
				cmd = cmd.replace("relay", "light");
			}
			// 日志中隐藏密码
			LogUtil.logMsg(this, cmd.replace("%" + pwd + "%", "%***%"));
			Smart2Thread s2t = new Smart2Thread(cmd, userJID, this, phoneMac,
					handler, model, "", minaHandler);
			s2t.start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads all setup from the intent extras; getExtras() is used without a null check, so the
		// caller must always supply them.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.timersetting);
		initCommonHeader(getResources().getString(R.string.timer_title_back));
		handler = new Handler(this);
		minaHandler = new MinaHandler(this, this);
		Bundle bundle = new Bundle();
		bundle = getIntent().getExtras();
		mac = bundle.getString("mac");
		pwd = bundle.getString("pwd");
		isDirect = bundle.getBoolean("isDirect");
		hasTimer = bundle.getBoolean("hasTimer");
		timerid = bundle.getString("timerid");
		fastFlag = bundle.getString("fastFlag");
		// Looked up after mac is read, as the lookup key comes from the extras.
		model = DeviceDao.getDeviceByMac(this, mac);
		// initView must run before the listener calls below, because it is what fills every view
		// field.
		initView();
		open_switchButton.setOnChangedListener(this);
		close_switchButton.setOnChangedListener(this);
		timerset_open_time.setOnClickListener(this);
		timerset_close_time.setOnClickListener(this);
		timerset_set_ok.setOnClickListener(this);
		timerset_set_cancel.setOnClickListener(this);
		open_layout.setOnClickListener(this);
		close_layout.setOnClickListener(this);
		timePicker.setOnTimeChangedListener(this);

		timer_repeat_date_7.setOnClickListener(this);
		timer_repeat_date_6.setOnClickListener(this);
		timer_repeat_date_5.setOnClickListener(this);
		timer_repeat_date_4.setOnClickListener(this);
		timer_repeat_date_3.setOnClickListener(this);
		timer_repeat_date_2.setOnClickListener(this);
		timer_repeat_date_1.setOnClickListener(this);

		String openTime = bundle.getString("openTime");
		String closetime = bundle.getString("closetime");
		String repartDate = bundle.getString("repartDate");
		String openEn = bundle.getString("openEn");
		String closeEn = bundle.getString("closeEn");
		flag = bundle.getString("flag");

		// Only "update" and "light" load the passed timer values; any other flag keeps initView's
		// defaults of now plus 2 and now plus 12 minutes.
		if ("update".equals(flag) || "light".equals(flag)) {
			commonheadertitle.setText("修改定时");
			updateTimer(openTime, closetime, repartDate, openEn, closeEn);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes a dialog still showing from a save so it is not left attached to a finished
		// window.
		if (myDialog != null) {
			myDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Background setup; on SDK 11 and below the half-size background bitmap is wrapped in a
	 * BitmapDrawable and set on timerset_mainbg.
	 */
	protected void initBg() {
		LinearLayout timerset_mainbg = (LinearLayout) this.findViewById(R.id.timerset_mainbg);
		if (Build.VERSION.SDK_INT > 11) {
			BitmapUtil.makeBitMap(getResources(), R.drawable.mainbg);
		} else {
			Bitmap bitmap = BitmapUtil.makeBitMap(getResources(), R.drawable.half_mainbg);
			BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
			timerset_mainbg.setBackgroundDrawable(bd);
		}
	}

	protected void initView() {
		initBg();
		open_layout = (RelativeLayout) this.findViewById(R.id.open_layout);
		close_layout = (RelativeLayout) this.findViewById(R.id.close_layout);
		timepicker_main = (RelativeLayout) this.findViewById(R.id.timepicker_main);
		open_switchButton = (com.brilavel.smartknorns.component.SwitchButton) this
				.findViewById(R.id.open_timer_switch);
		// Both switches start checked, so a new timer has both the on and off actions enabled
		// unless the user turns one off.
		open_switchButton.setChecked(true);
		close_switchButton = (com.brilavel.smartknorns.component.SwitchButton) this
				.findViewById(R.id.close_timer_switch);
		close_switchButton.setChecked(true);
		timePicker = (TimePicker) this.findViewById(R.id.tpPicker);
		// 24-hour mode matches the "HH:mm" labels that onClick parses and onTimeChanged writes.
		timePicker.setIs24HourView(true);
		// 重复次数 按钮
		timer_repeat_date_7 = (Button) this.findViewById(R.id.timer_repeat_date_7);
		timer_repeat_date_6 = (Button) this.findViewById(R.id.timer_repeat_date_6);
		timer_repeat_date_5 = (Button) this.findViewById(R.id.timer_repeat_date_5);
		timer_repeat_date_4 = (Button) this.findViewById(R.id.timer_repeat_date_4);
		timer_repeat_date_3 = (Button) this.findViewById(R.id.timer_repeat_date_3);
		timer_repeat_date_2 = (Button) this.findViewById(R.id.timer_repeat_date_2);
		timer_repeat_date_1 = (Button) this.findViewById(R.id.timer_repeat_date_1);
		// 定时取消
		timerset_set_cancel = (TextView) this.findViewById(R.id.timerset_set_cancel);
		timerset_set_title = (TextView) this.findViewById(R.id.timerset_set_title);
		timerset_set_ok = (TextView) this.findViewById(R.id.timerset_set_ok);
		// 开启关闭 状态显示
		timerset_open_time = (TextView) this.findViewById(R.id.timerset_open_time);
		timerset_close_time = (TextView) this.findViewById(R.id.timerset_close_time);
		// 默认时间

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		// Default open time is now plus 2 minutes and close time 10 minutes after that; at 23:55
		// open becomes 23:57 and close 00:07, since Calendar rolls hour and day.
		calendar.add(Calendar.MINUTE, 2);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);// 小时
		int minute = calendar.get(Calendar.MINUTE);// 分

		// Zero-pads each part below 10, so hour 7 and minute 5 give "07:05", the form onClick
		// splits on ':' and parses.
		timerset_open_time.setText((hour < 10 ? ("0" + hour) : hour) + ":"
				+ (minute < 10 ? ("0" + minute) : minute));

		calendar.add(Calendar.MINUTE, 10);
		hour = calendar.get(Calendar.HOUR_OF_DAY);// 小时
		minute = calendar.get(Calendar.MINUTE);// 分
		timerset_close_time.setText((hour < 10 ? ("0" + hour) : hour) + ":"
				+ (minute < 10 ? ("0" + minute) : minute));

		// The picker starts at the close time, because hour and minute were overwritten by the
		// second calculation.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);

	}

	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) this.findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.timer_title_back));
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				doBack();
			}
		});

		ImageButton hongmi_header_back = (ImageButton) this.findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				doBack();
				return true;
			}
		});

		ImageButton hongmi_header_rightbtn = (ImageButton) this
				.findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
		hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if ("ok".equals(fastFlag)) {
					doSave();
				} else {

					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doSave();
						}
					};
					AlertUtil.showDialog(TimerSetActivity.this, getResources()
							.getString(R.string.iscontinue), fastFlag, save);
				}
			}
		});
	}

	/**
	 * 更新定时
	 * 
	 * @param openTime
	 * @param closetime
	 * @param repartDate
	 * @param openEn
	 * @param closeEn
	 */

	private void updateTimer(String openTime, String closetime,
			String repartDate, String openEn, String closeEn) {
		// Only delegates to iniUpdataData with the same arguments.
		iniUpdataData(openTime, closetime, repartDate, openEn, closeEn);
	}

	/**
	 * 修改数据
	 * 
	 * @param openTime
	 * @param closetime
	 * @param repartDate
	 * @param openEn
	 * @param closeEn
	 */
	private void iniUpdataData(String openTime, String closetime,
			String repartDate, String openEn, String closeEn) {

		// Shows the passed times first; they are replaced by the now plus 2 and plus 12 minute
		// defaults unless hasTimer is true or flag is "update", so a "light" call without an
		// existing timer starts from fresh times.
		timerset_open_time.setText(openTime);
		timerset_close_time.setText(closetime);
		if (hasTimer || "update".equals(flag)) {
		} else {
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			calendar.add(Calendar.MINUTE, 2);

			int hour = calendar.get(Calendar.HOUR_OF_DAY);// 小时
			int minute = calendar.get(Calendar.MINUTE);// 分

			timerset_open_time.setText((hour < 10 ? ("0" + hour) : hour) + ":"
					+ (minute < 10 ? ("0" + minute) : minute));

			calendar.add(Calendar.MINUTE, 10);
			hour = calendar.get(Calendar.HOUR_OF_DAY);// 小时
			minute = calendar.get(Calendar.MINUTE);// 分
			timerset_close_time.setText((hour < 10 ? ("0" + hour) : hour) + ":"
					+ (minute < 10 ? ("0" + minute) : minute));

			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
		}
		// Any openEn or closeEn other than "n", null included, leaves that switch checked.
		if ("n".equals(openEn)) {
			open_switchButton.setChecked(false);
		} else {
			open_switchButton.setChecked(true);
		}
		if ("n".equals(closeEn)) {
			close_switchButton.setChecked(false);
		} else {
			close_switchButton.setChecked(true);
		}
		// repartDate is compared with localized day labels and must be non-null for the contains
		// calls; the one-time label is checked only for button 1, and each other button lights
		// when the text contains its own label or equals the everyday label.
		if (getResources().getString(R.string.timer_repeat_date_onetime).equals(repartDate)) {
			timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[1] = false;
			timer_repeat_date_1.setTextColor(getResources().getColor(R.color.black));
		} else if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_1))
				|| getResources().getString(R.string.timer_repeat_date_everyday)
						.equals(repartDate)) {
			timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[1] = true;
			timer_repeat_date_1.setTextColor(getResources().getColor(R.color.white));
		} else {
			timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[1] = false;
			timer_repeat_date_1.setTextColor(getResources().getColor(R.color.black));
		}

		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_2))
				|| getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[2] = true;
			timer_repeat_date_2.setTextColor(getResources().getColor(R.color.white));
		} else {
			timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[2] = false;
			timer_repeat_date_2.setTextColor(getResources().getColor(R.color.black));
		}

		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_3))
				|| getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[3] = true;
			timer_repeat_date_3.setTextColor(getResources().getColor(R.color.white));
		} else {
			timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[3] = false;
			timer_repeat_date_3.setTextColor(getResources().getColor(R.color.black));
		}

		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_4))
				|| getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[4] = true;
			timer_repeat_date_4.setTextColor(getResources().getColor(R.color.white));
		} else {
			timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[4] = false;
			timer_repeat_date_4.setTextColor(getResources().getColor(R.color.black));
		}

		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_5))
				|| getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[5] = true;
			timer_repeat_date_5.setTextColor(getResources().getColor(R.color.white));
		} else {
			timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[5] = false;
			timer_repeat_date_5.setTextColor(getResources().getColor(R.color.black));
		}

		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_6))
				|| getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[6] = true;
			timer_repeat_date_6.setTextColor(getResources().getColor(R.color.white));
		} else {
			timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[6] = false;
			timer_repeat_date_6.setTextColor(getResources().getColor(R.color.black));
		}

		// Button 7 sets dayFlag[0], the slot getCmd reports as day 1 and encodes as 8 when it is
		// the first set day.
		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_7))
				|| getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[0] = true;
			timer_repeat_date_7.setTextColor(getResources().getColor(R.color.white));
		} else {
			timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[0] = false;
			timer_repeat_date_7.setTextColor(getResources().getColor(R.color.black));
		}

	}

	/**
	 * 获取命令
	 * 
	 * @return
	 */
	public String getCmd() {
		// Builds the alarm part of the device command as
		// "alarm#id#y#onTime#onEnabled#offTime#offEnabled#days#" and stores it in finishCmd for
		// handleMessage.
		String cmd = "alarm#";
		// Math.round of a value in [0, 1022) gives an id from 0 to 1022.
		int id = (int) Math.round(Math.random() * 1022); // 设备根据ID确定修改的定时
		// 先判断元素内容是否相同
		int index = 0;
		// For a non-empty list the id is redrawn until it matches no entry's second '#' field; a
		// hit resets index to 0 so the whole list is rechecked against the new id. Each entry
		// needs at least two '#' fields.
		if (DeviceDetailActivity.timeLength != 0) {
			do {

				String data[] = DeviceDetailActivity.timeList[index].split("#");
				if (("" + id).equals(data[1])) {
					index = 0;
					id = (int) Math.round(Math.random() * 1022);
				} else {
					index++;
				}
			} while (index != DeviceDetailActivity.timeLength);
		} else {
			id = (int) Math.round(Math.random() * 1022);
		}

		// Edits reuse timerid instead of the random id, so the device replaces that timer; timerid
		// must then parse as an int.
		if ("update".equals(flag) || "light".equals(flag)) {
			id = Integer.parseInt(timerid);
		}
		String repeatCmd = "";
		int n = 0;
		boolean isRepart = false;
		// Walks dayFlag 0 to 6: repeatCmd collects i+1 for each set day behind a comma, and n
		// records the first set day, as 8 for index 0 or i+1 otherwise. Flags at 0 and 3 give
		// repeatCmd ",1,4", n 8 and days field "1,4".
		for (int i = 0; i < 7; i++) {
			if (dayFlag[i] == true && isRepart == false) {
				isRepart = true;
				if (i == 0) {
					n = 8;
				} else {
					n = i + 1;
				}
			}
			if (dayFlag[i] == true) {
				repeatCmd += "," + (i + 1);
			}
		}
		// TimerUtil.getDate turns the first repeat day, the label text and the repeat flag into
		// each time field; the off time also receives onTimeStr.
		String onTimeStr = TimerUtil.getDate(n, "" + timerset_open_time.getText(), isRepart);
		String offTimeStr = TimerUtil.getDate(n, "" + timerset_close_time.getText(), isRepart,
				onTimeStr);
		cmd += Integer.toString(id) + "#";// id
		// The active field is always "y"; only the on and off actions can be disabled.
		cmd += "y#";// 激活
		if (open_switchButton.getChecked() == true) {
			cmd += onTimeStr + "#y#";
		} else {
			cmd += onTimeStr + "#n#";
		}
		if (close_switchButton.getChecked() == true) {
			cmd += offTimeStr + "#y#";
		} else {
			cmd += offTimeStr + "#n#";
		}
		// 重复次数
		if (isRepart == false) {
			// With no day set, the days field is "0"; otherwise substring(1) drops the leading
			// comma.
			cmd += "0#";
		} else {
			cmd += repeatCmd.substring(1) + "#";
		}
		finishCmd = cmd;
		return cmd;

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Code 111 comes from doReceviMsg on a matching reply; code 112 only dismisses the dialog.
		// Returning false lets Handler run its own handleMessage afterwards.
		switch (msg.arg1) {
		case 111:
			if (myDialog != null) {
				myDialog.dismiss();
			}
			// Light timers close without touching DeviceDetailActivity's list.
			if ("light".equals(flag)) {
				finish();
				break;
			}
			List<String> list = new ArrayList<String>();
			// Update replaces every entry whose id equals timerid with finishCmd, leaving the
			// length unchanged.
			if ("update".equals(flag)) {
				for (int i = 0; i < DeviceDetailActivity.timeLength; i++) {
					if (timerid.equals(DeviceDetailActivity.timeList[i]
							.split("#")[1])) {
						DeviceDetailActivity.timeList[i] = finishCmd;
					}
				}
			} else {
				// New timer: copies entries until the first whose id equals the saved id, then
				// appends finishCmd and rebuilds the array and its length. List ids 5 and 9 with
				// new id 7 give 5, 9, 7 and length 3.
				for (int i = 0; i < DeviceDetailActivity.timeLength; i++) {
					int tid = Integer
							.parseInt(DeviceDetailActivity.timeList[i]
									.split("#")[1]);
					int saveTid = Integer.parseInt(finishCmd.split("#")[1]);
					if (tid != saveTid) {
						list.add(DeviceDetailActivity.timeList[i]);
					} else {
						break;
					}
				}
				list.add(finishCmd);
				// The list always holds at least finishCmd, so toArray returns an array exactly
				// the list's size and timeLength matches it.
				DeviceDetailActivity.timeList = list.toArray(new String[1]);
				DeviceDetailActivity.timeLength = DeviceDetailActivity.timeList.length;
			}
			finish();
			break;
		case 112:
			if (myDialog != null) {
				myDialog.dismiss();
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Cancel and ok only hide the picker, time rows open it at that label's time, and day
		// buttons toggle their dayFlag slot and pressed look.
		switch (v.getId()) {
		case R.id.timerset_set_cancel:
			timepicker_main.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			break;
		// Same as cancel, because onTimeChanged already wrote each picker change into the label.
		case R.id.timerset_set_ok:
			timepicker_main.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			break;
		case R.id.timerset_open_time:
		case R.id.open_layout:
            timePicker.setVisibility(View.VISIBLE);
			timepicker_main.setVisibility(View.VISIBLE);
			// The title is set before setCurrentHour because those calls fire onTimeChanged, which
			// picks the label to write by this title.
			timerset_set_title.setText(getResources().getString(R.string.timerset_open));
			String opentime = "" + timerset_open_time.getText();
			// The label must hold "HH:mm"; hour and minute come from the two parts around ':'.
			int hour = Integer.parseInt(opentime.split(":")[0]);
			int minute = Integer.parseInt(opentime.split(":")[1]);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			break;
		// Button 7 toggles dayFlag[0], not dayFlag[7], which the seven-slot array does not have.
		case R.id.timer_repeat_date_7:
			if (dayFlag[0]) {
				timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[0] = false;
				timer_repeat_date_7.setTextColor(getResources().getColor(R.color.black));
			} else {
				timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[0] = true;
				timer_repeat_date_7.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.timer_repeat_date_1:
			if (dayFlag[1]) {
				timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[1] = false;
				timer_repeat_date_1.setTextColor(getResources().getColor(R.color.black));
			} else {
				timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[1] = true;
				timer_repeat_date_1.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.timer_repeat_date_2:
			if (dayFlag[2]) {
				timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[2] = false;
				timer_repeat_date_2.setTextColor(getResources().getColor(R.color.black));
			} else {
				timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[2] = true;
				timer_repeat_date_2.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.timer_repeat_date_3:
			if (dayFlag[3]) {
				timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[3] = false;
				timer_repeat_date_3.setTextColor(getResources().getColor(R.color.black));
			} else {
				timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[3] = true;
				timer_repeat_date_3.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.timer_repeat_date_4:
			if (dayFlag[4]) {
				timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[4] = false;
				timer_repeat_date_4.setTextColor(getResources().getColor(R.color.black));
			} else {
				timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[4] = true;
				timer_repeat_date_4.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.timer_repeat_date_5:
			if (dayFlag[5]) {
				timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[5] = false;
				timer_repeat_date_5.setTextColor(getResources().getColor(R.color.black));
			} else {
				timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[5] = true;
				timer_repeat_date_5.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.timer_repeat_date_6:
			if (dayFlag[6]) {
				timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[6] = false;
				timer_repeat_date_6.setTextColor(getResources().getColor(R.color.black));
			} else {
				timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[6] = true;
				timer_repeat_date_6.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.timerset_close_time:
		case R.id.close_layout:
            timePicker.setVisibility(View.VISIBLE);
			timepicker_main.setVisibility(View.VISIBLE);
			timerset_set_title.setText(getResources().getString(R.string.timerset_close));
			String clsoetime = "" + timerset_close_time.getText();
			// Same as the open row, with the close title so picker changes land in the close
			// label.
			int hour1 = Integer.parseInt(clsoetime.split(":")[0]);
			int minute1 = Integer.parseInt(clsoetime.split(":")[1]);
			timePicker.setCurrentHour(hour1);
			timePicker.setCurrentMinute(minute1);
			break;
		default:
			break;
		}
	}

	private void doBack() {
		// Both branches call finish(), so leaving never saves.
		if ("light".equals(flag)) {
			finish();
		} else {
			finish();
		}
	}

	/**
	 * Keydown
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// doBack finishes the screen, and the key is still passed on to super.
			doBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// Finishing on stop means the screen does not survive being hidden, and any unsaved edits
		// are dropped.
		finish();
		super.onStop();
	}

	/**
	 * 开启 switchbutton
	 *
	 */
	@Override
	public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
		// Turning a switch on opens the picker with the matching title so later picker changes
		// write to that label; turning it off hides the picker. The enabled state itself is read
		// by getCmd through getChecked.
		switch (wiperSwitch.getId()) {
		case R.id.open_timer_switch:
			if (checkState) {
				timePicker.setVisibility(View.VISIBLE);
				timepicker_main.setVisibility(View.VISIBLE);
				timerset_set_title.setText(getResources().getString(R.string.timerset_open));
			} else {
				timepicker_main.setVisibility(View.GONE);
				timePicker.setVisibility(View.GONE);
			}
			break;
		case R.id.close_timer_switch:
			if (checkState) {
				timePicker.setVisibility(View.VISIBLE);
				timepicker_main.setVisibility(View.VISIBLE);
				timerset_set_title.setText(getResources().getString(R.string.timerset_close));
			} else {
				timepicker_main.setVisibility(View.GONE);
				timePicker.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

		// Writes the picker value, padded so 9 and 5 become "09:05", to the open label only when
		// the title text equals this literal; any other title writes the close label, so the
		// literal must match the open title resource for open edits to land.
		if ("开启时间".equals(timerset_set_title.getText())) {
			timerset_open_time
					.setText((hourOfDay < 10 ? ("0" + hourOfDay) : hourOfDay)
							+ ":" + (minute < 10 ? ("0" + minute) : minute));
		} else {
			timerset_close_time
					.setText((hourOfDay < 10 ? ("0" + hourOfDay) : hourOfDay)
							+ ":" + (minute < 10 ? ("0" + minute) : minute));
		}

	}

	/**
	 * 接收到消息
	 */
	@Override
	public void doReceive(Intent intent) {
		// Broadcast path: the reply text arrives under the "msgBody" extra.
		String msg = intent.getStringExtra("msgBody");
		doReceviMsg(msg);
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		// XMPP path: the reply text is the event's msg field.
		String msg = event.msg;
		doReceviMsg(msg);

	}

	@Override
	public void doWhenTimeOut(IoSession session) {
		// MINA response timeout: closes the progress dialog and shows the same timeout toast as
		// the dialog's own timeout.
		if (myDialog != null) {
			myDialog.dismiss();
		}
		Toast.makeText(this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
	}

	@Override
	public void receiveMsg(Object msg) {
		// Concatenating with "" turns a null msg into the text "null", so doReceviMsg always gets
		// a non-null string here.
		String message = msg + "";
		doReceviMsg(message);
	}

	private void doReceviMsg(String message) {
		// A reply containing both "tack" and "set" counts as success and is posted as code 111
		// with the text in obj; other replies are ignored. Posting through handler runs
		// handleMessage on the main thread, where handler was created. The message must be
		// non-null for contains.
		Message backMsg = Message.obtain();
		if (message.contains("tack") && message.contains("set")) {
			backMsg.arg1 = 111;
			backMsg.obj = message;
			handler.sendMessage(backMsg);
		}
	}
}
