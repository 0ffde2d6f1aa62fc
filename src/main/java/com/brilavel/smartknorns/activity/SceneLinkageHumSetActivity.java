/*
 * Builds a humidity trigger for a scene linkage. The user picks an environment device, chooses a
 * greater-than or less-than threshold in a popup, and can add a time window with repeat days.
 * initData preloads an existing linkage by sceneId. onClick drives the device chooser, the
 * threshold popup and the time picker. doSave turns the collected field state into a command
 * string stored in SceneDetailActivity's static field, and returns a summary Bundle as the
 * activity result. While a +/- button is held, a background thread steps tempNum1 or tempNum2
 * through handleMessage.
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
 * The activity acts as its own click, touch, time, switch and handler listener, so one onClick
 * switch, one onTouch and one handleMessage serve every view in both the main layout and the
 * popup, told apart by view id.
 */
public class SceneLinkageHumSetActivity extends RootActivity implements View.OnClickListener, TimePicker.OnTimeChangedListener, SwitchButton.OnChangedListener, View.OnTouchListener, Handler.Callback {
    private CheckBox val1_cbo, val2_cbo, delete_cbo;
    private PopupWindow linkagePop;
    private TextView linkage_pop_title, linkage_val1_title, linkage_val1_text, linkage_val2_title, linkage_val2_text, linkage_delete_title;
    private TextView linkage_cancel, linkage_ok;
    private TimePicker tpPicker;
    private SwitchButton timer_sbt;
    private LinearLayout timer_bg_layout, timerset_mainbg;
    private Button timer_repeat_date_1, timer_repeat_date_2, timer_repeat_date_3, timer_repeat_date_4, timer_repeat_date_5, timer_repeat_date_6, timer_repeat_date_7;
    private TextView linkage_timer_opentime, linkage_timer_closetime;
    /**
     * Repeat days. Slot 0 belongs to timer_repeat_date_7 and slots 1 to 6 to timer_repeat_date_1
     * to _6. doSave turns a set slot i into day number i + 1, so slot 0 becomes 1.
     */
    private boolean[] dayFlag = new boolean[7];
    private TextView timerset_set_cancel, timerset_set_ok, timerset_set_title;
    private RelativeLayout linkage_body_layout, open_layout, close_layout, timepicker_main, linkage_cancel_layout, linkage_ok_layout;
    private ImageButton val1_subbtn, val1_addbtn, val2_subbtn, val2_addbtn;
    /**
     * Created in onCreate on the UI thread with this activity as callback, so steps posted from
     * the hold-to-repeat thread run handleMessage on the UI thread.
     */
    private Handler handler;
    /**
     * Written by onTouch on the UI thread and polled by the repeat thread, hence volatile.
     * Clearing it on release or cancel ends the loop at its next check.
     */
    private volatile boolean isTouchDown;
    /**
     * Bumped on every press. A repeat thread stops once the token it captured no longer matches,
     * so a new press ends any thread left over from an earlier one.
     */
    private volatile int touchToken;
    /**
     * Sleep in milliseconds between repeated steps. It is reset to 500 on each press and lowered
     * by the repeat thread.
     */
    private int accelerationVal = 1000;
    private LinearLayout scene_linkage_close;
    /**
     * Devices offered in the chooser, compacted so index k matches the k-th name shown and the
     * index returned by chooseListener.getWhich().
     */
    private ShortCutModel[] devices;
    private LinearLayout scene_canadd_layout2;
    private String sceneId;

    /**
     * Empty means no device is chosen, and doSave refuses to save until it is set. initData clears
     * it again when the stored device is no longer found in DeviceDao.
     */
    private String linkageMac = "";
    private String linkagePwd = "";
    /**
     * Trigger number of the humidity condition, taken from the stored linkage or from
     * LinkageUtil.getTrigNum. A "none" result from that call is rejected. The value "7" is what
     * this code reads as the greater-than case.
     */
    private String trigNum;
    /**
     * Trigger number of the time window. It is kept from the stored linkage when editing,
     * otherwise fetched on the first save made with the timer switch on.
     */
    private String timerTrigNum;
    /**
     * True while the greater-than option is the committed one. The popup's OK handler compares it
     * with the checked box to decide whether a new trigger number is needed.
     */
    private boolean isMore;
    /**
     * Thresholds in percent: tempNum1 for greater-than, tempNum2 for less-than. The +/- buttons
     * move them in steps of 10.
     */
    private int tempNum1 = 40, tempNum2 = 50;
    private SuperProgressDialog myDialog;
    private TextView linkage_condition, linkage_title;
    /**
     * Set by every click handled in onClick. When it is true, each way of leaving the screen first
     * asks whether to save.
     */
    private boolean isChanged;

    /**
     * Reports the resume to the analytics agent. An exception there is printed and ignored, so the
     * screen still resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {

            MobclickAgent.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the analytics session opened in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    //初始化背景
    protected void initBg() {
        LinearLayout timerset_mainbg = (LinearLayout) findViewById(R.id.timerset_mainbg);
        if (Build.VERSION.SDK_INT > 11) {
            BitmapUtil.makeBitMap(getResources(), R.drawable.mainbg);
        } else {
            // On API level 11 and below, the half-size image is decoded and set as the root
            // layout's background.
            Bitmap bitmap = BitmapUtil.makeBitMap(getResources(), R.drawable.half_mainbg);
            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            timerset_mainbg.setBackgroundDrawable(bd);
        }
    }

    /**
     * Finds the main-layout views, sets the title text and icon, wires listeners to this activity
     * and seeds the open and close fields. It reads no saved state, so initData has to run
     * afterwards to overwrite these defaults when editing.
     */
    protected void initView() {

        initBg();
        tpPicker = (TimePicker) findViewById(R.id.tpPicker);
        // The 24-hour view keeps picker values in the same HH:mm form the two time fields use.
        tpPicker.setIs24HourView(true);
        timer_bg_layout = (LinearLayout) findViewById(R.id.timer_bg_layout);
        timerset_mainbg = (LinearLayout) findViewById(R.id.timerset_mainbg);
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
        linkage_title = (TextView) this.findViewById(R.id.linkage_title);
        linkage_title.setText("湿度条件");
        Drawable br_icon = getResources().getDrawable(R.drawable.linkage_detail_hum);
        // setCompoundDrawables draws nothing without bounds, so the icon is sized to its minimum
        // dimensions before being placed left of the title.
        br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
        linkage_title.setCompoundDrawables(br_icon, null, null, null);
        linkage_condition = (TextView) this.findViewById(R.id.linkage_condition);

        tpPicker.setOnTimeChangedListener(this);
        timerset_set_ok.setOnClickListener(this);
        timerset_set_cancel.setOnClickListener(this);

        tpPicker.setOnTimeChangedListener(this);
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


        // The default window opens two minutes from now and closes ten minutes later, both
        // zero-padded as HH:mm. At 23:55 the open field shows 23:57 and the close field 00:07,
        // because Calendar rolls past midnight.
        Calendar c=Calendar.getInstance(TimeZone.getDefault());
        c.add(Calendar.MINUTE,2);
        int hour= c.get(Calendar.HOUR_OF_DAY);
        int minute= c.get(Calendar.MINUTE);
        linkage_timer_opentime.setText((hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute));
        c.add(Calendar.MINUTE,10);
        int hour2= c.get(Calendar.HOUR_OF_DAY);
        int minute2= c.get(Calendar.MINUTE);
        linkage_timer_closetime.setText((hour2 < 10 ? "0" + hour2 : hour2) + ":" + (minute2 < 10 ? "0" + minute2 : minute2));
        // The picker starts on the open time, the same value the open-time editor would preset.
        tpPicker.setCurrentHour(hour);
        tpPicker.setCurrentMinute(minute);
    }

    /**
     * Order matters here. initPop creates the two check boxes that the lines after it set,
     * initView must build the views that initData fills, and the handler must exist before any +/-
     * press.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_linkage_set);
        initCommonHeader();

        commonheadertitle.setText(getResources().getString(R.string.linkage_hum_title));
        //隐藏右侧，显示完成字样按钮
        commonheaderrightbtn.setBackgroundResource(0);
        commonheaderrightbtn.setText(getResources().getString(R.string.complete));
        commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
        commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                doSave();
            }
        });
        //返回
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Because every handled click sets isChanged, touching anything makes back offer
                // to save. Saving goes through doSave, which can refuse with a toast and leave the
                // screen open.
                if (isChanged) {
                    DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doSave();
                        }
                    };
                    DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageHumSetActivity.this, "提示", "是否保存本次操作", "保存", "不保存", save, notSave);
                } else {
                    finish();
                }
            }
        });
        isChanged = false;
        handler = new Handler(this);
        isMore = true;
        initPop();
        initView();
        // The greater-than box starts checked to match isMore = true. initData may switch both
        // when an existing less-than condition is loaded.
        val1_cbo.setChecked(true);
        val2_cbo.setChecked(false);
        initData();
    }

    /**
     * Loads an existing linkage for editing: the humidity condition, its device and any time
     * window. Nothing is loaded when sceneId is null or empty, so a new linkage keeps the
     * defaults.
     */
    protected void initData() {
        Bundle b = new Bundle();
        sceneId = this.getIntent().getExtras().getString("sceneId");
        if (sceneId != null && !"".equals(sceneId)) {

            // All detail rows of the linkage are read once, and both the humidity part and the
            // timer part are taken from this same list.
            List<LinkageDetailModel> linkageDetailModels = LinkageDetailDao.getLinkageBySearch(this, "linkageId='" + sceneId + "'");
            LinkageTempModel linkageTempModel = LinkageUtil.getLinkageHumInfo(linkageDetailModels);
            trigNum = linkageTempModel.getTrignum();
            // With no trigger number, the defaults stay in place: greater-than at 40%.
            if (!(trigNum == null || "".equals(trigNum))) {
                if ("7".equals(trigNum)) {
                    isMore = true;
                    // The number is cut from between a two-character prefix and one trailing
                    // character. For "大于40%" (length 5), substring(2, 4) gives 40. Only tempNum1
                    // changes in this branch, so tempNum2 keeps its default.
                    tempNum1 = Integer.parseInt(linkageTempModel.getResult().substring(2, linkageTempModel.getResult().length() - 1));
                    linkage_condition.setText(linkageTempModel.getResult());
                    val1_cbo.setChecked(true);
                    val2_cbo.setChecked(false);
                } else {
                    // Any trigger number other than "7" is read as the less-than case and loads
                    // tempNum2.
                    isMore = false;
                    tempNum2 = Integer.parseInt(linkageTempModel.getResult().substring(2, linkageTempModel.getResult().length() - 1));
                    linkage_condition.setText(linkageTempModel.getResult());
                    val2_cbo.setChecked(true);
                    val1_cbo.setChecked(false);
                }
            }

            if (linkageDetailModels != null && linkageDetailModels.size() > 0) {
                // The device MAC and password come from the first detail row only.
                LinkageDetailModel linkageDetailModel = linkageDetailModels.get(0);
                linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(), ":hum");
                linkagePwd = DataUtil.getDevicePWD(this, linkageMac);
                DeviceModel device = DeviceDao.getDeviceByMac(this, linkageMac);
                if (device != null) {
                    String linkage_titletxt = "湿度条件（" + device.getName() + "）";
                    linkage_title.setText(linkage_titletxt);
                    linkageTempModel = LinkageUtil.getLinkageTimer(linkageDetailModels);
                    if (linkageTempModel != null) {
                        timerTrigNum = linkageTempModel.getTrignum();
                        String time = linkageTempModel.getResult();
                        if (time != null && !"".equals(time)) {
                            timer_sbt.setChecked(true);
                            // The stored timer result is "open,close", each "yyyy-MM-dd-HH:mm:ss";
                            // both are shown as "HH:mm" and later parsed with split(":").
                            String opentime = LinkageUtil.getTimer(time.split(",")[0]);
                            String closetime = LinkageUtil.getTimer(time.split(",")[1]);
                            String repeat = linkageTempModel.getRepart();
                            timer_bg_layout.setVisibility(View.VISIBLE);
                            linkage_timer_opentime.setText(opentime);
                            linkage_timer_closetime.setText(closetime);
                            // initRepeat expects the display text produced by TimerUtil.getRepart
                            // and sets dayFlag and the day buttons from it.
                            initRepeat(TimerUtil.getRepart(repeat));
                        }
                    }
                } else {
                    // When the device is gone from DeviceDao, linkageMac is cleared so doSave asks
                    // for a device instead of saving with a stale one. The timer part is not
                    // loaded in that case.
                    linkageMac = "";
                }
            }


        }

    }

    /**
     * Runs on the UI thread for each step posted by onTouch's thread. 11 and 22 lower and raise
     * tempNum1, 33 and 44 lower and raise tempNum2, each by 10, then the popup text is refreshed.
     * From 40, three 22 messages give 50, 60, 70; the guards stop a value that reaches exactly 0
     * or 100.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 11:
                if (tempNum1 != 0) {
                    tempNum1 = tempNum1 - 10;
                }
                linkage_val1_text.setText(tempNum1 + "%");
                break;
            case 22:
                if (tempNum1 != 100) {
                    tempNum1 = tempNum1 + 10;
                }
                linkage_val1_text.setText(tempNum1 + "%");
                break;
            case 33:
                if (tempNum2 != 0) {
                    tempNum2 = tempNum2 - 10;
                }
                linkage_val2_text.setText(tempNum2 + "%");
                break;
            case 44:
                if (tempNum2 != 100) {
                    tempNum2 = tempNum2 + 10;
                }
                linkage_val2_text.setText(tempNum2 + "%");
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Validates, builds the linkage command and the result Bundle, then closes this screen and the
     * linkage list. A device (linkageMac) and a condition (trigNum) are both required first;
     * either missing shows a toast and returns with the screen still open.
     */
    private void doSave() {
        if (linkageMac == null || "".equals(linkageMac)) {
            Toast.makeText(SceneLinkageHumSetActivity.this, "请先选择环境插件的设备", Toast.LENGTH_LONG).show();
            return;
        }
        if (trigNum == null || "".equals(trigNum)) {
            Toast.makeText(SceneLinkageHumSetActivity.this, "请勾选条件", Toast.LENGTH_LONG).show();
            return;
        }
        // The timeout listener only shows a toast. On the normal path the dialog is dismissed
        // before the result is set, and on the "none" timer path before returning.
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert), "loading", 800, new SuperProgressDialog.OnTimeOutListener() {

            @Override
            public void onTimeOut(SuperProgressDialog dialog) {
                Toast.makeText(SceneLinkageHumSetActivity.this, getResources().getString(R.string.timeout) + "", Toast.LENGTH_LONG).show();
            }

        });

        // Scans the seven day slots. n becomes the day number of the first set slot, with slot 0
        // giving 8 instead of 1, and repeatCmd lists i + 1 for every set slot. With slots 0 and 3
        // set, n = 8 and repeatCmd becomes ",1,4". With none set, n stays 0 and repeatCmd is "0".
        boolean isRepart = false;
        int n = 0;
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
                repeatCmd = repeatCmd + "," + (i + 1);
            }
        }
        if (!isRepart) {
            repeatCmd = "0";
        } else {
            // Drops the leading comma, so ",1,4" becomes "1,4".
            repeatCmd = repeatCmd.substring(1, repeatCmd.length());
        }

        // 获取今日时间
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        // The format gives "yyyy-MM-dd-HH:mm:ss". Splitting on "-" yields four parts, and the last
        // is the clock time, for example "14:05:30".
        String nowDate = fmt.format(new Date());
        String nowTime = nowDate.split("-")[3];
        String ontime = linkage_timer_opentime.getText() + "";
        String offtime = linkage_timer_closetime.getText() + "";
        // Both window strings come from TimerUtil, using the first repeat day n and the repeat
        // flag. The close string is also given the open string, so it is computed relative to it.
        String onTimeStr = TimerUtil.getDateForLinkage(n, ontime, isRepart);
        String offTimeStr = TimerUtil.getDateForLinkageAfter(n, offtime, isRepart, onTimeStr);
        // Plain string comparison of "HH:mm" with "HH:mm:ss" works because both are fixed-width,
        // so it orders by clock time; a field equal to the current minute counts as earlier
        // because it is a prefix. When both times have passed today and open is before close,
        // TimerUtil.getDate builds the strings instead. Example: now 14:05:30, with open 08:00 and
        // close 09:00, takes this branch.
        if (ontime.compareTo(nowTime) < 0 && offtime.compareTo(nowTime) < 0 && ontime.compareTo(offtime) < 0) {
            onTimeStr = TimerUtil.getDate(n, ontime, isRepart);
            offTimeStr = TimerUtil.getDate(n, offtime, isRepart, onTimeStr);
        }
        LinkageTempModel ltm = new LinkageTempModel();
        LinkageUtil lu = new LinkageUtil();
        String linkageChange = "";
        Bundle bundle = new Bundle();
        String linkageDetail = "";
        if (timer_sbt.getChecked()) {
            // An existing timer trigger number is reused when editing. Only a new window asks
            // LinkageUtil for one, and a "none" answer stops the save.
            if ((timerTrigNum == null || "".equals(timerTrigNum))) {
                timerTrigNum = LinkageUtil.getTrigNum(this, 0, false, true, linkageMac);
            }
            if ("none".equals(timerTrigNum)) {
                Toast.makeText(this, "联动触发时间段条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                if (myDialog != null) {
                    myDialog.dismiss();
                }
                return;
            }
            ltm = LinkageUtil.setLinkageTemp(ltm, timerTrigNum, onTimeStr, offTimeStr, repeatCmd, "set");
            // Each piece gets a leading "%". The first one is removed when the command is built,
            // so with the timer on the pieces end up as timer piece, "%", humidity piece.
            linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm, linkageMac, linkagePwd);

            // The summary starts with the window, and the humidity text is appended later.
            // linkageRepeat is in the Bundle only when the timer is on.
            linkageDetail = "时间：" + ontime + "-" + offtime + "　";
            bundle.putString("linkageRepeat", repeatCmd);
        }
        LinkageTempModel ltm1 = new LinkageTempModel();
        // The threshold sent matches the checked option. The trigger number is whatever trigNum
        // holds, set by the popup's OK handler or by initData.
        if (val1_cbo.isChecked()) {
            ltm1 = LinkageUtil.setLinkageTemp(ltm1, trigNum, tempNum1 + "", "none", "none", "set");
        } else {
            ltm1 = LinkageUtil.setLinkageTemp(ltm1, trigNum, tempNum2 + "", "none", "none", "set");
        }
        linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm1, linkageMac, linkagePwd);
        if (!"".equals(linkageChange)) {
            // The assembled command is not sent from here. It is stored in SceneDetailActivity's
            // static linakgeCMD field, wrapped between fixed markers.
            SceneDetailActivity.linakgeCMD = "wan_phone%%%linkageNumForSave%%%" + linkageChange.substring(1) + "%%%linkageSendMSGForSave%%%linkage";

            LogUtil.logMsg(this, "=============" + SceneDetailActivity.linakgeCMD);

            if (myDialog != null) {
                myDialog.dismiss();
            }


            DeviceModel device = DeviceDao.getDeviceByMac(this, linkageMac);

            String linkageTitle = "湿度条件（" + device.getName() + "）";
            if (val1_cbo.isChecked()) {
                linkageDetail = linkageDetail + "湿度：" + "大于" + tempNum1 + "%";
            } else {
                linkageDetail = linkageDetail + "湿度：" + "小于" + tempNum2 + "%";
            }
            bundle.putString("linkageDetail", linkageDetail);
            bundle.putString("linkageTitle", linkageTitle);
            bundle.putString("deviceMac", linkageMac);
            // dotype marks the Bundle as a humidity condition, alongside the device MAC and the
            // texts built above.
            bundle.putString("dotype", "hum");

            Intent intent = new Intent();
            intent.putExtras(bundle);
            this.setResult(RESULT_OK, intent);


            // On success both this screen and the linkage list close, so the user does not return
            // to the list.
            SceneLinkageListActivity.sceneLinkageListActivity.finish();
            this.finish();
        }

    }

    /**
     * Updates a field live while the picker scrolls. The literal open-time label in the picker
     * title selects the open field; any other title selects the close field.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        if ("开启时间".equals(timerset_set_title.getText())) {
            linkage_timer_opentime.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute));
        } else {
            linkage_timer_closetime.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute));
        }
    }

    @Override
    public void onClick(View v) {
        isChanged = true;
        switch (v.getId()) {
            // OK and cancel both only hide the picker. The field already holds the picked time
            // from onTimeChanged, so cancel does not restore the old value.
            case R.id.timerset_set_cancel:
                timepicker_main.setVisibility(View.GONE);
                tpPicker.setVisibility(View.GONE);
                break;
            case R.id.timerset_set_ok:
                timepicker_main.setVisibility(View.GONE);
                tpPicker.setVisibility(View.GONE);
                break;
            // Closing the popup commits nothing: trigNum, isMore and the condition text keep their
            // previous values.
            case R.id.cancel:
            case R.id.cancel_layout:
                if (linkagePop.isShowing()) {
                    linkagePop.dismiss();
                }
                break;
            // Commits the popup choice. When editing and the direction changed, a new trigger
            // number is requested for the new direction. When the direction is unchanged,
            // tringNumTemp stays empty and the current trigNum is kept. With no trigNum yet, one
            // is requested for the checked option. A "none" result shows a limit toast and leaves
            // the popup open.
            case R.id.ok:
            case R.id.ok_layout:
                if (val1_cbo.isChecked() || val2_cbo.isChecked()) {
                    String tringNumTemp = "";
                    if (trigNum != null && !"".equals(trigNum)) {
                        if (isMore && val2_cbo.isChecked()) {
                            tringNumTemp = LinkageUtil.getTrigNum(this, 3, true, false, linkageMac);
                        } else

                        if (!isMore && val1_cbo.isChecked()) {

                            tringNumTemp = LinkageUtil.getTrigNum(this, 3, true, true, linkageMac);
                        } else if ("none".equals(tringNumTemp)) {
                            String trigNum = this.trigNum;
                            Toast.makeText(this, "联动触发湿度条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                            break;
                        }
                        if ("".equals(tringNumTemp)) {
                            tringNumTemp = trigNum;
                        }
                    } else {
                        tringNumTemp = LinkageUtil.getTrigNum(this, 3, true, val1_cbo.isChecked(), linkageMac);
                    }
                    if ("none".equals(tringNumTemp)) {
                        Toast.makeText(this, "联动触发湿度条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                        return;
                    }

                    trigNum = tringNumTemp;
                    // isMore follows the box just committed, so a later change of direction is
                    // detected against it.
                    isMore = val1_cbo.isChecked();
                    DeviceModel model = DeviceDao.getDeviceByMac(this, linkageMac);
                    String device_title = "湿度条件（" + model.getName() + "）";
                    linkage_title.setText(device_title);
                    // The condition text follows the trigger number, with "7" shown as the
                    // greater-than form.
                    if ("7".equals(trigNum)) {
                        linkage_condition.setText("大于" + tempNum1 + "%");
                    } else {
                        linkage_condition.setText("小于" + tempNum2 + "%");
                    }

                    if (linkagePop.isShowing()) {
                        linkagePop.dismiss();
                    }
                } else {
                    Toast.makeText(this, "请勾选条件", Toast.LENGTH_LONG).show();
                }
                break;
            // Opens the picker on the open time. The title is set before setCurrentHour and
            // setCurrentMinute because those calls can fire onTimeChanged, which picks its target
            // field by the title. The field's "HH:mm" is split on ":" to preset the picker.
            case R.id.linkage_timer_opentime:
            case R.id.open_layout:
                tpPicker.setVisibility(View.VISIBLE);
                timepicker_main.setVisibility(View.VISIBLE);
                timerset_set_title.setText(getResources().getString(R.string.timerset_open));
                String opentime = linkage_timer_opentime.getText() + "";
                int hour = Integer.parseInt(opentime.split(":")[0]);
                int minute = Integer.parseInt(opentime.split(":")[1]);
                tpPicker.setCurrentHour(hour);
                tpPicker.setCurrentMinute(minute);


                break;
            case R.id.linkage_timer_closetime:
            case R.id.close_layout:
                tpPicker.setVisibility(View.VISIBLE);
                timepicker_main.setVisibility(View.VISIBLE);
                // Same as the open case but for the close field; setting the title first makes
                // onTimeChanged write to the close field.
                timerset_set_title.setText(getResources().getString(R.string.timerset_close));
                String clsoetime = linkage_timer_closetime.getText() + "";
                int closeHour = Integer.parseInt(clsoetime.split(":")[0]);
                int closeMinute = Integer.parseInt(clsoetime.split(":")[1]);
                tpPicker.setCurrentHour(closeHour);
                tpPicker.setCurrentMinute(closeMinute);
                break;

            // Each day button toggles its slot in dayFlag together with its background.
            // timer_repeat_date_7 owns slot 0 and the others own slots 1 to 6.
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
            // The two boxes act as a radio pair: checking one unchecks the other. The committed
            // choice only changes on OK.
            case R.id.val1_cbo:
                val1_cbo.setChecked(true);
                val2_cbo.setChecked(false);
                break;
            case R.id.val2_cbo:
                val2_cbo.setChecked(true);
                val1_cbo.setChecked(false);
                break;
            // Builds the device chooser from shortcut devices. Entries with no DeviceModel or with
            // isAuth "n" are skipped, and kept entries land at their original index. The array is
            // then compacted so names and indexes line up. Example: three shortcuts where the
            // second is skipped give [A, null, C], compacted to [A, C].
            case R.id.linkage_body_layout:
                List<ShortCutModel> plugs = ShortcutDao.getShortDeviceList(this, 1, "tp_");
                if (plugs != null && plugs.size() > 0) {
                    String[] deviceName = new String[plugs.size()];
                    devices = new ShortCutModel[plugs.size()];
                    for (int i = 0; i < plugs.size(); i++) {
                        String mac = plugs.get(i).getDeviceMac();
                        DeviceModel dm = DeviceDao.getDeviceByMac(this, mac);
                        if (dm == null || "n".equals(dm.getIsAuth())) {
                            continue;
                        }
                        ShortCutModel device = ShortcutDao.getDeviceShortcut(this, mac);
                        if (device != null) {

                            devices[i] = device;
                            deviceName[i] = device.getTitle();
                        }
                    }
                    List<ShortCutModel> strs = new ArrayList<ShortCutModel>();
                    for (int i = 0; i < devices.length; i++) {
                        if (devices[i] != null)
                            strs.add(devices[i]);
                    }

                    devices = strs.toArray(new ShortCutModel[strs.size()]);
                    deviceName = new String[devices.length];
                    for (int i = 0; i < devices.length; i++) {
                        deviceName[i] = devices[i].getTitle();
                    }
                    // When every shortcut was skipped, a notice dialog is shown and the chooser
                    // does not open.
                    if (devices == null || devices.length < 1) {
                        DialogInterface.OnClickListener doOK = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //用户点了确定按钮后调用
                            }
                        };
                        DialogInterface.OnClickListener doBuy = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        };
                        AlertUtil.showDialog(SceneLinkageHumSetActivity.this, "提示", "主界面未发现此设备。请查看或购买。", "好的", "购买", doOK, doBuy);
                        return;
                    }
                    ChoiceOnClickListener chooseListener = new ChoiceOnClickListener();
                    // Confirming a device fills in the popup labels and both current thresholds,
                    // and the chosen device's MAC and password become the linkage's. The popup
                    // then opens centred. linkageMac is set even if the popup is later cancelled.
                    DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            linkage_pop_title.setText("湿度执行条件");
                            linkage_val1_title.setText("湿度大于");
                            linkage_val2_title.setText("湿度小于");
                            linkage_delete_title.setText("删除湿度设置");
                            linkage_val1_text.setText(tempNum1 + "%");
                            linkage_val2_text.setText(tempNum2 + "%");
                            linkageMac = devices[chooseListener.getWhich()].getDeviceMac();
                            linkagePwd = DataUtil.getDevicePWD(SceneLinkageHumSetActivity.this, linkageMac);
                            linkagePop.showAtLocation(timerset_mainbg, Gravity.CENTER, 0, 0);
                        }
                    };
                    LinkageUtil.getBuilder(this, "选择设备", deviceName, btnListener, chooseListener);

                } else {
                    // With no shortcut devices at all, the same notice appears, and its second
                    // button opens a web page.
                    DialogInterface.OnClickListener doOK = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //用户点了确定按钮后调用
                        }
                    };
                    DialogInterface.OnClickListener doBuy = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            String url = "http://www.vendor.example/article-app.html";
                            DataUtil.openWeb(SceneLinkageHumSetActivity.this, url);
                        }
                    };
                    AlertUtil.showDialog(this, "提示", "主界面未发现此设备。请查看或购买。", "好的", "购买", doOK, doBuy);

                }
                break;
        }
    }

    @Override
    public void initHongMiHeader() {
        // Sets up the alternative header. Its title and back button give the same save prompt as
        // the common header, and its right button saves through doSave.
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(
                R.string.delay_add_name_title));
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (isChanged) {
                    DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doSave();
                        }
                    };
                    DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageHumSetActivity.this, "提示", "是否保存本次操作", "保存", "不保存", save, notSave);
                } else {
                    finish();
                }
            }
        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);

        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Only the release runs the prompt, and returning true consumes every event.
                if (arg1.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (isChanged) {
                    DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doSave();
                        }
                    };
                    DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    AlertUtil.showDialog(SceneLinkageHumSetActivity.this, "提示", "是否保存本次操作", "保存", "不保存", save, notSave);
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

    /**
     * Both overrides have empty bodies, so this screen reacts neither to received intents nor to
     * connection events.
     */
    @Override
    public void doReceive(Intent arg0) {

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

    //初始化日期选择
    private void initRepeat(String repartDate) {
        // Matches the repeat text against the localized day names. The every-day string sets all
        // seven slots, and a day name contained in the text sets that slot. The one-time string
        // clears slot 1, and the other slots are cleared unless their name is contained. Slot 0
        // again belongs to timer_repeat_date_7.
        if (getResources().getString(R.string.timer_repeat_date_onetime).equals(repartDate)) {
            timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[1] = false;
        } else if (repartDate.contains((getResources().getString(R.string.timer_repeat_date_1)))
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[1] = true;
        } else {
            timer_repeat_date_1.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[1] = false;
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_2))
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[2] = true;
        } else {
            timer_repeat_date_2.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[2] = false;
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_3))
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[3] = true;
        } else {
            timer_repeat_date_3.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[3] = false;
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_4))
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[4] = true;
        } else {
            timer_repeat_date_4.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[4] = false;
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_5))
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[5] = true;
        } else {
            timer_repeat_date_5.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[5] = false;
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_6))
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[6] = true;
        } else {
            timer_repeat_date_6.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[6] = false;
        }
        if (repartDate.contains(getResources().getString(R.string.timer_repeat_date_7))
                || getResources().getString(R.string.timer_repeat_date_everyday).equals(repartDate)) {
            timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg_pressed);
            dayFlag[0] = true;
        } else {
            timer_repeat_date_7.setBackgroundResource(R.drawable.timer_repart_bg);
            dayFlag[0] = false;
        }
    }

    /**
     * Builds the threshold popup once and reuses it. It fills the screen, and a non-null
     * background with outside touch and focus lets touches outside or the back key dismiss it. The
     * check boxes and the OK and cancel views route clicks to onClick, while the +/- buttons route
     * touches to onTouch for hold-to-repeat.
     */
    private void initPop() {
        View view = LayoutInflater.from(this).inflate(R.layout.linkage_pop, null);
        linkagePop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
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
        linkage_cancel_layout = (RelativeLayout) view.findViewById(R.id.cancel_layout);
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

    /**
     * On press, a background thread posts one step immediately and keeps posting while the button
     * is held, for at most 99 steps. The sleep shrinks through 400, 300, 200, 100 and 0 ms; after
     * that each round drops below zero and is reset to 50 ms. Release or cancel clears
     * isTouchDown, and a newer press changes touchToken; either ends the loop.
     */
    @Override
    public boolean onTouch(final View v, MotionEvent me) {
        int action = me.getAction();
        final int viewId = v.getId();
        if (action == MotionEvent.ACTION_DOWN) {
            isTouchDown = true;
            final int token = ++touchToken;
            accelerationVal = 500;
            // Keep stepping the value while the button is held, speeding up each round
            new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i < 99; i++) {
                        if (isTouchDown && token == touchToken) {
                            accelerationVal = accelerationVal - 100;
                            if (accelerationVal < 0) {
                                accelerationVal = 50;
                            }

                            Message msg = Message.obtain();
                            // Each message code tells handleMessage which threshold to change and
                            // in which direction, since the UI must not be touched from this
                            // thread.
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
                        } else {
                            return;
                        }
                    }
                }
            }.start();
            // Returning true on press keeps the gesture with this listener, so the later release
            // or cancel reaches this method and stops the thread.
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isTouchDown = false;
        }
        return false;
    }

    /**
     * Back is consumed on both press and release, so the default finish never runs. Only the press
     * shows the save prompt or finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_DOWN)//是否是按下的事件，防止重复
            {
                if (isChanged) {
                    DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doSave();
                        }
                    };
                    DialogInterface.OnClickListener notSave = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    AlertUtil.showDialog(this, "提示", "是否保存本次操作", "保存", "不保存", save, notSave);
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }
}
