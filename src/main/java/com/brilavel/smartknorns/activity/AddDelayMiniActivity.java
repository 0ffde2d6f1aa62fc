/*
 * Lets the user set a delay timer for the device named by the "mac" extra: one row delays
 * switching it on, the other switching it off, and the two rows can be swapped so the off delay
 * comes first. initData loads minute values from the launching intent into the row labels, and the
 * TimePicker writes edits straight back into those labels. doSave parses the labels into an
 * "alarm#..." command and sends it through a Smart2Thread. Device replies arrive through
 * receiveMsg, doReceive or XmppConnectionEvent. All of them funnel into doReceviMsg and through
 * handler to handleMessage, which returns the settings to the caller and finishes. The label text
 * is the only stored copy of the delays, so gettime, onClick and onTimeChanged all depend on its
 * "H小时M分钟" / "M分钟" format.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.DateUtil;
import com.brilavel.smartknorns.commonutil.MiniUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SuperProgressDialog.OnTimeOutListener;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.component.SwitchButton.OnChangedListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import org.apache.mina.core.session.IoSession;

public class AddDelayMiniActivity extends RootActivity implements OnChangedListener, OnTimeChangedListener, OnClickListener, Callback, MinaListener, MinaResponseTimeOutListener {
    private TimePicker timePicker;
    private TextView delay_open_time, delay_close_time, timerset_set_title, timerset_set_ok, timerset_set_cancel, delay_mini_opentxt, delay_mini_closetxt, delay_mini_after_opentxt, delay_mini_after_closetxt, delay_mini_repeat;
    private SwitchButton open_timer_switch, close_timer_switch;
    private ImageView mini_delay_change;
    private RelativeLayout mini_layout, delay_open_layout, delay_close_layout, timepicker_main;
    /**
     * Repeat flags, 25 entries when created here. getCmd sends only the index of the first true
     * entry.
     */
    private boolean[] isCheck;
    /**
     * Row orientation. When true, the first row (delay_open_*) holds the turn-on delay and the
     * second row the turn-off delay. When false, the rows' contents and switches are swapped.
     */
    private boolean isOpenUp;
    /**
     * The two *_value strings are delays in whole minutes; initData multiplies them by 60*1000
     * before formatting.
     */
    private String mac, pwd, delay_open_time_value, delay_close_time_value;
    private SuperProgressDialog myDialog;
    private MinaHandler minaHandler;
    private Handler handler;
    /**
     * Command body from the last save attempt; handleMessage hands it back to the caller.
     */
    private String miniDelayStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_delay_mini);
        initView();
        initData();
        // handler is created after initData. It is first used in doSave or doReceviMsg, which can
        // only run after onCreate returns.
        minaHandler = new MinaHandler(this, this);
        handler = new Handler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Starts the analytics session; any exception here is printed and ignored so that
            // resuming is not interrupted.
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

    private void initView() {
        initCommonHeader();
        commonheadertitle.setText(getResources().getString(R.string.delay_add_name_title));
        // Clears the header button background so it shows only the "save" text.
        commonheaderrightbtn.setBackgroundResource(0);
        commonheaderrightbtn.setText(getResources().getString(R.string.save));
        commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
        commonheaderrightbtn.setOnClickListener(this);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(this);

        mini_delay_change = (ImageView) findViewById(R.id.mini_delay_change);
        delay_mini_opentxt = (TextView) findViewById(R.id.delay_mini_opentxt);
        delay_mini_closetxt = (TextView) findViewById(R.id.delay_mini_closetxt);
        delay_mini_after_opentxt = (TextView) findViewById(R.id.delay_mini_after_opentxt);
        delay_mini_after_closetxt = (TextView) findViewById(R.id.delay_mini_after_closetxt);
        mini_layout = (RelativeLayout) findViewById(R.id.mini_layout);
        delay_open_layout = (RelativeLayout) findViewById(R.id.delay_open_layout);
        delay_close_layout = (RelativeLayout) findViewById(R.id.delay_close_layout);
        timepicker_main = (RelativeLayout) findViewById(R.id.timepicker_main);
        timePicker = (TimePicker) findViewById(R.id.tpPicker);
        // In 24-hour mode the picker hour 0–23 maps directly onto the hours part of a delay.
        timePicker.setIs24HourView(true);

        timerset_set_cancel = (TextView) findViewById(R.id.timerset_set_cancel);
        timerset_set_title = (TextView) findViewById(R.id.timerset_set_title);
        timerset_set_ok = (TextView) findViewById(R.id.timerset_set_ok);
        delay_open_time = (TextView) findViewById(R.id.delay_open_time);
        delay_close_time = (TextView) findViewById(R.id.delay_close_time);
        delay_mini_repeat = (TextView) findViewById(R.id.delay_repeat);
        open_timer_switch = (SwitchButton) findViewById(R.id.open_timer_switch);
        // Both switches start checked; initData then sets them from the intent extras.
        open_timer_switch.setChecked(true);
        open_timer_switch.setOnChangedListener(this);
        close_timer_switch = (SwitchButton) findViewById(R.id.close_timer_switch);
        close_timer_switch.setChecked(true);
        close_timer_switch.setOnChangedListener(this);
        mini_layout.setOnClickListener(this);
        delay_open_layout.setOnClickListener(this);
        delay_close_layout.setOnClickListener(this);
        timePicker.setOnTimeChangedListener(this);
        delay_open_time.setOnClickListener(this);
        delay_close_time.setOnClickListener(this);
        timerset_set_ok.setOnClickListener(this);
        timerset_set_cancel.setOnClickListener(this);
        mini_delay_change.setOnClickListener(this);
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        // getExtras() is dereferenced directly, so the launching intent must carry extras,
        // including numeric "delay_open_time_value" and "delay_close_time_value" strings for the
        // parseLong calls below.
        mac = bundle.getString("mac");
        pwd = bundle.getString("pwd");
        delay_open_time_value = bundle.getString("delay_open_time_value");
        delay_close_time_value = bundle.getString("delay_close_time_value");
        isOpenUp = bundle.getBoolean("isOpenUp");
        isCheck = bundle.getBooleanArray("delay_repeat_value");

        // With no repeat flags passed in, every flag is false, so getCmd sends repeat "0".
        if (isCheck == null) {
            isCheck = new boolean[25];
            for (int i = 0; i < isCheck.length; i++) {
                isCheck[i] = false;
            }
        }

        boolean openState = bundle.getBoolean("openState");
        boolean closeState = bundle.getBoolean("closeState");
        boolean update = bundle.getBoolean("update");

        // When both delays are stored and this is an update, the later delay is stored relative to
        // the start of the timer. It is converted here to a gap after the first delay, which
        // reverses the summing done in getCmd. Example: on at 30, off at 90, isOpenUp true gives
        // an off row value of "60".
        if (openState && closeState && update) {
            if (isOpenUp) {
                int opentime = Integer.parseInt(delay_open_time_value);
                int closetime = Integer.parseInt(delay_close_time_value);
                delay_close_time_value = "" + (closetime - opentime);
            } else {
                int opentime = Integer.parseInt(delay_close_time_value);
                int closetime = Integer.parseInt(delay_open_time_value);
                delay_open_time_value = "" + (closetime - opentime);
            }
        }

        if (openState) {
            open_timer_switch.setChecked(true);
        } else {
            // A disabled row forces the on-first orientation, whatever the "isOpenUp" extra said.
            isOpenUp = true;
            open_timer_switch.setChecked(false);
        }
        if (closeState) {
            close_timer_switch.setChecked(true);
        } else {
            isOpenUp = true;
            close_timer_switch.setChecked(false);
        }
        // Both rows are first filled in on-first order; the block below swaps them when isOpenUp
        // is false.
        delay_open_time.setText(MiniUtil.getTimeStr(Long.parseLong(delay_open_time_value) * 60 * 1000, false));
        delay_close_time.setText(MiniUtil.getTimeStr(Long.parseLong(delay_close_time_value) * 60 * 1000, false));
        String openTimeTemp = "" + delay_open_time.getText();
        String closeTimeTemp = "" + delay_close_time.getText();
        boolean openEnTemp = open_timer_switch.getChecked();
        boolean closeEnTemp = close_timer_switch.getChecked();
        // The swap copies the snapshot taken above, so each row takes the other's text and switch
        // state together.
        if (!isOpenUp) {
            delay_mini_opentxt.setText("关闭");
            delay_mini_closetxt.setText("开启");
            delay_mini_after_opentxt.setText("后关闭");
            delay_open_time.setText(closeTimeTemp);
            open_timer_switch.setChecked(closeEnTemp);
            delay_mini_after_closetxt.setText("后开启");
            delay_close_time.setText(openTimeTemp);
            close_timer_switch.setChecked(openEnTemp);
        } else {
            delay_mini_opentxt.setText("开启");
            delay_mini_closetxt.setText("关闭");
            delay_mini_after_opentxt.setText("后开启");
            delay_open_time.setText(openTimeTemp);
            open_timer_switch.setChecked(openEnTemp);
            delay_mini_after_closetxt.setText("后关闭");
            delay_close_time.setText(closeTimeTemp);
            close_timer_switch.setChecked(closeEnTemp);
        }

        // Shows the repeat summary that MiniUtil builds from the flags.
        setRepeatText(isCheck);
    }

    private void doSave() {
        // Refuses to save when both rows read "0分钟". A row only edited through the picker never
        // holds that value, because onTimeChanged bumps zero to one minute.
        if ("0分钟".equals("" + delay_open_time.getText()) && "0分钟".equals("" + delay_close_time.getText())) {
            Toast.makeText(AddDelayMiniActivity.this, getResources().getString(R.string.delay_null), Toast.LENGTH_LONG).show();
        } else {
            String mainCmd = getCmd();
            miniDelayStr = mainCmd;
            if ("fail".equals(mainCmd)) {
                Toast.makeText(AddDelayMiniActivity.this, getResources().getString(R.string.delay_fail), Toast.LENGTH_LONG).show();
            } else {
                // The progress dialog closes after 12000 ms with a timeout toast unless
                // handleMessage or doWhenTimeOut dismisses it first.
                myDialog = ShowDialogUtil.showSuperProgressDiaglog(this,
                        getResources().getString(R.string.waiting),
                        getResources().getString(R.string.saving), 12000, new OnTimeOutListener() {

                            @Override
                            public void onTimeOut(SuperProgressDialog dialog) {
                                Toast.makeText(AddDelayMiniActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                            }
                        });
                String userJID = mac + "@xmpp-server.example";
                String phoneMac = NetUtil.getMacAddress(this);
                // Normalises the phone's MAC to lower case with dashes before it is embedded in
                // the command.
                phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
                // mainCmd already ends in "#", so the final text reads "wan_phone%<phone
                // mac>%<pwd>%alarm#...#set#relay%timer".
                String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%" + mainCmd + "set#relay%timer";
                DeviceModel model = DeviceDao.getDeviceByMac(this, mac);
                // The thread gets both handler and minaHandler, and the reply comes back through
                // the callbacks below. doReceviMsg only acts on a reply containing "tack" and
                // "set".
                Smart2Thread s2t = new Smart2Thread(cmd, userJID, this, phoneMac, handler, model, "", minaHandler);
                s2t.start();
            }
        }
    }

    /**
     * Builds "alarm#1023#y#<on minutes>#<on y/n>#<off minutes>#<off y/n>#<repeat>,<now>#". Here
     * now is the current time formatted as yyyy-MM-dd-HH:mm:ss.
     */
    private String getCmd() {
        String back_str = "";
        String nowDate = DateUtil.getNowDate("yyyy-MM-dd-HH:mm:ss");
        String open_en = "n", close_en = "n";
        String repeatStr = "0";
        // Only the first checked index counts. Index 1 is sent as "9999", any other index as
        // itself, and no check as "0". Example: flags true at 3 and 5 give "3". A check at index 0
        // also gives "0".
        for (int i = 0; i < isCheck.length; i++) {
            if (isCheck[i]) {
                if (i == 1) {
                    repeatStr = 9999 + "";
                } else {
                    repeatStr = i + "";
                }
                break;
            }
        }
        String openPYL = "";
        String closePYL = "";
        if (isOpenUp) {
            if (open_timer_switch.getChecked()) {
                open_en = "y";
            }
            if (close_timer_switch.getChecked()) {
                close_en = "y";
            }
            // With both parts enabled, the off delay is sent as a total from now. Example: rows
            // "30分钟" and "1小时0分钟" give open 30 and close 30 + 60 = 90.
            if ("y".equals(open_en) && "y".equals(close_en)) {
                openPYL = gettime("" + delay_open_time.getText());
                closePYL = gettime("" + delay_close_time.getText());
                long openPYLLong = Long.parseLong(openPYL);
                long closePYLLong = openPYLLong + Long.parseLong(closePYL);
                closePYL = closePYLLong + "";
            } else {
                openPYL = gettime("" + delay_open_time.getText());
                closePYL = gettime("" + delay_close_time.getText());
            }
        } else {
            // In the swapped layout the first row is the off delay, so the switches map to the
            // opposite flags.
            if (open_timer_switch.getChecked()) {
                close_en = "y";
            }
            if (close_timer_switch.getChecked()) {
                open_en = "y";
            }
            // Here off comes first, so the on delay becomes the sum. Example: off row "10分钟" and
            // on row "20分钟" give close 10 and open 30.
            if ("y".equals(open_en) && "y".equals(close_en)) {
                closePYL = gettime("" + delay_open_time.getText());
                openPYL = gettime("" + delay_close_time.getText());
                long closePYLLong = Long.parseLong(closePYL);
                long openPYLLong = closePYLLong + Long.parseLong(openPYL);
                openPYL = openPYLLong + "";
            } else {
                closePYL = gettime("" + delay_open_time.getText());
                openPYL = gettime("" + delay_close_time.getText());
            }
        }

        back_str = "alarm" + "#" + "1023" + "#" + "y" + "#" + openPYL + "#" + open_en + "#"
                + closePYL + "#" + close_en + "#" + repeatStr + "," + nowDate + "#";
        return back_str;
    }

    /**
     * Turns a row label into whole minutes as a string. Example: "1小时5分钟" splits into "1" and
     * "5分钟" and gives 1*60 + 5 = "65", while "45分钟" gives "45". A label in any other format throws
     * NumberFormatException.
     */
    private String gettime(String time) {
        String[] PYLs = time.split("小时");
        String PYL = "";
        if (PYLs.length == 1) {
            PYL = PYLs[0].split("分钟")[0];
        } else {
            PYL = (Integer.parseInt(PYLs[0]) * 60 + Integer.parseInt(PYLs[1].split("分钟")[0])) + "";
        }
        return PYL;
    }

    /**
     * Timeout from the network session: closes the save dialog if one was shown and tells the
     * user.
     */
    @Override
    public void doWhenTimeOut(IoSession session) {
        if (myDialog != null)
            myDialog.dismiss();
        Toast.makeText(AddDelayMiniActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();

    }

    @Override
    public void receiveMsg(Object message) {
        // String.valueOf-style concatenation, so a null message becomes "null" and is simply
        // ignored by doReceviMsg.
        String msg = "" + message;
        doReceviMsg(msg);
    }

    /**
     * Runs on the thread that created handler in onCreate, the main thread, so the UI work here is
     * done there whichever thread called doReceviMsg.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.arg1;
        // arg1 111 is set only by doReceviMsg for a successful reply; any other message is
        // ignored.
        switch (what) {
            case 111:
                if (myDialog != null) {
                    myDialog.dismiss();
                }
                Bundle bundle = new Bundle();
                bundle.putBooleanArray("isCheck", isCheck);
                // Undoes the row swap so the caller always gets openTime and openState for the
                // turn-on part and closeTime and closeState for the turn-off part, whatever
                // isOpenUp is.
                bundle.putString("openTime", "" + (isOpenUp ? delay_open_time : delay_close_time).getText());
                bundle.putString("closeTime", "" + (isOpenUp ? delay_close_time : delay_open_time).getText());
                bundle.putString("miniDelayStr", miniDelayStr);
                bundle.putBoolean("openState", (isOpenUp ? open_timer_switch : close_timer_switch).getChecked());
                bundle.putBoolean("closeState", (isOpenUp ? close_timer_switch : open_timer_switch).getChecked());
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
        // Returning false lets the Handler fall back to its own handleMessage as well.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mini_delay_change:
                // The 500 ms dialog only covers the swap visually; its timeout does nothing.
                myDialog = ShowDialogUtil.showSuperProgressDiaglog(this,
                        getResources().getString(R.string.waiting),
                        "切换中...", 500, new OnTimeOutListener() {

                            @Override
                            public void onTimeOut(SuperProgressDialog dialog) {
                            }
                        });
                // initUI decides which way to swap from the current isOpenUp, so it must run
                // before the flag is flipped.
                initUI();
                isOpenUp = isOpenUp ? false : true;
                break;
            case R.id.delay_open_layout:
            case R.id.delay_open_time:
                timePicker.setVisibility(View.VISIBLE);
                timepicker_main.setVisibility(View.VISIBLE);
                // The title follows the row's own label. "后关闭" means this row is the turn-off
                // delay.
                if ("后关闭".equals("" + delay_mini_after_opentxt.getText())) {
                    timerset_set_title.setText(getResources().getString(R.string.timerset_close));
                } else {
                    timerset_set_title.setText(getResources().getString(R.string.timerset_open));
                }
                int hour = 0;
                int minute = 0;
                // Loads the row's current value into the picker. Setting it may fire
                // onTimeChanged, which writes the same value back.
                String[] times = ("" + delay_open_time.getText()).split("小时");
                if (times.length == 1) {
                    minute = Integer.parseInt(times[0].split("分钟")[0]);
                } else {
                    hour = Integer.parseInt(times[0]);
                    minute = Integer.parseInt(times[1].split("分钟")[0]);
                }
                // setCurrentHour and setCurrentMinute take Integer, so the ints are autoboxed.
                timePicker.setCurrentHour(hour);
                timePicker.setCurrentMinute(minute);
                break;
            case R.id.delay_close_layout:
            case R.id.delay_close_time:
                timePicker.setVisibility(View.VISIBLE);
                timepicker_main.setVisibility(View.VISIBLE);
                if ("后关闭".equals("" + delay_mini_after_closetxt.getText())) {
                    timerset_set_title.setText(getResources().getString(R.string.timerset_close));
                } else {
                    timerset_set_title.setText(getResources().getString(R.string.timerset_open));
                }
                hour = 0;
                minute = 0;
                times = ("" + delay_close_time.getText()).split("小时");
                if (times.length == 1) {
                    minute = Integer.parseInt(times[0].split("分钟")[0]);
                } else {
                    hour = Integer.parseInt(times[0]);
                    minute = Integer.parseInt(times[1].split("分钟")[0]);
                }
                timePicker.setCurrentHour(hour);
                timePicker.setCurrentMinute(minute);
                break;
            case R.id.mini_layout:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBooleanArray("isCheck", isCheck);
                intent.setClass(this, AddDelayMiniRepeatActivity.class);
                intent.putExtras(bundle);
                // Request code 1 is the one onActivityResult checks for the returned repeat flags.
                startActivityForResult(intent, 1);
                break;
            case R.id.timerset_set_cancel:
                // onTimeChanged has already written each picker change into the row, so cancel and
                // OK both only hide the picker and leave the row as edited.
                timepicker_main.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                break;
            case R.id.timerset_set_ok:
                timepicker_main.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                break;
            case R.id.commonheaderrightbtn:
                doSave();
                break;
            case R.id.commonheaderleftbtn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Swaps the two rows' texts and switch states and relabels them for the orientation opposite
     * to the current isOpenUp. The caller flips the flag afterwards. Two calls in a row restore
     * the original layout.
     */
    private void initUI() {
        if (isOpenUp) {
            String openTimeTemp = "" + delay_open_time.getText();
            String closeTimeTemp = "" + delay_close_time.getText();
            boolean openEnTemp = open_timer_switch.getChecked();
            boolean closeEnTemp = close_timer_switch.getChecked();
            delay_mini_opentxt.setText("关闭");
            delay_mini_closetxt.setText("开启");
            delay_mini_after_opentxt.setText("后关闭");
            delay_open_time.setText(closeTimeTemp);
            open_timer_switch.setChecked(closeEnTemp);
            delay_mini_after_closetxt.setText("后开启");
            delay_close_time.setText(openTimeTemp);
            close_timer_switch.setChecked(openEnTemp);
        } else {
            String openTimeTemp = "" + delay_close_time.getText();
            String closeTimeTemp = "" + delay_open_time.getText();
            boolean openEnTemp = close_timer_switch.getChecked();
            boolean closeEnTemp = open_timer_switch.getChecked();
            delay_mini_opentxt.setText("开启");
            delay_mini_closetxt.setText("关闭");
            delay_mini_after_opentxt.setText("后开启");
            delay_open_time.setText(openTimeTemp);
            open_timer_switch.setChecked(openEnTemp);
            delay_mini_after_closetxt.setText("后关闭");
            delay_close_time.setText(closeTimeTemp);
            close_timer_switch.setChecked(closeEnTemp);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the repeat screen's result is handled. Any other request or a cancelled result
        // keeps the current flags.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            Bundle bundle = data.getExtras();
            isCheck = bundle.getBooleanArray("isCheck");
            setRepeatText(isCheck);
        }
    }

    private void setRepeatText(boolean[] isChecks) {
        delay_mini_repeat.setText(MiniUtil.getMiniRepeat(isChecks));
    }


    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(R.string.delay_add_name_title));
        hongmi_header_title.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        hongmi_header_back.setOnTouchListener(new OnTouchListener() {

            // Returning true consumes the event, and finish() runs on the first touch event,
            // before any release.
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                finish();
                return true;
            }
        });

        ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
        hongmi_header_rightbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                doSave();

            }
        });
    }

    @Override
    public void doReceive(Intent intent) {
        // Broadcast path: the reply text is read from the "msgBody" extra.
        String bsgMsg = intent.getStringExtra("msgBody");
        doReceviMsg(bsgMsg);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if ("后关闭".equals("" + delay_mini_after_closetxt.getText())) {
            if ("开启时间".equals(timerset_set_title.getText())) {
                // Format kept in step with gettime: a zero hour gives "M分钟", otherwise "H小时M分钟".
                // Example: 1:05 gives "1小时5分钟".
                if (hourOfDay == 0) {
                    delay_open_time.setText(minute + "分钟");
                } else {
                    delay_open_time.setText(hourOfDay + "小时" + minute + "分钟");
                }
                // Zero is not allowed. 0:00 becomes "1分钟", and the picker is moved to minute 1 to
                // match. That call re-enters this method with 0:01 and writes the same text.
                if ("0分钟".equals("" + delay_open_time.getText())) {
                    delay_open_time.setText("1分钟");
                    timePicker.setCurrentMinute(1);
                }
            } else {
                if (hourOfDay == 0) {
                    delay_close_time.setText(minute + "分钟");
                } else {
                    delay_close_time.setText(hourOfDay + "小时" + minute + "分钟");
                }
                if ("0分钟".equals("" + delay_close_time.getText())) {
                    delay_close_time.setText("1分钟");
                    timePicker.setCurrentMinute(1);
                }
            }
        } else {
            if ("开启时间".equals(timerset_set_title.getText())) {
                if (hourOfDay == 0) {
                    delay_close_time.setText(minute + "分钟");
                } else {
                    delay_close_time.setText(hourOfDay + "小时" + minute + "分钟");
                }
                if ("0分钟".equals("" + delay_close_time.getText())) {
                    delay_close_time.setText("1分钟");
                    timePicker.setCurrentMinute(1);
                }
            } else {
                if (hourOfDay == 0) {
                    delay_open_time.setText(minute + "分钟");
                } else {
                    delay_open_time.setText(hourOfDay + "小时" + minute + "分钟");
                }
                if ("0分钟".equals("" + delay_open_time.getText())) {
                    delay_open_time.setText("1分钟");
                    timePicker.setCurrentMinute(1);
                }
            }
        }
    }

    @Override
    public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
        switch (wiperSwitch.getId()) {
            case R.id.open_timer_switch:
                if (checkState) {
                    timePicker.setVisibility(View.VISIBLE);
                    timepicker_main.setVisibility(View.VISIBLE);
                    // Same title rule as onClick: the row's "后关闭" label selects the turn-off
                    // title.
                    if ("后关闭".equals("" + delay_mini_after_opentxt.getText())) {
                        timerset_set_title.setText(getResources().getString(R.string.timerset_close));
                    } else {
                        timerset_set_title.setText(getResources().getString(R.string.timerset_open));
                    }
                } else {
                    timepicker_main.setVisibility(View.GONE);
                    timePicker.setVisibility(View.GONE);
                }
                break;
            case R.id.close_timer_switch:
                if (checkState) {
                    timePicker.setVisibility(View.VISIBLE);
                    timepicker_main.setVisibility(View.VISIBLE);
                    if ("后关闭".equals("" + delay_mini_after_closetxt.getText())) {
                        timerset_set_title.setText(getResources().getString(R.string.timerset_close));
                    } else {
                        timerset_set_title.setText(getResources().getString(R.string.timerset_open));
                    }
                } else {
                    timepicker_main.setVisibility(View.GONE);
                    timePicker.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void doReceviMsg(String bsgMsg) {
        Message message = Message.obtain();
        // Only replies containing both "tack" and "set" count as a successful save. Any other text
        // is dropped, and the dialog then stays until its own timeout.
        if (bsgMsg.contains("tack") && bsgMsg.contains("set")) {
            message.arg1 = 111;
            message.obj = bsgMsg;
            handler.sendMessage(message);
        }
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
        // Chat-connection path; the event's msg text goes through the same filter as the other
        // reply paths.
        String body = event.msg;
        doReceviMsg(body);
    }
}
