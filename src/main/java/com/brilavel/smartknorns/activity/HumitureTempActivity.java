/*
 * Shows one sensor reading (temperature by default, other kinds through the protected constructor)
 * with a line chart, plus a row of infrared remote-control schemes stored for the same device.
 * onCreate reads the device mac, pwd, direct flag and current value from the intent extras. Each
 * onResume shows a ten-second loading dialog, asks for chart data through Smart2Thread with
 * minaHandler when NetUtil reports a connection, or through Smart1Thread at the device's stored IP
 * otherwise, and rebuilds the remote list from the database. Every reply path filters for
 * "tp_ack", stores the text in backmsg and posts message 1. handleMessage then starts
 * drawLinThread, which posts message 2 to close the dialog.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.TempRemoteAdapter;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.HorizontalListView;
import com.brilavel.smartknorns.component.SuperLineChartView;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.DevicePluginDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public class HumitureTempActivity extends RootActivity implements Handler.Callback, MinaListener
        , MinaResponseTimeOutListener {
    private SuperLineChartView temp_line;
    private TextView currenttemp;
    private TextView temp_ts;

    private HorizontalListView temp_remotelist;// 对应电器列表
    private Handler handler;
    /**
     * Latest accepted reply text, written by doReceviMsg or handleMessage and read by
     * drawLinThread; it stays null until a reply arrives.
     */
    private String backmsg;
    /**
     * Current reading taken from the intent, shown in currenttemp and handed to every chart draw.
     */
    private String nowTemp;
    private SuperProgressDialog myDialog;
    private HorizontalScrollView mainview;
    private String mac;
    private RelativeLayout list_none;
    private RelativeLayout list_have;
    private MinaHandler minaHandler;
    private String pwd;
    private boolean isDirect;
    private LinearLayout hum_chat_layout;
    /**
     * kind is passed to mDraw to choose the chart data; nowExtra is the intent extra key that
     * holds the current reading.
     */
    private final String kind, nowExtra;
    /**
     * layout and title are resource ids; low and high are the inclusive bounds of the blue range
     * used in onCreate.
     */
    private final int layout, title, low, high;

    public HumitureTempActivity() {
        // Default setup: temperature layout and title, reading under the extra "nowTemp", blue for
        // 0 through 29.
        this("temp", "nowTemp", R.layout.humiture_temp, R.string.temp, 0, 29);
    }

    /**
     * Lets subclasses reuse the whole screen for another reading kind with its own layout, title,
     * extra key and colour range.
     */
    protected HumitureTempActivity(String kind, String nowExtra, int layout, int title, int low, int high) {
        this.kind = kind;
        this.nowExtra = nowExtra;
        this.layout = layout;
        this.title = title;
        this.low = low;
        this.high = high;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        initCommonHeader();
        commonheadertitle.setText(getResources().getString(title));
        commonheaderrightbtn.setVisibility(View.INVISIBLE);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        // Hides the chart and its layout before finishing; the back key and both custom header
        // controls do the same.
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temp_line.setVisibility(View.GONE);
                hum_chat_layout.setVisibility(View.GONE);
                finish();
            }
        });

        // Handler callback is this activity, so messages from worker threads are handled by
        // handleMessage on the main thread, where onCreate builds it.
        handler = new Handler(this);
        minaHandler = new MinaHandler(this, this);
        temp_line = (SuperLineChartView) findViewById(R.id.temp_chat);
        currenttemp = (TextView) findViewById(R.id.currenttemp);
        temp_ts = (TextView) findViewById(R.id.temp_ts);
        mainview = (HorizontalScrollView) findViewById(R.id.mainview);
        temp_remotelist = (HorizontalListView) findViewById(R.id.temp_remotelist);
        list_none = (RelativeLayout) findViewById(R.id.list_none);
        list_have = (RelativeLayout) findViewById(R.id.list_have);
        hum_chat_layout = (LinearLayout) findViewById(R.id.hum_chat_layout);
        Bundle bl = new Bundle();
        // The empty Bundle is replaced at once; the launcher must pass extras, or the getString
        // calls below fail on a null Bundle.
        bl = getIntent().getExtras();
        mac = bl.getString("mac");
        pwd = bl.getString("pwd");
        // getBoolean gives false when the extra is absent, which selects the non-direct mode for
        // Smart1Thread.
        isDirect = bl.getBoolean("isDirect");
        nowTemp = bl.getString(nowExtra);

        // nowTemp must be a plain integer string, or parseInt throws. The range low..high inclusive
        // is blue and anything else is red, so for temperature "29" is blue and "30" or "-1" is red.
        if (Integer.parseInt(nowTemp) <= high && Integer.parseInt(nowTemp) >= low) {
            currenttemp.setTextColor(getResources().getColor(R.color.blue));
        } else {
            currenttemp.setTextColor(getResources().getColor(R.color.red));
        }
        currenttemp.setText(nowTemp);

    }

    /**
     * Broadcast replies carry their text in the "msgBody" extra and go through the same filter as
     * every other path.
     */
    @Override
    public void doReceive(Intent intent) {
        String backmsg = intent.getStringExtra("msgBody");
        doReceviMsg(backmsg);
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
        String backmsg = event.msg;
        doReceviMsg(backmsg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key hides the chart and finishes; every key, back included, is still
        // passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            temp_line.setVisibility(View.GONE);
            hum_chat_layout.setVisibility(View.GONE);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // A new dialog is shown on every resume; after 10 seconds it shows a timeout toast, and
        // otherwise it is closed only by message 2.
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert),
                "loading...", 10 * 1000, new SuperProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        Toast.makeText(HumitureTempActivity.this,
                                HumitureTempActivity.this.getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                    }
                });

        // Both branches send the same command built from mac and pwd; only the transport differs.
        if (NetUtil.isNetConnect()) {//外网
            String sendcmd = "wan_phone%" + mac + "%" + pwd + "%get_tp_data%temper";
            String muc = mac + "@queryTemperature.device-hub.example";
            // The MUC address is built from the device mac, so each device gets its own query
            // room.
            Smart2Thread s2t = new Smart2Thread(sendcmd, muc, this, null, null, null, "queryTemperature", minaHandler);
            s2t.start();
        } else {
            String sendcmd = "wan_phone%" + mac + "%" + pwd + "%get_tp_data%temper";
            // The offline path needs the device stored in DeviceDao for its IP; its reply arrives
            // on handler, where handleMessage accepts it when arg1 is 111.
            DeviceModel one = DeviceDao.getDeviceByMac(HumitureTempActivity.this, mac);
            Smart1Thread st = new Smart1Thread(sendcmd, "", "", handler, 45398, isDirect, HumitureTempActivity.this, one.getIp());
            st.start();
        }

        // Remote rows are built only if the device has an "ir_module" plugin; otherwise remoteRows
        // stays empty even when schemes with flag 1 exist.
        List<DevicePluginModel> list1 = DevicePluginDao.getDeviceByMacAndPlugName(HumitureTempActivity.this, mac, "ir_module");  //查询红外模块
        List<RemoteControlModel> rclist_temp = RemoteControlDao.getListByMacAndFlag(HumitureTempActivity.this, mac, 1); //查询遥控方案名称

        ArrayList<HashMap<String, Object>> remoteRows = new ArrayList<HashMap<String, Object>>();
        if (list1 != null && list1.size() > 0) {
            HashMap<String, Object> map = null;
            // Each scheme becomes one row holding its name and id; a null name becomes the text
            // "null" through the string concatenation.
            for (int i = 0; i < rclist_temp.size(); i++) {
                map = new HashMap<String, Object>();
                map.put("temp_item", rclist_temp.get(i).getName() + "");
                map.put("controlId", rclist_temp.get(i).getId());
                remoteRows.add(map);
            }
        }
        // remoteRows is never null here, so the size decides which layout and which hint text are
        // shown.
        if (remoteRows != null && remoteRows.size() > 0) {
            list_have.setVisibility(View.VISIBLE);
            list_none.setVisibility(View.GONE);
            temp_ts.setText(getResources().getString(R.string.reminder_temp_text));
        } else {
            list_have.setVisibility(View.GONE);
            list_none.setVisibility(View.VISIBLE);
            temp_ts.setText(getResources().getString(R.string.reminder_lum_text));
        }
        // The adapter is rebuilt on every resume, so schemes added on other screens show up when
        // the user returns.
        TempRemoteAdapter listItemAdapter_task = new TempRemoteAdapter(this, remoteRows);
        listItemAdapter_task.notifyDataSetChanged();
        temp_remotelist.setAdapter(listItemAdapter_task);
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
                // The id is read back from the row view's controlId TextView rather than from
                // remoteRows, and it is passed on as a String.
                TextView id = (TextView) v.findViewById(R.id.controlId);
                String controlId = id.getText() + "";

                Intent i = new Intent();
                i.setClass(HumitureTempActivity.this, AirControlActivity.class);
                i.putExtra("controlId", controlId);
                startActivity(i);
            }
        };
        temp_remotelist.setOnItemClickListener(listener);
        //滚动到右侧
        mainview.post(new Runnable() {
            @Override
            public void run() {
                mainview.scrollTo(5000, 0);
            }
        });


        // Analytics resume is wrapped so that a failure there cannot stop the screen from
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
     * The three checks are independent, so one message can match more than one. what 1 starts
     * drawing, what 2 closes the dialog, and arg1 111 carries a Smart1Thread reply. This path does
     * not apply the "%%" check that doReceviMsg uses.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            drawLinThread dt = new drawLinThread();
            dt.start();
        }
        if (msg.what == 2) {
            if (myDialog != null) {
                myDialog.dismiss();
            }
        }
        // Concatenation turns a null obj into "null", so contains never sees a null.
        String m = "" + msg.obj;
        if (msg.arg1 == 111) {
            if (m.contains("tp_ack")) {
                backmsg = m;
                Message message = Message.obtain();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
        // Returning false lets Handler also run its own handleMessage, which does nothing by
        // default.
        return false;
    }

    @Override
    public void doWhenTimeOut(IoSession session) {
        Toast.makeText(HumitureTempActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();

    }

    @Override
    public void receiveMsg(Object backMsg) {  //返回实现
        String m = "" + backMsg;
        doReceviMsg(m);
    }

    /**
     * Accepts a reply only if it contains "tp_ack" and no "%%", so a reply that holds both is
     * dropped. Drawing is triggered through the handler so that it starts from the main thread.
     * The caller must pass a non-null string; receiveMsg ensures this by concatenation.
     */
    private void doReceviMsg(String backmsg) {
        if (backmsg.contains("tp_ack") && !backmsg.contains("%%")) {
            this.backmsg = backmsg;
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(title));
        hongmi_header_title.setOnClickListener(new View.OnClickListener() { //标题栏点击事件
            @Override
            public void onClick(View arg0) {
                temp_line.setVisibility(View.GONE);
                hum_chat_layout.setVisibility(View.GONE);
                finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {//返回按钮事件
                temp_line.setVisibility(View.GONE);
                hum_chat_layout.setVisibility(View.GONE);
                finish();
                return true;
            }
        });
        ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setVisibility(View.GONE);
    }

    /**
     * Calls mDraw off the main thread up to five times, sleeping one second after each failure,
     * and stops on the first true. If every try fails, it sleeps five times, about five seconds,
     * before giving up.
     */
    class drawLinThread extends Thread {
        public void run() {
            int i = 0;
            boolean b;
            while (i < 5) {
                i++;
                b = temp_line.mDraw(backmsg, kind, nowTemp);
                if (b) {
                    break;
                }
                try {
                    Thread.sleep(1 * 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Message 2 is sent whether the draw succeeded or not, so the loading dialog always
            // closes once the thread ends.
            Message msg = Message.obtain();
            msg.what = 2;
            handler.sendMessage(msg);
        }

    }

}
