/*
 * Shows a paged history list for one device, identified by the "mac" intent extra, and lets the
 * user view and change that device's push state and push time window. History pages are requested
 * over Mina with an offset, and replies come back through receiveMsg. receiveMsg tells push-state
 * replies, push-timer replies and list data apart by their suffix. List data and timer values are
 * posted to handler, so the list and views change inside handleMessage. onResume resets both
 * readiness flags, opens a progress dialog and sends the two push queries. The dialog closes once
 * both replies have arrived, and only then can the switch and the timer row be used.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.YgListViewAdapter;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.AutoListView;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.mina.core.session.IoSession;

public class YgHistoryActivity extends RootActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener, MinaListener, MinaResponseTimeOutListener, View.OnClickListener {
    private AutoListView lstv;
    private YgListViewAdapter adapter;
    private ImageView statusImage;
    private TextView statusText;
    private RelativeLayout close_layout;
    private String mac;
    private DeviceModel deviceModel;
    /**
     * Set true once a check_push_timer_resp reply has filled openTime, closeTime and repeat; until
     * then the timer row only shows a toast.
     */
    private boolean isGetPushTimeOK = false;
    /**
     * Set true once a push_ack reply has set pushState; the push switch refuses to act until then.
     */
    private boolean isOK = false;
    /**
     * pushState holds the fourth %-separated field of the last push_ack, compared against "open";
     * the others come from the timer reply, split on '#'.
     */
    private String pushState,openTime,closeTime,repeat;
    private SuperProgressDialog myDialog;



    /**
     * Backing rows shared with adapter by reference, so every change must be followed by
     * notifyDataSetChanged; its size is also the offset for the next page request.
     */
    private List<String> list = new ArrayList<String>();
    private ImageButton scene_control_menu;
    private TextView scene_control_menu_edit, scene_control_menu_info;
    /**
     * One popup menu shared by the common header, the hongmi header and the options menu, each of
     * which toggles it between shown and dismissed.
     */
    PopupWindow pop;
    private MinaHandler minaHandler;
    private TextView body_timer;
    private SwitchButton body_push_en;
    private RelativeLayout body_timer_layout;



    /**
     * Wires the standard header so that the left button closes the screen and the right button
     * toggles the popup menu under scene_control_menu.
     */
    public void initCommonHeader(String title) {
        super.initCommonHeader(title);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);

        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The cast binds before the division, so this is the screen width minus half
                    // the submenu width, e.g. 1080 - 300/2 = 930 pixels of x offset from the
                    // anchor.
                    int screenWidth = dm.widthPixels
                            - (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;

                    pop.showAsDropDown(
                            scene_control_menu,
                            screenWidth,
                            (int) getResources()
                                    .getDimension(R.dimen.scene_control_submenu_y));
                }

            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yg_listview);

        // minaHandler and deviceModel must be set before initData runs below, because the first
        // page request uses both the handler and the device password.
        minaHandler = new MinaHandler(this, this);
        mac = getIntent().getStringExtra("mac");
        deviceModel = DeviceDao.getDeviceByMac(this, mac);

        lstv = (AutoListView) findViewById(R.id.lstv);
        adapter = new YgListViewAdapter(this, list);
        lstv.setAdapter(adapter);

        lstv.setOnRefreshListener(this);
        lstv.setOnLoadListener(this);
        initData();
        initCommonHeader("气感插件");
        statusImage = (ImageView) findViewById(R.id.statusImage);
        statusText = (TextView) findViewById(R.id.statusText);
        close_layout = (RelativeLayout) findViewById(R.id.close_layout);
        close_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DeviceModel deviceModel = DeviceDao.getDeviceByMac(YgHistoryActivity.this, mac);
                // The phone's own MAC in lowercase with dashes, e.g. "AA:BB:CC" becomes
                // "aa-bb-cc", used as the sender field of the message.
                String from = NetUtil.getMacAddress(YgHistoryActivity.this).replaceAll(":", "-").toLowerCase();
                String jid = mac+"@iot-relay.example";
                // Tapping the status area, which is only made visible when the newest record is
                // abnormal, sends this %-separated operate/quit command to the device over XMPP.
                String message = "wan_phone%" + from + "%" + deviceModel.getPassword() + "%operate#3034#quit%uart";
                XMPPUtil.getInstance(YgHistoryActivity.this).sendEncodeMessage(jid, message, YgHistoryActivity.this,
                        new Handler(), from, deviceModel, "", null);
            }
        });

        body_timer=(TextView) findViewById(R.id.body_timer);
        body_push_en=(SwitchButton) findViewById(R.id.body_push_en);
        body_timer_layout=(RelativeLayout) findViewById(R.id.body_timer_layout);
        body_timer_layout.setOnClickListener(this);
        scene_control_menu = (ImageButton) this
                .findViewById(R.id.scene_control_menu);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.scene_control_menu, null);
        scene_control_menu_edit = (TextView) view
                .findViewById(R.id.scene_control_menu_edit);
        scene_control_menu_edit.setText(getResources().getString(
                R.string.ddinfo_menu_update));
        scene_control_menu_edit.setClickable(true);
        scene_control_menu_edit.setFocusable(true);

        scene_control_menu_info = (TextView) view
                .findViewById(R.id.scene_control_menu_update);
        scene_control_menu_info.setText("蜂鸣测试");
        scene_control_menu_info.setClickable(true);
        scene_control_menu_info.setFocusable(true);

        Drawable drawable_middle = getResources().getDrawable(R.drawable.scene_control_menu_update_icon);
        drawable_middle.setBounds(0, 0, drawable_middle.getMinimumWidth(), drawable_middle
                .getMinimumHeight());
        scene_control_menu_edit.setCompoundDrawables(drawable_middle, null, null, null);
        Drawable drawableInfo = getResources().getDrawable(R.drawable.add_button);
        drawableInfo.setBounds(0, 0, drawableInfo.getMinimumWidth(), drawableInfo
                .getMinimumHeight());
        scene_control_menu_info.setCompoundDrawables(drawableInfo, null, null, null);

        // Built with focus enabled; a background drawable is set together with outside-touchable
        // so that a tap outside the menu dismisses it.
        pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);

        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);

        // Opens the title editor with the MAC as title and the plugin type, adding the current
        // shortcut name only when a shortcut with a title exists.
        scene_control_menu_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
                Bundle bundle = new Bundle();
                bundle.putString("title", mac);
                bundle.putString("type", "yg_module");
                ShortCutModel shortModel = ShortcutDao
                        .getShortcutModelByMacAndPluginType(YgHistoryActivity.this,
                                mac, "yg_module");
                if (shortModel != null && shortModel.getTitle() != null) {
                    bundle.putString("name", shortModel.getTitle());
                }

                Intent intent = new Intent();
                intent.setClass(YgHistoryActivity.this,
                        UpdateTitleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });
        // Opens the test screen for this device, passing only its MAC.
        scene_control_menu_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
                Bundle bundle = new Bundle();
                bundle.putString("mac", mac);

                Intent intent = new Intent();
                intent.setClass(YgHistoryActivity.this,
                        YgTestActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        // open or close push
        body_push_en.setOnChangedListener(new SwitchButton.OnChangedListener() {


            @Override
            public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
                // Blocks toggling until a push_ack has reported the current state, since the
                // requested state is derived from it.
                if(!isOK){
                    Toast.makeText(YgHistoryActivity.this, getResources().getString(R.string.ddinfo_get), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // This dialog is closed from receiveMsg when the next push_ack arrives, provided
                // the timer reply is also loaded.
                myDialog = ShowDialogUtil.showSuperProgressDiaglog(
                        YgHistoryActivity.this,
                        getResources().getString(R.string.title_alert),
                        "loading", 40500,
                        new SuperProgressDialog.OnTimeOutListener() {
                            @Override
                            public void onTimeOut(SuperProgressDialog dialog) {
                                Toast.makeText(YgHistoryActivity.this,getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
                            }
                        });
                //发送修改推送状态消息
                String pushState="open".equals(YgHistoryActivity.this.pushState)?"close":"open";

                String cmd = "wan_phone%" + deviceModel.getMac() + "%" + deviceModel.getPassword() + "%"+pushState+"%yg%push_request";
                String to_user = deviceModel.getMac() + "@updateBaiduPushStatus.iot-relay.example";

                Smart2Thread thread = new Smart2Thread(cmd, to_user, YgHistoryActivity.this, "", null, null, "updateBaiduPushStatus",minaHandler);
                thread.start();
            }
        });
    }

    /**
     * Requests the first page (offset 0) as an encoded "queryYg:" message. The reply arrives in
     * receiveMsg, and a send failure is only printed, leaving the list unchanged.
     */
    private void initData() {

        // 先使用请求更新数据
        String cmd="wan_phone%" + mac + "%"+deviceModel.getPassword()+"%get_yg_data#0%yg_requst";
        try {
            MinaUtil.sendMsg(minaHandler, "queryYg:"+ EncryptUtil.minaEncode(cmd));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits 700 ms on a background thread and then posts getData's rows to handler under the given
     * code, where 0 replaces the list and 1 appends to it.
     */
    private void loadData(final int what) {
        // 这里模拟从服务器获取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 更新数据
                // 更新完后调用该方法结束刷新
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage();
                msg.what = what;
                msg.obj = getData();
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onRefresh() {
        // Emptying the list first makes the next reply count as the first page, so handler case 1
        // checks the newest record again.
        list.clear();
        adapter.notifyDataSetChanged();
        lstv.onRefreshComplete();
        initData();
    }

    @Override
    public void onLoad() {
        //发送获取数据的请求，从已加载的条数开始
        String cmd="wan_phone%" + mac + "%"+deviceModel.getPassword()+"%get_yg_data#"+list.size()+"%yg_requst";
        try {
            MinaUtil.sendMsg(minaHandler, "queryYg:"+ EncryptUtil.minaEncode(cmd));
        } catch (Exception e) {
            e.printStackTrace();
            // No reply will come to end the load through handler case 1, so the load is completed
            // here.
            lstv.onLoadComplete();
        }
    }

    /**
     * This returns ten rows with random IDs from 0 to 9999 (pull to refresh reads the first page
     * instead).
     */
    public List<String> getData() {
        List<String> result = new ArrayList<String>();
        Random r = new Random();
        for (int i = 0; i < 10; i++) {
            long l = r.nextInt(10000);
            result.add("当前条目的ID：" + l);
        }
        return result;
    }

    // 更新数据
    public Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is expected to be a List<String> for codes 0 and 1; code 23 carries no
            // object and leaves result null.
            List<String> result = (List<String>) msg.obj;
            switch (msg.what) {
                // 下拉刷新操作
                case 0:

                    lstv.onRefreshComplete();
                    list.clear();
                    list.addAll(result);
                    break;
                // 上拉加载更多操作
                case 1:
                    // 首先查询到数据要进行异常的检测是否超标（最新一条，即第一页的第一条）

                    if (list.isEmpty()&&result!=null&&result.size()>0&&!result.get(0).contains("&0")) {
                        statusImage.setBackgroundResource(R.drawable.yg_exception_status);
                        statusText.setText("状态异常");
                        statusText.setTextColor(getResources().getColor(R.color.yg_yellow));
                        close_layout.setVisibility(View.VISIBLE);
                    }
                    lstv.onLoadComplete();
                    list.addAll(result);
                    // 更新数据集合情况
                    lstv.setResultSize(result.size());
                    adapter.notifyDataSetChanged();
                    break;
                // Sent by receiveMsg after the timer reply has set openTime, closeTime and repeat.
                case 23://更新推送等待时间

                    //获取到了所有的信息后消息框消失
                    if (isOK&&isGetPushTimeOK&&myDialog!=null) {
                        myDialog.dismiss();
                    }
                    // A null or "all" open time shows "全天"; otherwise open and close times are
                    // each formatted by TimerUtil and joined with "-".
                    if(null!=openTime&&!openTime.equals("all")){
                        body_timer.setText(TimerUtil.getTime(openTime)+"-"+TimerUtil.getTime(closeTime));
                    }else{
                        body_timer.setText("全天");
                    }
                    break;
            }
        }

        ;
    };

    /**
     * Alternate header wiring: the title shows the shortcut title, the title and back button close
     * the screen, and the right button toggles the same popup as the common header.
     */
    public void initHongMiHeader() {
        ShortCutModel shortModel = ShortcutDao
                .getShortcutModelByMacAndPluginType(this,
                        mac, "yg_module");
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(shortModel.getTitle());
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        // Uses a touch listener rather than a click, so the first touch event of any kind closes
        // the screen.
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                finish();
                return true;
            }
        });
        ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenWidth = dm.widthPixels
                            - (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;

                    pop.showAsDropDown(
                            scene_control_menu,
                            screenWidth,
                            (int) getResources()
                                    .getDimension(R.dimen.scene_control_submenu_y));
                }

            }
        });
    }

    @Override
    public void doReceive(Intent paramIntent) {

    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent paramXmppConnectionEvent) {
    }

    @Override
    public void doWhenTimeOut(IoSession paramIoSession) {

    }

    @Override
    public void receiveMsg(Object paramObject) {
        // Concatenation turns a null message into the text "null", which then falls through to the
        // list-data branch.
        String backMsg = "" + paramObject;
        LogUtil.logMsg(this, "======backMsg=====" + backMsg);
        //首先判断是否是查询推送状态的消息
        if (backMsg.endsWith("push_ack")){
            // The state is the fourth %-separated field, e.g. "a%b%c%open%push_ack" gives "open"
            // and checks the switch.
            pushState=backMsg.split("%")[3];
            body_push_en.setChecked(pushState.equals("open"));
            isOK=true;
            if (isOK&&isGetPushTimeOK&&myDialog!=null) {
                myDialog.dismiss();
            }
        }else if(backMsg.endsWith("check_push_timer_resp")){
            // The fourth %-field is split on '#', and index 0 is skipped, e.g.
            // "a%b%c%x#0800#2000#1%check_push_timer_resp" gives open 0800, close 2000, repeat 1.
            String[] details=backMsg.split("%")[3].split("#");
            openTime=details[1];
            closeTime=details[2];
            repeat=details[3];
            isGetPushTimeOK=true;
            //将值赋上
            Message msg = Message.obtain();
            msg.what = 23;
            handler.sendMessage(msg);
        }else{
            // Any other reply is treated as encoded list data: after decoding, its fourth %-field
            // holds rows separated by '#'.
            String contentString=EncryptUtil.decode(paramObject.toString());
            contentString=contentString.split("%")[3];
            List<String> tempList = new ArrayList<String>();
            List<String> inList= Arrays.asList(contentString.split("#"));
            for (String in:inList ) {
                // Drops blank pieces left by empty or trailing separators, e.g. "r1##r2#" gives
                // two rows.
                if(!in.trim().equals("")){
                    tempList.add(in);
                }
            }
            //后边需要更新listview
            Message msg=new Message();
            msg.what=1;
            msg.obj=tempList;
            handler.sendMessage(msg);
        }

    }
    @Override
    protected void onResume() {
        ShortCutModel shortModel = ShortcutDao
                .getShortcutModelByMacAndPluginType(this,
                        mac, "yg_module");
        // Both flags are cleared each time the screen resumes, so the switch and the timer row
        // stay locked until fresh replies arrive for the queries below.
        isGetPushTimeOK=false;
        isOK=false;
        //开始加载数据
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(
                this,
                getResources().getString(R.string.title_alert),
                "loading...", 8000,
                new SuperProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        Toast.makeText(YgHistoryActivity.this,getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
                    }
                });
        //发送查询推送状态消息
        String cmd = "wan_phone%" + deviceModel.getMac() + "%" + deviceModel.getPassword() + "%check%yg%push_request";
        String to_user = deviceModel.getMac() + "@getBaiduPushStatus.iot-relay.example";

        Smart2Thread thread = new Smart2Thread(cmd, to_user, this, "", null, null, "getBaiduPushStatus",minaHandler);
        thread.start();

        //发送查询推送时间
        cmd = "wan_server%" + deviceModel.getMac() + "%" + deviceModel.getPassword() + "%yg#check%check_push_timer_req";
        to_user = deviceModel.getMac() + "@getPushTimer.iot-relay.example";
        Smart2Thread thread_timer = new Smart2Thread(cmd, to_user, this, "", null, null, "getPushTimer",minaHandler);
        thread_timer.start();
        super.onResume();
    }



    /**
     * Adds a single "···" submenu, always shown in the action bar, whose selection toggles the
     * popup.
     */
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        SubMenu localSubMenu = paramMenu.addSubMenu("···")
                .setIcon(R.drawable.device_detail_more);
        MenuItemCompat.setShowAsAction(localSubMenu.getItem(),
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(paramMenu);
    }

    /**
     * The home item closes the screen; any other item toggles the popup using the same offset as
     * the header buttons. Every item is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        if (paramMenuItem.getItemId() == android.R.id.home)
            finish();
        else if (this.pop.isShowing())
            this.pop.dismiss();
        else {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels
                    - (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;
            this.pop.showAsDropDown(this.scene_control_menu, screenWidth,
                    (int) getResources().getDimension(R.dimen.scene_control_submenu_y));
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.body_timer_layout:
                // Editing is only allowed after the timer reply, because repeat and the displayed
                // window come from it.
                if(!isGetPushTimeOK){
                    Toast.makeText(this, getResources().getString(R.string.ddinfo_get), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                Intent intent = new Intent();
                Bundle bd = new Bundle();
                bd.putString("mac" , deviceModel.getMac());
                bd.putString("pwd", deviceModel.getPassword());
                bd.putString("type", "yg");
                // Passes the window exactly as displayed, e.g. "全天" or a formatted "open-close"
                // range, along with the raw repeat value.
                bd.putString("bodyTimer", body_timer.getText()+"");
                bd.putString("repeat", repeat);
                intent.setClass(this, SceneLinkageSetActivity.class);
                intent.putExtras(bd);
                this.startActivity(intent);
                break;
        }
    }
}
