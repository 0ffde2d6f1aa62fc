/*
 * Shows a smart plug's monthly energy use and its daily power line, and keeps a ring updated with
 * the current power. onCreate reads mac and pwd from the Intent and sends the energy and day-power
 * queries through Smart2Thread threads. Replies can arrive through doReceive, XmppConnectionEvent
 * or receiveMsg, and all three pass the text to doReceviMsg. doReceviMsg sorts each reply by its
 * suffix, caches it and posts Messages to handler, so handleMessage does the label updates on the
 * main thread. A Timer posts what 323 every ten seconds, which sends a fresh current-power check;
 * power_msg, electrict_msg, nowPower, nowElectrictUse and time are shared by these paths and by
 * drawLinThread.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.HorizontalListViewAdapter;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.HMTitleUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.PhoneInfoUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.HorizontalListView;
import com.brilavel.smartknorns.component.PowerLineView;
import com.brilavel.smartknorns.component.RoundProgressView;
import com.brilavel.smartknorns.component.SuperPowerBarChart;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * Handler.Callback lets handleMessage serve as the callback of handler. MinaListener and
 * MinaResponseTimeOutListener deliver socket replies to receiveMsg and timeouts to doWhenTimeOut.
 */
public class ElectricityChartActivity extends RootActivity implements View.OnClickListener, Handler.Callback, MinaListener, MinaResponseTimeOutListener {

    /** Polls from onCreate until onDestroy: a cancelled Timer cannot schedule again. */
    private final Timer timer = new Timer();
    /**
     * Only posts message 323; the query itself is built and started in handleMessage.
     */
    private TimerTask task;
    /**
     * Built in onCreate with this activity as its callback, so it runs handleMessage on the main
     * thread's looper. Messages: what 323 is a poll, what 1 is a current-power reply or a finished
     * line draw, what 22 is a day-power reply, and arg1 1 is a month-usage update.
     */
    private Handler handler;
    private RelativeLayout electrict_layout, power_layout;

    private Button year_tab, day_tab;
    /**
     * mac and pwd come from the Intent extras and go into every command string. power_msg and
     * electrict_msg keep the last power_ack and energy_ack replies, so the tabs can redraw without
     * a new request.
     */
    private String mac, pwd, power_msg, electrict_msg;

    private PowerLineView power_line;
    private SuperPowerBarChart electrict_chat;
    private HorizontalListView electrict_power_list;
    private TextView currenttemp, now_month, power_min, power_max;
    private RoundProgressView now_power;
    // nowPower reads "0" until the first power reply, as the day line may be drawn before it.
    private String time, nowPower = "0", nowElectrictUse;

    private HorizontalScrollView mainview, power_mainview;

    /**
     * The ring animation only runs while this is true.
     */
    private boolean isDrawOK = true;
    private TextView power_clean;

    /**
     * Replaced each time a dialog is shown, so a dismiss only reaches the newest dialog.
     */
    private SuperProgressDialog myDialog;

    private MinaHandler minaHandler;
    /**
     * Set from the result of HMTitleUtil.setTitle in initHongMiHeader; when true, each tab click
     * sets the title again.
     */
    private boolean isHM = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.energy_count);

        handler = new Handler(this);
        // Created before initDate runs, because the query threads started there get this handler.
        minaHandler = new MinaHandler(this, this);

        // This ten-second dialog covers the first load; handleMessage dismisses it on the first
        // what 1 message.
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(ElectricityChartActivity.this, getResources().getString(R.string.title_alert), "loading...", 10000, new SuperProgressDialog.OnTimeOutListener() {

            @Override
            public void onTimeOut(SuperProgressDialog dialog) {
                Toast.makeText(ElectricityChartActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
            }
        });

        initCommonHeader();
        commonheadertitle.setText("电量统计");
        commonheaderrightbtn.setVisibility(View.INVISIBLE);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides both charts before finish, the same steps the back key takes in onKeyDown.
                power_layout.setVisibility(View.GONE);
                power_line.setVisibility(View.GONE);
                electrict_layout.setVisibility(View.GONE);
                electrict_chat.setVisibility(View.GONE);
                finish();
            }
        });

        // initView must run before initDate, so the views are already set when the first replies
        // update them.
        initView();
        initDate();

        // polls the current power every 10 seconds
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 323;
                handler.sendMessage(message);
            }
        };
        // The first run comes after 10 ms, then every 10000 ms. TimerTask.run is on the Timer's
        // thread, so it only hands a message to handler.
        timer.schedule(task, 10, 10000);

        year_tab.setOnClickListener(this);
        day_tab.setOnClickListener(this);

    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.year_tab:
                // The year tab redraws the bar chart from the cached electrict_msg and dismisses
                // its own dialog at the end of this case. So the 40500 ms timeout rarely matters
                // here.
                myDialog = ShowDialogUtil.showSuperProgressDiaglog(ElectricityChartActivity.this, getResources().getString(R.string.title_alert), "loading...", 40500, new SuperProgressDialog.OnTimeOutListener() {

                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        Toast.makeText(ElectricityChartActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                    }
                });
                // Clicks on the day tab work again, because the day case disables it while it is
                // selected.
                day_tab.setClickable(true);
                electrict_layout.setVisibility(View.VISIBLE);
                electrict_chat.setVisibility(View.VISIBLE);
                electrict_chat.mDraw(electrict_msg);
                power_layout.setVisibility(View.GONE);
                power_line.setVisibility(View.GONE);
                if(isHM){
                    HMTitleUtil.setTitle("电量统计", null, null, this);
                }
                Button btn = (Button) v;
                btn.setTextColor(getResources().getColor(R.color.netconfigure_tabselected_color));
                btn.setBackgroundResource(R.drawable.netconfigure_rightboard);
                day_tab.setTextColor(getResources().getColor(android.R.color.white));
                day_tab.setBackgroundResource(R.drawable.netconfigure_tabbtn_transparent);
                if (myDialog != null) {
                    myDialog.dismiss();
                }
                break;

            case R.id.day_tab:
                // This dialog stays open until drawLinThread posts what 1. handleMessage then
                // dismisses it, whether or not the line was drawn.
                myDialog = ShowDialogUtil.showSuperProgressDiaglog(ElectricityChartActivity.this, getResources().getString(R.string.title_alert), "loading...", 40500, new SuperProgressDialog.OnTimeOutListener() {

                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        Toast.makeText(ElectricityChartActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                    }
                });
                day_tab.setClickable(false);
                electrict_layout.setVisibility(View.GONE);
                electrict_chat.setVisibility(View.GONE);
                power_layout.setVisibility(View.VISIBLE);
                power_line.setVisibility(View.VISIBLE);
                if(isHM){
                    HMTitleUtil.setTitle("电量统计", null, null, this);
                }
                Button btn1 = (Button) v;
                btn1.setTextColor(getResources().getColor(R.color.netconfigure_tabselected_color));
                year_tab.setTextColor(getResources().getColor(android.R.color.white));
                btn1.setBackgroundResource(R.drawable.netconfigure_leftboard);
                year_tab.setBackgroundResource(R.drawable.netconfigure_tabbtn_transparent);
                // Redraws from the cached power_msg; no new request is sent.
                drawLinThread dt = new drawLinThread();
                dt.start();
                break;

            case R.id.power_clean:
                // The clear request is sent only when the user accepts the confirmation dialog.
                DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myDialog = ShowDialogUtil.showSuperProgressDiaglog(ElectricityChartActivity.this, getResources().getString(R.string.title_alert), "loading...", 10000, new SuperProgressDialog.OnTimeOutListener() {

                            @Override
                            public void onTimeOut(SuperProgressDialog dialog) {
                                Toast.makeText(ElectricityChartActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                            }
                        });
                        // The reply ends with power_clean_ack, and doReceviMsg then runs initDate
                        // again to reload both charts.
                        String powerCmd = "wan_phone%" + mac + "%" + pwd + "%dl_modlue#power#0#energy#0%power_clean";
                        String userJID = mac + "@powerClean.device-hub.example";
                        Smart2Thread powerThread = new Smart2Thread(powerCmd, userJID, ElectricityChartActivity.this, null, null, null, "powerClean", minaHandler);
                        powerThread.start();
                    }
                };
                AlertUtil.showDialog(ElectricityChartActivity.this, "提示", "确定要将当日记录清零吗？", save);
                break;
            default:
                break;
        }
    }


    private void initView() {
        electrict_chat = (SuperPowerBarChart) findViewById(R.id.electrict_chat);
        power_line = (PowerLineView) findViewById(R.id.power_line);

        // A fixed width from a dimension makes the line wider than the screen, so power_mainview
        // can scroll it.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) power_line.getLayoutParams();
        lp.width = (int) getResources().getDimensionPixelSize(R.dimen.power_width);
        power_line.setLayoutParams(lp);

        power_mainview = (HorizontalScrollView) findViewById(R.id.power_mainview);
        mainview = (HorizontalScrollView) findViewById(R.id.mainview);

        electrict_power_list = (HorizontalListView) findViewById(R.id.electrict_power_list);
        electrict_layout = (RelativeLayout) findViewById(R.id.electrict_layout);

        power_layout = (RelativeLayout) findViewById(R.id.power_layout);
        year_tab = (Button) findViewById(R.id.year_tab);
        day_tab = (Button) findViewById(R.id.day_tab);

        currenttemp = (TextView) findViewById(R.id.currenttemp);
        now_month = (TextView) findViewById(R.id.now_month);
        power_min = (TextView) findViewById(R.id.power_min);
        power_max = (TextView) findViewById(R.id.power_max);
        power_clean = (TextView) findViewById(R.id.power_clean);
        now_power = (RoundProgressView) findViewById(R.id.now_power);

        power_clean.setOnClickListener(this);
    }

    private void initDate() {
        Bundle extras = new Bundle();
        // The starting Intent must carry extras holding mac and pwd; the Bundle made on the line
        // above is replaced at once.
        extras = getIntent().getExtras();
        mac = extras.getString("mac");
        pwd = extras.getString("pwd");

        // doReceviMsg knows the energy reply by its energy_ack suffix and the day-power reply by
        // power_ack.
        String cmd = "wan_phone%" + mac + "%" + pwd + "%get_energy%energy";
        String userJID = mac + "@queryElectricity.device-hub.example";
        Smart2Thread s2t = new Smart2Thread(cmd, userJID, this, "", null, null, "queryElectricity", minaHandler);
        s2t.start();

        String powerCmd = "wan_phone%" + mac + "%" + pwd + "%get_power_day%power";
        // Uses the same userJID and reply tag as the energy query.
        Smart2Thread powerThread = new Smart2Thread(powerCmd, userJID, this, null, null, null, "queryElectricity", minaHandler);
        powerThread.start();
    }

    @Override
    public void doReceive(Intent intent) {
        String bsgMsg = intent.getStringExtra("msgBody");
        doReceviMsg(bsgMsg);
    }

    @Override
    public void XmppConnectionEvent(
            XmppConnectionEvent xmppConnectionEvent) {
        String body = xmppConnectionEvent.msg;
        doReceviMsg(body);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hides the charts and finishes, then still passes the key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            power_layout.setVisibility(View.GONE);
            power_line.setVisibility(View.GONE);
            electrict_layout.setVisibility(View.GONE);
            electrict_chat.setVisibility(View.GONE);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting runs after layout. HorizontalScrollView clamps scrollTo to its content, so 5000
        // moves each view to its right end, where the newest entries are.
        mainview.post(new Runnable() {

            @Override
            public void run() {
                mainview.scrollTo(5000, 0);
            }
        });
        power_mainview.post(new Runnable() {

            @Override
            public void run() {
                power_mainview.scrollTo(5000, 0);
            }
        });
        // Analytics session start; an error here is only logged, so it cannot stop the screen from
        // resuming.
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
     * Runs on the main thread. Message 323 starts a poll and returns true; any other message
     * updates views from the cached replies and the message's obj.
     */
    public boolean handleMessage(Message msg) {

        if (msg.what == 323) {
            // The phone's MAC, the stored DeviceModel and handler go to the poll thread along with
            // the command.
            final String phoneMac = PhoneInfoUtil.getPhoneMac(this);
            DeviceModel model = DeviceDao.getDeviceByMac(this, mac);
            // The command carries the device MAC: it goes to the cloud's queryElectricity, which
            // finds the device by it.
            String nowPower = "wan_phone%" + mac + "%" + pwd + "%check%power";
            String nowPowerJID = mac + "@device-hub.example";
            Smart2Thread nowPowerThread = new Smart2Thread(nowPower, nowPowerJID, this, phoneMac, handler, model, "queryElectricity", minaHandler);
            nowPowerThread.start();
            return true;
        }  else {

            // Both the current-power reply and the end of drawLinThread use what 1, so either one
            // dismisses the open dialog.
            if (msg.what == 1 && myDialog != null) {
                myDialog.dismiss();
            }

            // Concatenation turns a null obj into the text "null". drawLinThread sends no obj, so
            // its message fails the check below and leaves the ring alone.
            String bsgMsg = msg.obj + "";
            LogUtil.logMsg(ElectricityChartActivity.this, "=========ElectrictBack=====" + bsgMsg);

            if (msg.what == 1 || msg.arg1 == 111) {
                // For "a#power#123%pack", field 2 by '#' is "123%pack", and its part before '%' is
                // "123". That part is passed to DataUtil.getData with type "p".
                if (bsgMsg != null && !"null".equals(bsgMsg) && bsgMsg.split("#").length >= 3) {
                    nowPower = DataUtil.getData(bsgMsg.split("#")[2].split("%")[0], 1, "p");
                    // animates the progress ring up to the current power
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Moves the ring up by 1 each step, sleeping 1 ms between steps. The
                            // last step adds only the fraction left: for 2.5 the steps are 1, 2,
                            // then 2.5, and the loop stops.
                            float index = 0;
                            float progress = Float.parseFloat(nowPower);
                            if (isDrawOK) {
                                while (index <= progress) {
                                    float sub = progress - index;
                                    if (sub < 1) {
                                        index += sub;
                                    } else {
                                        index += 1;
                                    }
                                    now_power.setProgress(index);
                                    if (index >= progress) {
                                        break;
                                    }
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                isDrawOK = false;
                            }
                        }
                    }).start();
                }
                return true;
            } else if (msg.what == 22) {
                // Fields 4 and 5 of the cached power_ack, split by '%', fill the max and min
                // labels.
                power_max.setText(DataUtil.getData(power_msg.split("%")[4], 1, "p"));
                power_min.setText(DataUtil.getData(power_msg.split("%")[5], 1, "p"));
            }

            // The what 1 branch has already returned, so this is reached for what 22 and for the
            // arg1 1 message from the energy loop.
            switch (msg.arg1) {
                case 1:
                    currenttemp.setText(DataUtil.getData(nowElectrictUse, 1, "e"));
                    if (time != null && !"".equals(time)) {
                        // parseInt drops a leading zero, so "03" shows as 3 with the month sign
                        // after it; the full-width space keeps the label's spacing.
                        now_month.setText("　" + Integer.parseInt(time) + "月");
                    }
                    break;

                case 111:
                    if (bsgMsg.contains("#power#") && bsgMsg.endsWith("%pack")) {
                        String getPower = bsgMsg.split("%pack")[0];
                        nowPower = getPower.split("#")[2] + "";
                    }

                    currenttemp.setText(DataUtil.getData(nowElectrictUse, 1, "e"));
                    if (time != null && !"".equals(time)) {
                        now_month.setText("　" + Integer.parseInt(time) + "月");
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public void doWhenTimeOut(IoSession session) {
        if (myDialog != null) {
            myDialog.dismiss();
        }
        Toast.makeText(ElectricityChartActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
    }

    @Override
    public void receiveMsg(Object backMsg) {
        // Concatenation turns a null reply into the text "null", so the suffix checks in
        // doReceviMsg do not fail on null.
        String bsgMsg = backMsg+"";
        doReceviMsg(bsgMsg);
    }

    /**
     * Checks each suffix on its own. The power_clean_ack check sits after the others and reloads
     * the data once the clear is confirmed.
     */
    private void doReceviMsg(String bsgMsg) {
        if (bsgMsg.endsWith("energy_ack")) {
            electrict_msg = bsgMsg;

            // Builds both month forms: for month 3 these are "YYYY-03" and "YYYY-3", so an entry
            // matches whether or not its month has a leading zero.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
            String date = year + "-" + (month < 10 ? "0" + month : month);
            String date0 = year + "-" + month;

            // Field 3, split by '%', holds entries split by '#', each shaped as
            // "year-month&usage".
            String[] deviceData = bsgMsg.split("%")[3].split("#");
            ArrayList<HashMap<String, Object>> electrict_power_users = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < deviceData.length; i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();

                // The matching entry sets the month label data, and an arg1 1 message updates the
                // labels on the main thread.
                if (deviceData[i].contains(date) || deviceData[i].contains(date0)) {
                    nowElectrictUse = deviceData[i].split("\\&")[1];
                    time = deviceData[i].split("\\&")[0].split("-")[1];
                    Message msg = Message.obtain();
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
                // Entry 0 is still checked for the current month, but only entries 1 and on go
                // into the horizontal list.
                if (i != 0) {
                    map.put("electrict_power_user", DataUtil.getData(deviceData[i].split("\\&")[1], 1, "e") + "");
                    map.put("electrict_power_mother_text", deviceData[i].split("\\&")[0].split("-")[1] + "月");
                    electrict_power_users.add(map);
                }
            }

            // A new adapter is built for each energy reply, so the list shows only the latest
            // data.
            HorizontalListViewAdapter listItemAdapter_task = new HorizontalListViewAdapter(ElectricityChartActivity.this, electrict_power_users);

            listItemAdapter_task.notifyDataSetChanged();
            electrict_power_list.setAdapter(listItemAdapter_task);
        }

        if (bsgMsg.endsWith("power_ack")) {
            // The reply is cached before the draw thread starts, because drawLinThread reads
            // power_msg rather than taking a parameter.
            power_msg = bsgMsg;
            drawLinThread dt = new drawLinThread();
            dt.start();

            Message msg = Message.obtain();
            msg.what = 22;
            msg.obj = bsgMsg;
            handler.sendMessage(msg);
        }

        // A current-power reply; handleMessage reads the value from field 2 and animates the ring.
        if (bsgMsg.endsWith("pack") && bsgMsg.contains("#power#")) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = bsgMsg;
            handler.sendMessage(msg);
        }

        if (bsgMsg.endsWith("power_clean_ack")) {
            initDate();
            Toast.makeText(ElectricityChartActivity.this, "当日所有数据已清零", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the ten-second poll; a cancelled Timer cannot be scheduled again.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void initHongMiHeader() {
        // Saves the result for the tab clicks in onClick.
        isHM = HMTitleUtil.setTitle("电量统计", null, null, this);

    }

    /**
     * Draws the power line off the main thread, trying up to five times with one-second waits.
     * After that it always posts what 1, which dismisses the day-tab dialog.
     */
    class drawLinThread extends Thread {
        @Override
        public void run() {
            int i = 0;
            // retries drawing the power line up to five times
            while (i < 5) {
                i++;
                // mDraw returns false when it cannot draw yet. The retry then sleeps one second,
                // in case a later attempt succeeds.
                boolean b = power_line.mDraw(ElectricityChartActivity.this, power_msg, "power", DataUtil.getData(nowPower, 1, "p"));
                if (b) {
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }
}
