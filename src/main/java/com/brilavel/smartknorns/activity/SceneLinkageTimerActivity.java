/*
 * Edits the time and weekly repeat days of a timer trigger for a scene linkage and hands the
 * result back to the caller. onCreate wires the header and views, initView seeds the time label a
 * little ahead of now, and initData overwrites the label and day buttons from a stored timer when
 * a sceneId extra is given. Tapping the label opens a TimePicker whose changes are copied into the
 * label as they happen, and each day button toggles one slot of dayFlag. doSave turns the label
 * and dayFlag into a repeat list and a command string, stores that command in
 * SceneDetailActivity.linakgeCMD, returns display fields in a result Intent and finishes both this
 * screen and the scene linkage list.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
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
import com.brilavel.smartknorns.commonutil.BitmapUtil;
import com.brilavel.smartknorns.commonutil.LinkageUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.LinkageDetailDao;
import com.brilavel.smartknorns.database.model.LinkageDetailModel;
import com.brilavel.smartknorns.database.model.LinkageTempModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Both the common header and the alternate header built in initHongMiHeader send their right
 * button to doSave and their back control to finish.
 */
public class SceneLinkageTimerActivity extends RootActivity implements View.OnClickListener, TimePicker.OnTimeChangedListener {

	// initView controls
	private TimePicker timePicker;
	/**
	 * Panel holding the picker; label taps show it, and the ok and cancel texts hide it again.
	 */
	private RelativeLayout timepicker_main;
	
	private RelativeLayout timer_tj;
	private Button timer_repeat_date_7;
	private Button timer_repeat_date_6;
	private Button timer_repeat_date_5;
	private Button timer_repeat_date_4;
	private Button timer_repeat_date_3;
	private Button timer_repeat_date_2;
	private Button timer_repeat_date_1;
	
	/**
	 * Holds the chosen time as "HH:mm". doSave reads it and onClick parses it back into the
	 * picker, so anything written here must keep that colon-separated numeric form.
	 */
	private TextView linkage_timer_point;
	private TextView timerset_set_cancel;
	private TextView timerset_set_ok;
	private TextView timerset_set_title;
	
	private SuperProgressDialog myDialog;
	
	/**
	 * Slot 0 belongs to timer_repeat_date_7 and slots 1 to 6 to timer_repeat_date_1 to 6; doSave
	 * reports slot i as day number i+1, so day 7's button becomes "1".
	 */
	private boolean[] dayFlag=new boolean[7];
	/**
	 * Set from the stored timer in initData when one is found; stays null otherwise.
	 */
	private String trigNum;
	private String sceneId;

	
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.linkage_timer_set);
		super.initCommonHeader();
		commonheadertitle.setText(getResources().getString(R.string.timer_title_back));
		commonheaderrightbtn.setBackgroundResource(0);
		commonheaderrightbtn.setText(getResources().getString(R.string.complete));
		commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doSave();
			}
		});
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initView();
		initData();
		timerset_set_ok.setOnClickListener(this);
		timerset_set_cancel.setOnClickListener(this);
		timePicker.setOnTimeChangedListener(this);
		linkage_timer_point.setOnClickListener(this);
		timer_tj.setOnClickListener(this);
		timer_repeat_date_7.setOnClickListener(this);
		timer_repeat_date_6.setOnClickListener(this);
		timer_repeat_date_5.setOnClickListener(this);
		timer_repeat_date_4.setOnClickListener(this);
		timer_repeat_date_3.setOnClickListener(this);
		timer_repeat_date_2.setOnClickListener(this);
		timer_repeat_date_1.setOnClickListener(this);
		
	}
	
	@SuppressWarnings("deprecation")
	protected void initBg() {
		LinearLayout timerset_mainbg=(LinearLayout)findViewById(R.id.timerset_mainbg);
		// Only on API 11 and lower is a bitmap wrapped in a BitmapDrawable and set as the root
		// layout's background.
		if (Build.VERSION.SDK_INT>11) {
			Bitmap bitmap=BitmapUtil.makeBitMap(getResources(), R.drawable.mainbg);
		} else {
			Bitmap bitmap=BitmapUtil.makeBitMap(getResources(), R.drawable.half_mainbg);
			BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
			timerset_mainbg.setBackgroundDrawable(bd);
		}
	}
	
	protected void initView() {
		initBg();
		timePicker = (TimePicker) findViewById(R.id.tpPicker);
		timePicker.setIs24HourView(true);
		timepicker_main=(RelativeLayout)findViewById(R.id.timepicker_main);
		timer_tj=(RelativeLayout)findViewById(R.id.timer_tj);
		timer_repeat_date_7=(Button)findViewById(R.id.timer_repeat_date_7);
		timer_repeat_date_6=(Button)findViewById(R.id.timer_repeat_date_6);
		timer_repeat_date_5=(Button)findViewById(R.id.timer_repeat_date_5);
		timer_repeat_date_4=(Button)findViewById(R.id.timer_repeat_date_4);
		timer_repeat_date_3=(Button)findViewById(R.id.timer_repeat_date_3);
		timer_repeat_date_2=(Button)findViewById(R.id.timer_repeat_date_2);
		timer_repeat_date_1=(Button)findViewById(R.id.timer_repeat_date_1);
		timerset_set_cancel=(TextView)findViewById(R.id.timerset_set_cancel);
		timerset_set_ok=(TextView)findViewById(R.id.timerset_set_ok);
		timerset_set_title=(TextView)findViewById(R.id.timerset_set_title);
		linkage_timer_point=(TextView)findViewById(R.id.linkage_timer_point);
		
		// Seeds the label with the current time plus two minutes, zero-padded. For example, 9:58
		// gives "10:00"; Calendar carries the overflow into the hour and day.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.add(Calendar.MINUTE, 2);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		linkage_timer_point.setText((hour < 10 ? "0" + hour : hour) + ":"
				+ (minute < 10 ? "0" + minute : minute));
		// controller for the timepicker
		calendar.add(Calendar.MINUTE, 10);
		// The picker starts a further ten minutes on, twelve minutes from now (10:10 in the
		// example). This does not overwrite the label because onCreate attaches the
		// OnTimeChangedListener only after initView and initData return.
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}
	
	
	private void initData(){
		//初始化全局变量sceneId，trigNum
		Bundle bundle=new Bundle();
		// The new Bundle above is replaced at once; getExtras returns null when the Intent carries
		// no extras, which skips all loading.
		bundle=getIntent().getExtras();
		if (bundle!=null) {
			sceneId = bundle.getString("sceneId");
			if (sceneId!=null&&!"".equals(sceneId)) {
				//初始化定时触发编号 tringNum
				List<LinkageDetailModel> linkageDetailModels=LinkageDetailDao.getLinkageBySearch(this, "linkageId="+DatabaseUtils.sqlEscapeString(sceneId));
				// An empty or null result leaves the defaults from initView in place.
				if (linkageDetailModels!=null&&linkageDetailModels.size()>0) {
					LinkageTempModel linkageTempModel=LinkageUtil.getLinkageTimer(linkageDetailModels);
					if (linkageTempModel!=null) {
						trigNum=linkageTempModel.getTrignum();
						String time=linkageTempModel.getResult();
						// Only a non-empty result with exactly one comma-separated entry is shown.
						// For example, "a,b" splits into two parts and is skipped, leaving the
						// default label and no days selected, although trigNum has already been
						// set.
						if (time!=null&&!"".equals(time)&&time.split(",").length==1) {
							String opentime = LinkageUtil.getTimer(time.split(",")[0]);
							String repeat=linkageTempModel.getRepart();
							this.linkage_timer_point.setText(opentime);
							this.initRepeat(TimerUtil.getRepart(repeat));
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The label is already kept in step with the picker by onTimeChanged, so both ok and
		// cancel only hide the panel and the picked time stays either way.
		case R.id.timerset_set_cancel:
			timepicker_main.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			break;
		case R.id.timerset_set_ok:
			timepicker_main.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			break;
		// Each day button flips its dayFlag slot and swaps its background between the normal and
		// pressed drawables, so the background always mirrors the flag.
		case R.id.timer_repeat_date_7:
			if (dayFlag[0]) {
				timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[0]=false;
			} else {
				timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[0]=true;
			}
			break;
		case R.id.timer_repeat_date_1:
			if (dayFlag[1]) {
				timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[1]=false;
			} else {
				timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[1]=true;
			}
			break;
		case R.id.timer_repeat_date_2:
			if (dayFlag[2]) {
				timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[2]=false;
			} else {
				timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[2]=true;
			}
			break;
		case R.id.timer_repeat_date_3:
			if (dayFlag[3]) {
				timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[3]=false;
			} else {
				timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[3]=true;
			}	
			break;
		case R.id.timer_repeat_date_4:
			if (dayFlag[4]) {
				timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[4]=false;
			} else {
				timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[4]=true;
			}	
			break;
		case R.id.timer_repeat_date_5:
			if (dayFlag[5]) {
				timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[5]=false;
			} else {
				timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[5]=true;
			}	
			break;
		case R.id.timer_repeat_date_6:
			if (dayFlag[6]) {
				timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[6]=false;
			} else {
				timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[6]=true;
			}
			break;
		// The panel title is set, then the label is split on ":" and parsed. A label that is not
		// two integer parts throws NumberFormatException here. Setting the picker can fire
		// onTimeChanged, which writes the same time back into the label.
		case R.id.timer_tj:
		case R.id.linkage_timer_point:
			timePicker.setVisibility(View.VISIBLE);
			timepicker_main.setVisibility(View.VISIBLE);
			timerset_set_title.setText("执行时间");
			String pointtime = linkage_timer_point.getText() + "";
			int hour = Integer.parseInt(pointtime.split(":")[0]);
			int minute = Integer.parseInt(pointtime.split(":")[1]);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			break;
		default:
			break;
		}
	}
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Pads single digits, so hour 7 and minute 5 become "07:05".
		linkage_timer_point.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute));
	}


	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title=(TextView)findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.timer_title_back));
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ImageButton hongmi_header_back=(ImageButton)findViewById(R.id.hongmi_header_back);
		// Finishes on the first touch event of any kind and consumes it, so it does not wait for
		// the finger to lift.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});
		ImageButton hongmi_header_rightbtn=(ImageButton)findViewById(R.id.hongmi_header_rightbtn);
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
		
	}

	private void doSave() {
		// The dialog's timeout listener only shows a toast and does not stop the save below.
		myDialog=ShowDialogUtil.showSuperProgressDiaglog(
				this, 
				getResources().getString(R.string.title_alert), 
				"loading", 
				800, 
				new SuperProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						Toast.makeText(SceneLinkageTimerActivity.this, ""+getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
					}
				});
		int n=0;
		boolean isRepart=false;
		String repeatCmd="";
		// n records the first selected slot (slot 0 maps to 8, slot i to i+1), and repeatCmd lists
		// every selected slot as i+1. For example, slots 0 and 3 give n=8 and ",1,4", trimmed
		// below to "1,4".
		for (int i = 0; i < 7; i++) {
			if (dayFlag[i]&&!isRepart) {
				isRepart=true;
				if (i==0) {
					n=8;
				} else {
					n=i+1;
				}
			}
			if (dayFlag[i]) {
				repeatCmd+=","+(i+1);
			}
		}
		// With no day selected the repeat list is "0", n stays 0 and isRepart is false; otherwise
		// the leading comma is dropped.
		if (!isRepart) {
			repeatCmd="0";
		}else{
			repeatCmd=repeatCmd.substring(1);
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss"); 
		String nowDate=fmt.format(new Date());  
		String s=nowDate.split("-")[3];
		// The "HH:mm" label and the first-day code n are handed to TimerUtil.getDate, and its
		// result is used both in the command and in the display text returned to the caller.
		String pointTimeStr =TimerUtil.getDate(n,linkage_timer_point.getText()+"",isRepart);
		LinkageTempModel ltm = new LinkageTempModel();
		LinkageUtil lu = new LinkageUtil();
		String linkageChange = "";
		// The trigger number, MAC and password are passed as literal %...% marker strings instead
		// of real values, and those markers are carried into the command.
		ltm = LinkageUtil.setLinkageTemp(ltm,"%linkageTrinumForSave%", pointTimeStr,"none", repeatCmd,"set");
		linkageChange = linkageChange+"%"  + lu.getLinkageChange(ltm, "%linkageMacForSave%", "%linkagePwdForSave%");
		if (!"".equals(linkageChange)) {
			// substring(1) drops the "%" prepended above. The marker fields are joined with "%%%"
			// around the linkage change.
			SceneDetailActivity.linakgeCMD = "wan_phone%%%linkageNumForSave%%%" + linkageChange.substring(1) + "%%%linkageSendMSGForSave%%%linkage";
			LogUtil.logMsg(this,"============="+SceneDetailActivity.linakgeCMD);
			// The progress dialog is dismissed only inside this branch.
			if (myDialog!=null) {
				myDialog.dismiss();
			}
			Bundle bundle = new Bundle();
			bundle.putString("linkageTitle","定时任务");
			bundle.putString("deviceMac","%linkageMacForSave%");
			bundle.putString("dotype","timer");
			bundle.putString("linkageDetail","时间："+LinkageUtil.getTimer(pointTimeStr));
			bundle.putString("linkageRepeat",repeatCmd);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK,intent);
			// The static list-activity reference must be non-null here, or a NullPointerException
			// is thrown before this screen finishes; setResult has already run by then.
			SceneLinkageListActivity.sceneLinkageListActivity.finish();
			this.finish();
		}
	}

	private void initRepeat(String repartDate) {
		// repartDate must be non-null, or the contains calls throw. Matching the one-time string
		// only clears day 1 here; the other days are still set by the contains checks below. The
		// everyday string selects all seven days.
		if (getResources().getString(R.string.timer_repeat_date_onetime).equals(repartDate)) {
			timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[1]=false;
			
		} else {
			if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_1))||getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
				timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
				dayFlag[1]=true;
			} else {
				timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
				dayFlag[1]=false;
			}
		}
		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_2))||getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[2]=true;
		} else {
			timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[2]=false;
		}	
		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_3))||getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[3]=true;
		} else {
			timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[3]=false;
		}	
		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_4))||getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[4]=true;
		} else {
			timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[4]=false;
		}	
		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_5))||getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[5]=true;
		} else {
			timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[5]=false;
		}
		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_6))||getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[6]=true;
		} else {
			timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[6]=false;
		}
		// Day 7 is stored in slot 0, matching the mapping used by onClick and doSave.
		if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_7))||getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
			timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
			dayFlag[0]=true;
		} else {
			timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
			dayFlag[0]=false;
		}
	}
	
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
	
		
	}	
	
}
