/*
 * Lets the user set a minimum-power threshold and a delay for a device's automatic power-off
 * linkage, and shows the device's current power. onCreate reads the device MAC and password from
 * the intent, fills the inputs from any stored AutoBlackoutModel, and starts a power query on a
 * Smart2Thread. Replies arrive through receiveMsg, doReceive or the XMPP event, and all three go
 * to doBack. doBack filters them and posts a Message to the Handler, so handleMessage runs on the
 * UI thread. A power reply animates the round progress view, while a linkage acknowledgement saves
 * or updates the local record and closes the screen; doSave builds and sends the linkage command.
 */
package com.brilavel.smartknorns.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LinkageUtil;
import com.brilavel.smartknorns.commonutil.PhoneInfoUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.RoundProgressView;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SuperProgressDialog.OnTimeOutListener;
import com.brilavel.smartknorns.database.dao.AutoBlackoutDao;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.AutoBlackoutModel;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import org.apache.mina.core.session.IoSession;

/**
 * 智能断电
 */
public class AutoBlackOutActivity extends RootActivity implements OnClickListener, Handler.Callback,
        MinaListener, MinaResponseTimeOutListener {
    /**
     * Filled in by the counting thread in handleMessage with the power value taken from a power
     * reply.
     */
    private RoundProgressView auto_now_power;
    private TextView auto_about;

    private EditText low_power;

    private EditText delay_time;

    private String deviceMac;

    private String devicePwd;

    private String linkageNum;// 连动id

    /**
     * Record loaded in initData. Null means no linkage is stored for this MAC, so doSave sends
     * "save" instead of "update" and handleMessage inserts a row instead of updating one.
     */
    private AutoBlackoutModel abm;

    private MinaHandler minaHandler;

    private String delayID;// 延时器id

    /**
     * Raw text of the low-power input, read by doSave and copied into the record when the
     * acknowledgement arrives.
     */
    private String lowPower;

    private String delayTime;

    /**
     * Set to "y" only in doSave; it reaches the database only through handleMessage on
     * acknowledgement.
     */
    private String isAuto = "";
    
    private SuperProgressDialog myDialog;
    
    private Handler handler;
    
    /**
     * True between onStart and onStop. doBack drops every reply while it is false, so a stopped
     * screen never saves or finishes.
     */
    private boolean isActivityOpen;
    

    public void onResume() {
        super.onResume();
        try {
            MobclickAgent.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Any touch the activity itself handles hides the soft keyboard for both inputs before normal
     * touch handling.
     */
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(delay_time.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(low_power.getWindowToken(), 0);
        return super.onTouchEvent(event);
    }
    
    protected void onStart() {
        isActivityOpen = true;
        super.onStart();
    }
    
    protected void onStop() {
        isActivityOpen = false;
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_blackout);
        // This activity is both the message listener and the timeout listener, and this one
        // handler is passed to every Smart2Thread started here.
        minaHandler = new MinaHandler(this, this);
        // Created on the main thread with this activity as callback, so messages posted from
        // doBack run handleMessage on the UI thread.
        handler = new Handler(this);
        // initVew must run first, because initData writes into the low_power and delay_time views
        // it looks up.
        initVew();
        initData();
        // Covers the pending power query; it is dismissed by a power reply or an acknowledgement,
        // and after 12000 ms only a timeout toast is shown.
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(
                this,
                getResources().getString(R.string.title_alert), "waiting",
                12000, new OnTimeOutListener() {

                    @Override
                    public void onTimeOut(SuperProgressDialog myDialog) {
                        Toast.makeText(
                                AutoBlackOutActivity.this,
                                ""
                                        + getResources().getString(
                                                R.string.timeout),
                                Toast.LENGTH_LONG).show();
                    }
                });

        // The phone MAC, the stored DeviceModel and the Handler go to the query thread; the
        // linkage command in doSave passes null for all three.
        String phoneMac = PhoneInfoUtil.getPhoneMac(this);

        DeviceModel model = DeviceDao
                .getDeviceByMac(this, deviceMac);

        // The power query is '%'-separated: prefix, device MAC, device password, then "check" and
        // "power". It goes to the cloud's queryElectricity, which finds the device by that MAC.
        String nowPower = "wan_phone%" + deviceMac + "%" + devicePwd + "%"
                + "check%power";
        // Destination address is the device MAC at a fixed domain.
        String nowPowerJID = deviceMac + "@device-hub.example";
        Smart2Thread nowPowerThread = new Smart2Thread(nowPower, nowPowerJID,
                AutoBlackOutActivity.this, phoneMac, handler, model,"queryElectricity", minaHandler);
        nowPowerThread.start();
    }

    /**
     * 初始化页面
     */
    private void initVew() {
        initCommonHeader();
        commonheadertitle.setText(getResources().getString(
                R.string.auto_blackout_title));
        commonheaderrightbtn.setBackgroundResource(0);
        commonheaderrightbtn.setText(getResources()
                .getString(R.string.save));
        commonheaderrightbtn.setTextColor(getResources()
                .getColor(R.color.white));
        commonheaderrightbtn.setOnClickListener(this);
        // 设置左键监听
        commonheaderleftbtn
                .setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(this);

        auto_now_power = (RoundProgressView) findViewById(R.id.auto_now_power);
        low_power = (EditText) findViewById(R.id.low_power);
        delay_time = (EditText) findViewById(R.id.delay_time);

        auto_about = (TextView) findViewById(R.id.auto_about);
        auto_about.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The intent must carry extras holding deviceMac and devicePwd; both are used by every
        // command this screen sends.
        Bundle bd = getIntent().getExtras();
        deviceMac = bd.getString("deviceMac");
        devicePwd = bd.getString("devicePwd");

        abm = AutoBlackoutDao
                .getAutoBalckoutByMac(this, deviceMac);
        // With no stored record the inputs stay empty, and linkageNum and delayID stay null until
        // doSave generates them.
        if (abm != null) {
            linkageNum = abm.getLinkageNum();
            lowPower = abm.getLowPower();
            delayTime = abm.getDelayTime();
            delayID = abm.getDelayId();

            low_power.setText(lowPower);
            delay_time.setText(delayTime);
        }
    }

    /**
     * Session timeouts are ignored; the user sees only the progress dialog's own timeout toast.
     */
    @Override
    public void doWhenTimeOut(IoSession session) {
    }

    @Override
    public void receiveMsg(Object message) {
        // Concatenating with "" turns a null message into the text "null", so doBack receives a
        // string here.
        String backMsg = "" + message;
        doBack(backMsg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 1213 is posted by doBack for a reply ending in linkage_ack.
        switch (msg.what) {
        case 1213:
            if (myDialog != null) {
                myDialog.dismiss();
            }
            // Both branches copy the values doSave prepared; a new model is inserted, while a
            // loaded one is updated in place.
            if (abm == null) {
                // 保存数据到连动表
                abm = new AutoBlackoutModel();
                abm.setLinkageNum(linkageNum);
                abm.setDelayId(delayID);
                abm.setDelayTime(delayTime);
                abm.setDeviceMac(deviceMac);
                abm.setIsAuto(isAuto);
                abm.setLowPower(lowPower);

                AutoBlackoutDao
                        .saveBlackoutModel(this, abm);
            } else {
                // 更新数据到连动表
                abm.setLinkageNum(linkageNum);
                abm.setDelayId(delayID);
                abm.setDelayTime(delayTime);
                abm.setDeviceMac(deviceMac);
                abm.setIsAuto(isAuto);
                abm.setLowPower(lowPower);

                AutoBlackoutDao
                        .updateBlackoutModel(this, abm);

            }
            Toast.makeText(this, "设置成功", Toast.LENGTH_LONG).show();
            // Closing after success returns the user to the screen that opened this one.
            finish();
            break;
        }
        // A power reply is marked through arg1 instead of what, so it is checked outside the
        // switch; such a message keeps what at 0.
        if(msg.arg1 == 111){
            if (myDialog != null) {
                myDialog.dismiss();
            }
            String bsgMsg = "" + msg.obj;
            // Takes the third '#' field before "%pack". For "x#power#37.5%pack" the first split
            // leaves "x#power#37.5", and the second gives "37.5".
            String attr = bsgMsg.split("%pack")[0].split("#")[2];
            final String nowPower = "" + attr;
                new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    // The float is truncated, so 37.5 becomes 37 and the loop sets progress 0
                    // through 37, sleeping 1 ms between steps. A negative value breaks out at
                    // once.
                    int power = (int) Float.parseFloat(nowPower);
                    while (true) {
                        if (i <= power) {
                            auto_now_power.setProgress(i);
                        } else {
                            break;
                        }
                        i++;
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    /**
     * 保存
     */
    private void doSave() {
        // Reuses the stored linkage id, or creates a random one for a new linkage.
        if (linkageNum == null || "".equals(linkageNum)) {
            linkageNum = LinkageUtil.getRandom();
        }
        lowPower = low_power.getText() + "";
        delayTime = delay_time.getText() + "";

        // Empty low power stops the save before any dialog opens or any command is sent.
        if (lowPower == null || "".equals(lowPower)) {
            Toast.makeText(this, "请输入最低功率", Toast.LENGTH_LONG).show();
            return;
        }

        // A blank delay is treated as zero minutes.
        if (delayTime == null || "".equals(delayTime)) {
            delayTime = "0";
        }
        // Reuses the stored delay id so an update targets the same delay entry.
        if (delayID == null || "".equals(delayID)) {
            // 生成新的延时id
            delayID = LinkageUtil.getDelayIdRandom();
        }
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(
                this,
                getResources().getString(R.string.title_alert), "waiting",
                12000, new OnTimeOutListener() {

                    @Override
                    public void onTimeOut(SuperProgressDialog myDialog) {
                        Toast.makeText(
                                AutoBlackOutActivity.this,
                                ""
                                        + getResources().getString(
                                                R.string.timeout),
                                Toast.LENGTH_LONG).show();
                    }
                });

        isAuto = "y";

        // 改命令
        String cmd = "";
        int timerTime;
        // delayTime must parse as an int. Minutes become seconds: "5" gives 300, and "0" gives 1
        // instead of 0.
        if (Integer.parseInt(delayTime) == 0) {
            timerTime = 1;
        } else {
            timerTime = Integer.parseInt(delayTime) * 60;
        }
        // The two commands differ only in "save" or "update" after the linkage id. With 5 minutes
        // the new one reads
        // "wan_phone%%L#save%%MAC#PWD#13#P#none#none#set%%MAC%PWD%close%relay%delay300%delayD%delay%%linkage".
        if (abm == null) {
            // 新建连动
            cmd = "wan_phone" + "%%" + linkageNum + "#" + "save" + "%%"
                    + deviceMac + "#" + devicePwd + "#13#" + lowPower
                    + "#none#none#" + "set" + "%%" + deviceMac + "%"
                    + devicePwd + "%" + "close%relay%delay" + timerTime
                    + "%delay" + delayID + "%delay%%linkage";

        } else {
            // 更新连动
            cmd = "wan_phone" + "%%" + linkageNum + "#" + "update" + "%%"
                    + deviceMac + "#" + devicePwd + "#13#" + lowPower
                    + "#none#none#" + "set" + "%%" + deviceMac + "%"
                    + devicePwd + "%" + "close%relay%delay" + timerTime
                    + "%delay" + delayID + "%delay%%linkage";
        }

        // This command goes to a separate addlinkage address. Its result is handled only when some
        // reply ending in linkage_ack passes through doBack.
        String userJID = deviceMac + "@addlinkage.device-hub.example";
        Smart2Thread st2 = new Smart2Thread(cmd, userJID,
                AutoBlackOutActivity.this, null, null, null, "addlinkage", minaHandler);
        st2.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.commonheaderleftbtn:
            finish();
            break;
        case R.id.commonheaderrightbtn:
            doSave();
            break;
        case R.id.auto_about:
            // Opens the help article for this feature through DataUtil.
            DataUtil.openWeb(this,  "https://support.example/kb/articles/852");
            break;
        default:
            break;
        }
    }

    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources()
                .getString(R.string.auto_blackout_title));
        hongmi_header_title.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        hongmi_header_back.setOnTouchListener(new OnTouchListener() {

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
                // 检查数据
                doSave();
            }
        });
    }

    @Override
    public void doReceive(Intent intent) {
        String bsgMsg = intent.getStringExtra("msgBody");
        doBack(bsgMsg);
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
        String body = event.msg;
        doBack(body);
    }
    
    /**
     * Single filter for all three reply paths, which may run off the UI thread, so work is handed
     * to handler. An acknowledgement is matched first. A power reply must end in "pack" and
     * contain "#power#".
     */
    private void doBack(String bsgMsg){
        if (bsgMsg.endsWith("linkage_ack") && isActivityOpen) {
            Message mg = Message.obtain();
            mg.what = 1213;
            handler.sendMessage(mg);
        }else if(bsgMsg.endsWith("pack") && bsgMsg.contains("#power#") && isActivityOpen){
            Message msg = Message.obtain();
            msg.arg1 = 111;
            msg.obj = bsgMsg;
            handler.sendMessage(msg);
        }
    }
    
}
