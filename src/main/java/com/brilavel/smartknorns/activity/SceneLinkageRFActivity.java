/*
 * Edits one scene linkage made of an RF button device condition and an optional open/close time
 * window with weekday repeat. onCreate sets up the header, then initView binds the views and
 * default times, then initData fills them from the stored linkage named by the "sceneId" extra.
 * onClick picks a device, drives the time picker and toggles weekday flags, all writing to shared
 * fields such as linkageMac, trigNum, timerTrigNum and dayFlag. doSave turns those fields into a
 * command string held in SceneDetailActivity.linakgeCMD plus a result bundle, then finishes this
 * screen and SceneLinkageListActivity. Broadcast, socket and Handler messages all pass their text
 * to doBack.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DatabaseUtils;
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
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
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

import org.apache.mina.core.session.IoSession;

/**
 * Handler.Callback, MinaListener and the doReceive override each hand their message text to the
 * same doBack, so a reply acts the same whichever way it arrives.
 */
public class SceneLinkageRFActivity extends RootActivity implements Handler.Callback,
        MinaListener, MinaResponseTimeOutListener, View.OnClickListener,
        TimePicker.OnTimeChangedListener, SwitchButton.OnChangedListener {

    private TextView linkage_title;
    private TextView linkage_condition;
    /**
     * Set to true by any click routed through onClick, even Cancel, and cleared only in onCreate;
     * while true, leaving through back, the header buttons or the alternative header title asks
     * whether to save.
     */
    private boolean isChanged;

    private RelativeLayout linkage_body_layout;
    /**
     * Value of the "sceneId" extra; when present it is matched against the linkageId column to
     * load the stored linkage.
     */
    private String sceneId;
    private RelativeLayout open_layout;
    private RelativeLayout close_layout;
    private RelativeLayout timepicker_main;
    private Button timer_repeat_date_7;
    private Button timer_repeat_date_6;
    private Button timer_repeat_date_5;
    private Button timer_repeat_date_4;
    private Button timer_repeat_date_3;
    private Button timer_repeat_date_2;
    private Button timer_repeat_date_1;
    /**
     * Weekday repeat flags. Index 0 belongs to the timer_repeat_date_7 button and indices 1 to 6
     * to timer_repeat_date_1 through timer_repeat_date_6; doSave writes index i as day number i +
     * 1.
     */
    private boolean[] dayFlag = new boolean[7];
    private TextView timerset_set_cancel;
    private TextView timerset_set_title;
    private TextView timerset_set_ok;
    private TextView linkage_timer_opentime;
    private TextView linkage_timer_closetime;
    private TimePicker timePicker;
    private SwitchButton timer_sbt;
    private LinearLayout timer_bg_layout;
    private SuperProgressDialog myDialog;
    /**
     * MAC of the chosen device; an empty value means no device is chosen, and doSave then refuses
     * to save.
     */
    private String linkageMac = "";
    /**
     * Password DataUtil returns for linkageMac, passed with the MAC into each condition command.
     */
    private String linkagePwd = "";
    /**
     * Value taken from LinkageUtil.getDoorBellInfo or from the chosen history entry, sent as the
     * second value of the device condition in doSave.
     */
    private String magnetometerMac;
    /**
     * Trigger number of the device condition; kept when the same device is picked again and
     * replaced when another device is picked.
     */
    private String trigNum;
    /**
     * Trigger number of the timer condition; stays null for a new linkage until doSave asks
     * LinkageUtil.getTrigNum, and the value "none" makes doSave stop with a toast.
     */
    private String timerTrigNum;

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The analytics resume call is wrapped so an exception is printed instead of
            // interrupting the resume; onPause makes the matching pause call.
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

    protected void initBg() {
        LinearLayout timerset_mainbg = (LinearLayout) findViewById(R.id.timerset_mainbg);
        if (Build.VERSION.SDK_INT > 11) {
            BitmapUtil.makeBitMap(getResources(),
                    R.drawable.mainbg);
        } else {
            // On API level 11 and lower the half_mainbg bitmap is wrapped in a BitmapDrawable and
            // set with setBackgroundDrawable, the call those levels provide.
            Bitmap bitmap = BitmapUtil.makeBitMap(getResources(),
                    R.drawable.half_mainbg);
            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            timerset_mainbg.setBackgroundDrawable(bd);
        }
    }

    /**
     * Binds every view, sets the default title and icons, makes this activity the listener for
     * clicks, time changes and the switch, and fills both time fields with defaults; initData must
     * run after it because it writes into these views.
     */
    protected void initView() {
        initBg();

        timePicker = (TimePicker) findViewById(R.id.tpPicker);
        timePicker.setIs24HourView(true);
        timer_bg_layout = (LinearLayout) findViewById(R.id.timer_bg_layout);
        timer_sbt = (SwitchButton) findViewById(R.id.timer_sbt);
        linkage_body_layout = (RelativeLayout) findViewById(R.id.linkage_body_layout);
        open_layout = (RelativeLayout) findViewById(R.id.open_layout);
        close_layout = (RelativeLayout) findViewById(R.id.close_layout);
        timepicker_main = (RelativeLayout) findViewById(R.id.timepicker_main);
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
        // Default title with no device; initData and the device chooser replace it with the same
        // prefix plus the device name in full-width brackets.
        linkage_title.setText("魔力按钮");
        Resources res = getResources();
        Drawable br_icon = res.getDrawable(R.drawable.linkage_detail_rf);
        // setCompoundDrawables draws a drawable only within its bounds, so the bounds are set from
        // its minimum size first; without them the icon would not show.
        br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
                br_icon.getMinimumHeight());
        linkage_title.setCompoundDrawables(br_icon, null, null, null);

        // 条件选择
        linkage_condition = (TextView) findViewById(R.id.linkage_condition);
        // The condition row starts with the plain check icon; it switches to the pressed icon once
        // a device is loaded or chosen.
        br_icon = res.getDrawable(R.drawable.linkage_set_check);
        br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
                br_icon.getMinimumHeight());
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

        // Default window: open two minutes from now and close ten minutes after that, both
        // zero-padded as HH:mm because onClick later splits the text on ":". At 23:55 the open
        // time is 23:57 and the close time 00:07, since Calendar rolls past midnight.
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

        // The picker starts on the default open time; onClick resets it from the field text each
        // time it is opened.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Header setup: the title reads linkage_rf_title, the right button saves, and the left
        // button either asks about saving or finishes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_linkage_set);
        initCommonHeader();

        commonheadertitle.setText(getResources().getString(
                R.string.linkage_rf_title));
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
                // After any click, a dialog offers saving through doSave or finishing without
                // saving; with no clicks the screen just finishes.
                if (isChanged) {
                    android.content.DialogInterface.OnClickListener save = new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSave();
                        }
                    };
                    android.content.DialogInterface.OnClickListener notSave = new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageRFActivity.this, "提示", "是否保存本次操作",
                            "保存", "不保存", save, notSave);
                } else {
                    finish();
                }
            }
        });
        // The flag is cleared before the views are wired, and initView must run before initData,
        // which reads the intent and writes into the views initView found.
        isChanged = false;
        initView();
        initData();
    }

    /**
     * Loads the stored linkage for sceneId, if there is one, into the shared fields and the views.
     */
    protected void initData() {
        Bundle bundle = new Bundle();

        // Precondition: the launching intent must carry extras, since getString is called on the
        // returned bundle; an empty or missing sceneId leaves the defaults from initView in place.
        bundle = this.getIntent().getExtras();
        sceneId = bundle.getString("sceneId");

        if (sceneId == null || "".equals(sceneId)) {
        } else {
            // The id is quoted with sqlEscapeString before it goes into the search clause.
            List<LinkageDetailModel> linkageDetailModels = LinkageDetailDao
                    .getLinkageBySearch(this, "linkageId=" + DatabaseUtils.sqlEscapeString(sceneId));

            // trigNum and magnetometerMac come from the device condition LinkageUtil finds among
            // the loaded rows.
            LinkageTempModel linkageTempModel = LinkageUtil
                    .getDoorBellInfo(linkageDetailModels);
            trigNum = linkageTempModel.getTrignum();
            magnetometerMac = linkageTempModel.getResult();

            if (linkageDetailModels == null || linkageDetailModels.size() <= 0) {

            } else {
                LinkageDetailModel linkageDetailModel = linkageDetailModels
                        .get(0);
                // The device MAC is taken from the first row through LinkageUtil.getMac with the
                // ":rf" argument, then its password is looked up.
                linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(),
                        ":rf");
                linkagePwd = DataUtil.getDevicePWD(SceneLinkageRFActivity.this,
                        linkageMac);
                DeviceModel device = DeviceDao.getDeviceByMac(
                        SceneLinkageRFActivity.this, linkageMac);
                // Only a device that still exists in DeviceDao is shown as chosen, with the
                // pressed check icon and its name in the title.
                if (device != null) {
                    Drawable br_icon = getResources().getDrawable(
                            R.drawable.linkage_set_check_pressed);
                    br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
                            br_icon.getMinimumHeight());
                    linkage_condition.setCompoundDrawables(null, null, br_icon,
                            null);
                    String linkage_titletxt = "魔力按钮（" + device.getName() + "）";
                    linkage_title.setText(linkage_titletxt);

                    linkageTempModel = LinkageUtil
                            .getLinkageTimer(linkageDetailModels);
                    if (linkageTempModel != null) {
                        timerTrigNum = linkageTempModel.getTrignum();

                        // A saved timer result holds the open and close times separated by a
                        // comma, each passed through LinkageUtil.getTimer; a non-empty result
                        // without a comma would throw on index 1.
                        String time = linkageTempModel.getResult();
                        if (time != null && !"".equals(time)) {
                            // Checking the switch and showing the panel here means doSave adds the
                            // timer condition again for a stored window.
                            timer_sbt.setChecked(true);
                            String opentime = LinkageUtil.getTimer(time.split(",")[0]);
                            String closetime = LinkageUtil
                                    .getTimer(time.split(",")[1]);
                            String repeat = linkageTempModel.getRepart();
                            timer_bg_layout.setVisibility(View.VISIBLE);
                            linkage_timer_opentime.setText(opentime);
                            linkage_timer_closetime.setText(closetime);
                            // The stored repeat value is turned into text by TimerUtil.getRepart,
                            // which initRepeat then matches against the weekday strings.
                            initRepeat(TimerUtil.getRepart(repeat));
                        }
                    }
                } else {
                    // When the stored device is gone, linkageMac is cleared so doSave asks the
                    // user to choose a device first.
                    linkageMac = "";
                }
            }
        }
    }

    /**
     * Builds the command and result for the current choices. A progress dialog is shown first and
     * dismissed before each toast and before finishing here; its time-out listener only shows a
     * toast.
     */
    private void doSave() {
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert), "loading",
                12000, new SuperProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        Toast.makeText(SceneLinkageRFActivity.this, "" + getResources().getString(R.string.timeout),
                                Toast.LENGTH_LONG).show();
                    }
                });

        // Repeat encoding: n becomes the number of the first flagged index, with index 0 mapped to
        // 8 and index i to i + 1, and repeatCmd lists i + 1 for each flagged index. With flags 0
        // and 3 set, n is 8 and repeatCmd becomes ",1,4", then "1,4". With no flag set, n stays 0,
        // isRepart stays false and repeatCmd becomes "0".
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
                repeatCmd = repeatCmd + "," + (i + 1);
            }
        }

        if (!isRepart) {
            repeatCmd = "0";
        } else {
            // Drops the leading comma the loop put before the first day.
            repeatCmd = repeatCmd.substring(1);
        }

        // The fourth piece after splitting on "-" is the current time as HH:mm:ss, for example
        // "09:30:00".
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        String nowDate = fmt.format(new Date());
        String nowTime = nowDate.split("-")[3];
        String ontime = linkage_timer_opentime.getText() + "";
        String offtime = linkage_timer_closetime.getText() + "";
        // The default on and off times come from TimerUtil's linkage helpers, with the off time
        // computed using the on time as reference.
        String onTimeStr = TimerUtil.getDateForLinkage(n, ontime, isRepart);
        String offTimeStr = TimerUtil.getDateForLinkageAfter(n, offtime,
                isRepart, onTimeStr);

        // Text comparison works because every value is zero-padded: "07:00" and "07:10" both sort
        // before "09:30:00", and "07:00" before "07:10", so both times are past and in order and
        // TimerUtil.getDate recomputes them. An open time in the current minute also counts as
        // past, since "07:00" sorts before "07:00:15".
        if (ontime.compareTo(nowTime) < 0 && offtime.compareTo(nowTime) < 0 && ontime.compareTo(offtime) < 0) {
            onTimeStr = TimerUtil.getDate(n, ontime, isRepart);
            offTimeStr = TimerUtil.getDate(n, offtime, isRepart, onTimeStr);
        }

        // Without a device nothing is saved: the dialog closes, a toast asks for a device to be
        // chosen, and the screen stays open.
        if (linkageMac == null || "".equals(linkageMac)) {
            if (myDialog != null) {
                myDialog.dismiss();
            }
            Toast.makeText(this, "请先选择设备", Toast.LENGTH_LONG).show();
        } else {
            LinkageTempModel ltm = new LinkageTempModel();
            LinkageUtil lu = new LinkageUtil();

            String linkageChange = "";
            Bundle bundle = new Bundle();
            String linkageDetail = "";

            // 定时
            if (timer_sbt.getChecked()) {
                // Reached only while the timer switch is on. A trigger number loaded by initData
                // is reused; otherwise one is requested for the device.
                if (timerTrigNum == null || "".equals(timerTrigNum)) {
                    timerTrigNum = LinkageUtil.getTrigNum(this, 0, false, true, linkageMac);
                }

                // A "none" trigger number aborts the save with a toast and no result set.
                if ("none".equals(timerTrigNum)) {
                    if (myDialog != null) {
                        myDialog.dismiss();
                    }
                    Toast.makeText(this, "联动触发时间段条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    ltm = LinkageUtil.setLinkageTemp(ltm, timerTrigNum, onTimeStr, offTimeStr, repeatCmd, "set");
                    // Each condition is appended with a leading "%", so timer plus device gives
                    // "%timer%device", and the first "%" is removed when the command is built.
                    linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm, linkageMac, linkagePwd);
                    // The detail text starts with the time window followed by a full-width space,
                    // and the repeat code goes back to the caller under "linkageRepeat".
                    linkageDetail = "时间：" + ontime + "-" + offtime + "　";
                    bundle.putString("linkageRepeat", repeatCmd);
                }
            }

            // The device condition is added every time, with trigNum, magnetometerMac and "none"
            // for the two remaining values.
            ltm = new LinkageTempModel();
            ltm = LinkageUtil.setLinkageTemp(ltm, trigNum, magnetometerMac, "none", "none", "set");
            linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm, linkageMac, linkagePwd);

            if (!"".equals(linkageChange)) {
                // The command joins five fields with "%%%": "wan_phone", "linkageNumForSave", the
                // conditions without their leading "%", "linkageSendMSGForSave" and "linkage". It
                // is stored in a static field of SceneDetailActivity, not in the result bundle.
                SceneDetailActivity.linakgeCMD = "wan_phone" + "%%%" + "linkageNumForSave" + "%%%"
                        + linkageChange.substring(1) + "%%%" + "linkageSendMSGForSave" + "%%%" + "linkage";
                LogUtil.logMsg(this, "=============" + SceneDetailActivity.linakgeCMD);

                if (myDialog != null) {
                    myDialog.dismiss();
                }

                // The result bundle carries the detail text, a title with the device name, the MAC
                // and the type "rf" under fixed keys.
                DeviceModel device = DeviceDao.getDeviceByMac(this, linkageMac);

                String linkageTitle = "魔力按钮" + "（" + device.getName() + "）";

                linkageDetail = linkageDetail + "魔力按钮：开启";
                bundle.putString("linkageDetail", linkageDetail);
                bundle.putString("linkageTitle", linkageTitle);
                bundle.putString("deviceMac", linkageMac);
                bundle.putString("dotype", "rf");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // RESULT_OK goes back with the bundle; the list screen held in a static field of
                // SceneLinkageListActivity is finished along with this one.
                this.setResult(RESULT_OK, intent);
                SceneLinkageListActivity.sceneLinkageListActivity.finish();
                finish();
            }
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Each picker change is written into a field at once. The field is picked by the dialog
        // title: the open field when the title equals the literal open-time label, the close field
        // otherwise. onClick sets the title from R.string.timerset_open, so that resource must
        // read the same as the literal for open-time edits to land in the open field.
        if ("开启时间".equals(timerset_set_title.getText())) {
            linkage_timer_opentime.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":"
                    + (minute < 10 ? "0" + minute : minute));
        } else {
            linkage_timer_closetime.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":"
                    + (minute < 10 ? "0" + minute : minute));
        }
    }

    @Override
    public void onClick(View v) {
        // Any view routed here marks the screen as changed before the switch runs.
        isChanged = true;
        switch (v.getId()) {
            // Cancel and OK both only hide the picker; onTimeChanged has already written each
            // change, so Cancel does not undo the time.
            case R.id.timerset_set_cancel:
                timepicker_main.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                break;
            case R.id.timerset_set_ok:
                timepicker_main.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                break;

            // The row and the time text both open the picker on the open time; the field text must
            // be HH:mm, since Integer.parseInt reads the parts on each side of ":".
            case R.id.open_layout:
            case R.id.linkage_timer_opentime:
                timePicker.setVisibility(View.VISIBLE);
                timepicker_main.setVisibility(View.VISIBLE);
                timerset_set_title.setText(getResources().getString(R.string.timerset_open));
                String opentime = linkage_timer_opentime.getText() + "";
                int hour = Integer.parseInt(opentime.split(":")[0]);
                int minute = Integer.parseInt(opentime.split(":")[1]);
                timePicker.setCurrentHour(hour);
                timePicker.setCurrentMinute(minute);
                break;

            // Same as the open case, but with the timerset_close title, so onTimeChanged writes
            // into the close field.
            case R.id.close_layout:
            case R.id.linkage_timer_closetime:
                timePicker.setVisibility(View.VISIBLE);
                timepicker_main.setVisibility(View.VISIBLE);
                timerset_set_title.setText(getResources().getString(R.string.timerset_close));
                String clsoetime = linkage_timer_closetime.getText() + "";
                int hour2 = Integer.parseInt(clsoetime.split(":")[0]);
                int minute2 = Integer.parseInt(clsoetime.split(":")[1]);
                timePicker.setCurrentHour(hour2);
                timePicker.setCurrentMinute(minute2);
                break;

            // Each weekday button toggles its flag and swaps between the normal and pressed
            // backgrounds; button 7 uses index 0.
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
                // Device chooser over the history entries RemoteControlDao returns for type 12.
                List<RemoteControlModel> historys = RemoteControlDao
                        .getAllHistoryByType(SceneLinkageRFActivity.this, 12);
                if (historys == null || historys.size() <= 0) {
                    // With no history, a dialog is shown whose two button listeners are empty.
                    android.content.DialogInterface.OnClickListener doOK = new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    android.content.DialogInterface.OnClickListener doBuy = new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageRFActivity.this, "提示",
                            "主界面未发现此设备。请查看或购买。", "好的", "购买", doOK, doBuy);
                } else {
                    // deviceName runs parallel to historys; entries failing
                    // isExistAndOnlineShortcut stay null and are dropped below.
                    String[] deviceName = new String[historys.size()];
                    for (int i = 0; i < historys.size(); i++) {
                        if (RemoteControlDao.isExistAndOnlineShortcut(SceneLinkageRFActivity.this,
                                historys.get(i).getId())) {
                            deviceName[i] = historys.get(i).getName();
                        }
                    }

                    List<String> strs = new ArrayList<String>();
                    // devices in the same order as the names shown in the chooser
                    final List<RemoteControlModel> shownHistorys = new ArrayList<RemoteControlModel>();
                    // Example: history A, B, C with B offline gives the names A, C and
                    // shownHistorys A, C, so choice 1 selects C.
                    for (int i = 0; i < deviceName.length; i++) {
                        if (deviceName[i] != null && !"".equals(deviceName[i])) {
                            strs.add(deviceName[i]);
                            shownHistorys.add(historys.get(i));
                        }
                    }
                    deviceName = strs.toArray(new String[strs.size()]);
                    final String[] deviceNames = deviceName;

                    // When every entry was dropped, the same dialog is shown and the click ends
                    // here.
                    if (deviceNames == null || deviceNames.length < 1) {
                        android.content.DialogInterface.OnClickListener doOK = new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        };
                        android.content.DialogInterface.OnClickListener doBuy = new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        };
                        AlertUtil.showDialog(SceneLinkageRFActivity.this, "提示",
                                "主界面未发现此设备。请查看或购买。", "好的", "购买", doOK, doBuy);
                        return;
                    }

                    // chooseListener is handed to the builder with the names, and its getWhich()
                    // is read when the button is pressed to pick the entry from shownHistorys.
                    final ChoiceOnClickListener chooseListener = new ChoiceOnClickListener();

                    android.content.DialogInterface.OnClickListener btnListener = new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            RemoteControlModel history = shownHistorys
                                    .get(chooseListener.getWhich());
                            // This local linkageMac shadows the field, which is written through
                            // SceneLinkageRFActivity.this only after the trigger check.
                            String linkageMac = history.getMac();
                            // Picking the device that is already chosen keeps trigNum; another
                            // device gets a new number from LinkageUtil.getTrigNum.
                            String newTrigNum = trigNum;
                            if (!linkageMac.equals(SceneLinkageRFActivity.this.linkageMac)) {
                                newTrigNum = LinkageUtil.getTrigNum(SceneLinkageRFActivity.this,
                                        7, true, true, linkageMac);
                            }
                            // On "none" only the toast is shown; no field or view changes.
                            if ("none".equals(newTrigNum)) {
                                Toast.makeText(SceneLinkageRFActivity.this,
                                        "联动触发魔力按钮条件已到上限。请删除之前的场景后重试",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Commits the choice: trigger number, history value, MAC,
                                // password, then the title with the device name and the pressed
                                // check icon.
                                trigNum = newTrigNum;
                                magnetometerMac = history.getHistory();
                                SceneLinkageRFActivity.this.linkageMac = linkageMac;
                                SceneLinkageRFActivity.this.linkagePwd = DataUtil.getDevicePWD(SceneLinkageRFActivity.this,
                                        linkageMac);

                                DeviceModel model = DeviceDao.getDeviceByMac(
                                        SceneLinkageRFActivity.this, linkageMac);
                                linkage_title.setText("魔力按钮（"
                                        + model.getName() + "）");

                                Drawable br_icon = SceneLinkageRFActivity.this
                                        .getResources()
                                        .getDrawable(
                                                R.drawable.linkage_set_check_pressed);
                                br_icon.setBounds(0, 0,
                                        br_icon.getMinimumWidth(),
                                        br_icon.getMinimumHeight());
                                linkage_condition.setCompoundDrawables(null,
                                        null, br_icon, null);
                            }
                        }
                    };

                    LinkageUtil.getBuilder(SceneLinkageRFActivity.this, "选择设备",
                            deviceNames, btnListener, chooseListener);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets up the alternative header: the title and the back button give the same save prompt as
     * the left header button, and the right button saves.
     */
    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(R.string.linkage_rf_title));
        // Tapping the title behaves like back, prompting when there are unsaved clicks.
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChanged) {
                    android.content.DialogInterface.OnClickListener save = new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSave();
                        }
                    };
                    android.content.DialogInterface.OnClickListener notSave = new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageRFActivity.this, "提示", "是否保存本次操作",
                            "保存", "不保存", save, notSave);
                } else {
                    finish();
                }
            }
        });

        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        // This is a touch listener, not a click listener, so the prompt or finish runs only on
        // the up event. It consumes every event by returning true.
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (isChanged) {
                    android.content.DialogInterface.OnClickListener save = new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSave();
                        }
                    };
                    android.content.DialogInterface.OnClickListener notSave = new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageRFActivity.this, "提示", "是否保存本次操作",
                            "保存", "不保存", save, notSave);
                } else {
                    finish();
                }
                return true;
            }
        });

        ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
        // The complete button saves directly, without a prompt.
        hongmi_header_rightbtn
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doSave();
                    }
                });
    }

    @Override
    public void doReceive(Intent intent) {
        // The broadcast's "msgBody" extra goes to doBack.
        String bsgMsg = intent.getStringExtra("msgBody");
        doBack(bsgMsg);
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
    }

    @Override
    public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
        if (checkState) {
            timer_bg_layout.setVisibility(View.VISIBLE);
        } else {
            timer_bg_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the weekday flags and backgrounds from a repeat description. A day is on when the text
     * contains that day's resource string or equals the everyday string; each day is written
     * either way, so earlier toggles are overwritten. Button 7 maps to index 0.
     */
    private void initRepeat(String repartDate) {
        // The one-time text clears the date_1 button directly; the other days still go through
        // their own checks below.
        if (getResources().getString(R.string.timer_repeat_date_onetime).equals(repartDate)) {
            timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[1] = false;
        } else {
            if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_1))		//星期一
                    || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
                timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
                dayFlag[1] = true;
            } else {
                timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
                dayFlag[1] = false;
            }
        }

        // 周二
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_2)) //星期二
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[2] = true;
        } else {
            timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[2] = false;
        }

        // 周三
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_3))	//星期三
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[3] = true;
        } else {
            timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[3] = false;
        }

        // 周四
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_4))	//星期四
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[4] = true;
        } else {
            timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[4] = false;
        }

        // 周五
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_5))	//星期五
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[5] = true;
        } else {
            timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[5] = false;
        }

        // 周六
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_6))	//星期六
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[6] = true;
        } else {
            timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[6] = false;
        }

        // 周日
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_7))	//星期日
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[0] = true;
        } else {
            timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[0] = false;
        }

    }

    @Override
    public void doWhenTimeOut(IoSession session) {

    }

    @Override
    public void receiveMsg(Object message) {
        // String concatenation turns a null message into the text "null", which doBack logs but
        // does not act on.
        String bsgMsg = "" + message;
        doBack(bsgMsg);
    }

    @Override
    public boolean handleMessage(Message message) {
        String bsgMsg = "" + message.obj;
        doBack(bsgMsg);
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    /**
     * Only a message ending in "push_timer_resp" has an effect: it closes the progress dialog and
     * finishes without setting a result itself. Other messages are only logged.
     */
    private void doBack(String bsgMsg) {
        if (bsgMsg != null) {
            LogUtil.logMsg(this, "======pushTimerBack=======" + bsgMsg);
            if (bsgMsg.endsWith("push_timer_resp")) {
                if (myDialog != null) {
                    myDialog.dismiss();
                }
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getAction();
        // Back on key-down gives the same save prompt as the header buttons. Other events are
        // passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN) {
            if (isChanged) {
                android.content.DialogInterface.OnClickListener save = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doSave();
                    }
                };
                android.content.DialogInterface.OnClickListener notSave = new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                AlertUtil.showDialog(this, "提示", "是否保存本次操作",
                        "保存", "不保存", save, notSave);
            } else {
                finish();
            }
            // Returning true consumes the back key, so the default handling does not finish the
            // screen before the dialog is answered.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
