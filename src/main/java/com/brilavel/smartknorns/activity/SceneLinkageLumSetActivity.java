/*
 * Edits a light-level condition for a scene linkage, with an optional time window that can repeat
 * on chosen weekdays. onCreate builds the popup and the views, then initData reloads any saved
 * rows for the sceneId extra. The user picks a sensor device from the shortcut list, then picks
 * "greater than" or "less than" and a level from one to five in the popup. doSave joins the timer
 * part and the light part into SceneDetailActivity.linakgeCMD and returns a summary bundle. The
 * fields tempNum1, tempNum2, trigNum, isMore, linkageMac and dayFlag are shared between these
 * steps.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.BitmapUtil;
import com.brilavel.smartknorns.commonutil.ChoiceOnClickListener;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LinkageUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.LinkageDetailDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.LinkageDetailModel;
import com.brilavel.smartknorns.database.model.LinkageTempModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One object serves as the listener for clicks, time-picker changes, the timer switch, the
 * press-and-hold step buttons and the handler messages those presses send.
 */
public class SceneLinkageLumSetActivity extends RootActivity implements View.OnClickListener,
		TimePicker.OnTimeChangedListener,SwitchButton.OnChangedListener,View.OnTouchListener,Handler.Callback{
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. It is volatile because the
	 * repeat thread in onTouch polls it to know when the finger has lifted.
	 */
	private volatile boolean isTouchDown;
	/**
	 * Bumped on every press. A repeat thread keeps running only while its captured token still
	 * equals this value, so a new press ends any older loop even if no release was seen.
	 */
	private volatile int touchToken;
	/**
	 * Devices offered in the choice dialog, compacted so that the dialog's chosen index maps
	 * straight into this array.
	 */
	private ShortCutModel[] devices;
	private RelativeLayout close_layout;
	private RelativeLayout open_layout;
	/**
	 * Section holding the open and close times and the weekday buttons. It is visible only while
	 * the timer switch is on.
	 */
	private LinearLayout timer_bg_layout;
	private LinearLayout scene_linkage_close;
	private LinearLayout timerset_mainbg;
	private LinearLayout scene_canadd_layout2;
	private SwitchButton timer_sbt;
	private RelativeLayout linkage_body_layout;
	/**
	 * Container shown while the open or close time is being edited in the picker.
	 */
	private RelativeLayout timepicker_main;
	private Button timer_repeat_date_7;
	private Button timer_repeat_date_6;
	private Button timer_repeat_date_5;
	private Button timer_repeat_date_4;
	private Button timer_repeat_date_3;
	private Button timer_repeat_date_2;
	private Button timer_repeat_date_1;
	/**
	 * Its text decides which time field onTimeChanged writes to: the open time while it shows the
	 * open label, otherwise the close time.
	 */
	private TextView timerset_set_title;
	private TextView timerset_set_cancel;
	private TextView timerset_set_ok;
	private TextView linkage_timer_opentime;
	private TextView linkage_timer_closetime;
	private TextView linkage_condition;
	private TextView linkage_title;
	private TimePicker timePicker;
	private Handler handler;
	/**
	 * True while the chosen condition is "greater than" (val1, trigger number "4"). The ok handler
	 * compares it with the checkboxes to see whether the direction changed and a new trigger
	 * number is needed.
	 */
	private boolean isMore;
	/**
	 * Repeat flags of the week days, index 0 is Sunday
	 */
	private boolean[] dayFlag = new boolean[7];
	/**
	 * scene id of the linkage being edited
	 */
	private String sceneId;
	/**
	 * whether there are unsaved changes
	 */
	private boolean isChanged;
	/**
	 * xml trignum for sensor
	 */
	private String trigNum;
	/**
	 * Trigger number of the timer condition. It is loaded from saved rows, or requested from
	 * LinkageUtil at save time when empty; the value "none" means no slot was available.
	 */
	private String timerTrigNum;
	/**
	 * popup window relative
	 */
	private PopupWindow linkagePop;
	private TextView linkage_pop_title;
	private TextView linkage_val1_title;
	private TextView linkage_val2_title;
	private TextView linkage_delete_title;
	private CheckBox val1_cbo;
	private CheckBox val2_cbo;
	private CheckBox delete_cbo;
	/**
	 * Five level labels. tempNum1 and tempNum2 index this array in the range 0..4, and the value
	 * sent or saved is the index plus one.
	 */
	private String[] limStr = new String[] { "一级", "两级", "三级", "四级", "五级" };
	/**
	 * Delay in milliseconds between repeat steps while a step button is held. Each press resets it
	 * to 500 before the thread lowers it.
	 */
	private int accelerationVal = 1000;
	private ImageButton val1_subbtn;
	private ImageButton val1_addbtn;
	private ImageButton val2_subbtn;
	private TextView linkage_val1_text;
	private TextView linkage_val2_text;
	private TextView linkage_cancel;
	private TextView linkage_ok;
	private RelativeLayout linkage_cancel_layout;
	private RelativeLayout linkage_ok_layout;
	/**
	 * Progress dialog shown during doSave and dismissed before a result is returned or a limit
	 * message is shown.
	 */
	private SuperProgressDialog myDialog;
	/**
	 * MAC of the selected light sensor. It stays empty until a device is chosen or loaded, and
	 * doSave refuses to run while it is empty.
	 */
	private String linkageMac = "";
	private String linkagePwd = "";
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics call is wrapped so that an exception there is only logged and the resume
		// goes on.
		try {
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
	 * init background image
	 * */
	protected void initBg() {
		// Looks up the main layout locally so it can be used before initView binds its fields.
		LinearLayout timerset_mainbg = (LinearLayout) findViewById(R.id.timerset_mainbg);
		if (Build.VERSION.SDK_INT > 11)
		{
			Bitmap bitmapbg = BitmapUtil.makeBitMap(this.getResources(),
					R.drawable.mainbg);	
		}
		else {
			// On API level 11 and below the half-size background is decoded and set on the main
			// layout.
			Bitmap bitmapbg = BitmapUtil.makeBitMap(this.getResources(),
					R.drawable.half_mainbg);
			BitmapDrawable bitmapDrawablebg = new BitmapDrawable(
					this.getResources(), bitmapbg);
			timerset_mainbg.setBackgroundDrawable(bitmapDrawablebg);
		}
	}

	/**
	 * 
	 * initial all UI views, initData method will initial controllers' status
	 * and semantic
	 */
	protected void initView() {
		// The background is set up first, so it is in place before the views are bound and filled.
		initBg();
		this.timePicker = (TimePicker) findViewById(R.id.tpPicker);
		timePicker.setIs24HourView(true);
		
		timer_bg_layout = (LinearLayout) this.findViewById(R.id.timer_bg_layout);
		timerset_mainbg = (LinearLayout) this.findViewById(R.id.timerset_mainbg);
		timer_sbt = (SwitchButton) this.findViewById(R.id.timer_sbt);
		linkage_body_layout = (RelativeLayout) this
				.findViewById(R.id.linkage_body_layout);
		open_layout = (RelativeLayout) this.findViewById(R.id.open_layout);
		close_layout = (RelativeLayout) this.findViewById(R.id.close_layout);
		
		timepicker_main = (RelativeLayout) this
				.findViewById(R.id.timepicker_main);
		timer_repeat_date_7 = (Button) findViewById(R.id.timer_repeat_date_7);
		timer_repeat_date_6 = (Button) findViewById(R.id.timer_repeat_date_6);
		timer_repeat_date_5 = (Button) findViewById(R.id.timer_repeat_date_5);
		timer_repeat_date_4 = (Button) findViewById(R.id.timer_repeat_date_4);
		timer_repeat_date_3 = (Button) findViewById(R.id.timer_repeat_date_3);
		timer_repeat_date_2 = (Button) findViewById(R.id.timer_repeat_date_2);
		timer_repeat_date_1 = (Button) findViewById(R.id.timer_repeat_date_1);
		timerset_set_cancel = (TextView) findViewById(R.id.timerset_set_cancel);
		timerset_set_title = (TextView) findViewById(R.id.timerset_set_title);
		timerset_set_ok = (TextView) findViewById(R.id.timerset_set_ok);
		linkage_timer_opentime = (TextView) findViewById(R.id.linkage_timer_opentime);
		linkage_timer_closetime = (TextView) findViewById(R.id.linkage_timer_closetime);

		linkage_title = (TextView) findViewById(R.id.linkage_title);
		linkage_title.setText("光照条件");
		// setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to its
		// minimum size first; with empty bounds the icon would not show.
		Drawable br_icon = getResources().getDrawable(
				R.drawable.linkage_detail_lum);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
				br_icon.getMinimumHeight());
		linkage_title.setCompoundDrawables(br_icon, null, null, null);

		linkage_condition = (TextView) findViewById(R.id.linkage_condition);
		
		timePicker.setOnTimeChangedListener(this);
		timerset_set_ok.setOnClickListener(this);
		timerset_set_cancel.setOnClickListener(this);

		timePicker.setOnTimeChangedListener(this);
		linkage_timer_opentime.setOnClickListener(this);
		linkage_timer_closetime.setOnClickListener(this);
		timer_repeat_date_7.setOnClickListener(this);
		timer_repeat_date_6.setOnClickListener(this);
		timer_repeat_date_5.setOnClickListener(this);
		timer_repeat_date_4.setOnClickListener(this);
		timer_repeat_date_3.setOnClickListener(this);
		timer_repeat_date_2.setOnClickListener(this);
		timer_repeat_date_1.setOnClickListener(this);
		linkage_body_layout.setOnClickListener(this);
		open_layout.setOnClickListener(this);
		close_layout.setOnClickListener(this);
		timer_sbt.setOnChangedListener(this);
		// Default times: the open time is now plus two minutes and the close time is ten minutes
		// later, both zero-padded as HH:mm. For example, at 23:55 the open time is 23:57 and the
		// close time is 00:07, because Calendar rolls over midnight.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.add(Calendar.MINUTE, 2);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		linkage_timer_opentime.setText((hour < 10 ? "0" + hour : hour) + ":"
				+ (minute < 10 ? "0" + minute : minute));
		calendar.add(Calendar.MINUTE, 10);
		int hour2 = calendar.get(Calendar.HOUR_OF_DAY);
		int minute2 = calendar.get(Calendar.MINUTE);
		linkage_timer_closetime.setText((hour2 < 10 ? "0" + hour2 : hour2)
				+ ":" + (minute2 < 10 ? "0" + minute2 : minute2));
		// The picker starts at the default open time.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_linkage_set);
		// The commonheader views used below come from the base-class setup called here.
		initCommonHeader();
		commonheadertitle.setText(getResources().getString(R.string.linkage_lum_title));
		commonheaderrightbtn.setBackgroundResource(0);
		commonheaderrightbtn.setText(getResources().getString(R.string.complete));
		commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
		// The right header button saves right away, with no prompt.
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		// Back from the header: with unsaved changes the user chooses between saving, which runs
		// doSave, and leaving, which calls finish; with no changes the screen simply finishes.
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (isChanged) {
					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							doSave();
						}
					};
					DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					};
					AlertUtil.showDialog(
							SceneLinkageLumSetActivity.this,
							"提示",
							"是否保存本次操作",
							"保存",
							"不保存", save, notSave);
				} else {
					finish();

				}
			}
			
		});
		
		isChanged = false;
		// Created on the main thread in onCreate, so the step messages from the repeat thread are
		// handled on the UI thread by handleMessage.
		handler = new Handler(this);
		isMore = true;
		// The order matters: initPop creates val1_cbo and val2_cbo, which are checked here and
		// read again by initData. "Greater than" is the default until saved data says otherwise.
		initPop();
		initView();
		val1_cbo.setChecked(true);
		val2_cbo.setChecked(false);
		initData();
	}

	/**
	 * Level indexes for the two directions: "greater than" starts at the lowest level (index 0)
	 * and "less than" at the highest (index 4).
	 */
	private int tempNum1 = 0;
	private int tempNum2 = 4;
	/**
	 * init data for all items from DB
	 */
	protected void initData() {
		Bundle bundle = new Bundle();
		bundle = this.getIntent().getExtras();
		sceneId = bundle.getString("sceneId");
		if (sceneId != null && !"".equals(sceneId)) {
			List<LinkageDetailModel> linkageDetailModels = LinkageDetailDao
					.getLinkageBySearch(this, "linkageId='" + sceneId.replace("'", "''") + "'");
			LinkageTempModel linkageTempModel = LinkageUtil
					.getLinkageLumInfo(linkageDetailModels);// 光照信息
			// Trigger number "4" marks a "greater than" condition, and any other non-empty value
			// is treated as "less than". A saved result is a level from one to five stored as
			// index minus one; for example, result "3" gives index 2.
			trigNum = linkageTempModel.getTrignum();
			if (trigNum != null && !"".equals(trigNum)) {
				if ("4".equals(trigNum)) {
					isMore = true;
					tempNum1 = Integer.parseInt(linkageTempModel.getResult()) - 1;
					linkage_condition.setText(LinkageUtil.getLumStr(trigNum, linkageTempModel.getResult()));
					val1_cbo.setChecked(true);
					val2_cbo.setChecked(false);
				} else {
					isMore = false;
					tempNum2 = Integer.parseInt(linkageTempModel.getResult()) - 1;
					linkage_condition.setText(LinkageUtil.getLumStr(trigNum, linkageTempModel.getResult()));
					val2_cbo.setChecked(true);
					val1_cbo.setChecked(false);
				}
			}

			// The first row's MAC is passed to LinkageUtil.getMac together with ":lum" to get the
			// sensor MAC, and its password is then looked up.
			if (linkageDetailModels != null && linkageDetailModels.size() > 0) {
				LinkageDetailModel linkageDetailModel = linkageDetailModels
						.get(0);
				linkageMac=LinkageUtil.getMac(linkageDetailModel.getMac(), ":lum");
				linkagePwd=DataUtil.getDevicePWD(this, linkageMac);
				DeviceModel device=DeviceDao.getDeviceByMac(this, linkageMac);
				if (device!=null) {
					String linkage_titletxt = "光照条件（" + device.getName() + "）";
					linkage_title.setText(linkage_titletxt);
					// The timer row's result holds "open,close" separated by a comma. Its repeat
					// value is turned into text by TimerUtil.getRepart, and initRepeat marks the
					// weekday buttons from that text.
					linkageTempModel = LinkageUtil.getLinkageTimer(linkageDetailModels);// 定时
					if (linkageTempModel != null) {
						timerTrigNum = linkageTempModel.getTrignum();
						String time = linkageTempModel.getResult();
						if (time != null && !"".equals(time)) {
							timer_sbt.setChecked(true);
							String opentime = LinkageUtil.getTimer(time.split(",")[0]);
							String closetime = LinkageUtil.getTimer(time.split(",")[1]);
							String repeat = linkageTempModel.getRepart();
							timer_bg_layout.setVisibility(View.VISIBLE);
							linkage_timer_opentime.setText(opentime);
							linkage_timer_closetime.setText(closetime);
							initRepeat(TimerUtil.getRepart(repeat));
						}
					}
				}else {
					// A device missing from the device table clears linkageMac, so doSave shows
					// its "choose a device" message instead of saving.
					linkageMac="";
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 11:
			if (tempNum1 != 0) {
				tempNum1 = tempNum1 - 1;
			}
			linkage_val1_text.setText(limStr[tempNum1]);
			break;
		case 22:
			if (tempNum1 != 4) {
				tempNum1 = tempNum1 + 1;
			}
			linkage_val1_text.setText(limStr[tempNum1]);
			break;
		case 33:
			if (tempNum2 != 0) {
				tempNum2 = tempNum2 - 1;
			}
			linkage_val2_text.setText(limStr[tempNum2]);
			break;
		case 44:
			if (tempNum2 != 4) {
				tempNum2 = tempNum2 + 1;
			}
			linkage_val2_text.setText(limStr[tempNum2]);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Build the linkage command and return the condition to the caller
	 */
	private void doSave() {
		if (linkageMac != null && !"".equals(linkageMac) && trigNum != null && !"".equals(trigNum)) {
			myDialog = ShowDialogUtil.showSuperProgressDiaglog(this,
					getResources().getString(
							R.string.title_alert), "loading", 800,
					new SuperProgressDialog.OnTimeOutListener() {

						@Override
						public void onTimeOut(SuperProgressDialog dialog) {
							Toast.makeText(
									SceneLinkageLumSetActivity.this,
									""
											+ getResources().getString(
													R.string.timeout),
									Toast.LENGTH_LONG).show();
						}

					});
			// n is the first repeat day, Sunday counts as 8
			int n = 0;
			boolean isRepart = false;
			String repeatCmd = "";
			// Builds the repeat list and the first repeat day. Each flagged index i adds i+1, and
			// n takes the first flagged day, with Sunday (index 0) mapped to 8. For example, flags
			// at 0 and 3 give ",1,4", which becomes "1,4", with n = 8. With no flags the list is
			// "0" and n stays 0.
			for (int i = 0; i < 7; i++) {
				if (dayFlag[i] && !isRepart) {
					isRepart = true;
					if (i == 0) {
						n = 8;
					} else {
						n = i + 1;
					}
				}
				if (dayFlag[i]) {
					repeatCmd = repeatCmd + "," + (i + 1);
				}
			}
			if (!isRepart) {
				repeatCmd = "0";
			} else {
				repeatCmd = repeatCmd.substring(1);
			}
			// The fourth dash-separated piece of this pattern is the current time as HH:mm:ss.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
			String nowDate = fmt.format(new Date());
			String nowTime = nowDate.split("-")[3];

			String ontime = linkage_timer_opentime.getText() + "";
			String offtime = linkage_timer_closetime.getText() + "";
			String onTimeStr = TimerUtil.getDateForLinkage(n, ontime, isRepart);
			String offTimeStr = TimerUtil.getDateForLinkageAfter(n, offtime, isRepart,onTimeStr);
			// Zero-padded HH:mm strings compare lexically in time order against HH:mm:ss; for
			// example, "08:30" sorts before "09:15:00". When both times are already past today and
			// the open time is before the close time, the TimerUtil.getDate variants are used
			// instead.
			if (ontime.compareTo(nowTime) < 0 && offtime.compareTo(nowTime) < 0) {
				if (ontime.compareTo(offtime) < 0) {
					onTimeStr=TimerUtil.getDate(n, ontime, isRepart);
					offTimeStr=TimerUtil.getDate(n, offtime, isRepart,onTimeStr);
				}
			}
			LinkageTempModel ltm = new LinkageTempModel();
			LinkageUtil lu=new LinkageUtil();
			String linkageChange="";
			Bundle bundle = new Bundle();
			String linkageDetail = "";
			// The timer part goes into the command only while the switch is on. A trigger number
			// is requested only when none was loaded. "none" means no slot is left, and saving
			// stops with the progress dialog closed.
			if (timer_sbt.getChecked()) {
				if (timerTrigNum == null || "".equals(timerTrigNum)) {
					timerTrigNum = LinkageUtil.getTrigNum(this, 0, false,
							true,linkageMac);
				}
				if ("none".equals(timerTrigNum)) {
					if (myDialog != null) {
						myDialog.dismiss();
					}
					Toast.makeText(this, "联动触发时间段条件已到上限。请删除之前的场景后重试",
							Toast.LENGTH_LONG).show();
					return;
				}
				ltm = LinkageUtil.setLinkageTemp(ltm, timerTrigNum, onTimeStr,
						offTimeStr, repeatCmd, "set");
				// Each condition part is prefixed with "%"; the leading one is stripped when the
				// command is assembled.
				linkageChange = linkageChange+"%"+lu.getLinkageChange(ltm, linkageMac, linkagePwd);
				linkageDetail="时间："+ontime+"-"+offtime+"　";
				bundle.putString("linkageRepeat", repeatCmd);
			}
			// The light part carries the level as index plus one, taken from tempNum1 for "greater
			// than" and from tempNum2 for "less than". For example, index 2 is sent as "3".
			LinkageTempModel ltm1 = new LinkageTempModel();
			if (val1_cbo.isChecked()) {
				ltm1 = LinkageUtil.setLinkageTemp(ltm1, trigNum,
						(tempNum1 + 1) + "", "none",
						"none", "set");
			} else {
				ltm1 = LinkageUtil.setLinkageTemp(ltm1, trigNum,
						(tempNum2 + 1) + "", "none",
						"none", "set");
			}
			linkageChange = linkageChange+"%"+lu.getLinkageChange(ltm1, linkageMac, linkagePwd);
			if (!"".equals(linkageChange)) {
				// The joined parts are placed between fixed markers and stored in a static field
				// of SceneDetailActivity, which is how this command reaches that screen.
				SceneDetailActivity.linakgeCMD ="wan_phone%%%linkageNumForSave%%%"+linkageChange.substring(1)+
						"%%%linkageSendMSGForSave%%%linkage";
				LogUtil.logMsg(this, "============="+SceneDetailActivity.linakgeCMD);
				if (myDialog != null) {
					myDialog.dismiss();
				}
				// The device is fetched again by linkageMac to build the title returned to the
				// caller.
				DeviceModel device = DeviceDao.getDeviceByMac(this,
						linkageMac);
				String linkageTitle="光照条件（" + device.getName() + "）";
				if (val1_cbo.isChecked()) {
					linkageDetail +="光照：大于"+limStr[tempNum1];
				}else {
					linkageDetail +="光照：小于"+limStr[tempNum2];
				}
				
				// The result bundle carries the summary text, the title, the device MAC and the
				// type "lum"; linkageRepeat is added only when the timer switch is on.
				bundle.putString("linkageDetail", linkageDetail);
				bundle.putString("linkageTitle", linkageTitle);
				
				bundle.putString("deviceMac", linkageMac);
				bundle.putString("dotype", "lum");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				// The list activity is closed through its static reference as well, so the caller
				// comes back past that list.
				SceneLinkageListActivity.sceneLinkageListActivity.finish();
				finish();
			}
		} else {
			Toast.makeText(this, "请先选择环境插件的设备", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if ("开启时间".equals(timerset_set_title.getText())) {
			linkage_timer_opentime.setText((hourOfDay < 10 ? "0" + hourOfDay
					: hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute));
		} else {
			linkage_timer_closetime
					.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay)
							+ ":" + (minute < 10 ? "0" + minute : minute));

		}
	}

	/**
	 * onClick implements for all control click event
	 */
	@Override
	public void onClick(View v) {
		// Every click routed here marks the screen as changed, including cancels, so leaving
		// afterwards brings up the save prompt.
		isChanged=true;
		switch (v.getId()) {
		// Cancel and ok both only hide the picker, because onTimeChanged has already written each
		// change into the text field.
		case R.id.timerset_set_cancel:
			timepicker_main.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			break;
		case R.id.timerset_set_ok:
			timepicker_main.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			break;
		// The two condition checkboxes act as a radio pair: checking one clears the other.
		case R.id.val1_cbo:
			val1_cbo.setChecked(true);
			val2_cbo.setChecked(false);
			break;
		case R.id.val2_cbo:
			val2_cbo.setChecked(true);
			val1_cbo.setChecked(false);
			break;
		case R.id.cancel_layout:
		case R.id.cancel:
			if (linkagePop.isShowing()) {
				linkagePop.dismiss();
			}
			break;
		// Confirms the popup. An existing trigger number is kept unless the direction changed, in
		// which case a new one is requested from LinkageUtil for the new direction. With no
		// trigger number yet, one is requested for the checked direction. "none" shows the limit
		// message and leaves the popup open.
		case R.id.ok_layout:
		case R.id.ok:
			if (!val1_cbo.isChecked() && !val2_cbo.isChecked()) {
				Toast.makeText(this, "请勾选条件", Toast.LENGTH_LONG).show();
				break;
			}
			String tringNumTemp = "";
			if (trigNum != null && !"".equals(trigNum)) {
				if (isMore && val2_cbo.isChecked()) {
					tringNumTemp = LinkageUtil.getTrigNum(
							SceneLinkageLumSetActivity.this, 4, true, false,linkageMac);
				} else if (!isMore && val1_cbo.isChecked()) {
					tringNumTemp = LinkageUtil.getTrigNum(
							SceneLinkageLumSetActivity.this, 4, true, true,linkageMac);
				}else if ("none".equals(tringNumTemp)) {
					String noMsg="联动触发光照条件已到上限。请删除之前的场景后重试";
					Toast.makeText(this, noMsg,
							Toast.LENGTH_LONG).show();
					break;
				}
				if ("".equals(tringNumTemp)) {
					tringNumTemp = trigNum;
				}
			} else {
				tringNumTemp = LinkageUtil
						.getTrigNum(SceneLinkageLumSetActivity.this,
								4, true,val1_cbo.isChecked(),linkageMac);

			}
			if ("none".equals(tringNumTemp)) {
				String noMsg="联动触发光照条件已到上限。请删除之前的场景后重试";
				Toast.makeText(this, noMsg,
						Toast.LENGTH_LONG).show();
				break;
			}
			trigNum = tringNumTemp;
			// Records the confirmed direction, so a later confirm can tell whether it changed.
			isMore = val1_cbo.isChecked();

			// linkageMac was set when the device was chosen in the device dialog before the popup
			// opened.
			final DeviceModel model = DeviceDao.getDeviceByMac(
					SceneLinkageLumSetActivity.this, linkageMac);
			linkage_title.setText("光照条件（" + model.getName() + "）");
			// The condition text follows the trigger number: "4" shows the "greater than" level,
			// anything else the "less than" level.
			if ("4".equals(trigNum)) {
				linkage_condition.setText("大于" + limStr[tempNum1]);
			} else {
				linkage_condition.setText("小于" + limStr[tempNum2]);
			}
			if (linkagePop.isShowing()) {
				linkagePop.dismiss();
			}
			break;
		case R.id.open_layout:
		// Seeds the picker from the current HH:mm text, so that field must always hold text in
		// that form.
		case R.id.linkage_timer_opentime:
			timePicker.setVisibility(View.VISIBLE);
			timepicker_main.setVisibility(View.VISIBLE);
			timerset_set_title.setText(getResources().getString(
					R.string.timerset_open));
			String opentime = linkage_timer_opentime.getText() + "";
			int hour = Integer.parseInt(opentime.split(":")[0]);
			int minute = Integer.parseInt(opentime.split(":")[1]);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);

			break;
		case R.id.linkage_timer_closetime:
		case R.id.close_layout:
			timePicker.setVisibility(View.VISIBLE);
			timepicker_main.setVisibility(View.VISIBLE);
			timerset_set_title.setText(getResources().getString(
					R.string.timerset_close));
			String clsoetime = linkage_timer_closetime.getText() + "";
			hour = Integer.parseInt(clsoetime.split(":")[0]);
			minute = Integer.parseInt(clsoetime.split(":")[1]);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			break;
			// Builds the device choice list from the shortcut table. Only devices that exist in
			// the device table, are not marked "n" for isAuth and have a shortcut are kept. Null
			// slots are then removed so the dialog's index matches the devices array.
			case R.id.linkage_body_layout:
				List<ShortCutModel> plugs=ShortcutDao.getShortDeviceList(this, 1, "tp_");
				if (plugs!=null&&plugs.size()>0) {
					String[] deviceName=new String[plugs.size()];
					devices = new ShortCutModel[plugs.size()];
					for(int i=0;i<plugs.size();i++){
						String mac=plugs.get(i).getDeviceMac();
						DeviceModel dm=DeviceDao.getDeviceByMac(this, mac);
						if (dm!=null&&!"n".equals(dm.getIsAuth())) {
							ShortCutModel device=ShortcutDao.getDeviceShortcut(this, mac);
							if (device!=null) {
								devices[i]=device;
								deviceName[i]=device.getTitle();
							}
						}
					}
					List<ShortCutModel> strs=new ArrayList<ShortCutModel>();
					for(int i=0;i<devices.length;i++){
						if (devices[i]!=null) {
							strs.add(devices[i]);
						}
					}
					devices = strs.toArray(new ShortCutModel[strs.size()]);
					deviceName = new String[devices.length];
					for (int i = 0; i < devices.length; i++) {
						deviceName[i] = devices[i].getTitle();
					}
					if (null!=devices&&devices.length>=1){
						// chooseListener records the selected row. On confirm, the popup labels
						// and level texts are filled in, the chosen device's MAC and password are
						// stored, and the popup is shown centred over the main layout.
						final ChoiceOnClickListener chooseListener=new ChoiceOnClickListener();
						DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								linkage_pop_title.setText("光照执行条件");
								linkage_val1_title.setText("光照大于");
								linkage_val2_title.setText("光照小于");
								linkage_delete_title.setText("删除光照设置");
								linkage_val1_text.setText(limStr[tempNum1]);
								linkage_val2_text.setText(limStr[tempNum2]);
								linkageMac=devices[chooseListener.getWhich()].getDeviceMac();
								linkagePwd=DataUtil.getDevicePWD(SceneLinkageLumSetActivity.this, linkageMac);
								linkagePop.showAtLocation(timerset_mainbg, Gravity.CENTER, 0, 0);
							}
						};
						LinkageUtil.getBuilder(this, "选择设备", deviceName, btnListener, chooseListener);
					}else {
						// With no usable device, an information dialog is shown whose two buttons
						// only close it.
						DialogInterface.OnClickListener doOK=new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						};
						DialogInterface.OnClickListener doBuy=new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						};
						String msg="主界面未发现此设备。请查看或购买。";
						AlertUtil.showDialog(this, "提示", msg, "好的", "购买", doOK, doBuy);
					}
				} else {
					DialogInterface.OnClickListener doOK=new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					};
					DialogInterface.OnClickListener doBuy=new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					};
					String msg="主界面未发现此设备。请查看或购买。";
					AlertUtil.showDialog(this, "提示", msg, "好的", "购买", doOK, doBuy);
				}
				break;
		// Weekday buttons toggle their flag and swap the pressed background. Button 7 maps to
		// index 0 (Sunday), and buttons 1 to 6 map to indexes 1 to 6.
		case R.id.timer_repeat_date_7:
			if (dayFlag[0]) {
				timer_repeat_date_7
						.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[0] = false;
			} else {
				timer_repeat_date_7
						.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[0] = true;
			}
			break;
		case R.id.timer_repeat_date_1:
			if (dayFlag[1]) {
				timer_repeat_date_1
						.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[1] = false;
			} else {
				timer_repeat_date_1
						.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[1] = true;
			}
			break;
		case R.id.timer_repeat_date_2:
			if (dayFlag[2]) {
				timer_repeat_date_2
						.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[2] = false;
			} else {
				timer_repeat_date_2
						.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[2] = true;
			}
			break;
		case R.id.timer_repeat_date_3:
			if (dayFlag[3]) {
				timer_repeat_date_3
						.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[3] = false;
			} else {
				timer_repeat_date_3
						.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[3] = true;
			}
			break;
		case R.id.timer_repeat_date_4:
			if (dayFlag[4]) {
				timer_repeat_date_4
						.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[4] = false;
			} else {
				timer_repeat_date_4
						.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[4] = true;
			}
			break;
		case R.id.timer_repeat_date_5:
			if (dayFlag[5]) {
				timer_repeat_date_5
						.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[5] = false;
			} else {
				timer_repeat_date_5
						.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[5] = true;
			}
			break;
		case R.id.timer_repeat_date_6:
			if (dayFlag[6]) {
				timer_repeat_date_6
						.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[6] = false;
			} else {
				timer_repeat_date_6
						.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[6] = true;
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title=(TextView) this.findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.linkage_lum_title));
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isChanged) {
					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							doSave();
						}
					};
					DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					};
					AlertUtil.showDialog(
							SceneLinkageLumSetActivity.this,
							"提示",
							"是否保存本次操作",
							"保存",
							"不保存", save, notSave);
				} else {
					finish();
				}
			
			}
		});
		ImageButton hongmi_header_back=(ImageButton) this.findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Only ACTION_UP triggers the action, but every event is consumed so the whole
				// gesture stays with this button.
				if (arg1.getAction() != MotionEvent.ACTION_UP) {
					return true;
				}
				if (isChanged) {
					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							doSave();
						}
					};
					DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					};
					AlertUtil.showDialog(
							SceneLinkageLumSetActivity.this,
							"提示",
							"是否保存本次操作",
							"保存",
							"不保存", save, notSave);
				} else {
					finish();

				}
				return true;
			}
		});
		
		ImageButton hongmi_header_rightbtn=(ImageButton) this.findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
		hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doSave();
			}
		});
	}

	@Override
	public void doReceive(Intent intent) {}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {}

	
	@Override
	public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
		if (checkState) {
			timer_bg_layout.setVisibility(View.VISIBLE);
		} else {
			timer_bg_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * mark the repeat day buttons from the repeat text
	 * 
	 */
	private void initRepeat(String repartDate) {

		if (getResources().getString(R.string.timer_repeat_date_onetime)
				.equals(repartDate)) {
			timer_repeat_date_1
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[1] = false;
		} else if (repartDate
				.contains(getResources().getString(R.string.timer_repeat_date_1))
				|| getResources().getString(
						R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_1
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[1] = true;
		} else {
			timer_repeat_date_1
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[1] = false;
		}
		if (repartDate
				.contains(getResources().getString(R.string.timer_repeat_date_2))
				|| getResources().getString(
						R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_2
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[2] = true;
		} else {
			timer_repeat_date_2
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[2] = false;
		}
		if (repartDate
				.contains(getResources().getString(R.string.timer_repeat_date_3))
				|| getResources().getString(
						R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_3
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[3] = true;
		} else {
			timer_repeat_date_3
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[3] = false;
		}
		if (repartDate
				.contains(getResources().getString(R.string.timer_repeat_date_4))
				|| getResources().getString(
						R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_4
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[4] = true;
		} else {
			timer_repeat_date_4
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[4] = false;
		}
		if (repartDate
				.contains(getResources().getString(R.string.timer_repeat_date_5))
				|| getResources().getString(
						R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_5
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[5] = true;
		} else {
			timer_repeat_date_5
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[5] = false;
		}
		if (repartDate
				.contains(getResources().getString(R.string.timer_repeat_date_6))
				|| getResources().getString(
						R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_6
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[6] = true;
		} else {
			timer_repeat_date_6
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[6] = false;
		}
		if (repartDate
				.contains(getResources().getString(R.string.timer_repeat_date_7))
				|| getResources().getString(
						R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_7
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[0] = true;
		} else {
			timer_repeat_date_7
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[0] = false;
		}

	}
	

	/**
	 * init pop up window
	 * 
	 */
	private void initPop() {
		// Full-screen popup for the light condition. A background drawable is set together with
		// outside-touch and focus, which lets touches outside close it. Its checkboxes, ok and
		// cancel route to onClick, and its step buttons route to onTouch.
		View view = LayoutInflater.from(this).inflate(R.layout.linkage_pop,
				null);
		linkagePop = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, false);
		linkagePop.setBackgroundDrawable(new BitmapDrawable());
		linkagePop.setOutsideTouchable(true);
		linkagePop.setFocusable(true);
		linkage_pop_title = (TextView) view.findViewById(R.id.title);
		linkage_val1_title = (TextView) view.findViewById(R.id.val1_title);
		linkage_val2_title = (TextView) view.findViewById(R.id.val2_title);
		linkage_delete_title = (TextView) view.findViewById(R.id.delete_title);

		linkage_val1_text = (TextView) view.findViewById(R.id.val1_text);
		linkage_val2_text = (TextView) view.findViewById(R.id.val2_text);
		linkage_cancel = (TextView) view.findViewById(R.id.cancel);
		linkage_cancel.setOnClickListener(this);
		linkage_ok = (TextView) view.findViewById(R.id.ok);
		linkage_ok.setOnClickListener(this);

		linkage_cancel_layout = (RelativeLayout) view
				.findViewById(R.id.cancel_layout);
		linkage_cancel_layout.setOnClickListener(this);
		linkage_ok_layout = (RelativeLayout) view.findViewById(R.id.ok_layout);
		linkage_ok_layout.setOnClickListener(this);

		val1_cbo = (CheckBox) view.findViewById(R.id.val1_cbo);
		val1_cbo.setOnClickListener(this);
		val2_cbo = (CheckBox) view.findViewById(R.id.val2_cbo);
		val2_cbo.setOnClickListener(this);
		delete_cbo = (CheckBox) view.findViewById(R.id.delete_cbo);
		delete_cbo.setOnClickListener(this);
		val1_subbtn = (ImageButton) view.findViewById(R.id.val1_subbtn);
		val1_subbtn.setOnTouchListener(this);
		val1_addbtn = (ImageButton) view.findViewById(R.id.val1_addbtn);
		val1_addbtn.setOnTouchListener(this);
		val2_subbtn = (ImageButton) view.findViewById(R.id.val2_subbtn);
		val2_subbtn.setOnTouchListener(this);
		val2_subbtn = (ImageButton) view.findViewById(R.id.val2_addbtn);
		val2_subbtn.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent me) {
		int action = me.getAction();
		final int viewId=v.getId();
		if (action == MotionEvent.ACTION_DOWN) {
			isTouchDown=true;
			// The token is captured for this press, so the loop can tell whether a newer press has
			// started.
			final int token = ++touchToken;
			accelerationVal = 500;
			// keep stepping while pressed, faster with every step
			new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < 99 && isTouchDown && token == touchToken; i++) {
						accelerationVal = accelerationVal - 100;
						if (accelerationVal < 0) {
							accelerationVal = 50;
						}

						Message msg = Message.obtain();

						switch (viewId) {
						case R.id.val1_subbtn:
							msg.what = 11;
							handler.sendMessage(msg);
							break;
						case R.id.val1_addbtn:
							msg.what = 22;
							handler.sendMessage(msg);
							break;
						case R.id.val2_subbtn:
							msg.what = 33;
							handler.sendMessage(msg);
							break;
						case R.id.val2_addbtn:
							msg.what = 44;
							handler.sendMessage(msg);
							break;
						default:
							break;
						}
						try {
							Thread.sleep(accelerationVal);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			}.start();

		} else {
			// ACTION_UP or ACTION_CANCEL ends the repeat loop; moves leave it running.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				isTouchDown=false;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&&event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back is consumed here after the prompt or finish.
			if (isChanged) {
				DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						doSave();
					}
				};
				DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				};
				AlertUtil.showDialog(
						SceneLinkageLumSetActivity.this,
						"提示",
						"是否保存本次操作",
						"保存",
						"不保存", save, notSave);
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
