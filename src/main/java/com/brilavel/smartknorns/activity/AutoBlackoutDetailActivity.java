/*
 * Shows the stored automatic power-off settings for one device and switches them on or off.
 * onCreate reads the device MAC and password and wires the views. onResume calls initData, which
 * reloads the record each time the screen returns and redraws the switch, texts, colours and arrow
 * icons. Flipping the switch sends a set or unset linkage command built from the stored values on
 * a Smart2Thread. Replies from the three receive paths reach doBack, which posts 1213 to the
 * Handler; handleMessage then writes the new flag to the database and reloads. Tapping the white
 * background opens AutoBlackOutActivity with the same MAC and password.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SuperProgressDialog.OnTimeOutListener;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.component.SwitchButton.OnChangedListener;
import com.brilavel.smartknorns.database.dao.AutoBlackoutDao;
import com.brilavel.smartknorns.database.model.AutoBlackoutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import org.apache.mina.core.session.IoSession;

/**
 * 智能断电详情
 */
public class AutoBlackoutDetailActivity extends RootActivity implements OnChangedListener,
         OnClickListener, Handler.Callback,MinaListener, MinaResponseTimeOutListener {
    /**
     * 智能断电开关
     */
    private SwitchButton auto_switch;

    /**
     * Label recoloured by initData to match the switch state.
     */
    private TextView auto_txt;

    private TextView auto_power;

    private TextView auto_timer_txt;

    private TextView auto_timer;

    private ImageView auto_power_next;

    private ImageView auto_timer_next;

    private RelativeLayout auto_white_bg;

    private String deviceMac;

    private String devicePwd;

    /**
     * Holds the stored flag, or the requested new value between a switch change and its
     * acknowledgement.
     */
    private String isAuto = "";

    /**
     * Reloaded by every initData call; while it is null, switch changes send nothing.
     */
    private AutoBlackoutModel abm;

    private String linkageNum;// 连动id

    private String lowPower;// 最低功率

    private String delayTime;// 延时时间

    private String delayID;// 延时器id

    private SuperProgressDialog myDialog;
    
    private MinaHandler minaHandler;
    
    private Handler handler;
    
    
    /**
     * True between onStart and onStop; doBack ignores acknowledgements while it is false.
     */
    private boolean isActivityOpen;
    
    public void onResume() {
        // initData runs on every resume, so after editing in AutoBlackOutActivity, which writes
        // through the same DAO, the new values are shown.
        initData();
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

    @Override
    protected void onStart() {
        isActivityOpen = true;
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        isActivityOpen = false;
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_blackout_detail);
        // 界面接收传过来的deviceMac
        Bundle bd = this.getIntent().getExtras();
        deviceMac = bd.getString("deviceMac");
        devicePwd = bd.getString("devicePwd");
        
        // Created on the main thread so handleMessage can touch views.
        handler = new Handler(this);
        minaHandler = new MinaHandler(this, this);

        initView();

    }

    @Override
    public void doWhenTimeOut(IoSession session) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.commonheaderleftbtn:
            finish();
            break;
        case R.id.auto_white_bg:
            // Passes the same MAC and password that AutoBlackOutActivity's initData reads.
            Bundle bundle = new Bundle();
            bundle.putString("deviceMac", deviceMac);
            bundle.putString("devicePwd", devicePwd);
            Intent intent = new Intent();
            intent.setClass(AutoBlackoutDetailActivity.this, AutoBlackOutActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            break;
        default:
            break;
        }

    }

    @Override
    public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
        // Acts only when a stored record exists, because the command needs its linkage id, power,
        // delay and delay id.
        if (abm != null) {
            myDialog = ShowDialogUtil.showSuperProgressDiaglog(
                    AutoBlackoutDetailActivity.this,
                    getResources().getString(R.string.title_alert), "waiting",
                    12000, new OnTimeOutListener() {

                        @Override
                        public void onTimeOut(SuperProgressDialog myDialog) {
                            // On timeout initData reloads the record and resets the switch,
                            // colours and isAuto from the database. The requested value is then
                            // put back into isAuto.
                            String pendingIsAuto = isAuto;
                            initData();
                            isAuto = pendingIsAuto;
                            Toast.makeText(
                                    AutoBlackoutDetailActivity.this,
                                    ""
                                            + getResources().getString(
                                                    R.string.timeout),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

            // 一旦改变开关状态，就要设置状态，和状态位的值
            isAuto = abm.getIsAuto();
            // The new state is the opposite of the stored flag, not checkState. "y" gives unset
            // and "n", while anything else, including null, gives set and "y".
            String isSet = "";
            if (isAuto != null && "y".equals(isAuto)) {
                isSet = "unset";
                isAuto = "n";
            } else {
                isSet = "set";
                isAuto = "y";
            }
            // delayTime must parse as an int. Minutes become seconds with no zero substitution:
            // "5" gives delay300 and "0" gives delay0.
            String cmd = "wan_phone" + "%%" + linkageNum + "%%" + deviceMac
                    + "#" + devicePwd + "#13#" + lowPower + "#none#none#"
                    + isSet + "%%" + deviceMac + "%" + devicePwd + "%"
                    + "close%relay%delay"
                    + (Integer.parseInt(delayTime) * 60) + "%delay"
                    + delayID + "%delay%%linkage";
            // 日志中隐藏设备密码
            String logCmd = (devicePwd == null || devicePwd.isEmpty()) ? cmd : cmd.replace(devicePwd, "***");
            LogUtil.logMsg(AutoBlackoutDetailActivity.this, "======Auto--cmd========="+logCmd);
            
            // Both set and unset go to the deletelinkage address.
            String userJID = deviceMac + "@deletelinkage.device-hub.example";
            Smart2Thread st2 = new Smart2Thread(cmd, userJID,
                    AutoBlackoutDetailActivity.this, null, null, null, "deletelinkage", minaHandler);
            st2.start();
        }
    }

    @Override
    public void initHongMiHeader() {
    }

    @Override
    public void receiveMsg(Object message) {
        String backMsg = "" + message;
        doBack(backMsg);
        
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

    private void doBack(String bsgMsg){
        // Every incoming message is logged before filtering; only a linkage_ack received while the
        // screen is started is passed on.
        LogUtil.logMsg(AutoBlackoutDetailActivity.this, "======auto--bsgMsg========="+bsgMsg);
        if (bsgMsg.endsWith("linkage_ack") && isActivityOpen) {
            Message mg = Message.obtain();
            mg.what = 1213;
            handler.sendMessage(mg);
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what){
        // The fields written back are the ones initData loaded, with isAuto holding the toggled
        // value from OnChanged.
        case 1213:
                if (myDialog != null) {
                    myDialog.dismiss();
                }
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
                            .saveBlackoutModel(AutoBlackoutDetailActivity.this,
                                    abm);
                } else {
                    // 更新数据到连动表
                    abm.setLinkageNum(linkageNum);
                    abm.setDelayId(delayID);
                    abm.setDelayTime(delayTime);
                    abm.setDeviceMac(deviceMac);
                    abm.setIsAuto(isAuto);
                    abm.setLowPower(lowPower);

                    AutoBlackoutDao
                            .updateBlackoutModel(AutoBlackoutDetailActivity.this,
                                    abm);

                }
                 // Reloading redraws the switch and colours from the row just saved.
                 initData();
            break;
        }
        
        return false;
    }
    
    private void initView() {
        initCommonHeader();
        commonheadertitle.setText("智能断电");
        // The right header button is hidden, because changes are sent immediately by the switch.
        commonheaderrightbtn.setVisibility(View.INVISIBLE);
        // 设置左键监听
        commonheaderleftbtn
                .setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(this);

        auto_switch = (SwitchButton) findViewById(R.id.auto_switch);
        // Switch changes go to OnChanged, which sends the command.
        auto_switch.setOnChangedListener(this);
        auto_txt = (TextView) findViewById(R.id.auto_txt);
        auto_power = (TextView) findViewById(R.id.auto_power);
        auto_timer_txt = (TextView) findViewById(R.id.auto_timer_txt);
        auto_timer = (TextView) findViewById(R.id.auto_timer);
        auto_power_next = (ImageView) findViewById(R.id.auto_power_next);
        auto_timer_next = (ImageView) findViewById(R.id.auto_timer_next);

        // 白色背景点击跳转到下一个页面
        auto_white_bg = (RelativeLayout) findViewById(R.id.auto_white_bg);
        auto_white_bg.setOnClickListener(this);
    }

    /**
     * With no stored record, the fields and views are left as they were.
     */
    private void initData() {
        // 查询数据库连动表
        abm = AutoBlackoutDao.getAutoBalckoutByMac(this, deviceMac);
        if (abm != null) {
            linkageNum = abm.getLinkageNum();
            lowPower = abm.getLowPower();
            delayTime = abm.getDelayTime();
            delayID = abm.getDelayId();

            // 设置功率和时长
            auto_power.setText(lowPower + "w");
            auto_timer.setText(delayTime + "分钟");

            // 设置界面上开关状态
            isAuto = abm.getIsAuto();
            // "y" shows a checked switch, white text and delay_time_next icons. Any other value
            // shows an unchecked switch, the tab-selected colour and auto_next_closed icons.
            if (isAuto != null && "y".equals(isAuto)) {
                auto_switch.setChecked(true);
                auto_txt.setTextColor(getResources().getColor(R.color.white));
                auto_power.setTextColor(getResources().getColor(R.color.white));
                auto_timer_txt.setTextColor(getResources().getColor(
                        R.color.white));
                auto_timer
                        .setTextColor(getResources().getColor(R.color.white));
                auto_power_next
                        .setBackgroundResource(R.drawable.delay_time_next);
                auto_timer_next
                        .setBackgroundResource(R.drawable.delay_time_next);
            } else {
                auto_switch.setChecked(false);
                auto_txt.setTextColor(getResources().getColor(
                        R.color.netconfigure_tabselected_color));
                auto_power.setTextColor(getResources().getColor(
                        R.color.netconfigure_tabselected_color));
                auto_timer_txt
                        .setTextColor(getResources().getColor(
                                R.color.netconfigure_tabselected_color));
                auto_timer.setTextColor(getResources().getColor(
                        R.color.netconfigure_tabselected_color));
                auto_power_next
                        .setBackgroundResource(R.drawable.auto_next_closed);
                auto_timer_next
                        .setBackgroundResource(R.drawable.auto_next_closed);
            }
        } 
    }

}
