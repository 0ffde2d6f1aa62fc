/*
 * Edits the time window and weekday repeat that go with a motion-sensing ("人体感应") linkage or a
 * sensor's push schedule, then saves it. The mode depends on the launching intent's "type" extra.
 * With "body", "door" or "yg" it edits a sensor's push schedule and sends it to the device over
 * the Mina connection. With any other value, or none, it edits a scene linkage: a sensor picked
 * from shortcuts plus an optional timer window. That result is handed back to the caller through a
 * static command string and an activity result. Repeat days live in dayFlag and are toggled by the
 * seven day buttons, read by doSave and filled from stored text by initRepeat. isChanged decides
 * whether leaving asks to save first.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.brilavel.smartknorns.commonutil.ChoiceOnClickListener;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LinkageUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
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
import java.util.Locale;
import java.util.TimeZone;

import org.apache.mina.core.session.IoSession;

public class SceneLinkageSetActivity extends RootActivity implements Handler.Callback, MinaListener, MinaResponseTimeOutListener, View.OnClickListener,TimePicker.OnTimeChangedListener,SwitchButton.OnChangedListener{
	private LinearLayout timer_bg_layout;
	private SwitchButton timer_sbt;
	private RelativeLayout open_layout,close_layout;
	private Handler handler;
	private String sceneId,trigNum,timerTrigNum;
	private MinaHandler minaHandler;
	private SuperProgressDialog myDialog;
	private TextView linkage_condition,linkage_timer_closetime,linkage_timer_opentime,linkage_title;
	private View body_line;
	
	private RelativeLayout linkage_body_layout;
	
	/**
	 * One flag per repeat day. Index 0 belongs to the timer_repeat_date_7 button and indexes 1 to
	 * 6 belong to timer_repeat_date_1 to timer_repeat_date_6; both onClick and initRepeat keep
	 * this mapping.
	 */
	private boolean[] dayFlag = new boolean[7];
	
	/**
	 * Set by any click handled in onClick, even Cancel, and never cleared after onCreate. The
	 * header back buttons and the hardware back key use it to choose between the save prompt and
	 * finishing at once.
	 */
	private boolean isChanged;
	
	private TimePicker timePicker;
	private RelativeLayout timepicker_main;
	private TextView timerset_set_cancel,timerset_set_title,timerset_set_ok;
	private Button timer_repeat_date_6,timer_repeat_date_7,timer_repeat_date_1,timer_repeat_date_2,timer_repeat_date_3,timer_repeat_date_4,timer_repeat_date_5;
	
	/**
	 * Rebuilt each time the sensor row is tapped. It holds only authorised devices that have a
	 * shortcut, in the same order as the names in the picker dialog, so the dialog's chosen index
	 * maps straight into it.
	 */
	private ShortCutModel[] devices;
	/**
	 * Empty means no sensor has been chosen yet; doSave refuses to build a scene linkage in that
	 * case. initData or the picker fills it, and each time it changes linkagePwd is looked up for
	 * the same device.
	 */
	private String linkageMac = "";
	private String linkagePwd = "";
	
	/**
	 * Intent extra chosen in initData; "body", "door" or "yg" selects push-schedule mode, anything
	 * else scene-linkage mode.
	 */
	private String type;
	/**
	 * Device address taken from the intent extras in doSave's push-schedule branch and put into
	 * both the command and the reply address.
	 */
	private String mac;
	
	@Override
	public void onResume() {
		super.onResume();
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
	 * On API levels above 11 a bitmap is only decoded. On older levels the half-size background is
	 * decoded and set on the root layout.
	 */
	protected void initBg() {

		// 设置总体背景色
		LinearLayout timerset_mainbg = (LinearLayout) this
				.findViewById(R.id.timerset_mainbg);
		if (Build.VERSION.SDK_INT > 11) {
			Bitmap bm = BitmapUtil.makeBitMap(getResources(),
					R.drawable.mainbg);

		} else {
			Bitmap bm = BitmapUtil.makeBitMap(getResources(),
					R.drawable.half_mainbg);
			Drawable bd = new BitmapDrawable(getResources(), bm);
			timerset_mainbg.setBackgroundDrawable(bd);
		}
	}
	
	/**
	 * Looks up every widget and wires all clicks to this activity. It then fills both time fields
	 * with defaults and must run before initData, which may overwrite them with stored values.
	 */
	protected void initView(){
		initBg();
		timePicker = (TimePicker) this
				.findViewById(R.id.tpPicker);
		timePicker.setIs24HourView(true);
		timer_bg_layout=(LinearLayout)findViewById(R.id.timer_bg_layout);
		timer_sbt=(SwitchButton)findViewById(R.id.timer_sbt);
		body_line=findViewById(R.id.body_line);
		linkage_body_layout=(RelativeLayout)findViewById(R.id.linkage_body_layout);
		open_layout=(RelativeLayout)findViewById(R.id.open_layout);
		close_layout=(RelativeLayout)findViewById(R.id.close_layout);
		timepicker_main=(RelativeLayout)findViewById(R.id.timepicker_main);
		
		timer_repeat_date_7=(Button)findViewById(R.id.timer_repeat_date_7);
		timer_repeat_date_6=(Button)findViewById(R.id.timer_repeat_date_6);
		timer_repeat_date_5=(Button)findViewById(R.id.timer_repeat_date_5);
		timer_repeat_date_4=(Button)findViewById(R.id.timer_repeat_date_4);
		timer_repeat_date_3=(Button)findViewById(R.id.timer_repeat_date_3);
		timer_repeat_date_2=(Button)findViewById(R.id.timer_repeat_date_2);
		timer_repeat_date_1=(Button)findViewById(R.id.timer_repeat_date_1);
		
		timerset_set_cancel=(TextView)findViewById(R.id.timerset_set_cancel);
		timerset_set_title=(TextView)findViewById(R.id.timerset_set_title);
		timerset_set_ok=(TextView)findViewById(R.id.timerset_set_ok);
		
		linkage_timer_opentime=(TextView)findViewById(R.id.linkage_timer_opentime);
		linkage_timer_closetime=(TextView)findViewById(R.id.linkage_timer_closetime);
		linkage_title=(TextView)findViewById(R.id.linkage_title);
		Resources res = getResources();
		Drawable br_icon = res.getDrawable(R.drawable.linkage_detail_body_pressed);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
		linkage_title.setCompoundDrawables(br_icon, null, null, null);
		linkage_condition=(TextView)findViewById(R.id.linkage_condition);
		br_icon = res.getDrawable(R.drawable.linkage_set_check);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
		linkage_condition.setCompoundDrawables(null, null, br_icon, null);
		
		
		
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
		// Defaults: open time is now plus two minutes and close time is ten minutes after that,
		// both as zero-padded "HH:mm". For example, at 23:55 the open time reads 23:57 and the
		// close time reads 00:07, because Calendar rolls past midnight.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.add(Calendar.MINUTE, 2);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		linkage_timer_opentime.setText((hour < 10 ? "0" + hour : hour) + ":"
				+ (minute < 10 ? "0" + minute : minute));
		
		
		calendar.add(Calendar.MINUTE, 10);
		int hour2 = calendar.get(Calendar.HOUR_OF_DAY);
		int minute2 = calendar.get(Calendar.MINUTE);
		linkage_timer_closetime.setText((hour2 < 10 ? "0" + hour2 : hour2) + ":"
				+ (minute2 < 10 ? "0" + minute2 : minute2));
		
		// Starts the picker on the default open time so that showing it first does not jump.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_linkage_set);
		this.initCommonHeader();
		this.commonheadertitle.setText(this.getResources().getString(R.string.linkage_body_title));
		commonheaderrightbtn.setBackgroundResource(0);
		commonheaderrightbtn.setText(this.getResources().getString(R.string.complete));
		commonheaderrightbtn.setTextColor(this.getResources().getColor(R.color.white));
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same save-or-discard prompt as the alternate header and the back key: Save runs
				// doSave, Don't save finishes without saving.
				if(isChanged){
					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doSave();
						}
					};
					DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
					AlertUtil.showDialog(SceneLinkageSetActivity.this, "提示","是否保存本次操作",
							"保存", "不保存", save, notSave);
				} else {
					finish();
				}
			}
		});
		handler=new Handler(this);
		minaHandler=new MinaHandler(this, this);
		isChanged=false;
		
		this.initView();
		this.initData();
	}
	
	/**
	 * Fills the screen from the launching intent's extras; it assumes extras are present. In
	 * scene-linkage mode a non-empty sceneId loads the stored linkage rows. Those rows give the
	 * sensing trigger number and, through the first row's address, the sensor device and its
	 * password. When that device is found locally, the sensor title and check icon are shown, and
	 * any stored timer condition restores the switch, the two times and the repeat days. In
	 * push-schedule mode the sensor row is hidden and the times come from "bodyTimer" and
	 * "repeat".
	 */
	protected void initData(){
		Bundle bd=new Bundle();
		bd=this.getIntent().getExtras();
		type=bd.getString("type");
		if(type==null||(!"body".equals(type)&&!"door".equals(type)&&!"yg".equals(type))){
			sceneId=bd.getString("sceneId");
			if(sceneId!=null&&!"".equals(sceneId)){
				List<LinkageDetailModel> linkageDetailModels=LinkageDetailDao.getLinkageBySearch(this, "linkageId='"+sceneId+"'");
				LinkageTempModel linkageTempModel=LinkageUtil.getLinkageBodyInfo(linkageDetailModels);
				// The sensing trigger number is kept even if no device is found, so a later save
				// reuses the same slot.
				trigNum=linkageTempModel.getTrignum();
				if(linkageDetailModels!=null&&linkageDetailModels.size()>0){
					LinkageDetailModel linkageDetailModel=linkageDetailModels.get(0);
					linkageMac=LinkageUtil.getMac(linkageDetailModel.getMac(), ":body");
					linkagePwd=DataUtil.getDevicePWD(this, linkageMac);
					DeviceModel device=DeviceDao.getDeviceByMac(this, linkageMac);
					if(device!=null){
						String linkage_titletxt="";
						Resources res = getResources();
						Drawable br_icon = res.getDrawable(R.drawable.linkage_set_check_pressed);
						br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
						linkage_condition.setCompoundDrawables(null, null, br_icon, null);
						linkage_titletxt="人体感应（"+device.getName()+"）";
						linkage_title.setText(linkage_titletxt);
						linkageTempModel=LinkageUtil.getLinkageTimer(linkageDetailModels);
						if(linkageTempModel!=null){
							// Kept so that saving with the timer on reuses this slot instead of
							// asking LinkageUtil for a new one.
							timerTrigNum=linkageTempModel.getTrignum();
							String time=linkageTempModel.getResult();
							// The stored result holds the two times joined by a comma, open first
							// and close second; each part is converted for display by
							// LinkageUtil.getTimer.
							if(time!=null&&!"".equals(time)){
								timer_sbt.setChecked(true);
								String opentime=LinkageUtil.getTimer(time.split(",")[0]);
								String closetime=LinkageUtil.getTimer(time.split(",")[1]);
								String repeat=linkageTempModel.getRepart();
								timer_bg_layout.setVisibility(View.VISIBLE);
								linkage_timer_opentime.setText(opentime);
								linkage_timer_closetime.setText(closetime);
								initRepeat(TimerUtil.getRepart(repeat));
							}
						}
					}else{
						// The stored device no longer exists locally, so the linkage is treated as
						// having no sensor selected.
						linkageMac="";
					}
				}
			}
		}else{
			this.commonheadertitle.setText("推送时间");
			linkage_body_layout.setVisibility(View.GONE);
			body_line.setVisibility(View.GONE);
			String bodyTimer=bd.getString("bodyTimer");
			// "全天" (all day) leaves the timer switch off and the time panel hidden. Any other
			// value is read as "open-close", split on the dash, and shown with its repeat days.
			if(!"全天".equals(bodyTimer)){
				timer_sbt.setChecked(true);
				String opentime=bodyTimer.split("-")[0];
				String closetime=bodyTimer.split("-")[1];
				String repeat=bd.getString("repeat");
				timer_bg_layout.setVisibility(View.VISIBLE);
				linkage_timer_opentime.setText(opentime);
				linkage_timer_closetime.setText(closetime);
				initRepeat(TimerUtil.getRepart(repeat));
			}
		}
	}
	
	/**
	 * Shows a progress dialog with a 12-second timeout, then turns dayFlag and the two time fields
	 * into timer strings. In push-schedule mode it sends a command to the device, and the dialog
	 * closes when doBack sees the reply. In scene-linkage mode it builds the linkage command
	 * locally, hands it back and finishes both this screen and the linkage list.
	 */
	private void doSave(){
		myDialog = ShowDialogUtil.showSuperProgressDiaglog(
				SceneLinkageSetActivity.this,
				getResources().getString(R.string.title_alert), "loading",
				12000, new SuperProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						Toast.makeText(
								SceneLinkageSetActivity.this,
								getResources().getString(
										R.string.timeout), Toast.LENGTH_LONG).show();
					}
				});
		// Builds repeatCmd as the 1-based indexes of the set flags, comma-joined, and n from the
		// first set flag, where index 0 gives 8. Example: flags 2 and 4 set give repeatCmd "3,5"
		// and n 3. Flags 0 and 3 give "1,4" and n 8. No flags give "0" with isRepart false.
		int n = 0;
		boolean isRepart = false;
		String repeatCmd = "";
		for (int i = 0; i < 7; i++) {
			if (dayFlag[i]) {
				if (!isRepart) {
					isRepart = true;
					if (i == 0) {
						n = 8;
					} else {
						n = i + 1;
					}
				}
			}
			if (dayFlag[i]) {
				repeatCmd += "," + (i + 1);
			}
		}

		if (!isRepart) {
			repeatCmd = "0";
		} else {
			repeatCmd = repeatCmd.substring(1);
		}

		// The fourth dash-separated field of this format is the current "HH:mm:ss".
		SimpleDateFormat fmt = new SimpleDateFormat(
				"yyyy-MM-dd-HH:mm:ss");
		String nowDate = fmt.format(new Date());
		String nowTime = nowDate.split("-")[3];

		String ontime = linkage_timer_opentime.getText() + "";
		String offtime = linkage_timer_closetime.getText() + "";

		String onTimeStr = TimerUtil.getDateForLinkage(n, ontime,
				isRepart);
		String offTimeStr = TimerUtil.getDateForLinkageAfter(n,
				offtime, isRepart, onTimeStr);

		// The "HH:mm" times are compared as strings with the "HH:mm:ss" clock, so zero padding
		// makes the order match time order. When both times have already passed today and open is
		// before close, the strings come from TimerUtil.getDate instead. Example: at 14:05:00 with
		// 09:00 to 10:00, all three tests hold and the getDate results are used.
		if (ontime.compareTo(nowTime) < 0
				&& offtime.compareTo(nowTime) < 0
				&& ontime.compareTo(offtime) < 0) {
			onTimeStr = TimerUtil.getDate(n, ontime, isRepart);
			offTimeStr = TimerUtil.getDate(n, offtime, isRepart,
					onTimeStr);
		}
		Bundle bd=new Bundle();
		bd=getIntent().getExtras();
		
		// Push-schedule mode. The command is '%'-separated: the device address, its password, then
		// a '#'-separated body of type, on time, off time, repeat days and set or unset from the
		// timer switch, ending in the request tag.
		if(type!=null&&("body".equals(type)||"door".equals(type)||"yg".equals(type))){
			mac = bd.getString("mac");
			String pwd = bd.getString("pwd");
			String phoneMac = NetUtil.getMacAddress(this);
			phoneMac = phoneMac.replace(":", "-").toLowerCase(
					Locale.ENGLISH);
			String isSet = "";
			if (timer_sbt.getChecked()) {
				isSet = "set";
			} else {
				isSet = "unset";
			}
			
			String pushTimerCMD = "wan_phone%"
					+ mac
					+ "%"
					+ pwd
					+ "%"
					+ type
					+ "#"
					+ onTimeStr
					+ "#"
					+ offTimeStr
					+ "#"
					+ repeatCmd
					+ "#"
					+ isSet
					+ "%push_timer_req";
			LogUtil.logMsg(this, "======savePushTimer======="
					+ pushTimerCMD);
			// The reply address is the device's own address under a fixed service domain; the send
			// runs on a separate thread with minaHandler, so the answer comes back through
			// receiveMsg or the other doBack routes.
			String pushTimerJID = mac
					+ "@savePushTimer.device-hub.example";
			Smart2Thread pushTimerThread = new Smart2Thread(
					pushTimerCMD, pushTimerJID, this, "", null, null,"savePushTimer", minaHandler);
			pushTimerThread.start();
			
		}else{
			// Scene-linkage mode needs a chosen sensor. Each condition is added to linkageChange
			// as "%" plus its encoding from LinkageUtil: first the timer window, only when the
			// switch is on, then the sensing condition, always.
			if(linkageMac!=null&&!"".equals(linkageMac)){
				String linkageDetail="";
				String linkageTitle="";
				LinkageTempModel ltm=new LinkageTempModel();
				LinkageUtil lu=new LinkageUtil();
				String linkageChange="";
				Bundle bundle=new Bundle();
				if(timer_sbt.getChecked()){
					// A timer trigger number is assigned only when none was loaded. "none" means
					// no free slot, so saving stops here with the dialog closed and a limit
					// message.
					if(timerTrigNum==null||"".equals(timerTrigNum)){
						timerTrigNum=LinkageUtil.getTrigNum(this, 0, false, true, linkageMac);
					}
					if("none".equals(timerTrigNum)){
						if(myDialog!=null){
							myDialog.dismiss();
						}
						Toast.makeText(this, "联动触发时间段条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
						return;
					}
					ltm=LinkageUtil.setLinkageTemp(ltm, timerTrigNum, onTimeStr, offTimeStr, repeatCmd, "set");
					linkageChange+="%"+lu.getLinkageChange(ltm, linkageMac, linkagePwd);
					linkageDetail="时间："+ontime+"-"+offtime+"　";
					// Only the timer case puts the repeat days into the result; the caller gets no
					// "linkageRepeat" key when the timer is off.
					bundle.putString("linkageRepeat", repeatCmd);
				}
				ltm=new LinkageTempModel();
				// The sensing condition itself uses the selected sensor's trigger number with
				// "none" for its time and repeat fields.
				ltm=LinkageUtil.setLinkageTemp(ltm, trigNum, "none", "none", "none", "set");
				linkageChange+="%"+lu.getLinkageChange(ltm, linkageMac, linkagePwd);
				
				if(!"".equals(linkageChange)){
					// substring(1) drops the leading '%' of the first condition before it is
					// wrapped in the save markers. For example, "%A%B" becomes "A%B" between the
					// two markers. The result is stored in a static field of SceneDetailActivity
					// instead of being sent from here.
					SceneDetailActivity.linakgeCMD = "wan_phone%%%linkageNumForSave%%%" + linkageChange.substring(1)
							+ "%%%linkageSendMSGForSave%%%linkage";
					LogUtil.logMsg(this, "=============" + SceneDetailActivity.linakgeCMD);
					if(myDialog!=null){
						myDialog.dismiss();
					}
					// The result bundle carries a readable summary, the title, the sensor address
					// and "body" as the linkage kind. The linkage list screen is closed through
					// its static reference so that both screens return together.
					DeviceModel device=DeviceDao.getDeviceByMac(this, linkageMac);
					linkageTitle="人体感应（"+device.getName()+"）";
					linkageDetail+="感应：开启" ;
					bundle.putString("linkageDetail", linkageDetail);
					bundle.putString("linkageTitle", linkageTitle);
					bundle.putString("deviceMac", linkageMac);
					bundle.putString("dotype", "body");
					
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK,intent);
					SceneLinkageListActivity.sceneLinkageListActivity.finish();
					this.finish();
				}
			}else{
				if(myDialog!=null){
					myDialog.dismiss();
				}
				Toast.makeText(SceneLinkageSetActivity.this, "请先选择人体感应的设备", Toast.LENGTH_LONG).show();
			}
		}
	  }

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

		if ("开启时间".equals(timerset_set_title
				.getText())) {
			linkage_timer_opentime
					.setText((hourOfDay < 10 ? "0" + hourOfDay
							: hourOfDay)
							+ ":"
							+ (minute < 10 ? "0" + minute
									: minute));
		} else {
			linkage_timer_closetime
					.setText((hourOfDay < 10 ? "0" + hourOfDay
							: hourOfDay)
							+ ":"
							+ (minute < 10 ? "0" + minute
									: minute));
		}
	
	}
	
	@Override
	public void onClick(View v) {
		isChanged = true;
		switch (v.getId()) {
		case R.id.timerset_set_cancel:
			timepicker_main.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			break;
		case R.id.timerset_set_ok:
			timepicker_main.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			break;
		case R.id.open_layout:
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

			String clsoetime = linkage_timer_closetime.getText()
					+ "";
			int hour1 = Integer.parseInt(clsoetime.split(":")[0]);
			int minute1 = Integer.parseInt(clsoetime.split(":")[1]);
			timePicker.setCurrentHour(hour1);
			timePicker.setCurrentMinute(minute1);
			break;
		// The date_7 button maps to flag index 0, which doSave turns into repeat value 1 and n 8.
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
		case R.id.linkage_body_layout:
			// Candidate sensors are shortcuts whose address starts with "rt_". When none exist, a
			// notice is shown and nothing changes.
			List<ShortCutModel> plugs = ShortcutDao.getShortDeviceList(this, 1, "rt_");
			if (plugs == null || plugs.size() <= 0) {
				DialogInterface.OnClickListener doOK = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				DialogInterface.OnClickListener doBuy = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				};
				AlertUtil.showDialog(this, "提示", "主界面未发现此设备。请查看或购买。", "好的", "购买", doOK, doBuy);
			} else {
				String[] deviceName = new String[plugs.size()];
				devices = new ShortCutModel[plugs.size()];
				// Skips devices that are unknown locally, marked not authorised ("n"), or without
				// a shortcut. This leaves null gaps that the next loop removes, so indexes in
				// devices and deviceName stay aligned.
				for (int i = 0; i < plugs.size(); i++) {
					String mac = plugs.get(i).getDeviceMac();
					DeviceModel dm = DeviceDao.getDeviceByMac(this, mac);
					if(dm==null||"n".equals(dm.getIsAuth())){
						continue;
					}
					ShortCutModel device = ShortcutDao.getDeviceShortcut(this, mac);
					if (device == null) {
						continue;
					}
					devices[i] = device;
					deviceName[i] = device.getTitle();
				}
				List<ShortCutModel> strs = new ArrayList<ShortCutModel>();
				for (int i = 0; i < devices.length; i++) {
					if (devices[i] != null) {
						strs.add(devices[i]);
					}
				}
				devices = strs.toArray(new ShortCutModel[strs.size()]);
				deviceName = new String[devices.length];
				for (int i = 0; i < devices.length; i++) {
					deviceName[i] = devices[i].getTitle();
				}
				// After filtering, an empty list gives the same notice as having no shortcuts at
				// all.
				if (devices == null || devices.length < 1) {
					DialogInterface.OnClickListener doOK = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					};
					DialogInterface.OnClickListener doBuy = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					};
					AlertUtil.showDialog(this, "提示", "主界面未发现此设备。请查看或购买。", "好的", "购买", doOK, doBuy);
				} else {
					final ChoiceOnClickListener chooseListener = new ChoiceOnClickListener();
					DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// A different sensor needs a new sensing trigger number, while
							// re-picking the current one keeps the loaded number. With "none"
							// (limit reached) the current selection is left untouched; otherwise
							// the trigger number, address, password and title are all updated
							// together.
							String linkageMac=devices[chooseListener.getWhich()].getDeviceMac();
							String newTrigNum=trigNum;
							if(!linkageMac.equals(SceneLinkageSetActivity.this.linkageMac)){
								newTrigNum=LinkageUtil.getTrigNum(SceneLinkageSetActivity.this, 1, true, true, linkageMac);
							}
							if("none".equals(newTrigNum)){
								Toast.makeText(SceneLinkageSetActivity.this, "联动触发人体感应条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
							}else{
								trigNum=newTrigNum;
								SceneLinkageSetActivity.this.linkageMac=linkageMac;
								SceneLinkageSetActivity.this.linkagePwd=DataUtil.getDevicePWD(SceneLinkageSetActivity.this, linkageMac);
								DeviceModel model=DeviceDao.getDeviceByMac(SceneLinkageSetActivity.this, linkageMac);
								linkage_title.setText("人体感应（"+model.getName()+"）");
								Resources res = getResources();
								Drawable br_icon = res.getDrawable(R.drawable.linkage_set_check_pressed);
								br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
								linkage_condition.setCompoundDrawables(null, null, br_icon, null);
							}
						}
					};
					LinkageUtil.getBuilder(this, "选择设备", deviceName, btnListener, chooseListener);
				}
			}
			break;

		default:
			break;
		}
	}
	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.linkage_body_title));
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(isChanged){
					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doSave();
						}
					};
					DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
					AlertUtil.showDialog(SceneLinkageSetActivity.this, "提示","是否保存本次操作",
							"保存", "不保存", save, notSave);
				} else {
					finish();
				}
			}
		});
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Every touch on the back button is consumed, and only ACTION_UP acts, so one tap
				// triggers exactly one prompt or finish.
				if(arg1.getAction()!=MotionEvent.ACTION_UP){
					return true;
				}
				if(isChanged){
					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doSave();
						}
					};
					DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
					AlertUtil.showDialog(SceneLinkageSetActivity.this, "提示","是否保存本次操作",
							"保存", "不保存", save, notSave);
				} else {
					finish();
				}
				return true;
			}
		});
		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
		hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doSave();
			}
		});
	}
	@Override
	public void doReceive(Intent intent) {
		String bsgMsg = intent.getStringExtra("msgBody");
		this.doBack(bsgMsg);
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
	}

	@Override
	public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
		if(checkState){
			timer_bg_layout.setVisibility(View.VISIBLE);
		}else{
			timer_bg_layout.setVisibility(View.GONE);
		}
	}
	/**
	 * Sets each day's flag and background from readable repeat text. Text equal to the everyday
	 * string turns every day on. Otherwise a day is on when the text contains that day's label.
	 * Text equal to the one-time string turns date_1 off; the other days still follow the contains
	 * tests.
	 */
	private void initRepeat(String repartDate) {
		if (this.getResources().getString(R.string.timer_repeat_date_onetime).equals(repartDate)) {
			timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[1] = false;
		} else {

			if (repartDate.contains(this.getResources().getString(
					R.string.timer_repeat_date_1))
					|| this.getResources().getString(
							R.string.timer_repeat_date_everyday).equals(
							repartDate)) {
				timer_repeat_date_1
						.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[1] = true;
			} else {
				timer_repeat_date_1
						.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[1] = false;
			}
		}
		if (repartDate.contains(this.getResources().getString(
				R.string.timer_repeat_date_2))
				|| this.getResources().getString(
						R.string.timer_repeat_date_everyday).equals(
						repartDate)) {
			timer_repeat_date_2
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[2] = true;
		} else {
			timer_repeat_date_2
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[2] = false;
		}

		if (repartDate.contains(this.getResources().getString(
				R.string.timer_repeat_date_3))
				|| this.getResources().getString(
						R.string.timer_repeat_date_everyday).equals(
						repartDate)) {
			timer_repeat_date_3
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[3] = true;
		} else {
			timer_repeat_date_3
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[3] = false;
		}

		if (repartDate.contains(this.getResources().getString(
				R.string.timer_repeat_date_4))
				|| this.getResources().getString(
						R.string.timer_repeat_date_everyday).equals(
						repartDate)) {
			timer_repeat_date_4
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[4] = true;
		} else {
			timer_repeat_date_4
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[4] = false;
		}

		if (repartDate.contains(this.getResources().getString(
				R.string.timer_repeat_date_5))
				|| this.getResources().getString(
						R.string.timer_repeat_date_everyday).equals(
						repartDate)) {
			timer_repeat_date_5
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[5] = true;
		} else {
			timer_repeat_date_5
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[5] = false;
		}

		if (repartDate.contains(this.getResources().getString(
				R.string.timer_repeat_date_6))
				|| this.getResources().getString(
						R.string.timer_repeat_date_everyday).equals(
						repartDate)) {
			timer_repeat_date_6
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[6] = true;
		} else {
			timer_repeat_date_6
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[6] = false;
		}

		if (repartDate.contains(this.getResources().getString(
				R.string.timer_repeat_date_7))
				|| this.getResources().getString(
						R.string.timer_repeat_date_everyday).equals(
						repartDate)) {
			timer_repeat_date_7
					.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			// The date_7 label drives flag index 0, matching the mapping used in onClick and
			// doSave.
			dayFlag[0] = true;
		} else {
			timer_repeat_date_7
					.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[0] = false;
		}

	}

	@Override
	public void doWhenTimeOut(IoSession session) {
	}

	@Override
	public void receiveMsg(Object message) {
		String bsgMsg = message + "";
		this.doBack(bsgMsg);
	}

	@Override
	public boolean handleMessage(Message message) {
		String bsgMsg = message.obj + "";
		this.doBack(bsgMsg);
		return false;
	}

	/**
	 * All three reply routes come here. Only a message ending in "push_timer_resp" closes the
	 * progress dialog and the screen; any other message is only logged.
	 */
	private void doBack(String bsgMsg) {
		if (bsgMsg != null) {
			LogUtil.logMsg(SceneLinkageSetActivity.this, "======pushTimerBack======="+ bsgMsg);
			if (bsgMsg.endsWith("push_timer_resp")) {
				if(myDialog!=null){
					myDialog.dismiss();
				}
				SceneLinkageSetActivity.this.finish();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 捕获back键
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
	    	if(isChanged){
				DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doSave();
					}
				};
				DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
				AlertUtil.showDialog(SceneLinkageSetActivity.this, "提示","是否保存本次操作",
						"保存", "不保存", save, notSave);
			} else {
				finish();
			}
		
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
}
