/*
 * Lets the user set the door-sensor (magnetometer) condition of a scene linkage: which sensor
 * device, whether it fires on open or closed, and an optional repeating time window. onCreate
 * builds the header and then calls initView, which wires the widgets and fills in default times,
 * and then initData, which loads any saved linkage for the scene id from the database and
 * overwrites those defaults. User actions change the fields linkageMac, trigNum,
 * isMagnetometerOpen, magnetometerMac and dayFlag. doSave reads those fields and the two time
 * labels, builds the linkage command string and stores it in the static
 * SceneDetailActivity.linakgeCMD. It then returns a result bundle and finishes this screen and the
 * list screen. Every exit path goes through the same save-or-discard prompt whenever isChanged is
 * set.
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
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.LinkageDetailModel;
import com.brilavel.smartknorns.database.model.LinkageTempModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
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
 * Single activity that is its own click, time-change, switch and Handler callback. Its fields
 * therefore act as the shared state between the dialogs, doSave and initData.
 */
public class SceneLinkageMagnetometerSetActivity extends RootActivity implements View.OnClickListener,TimePicker.OnTimeChangedListener,SwitchButton.OnChangedListener, Handler.Callback {

    private RelativeLayout open_layout,close_layout,timepicker_main;
    private TextView linkage_timer_opentime,linkage_title,linkage_condition,linkage_timer_closetime;
    private RelativeLayout linkage_body_layout;
    /**
     * Repeat-day toggles. Index 0 belongs to button timer_repeat_date_7 and indices 1..6 to
     * buttons timer_repeat_date_1..6, both in onClick and in initRepeat. doSave turns each set
     * index i into the day number i+1.
     */
    private boolean[] dayFlag = new boolean[7];
    private Button timer_repeat_date_7,timer_repeat_date_6,timer_repeat_date_5,timer_repeat_date_4,timer_repeat_date_3,timer_repeat_date_2, timer_repeat_date_1;
    private SwitchButton timer_sbt;
    private TextView timerset_set_cancel, timerset_set_ok, timerset_set_title;
    private LinearLayout timer_bg_layout,timerset_mainbg;
    private TimePicker timePicker;
    /**
     * Mac of the chosen sensor. An empty value makes doSave refuse to save, and initData clears it
     * when the stored device no longer exists.
     */
    private String linkageMac = "";
    private String linkagePwd = "";
    private Handler handler;
    /**
     * timerTrigNum is the trigger slot for the time window and trigNum the one for the open/close
     * condition. Both are loaded in initData or allocated through LinkageUtil.getTrigNum, and the
     * value "none" means no slot was free.
     */
    private String timerTrigNum,trigNum;
    /**
     * True when the chosen condition is "open". It decides the detail text in doSave and whether a
     * new trigger slot must be allocated when the state changes.
     */
    private boolean isMagnetometerOpen;
    /**
     * magnetometerMac is sent as the condition value of the sensor entry in doSave. sceneId comes
     * from the launching intent and is the linkageId used to query saved details.
     */
    private String magnetometerMac,sceneId;
    /**
     * Set by any click in onClick and reset in onCreate. When true, the back and title handlers
     * ask before leaving instead of finishing at once.
     */
    private boolean isChanged = false;
    /**
     * Progress dialog shown during doSave with an 800 timeout value. It is dismissed before each
     * early return and before the result is set.
     */
    private SuperProgressDialog myDialog;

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
        setContentView(R.layout.scene_linkage_set);
        initCommonHeader();
        // The right header button becomes a text "complete" button that triggers doSave, and the
        // left button is the back arrow guarded by the unsaved-change prompt.
        commonheadertitle.setText(getResources().getString(R.string.linkage_mc_title));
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
                // Same save-or-discard prompt as in initHongMiHeader and onKeyDown. Choosing save
                // runs doSave, which may still stay on this screen if no device is chosen or no
                // trigger slot is free.
                if(isChanged) {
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

                    AlertUtil.showDialog(SceneLinkageMagnetometerSetActivity.this, "提示", "是否保存本次操作","保存","不保存", save, notSave);
                } else {
                    finish();
                }
            }
        });
        // The Handler uses this activity as its callback, and handleMessage handles no message.
        handler = new Handler(this);
        isChanged = false;
        initView();
        initData();
    }
    /**
     * Picks a background bitmap by platform level. Only the branch for SDK level 11 and below
     * assigns it to the timerset_mainbg layout.
     */
    protected void initBg() {
        LinearLayout timerset_mainbg = (LinearLayout) findViewById(R.id.timerset_mainbg);
        if (Build.VERSION.SDK_INT > 11) {
            Bitmap bitmap = BitmapUtil.makeBitMap(getResources(),R.drawable.mainbg);

        } else {
            Bitmap bitmap = BitmapUtil.makeBitMap(getResources(),R.drawable.half_mainbg);
            BitmapDrawable  bd = new BitmapDrawable(getResources(), bitmap);
            timerset_mainbg.setBackgroundDrawable(bd);

        }

    }

    /**
     * initBg runs first so the background is in place before the widgets are looked up, and
     * initData must run after this method because it overwrites the default times set here.
     */
    protected void initView() {
        initBg();
        timePicker = (TimePicker)findViewById(R.id.tpPicker);
        timePicker.setIs24HourView(true);
        timer_bg_layout = (LinearLayout)findViewById(R.id.timer_bg_layout);

        timerset_mainbg = (LinearLayout)findViewById(R.id.timerset_mainbg);
        timer_sbt = (SwitchButton)findViewById(R.id.timer_sbt);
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
        linkage_title.setText("门磁条件");
        Drawable br_icon = getResources().getDrawable(R.drawable.linkage_detail_mc);
        br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
        linkage_title.setCompoundDrawables(br_icon, null, null, null);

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
        // The condition text stays hidden. The chosen state is shown through linkage_title
        // instead, both here and in the device dialogs.
        linkage_condition.setVisibility(View.GONE);

        // Default window starts two minutes from now and ends ten minutes after that. For example,
        // at 23:55 the open time is 23:57 and the close time 00:07, because Calendar rolls over
        // the day. Single digits are padded to keep the "HH:mm" form that onClick parses.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.add(Calendar.MINUTE, 2);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        linkage_timer_opentime.setText((hour < 10? "0" + hour: hour) +":"+(minute < 10? "0" + minute:minute));

        calendar.add(Calendar.MINUTE, 10);
        int hour2 = calendar.get(Calendar.HOUR_OF_DAY);
        int minute2 = calendar.get(Calendar.MINUTE);
        linkage_timer_closetime.setText((hour2 < 10? "0" + hour2: hour2) +":"+(minute2 < 10? "0" + minute2:minute2));


        // The picker starts on the default open time.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /**
     *
     * Description:初始化数据
     */
    protected void initData() {
        Bundle bundle = new Bundle();
        // getExtras() is read without a null check, so the launching intent is expected to carry
        // extras. A missing or empty sceneId skips all loading and leaves the defaults from
        // initView.
        sceneId = getIntent().getExtras().getString("sceneId");
        // Details for the scene are found by a where-clause on linkageId built from sceneId.
        if (sceneId != null && !"".equals(sceneId)) {
            List<LinkageDetailModel> linkageDetailModels = LinkageDetailDao.getLinkageBySearch(SceneLinkageMagnetometerSetActivity.this, "linkageId='"+sceneId+"'");
            LinkageTempModel linkageTempModel = LinkageUtil.getMagnetometer1Info(linkageDetailModels);
            // LinkageUtil.getMagnetometer1Info extracts the sensor entry from the details. Its
            // trigger number picks the state: "24" is treated as open and any other non-empty
            // value as closed.
            trigNum = linkageTempModel.getTrignum();
            if (trigNum != null && !"".equals(trigNum)) {
                if ("24".equals(trigNum)) {
                    isMagnetometerOpen = true;
                    linkage_condition.setText(LinkageUtil.getMagnetometerStr(trigNum));
                } else {
                    isMagnetometerOpen = false;
                    linkage_condition.setText(LinkageUtil.getMagnetometerStr(trigNum));
                }
                // The stored result of the sensor entry becomes magnetometerMac, which doSave
                // sends back unchanged unless the user picks another device.
                magnetometerMac = linkageTempModel.getResult();
            }
            // The device mac is taken from the first detail row with the ":mc" marker handled by
            // LinkageUtil.getMac. The device password is looked up from that mac.
            if (linkageDetailModels != null && linkageDetailModels.size() > 0) {
                LinkageDetailModel linkageDetailModel = linkageDetailModels.get(0);
                linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(), ":mc");
                linkagePwd = DataUtil.getDevicePWD(SceneLinkageMagnetometerSetActivity.this, linkageMac);
                // When no device row matches the mac, linkageMac is cleared below, which blocks
                // saving until a device is picked again.
                DeviceModel device = DeviceDao.getDeviceByMac(SceneLinkageMagnetometerSetActivity.this, linkageMac);
                if (device != null) {
                    String linkage_titletxt = "门磁条件（" + device.getName() + "）";
                    linkage_title.setText(linkage_titletxt);
                    // The timer entry, if any, holds "openCode,closeCode" in its result. Both
                    // halves are converted back to display times, so the result must contain a
                    // comma.
                    linkageTempModel = LinkageUtil.getLinkageTimer(linkageDetailModels);
                    if (linkageTempModel != null) {
                        timerTrigNum = linkageTempModel.getTrignum();
                        String time = linkageTempModel.getResult();
                        // A saved time window turns the switch on and shows the timer panel. Its
                        // repeat code is converted by TimerUtil.getRepart into localized day text
                        // for initRepeat.
                        if (time != null && !"".equals(time)) {
                            timer_sbt.setChecked(true);
                            String opentime = com.brilavel.smartknorns.commonutil.LinkageUtil.getTimer(time.split(",")[0]);
                            String closetime = com.brilavel.smartknorns.commonutil.LinkageUtil.getTimer(time.split(",")[1]);
                            String repeat = linkageTempModel.getRepart();
                            timer_bg_layout.setVisibility(View.VISIBLE);
                            linkage_timer_opentime.setText(opentime);
                            linkage_timer_closetime.setText(closetime);
                            initRepeat(TimerUtil.getRepart(repeat));
                        }
                    }
                } else {
                    linkageMac = "";
                }
            }
        }
    }

    /**
     * Builds and publishes the linkage command. It uses the current repeat flags, the two time
     * labels, the optional timer entry and the sensor entry. On success it stores the command in
     * SceneDetailActivity.linakgeCMD, returns RESULT_OK with a description bundle, and finishes
     * both this screen and the scene linkage list.
     */
    private void doSave() {
        // Without a chosen sensor nothing is built, and the user is asked to pick a door sensor
        // first.
        if (linkageMac == null || "".equals(linkageMac)) {
            Toast.makeText(SceneLinkageMagnetometerSetActivity.this, "请先选择门磁设备", Toast.LENGTH_LONG).show();
        } else {
            myDialog = ShowDialogUtil.showSuperProgressDiaglog(SceneLinkageMagnetometerSetActivity.this,
                    getResources().getString(R.string.title_alert), "loading", 800,
                    new SuperProgressDialog.OnTimeOutListener() {

                        @Override
                        public void onTimeOut(SuperProgressDialog dialog) {
                            Toast.makeText(SceneLinkageMagnetometerSetActivity.this,"" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                        }
                    });

            // n is the first repeat day used for date calculation, with index 0 mapped to 8
            // instead of 1. repeatCmd lists i+1 for every set flag. For example, flags at indices
            // 0 and 3 give n=8 and "1,4", only index 2 gives n=3 and "3", and no flags give n=0
            // and "0".
            int n = 0;
            boolean isRepart = false;
            String repeatCmd = "";
            for (int i = 0; i < 7; i++) {
                if (dayFlag[i] && !isRepart) {
                    isRepart = true;
                    if (i == 0) n = 8;
                    else n = i + 1;
                }
                if (dayFlag[i]) {
                    repeatCmd += "," + (i + 1);
                }
            }
            if (!isRepart) repeatCmd = "0";
            else repeatCmd = repeatCmd.substring(1);

            // The current time is cut out of "yyyy-MM-dd-HH:mm:ss" as the fourth '-' field,
            // "HH:mm:ss".
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            String nowDate = fmt.format(new Date());
            String nowTime = nowDate.split("-")[3];
            String ontime = "" + linkage_timer_opentime.getText();
            String offtime = "" + linkage_timer_closetime.getText();
            // By default the close time is computed relative to the computed open time.
            String onTimeStr = TimerUtil.getDateForLinkage(n, ontime, isRepart);
            String offTimeStr = TimerUtil.getDateForLinkageAfter(n, offtime, isRepart, onTimeStr);
            // String comparison of "HH:mm" with "HH:mm:ss" sorts by clock time, and an equal
            // prefix sorts as earlier. For example, at 14:30:00 with a window of 09:00-10:00, both
            // times have passed and open is before close, so the window is recomputed with the
            // TimerUtil.getDate variants.
            if (ontime.compareTo(nowTime) < 0 && offtime.compareTo(nowTime) < 0 && ontime.compareTo(offtime) < 0) {
                onTimeStr = TimerUtil.getDate(n, ontime, isRepart);
                offTimeStr = TimerUtil.getDate(n, offtime, isRepart, onTimeStr);
            }

            LinkageTempModel ltm = new LinkageTempModel();
            LinkageUtil lu = new LinkageUtil();
            String linkageChange = "";
            Bundle bundle = new Bundle();
            String linkageDetail = "";

            // The timer entry is added only when the switch is on. The detail text then starts
            // with the time range and the bundle carries the repeat code.
            if(timer_sbt.getChecked()) {

                // An existing timer slot from initData is reused. Otherwise a new one is requested
                // for this device, and "none" aborts the save with a limit message.
                if (timerTrigNum == null || "".equals(timerTrigNum)) {
                    timerTrigNum = LinkageUtil.getTrigNum(SceneLinkageMagnetometerSetActivity.this, 0, false, true, linkageMac);
                }
                if ("none".equals(timerTrigNum)) {
                    if (myDialog != null) {
                        myDialog.dismiss();
                    }
                    Toast.makeText(SceneLinkageMagnetometerSetActivity.this, "联动触发时间段条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                    return;
                }
                // Each entry is appended as "%" plus its change string, and the leading "%" is
                // removed when the command is assembled.
                ltm = LinkageUtil.setLinkageTemp(ltm, timerTrigNum, onTimeStr, offTimeStr, repeatCmd, "set");
                linkageChange += "%" + lu.getLinkageChange(ltm, linkageMac, linkagePwd);
                linkageDetail = "时间：" + ontime + "-" + offtime + "　";
                bundle.putString("linkageRepeat", repeatCmd);
            }
            // The sensor entry uses trigNum and magnetometerMac with "none" for the unused time
            // fields. It is added whether or not the timer is on.
            LinkageTempModel ltm1 = new LinkageTempModel();
            ltm1 = LinkageUtil.setLinkageTemp(ltm1, trigNum, magnetometerMac, "none", "none", "set");
            linkageChange += "%" + lu.getLinkageChange(ltm1, linkageMac, linkagePwd);
            // By this point linkageChange holds at least the sensor entry, so this block runs on
            // every path that reaches it.
            if (!"".equals(linkageChange)) {
                // The command goes into a static field of SceneDetailActivity, where that screen
                // reads it, rather than into the result intent.
                SceneDetailActivity.linakgeCMD = "wan_phone%%%linkageNumForSave%%%" + linkageChange.substring(1) + "%%%linkageSendMSGForSave%%%linkage";
                LogUtil.logMsg(SceneLinkageMagnetometerSetActivity.this, "=============" + SceneDetailActivity.linakgeCMD);
                if (myDialog != null) {//撤销Dialog
                    myDialog.dismiss();
                }
                // The device is looked up again by mac to build the title with its current name.
                DeviceModel device = DeviceDao.getDeviceByMac(SceneLinkageMagnetometerSetActivity.this, linkageMac);
                String linkageTitle = "门磁条件（" + device.getName() + "）";
                if (isMagnetometerOpen) {
                    linkageDetail += "门磁：开";
                } else {
                    linkageDetail += "门磁：关";
                }
                // Result keys read by the caller are linkageDetail, linkageTitle, deviceMac,
                // dotype="magnetometer" and, when the timer is on, linkageRepeat.
                bundle.putString("linkageDetail", linkageDetail);
                bundle.putString("linkageTitle", linkageTitle);
                bundle.putString("deviceMac", linkageMac);
                bundle.putString("dotype", "magnetometer");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                // The list screen that opened this one is finished through its static reference,
                // so the result lands on the screen below it.
                SceneLinkageListActivity.sceneLinkageListActivity.finish();
                finish();
            }
        }
    }


    /**
     * Alternative header layout. Tapping the title or releasing the back button uses the same
     * save-or-discard prompt, and the right button saves directly.
     */
    @Override
    public void initHongMiHeader() {
        // 标题
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(this.getResources().getString(R.string.linkage_mc_title));
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(isChanged) {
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

                    AlertUtil.showDialog(SceneLinkageMagnetometerSetActivity.this, "提示", "是否保存本次操作","保存","不保存", save, notSave);
                } else {
                    finish();
                }
            }
        });
        // 返回
        ImageButton hongmi_header_back =  (ImageButton)findViewById(R.id.hongmi_header_back);
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Only ACTION_UP acts, so one tap shows the prompt once. Other events are still
                // consumed.
                if (arg1.getAction() != MotionEvent.ACTION_UP) return true;
                if(isChanged) {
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

                    AlertUtil.showDialog(SceneLinkageMagnetometerSetActivity.this, "提示", "是否保存本次操作","保存","不保存", save, notSave);
                } else {
                    finish();
                }
                return true;
            }
        });
        // 完成
        ImageButton hongmi_header_rightbtn =  (ImageButton)findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
        hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                doSave();
            }
        });
    }

    @Override
    public void doReceive(Intent mIntent) {

    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * The switch only shows or hides the timer panel. doSave reads the switch state directly when
     * it decides whether to add the timer entry.
     */
    @Override
    public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
        if(checkState) {
            timer_bg_layout.setVisibility(View.VISIBLE);
        } else {
            timer_bg_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles every button, layout and time label wired in initView.
     */
    @Override
    public void onClick(View v) {
        // Any click counts as a change, including opening and cancelling the picker.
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
            // The picker is set from the label text, which must be "HH:mm". The title string then
            // decides in onTimeChanged which label receives edits.
            case R.id.open_layout:
            case R.id.linkage_timer_opentime:
                timePicker.setVisibility(View.VISIBLE);
                timepicker_main.setVisibility(View.VISIBLE);
                timerset_set_title.setText(getResources().getString(R.string.timerset_open));
                String opentime = "" + linkage_timer_opentime.getText();
                int hour = Integer.parseInt(opentime.split(":")[0]);
                int minute = Integer.parseInt(opentime.split(":")[1]);
                timePicker.setCurrentHour(hour);
                timePicker.setCurrentMinute(minute);
                break;
            case R.id.linkage_timer_closetime:
            case R.id.close_layout:
                timePicker.setVisibility(View.VISIBLE);
                timepicker_main.setVisibility(View.VISIBLE);
                timerset_set_title.setText(getResources().getString(R.string.timerset_close));
                String clsoetime = "" + linkage_timer_closetime.getText();
                int hour2 = Integer.parseInt(clsoetime.split(":")[0]);
                int minute2 = Integer.parseInt(clsoetime.split(":")[1]);
                timePicker.setCurrentHour(hour2);
                timePicker.setCurrentMinute(minute2);
                break;
            // Each day button toggles its own flag and swaps between the normal and pressed
            // background. Button 7 maps to index 0.
            case R.id.timer_repeat_date_7:
                if (dayFlag[0]) {
                    timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[0] = false;
                } else {
                    timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[0] = true;
                }
                break;
            case R.id.timer_repeat_date_1:
                if (dayFlag[1]) {
                    timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[1] = false;
                } else {
                    timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[1] = true;
                }
                break;
            case R.id.timer_repeat_date_2:
                if (dayFlag[2]) {
                    timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[2] = false;
                } else {
                    timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[2] = true;
                }
                break;
            case R.id.timer_repeat_date_3:
                if (dayFlag[3]) {
                    timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[3] = false;
                } else {
                    timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[3] = true;
                }
                break;
            case R.id.timer_repeat_date_4:
                if (dayFlag[4]) {
                    timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[4] = false;
                } else {
                    timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[4] = true;
                }
                break;
            case R.id.timer_repeat_date_5:
                if (dayFlag[5]) {
                    timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[5] = false;
                } else {
                    timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[5] = true;
                }
                break;
            case R.id.timer_repeat_date_6:
                if (dayFlag[6]) {
                    timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
                    dayFlag[6] = false;
                } else {
                    timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                    dayFlag[6] = true;
                }
                break;
            // Picks the sensor in two dialogs, first the device and then the open or closed state.
            // Fields change only when the second choice succeeds.
            case R.id.linkage_body_layout:

                // Candidate devices come from history of type 11 and are kept only when
                // RemoteControlDao reports an existing, online shortcut.
                List<RemoteControlModel> historys = RemoteControlDao.getAllHistoryByType(SceneLinkageMagnetometerSetActivity.this,11);
                if (historys != null && historys.size() > 0) {
                    // Slots for devices that fail the check stay null and are dropped below.
                    String[] deviceName = new String[historys.size()];
                    for(int magnetometerIndex = 0; magnetometerIndex < historys.size(); magnetometerIndex++){
                        boolean isShortCut = RemoteControlDao.isExistAndOnlineShortcut(SceneLinkageMagnetometerSetActivity.this, historys.get(magnetometerIndex).getId());
                        if (isShortCut){
                            deviceName[magnetometerIndex] = historys.get(magnetometerIndex).getName();
                        }
                    }
                    // strs and shownHistorys are built in step, so the index chosen in the dialog
                    // maps straight to shownHistorys.
                    List<String> strs = new ArrayList<String>();
                    final List<RemoteControlModel> shownHistorys = new ArrayList<RemoteControlModel>();
                    for (int i = 0; i < deviceName.length; i++){
                        if (deviceName[i] != null && !"".equals(deviceName[i])) {
                            strs.add(deviceName[i]);
                            shownHistorys.add(historys.get(i));
                        }
                    }
                    deviceName = strs.toArray(new String[strs.size()]);
                    final ChoiceOnClickListener chooseListener = new ChoiceOnClickListener();
                    // If every candidate was filtered out, the "not found" alert is shown, the
                    // dialog is skipped and the method returns.
                    if (deviceName == null || deviceName.length < 1) {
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

                        AlertUtil.showDialog(SceneLinkageMagnetometerSetActivity.this, "提示", "主界面未发现此设备。请查看或购买。", "好的","购买", doOK, doBuy);
                        return;
                    }
                    DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // chooseListener.getWhich() is the row picked in the device dialog.
                            RemoteControlModel history = shownHistorys.get(chooseListener.getWhich());
                            // This local shadows the field. The field is written through
                            // SceneLinkageMagnetometerSetActivity.this only after a trigger slot
                            // is secured.
                            final String linkageMac = history.getMac();
                            ChoiceOnClickListener chooseStatusListener = new ChoiceOnClickListener();
                            DialogInterface.OnClickListener btnStatusListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Index 0 of the status dialog is "open" and any other index
                                    // "closed".
                                    if (chooseStatusListener.getWhich() == 0) {
                                        String tempTrigNum = trigNum;
                                        // The current trigNum is reused only when the same device
                                        // stays selected with the same state. Otherwise a new slot
                                        // is requested, and "none" leaves all fields unchanged.
                                        if (!linkageMac.equals(SceneLinkageMagnetometerSetActivity.this.linkageMac) || !isMagnetometerOpen) {
                                            tempTrigNum = LinkageUtil.getTrigNum(SceneLinkageMagnetometerSetActivity.this, 5, true, true, linkageMac);
                                        }
                                        if ("none".equals(tempTrigNum)) {
                                            Toast.makeText(SceneLinkageMagnetometerSetActivity.this, "联动触发门磁开条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        trigNum = tempTrigNum;
                                        linkage_title.setText("门磁开（" + history.getName() + "）");
                                        isMagnetometerOpen = true;
                                    } else {
                                        String tempTrigNum = trigNum;
                                        // Mirror of the open case, reusing the slot only for the
                                        // same device when it was already closed.
                                        if (!linkageMac.equals(SceneLinkageMagnetometerSetActivity.this.linkageMac) || isMagnetometerOpen) {
                                            tempTrigNum = LinkageUtil.getTrigNum(SceneLinkageMagnetometerSetActivity.this, 5, true, false, linkageMac);
                                        }
                                        if ("none".equals(tempTrigNum)) {
                                            Toast.makeText(SceneLinkageMagnetometerSetActivity.this, "联动触发门磁关条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        trigNum = tempTrigNum;
                                        linkage_title.setText("门磁关（" + history.getName() + "）");
                                        isMagnetometerOpen = false;
                                    }
                                    // The sensor's history value becomes the condition value sent
                                    // in doSave.
                                    magnetometerMac = history.getHistory();
                                    SceneLinkageMagnetometerSetActivity.this.linkageMac = linkageMac;
                                    linkagePwd = DataUtil.getDevicePWD(SceneLinkageMagnetometerSetActivity.this, linkageMac);
                                }
                            };
                            // Index order here sets the meaning of getWhich() in the status
                            // listener above.
                            String[] statusName = {"门磁：开","门磁：关"};
                            LinkageUtil.getBuilder(SceneLinkageMagnetometerSetActivity.this, "选择条件", statusName, btnStatusListener, chooseStatusListener);
                        }
                    };
                    LinkageUtil.getBuilder(SceneLinkageMagnetometerSetActivity.this, "选择设备", deviceName, btnListener, chooseListener);
                } else {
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

                    AlertUtil.showDialog(SceneLinkageMagnetometerSetActivity.this, "提示", "主界面未发现此设备。请查看或购买。", "好的","购买", doOK, doBuy);
                }
                break;
        }
    }

    /**
     * Writes the new picker time into the label being edited, zero-padded to "HH:mm", on every
     * change. The ok and cancel buttons therefore only hide the picker.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // The label is chosen by comparing the picker title with a fixed string. Any other title
        // text sends edits to the close time.
        if("开启时间".equals(timerset_set_title.getText())) {
            linkage_timer_opentime.setText((hourOfDay < 10? "0" + hourOfDay: hourOfDay) +":" + (minute < 10? "0" + minute:minute));
        } else {
            linkage_timer_closetime.setText((hourOfDay < 10? "0" + hourOfDay: hourOfDay) +":"+(minute < 10? "0" + minute:minute));
        }
    }

    /**
     * Sets the day flags and backgrounds from localized repeat text. A day is on when the text
     * contains that day's name or equals the "every day" string. The one-time string clears day 1
     * directly, and each other day is still tested by name.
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
        // The day-7 name drives index 0, matching the button mapping used in onClick.
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_7)) || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[0] = true;
        } else {
            timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[0] = false;
        }
    }

    /**
     * The hardware back key gets the same save-or-discard prompt as the header buttons.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(isChanged) {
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

                AlertUtil.showDialog(SceneLinkageMagnetometerSetActivity.this, "提示", "是否保存本次操作","保存","不保存", save, notSave);
            } else {
                finish();
            }
            // back handled here; the default handling would close the save dialog with the activity
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
