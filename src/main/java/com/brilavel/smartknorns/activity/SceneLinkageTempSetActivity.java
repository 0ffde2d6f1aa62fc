/*
 * Edits one temperature trigger for a scene's linkage, with an optional time window, and returns
 * the result to the caller. onCreate builds the header, the threshold popup (initPop) and the main
 * views (initView), then initData refills the fields from the stored linkage details when a
 * sceneId is passed. The user picks a device from the shortcut list, which opens the popup.
 * Press-and-hold buttons there change the two thresholds through a worker thread that posts
 * messages to handleMessage, and OK allocates a trigger number. doSave turns trigNum, the
 * thresholds, dayFlag and the time fields into a command string and a result Bundle.
 */
package com.brilavel.smartknorns.activity;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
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
import com.brilavel.smartknorns.component.SwitchButton.OnChangedListener;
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
 * The activity is its own click, time, switch, touch and Handler callback listener, so every view
 * in the screen and the popup goes through the single onClick switch or through onTouch.
 */
public class SceneLinkageTempSetActivity extends RootActivity implements OnClickListener, OnTimeChangedListener, OnChangedListener,OnTouchListener,Handler.Callback{
	private RelativeLayout open_layout,close_layout,timepicker_main,linkage_body_layout;
	private LinearLayout timer_bg_layout;
	private Button timer_repeat_date_7,timer_repeat_date_6,timer_repeat_date_5,timer_repeat_date_4,timer_repeat_date_3,timer_repeat_date_2,timer_repeat_date_1;
	private TextView timerset_set_title,timerset_set_ok,timerset_set_cancel,linkage_timer_opentime,linkage_timer_closetime,linkage_title,linkage_condition,linkage_val1_text,linkage_val2_text,linkage_pop_title,linkage_cancel,linkage_ok,linkage_val1_title,linkage_val2_title,linkage_delete_title;
	private RelativeLayout linkage_ok_layout,linkage_cancel_layout;
	private TimePicker timePicker;
	private SwitchButton timer_sbt;
	private LinearLayout timerset_mainbg;
	private CheckBox val1_cbo,val2_cbo,delete_cbo;

	
	private ImageButton val1_subbtn,val1_addbtn,val2_subbtn,val2_addbtn;
	/**
	 * Read by the repeat thread started in onTouch on every step; set on ACTION_DOWN and cleared
	 * on ACTION_UP or ACTION_CANCEL, which ends the loop.
	 */
	private volatile boolean isTouchDown;
	/**
	 * Raised on each new press; a repeat thread keeps running only while its own captured token
	 * equals this value, so an older thread stops as soon as a new press begins.
	 */
	private volatile int touchToken;
	private LinearLayout scene_linkage_close,scene_canadd_layout2;
	private PopupWindow linkagePop;
	
	private Handler handler;
	private SuperProgressDialog myDialog;
	
	/**
	 * trigNum is the trigger number of the temperature condition, where "0" or "1" is read as the
	 * greater-than case in initData and in the popup OK. timerTrigNum is the one for the time
	 * window. For both, "none" from LinkageUtil.getTrigNum means no number could be allocated.
	 */
	private String sceneId,trigNum,timerTrigNum;
	/**
	 * Set by every onClick, including cancels; the back paths ask whether to save only when it is
	 * true.
	 */
	private boolean isChanged;
	/**
	 * True when the stored condition is greater-than; the popup OK compares it with the checked
	 * box to decide whether the trigger number has to be reallocated.
	 */
	private boolean isMore;
	/**
	 * Index 0 belongs to button timer_repeat_date_7, and indexes 1 to 6 to buttons
	 * timer_repeat_date_1 to timer_repeat_date_6; doSave turns set index i into day code i+1.
	 */
	private boolean[] dayFlag = new boolean[7];
	/**
	 * Sleep in milliseconds between repeat steps while a button is held; onTouch resets it to 500
	 * on each press.
	 */
	private int accelerationVal = 1000;
	/**
	 * An empty value means no device is chosen yet; doSave then refuses to save.
	 */
	private String linkageMac = "";
	private String linkagePwd = "";
	/**
	 * The compacted list behind the device chooser, so the chooser's selected index points
	 * straight into it.
	 */
	private ShortCutModel[] devices;
	
	/**
	 * tempNum1 is the greater-than threshold and tempNum2 the less-than threshold; handleMessage
	 * keeps both within -20 to 120.
	 */
	private int tempNum1 = 20,tempNum2 = 30;
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics call is wrapped so that a failure there does not stop onResume.
		try{
			MobclickAgent.onResume(this);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Only the branch for SDK 11 and below applies a background to timerset_mainbg, using a bitmap
	 * from half_mainbg.
	 */
	protected void initBg(){
		LinearLayout timerset_mainbg = (LinearLayout)findViewById(R.id.timerset_mainbg);
		
		if(Build.VERSION.SDK_INT > 11){
			BitmapUtil.makeBitMap(getResources(), R.drawable.mainbg);
		}else{
			Bitmap bitmap = BitmapUtil.makeBitMap(getResources(), R.drawable.half_mainbg);
			Drawable bd = new BitmapDrawable(getResources(),bitmap);
			timerset_mainbg.setBackgroundDrawable(bd);
		}
	}
	
	/**
	 * Finds the views, wires the listeners and sets the default window: the open time is now plus
	 * 2 minutes and the close time 10 minutes later.
	 */
	protected void initView(){	
		initBg();
		timePicker = (TimePicker)super.findViewById(R.id.tpPicker);
		timePicker.setIs24HourView(true);
		this.timer_bg_layout = (LinearLayout)super.findViewById(R.id.timer_bg_layout);
		this.timerset_mainbg = (LinearLayout)super.findViewById(R.id.timerset_mainbg);
		this.timer_sbt = (SwitchButton)super.findViewById(R.id.timer_sbt);
		this.linkage_body_layout = (RelativeLayout)super.findViewById(R.id.linkage_body_layout);
		this.open_layout = (RelativeLayout)super.findViewById(R.id.open_layout);
		this.close_layout = (RelativeLayout)super.findViewById(R.id.close_layout);
		this.timepicker_main = (RelativeLayout)super.findViewById(R.id.timepicker_main);
		this.timer_repeat_date_7 = (Button)super.findViewById(R.id.timer_repeat_date_7);
		this.timer_repeat_date_6 = (Button)super.findViewById(R.id.timer_repeat_date_6);
		this.timer_repeat_date_5 = (Button)super.findViewById(R.id.timer_repeat_date_5);
		this.timer_repeat_date_4 = (Button)super.findViewById(R.id.timer_repeat_date_4);
		this.timer_repeat_date_3 = (Button)super.findViewById(R.id.timer_repeat_date_3);
		this.timer_repeat_date_2 = (Button)super.findViewById(R.id.timer_repeat_date_2);
		this.timer_repeat_date_1 = (Button)super.findViewById(R.id.timer_repeat_date_1);
		
		this.timerset_set_cancel = (TextView)super.findViewById(R.id.timerset_set_cancel);
		this.timerset_set_title = (TextView)super.findViewById(R.id.timerset_set_title);
		this.timerset_set_ok = (TextView)super.findViewById(R.id.timerset_set_ok);
		this.linkage_timer_opentime = (TextView)super.findViewById(R.id.linkage_timer_opentime);
		this.linkage_timer_closetime = (TextView)super.findViewById(R.id.linkage_timer_closetime);
		this.linkage_title = (TextView)super.findViewById(R.id.linkage_title);
		this.linkage_title.setText("温度条件");
		Drawable br_icon=getResources().getDrawable(R.drawable.linkage_detail_temp);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),br_icon.getMinimumHeight());
		this.linkage_title.setCompoundDrawables(br_icon, null, null, null);
		this.linkage_condition = (TextView)super.findViewById(R.id.linkage_condition);
		
		
		this.timePicker.setOnTimeChangedListener(this);	
		this.timerset_set_ok.setOnClickListener(this);
		this.timerset_set_cancel.setOnClickListener(this);
		this.timePicker.setOnTimeChangedListener(this);
		this.linkage_timer_opentime.setOnClickListener(this);
		this.linkage_timer_closetime.setOnClickListener(this);
		this.timer_repeat_date_7.setOnClickListener(this);
		this.timer_repeat_date_6.setOnClickListener(this);
		this.timer_repeat_date_5.setOnClickListener(this);
		this.timer_repeat_date_4.setOnClickListener(this);
		this.timer_repeat_date_3.setOnClickListener(this);
		this.timer_repeat_date_2.setOnClickListener(this);
		this.timer_repeat_date_1.setOnClickListener(this);
		this.linkage_body_layout.setOnClickListener(this);
		this.open_layout.setOnClickListener(this);
		this.close_layout.setOnClickListener(this);
		this.timer_sbt.setOnChangedListener(this);
		
		// Calendar.add rolls past midnight: at 23:55 the open time becomes 23:57 and the close
		// time 00:07.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault()); 
		calendar.add(Calendar.MINUTE,2);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int  minute = calendar.get(Calendar.MINUTE);


		// Hour and minute are padded to "HH:mm". onClick splits this text on ":" and doSave
		// compares it as a string against the current time, so both depend on this exact form.
		linkage_timer_opentime.setText(new StringBuilder().append(hour < 10?"0"+hour : hour)
	    	     .append(":").append(minute < 10 ? "0" + minute : minute));
		
		calendar.add(Calendar.MINUTE,10);
	    int hour2 = calendar.get(Calendar.HOUR_OF_DAY);
	    int minute2 = calendar.get(Calendar.MINUTE);


		linkage_timer_closetime.setText(new StringBuilder().append(hour2 < 10?"0"+hour2 : hour2)
	    	     .append(":").append(minute2 < 10 ? "0" + minute2 : minute2));
		// The picker starts at the open time.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		
	}
	

	
	/**
	 * The order matters. initPop must run before the setChecked calls and initData because it
	 * creates val1_cbo and val2_cbo. initView must run before initData because initData writes
	 * into linkage_condition, linkage_title and the timer fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_linkage_set);
		this.initCommonHeader();
		commonheadertitle.setText(this.getResources().getString(R.string.linkage_temp_title));
		commonheaderrightbtn.setBackgroundResource(0);
		commonheaderrightbtn.setText(this.getResources().getString(R.string.complete));
		commonheaderrightbtn.setTextColor(this.getResources().getColor(R.color.white));
		commonheaderrightbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Leaves at once when nothing was clicked; otherwise it offers to save, where
				// "don't save" simply finishes.
				if(isChanged){
					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							doSave();
						}
					};
					DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					};
					AlertUtil.showDialog(SceneLinkageTempSetActivity.this, "提示", "是否保存本次操作", "保存", "不保存", save, notSave);
				}else{
					finish();
				}
			}			
		});
		
		// The Handler is created on the UI thread, so handleMessage can update the popup texts
		// even though the messages come from onTouch's worker thread.
		this.handler = new Handler(this); 
		this.isChanged = false;
		this.isMore = true;
		initPop();
		initView();
		// The greater-than box is checked by default; initData may switch it.
		val1_cbo.setChecked(true);
		val2_cbo.setChecked(false);
		initData();
		
	}
	
	@SuppressWarnings("deprecation")
	protected void initData(){
		Bundle bundle = new Bundle();
		sceneId = this.getIntent().getExtras().getString("sceneId");
		// With no sceneId the screen stays on the defaults from initView, for a new linkage.
		if(sceneId!=null&&!"".equals(sceneId)){
			List<LinkageDetailModel> linkageDetailModels = LinkageDetailDao.getLinkageBySearch(this, "linkageId" + "=" +"'"+ sceneId + "'");
			LinkageTempModel linkageTempModel = LinkageUtil.getLinkageTempInfo(linkageDetailModels);
			trigNum = linkageTempModel.getTrignum();
			if(trigNum!=null&&!"".equals(trigNum)){
				// Trigger numbers "0" and "1" mean greater-than; any other number loads the
				// less-than threshold.
				if("0".equals(trigNum) || "1".equals(trigNum)){
					isMore = true;
					tempNum1 = Integer.parseInt(linkageTempModel.getResult().substring(2,linkageTempModel.getResult().length()-2));
					linkage_condition.setText(linkageTempModel.getResult());
					val1_cbo.setChecked(true);
					val2_cbo.setChecked(false);
				}else{
					isMore = false;
					tempNum2 = Integer.parseInt(linkageTempModel.getResult().substring(2,linkageTempModel.getResult().length()-2));
					linkage_condition.setText(linkageTempModel.getResult());
					val2_cbo.setChecked(true);
					val1_cbo.setChecked(false);
				}
			}
			
			//定时任务
			if(linkageDetailModels!=null&&linkageDetailModels.size()>0){
				LinkageDetailModel linkageDetailModel = linkageDetailModels.get(0);
				// The device MAC comes from the first detail row only, passed through
				// LinkageUtil.getMac with the ":temp" argument.
				this.linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(),":temp");
				this.linkagePwd = DataUtil.getDevicePWD(this, this.linkageMac);
				DeviceModel device = DeviceDao.getDeviceByMac(this, this.linkageMac);
				// When the device is no longer in the local database, linkageMac is cleared, so
				// the user must choose a device again before doSave will proceed.
				if(device!=null){
					String linkage_titletxt = "温度条件（"+device.getName()+"）";
					linkage_title.setText(linkage_titletxt);
					linkageTempModel = LinkageUtil.getLinkageTimer(linkageDetailModels);
					if(linkageTempModel!=null){
						timerTrigNum = linkageTempModel.getTrignum();
						String time = linkageTempModel.getResult();
						if(time!=null&&!"".equals(time)){
							timer_sbt.setChecked(true);
							// The timer result holds the open and close values separated by a
							// comma and needs at least two parts; each is converted by
							// LinkageUtil.getTimer into the text shown in the time fields.
							String opentime = LinkageUtil.getTimer(time.split(",")[0]);
							String closetime = LinkageUtil.getTimer(time.split(",")[1]);
							String repeat = linkageTempModel.getRepart();
							timer_bg_layout.setVisibility(View.VISIBLE);
							linkage_timer_opentime.setText(opentime);
							linkage_timer_closetime.setText(closetime);
							// The stored repeat value goes through TimerUtil.getRepart to its
							// label text, and initRepeat sets dayFlag and the day buttons from it.
							initRepeat(TimerUtil.getRepart(repeat));
						}
					}
				}else{
					linkageMac = "";
				}
			}
		}
	}

	//更新温度
	@SuppressLint("HandlerLeak") @Override
	public boolean handleMessage(Message msg) {
		switch (msg.what){
		case 11:
			if(tempNum1!=-20){
				tempNum1--;
			}
			linkage_val1_text.setText(tempNum1 + "°C");
			break;
		case 22:
			if(tempNum1!=120){
				tempNum1++;
			}
			linkage_val1_text.setText(tempNum1 + "°C");
			break;
		case 33:
			if(tempNum2!=-20){
				tempNum2--;
			}
			linkage_val2_text.setText(tempNum2 + "°C");
			break;
		case 44:
			if(tempNum2!=120){
				tempNum2++;
			}
			linkage_val2_text.setText(tempNum2 + "°C");
			break;
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private void doSave(){
		if(this.linkageMac !=null && !"".equals(this.linkageMac)){
			if(trigNum==null || "".equals(trigNum)){
				Toast.makeText(this, "请勾选条件", Toast.LENGTH_LONG).show();
				return;
			}
			// The progress dialog is dismissed on the "none" early return and before finishing.
			myDialog = ShowDialogUtil.showSuperProgressDiaglog(this,getResources().getString(R.string.title_alert),"loading",800,new SuperProgressDialog.OnTimeOutListener() {
				@Override
				public void onTimeOut(SuperProgressDialog superProgressDialog) {
					Toast.makeText(SceneLinkageTempSetActivity.this, SceneLinkageTempSetActivity.this.getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
				}
			});
			
			// n is the code of the first selected day, where index 0 gives 8 and index i gives
			// i+1. repeatCmd lists i+1 for every selected index. With dayFlag[0] and dayFlag[3]
			// set, n is 8 and repeatCmd goes from ",1,4" to "1,4".
			int n = 0;
			boolean isRepart = false;
			String repeatCmd = "";
			for (int i=0;i<7;i++) {
				if(dayFlag[i] && !isRepart){
					isRepart = true;
					if(i==0){
						n = 8;
					}else{
						n = i + 1;
					}
				}
				
				if(dayFlag[i]){
					repeatCmd = repeatCmd +","+ (i+1);
				}
			}
			// With no day selected the window is one-off: repeatCmd becomes "0" and isRepart stays
			// false.
			if(!isRepart){
				repeatCmd = "0";
			}else{
				repeatCmd = repeatCmd.substring(1);
			}
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd-HH:mm:ss" );
			String nowDate= sdf.format(new Date());
			// Splitting "yyyy-MM-dd-HH:mm:ss" on "-" leaves the fourth part "HH:mm:ss", the
			// current time of day.
			String nowTime = nowDate.split("-")[3];
			String ontime = "" + linkage_timer_opentime.getText();
			String offtime = "" + linkage_timer_closetime.getText();
		
			String onTimeStr = TimerUtil.getDateForLinkage(n,ontime,isRepart);
			String offTimeStr = TimerUtil.getDateForLinkageAfter(n,offtime,isRepart,onTimeStr);
			
			//已选的时分秒比现在小
			if(ontime.compareTo(nowTime) < 0 && offtime.compareTo(nowTime) < 0 && ontime.compareTo(offtime)<0){
				onTimeStr = TimerUtil.getDate(n,ontime,isRepart);
				offTimeStr = TimerUtil.getDate(n,offtime,isRepart,onTimeStr);
			}
			
			LinkageTempModel ltm = new LinkageTempModel();
			LinkageUtil lu = new LinkageUtil();
			String linkageChange = "";
			Bundle bundle = new Bundle();
			String linkageDetail = "";
			//定时
			if(timer_sbt.getChecked()){
				if(timerTrigNum==null || "".equals(timerTrigNum)){
					timerTrigNum = LinkageUtil.getTrigNum(this,0,false,true,this.linkageMac);
				}
				if("none".equals(timerTrigNum)){
					if(myDialog!=null){
						myDialog.dismiss();
					}
					Toast.makeText(this, "联动触发时间段条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
					return;
				}
				ltm = LinkageUtil.setLinkageTemp(ltm, timerTrigNum, onTimeStr, offTimeStr, repeatCmd, "set");
				linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm,this.linkageMac,this.linkagePwd);
				linkageDetail = "时间："+ontime+"-"+offtime+"　";
				bundle.putString("linkageRepeat", repeatCmd);
			}
			
			LinkageTempModel ltm1 = new LinkageTempModel();
			//温度
			if(val1_cbo.isChecked()){
				// Only the threshold of the checked box is sent; the remaining fields are the
				// literal "none".
				ltm1 = LinkageUtil.setLinkageTemp(ltm1, trigNum, tempNum1+"", "none", "none", "set");
			}else{
				ltm1 = LinkageUtil.setLinkageTemp(ltm1, trigNum, tempNum2+"", "none", "none", "set");
			}
			linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm1,this.linkageMac,this.linkagePwd);
			
			if(!"".equals(linkageChange)){
				// The command is kept in the static SceneDetailActivity.linakgeCMD between the
				// literal markers shown, not in the result intent.
				SceneDetailActivity.linakgeCMD = "wan_phone%%%linkageNumForSave%%%" + linkageChange.substring(1) + "%%%linkageSendMSGForSave%%%linkage"; 
				LogUtil.logMsg(this, "============="+SceneDetailActivity.linakgeCMD);
				if(myDialog!=null){
					myDialog.dismiss();
				}
				
				DeviceModel device = DeviceDao.getDeviceByMac(this, this.linkageMac);
				String linkageTitle = "温度条件（"+device.getName()+"）";
				
				// The summary text uses the same literal greater/less wording as the condition
				// label.
				if(val1_cbo.isChecked()){
					linkageDetail = linkageDetail+"温度："+"大于"+tempNum1+"°C";
				}else{
					linkageDetail = linkageDetail+"温度："+"小于"+tempNum2+"°C";
				}
				bundle.putString("linkageDetail", linkageDetail);
				bundle.putString("linkageTitle", linkageTitle);
				bundle.putString("deviceMac", this.linkageMac);
				bundle.putString("dotype", "temp");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				// The result Bundle carries linkageDetail, linkageTitle, deviceMac and dotype
				// "temp", plus linkageRepeat when the timer part was built.
				SceneLinkageTempSetActivity.this.setResult(RESULT_OK,intent);
				// Also closes the list screen through its static reference, so both screens go
				// away together.
				SceneLinkageListActivity.sceneLinkageListActivity.finish();
				finish();
			}
		}else{
			Toast.makeText(SceneLinkageTempSetActivity.this,"请先选择环境插件的设备", Toast.LENGTH_LONG).show();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if("开启时间".equals(timerset_set_title.getText())){
			linkage_timer_opentime.setText(new StringBuilder().append(hourOfDay < 10?"0"+hourOfDay : hourOfDay)
		    	     .append(":").append(minute < 10 ? "0" + minute : minute));
		}else{
			linkage_timer_closetime.setText(new StringBuilder().append(hourOfDay < 10?"0"+hourOfDay : hourOfDay)
		    	     .append(":").append(minute < 10 ? "0" + minute : minute));
		}
	}

	@Override
	public void onClick(View v) {
		isChanged = true;
		switch(v.getId()){
		case R.id.linkage_body_layout:
			// Candidate devices come from the shortcut list queried with 1 and "tp_".
			List<ShortCutModel> plugs = ShortcutDao.getShortDeviceList(SceneLinkageTempSetActivity.this,1, "tp_");
			if(plugs!=null&&plugs.size()>0){
				String[] deviceName = new String[plugs.size()];
				
				devices = new ShortCutModel[plugs.size()];
				
				// A slot is filled only when the device exists, its isAuth is not "n" and it has a
				// shortcut; otherwise the slot stays null.
				for(int i =0;i < plugs.size();i++){
					String mac = plugs.get(i).getDeviceMac();
					DeviceModel dm = DeviceDao.getDeviceByMac(this, mac);
					if(dm!=null && !"n".equals(dm.getIsAuth())){
						ShortCutModel device = ShortcutDao.getDeviceShortcut(SceneLinkageTempSetActivity.this, mac);
						if(device!=null){
							devices[i] = device;
							deviceName[i] = device.getTitle();
						}
					}
				}
				// Nulls are dropped so that the chooser's names and the devices array have the
				// same order and length.
				List<ShortCutModel> strs = new ArrayList<ShortCutModel>();
	    		for(int i=0;i<devices.length;i++){
	    			if(devices[i]!=null){
		    			strs.add(devices[i]);
	    			}
	    		}
	    		devices = strs.toArray(new ShortCutModel[strs.size()]);
	    		deviceName = new String[devices.length];
	    		for(int i=0;i<devices.length;i++){
	    			deviceName[i] = devices[i].getTitle();
	    		}
				if(devices!=null&&devices.length>=1){
					final ChoiceOnClickListener chooseListener = new ChoiceOnClickListener();
					DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialogInterface,int which) {
		            			linkage_pop_title.setText("温度执行条件");
			        			linkage_val1_title.setText("温度大于");
			        			linkage_val2_title.setText("温度小于");
			        			linkage_delete_title.setText("删除温度设置");
			        			
			        			linkage_val1_text.setText(tempNum1 + "°C");
			        			linkage_val2_text.setText(tempNum2 + "°C");
			            	// Confirming the chooser makes the picked device the linkage device
			            	// and opens the popup. The condition label changes only after the
			            	// popup OK.
			            	linkageMac = devices[chooseListener.getWhich()].getDeviceMac();
			            	linkagePwd = DataUtil.getDevicePWD(SceneLinkageTempSetActivity.this, linkageMac);
			            	linkagePop.showAtLocation(timerset_mainbg, Gravity.CENTER, 0, 0);
			            }
			        };
				    LinkageUtil.getBuilder(this,"选择设备", deviceName, btnListener,chooseListener);

				}else{
					DialogInterface.OnClickListener doOK = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
						}
					};
					DialogInterface.OnClickListener doBuy = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					};
					AlertUtil.showDialog(this, "提示", "主界面未发现此设备。请查看或购买。", "好的", "购买", doOK, doBuy);
				}
			}else{
				DialogInterface.OnClickListener doOK = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				};
				DialogInterface.OnClickListener doBuy = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				};
				AlertUtil.showDialog(this, "提示", "主界面未发现此设备。请查看或购买。", "好的", "购买", doOK, doBuy);
			}
			break;
		case R.id.open_layout:
		case R.id.linkage_timer_opentime:
			this.timePicker.setVisibility(View.VISIBLE);
			this.timepicker_main.setVisibility(View.VISIBLE);
			this.timerset_set_title.setText(getResources().getString(R.string.timerset_open));
			String opentime = "" + linkage_timer_opentime.getText();
			// The "HH:mm" text is split to position the picker; this needs the zero-padded form
			// written by initView, onTimeChanged or LinkageUtil.getTimer.
			int hour = Integer.parseInt(opentime.split(":")[0]);
			int  minute = Integer.parseInt(opentime.split(":")[1]);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			break;
		case R.id.close_layout:
		case R.id.linkage_timer_closetime:
			this.timePicker.setVisibility(View.VISIBLE);
			this.timepicker_main.setVisibility(View.VISIBLE);
			this.timerset_set_title.setText(getResources().getString(R.string.timerset_close));
			String clsoetime = "" + linkage_timer_closetime.getText();
			hour = Integer.parseInt(clsoetime.split(":")[0]);
			minute = Integer.parseInt(clsoetime.split(":")[1]);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			break;
		case R.id.timerset_set_cancel:
			this.timepicker_main.setVisibility(View.GONE);
			this.timePicker.setVisibility(View.GONE);
			break;
		// OK and cancel only hide the picker. onTimeChanged has already written the fields, so
		// cancel does not restore the old time.
		case R.id.timerset_set_ok:
			this.timepicker_main.setVisibility(View.GONE);
			this.timePicker.setVisibility(View.GONE);
			break;
		// Each day button flips its dayFlag slot and its background: date_7 uses index 0, and
		// date_N uses index N.
		case R.id.timer_repeat_date_7:
			if(dayFlag[0]){
				this.timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[0] = false;
			}else{
				this.timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[0] = true;
			}
			break;
		case R.id.timer_repeat_date_1:
			if(dayFlag[1]){
				this.timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[1] = false;
			}else{
				this.timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[1] = true;
			}
			break;
		case R.id.timer_repeat_date_2:
			if(dayFlag[2]){
				this.timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[2] = false;
			}else{
				this.timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[2] = true;
			}
			break;
		case R.id.timer_repeat_date_3:
			if(dayFlag[3]){
				this.timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[3] = false;
			}else{
				this.timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[3] = true;
			}
			break;
		case R.id.timer_repeat_date_4:
			if(dayFlag[4]){
				this.timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[4] = false;
			}else{
				this.timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[4] = true;
			}
			break;
		case R.id.timer_repeat_date_5:
			if(dayFlag[5]){
				this.timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[5] = false;
			}else{
				this.timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[5] = true;
			}
			break;
		case R.id.timer_repeat_date_6:
			if(dayFlag[6]){
				this.timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[6] = false;
			}else{
				this.timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[6] = true;
			}
			break;
		// The two boxes act as a radio pair: checking one unchecks the other.
		case R.id.val1_cbo:
			val1_cbo.setChecked(true);
			val2_cbo.setChecked(false);
			break;
		case R.id.val2_cbo:
			val2_cbo.setChecked(true);
			val1_cbo.setChecked(false);
			break;
		// Requires one box checked. Without a trigger number, one is allocated for the checked
		// direction. With one, a new number is requested only when the direction changes from what
		// isMore records; otherwise the current trigNum is kept.
		case R.id.ok:
		case R.id.ok_layout:
			if(!val1_cbo.isChecked() && !val2_cbo.isChecked()){
				Toast.makeText(SceneLinkageTempSetActivity.this,"请勾选条件", Toast.LENGTH_LONG).show();
			}else{
				String tringNumTemp = "";
				if(trigNum==null||"".equals(trigNum)){
					tringNumTemp = LinkageUtil.getTrigNum(this,2,true,val1_cbo.isChecked(),this.linkageMac);
				}else{
					if(isMore && val2_cbo.isChecked()){
						tringNumTemp = LinkageUtil.getTrigNum(this,2,true,false,this.linkageMac);
					}else if(!isMore && val1_cbo.isChecked()){
						tringNumTemp = LinkageUtil.getTrigNum(this,2,true,true,this.linkageMac);
					}else if("none".equals(tringNumTemp)){
						Toast.makeText(this, "联动触发温度条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
						return;
					}
					if("".equals(tringNumTemp)){
						tringNumTemp = trigNum;
					}
				}
				// On "none" the popup stays open and nothing is committed.
				if("none".equals(tringNumTemp)){
					Toast.makeText(this, "联动触发温度条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
				}else{
					// Commits the number and direction. The label uses the same "0"/"1" means
					// greater-than rule that initData reads back.
					trigNum = tringNumTemp;
					isMore = val1_cbo.isChecked();
					DeviceModel model = DeviceDao.getDeviceByMac(this, this.linkageMac);
					linkage_title.setText("温度条件（"+model.getName()+"）");
					if("0".equals(trigNum) || "1".equals(trigNum)){
						linkage_condition.setText("大于"+tempNum1+"°C");
					}else{
						linkage_condition.setText("小于"+tempNum2+"°C");
					}
					if(linkagePop.isShowing()){
						linkagePop.dismiss();
					}
				}
			}
			break;
		// Closing the popup keeps the thresholds changed while holding the buttons and the trigger
		// number from any earlier OK.
		case R.id.cancel:
		case R.id.cancel_layout:
			if(linkagePop.isShowing()){
				linkagePop.dismiss();
			}
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView)super.findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(this.getResources().getString(R.string.linkage_temp_title));
		hongmi_header_title.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(isChanged){
					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							doSave();
						}
					};
					DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					};
					AlertUtil.showDialog(SceneLinkageTempSetActivity.this, "提示", "是否保存本次操作", "保存", "不保存", save, notSave);
				}else{
					finish();
				}
			}			
		});
		ImageButton hongmi_header_back = (ImageButton)super.findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Only ACTION_UP triggers the leave logic, but every event is consumed so the
				// button keeps getting the gesture.
				if(arg1.getAction() != MotionEvent.ACTION_UP){
					return true;
				}
				if(isChanged){
					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							doSave();
						}
					};
					DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					};
					AlertUtil.showDialog(SceneLinkageTempSetActivity.this, "提示", "是否保存本次操作", "保存", "不保存", save, notSave);
				}else{
					finish();
				}
				return true;
			}			
		});
		
		ImageButton hongmi_header_rightbtn = (ImageButton)super.findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
		hongmi_header_rightbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				doSave();
			}
		});
	}

	@Override
	public void doReceive(Intent intent) {
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
		if(checkState){
			this.timer_bg_layout.setVisibility(View.VISIBLE);
		}else{
			this.timer_bg_layout.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		
	}
	
	/**
	 * Each day button is set when the label contains that day's string or equals the everyday
	 * string. Button 1 first checks the onetime string, which clears it.
	 */
	private void initRepeat(String repartDate){
		if(this.getResources().getString(R.string.timer_repeat_date_onetime).equals(repartDate)){
			timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[1] = false;
		}else if(repartDate.contains(this.getResources().getString(R.string.timer_repeat_date_1))||this.getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)){
			timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[1] = true;
		}else{
			timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[1] = false;
		}
		
		if(repartDate.contains(this.getResources().getString(R.string.timer_repeat_date_2))||this.getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)){
			timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[2] = true;
		}else{
			timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[2] = false;
		}
		
		if(repartDate.contains(this.getResources().getString(R.string.timer_repeat_date_3))||this.getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)){
			timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[3] = true;
		}else{
			timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[3] = false;
		}
		
		if(repartDate.contains(this.getResources().getString(R.string.timer_repeat_date_4))||this.getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)){
			timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[4] = true;
		}else{
			timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[4] = false;
		}
		
		if(repartDate.contains(this.getResources().getString(R.string.timer_repeat_date_5))||this.getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)){
			timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[5] = true;
		}else{
			timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[5] = false;
		}
		
		if(repartDate.contains(this.getResources().getString(R.string.timer_repeat_date_6))||this.getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)){
			timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[6] = true;
		}else{
			timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[6] = false;
		}
		
		if(repartDate.contains(this.getResources().getString(R.string.timer_repeat_date_7))||this.getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)){
			timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			// Button timer_repeat_date_7 is kept in dayFlag[0], matching onClick and doSave.
			dayFlag[0] = true;
		}else{
			timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[0] = false;
		}
	}
	
	private void initPop(){
		// Inflates the popup once and keeps references to its views, so the popup texts and
		// checkboxes stay valid for the whole activity.
		View view = LayoutInflater.from(this).inflate(R.layout.linkage_pop, null);
		linkagePop = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,false);
		// A background drawable together with outside touch lets a touch outside the window close
		// the popup, and focusable lets it take key input.
		linkagePop.setBackgroundDrawable(new BitmapDrawable()); 
		linkagePop.setOutsideTouchable(true);
		// 设置点击窗口外边窗口消失 
		linkagePop.setFocusable(true); 
		linkage_pop_title = (TextView)view.findViewById(R.id.title);
		linkage_val1_title = (TextView)view.findViewById(R.id.val1_title);
		linkage_val2_title = (TextView)view.findViewById(R.id.val2_title);
		linkage_delete_title = (TextView)view.findViewById(R.id.delete_title);
		linkage_val1_text = (TextView)view.findViewById(R.id.val1_text);
		linkage_val2_text = (TextView)view.findViewById(R.id.val2_text);
		linkage_cancel = (TextView)view.findViewById(R.id.cancel);
		// Clicks in the popup go to onClick; the plus and minus buttons use onTouch instead for
		// press-and-hold.
		linkage_cancel.setOnClickListener(this);
		linkage_ok = (TextView)view.findViewById(R.id.ok);
		linkage_ok.setOnClickListener(this);
		linkage_cancel_layout = (RelativeLayout)view.findViewById(R.id.cancel_layout);
		linkage_cancel_layout.setOnClickListener(this);
		linkage_ok_layout = (RelativeLayout)view.findViewById(R.id.ok_layout);
		linkage_ok_layout.setOnClickListener(this);
		val1_cbo = (CheckBox)view.findViewById(R.id.val1_cbo);
		val1_cbo.setOnClickListener(this);
		val2_cbo = (CheckBox)view.findViewById(R.id.val2_cbo);
		val2_cbo.setOnClickListener(this);
		delete_cbo = (CheckBox)view.findViewById(R.id.delete_cbo);
		delete_cbo.setOnClickListener(this);
		val1_subbtn = (ImageButton)view.findViewById(R.id.val1_subbtn);
		val1_subbtn.setOnTouchListener(this);
		val1_addbtn = (ImageButton)view.findViewById(R.id.val1_addbtn);
		val1_addbtn.setOnTouchListener(this);
		val2_subbtn = (ImageButton)view.findViewById(R.id.val2_subbtn);
		val2_subbtn.setOnTouchListener(this);
		val2_subbtn = (ImageButton)view.findViewById(R.id.val2_addbtn);
		val2_subbtn.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent me) {
		boolean iscorrect = false;
		int action = me.getAction();
		final int viewId = v.getId();
		if(action == MotionEvent.ACTION_DOWN){
			isTouchDown = true;
			final int token = ++touchToken;
			// The delay starts at 500 and each step takes 100 off before sleeping: 400, 300, 200,
			// 100, 0, then below zero it becomes 50, and it stays 50 after that.
			accelerationVal = 500;
			// repeats the step while the button is held, speeding up over time
			Thread thread = new Thread(){
				@Override
				public void run() {
					// Runs at most 99 steps, and stops earlier on release or on a newer press.
					for(int i=0;i<99;i++){
						if(isTouchDown && token == touchToken){
							accelerationVal = accelerationVal - 100;
							if(accelerationVal<0){
								accelerationVal = 50;
							}
							
							// View updates go through the Handler because this code runs on the
							// worker thread; handleMessage applies the clamp and updates the
							// label.
							Message msg = Message.obtain();
							switch(viewId){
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
							}
							try {
								Thread.sleep(accelerationVal);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}else{
							break;
						}
					}
				}
			};
			thread.start();
			iscorrect = true;
		}else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
			isTouchDown = false;
		}
		return iscorrect;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks whether to save only when something changed, and is consumed here. Other
		// keys go to super.onKeyDown.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			if(isChanged){
				DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						doSave();
					}
				};
				DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				};
				AlertUtil.showDialog(SceneLinkageTempSetActivity.this, "提示", "是否保存本次操作", "保存", "不保存", save, notSave);
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
