/*
 * Lets the user set up a scene linkage whose condition is a plug device switching on or off, with
 * an optional daily time window and weekday repeat. initData loads any stored linkage for the
 * scene id in the launch extras into the labels, the trigger numbers and the dayFlag array.
 * onClick and onTimeChanged then edit that state through pickers and chooser dialogs. doSave
 * encodes everything into a command string stored in SceneDetailActivity.linakgeCMD and returns a
 * summary bundle as the result. Every exit path (header buttons, alternate header, hardware back)
 * asks whether to save once isChanged is set.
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
 * Acts as its own click, time-change, switch-change and Handler callback, so every listener wired
 * in initView routes back into methods of this activity.
 */
public class SceneLinkageDeviceActivity extends RootActivity implements View.OnClickListener, TimePicker.OnTimeChangedListener, SwitchButton.OnChangedListener, Handler.Callback {

    private LinearLayout timer_bg_layout;
    private SwitchButton timer_sbt;
    private TimePicker timePicker;
    private Button timer_repeat_date_7;
    private Button timer_repeat_date_6;
    private Button timer_repeat_date_5;
    private Button timer_repeat_date_4;
    private Button timer_repeat_date_3;
    private Button timer_repeat_date_2;
    private Button timer_repeat_date_1;
    private Handler handler;
    private RelativeLayout timepicker_main;
    private TextView timerset_set_cancel;
    private TextView timerset_set_title;
    private TextView timerset_set_ok;
    private RelativeLayout open_layout;
    private RelativeLayout close_layout;
    private RelativeLayout linkage_body_layout;
    /**
     * Chosen plug's address. An empty value means no device is chosen, and doSave then only shows
     * a toast and returns without saving.
     */
    private String linkageMac ="";
    /**
     * Device password looked up for linkageMac. It is refreshed whenever linkageMac changes, so
     * both always refer to the same device.
     */
    private String linkagePwd ="";
    private LinearLayout timerset_mainbg;
    /**
     * True when the chosen condition is the on state. It picks the detail text in doSave and
     * decides whether the chooser must request a new trigger number.
     */
    private boolean isMagnetometerOpen;
    private TextView linkage_timer_closetime;
    private TextView linkage_timer_opentime;
    /**
     * Trigger number of the plug-state condition. It is loaded in initData or obtained from
     * LinkageUtil.getTrigNum in the chooser, and sent in the second command part of doSave.
     */
    private String trigNum;
    /**
     * Condition value sent with trigNum. The chooser sets it to "open" or "close", and initData
     * sets it to the stored result.
     */
    private String magnetometerMac;
    private TextView linkage_condition;
    private TextView linkage_title;
    private SuperProgressDialog myDialog;
    /**
     * Trigger number of the time-window condition. One loaded from storage is reused, otherwise
     * doSave requests one the first time the timer is enabled.
     */
    private String timerTrigNum;
    /**
     * Set by any click handled in onClick, and read by every exit path to decide whether to show
     * the save prompt.
     */
    private boolean isChanged;

    @Override
    public void onResume() {
        super.onResume();
        try{
            MobclickAgent.onResume(this);
        }catch(Exception e){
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
        setContentView(R.layout.scene_linkage_set);
        initCommonHeader();
        commonheadertitle.setText(getResources().getString(R.string.linkage_device_title));
        commonheaderrightbtn.setBackgroundResource(0);
        commonheaderrightbtn.setText(getResources().getString(R.string.complete));
        commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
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
                // Unsaved edits trigger a two-button prompt. Save runs doSave, which closes the
                // screen only when the save succeeds, and the other button simply finishes the
                // activity.
                if(isChanged){
                    DialogInterface.OnClickListener doOK;
                    DialogInterface.OnClickListener doBuy;
                    doOK = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSave();
                        }
                    };
                    doBuy = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageDeviceActivity.this,"提示","是否保存本次操作","保存","不保存",doOK,doBuy);
                }
                else {
                    finish();
                }
            }
        });
        // The Handler uses this activity as its callback, and handleMessage returns false, so no
        // message is consumed here.
        handler = new Handler(this);
        isChanged = false;
        initView();
        initData();
    }
    /**
     * 初始化背景
     */
    protected void initBg(){
        LinearLayout timerset_mainbg = (LinearLayout)findViewById(R.id.timerset_mainbg);
        int currentapiVersion= Build.VERSION.SDK_INT;

        if(currentapiVersion>11)
        {
             BitmapUtil.makeBitMap(getResources(),R.drawable.mainbg);
        }
        else
        {
            Bitmap bitmap = BitmapUtil.makeBitMap(getResources(), R.drawable.half_mainbg);
            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            timerset_mainbg.setBackgroundDrawable(bd);
        }
    }
    /**
     * 初始化控件
     */
    protected void initView() {
        initBg();
        timePicker = (TimePicker)findViewById(R.id.tpPicker);
        timePicker.setIs24HourView(true);
        timer_bg_layout = (LinearLayout)findViewById(R.id.timer_bg_layout);
        timerset_mainbg = (LinearLayout)findViewById(R.id.timerset_mainbg);
        timer_sbt= (SwitchButton)findViewById(R.id.timer_sbt);
        linkage_body_layout = (RelativeLayout)findViewById(R.id.linkage_body_layout);
        open_layout = (RelativeLayout)findViewById(R.id.open_layout);
        close_layout = (RelativeLayout)findViewById(R.id.close_layout);
        timepicker_main = (RelativeLayout)findViewById(R.id.timepicker_main);
        timer_repeat_date_7 = (Button)findViewById(R.id.timer_repeat_date_7);
        timer_repeat_date_6 = (Button)findViewById(R.id.timer_repeat_date_6);
        timer_repeat_date_5 = (Button)findViewById(R.id.timer_repeat_date_5);
        timer_repeat_date_4 = (Button)findViewById(R.id.timer_repeat_date_4);
        timer_repeat_date_3 = (Button)findViewById(R.id.timer_repeat_date_3);
        timer_repeat_date_2 = (Button)findViewById(R.id.timer_repeat_date_2);
        timer_repeat_date_1 = (Button)findViewById(R.id.timer_repeat_date_1);
        timerset_set_cancel = (TextView)findViewById(R.id.timerset_set_cancel);
        timerset_set_title = (TextView)findViewById(R.id.timerset_set_title);
        timerset_set_ok = (TextView)findViewById(R.id.timerset_set_ok);
        linkage_timer_opentime = (TextView)findViewById(R.id.linkage_timer_opentime);
        linkage_timer_closetime = (TextView)findViewById(R.id.linkage_timer_closetime);
        linkage_title = (TextView)findViewById(R.id.linkage_title);
        linkage_title.setText("插座条件");
        Drawable devicieName_rightIcon = this.getResources().getDrawable(R.drawable.linkage_detail_device);
        devicieName_rightIcon.setBounds(0, 0, devicieName_rightIcon.getMinimumWidth(), devicieName_rightIcon.getMinimumHeight());
        linkage_title.setCompoundDrawables(devicieName_rightIcon, null, null, null);
        linkage_condition = (TextView)findViewById(R.id.linkage_condition);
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
        linkage_condition.setVisibility(View.GONE);
        // Default open time is now plus two minutes and close time is ten minutes after that. For
        // example, at 23:55 the open time is 23:57 and the close time rolls into the next day as
        // 00:07.
        Calendar cal  = Calendar.getInstance (TimeZone.getDefault ());
        cal.add(Calendar.MINUTE, 2);
        int nowhour  = cal.get(Calendar.HOUR_OF_DAY);
        int nowmin =cal.get(Calendar.MINUTE);
        // Hours and minutes below 10 get a leading zero, giving "HH:mm" text. onClick later splits
        // that text on ":" to move the picker.
        linkage_timer_opentime.setText(new StringBuilder().append(nowhour < 10 ? ("0" + nowhour) : nowhour).append(":").append(nowmin<10?("0"+nowmin):nowmin));
        cal.add(Calendar.MINUTE, 10);
        int closehour = cal.get(Calendar.HOUR_OF_DAY);
        int closemin = cal.get(Calendar.MINUTE);
        linkage_timer_closetime.setText(new StringBuilder().append(closehour < 10 ? ("0" + closehour) : closehour).append(":").append(closemin<10?("0"+closemin):closemin));
        // The picker starts at the default open time, matching linkage_timer_opentime.
        timePicker.setCurrentHour(nowhour);
        timePicker.setCurrentMinute(nowmin);
        
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        Bundle extras= new Bundle();
        Intent intent=getIntent();
        extras=intent.getExtras();
        sceneId=extras.getString("sceneId");
        if (sceneId!=null&&!"".equals(sceneId)) {
            // Single quotes in the id are doubled before being placed in the filter, so an id of
            // ab'c becomes linkageId='ab''c'.
            List<LinkageDetailModel> localLinkageList = LinkageDetailDao.getLinkageBySearch(this,"linkageId='"+sceneId.replace("'", "''")+"'");
            LinkageTempModel ltm = LinkageUtil.getDeviceStateInfo(localLinkageList);
            trigNum = ltm.getTrignum();
            if (trigNum != null && !"".equals(trigNum)) {
                // A stored trigger number of "37" is read as the on condition, and any other
                // non-empty value as the off condition. The condition label text comes from
                // LinkageUtil.getDeviceStateStr for that number.
                if ("37".equals(trigNum)) {
                    isMagnetometerOpen = true;
                    magnetometerMac = "open";
                    linkage_condition.setText(LinkageUtil.getDeviceStateStr(trigNum));
                } else {
                    isMagnetometerOpen = false;
                    magnetometerMac = "close";
                    linkage_condition.setText(LinkageUtil.getDeviceStateStr(trigNum));
                }
                // The stored result replaces the "open"/"close" assigned just above, so an
                // unchanged condition is re-sent with its stored value in doSave.
                magnetometerMac = ltm.getResult();
            }
            if(localLinkageList!= null && localLinkageList.size()>0) {
                LinkageDetailModel ldm = localLinkageList.get(0);
                // The device address is taken from the first stored row, using the ":deviceState"
                // marker passed to LinkageUtil.getMac.
                linkageMac = LinkageUtil.getMac(ldm.getMac(),":deviceState");
                linkagePwd = DataUtil.getDevicePWD(this, linkageMac);

                DeviceModel deviceModel = DeviceDao.getDeviceByMac(this, linkageMac);
                // Only a device still present in the device table is kept. Otherwise linkageMac is
                // cleared, which makes doSave ask the user to choose a plug first.
                if(deviceModel != null){
                    String linkage_titletxt="插座条件（" + deviceModel.getName() + "）";
                    linkage_title.setText(linkage_titletxt);
                    ltm = LinkageUtil.getLinkageTimer(localLinkageList);
                    if(ltm != null) {
                        timerTrigNum = ltm.getTrignum();
                        String time = ltm.getResult();
                        // A non-empty timer result has the form "open,close". Element 0 becomes
                        // the open label and element 1 the close label, and the timer switch and
                        // its panel are shown.
                        if (time != null && !"".equals(time)) {
                            timer_sbt.setChecked(true);
                            String opentime = LinkageUtil.getTimer(time.split(",")[0]);
                            String closetime = LinkageUtil.getTimer(time.split(",")[1]);
                            String repeat = ltm.getRepart();
                            timer_bg_layout.setVisibility(View.VISIBLE);
                            linkage_timer_opentime.setText(opentime);
                            linkage_timer_closetime.setText(closetime);
                            // The stored repeat value is converted by TimerUtil.getRepart and then
                            // mapped onto the weekday buttons and dayFlag.
                            initRepeat(TimerUtil.getRepart(repeat));
                        }
                    }
                }else{
                    linkageMac = "";
                }
            }
        }
    }

    /**
     * 点击完成后的保存需要处理的逻辑
     */
    private void doSave() {
        if(linkageMac!= null && !"".equals(linkageMac)) {
            // A progress dialog with a timeout listener is shown while saving. On timeout the
            // listener shows a toast, and each exit path below dismisses the dialog itself.
            myDialog = ShowDialogUtil.showSuperProgressDiaglog(SceneLinkageDeviceActivity.this, getResources().getString(R.string.title_alert), "loading", 800, new SuperProgressDialog.OnTimeOutListener() {
                @Override
                public void onTimeOut(SuperProgressDialog superProgressDialog) {
                    Toast.makeText(SceneLinkageDeviceActivity.this, "" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                }
            });
            // n comes from the first checked day: index 0 gives 8, index i gives i+1. repeatCmd
            // lists i+1 for every checked index. For example, dayFlag[0] and dayFlag[2] set give
            // n=8 and ",1,3", trimmed to "1,3". With no day checked, n stays 0 and repeatCmd
            // becomes "0".
            int n = 0;
            boolean isRepart = false;
            String repeatCmd = "";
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
                    repeatCmd = repeatCmd + "," + ((i + 1));
                }
            }
            if (!isRepart) {
                repeatCmd = "0";
            } else {
                repeatCmd = repeatCmd.substring(1);
            }
            // Splitting the formatted date on "-" leaves the clock part as the fourth element, for
            // example "14:05:30".
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            String nowDate = dfs.format(new Date());
            String nowTime = nowDate.split("-")[3];
            String ontime = linkage_timer_opentime.getText() + "";
            String offtime = linkage_timer_closetime.getText() + "";
            String onTimeStr = TimerUtil.getDateForLinkage(n, ontime, isRepart);
            String offTimeStr = TimerUtil.getDateForLinkageAfter(n, offtime, isRepart, onTimeStr);
            // Times are compared as strings, so "09:00" is before "14:05:30". "14:05" also counts
            // as before "14:05:30", because a prefix sorts first. When both times are already past
            // and open precedes close, TimerUtil.getDate replaces the values computed just above.
            if (ontime.compareTo(nowTime) < 0 && offtime.compareTo(nowTime) < 0 && ontime.compareTo(offtime) < 0) {
                onTimeStr = TimerUtil.getDate(n, ontime, isRepart);
                offTimeStr = TimerUtil.getDate(n, offtime, isRepart, onTimeStr);
            }
            LinkageTempModel ltm = new LinkageTempModel();
            LinkageUtil lu = new LinkageUtil();
            String linkageChange = "";
            Bundle bundle = new Bundle();
            String linkageDetail = "";
                // The time-window part is added only while the timer switch is on, and only then
                // is linkageRepeat placed in the result bundle.
                if (timer_sbt.getChecked()) {
                    if(timerTrigNum==null || "".equals(timerTrigNum)){
                        // A trigger number is requested only when none was loaded or obtained
                        // before, so repeated saves of an existing linkage keep the same number.
                        timerTrigNum = LinkageUtil.getTrigNum(SceneLinkageDeviceActivity.this,0,false,true,linkageMac);
                    }
                    // "none" from LinkageUtil.getTrigNum is treated as the limit being reached:
                    // the toast is shown, the dialog is dismissed and nothing is saved.
                    if("none".equals(timerTrigNum)){
                        Toast.makeText(SceneLinkageDeviceActivity.this,"联动触发时间段条件已到上限。请删除之前的场景后重试",Toast.LENGTH_LONG).show();
                        if (myDialog != null) {
                            myDialog.dismiss();
                        }
                        return;
                    }
                    ltm = LinkageUtil.setLinkageTemp(ltm, timerTrigNum, onTimeStr, offTimeStr, repeatCmd, "set");
                    // Each part is prefixed with "%". With a timer part A and a state part B the
                    // string is "%A%B", and substring(1) later strips the first "%".
                    linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm, linkageMac, linkagePwd);
                    linkageDetail = "时间：" + ontime + "-" + offtime + "　";
                    bundle.putString("linkageRepeat", repeatCmd);
                }
            // The plug-state condition is always appended, using trigNum and magnetometerMac with
            // "none" for the unused time and repeat fields.
            ltm = new LinkageTempModel();
            ltm = LinkageUtil.setLinkageTemp(ltm, trigNum, magnetometerMac, "none", "none", "set");
            linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm, linkageMac, linkagePwd);
            if(!"".equals(linkageChange)) {
                // The final command wraps the parts as
                // wan_phone%%%linkageNumForSave%%%A%B%%%linkageSendMSGForSave%%%linkage, and is
                // logged before the screen closes.
                SceneDetailActivity.linakgeCMD = "wan_phone%%%linkageNumForSave%%%" + linkageChange.substring(1) + "%%%linkageSendMSGForSave%%%linkage";
                LogUtil.logMsg(SceneLinkageDeviceActivity.this, "=============" + SceneDetailActivity.linakgeCMD);
                if (myDialog != null) {
                    myDialog.dismiss();
                }

                // The device is looked up again by linkageMac so the returned title carries its
                // current name.
                DeviceModel deviceModel = DeviceDao.getDeviceByMac(this, linkageMac);

                String linkageTitle = "插座条件（" + deviceModel.getName() + "）";
                if (isMagnetometerOpen) {
                    linkageDetail = linkageDetail + "插座：开";
                } else {
                    linkageDetail = linkageDetail + "插座：关";
                }
                bundle.putString("linkageDetail", linkageDetail);
                bundle.putString("linkageTitle", linkageTitle);
                bundle.putString("deviceMac", linkageMac);
                bundle.putString("dotype", "deviceState");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // Finishes the list screen through its static instance and then this screen, so
                // control returns to whatever started them with the RESULT_OK bundle.
                setResult(RESULT_OK, intent);
                SceneLinkageListActivity.sceneLinkageListActivity.finish();
                finish();
            }
        }else{
            Toast.makeText(this,"请先选择插座设备",Toast.LENGTH_LONG).show();
        }
    }
    private String sceneId;
    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView)findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(R.string.linkage_mc_title));
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(isChanged){
                    DialogInterface.OnClickListener doOK;
                    DialogInterface.OnClickListener doBuy;
                    doOK = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSave();
                        }
                    };
                    doBuy = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageDeviceActivity.this,"提示","是否保存本次操作","保存","不保存",doOK,doBuy);
                }else {
                    finish();
                }
            }
        });
        ImageButton hongmi_header_back = (ImageButton)findViewById(R.id.hongmi_header_back);
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Every touch action other than ACTION_UP is consumed without effect, so the
                // prompt or finish runs once per tap, on release.
                if(arg1.getAction() != MotionEvent.ACTION_UP){
                    return true;
                }
                if(isChanged){
                    DialogInterface.OnClickListener doOK;
                    DialogInterface.OnClickListener doBuy;
                    doOK = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSave();
                        }
                    };
                    doBuy = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageDeviceActivity.this,"提示","是否保存本次操作","保存","不保存",doOK,doBuy);
                }
                else {
                    finish();
                }
                return true;
            }
        });
        ImageButton hongmi_header_rightbtn = (ImageButton)findViewById(R.id.hongmi_header_rightbtn);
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

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {

    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
    /**
     * 当状态值变更后的处理
     */
    @Override
    public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
        if(checkState){
            timer_bg_layout.setVisibility(View.VISIBLE);
        }else{
            timer_bg_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        isChanged=true;
        switch (v.getId()){
            // Cancel hides the picker the same way as OK. The label was already updated live by
            // onTimeChanged, so cancelling keeps the edited time.
            case R.id.timerset_set_cancel:
                timepicker_main.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                break;
            case R.id.timerset_set_ok:
                timepicker_main.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                break;
            case R.id.linkage_timer_opentime:
            case R.id.open_layout:
                timePicker.setVisibility(View.VISIBLE);
                timepicker_main.setVisibility(View.VISIBLE);
                // The title is set before the picker is moved, so time-change callbacks from the
                // picker go to the label matching this dialog.
                timerset_set_title.setText(getResources().getString(R.string.timerset_open));
                String opentime = linkage_timer_opentime.getText()+"";
                // Parses the "HH:mm" label text. For example, "07:45" sets the picker to hour 7
                // and minute 45.
                int openhour = Integer.parseInt(opentime.split(":")[0]);
                int openmin = Integer.parseInt(opentime.split(":")[1]);
                timePicker.setCurrentHour(openhour);
                timePicker.setCurrentMinute(openmin);
                break;
            case R.id.close_layout:
            case R.id.linkage_timer_closetime:
                timePicker.setVisibility(View.VISIBLE);
                timepicker_main.setVisibility(View.VISIBLE);
                timerset_set_title.setText(getResources().getString(R.string.timerset_close));
                String clsoetime = linkage_timer_closetime.getText()+"";
                int closehour = Integer.parseInt(clsoetime.split(":")[0]);
                int closemin = Integer.parseInt(clsoetime.split(":")[1]);
                timePicker.setCurrentHour(closehour);
                timePicker.setCurrentMinute(closemin);
                break;
            // The date_7 button is tied to dayFlag[0], which doSave encodes as day 1 and as n=8.
            // Buttons date_1 to date_6 use indices 1 to 6.
            case R.id.timer_repeat_date_7:
                if(dayFlag[0]){
                    timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[0]=false;
                }else{
                    timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[0]=true;
                }
                break;
            case R.id.timer_repeat_date_1:
                if(dayFlag[1]){
                    timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[1]=false;
                }else{
                    timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[1]=true;
                }
                break;
            case R.id.timer_repeat_date_2:
                if(dayFlag[2]){
                    timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[2]=false;
                }else{
                    timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[2]=true;
                }
                break;
            case R.id.timer_repeat_date_3:
                if(dayFlag[3]){
                    timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[3]=false;
                }else{
                    timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[3]=true;
                }
                break;
            case R.id.timer_repeat_date_4:
                if(dayFlag[4]){
                    timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[4]=false;
                }else{
                    timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[4]=true;
                }
                break;
            case R.id.timer_repeat_date_5:
                if(dayFlag[5]){
                    timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[5]=false;
                }else{
                    timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[5]=true;
                }
                break;
            case R.id.timer_repeat_date_6:
                if(dayFlag[6]){
                    timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[6]=false;
                }else{
                    timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[6]=true;
                }
                break;
            // Offers a two-step chooser: first a device from the shortcut list, then its on or off
            // state. The result updates linkageMac, linkagePwd, trigNum, magnetometerMac,
            // isMagnetometerOpen and the title.
            case R.id.linkage_body_layout:
                List<ShortCutModel> shortCuts = ShortcutDao.getShortDeviceList(this);
                if(shortCuts!=null && shortCuts.size()>0){
                    final List<DeviceModel> dms = new ArrayList<DeviceModel>();
                    for(int i=0;i<shortCuts.size();i++){
                        DeviceModel dm = DeviceDao.getDeviceByMac(this,shortCuts.get(i).getDeviceMac());
                        // only version 2 and 5 devices can act as a condition
                        if(dm != null && (dm.getVersion()==2 || dm.getVersion()==5)){
                            dms.add(dm);
                        }
                    }
                    // The name array is built from the filtered devices, so an empty filter result
                    // gives length 0. That empty case shows the same purchase prompt as having no
                    // shortcuts at all.
                    String[] deviceName = new String[dms.size()];
                    for(int i=0;i<dms.size();i++){
                        deviceName[i] = dms.get(i).getName();
                    }
                    if(deviceName==null || deviceName.length==0){
                        DialogInterface.OnClickListener doOK = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        };
                        DialogInterface.OnClickListener doBuy = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                DataUtil.openWeb(SceneLinkageDeviceActivity.this,"http://www.vendor.example/product.html");
                            }
                        };
                        AlertUtil.showDialog(SceneLinkageDeviceActivity.this,"提示","此功能只适用于K2和K2Pro。请查看或购买。","好的","购买",doOK,doBuy);
                        return;
                    }
                    final ChoiceOnClickListener chooseListener = new ChoiceOnClickListener();
                    DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The chooser's selected index maps straight into dms, because
                            // deviceName was filled in the same order.
                            final DeviceModel history = dms.get(chooseListener.getWhich());
                            // This local shadows the field, so the chosen address reaches the
                            // field only through the explicit assignment after a state is picked.
                            final String linkageMac = history.getMac();

                            final ChoiceOnClickListener chooseStatusListener = new ChoiceOnClickListener();
                            DialogInterface.OnClickListener btnStatusListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Index 0 is the on state. An existing trigger number is
                                    // reused when the same device is re-chosen and it was already
                                    // on. Otherwise a new on-state number is requested, and "none"
                                    // aborts with a limit toast, keeping the previous state.
                                    if(chooseStatusListener.getWhich() == 0){//开
                                        String tempTrigNum = "";
                                        if (trigNum != null && !"".equals(trigNum)) {
                                            if (!linkageMac.equals(SceneLinkageDeviceActivity.this.linkageMac) || !isMagnetometerOpen) {
                                                tempTrigNum = LinkageUtil.getTrigNum(SceneLinkageDeviceActivity.this, 6, true, true, linkageMac);
                                            }
                                            if ("none".equals(tempTrigNum)) {
                                                Toast.makeText(SceneLinkageDeviceActivity.this, "联动触发插座开条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            // tempTrigNum is still empty only when no new number
                                            // was needed, so the current trigNum carries over.
                                            if ("".equals(tempTrigNum)) {
                                                tempTrigNum = trigNum;
                                            }
                                        } else {
                                            tempTrigNum = LinkageUtil.getTrigNum(SceneLinkageDeviceActivity.this, 6, true, true, linkageMac);
                                            if ("none".equals(tempTrigNum)) {
                                                Toast.makeText(SceneLinkageDeviceActivity.this, "联动触发插座开条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                        }
                                        magnetometerMac = "open";
                                        trigNum = tempTrigNum;
                                        linkage_title.setText("插座开（" + history.getName() + "）");
                                        isMagnetometerOpen = true;
                                    }else{
                                        // The off branch mirrors the on branch: it reuses trigNum
                                        // for the same device already off, and otherwise requests
                                        // an off-state number.
                                        String tempTrigNum = "";
                                        if (trigNum != null && !"".equals(trigNum)) {
                                            if (!linkageMac.equals(SceneLinkageDeviceActivity.this.linkageMac) || isMagnetometerOpen) {
                                                tempTrigNum = LinkageUtil.getTrigNum(SceneLinkageDeviceActivity.this, 6, true, false, linkageMac);
                                            }
                                            if ("none".equals(tempTrigNum)) {
                                                Toast.makeText(SceneLinkageDeviceActivity.this, "联动触发插座关条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            if ("".equals(tempTrigNum)) {
                                                tempTrigNum = trigNum;
                                            }
                                        } else {
                                            tempTrigNum = LinkageUtil.getTrigNum(SceneLinkageDeviceActivity.this, 6, true, false, linkageMac);
                                            if ("none".equals(tempTrigNum)) {
                                                Toast.makeText(SceneLinkageDeviceActivity.this, "联动触发插座关条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                        }
                                        trigNum = tempTrigNum;
                                        magnetometerMac = "close";
                                        linkage_title.setText("插座关（"+ history.getName() + "）");
                                        isMagnetometerOpen = false;
                                    }
                                    // The chosen device becomes current only after a state was
                                    // accepted, and its password is looked up again to match.
                                    SceneLinkageDeviceActivity.this.linkageMac = linkageMac;
                                    linkagePwd = DataUtil.getDevicePWD(SceneLinkageDeviceActivity.this,linkageMac);
                                }
                            };
                            String[] statusName = new String[2];
                            statusName[0]="插座：开";
                            statusName[1]="插座：关";
                            // The state dialog's index feeds chooseStatusListener. Its order, on
                            // then off, must match the 0 check in btnStatusListener.
                            LinkageUtil.getBuilder(SceneLinkageDeviceActivity.this, "选择条件", statusName, btnStatusListener, chooseStatusListener);
                        }
                    };
                    LinkageUtil.getBuilder(SceneLinkageDeviceActivity.this,"选择设备",deviceName,btnListener,chooseListener);
                }else{
                    DialogInterface.OnClickListener doOK = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    };
                    DialogInterface.OnClickListener doBuy = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            DataUtil.openWeb(SceneLinkageDeviceActivity.this,"http://www.vendor.example/product.html");
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageDeviceActivity.this,"提示","此功能只适用于K2和K2Pro。请查看或购买。","好的","购买",doOK,doBuy);
                }
                break;
        }
    }

    /**
     * TimePicker的点击后要做的处理
     * @param view
     * @param hourOfDay
     * @param minute
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if("开启时间".equals(timerset_set_title.getText())) {
            linkage_timer_opentime.setText(new StringBuilder().append(hourOfDay < 10 ? ("0" + hourOfDay) : hourOfDay).append(":").append(minute < 10 ? ("0" + minute) : minute));
        }else{
            linkage_timer_closetime.setText(new StringBuilder().append(hourOfDay < 10 ? ("0" + hourOfDay) : hourOfDay).append(":").append(minute < 10 ? ("0" + minute) : minute));
        }
    }

    /**
     * Repeat days chosen on the weekday buttons. Index 0 belongs to the date_7 button and indices
     * 1 to 6 to date_1 to date_6. doSave reads it to build repeatCmd and n.
     */
    private boolean[] dayFlag = new boolean[7];

    /**
     * 重复日期的初始化
     * @param repartDate
     */
    private void initRepeat(String repartDate) {
        if (getResources().getString(R.string.timer_repeat_date_onetime).equals(repartDate)) {
            timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[1] = false;
        } else {
            if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_1)) || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
                timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                dayFlag[1] = true;
            } else {
                timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
                dayFlag[1] = false;
            }
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_2)) || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[2] = true;
        } else {
            timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[2] = false;
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_3)) || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[3] = true;
        } else {
            timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[3] = false;
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_4)) || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[4] = true;
        } else {
            timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[4] = false;
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_5)) || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[5] = true;
        } else {
            timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[5] = false;
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_6)) || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[6] = true;
        } else {
            timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[6] = false;
        }
        // The date_7 resource string drives dayFlag[0], matching the button mapping used in
        // onClick.
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_7)) || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[0] = true;
        } else {
            timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[0] = false;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            if(isChanged){
                DialogInterface.OnClickListener doOK;
                DialogInterface.OnClickListener doBuy;
                doOK = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doSave();
                    }
                };
                doBuy = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                };
                AlertUtil.showDialog(SceneLinkageDeviceActivity.this,"提示","是否保存本次操作","保存","不保存",doOK,doBuy);
            }
            else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
