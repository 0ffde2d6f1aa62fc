/*
 * Shows one scene's action list, its linkage trigger and a push-notification switch, and lets the
 * user open the screens that edit actions and triggers, save the result to a plug, or discard it.
 * doSave fills the placeholder tokens in the shared static linakgeCMD with a linkage number, the
 * action command, a device MAC, password and trigger number, then sends it through Smart2Thread.
 * The reply comes back through receiveMsg and doSaveBack, which post codes 1111 or 2222 to
 * handleMessage on the main thread. handleMessage then rewrites the local linkage tables and may
 * send a second push-state command, whose reply posts code 2122 to update the switch. The fields
 * type, dotype, sceneId, detailModels, trignum, deviceMac, devicePwd and myDialog are shared by
 * all these steps, so their order matters: initData or onActivityResult set them, getDeviceMac
 * fills the device fields, and doSave and handleMessage read them.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.SceneDataAdapter;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.Base64Util;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LinkageUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.LinkageDao;
import com.brilavel.smartknorns.database.dao.LinkageDetailDao;
import com.brilavel.smartknorns.database.dao.SceneDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.LinkageDetailModel;
import com.brilavel.smartknorns.database.model.LinkageModel;
import com.brilavel.smartknorns.database.model.LinkageTempModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;

/**
 * 场景的基本信息，场景的动作，场景的联动
 */
public class SceneDetailActivity extends RootActivity implements View.OnClickListener,Handler.Callback,MinaListener,MinaResponseTimeOutListener {
    /**
     * Rows for the action list. The same list instance is handed to SceneDataAdapter in onCreate,
     * so getSceneDetailData must clear and refill it in place, and onResume then calls
     * notifyDataSetChanged. Replacing the list object would leave the adapter showing the old
     * rows.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    private FinalDb db;
    /**
     * Action rows of the current scene. They are reloaded from FinalDb in initData, in the
     * request-3 result and in getSceneDetailData. doSave refuses to save while this is null or
     * empty, and getDeviceMac walks it to choose a plug.
     */
    private List<SceneDetailModel> detailModels;
    /**
     * type is "add" or "update" and comes from the intent. Only "add" makes the back paths delete
     * the scene. dotype names the trigger kind, such as "manually", "timer" or "body". sceneId is
     * held as a String and parsed with Integer.parseInt wherever an int is needed.
     */
    private String type,dotype, sceneId;
    /**
     * Linkage detail rows stored for this scene. The query matches linkageId against sceneId, so
     * the scene id doubles as the linkage id. saveSceneBackTimer and doSave both reload it before
     * they read it.
     */
    private List<LinkageDetailModel> linkageDetailModels;
    /**
     * Created in onCreate with this activity as its Callback. Network callbacks post message codes
     * here, so that handleMessage touches views and dialogs on the main thread.
     */
    private Handler handler;
    /**
     * These five tokens are placeholders inside linakgeCMD. saveSceneBackTimer writes the tokens
     * into the command, and doSave swaps them for the real linkage number, action command, MAC,
     * password and trigger number before sending. A linkage-number token left over after the swap
     * counts as a failed save.
     */
    public static final String linkageNum = "%linkageNumForSave%";
    public static final String linkageSendMSG = "%linkageSendMSGForSave%";
    public static final String linkageMac = "%linkageMacForSave%";
    public static final String linkagePwd = "%linkagePwdForSave%";
    public static final String linkageTrignum ="%linkageTrinumForSave%";
    /**
     * Set to the running instance in onCreate, so the screen can be reached through the class.
     */
    public static SceneDetailActivity sceneDetailActivity;
    /**
     * The linkage command being built. It is public and static, so its value outlives an instance
     * unless onCreate resets it to "". doSave treats an empty value as "the scene has no linkage".
     */
    public static String linakgeCMD = "";
    /**
     * One progress dialog is shared by the switch, doSave and the reply handlers. Each path
     * dismisses whatever dialog is current, with a null check first, because the field may not
     * have been set yet.
     */
    private SuperProgressDialog myDialog;
    /**
     * This activity acts as both the reply listener and the timeout listener for this handler.
     * Replies to the add and delete linkage commands therefore arrive in receiveMsg.
     */
    private MinaHandler minaHandler;
    private LinkageModel linkageModel;
    /**
     * Both are read only when initData finds a stored linkage, so both are null for a scene that
     * had none. In the 2222 handler they are written back onto the rebuilt LinkageModel, and
     * needPushTemp is compared with the switch to decide whether a push command must be sent.
     */
    private String needPushTemp,isDoTemp;//记录原始联动推送消息的状态、记录原始联动第二次动作的状态
    /**
     * Set in the 2222 handler when the switch no longer matches needPushTemp.
     */
    private boolean isNeedSavePush;//是否需要保存联动推消息
    private SceneDataAdapter sceneDataAdapter;

    //content_view控件需要显示的参数
    private TextView linkage_title,linkage_detail,linkage_repeat;
    //scene_list
    private ListView scene_list;
    //场景联动控件状态更改相关
    private RelativeLayout scene_linkage_layout,scene_detail_layout,linkage_repeat_layout,linkage_detail_layout;
    private TextView scene_linkage,scene_action;
    //显示的图片
    private ImageView linkage_img;
    //触发条件
    private String trignum = "";
    //保存联动所用设备的mac与密码
    private String deviceMac,devicePwd;
    //推送切换按钮
    private SwitchButton scene_linkage_push_msg;
    /**
     * The scene row, reloaded from SceneDao whenever its name is needed for a command or the
     * header.
     */
    private SceneModel sceneModel;
    //推送设置布局
    private RelativeLayout push_layout;

    /**
     * 初始化头部
     */
    private void initView(){
        // Sets up the shared header with a "complete" text button and a back icon, both handled in
        // onClick. It then binds every view that initData and onActivityResult update. It must run
        // before initData, which writes into these views.
        super.initCommonHeader();
        commonheadertitle.setText("添加场景");
        commonheaderrightbtn.setBackgroundResource(0);
        commonheaderrightbtn.setText(getResources().getString(R.string.complete));
        commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
        commonheaderrightbtn.setOnClickListener(this);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(this);
        push_layout = (RelativeLayout)findViewById(R.id.push_layout);
        scene_detail_layout = (RelativeLayout) findViewById(R.id.scene_detail_layout);
        scene_detail_layout.setOnClickListener(this);
        scene_linkage_layout = (RelativeLayout)findViewById(R.id.scene_linkage_layout);
        scene_linkage_layout.setOnClickListener(this);
        //相应控件的初始化
        linkage_detail_layout = (RelativeLayout)findViewById(R.id.linkage_detail_layout);
        // The label and its enclosing layout go to the same onClick case, so tapping either one
        // opens the linkage editor.
        scene_linkage = (TextView)findViewById(R.id.scene_linkage);scene_linkage.setOnClickListener(this);
        scene_action = (TextView)findViewById(R.id.scene_action); scene_action.setOnClickListener(this);
        linkage_title = (TextView)findViewById(R.id.linkage_title);
        linkage_detail = (TextView)findViewById(R.id.linkage_detail);
        linkage_repeat = (TextView)findViewById(R.id.linkage_repeat);
        linkage_repeat_layout = (RelativeLayout)findViewById(R.id.linkage_repeat_layout);
        linkage_img = (ImageView)findViewById(R.id.linkage_img);
        //场景列表
        scene_list = (ListView)findViewById(R.id.scene_list);
        //推送设置
        scene_linkage_push_msg = (SwitchButton)findViewById(R.id.scene_linkage_push_msg);
        // Each toggle of the switch sends a push-state change for the stored linkage at once,
        // instead of waiting for doSave. If no linkage is stored for the scene, the callback does
        // nothing.
        scene_linkage_push_msg.setOnChangedListener(new SwitchButton.OnChangedListener() {
            @Override
            public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
                final LinkageModel lm = LinkageDao.getLinkageBySearch(SceneDetailActivity.this, "sceneId=" + "'" + sceneId + "'");
                if (lm != null){
                    // If no reply arrives within 12 seconds, the timeout posts 2122 with the
                    // stored needPush value. handleMessage then sets the switch back to match the
                    // stored state.
                    myDialog = ShowDialogUtil.showSuperProgressDiaglog(SceneDetailActivity.this, getResources().getString(R.string.title_alert),
                            "loading", 12000, new SuperProgressDialog.OnTimeOutListener() {
                                @Override
                                public void onTimeOut(SuperProgressDialog dialog) {
                                    //重置到原始状态
                                    String needPush = lm.getNeedPush();
                                    Message m = new Message();
                                    m.what = 2122;
                                    m.obj = needPush;
                                    handler.sendMessage(m);
                                    Toast.makeText(SceneDetailActivity.this,"" + getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
                                }
                            });
                    // A linkage row with no usable info cannot be toggled, so the dialog is simply
                    // closed.
                    if (LinkageUtil.isNullLinkageInfo(lm)) {
                        if (myDialog != null) {
                            myDialog.dismiss();
                        }
                    } else {
                        String linkageNum = lm.getLinkageNum();
                        //切换当前联动推送状态
                        String needPush = lm.getNeedPush();
                        // The stored state is flipped: "y" becomes "n", and any other value, null
                        // included, becomes "y".
                        if (needPush != null && needPush.equals("y")) {
                            needPush = "n";

                        } else {
                            needPush = "y";
                        }
                        sceneModel = SceneDao.getSceneById(SceneDetailActivity.this, Integer.parseInt(sceneId));
                        if (sceneModel != null) {
                            String phoneMac = NetUtil.getMacAddress(SceneDetailActivity.this);
                            // The phone's MAC is sent lower-case with dashes. For example,
                            // AA:BB:CC:DD:EE:FF becomes aa-bb-cc-dd-ee-ff.
                            phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
                            // The push command has six %-separated fields: "wan", the linkage
                            // number, the new y/n state, the scene name, the phone MAC and the
                            // fixed tag linkage_needPush.
                            String cmd = "wan%" + linkageNum + "%" + needPush + "%" + sceneModel.getSceneName() + "%" + phoneMac + "%linkage_needPush";
                            try {
                                // The whole command is Base64-encoded behind the
                                // saveIsLinkageNeedPush prefix. The reply is Base64 too and is
                                // decoded before it is compared.
                                cmd = "saveIsLinkageNeedPush:" + Base64Util.encode(cmd);
                                MinaUtil.sendMsg(new MinaHandler(new MinaListener() {
                                    @Override
                                    public void receiveMsg(Object message) {
                                        String bsgMsg = "" + message;
                                        byte[] decoded = Base64Util.decode(bsgMsg);
                                        try {
                                            bsgMsg = new String(decoded,"UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        // An exact "fail" reply reuses code 1111, which closes the
                                        // dialog and shows the timeout toast.
                                        if (bsgMsg.equals("fail")){
                                            Message m = new Message();
                                            m.what = 1111;
                                            handler.sendMessage(m);
                                        }else if (bsgMsg.contains("linkage_push_ack")) {
                                            if (myDialog != null) {
                                                myDialog.dismiss();
                                            }
                                            LinkageModel lm = LinkageDao.getLinkageBySearch(SceneDetailActivity.this, "sceneId=" + "'" + sceneId + "'");
                                            lm.setNeedPush(bsgMsg.split("%")[2]);
                                            LinkageDao.updateLinkage(SceneDetailActivity.this, lm);
                                            String needPush = bsgMsg.split("%")[2];
                                            Message m = new Message();
                                            m.what = 2122;
                                            m.obj = needPush;
                                            handler.sendMessage(m);
                                        }
                                    }
                                }, new MinaResponseTimeOutListener() {
                                    @Override
                                    public void doWhenTimeOut(IoSession session) {
                                        // This is the socket-level timeout, separate from the
                                        // dialog's 12-second timeout. It only closes the dialog
                                        // and shows a toast, so the switch keeps its toggled look.
                                        if (myDialog != null){
                                            myDialog.dismiss();
                                        }
                                        Toast.makeText(SceneDetailActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                                    }
                                }, false), cmd);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

            }
        });

    }
    /**
     * Reads the launch extras. Only in "update" mode does it load the scene, its actions and its
     * linkage, and build the trigger summary. In "add" mode sceneId stays null until the action
     * screen returns one in request 3.
     */
    private void initData(){
        //获取初始化的值
        Bundle bd = new Bundle();
        // The extras Bundle is required, because getString is called on it with no null check.
        bd = this.getIntent().getExtras();
        type = bd.getString("type");dotype = bd.getString("dotype");
        // Opened from the scene list, so the linkage summary is made visible and filled from
        // stored rows.
        if ("update".equals(type)){//当场景全面列表点击进入
            linkage_detail_layout.setVisibility(View.VISIBLE);
            sceneId = bd.getString("sceneId");
            sceneModel = SceneDao.getSceneById(SceneDetailActivity.this, Integer.parseInt(sceneId));
            commonheadertitle.setText(sceneModel.getSceneName());
            //1.查询场景列表数据
            detailModels = db.findAllByWhere(SceneDetailModel.class, "sceneId=" + sceneId);
            //2.查询联动数据
            linkageModel = LinkageDao.getLinkageBySearch(SceneDetailActivity.this, "sceneId=" + "'" + sceneId + "'");
            // This list is kept in the field, and the summary below uses a second query keyed by
            // sceneModel.getId().
            linkageDetailModels = LinkageDetailDao.getLinkageBySearch(SceneDetailActivity.this, "linkageId=" + "'" + sceneId + "'");
            //设置推送
            if (linkageModel != null){
                // The original push and second-action states are captured here so that the 2222
                // handler can restore them after it rewrites the linkage rows.
                needPushTemp = linkageModel.getNeedPush();
                isDoTemp = linkageModel.getIsDo();
                // Posting 2122 sets the switch from the stored value. Because type is "update"
                // here, the 2122 handler does not open the rename screen.
                Message m = new Message();
                m.what = 2122;
                m.obj = needPushTemp;
                handler.sendMessage(m);
            }
            // The summary is built in three strings. Each matching trigger kind below overwrites
            // the title, icon and trignum, while most kinds append to the detail text.
            String linkage_titletxt = "";
            String linkage_detailtxt = "";
            String linkage_repeattxt = "";
            // A manual trigger has no detail or repeat line, so both are hidden.
            if ("manually".equals(dotype)){//手动启动类型(手动设备的联动)
                linkage_titletxt = "手动启动";
                linkage_img.setBackgroundResource(R.drawable.linkage_list_manually_pressed);
                linkage_detail.setVisibility(View.GONE);
                linkage_repeat_layout.setVisibility(View.GONE);
            }
            // The detail rows are looked up by the scene's numeric id.
            List<LinkageDetailModel> linkageDetail = LinkageDetailDao.getLinkageBySearch(SceneDetailActivity.this, " linkageId=" + "'" + sceneModel.getId() + "'");
            // A timer section stores its times as "start,end" in one result. For example, a result
            // "a,b" is shown as getTimer(a) + "-" + getTimer(b) after the label 时间, and a repeat
            // row is shown.
            if (!LinkageUtil.isTimerSectionNull(linkageDetail)){//定时段
                LinkageTempModel linkageTempModel = LinkageUtil.getLinkageTimer(linkageDetail);
                String time = linkageTempModel.getResult();
                String result = LinkageUtil.getTimer(time.split(",")[0]) + "-" + LinkageUtil.getTimer(time.split(",")[1]);
                linkage_detailtxt = "时间：" + result + "　";
                linkage_repeattxt = linkageTempModel.getRepart();
                trignum = linkageTempModel.getTrignum();
                linkage_repeat_layout.setVisibility(View.VISIBLE);
            }
            // The checks run in a fixed order, and the last matching kind decides the title, icon
            // and trignum. In each case the device is found from the MAC of the first detail row,
            // using the kind's tag, and a missing device gives a "plug deleted" title.
            if (!LinkageUtil.isBodyNull(linkageDetail)){//人体感应
                LinkageTempModel linkageTempModel = LinkageUtil.getLinkageBodyInfo(linkageDetail);
                trignum = linkageTempModel.getTrignum();
                String deivcemac = LinkageUtil.getMac(linkageDetail.get(0).getMac(),":body");
                DeviceModel device = DeviceDao.getDeviceByMac(SceneDetailActivity.this,deivcemac);
                if (device != null) {
                    linkage_titletxt = "人体感应（" + device.getName() + "）";
                }else { linkage_titletxt = "人体感应(插座已删除)";}
                linkage_detailtxt = linkage_detailtxt + "感应：开启";
                linkage_img.setBackgroundResource(R.drawable.linkage_list_body_pressed);
            }
            if (!LinkageUtil.isDoorBellNull(linkageDetail)){//魔力按钮
                LinkageTempModel linkageTempModel = LinkageUtil.getDoorBellInfo(linkageDetail);
                trignum = linkageTempModel.getTrignum();
                String deivcemac = LinkageUtil.getMac(linkageDetail.get(0).getMac(),":rf");
                DeviceModel device = DeviceDao.getDeviceByMac(SceneDetailActivity.this,deivcemac);
                if (device != null){
                    linkage_titletxt = "魔力按钮（" + device.getName()+"）";
                }else {linkage_titletxt = "魔力按钮(插座已删除)";}
                linkage_detailtxt = linkage_detailtxt + "魔力按钮：开启";
                linkage_img.setBackgroundResource(R.drawable.linkage_list_rf_pressed);
            }
            if (!LinkageUtil.isMagnetometerNull(linkageDetail)){//门磁
                LinkageTempModel linkageTempModel = LinkageUtil.getMagnetometer1Info(linkageDetail);
                trignum = linkageTempModel.getTrignum();
                String deivcemac = LinkageUtil.getMac(linkageDetail.get(0).getMac(),":mc");
                DeviceModel device = DeviceDao.getDeviceByMac(SceneDetailActivity.this,deivcemac);
                if (device != null){
                    linkage_titletxt = "门磁（" + device.getName() + "）";
                }else {linkage_titletxt = "门磁(插座已删除)";}
                // The magnetometer and plug-state texts are built by LinkageUtil from trignum, so
                // trignum has to be assigned first.
                linkage_detailtxt = linkage_detailtxt + LinkageUtil.getMagnetometerStr(trignum);
                linkage_img.setBackgroundResource(R.drawable.scene_linkage_list_door_pressed);
            }
            if (!LinkageUtil.isDeviceStateNull(linkageDetail)){//插座设置状态
                LinkageTempModel linkageTempModel = LinkageUtil.getDeviceStateInfo(linkageDetail);
                trignum = linkageTempModel.getTrignum();
                String deivcemac = LinkageUtil.getMac(linkageDetail.get(0).getMac(),":deviceState");
                DeviceModel device = DeviceDao.getDeviceByMac(SceneDetailActivity.this,deivcemac);
                if (device != null){
                    linkage_titletxt = "插座（" + device.getName() + "）";
                }else {linkage_titletxt = "插座(插座已删除)";}
                linkage_detailtxt = linkage_detailtxt + LinkageUtil.getDeviceStateStr(trignum);
                linkage_img.setBackgroundResource(R.drawable.scene_linkage_list_device_pressed);
            }
            if (!LinkageUtil.isHumNull(linkageDetail)){//湿度传感器
                LinkageTempModel linkageTempModel = LinkageUtil.getLinkageHumInfo(linkageDetail);
                trignum = linkageTempModel.getTrignum();
                String deivcemac = LinkageUtil.getMac(linkageDetail.get(0).getMac(),":hum");
                DeviceModel device = DeviceDao.getDeviceByMac(SceneDetailActivity.this,deivcemac);
                if (device != null){
                    linkage_titletxt = "环境感应(" + device.getName() + ")";
                }else { linkage_titletxt = "环境感应(插座已删除)";
                }
                linkage_detailtxt = linkage_detailtxt + "湿度：" + linkageTempModel.getResult();
                linkage_img.setBackgroundResource(R.drawable.linkage_list_hum);
            }
            if (!LinkageUtil.isLumNull(linkageDetail)){//光照传感器
                LinkageTempModel linkageTempModel = LinkageUtil.getLinkageLumInfo(linkageDetail);
                trignum = linkageTempModel.getTrignum();
                String deivcemac = LinkageUtil.getMac(linkageDetail.get(0).getMac(),":lum");
                DeviceModel dm = DeviceDao.getDeviceByMac(SceneDetailActivity.this,deivcemac);
                if (dm != null){
                    linkage_titletxt = "环境感应(" + dm.getName() + ")";
                }else {
                    linkage_titletxt = "环境感应(插座已删除)";
                }
                // The light text needs both the trigger number and the stored result value.
                linkage_detailtxt = linkage_detailtxt + "光照：" + LinkageUtil.getLumStr(trignum, linkageTempModel.getResult());
                linkage_img.setBackgroundResource(R.drawable.linkage_list_lum);
            }
            if (!LinkageUtil.isTempNull(linkageDetail)){//温度传感器
                LinkageTempModel linkageTempModel = LinkageUtil.getLinkageTempInfo(linkageDetail);
                trignum = linkageTempModel.getTrignum();
                String deivcemac = LinkageUtil.getMac(linkageDetail.get(0).getMac(),":temp");
                DeviceModel dm = DeviceDao.getDeviceByMac(SceneDetailActivity.this,deivcemac);
                if (dm != null){
                    linkage_titletxt = "环境感应(" + dm.getName() + ")";
                }else { linkage_titletxt = "环境感应(插座已删除)";
                }
                linkage_detailtxt = linkage_detailtxt + "温度：" + linkageTempModel.getResult();
                linkage_img.setBackgroundResource(R.drawable.linkage_list_temp_pressed);
            }
            // A timer point comes last. It replaces the detail text outright instead of appending
            // to it, and it shows the repeat row.
            if (!LinkageUtil.isTimerPointNull(linkageDetail)){//定时点
                LinkageTempModel linkageTempModel = LinkageUtil.getLinkageTimer(linkageDetail);
                trignum = linkageTempModel.getTrignum();
                linkage_titletxt = "定时任务";
                linkage_detailtxt = "时间：" + LinkageUtil.getTimer(linkageTempModel.getResult());
                linkage_repeattxt = linkageTempModel.getRepart();
                linkage_repeat_layout.setVisibility(View.VISIBLE);
                linkage_img.setBackgroundResource(R.drawable.linkage_list_clock_pressed);
            }
            // The repeat days are passed through TimerUtil.getRepart before display. An empty
            // value still reaches it when no timer kind matched.
            linkage_title.setText(linkage_titletxt);
            linkage_detail.setText(linkage_detailtxt);
            linkage_repeat.setText(TimerUtil.getRepart(linkage_repeattxt));
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 returns display texts and a dotype. The repeat row is shown only when the
        // repeat text is non-empty, and the icon is chosen by the returned dotype.
        if (requestCode == 1){
            if (resultCode == RESULT_OK){
                linkage_detail_layout.setVisibility(View.VISIBLE);
                //往标题设置内容
                Bundle bd = new Bundle();
                bd = data.getExtras();
                String linkage_titletxt = bd.getString("linkageTitle");
                String linkage_detailtxt = bd.getString("linkageDetail");
                String linkage_repeattxt = bd.getString("linkageRepeat");
                if (linkage_repeattxt != null && !"".equals(linkage_repeattxt)){
                    linkage_repeat_layout.setVisibility(View.VISIBLE);
                    linkage_repeat.setText(TimerUtil.getRepart(linkage_repeattxt));
                }else {
                    linkage_repeat_layout.setVisibility(View.GONE);
                }
                // The returned dotype replaces the field, and doSave uses it later to decide how
                // to save.
                dotype = bd.getString("dotype");
                linkage_title.setText(linkage_titletxt);
                linkage_detail.setText(linkage_detailtxt);linkage_detail.setVisibility(View.VISIBLE);
                if ("manually".equals(dotype)){//手动启动类型(手动设备的联动)
                    linkage_img.setBackgroundResource(R.drawable.linkage_list_manually_pressed);
                }
                if ("body".equals(dotype)){//人体-图片样式
                    linkage_img.setBackgroundResource(R.drawable.linkage_list_body_pressed);
                }
                if ("hum".equals(dotype)){//湿度传感器-图片样式
                    linkage_img.setBackgroundResource(R.drawable.linkage_list_hum);
                }
                if ("lum".equals(dotype)){//光照传感器-图片样式
                    linkage_img.setBackgroundResource(R.drawable.linkage_list_lum);
                }
                if ("temp".equals(dotype)){//温度传感器-图片样式
                    linkage_img.setBackgroundResource(R.drawable.linkage_list_temp_pressed);
                }
                if ("timer".equals(dotype)){//定时事件-图片样式
                    linkage_img.setBackgroundResource(R.drawable.linkage_list_clock_pressed);
                }
                if ("magnetometer".equals(dotype)) {//门磁-图片样式
                    linkage_img.setBackgroundResource(R.drawable.scene_linkage_list_door_pressed);
                }
                if ("deviceState".equals(dotype))
                {//插座-图片样式
                   linkage_img.setBackgroundResource(R.drawable.scene_linkage_list_device_pressed);
                }
                if ("rf".equals(dotype))
                {//魔力按钮-图片样式
                    linkage_img.setBackgroundResource(R.drawable.linkage_list_rf_pressed);
                }

            }
        }
        // Request 2 comes back from SceneLinkageListActivity. The title is always set to the
        // manual-execution text, the push row is hidden only for "manually", and the manual icon
        // is used.
        if (requestCode == 2){//手动控制
            if (resultCode == RESULT_OK){
                linkage_detail_layout.setVisibility(View.VISIBLE);
                linkage_repeat_layout.setVisibility(View.GONE);
                linkage_detail.setVisibility(View.GONE);
                //往标题设置内容
                Bundle bd = new Bundle();
                bd = data.getExtras();
                dotype = bd.getString("dotype");
                linkage_title.setText("手动执行");
                linkage_detail.setVisibility(View.GONE);
                if ("manually".equals(dotype)){
                    push_layout.setVisibility(View.GONE);
                }else {
                    push_layout.setVisibility(View.VISIBLE);
                }
                linkage_img.setBackgroundResource(R.drawable.linkage_list_manually_pressed);
            }
        }
        // Request 3 comes back from AddSceneActivity with a sceneId. For a new scene this is where
        // sceneId is first set. The action rows are reloaded at once so that doSave, called below
        // in update mode, sees the new actions.
        if (requestCode == 3){//添加场景动作-返回
            if (resultCode == RESULT_OK){
                Bundle bd = new Bundle();
                bd = data.getExtras();
                sceneId = bd.getString("sceneId");
                detailModels = db.findAllByWhere(SceneDetailModel.class, "sceneId=" + sceneId);
                //编辑
                if ("update".equals(type)) {//编辑状态
                     if ("timer".equals(dotype)){//定时事件
                         saveSceneBackTimer("timer");
                     }
                    if ("body".equals(dotype)){//人体
                        saveSceneBackTimer("body");
                    }
                    if ("temp".equals(dotype)){//温度
                        saveSceneBackTimer("temp");
                    }
                    if ("hum".equals(dotype)){//湿度
                       saveSceneBackTimer("hum");
                    }
                    if ("lum".equals(dotype)){//光照
                        saveSceneBackTimer("lum");
                    }
                    if ("magnetometer".equals(dotype)){//门磁
                        saveSceneBackTimer("magnetometer");
                    }
                    if ("deviceState".equals(dotype)){//插座状态
                        saveSceneBackTimer("deviceState");
                    }
                    if ("rf".equals(dotype)) {//魔力按钮
                        saveSceneBackTimer("rf");
                    }
                    //保存数据
                    LogUtil.logMsg(SceneDetailActivity.this,"====back===");
                    // Android delivers onActivityResult before onResume, so this save starts
                    // before getSceneDetailData refreshes the list.
                    doSave();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_detail);
        //静态全局变量
        sceneDetailActivity = this;
        // The static command is cleared on every launch, so a value left by an earlier instance
        // cannot leak into this scene's save.
        linakgeCMD = "";
        db = FinalDb.create(SceneDetailActivity.this);
        handler = new Handler(this);
        // Replies to the add and delete linkage commands come back to this activity through this
        // handler.
        minaHandler = new MinaHandler(this,this);
        //初始化头部和控件
        initView();
        //设置数据
        initData();
        //下面是场景list的内容
        sceneDataAdapter = new SceneDataAdapter(SceneDetailActivity.this, list);
        // The adapter is attached after initData, and its rows are filled in onResume.
        scene_list.setAdapter(sceneDataAdapter);
    }

    /**
     * An alternative header with a title, a back button and a complete button. Tapping the title
     * only finishes, while the back button applies the same discard rule as onClick and onKeyDown.
     */
    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView)findViewById(R.id.hongmi_header_title);hongmi_header_title.setText("添加场景");
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SceneDetailActivity.this.finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton)findViewById(R.id.hongmi_header_back);
        // This uses a touch listener, not a click listener, so the first touch event (usually the
        // down event) deletes and finishes at once. Returning true consumes the event.
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                //取消当前编辑，并删除当前编辑
                if ("add".equals(type)){
                    // A new scene is saved as soon as actions are added, so cancelling in "add"
                    // mode deletes the scene row and its action rows. In "update" mode nothing is
                    // deleted.
                    if (sceneId != null && !"".equals(sceneId)){//存在的场景点击取消则删除该场景
                        SceneDao.deleteSceneById(SceneDetailActivity.this, Integer.parseInt(sceneId));
                        SceneDao.deleteSceneDetailBySceneId(SceneDetailActivity.this, "sceneId=" + Integer.parseInt(sceneId));
                    }
                }
                SceneDetailActivity.this.finish();
                return true;
            }
        });
        ImageButton hongmi_header_rightbtn = (ImageButton)findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
        // The complete button runs the same save as the common header's "complete" button.
        hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //保存场景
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

    /**
     * One click handler serves the header buttons and the two pairs of label and layout views, by
     * matching the view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commonheaderrightbtn: {//点击完成
                doSave();//保存
                break;
            }
            case R.id.commonheaderleftbtn: {//点击回退
                //编辑状态点击取消不保存
                if ("add".equals(type)) {
                    // This is the same discard rule as the alternate header and the back key:
                    // delete only when the mode is "add" and a sceneId already exists.
                    if (sceneId != null && !"".equals(sceneId)) {//存在的场景点击取消则删除该场景
                        SceneDao.deleteSceneById(SceneDetailActivity.this, Integer.parseInt(sceneId));
                        SceneDao.deleteSceneDetailBySceneId(SceneDetailActivity.this, "sceneId=" + Integer.parseInt(sceneId));
                    }
                }
                finish();
                break;
            }
            case R.id.scene_linkage://点击联动
            // The current sceneId, dotype and summary texts are passed to
            // SceneLinkageListActivity, so the editor opens with what is shown. The result arrives
            // as request 2.
            case R.id.scene_linkage_layout: {
                Bundle bd = new Bundle();
                bd.putString("sceneId", sceneId);bd.putString("dotype",dotype);
                bd.putString("linkage_title",""+linkage_title.getText());
                // The detail and repeat texts are joined with a full-width space, so the editor
                // gets one line of text.
                bd.putString("linkage_detail",linkage_detail.getText() + "　" + linkage_repeat.getText());
                Intent it = new Intent(SceneDetailActivity.this, SceneLinkageListActivity.class);
                it.putExtras(bd);startActivityForResult(it, 2);
                break;
            }
            case R.id.scene_action://点击动作
            case R.id.scene_detail_layout: {
                Intent it = new Intent(SceneDetailActivity.this, AddSceneActivity.class);
                // actionType edit and the sceneId are sent only when actions already exist.
                // Otherwise AddSceneActivity opens without an id, and returns the new one in
                // request 3.
                if (detailModels != null && detailModels.size() > 0){
                    it.putExtra("actionType","edit");it.putExtra("sceneId",""+sceneId);
                }
                startActivityForResult(it, 3);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 保存场景
     */
    private void doSave(){
        // The save first checks that a trigger (dotype) and at least one action exist. Manual
        // triggers are saved locally only, or their old linkage is deleted. Other triggers have
        // linakgeCMD completed and sent to a plug, and the outcome arrives in handleMessage. The
        // 30-second dialog stays open until a reply handler or its own timeout closes it.
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(SceneDetailActivity.this, getResources().getString(R.string.title_alert),
                "loading", 30000, new SuperProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        Toast.makeText(SceneDetailActivity.this,"" + getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
                    }
                });
        //1.先获取联动序号
        String linkageNum = "";
        // An existing linkage keeps its number and is tagged "#update". A new one gets a number
        // from LinkageUtil.getRandom and is tagged "#save".
        linkageModel = LinkageDao.getLinkageBySearch(SceneDetailActivity.this, "sceneId=" + "'" + sceneId + "'");
        if (linkageModel != null){
            linkageNum = linkageModel.getLinkageNum() + "#update";
        }else {
            linkageNum = LinkageUtil.getRandom() + "#save";//创建ID保存：
        }
        // The stored detail rows are read now, so that getDeleteConditions can add the old
        // conditions to the command below.
        linkageDetailModels = LinkageDetailDao.getLinkageBySearch(SceneDetailActivity.this, "linkageId=" + "'" + sceneId + "'");
        //2、获取动作指令
        LinkageUtil lu = new LinkageUtil();
        String sendMsg = "";
        LogUtil.logMsg(SceneDetailActivity.this, "=============start====");
        // The checks run in order: a trigger must be set, then actions must exist, then linakgeCMD
        // decides between a linkage save and a linkage removal.
        if (dotype != null && !"".equals(dotype)){
            if (detailModels != null && detailModels.size() >= 1){//有执行动作
                if (linakgeCMD != null && !"".equals(linakgeCMD)){//有联动
                    // A manual trigger with a command sends nothing to a plug. It only confirms,
                    // and for a new scene it opens UpdateTitleActivity with the scene id and name
                    // so the user can name it.
                    if ("manually".equals(dotype)){//只保存联动
                        if (myDialog != null){myDialog.dismiss();}
                        //手动执行，添加场景。调用修改标题的方法 传值不同，此时需要传 sceneId
                        if ("add".equals(type)) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", Integer.parseInt(sceneId));
                            SceneModel sceneModel = SceneDao.getSceneById(SceneDetailActivity.this, Integer.parseInt(sceneId));
                            bundle.putString("title", sceneModel.getSceneName());
                            bundle.putString("name", sceneModel.getSceneName());
                            bundle.putString("type", "sceneInfo");
                            Intent intent = new Intent();
                            intent.setClass(SceneDetailActivity.this, UpdateTitleActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        // Switching to "update" stops the back paths from deleting the scene,
                        // which has now been kept.
                        type = "update";
                        Toast.makeText(SceneDetailActivity.this, "设置成功", Toast.LENGTH_LONG).show();
                    }else {//保存联动操作
                        // getDeviceMac(true), called next, sets deviceMac and devicePwd, and may
                        // set trignum to a free timer point ("16" or "17"). All three values are
                        // used in the replacements below.
                        sendMsg = lu.getActionCmd(SceneDetailActivity.this, detailModels,db);
                        //1-3、获取设备mac
                        getDeviceMac(true);
                        //2-2、设置联动触发号&触发设备mac&触发设备的密码
                        if (trignum != null && !"".equals(trignum) && !trignum.equals("none")) {
                            // The trigger placeholder is filled only if a real trigger number is
                            // known, meaning anything other than empty or "none".
                            linakgeCMD = linakgeCMD.replace(linkageTrignum, trignum);
                        }
                        //当触发条件为定时，并且点已经达到上限的时候提示用户需要删除之前的联动
                        if (trignum == null || "".equals(trignum) || linakgeCMD.contains(linkageTrignum) || trignum.equals("none")) {
                            // For a timer trigger that still has no number, LinkageUtil.getTrigNum
                            // is asked for a free point on deviceMac. A result of "none" or ""
                            // means every point is taken, so the user is told to delete an older
                            // scene, and the save stops.
                            if ("timer".equals(dotype)) {
                                int linkagePoints = 0;
                                boolean isTimer,isNullPoint;
                                isTimer = true;
                                isNullPoint = true;
                                trignum = LinkageUtil.getTrigNum(SceneDetailActivity.this, linkagePoints, isTimer, isNullPoint, deviceMac);
                                if (trignum.equals("none") || "".equals(trignum)) {
                                    if (myDialog != null) {myDialog.dismiss();}
                                    Toast.makeText(SceneDetailActivity.this, "联动触发时间点条件已到上限。请删除之前的场景后重试", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                linakgeCMD = linakgeCMD.replace(linkageTrignum, trignum);
                            }
                        }
                        // All remaining placeholders are filled in one chain. For example, a
                        // template "wan_phone%%" + linkageNum + "%%" + change + "%%" +
                        // linkageSendMSG + "%%linkage" becomes the real number, such as
                        // "123#update", and the real action command.
                        linakgeCMD = linakgeCMD.replace(SceneDetailActivity.linkageNum, linkageNum).replace(linkageSendMSG, sendMsg).replace(linkageMac, deviceMac).replace(linkagePwd, devicePwd);
                        // A linkage-number token still present means the command did not come from
                        // a template that used the placeholders. The save is reported as failed
                        // and nothing is sent.
                        if (linakgeCMD.contains(SceneDetailActivity.linkageNum)) {//出现异常
                            if (myDialog != null) {myDialog.dismiss();}
                            Toast.makeText(SceneDetailActivity.this, "保存触发条件出现异常，请重新设置", Toast.LENGTH_LONG).show();
                        } else {
                            //2-3、替换原有联动指令与设备mac->发送到插座
                            //新联动
                            String newCondition = linakgeCMD.split("%%")[2];//获取新建联动的条件
                            // Fields are split on "%%": index 2 holds the conditions and index 3
                            // the action. The old conditions produced by LinkageUtil go in front
                            // of the new ones, so one command both replaces the old linkage on the
                            // plug and sets the new one.
                            String oldCondition = LinkageUtil.getDeleteConditions(SceneDetailActivity.this, linkageDetailModels);//获取旧联动的条件
                            String s = linakgeCMD.split("%%")[2];
                            // substring(1) on the joined string drops its first character. With an
                            // empty oldCondition that character is the "%" separator, so "" + "%"
                            // + "N" becomes "N".
                            String condition = oldCondition + "%" + newCondition;
                            LogUtil.logMsg(SceneDetailActivity.this, "=============condition====");
                            String doMsg = linakgeCMD.split("%%")[3];
                            // The rebuilt command has five %%-separated fields: the prefix, the
                            // number, the conditions, the action and the linkage tag. The 2222
                            // handler later reads fields 1 and 2 from the stored copy.
                            linakgeCMD = "wan_phone%%" + linkageNum + "%%" + condition.substring(1) + "%%" + doMsg + "%%linkage";
                            LogUtil.logMsg(SceneDetailActivity.this, "=============end====");
                            String userJID = "" + linkageMac + "@addlinkage.plugcloud.example";
                            // Smart2Thread gets the handler and minaHandler, so the plug's reply
                            // reaches receiveMsg and then doSaveBack. Java Strings are immutable,
                            // so the thread keeps the command as it stood here, even though the
                            // field changes below.
                            Smart2Thread smart2Thread = new Smart2Thread(linakgeCMD, userJID, SceneDetailActivity.this, null, handler, null, "addlinkage", minaHandler);
                            smart2Thread.start();
                            //2-4、获取已删除指令，用于本地数据库保存
                            linakgeCMD = linakgeCMD.replace(oldCondition, "");
                            linakgeCMD = linakgeCMD.substring(1);
                        }
                    }
                }else{//场景没有联动
                    // A manual trigger with no command means the scene should have no linkage, so
                    // deleteScene removes any stored one from the plug.
                    if ("manually".equals(dotype)){//手动执行的情况，如果场景没有联动，将联动删除
                        linakgeCMD = "";
                        deleteScene();
                    }else {//不是手动执行的情况，关闭对话框
                        // A non-manual trigger with no command sends nothing, and the dialog is
                        // just closed.
                        if (myDialog != null){myDialog.dismiss();}
                    }
                }
            }else{//没有执行动作
                // At least one action is required. The dialog opened above is closed after the
                // toast.
                Toast.makeText(SceneDetailActivity.this,"执行动作不能为空",Toast.LENGTH_LONG).show();
                if (myDialog != null) {myDialog.dismiss();}
            }
        }else{//触发条件不能为空
            // When no trigger kind is set, nothing is sent.
            Toast.makeText(SceneDetailActivity.this,"触发条件不能为空",Toast.LENGTH_LONG).show();
            if (myDialog != null) {myDialog.dismiss();}
        }
    }
    /**
     * Picks the plug that will hold the linkage. It first tries the devices named by the actions,
     * and only online, authorised plugs that pass getSaveDeviceInfo are accepted. If none is
     * accepted, it tries the plugs from ShortcutDao, whatever their online state. When nothing
     * succeeds, deviceMac and devicePwd keep the last candidate tried.
     */
    private void getDeviceMac(boolean isPoint){
        boolean isZha=false;
        for (final SceneDetailModel sdm:detailModels){
            int modelType = sdm.getType();
            // Types 3, 14, 15 and 17 carry their own MAC. Type 6 and the remote types take the MAC
            // of their RemoteControlModel, and a missing remote skips the row. Any other type
            // keeps deviceMac from the previous row.
            if (modelType == 3|| modelType == 14|| modelType == 15|| modelType == 17){//直接使用动作自带的mac
                deviceMac = sdm.getMac();
            }else if (modelType == 6) {//如果是是灯
                RemoteControlModel controlModel = db.findById(sdm.getControlId(), RemoteControlModel.class);
                if (controlModel == null){
                    continue;
                }
                deviceMac = controlModel.getMac();
            }else if (modelType == 4 || modelType == 10 || modelType == 11 || modelType == 5 || modelType == 7 || modelType == 8 || modelType == 9 || modelType == 12 || modelType == 13) {//如果是遥控
                RemoteControlModel controlModel = db.findById(sdm.getControlId(), RemoteControlModel.class);
                if (controlModel == null){
                    continue;
                }
                deviceMac = controlModel.getMac();
            }
            // The password is looked up for every candidate, so devicePwd always goes with the
            // current deviceMac.
            DeviceModel dm = DeviceDao.getDeviceByMac(SceneDetailActivity.this, deviceMac);
            devicePwd = DataUtil.getDevicePWD(SceneDetailActivity.this, deviceMac);
            // A device counts as authorised unless getIsAuth() is exactly "n". getIsOnline must be
            // 1.
            if (dm != null && !"n".equals(dm.getIsAuth()) && dm.getIsOnline() == 1) {
                if (getSaveDeviceInfo(isPoint))
                {
                    isZha=true;
                    break;
                }
            }
        }

        // The fallback runs only when no action device was accepted.
        if (!isZha)
        {

            // Plugs come from ShortcutDao with argument 1, and the first one that
            // getSaveDeviceInfo accepts ends the search.
            List<ShortCutModel> dms =ShortcutDao.getShortDeviceList(SceneDetailActivity.this,1);
            if (dms != null && dms.size() > 0) {
                final ShortCutModel[] devices = new ShortCutModel[dms.size()];
                String[] deviceName = new String[dms.size()];

                for (int j = 0; j < dms.size(); j++) {
                    deviceName[j] = dms.get(j).getDeviceTitle();
                    devices[j] = dms.get(j);
                    deviceMac = dms.get(j).getDeviceMac();

                        DeviceModel dm = DeviceDao.getDeviceByMac(SceneDetailActivity.this, deviceMac);
                        devicePwd = DataUtil.getDevicePWD(SceneDetailActivity.this, deviceMac);
                        // Unlike the first pass, this one does not require the plug to be online.
                        if (dm != null && !"n".equals(dm.getIsAuth())) {
                            if (getSaveDeviceInfo(isPoint))
                            {

                                return;
                            }
                        }

                    }
            }else
            {
                // When there are no candidate plugs, a toast says no usable plug was found.
                Toast.makeText(SceneDetailActivity.this,"未发现可用插座",Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Checks whether the plug at deviceMac can take a new linkage point, and as a side effect
     * writes a free timer point into trignum. It returns false at once for the cases tested below:
     * checkMac returning 1, version 6, or a direct-connect plug.
     */
    private boolean getSaveDeviceInfo(boolean isPoint) {
        DeviceModel dm = DeviceDao.getDeviceByMac(SceneDetailActivity.this, deviceMac);
        if (DataUtil.checkMac(deviceMac) == 1 || dm.getVersion() == 6) {
            return false;
        } else {
            if (dm == null || dm.getIsDirect() == 1) {
                return false;
            } else {
                boolean hasTemp1 = false, hasTemp2 = false, hasTemp4 = false, hasTemp5 = false, hasTemp6 = false, hasTemp7 = false;
                //3-1、获取设备已有的联动，并判断联动点是否已满
                List<LinkageDetailModel> linkageDetail = LinkageDetailDao.getLinkageBySearch(SceneDetailActivity.this, "mac like '%" + deviceMac + "%'");
                // Every stored detail row whose mac contains deviceMac is scanned, and timer slots
                // 1, 2, 4, 5, 6 and 7 are marked as used when their value is non-empty.
                if (linkageDetail != null && linkageDetail.size() > 0) {
                    for (int i = 0; i < linkageDetail.size(); i++) {
                        if (linkageDetail.get(i).getTimer1() != null && !"".equals(linkageDetail.get(i).getTimer1())) {
                            hasTemp1 = true;
                        }
                        if (linkageDetail.get(i).getTimer2() != null && !"".equals(linkageDetail.get(i).getTimer2())) {
                            hasTemp2 = true;
                        }
                        if (linkageDetail.get(i).getTimer4() != null && !"".equals(linkageDetail.get(i).getTimer4())) {
                            hasTemp4 = true;
                        }
                        if (linkageDetail.get(i).getTimer5() != null && !"".equals(linkageDetail.get(i).getTimer5())) {
                            hasTemp5 = true;
                        }
                        if (linkageDetail.get(i).getTimer6() != null && !"".equals(linkageDetail.get(i).getTimer6())) {
                            hasTemp6 = true;
                        }
                        if (linkageDetail.get(i).getTimer7() != null && !"".equals(linkageDetail.get(i).getTimer7())) {
                            hasTemp7 = true;
                        }
                    }
                } else {
                    hasTemp1 = false;
                }
                //空闲的触发点
                if (!hasTemp6) {
                    // Slot 6 maps to trigger "16" and slot 7 to "17". When both are free, the
                    // later check wins, so trignum ends up "17". When both are used, trignum keeps
                    // its previous value.
                    trignum = "16";
                }
                if (!hasTemp7) {
                    trignum = "17";
                }
                // A section query (isPoint false) succeeds unless slots 1, 2, 4 and 5 are all
                // used.
                if (isPoint == false&& !(hasTemp1 && hasTemp2 && hasTemp4 && hasTemp5))//定时段的查询
                {

                    return true;
                } else if (isPoint == true) {
                    // A point query succeeds if slot 6 or slot 7 is free. For example, with slot 6
                    // used and slot 7 free, it returns true with trignum "17".
                    if (!hasTemp6 || !hasTemp7)

                    {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * 获取场景动作列表数据
     */
    private void getSceneDetailData() {
        // Rebuilds the list rows from the current actions. Each row gets a title, an icon, a
        // detail text, the dotype and a status. getImage picks the icon, and getStatusText or
        // getDeviceType gives the status.
        detailModels = db.findAllByWhere(SceneDetailModel.class, "sceneId=" + sceneId);
        // The list is cleared even if the query finds no actions, so deleted actions disappear
        // from the screen.
        if (list != null && list.size() > 0)list.clear();
        if (detailModels != null && detailModels.size() > 0){
            // The push row is hidden for manual triggers and shown for all others, but only when
            // there are actions.
            if ("manually".equals(dotype)){
                push_layout.setVisibility(View.GONE);
            }else {
                push_layout.setVisibility(View.VISIBLE);
            }
            for (SceneDetailModel model : detailModels) {
                HashMap<String,Object> map = new HashMap<String,Object>();
                // Defaults are the action title, the "on" text, and a status that stays empty
                // while getDetailStatus is 0.
                map.put("title",model.getTitle());map.put("img",getImage(model.getType()));map.put("detail","开");map.put("dotype",dotype);
                map.put("dostatus",model.getDetailStatus() == 0?"":getStatusText(model.getDetailStatus()));//执行状态
                int modelType = model.getType();
                // Type 1 rows keep these defaults unchanged.
                if (modelType == 1) {
                    //类型1保持默认显示内容
                } else if (modelType == 6|| model.getType() == 4 || modelType == 10 || modelType == 11
                        || modelType == 5|| modelType == 7 || modelType == 8 || modelType == 9 || modelType == 12 || modelType == 13) {
                    // Remote-based rows show the remote's name as the title and the action title
                    // as the detail. A missing remote shows a "remote (deleted)" title instead.
                    int remoteControlId = model.getControlId();
                    RemoteControlModel controlModel = db.findById(remoteControlId, RemoteControlModel.class);
                    if (controlModel != null) {
                        map.put("title", controlModel.getName());
                        map.put("detail", model.getTitle());
                    } else {
                        map.put("title", "遥控(已删除) ");
                        map.put("detail", model.getTitle());
                    }
                    map.put("dostatus",model.getDetailStatus() == 0?"":getStatusText(model.getDetailStatus()));//执行状态
                } else{
                    // Plug-style rows need their device. If it is missing, the row keeps the
                    // defaults set above.
                    String dString;DeviceModel deviceModel = DeviceDao.getDeviceByMac(SceneDetailActivity.this, model.getMac());
                    if (deviceModel != null){
                        dString = "开";
                        // Actions 1, 2 and 3 map to off, night light on and night light off. Any
                        // other action number shows "on".
                        if (model.getAction() == 1) {
                            dString = "关";
                        }else if (model.getAction() == 2){
                            dString = "小夜灯开";
                        }else if (model.getAction() == 3){
                            dString = "小夜灯关";
                        }
                        // Type 16 overrides this with alarm wording, where action 1 means alarm
                        // off and every other value means alarm on.
                        if (model.getType() == 16){//报警器，动作1为关
                            dString = "报警开";
                            if (model.getAction() == 1){dString = "报警关";}
                        }
                        // For these rows, a status of 0 shows the device's online or offline state
                        // instead of an empty text.
                        map.put("title",deviceModel.getName());map.put("detail",dString);map.put("dostatus",model.getDetailStatus() == 0?getDeviceType(deviceModel.getMac()):getStatusText(model.getDetailStatus()));
                    }

                }
                // Every action gets a row, even when its device or remote is missing.
                list.add(map);
            }
        }
    }

    /**
     * Status codes 2, 3 and 5 map to success, failure and no permission. Every other code, 0
     * included, gives "".
     */
    public String getStatusText(int status)
    {
        String dString="";
        if (status == 2)//执行成功
        {
            dString = "执行成功";
        } else if (status == 3) {//执行失败
            dString = "执行失败";
        } else if (status == 5) {//没有权限
            dString = "没有权限";
        } else {
            dString = "";
        }
        return dString;
    }

    /**
     * Returns "offline" both for a device that is not online and for a MAC with no stored device.
     */
    public String getDeviceType(String mac) {
        DeviceModel deviceModel = DeviceDao.getDeviceByMac(SceneDetailActivity.this, mac);
        String deviceType = "";
        if (deviceModel != null && deviceModel.getIsOnline() == 1) {
            deviceType = getResources().getString(R.string.online);
        } else {
            deviceType = getResources().getString(R.string.offline);
        }
        return deviceType;
    }

    /**
     * Unknown type ids fall back to the type-1 icon.
     */
    private int getImage(int typeId){
        int imageRes = R.drawable.addscene_type1;
        switch (typeId) {
            case 1: {
                imageRes = R.drawable.addscene_type1;
                break;
            }
            case 2: {
                imageRes = R.drawable.addscene_type2;
                break;
            }
            case 3: {
                imageRes = R.drawable.addscene_type3;
                break;
            }
            case 4: {
                imageRes = R.drawable.addscene_type4;
                break;
            }
            case 5: {
                imageRes = R.drawable.addscene_type5;
                break;
            }
            case 6: {
                imageRes = R.drawable.addscene_type6;
                break;
            }
            case 7: {
                imageRes = R.drawable.addscene_type7;
                break;
            }
            case 8: {
                imageRes = R.drawable.addscene_type8;
                break;
            }
            case 9: {
                imageRes = R.drawable.addscene_type9;
                break;
            }
            case 10: {
                imageRes = R.drawable.addscene_type10;
                break;
            }
            case 11: {
                imageRes = R.drawable.addscene_type11;
                break;
            }
            case 12: {
                imageRes = R.drawable.addscene_type12;
                break;
            }
            case 13: {
                imageRes = R.drawable.addscene_type13;
                break;
            }
            case 14: {
                imageRes = R.drawable.addscene_type14;
                break;
            }
            // Types 14 and 15 share the same icon.
            case 15: {
                imageRes = R.drawable.addscene_type14;
                break;
            }
            case 16: {
                imageRes = R.drawable.addscene_type16;
                break;
            }
            case 17: {
                imageRes = R.drawable.addscene_type17;
                break;
            }
            default: {
                break;
            }
        }
        return imageRes;
    }

    /**
     * Socket timeouts on the linkage commands are not handled here. doSave's dialog shows its own
     * timeout toast after 30 seconds.
     */
    @Override
    public void doWhenTimeOut(IoSession session) {
    }
    //mina的回调
    @Override
    public void receiveMsg(Object message) {
        // Replies to the add and delete linkage commands are passed on as raw text, with no Base64
        // decoding, unlike the push replies.
        String backMsg = ""+message;
        LogUtil.logMsg(SceneDetailActivity.this, "======backMsg======" + backMsg);
        doSaveBack(backMsg);
    }
    @Override
    public boolean handleMessage(Message msg) {
        // Code 1111 covers a "fail" reply, a repeated linkage number and a failed push change, and
        // all three show the timeout toast.
        if (msg.what == 1111) {
            if (myDialog != null) {myDialog.dismiss();}
            Toast.makeText(SceneDetailActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
        }
        // Code 2222 means the plug accepted the add or delete command. The local linkage rows for
        // this scene are dropped first and then rebuilt from linakgeCMD, so the database matches
        // what was sent.
        if (msg.what == 2222){//成功保存联动
            LinkageDetailDao.deleteLinkageDetail(SceneDetailActivity.this, "linkageId=" + "'" + sceneId + "'");
            LinkageDao.deleteLinkage(SceneDetailActivity.this, "sceneId=" + "'" + sceneId + "'");//删除联动
            // For a manual trigger, which arrives here after deleteScene, dropping the rows is all
            // there is to do.
            if ("manually".equals(dotype)){//只保存联动
                if (myDialog != null){myDialog.dismiss();}
                type = "update";
                Toast.makeText(SceneDetailActivity.this, "设置成功", Toast.LENGTH_LONG).show();
                return false;
            }
            //1、先保存联动
            String linkageNum = linakgeCMD.split("%%")[1];
            String conditions = linakgeCMD.split("%%")[2];
            String[] conditionList = conditions.split("%");
            List<String> trigNums = new ArrayList<String>();
            for (int i = 0; i < conditionList.length; i++) {
                LinkageDetailModel lm = null;
                    // Each condition's parts are: 0 the MAC, 2 the trigger number, 3 the open
                    // value, 4 the close value, 5 the repeat and 6 the set flag.
                    String mac = conditionList[i].split("#")[0];
                String op;
                if (conditionList[i].split("#")[3].equals("none")){
                    op ="";
                }else{
                   op = conditionList[i].split("#")[3];
                }

                String cl;
                if (conditionList[i].split("#")[4].equals("none")){
                    cl ="";
                }else{
                    cl = "," + conditionList[i].split("#")[4];

                }

                // The value "none" becomes empty. For example, "A#x#16#v1#v2#r#set" gives tempVal
                // "v1,v2", while "A#x#16#v1#none#r#set" gives just "v1".
                String tempVal = op + cl;
                String repeat = conditionList[i].split("#")[5];
                String isSet = conditionList[i].split("#")[6];
                // Conditions marked "unset" are removal orders for old points, so they are neither
                // stored nor counted as triggers.
                if (!"unset".equals(isSet)) {
                    String trigNum = conditionList[i].split("#")[2];
                    trigNums.add(trigNum);//获取联动触发值
                    // After the deletion above, a row for this scene exists here only if an
                    // earlier pass of this loop saved one. So the first set condition is saved,
                    // and later ones go through updateLinkage.
                    List<LinkageDetailModel> ldms = LinkageDetailDao.getLinkageBySearch(SceneDetailActivity.this, "linkageId=" + "'" + sceneId + "'");
                    if (ldms != null && ldms.size() > 0) {
                        lm = ldms.get(0);
                    }
                    if (lm != null) {//更新联动
                        LinkageDetailModel ldm = LinkageUtil.setLinkageDetailModel(SceneDetailActivity.this, trigNum, sceneId, mac, tempVal, repeat);
                        LinkageDetailDao.updateLinkage(SceneDetailActivity.this, ldm);
                    } else {//保存联动
                        LinkageDetailModel ldm = LinkageUtil.setLinkageDetailModel(SceneDetailActivity.this, trigNum, sceneId, mac, tempVal, repeat);
                        LinkageDetailDao.saveLinkage(SceneDetailActivity.this, ldm);
                    }
                }
            }
            // The parent linkage row lists every trigger number that was kept, under the number
            // from the command.
            LinkageModel lm = LinkageUtil.setLinkageModel(SceneDetailActivity.this, trigNums, sceneId, linkageNum);
            // The push and second-action states from before the edit are put back, because the
            // rows that held them were deleted above.
            lm.setNeedPush(needPushTemp);
            lm.setIsDo(isDoTemp);
            LinkageDao.saveLinkage(SceneDetailActivity.this, lm);
            //同时保存场景消息
            if (needPushTemp == null && scene_linkage_push_msg.getChecked()){//进来时没有推送，现在开启
                isNeedSavePush = true;
            }else if (needPushTemp != null && "y".equals(needPushTemp) && !scene_linkage_push_msg.getChecked()){
                //进来时有推送，现在关闭
                isNeedSavePush = true;
            }else if (needPushTemp != null && "n".equals(needPushTemp) && scene_linkage_push_msg.getChecked()){
                isNeedSavePush = true;
            }else {isNeedSavePush = false;}
            if (isNeedSavePush){
                LogUtil.logMsg(SceneDetailActivity.this,"PPPPPPPPPPPPPPPPP");
                final LinkageModel lm2 = LinkageDao.getLinkageBySearch(SceneDetailActivity.this, "sceneId=" + "'" + sceneId + "'");
                // If the rebuilt row has no usable linkage info, the switch is reset to off and
                // the save ends.
                if (LinkageUtil.isNullLinkageInfo(lm2)){//清空状态
                    Toast.makeText(SceneDetailActivity.this,getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
                    scene_linkage_push_msg.setChecked(false);
                    if (myDialog != null){myDialog.dismiss();}
                    return false;
                }
                String linkageNum2 = lm2.getLinkageNum();
                //切换当前联动推送状态
                String needPush = lm2.getNeedPush();
                // The stored state equals needPushTemp, so flipping it gives the switch's new
                // state. For example, "n" on entry with the switch on sends "y", and null on entry
                // with the switch on also sends "y".
                if (needPush != null && needPush.equals("y")){
                    needPush = "n";
                }else {needPush = "y";  }
                sceneModel = SceneDao.getSceneById(SceneDetailActivity.this, Integer.parseInt(sceneId));
                if (sceneModel != null){
                    String phoneMac = NetUtil.getMacAddress(SceneDetailActivity.this);
                    phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
                    String cmd = "wan%" + linkageNum2 + "%" + needPush + "%" + sceneModel.getSceneName() + "%" + phoneMac + "%linkage_needPush";
                    try {
                        cmd = "saveIsLinkageNeedPush:" + Base64Util.encode(cmd);
                        MinaUtil.sendMsg(new MinaHandler(new MinaListener() {
                            @Override
                            public void receiveMsg(Object message) {
                                String bsgMsg = "" + message;
                                byte[] decoded = Base64Util.decode(bsgMsg);
                                try {
                                    bsgMsg = new String(decoded,"UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                if (bsgMsg.equals("fail")){
                                    Message m = new Message();
                                    m.what = 1111;
                                    handler.sendMessage(m);
                                }else if (bsgMsg.contains("linkage_push_ack")) {
                                    if (myDialog != null) {
                                        myDialog.dismiss();
                                    }
                                    LinkageModel lm = LinkageDao.getLinkageBySearch(SceneDetailActivity.this, "sceneId=" + "'" + sceneId + "'");
                                    lm.setNeedPush(bsgMsg.split("%")[2]);
                                    LinkageDao.updateLinkage(SceneDetailActivity.this, lm);
                                    String needPush = bsgMsg.split("%")[2];
                                    Message m = new Message();
                                    m.what = 2122;
                                    m.obj = needPush;
                                    handler.sendMessage(m);
                                }
                            }
                        }, new MinaResponseTimeOutListener() {
                            @Override
                            public void doWhenTimeOut(IoSession session) {
                                if (myDialog != null){
                                    myDialog.dismiss();
                                }
                                Toast.makeText(SceneDetailActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                            }
                        }, false), cmd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return false;
                }
            }else {
                // No push change is needed, so the save finishes here. A new scene goes on to the
                // rename screen, and the mode becomes "update".
                if (myDialog != null) {
                    myDialog.dismiss();
                }
                //手动执行，添加场景。调用修改标题的方法 传值不同，此时需要传 sceneId
                if ("add".equals(type)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", Integer.parseInt(sceneId));
                    SceneModel sceneModel = SceneDao.getSceneById(SceneDetailActivity.this, Integer.parseInt(sceneId));
                    bundle.putString("title", sceneModel.getSceneName());
                    bundle.putString("name", sceneModel.getSceneName());
                    bundle.putString("type", "sceneInfo");
                    Intent intent = new Intent();
                    intent.setClass(SceneDetailActivity.this, UpdateTitleActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                type = "update";
            }
            // This toast is shown on both branches. On the push branch it appears before the push
            // reply arrives.
            Toast.makeText(SceneDetailActivity.this, "设置成功", Toast.LENGTH_LONG).show();
        }
        // Code 2122 carries a needPush value and sets the switch to on only for "y". In "add" mode
        // it also ends the save by opening the rename screen, which is how the push branch of 2222
        // finishes.
        if (msg.what == 2122){
            if (myDialog != null){myDialog.dismiss();}
            // Concatenating with "" turns a null obj into the text "null", which lands in the off
            // branch.
            String needPush =  ""+msg.obj;
            if (needPush != null && needPush.equals("y")){
                scene_linkage_push_msg.setChecked(true);
            }else {
                scene_linkage_push_msg.setChecked(false);
            }
            if ("add".equals(type)) {
                Bundle bundle = new Bundle();
                bundle.putInt("id", Integer.parseInt(sceneId));
                SceneModel sceneModel = SceneDao.getSceneById(SceneDetailActivity.this, Integer.parseInt(sceneId));
                bundle.putString("title", sceneModel.getSceneName());
                bundle.putString("name", sceneModel.getSceneName());
                bundle.putString("type", "sceneInfo");
                Intent intent = new Intent();
                intent.setClass(SceneDetailActivity.this, UpdateTitleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                type = "update";
            }
        }
        return false;
    }
    /**
     * Sorts a linkage reply. An exact "fail" gives 1111. A reply containing linkage_ack gives 1111
     * when it also reports repeat_linkagenum, meaning the number is already in use, and 2222
     * otherwise. Any other text is ignored, so the dialog stays open until its own timeout.
     */
    private void doSaveBack(String bsgMsg){
        if (bsgMsg.equals("fail")){//失败
            Message m = new Message();
            m.what = 1111;
            handler.sendMessage(m);
        }else if (bsgMsg.contains("linkage_ack")){//成功回复
            if (bsgMsg.contains("repeat_linkagenum")){//代表联动序列已被使用
                Message m = new Message();
                m.what = 1111;
                handler.sendMessage(m);
            }else{//保存联动
                Message m = new Message();
                m.what = 2222;
                handler.sendMessage(m);
            }

        }
    }
    @Override
    protected void onResume() {
        // The rows are rebuilt on every return to the screen, so actions added in AddSceneActivity
        // appear without a restart.
        getSceneDetailData();
        sceneDataAdapter.notifyDataSetChanged();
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
        // MobclickAgent is paired with its onResume call in onResume. The onResume call is wrapped
        // in try/catch, but this one is not.
        MobclickAgent.onPause(this);
    }
    /**
     * 删除场景联动动作指令
     */
    private void deleteScene(){
        // Removes the scene's linkage from the plug by sending every stored trigger number as
        // "unset". The plug's ack reaches the 2222 handler, which then drops the local rows.
        // Locally, a manual scene with no stored linkage just counts as saved.
        LinkageUtil lu = new LinkageUtil();
        String mac="",linkageNum="";
        LinkageTempModel ltm = new LinkageTempModel();
        String linkageChange = "";
        //1-1、获取数据库存在的场景数据
        /*1-2、获取序列号*/
        LinkageModel linkageModel = LinkageDao.getLinkageBySearch(SceneDetailActivity.this, "sceneId=" + "'" + sceneId + "'");
        // With no stored linkage there is nothing to delete on a plug, so success is reported at
        // once.
        if (linkageModel == null && "manually".equals(dotype)){//如果是手动启动时则不提交删除联动指令，直接保存场景
            if (myDialog != null){myDialog.dismiss();}
            type = "update";
            Toast.makeText(SceneDetailActivity.this, "设置成功", Toast.LENGTH_LONG).show();
        }else{
            // doSave calls this only when dotype is "manually", so reaching this line means a
            // stored linkage was found.
            linkageNum = linkageModel.getLinkageNum();

            /*1-3、获取触发点，根据触发点和序列号删除*/
            List<LinkageDetailModel> linkageDetails = LinkageDetailDao.getLinkageBySearch(SceneDetailActivity.this, "linkageId=" + "'" + sceneId + "'");
            // One detail row can hold several trigger numbers separated by commas. Each one
            // becomes its own unset change, using the row's MAC and password.
            for (int linkageIndex = 0;linkageIndex<linkageDetails.size();linkageIndex++){
                LinkageDetailModel linkageDetailModel = linkageDetails.get(linkageIndex);
                String[] trignums = lu.getTrignum(linkageDetailModel).split(",");
                for (int trignumIndex = 0;trignumIndex<trignums.length;trignumIndex++){
                    mac = lu.getMac(linkageDetailModel);
                    // The "none" values and the "unset" flag are what the 2222 handler later
                    // skips.
                    ltm = LinkageUtil.setLinkageTemp(ltm,trignums[trignumIndex],"none","none","none","unset");
                    linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm, mac, linkageDetailModel.getPwd());
                }
            }
            // When no trigger numbers were found, nothing is sent, and the dialog stays open until
            // its timeout.
            if (!"".equals(linkageChange)){
                String phoneMac = NetUtil.getMacAddress(SceneDetailActivity.this);
                phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
                // Unlike the add command, the delete command adds the phone's MAC to the linkage
                // number after a "#".
                String cmd = "wan_phone%%" + linkageNum + "#" + phoneMac + "%%" + linkageChange.substring(1) + "%%linkage";
                String userJID = "@deletelinkage.plugcloud.example";
                // This reuses minaHandler, so the reply goes through receiveMsg and doSaveBack
                // like an add reply.
                Smart2Thread smart2Thread = new Smart2Thread(cmd, userJID, SceneDetailActivity.this, null, handler, null, "deletelinkage", minaHandler);
                smart2Thread.start();
            }
        }
    }
    /**
     * 保存场景联动处理
     */
    private void saveSceneBackTimer(String type){
        // Rebuilds linakgeCMD from the stored linkage after the actions have changed, so doSave
        // can send it again. The argument hides the type field. In the timer branch the trigger,
        // MAC, password, number and action are all left as placeholders for doSave to fill. Other
        // kinds fill in the real trigger, MAC and password, and leave only the number and action
        // as placeholders.
        if ("timer".equals(type)) {//定时事件
            linkageDetailModels = LinkageDetailDao.getLinkageBySearch(SceneDetailActivity.this, "linkageId=" + "'" + sceneId + "'");
            LinkageTempModel ltm = new LinkageTempModel();
            String linkageChange = "";LinkageUtil lu = new LinkageUtil();
            LinkageTempModel linkageTemp = LinkageUtil.getLinkageTimer(linkageDetailModels);
            String time = linkageTemp.getResult();
            if (time != null && !"".equals(time)){
                String opentime = time.split(",")[0];String repeat = linkageTemp.getRepart();
                // Only the start time is used, with no close time, and the trigger is left as a
                // placeholder. doSave later asks getDeviceMac or getTrigNum for a free point.
                ltm = LinkageUtil.setLinkageTemp(ltm, linkageTrignum, opentime, "none", repeat, "set");
                linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm, linkageMac, linkagePwd);
                // The empty leading "%" is dropped from the change list before it is placed in the
                // template.
                linakgeCMD = "wan_phone%%" + linkageNum + "%%" + linkageChange.substring(1) + "%%" + linkageSendMSG + "%%linkage";
            }
        }else{

            // For sensor, button and plug-state kinds, the first stored detail row supplies the
            // device MAC. Without any stored rows linakgeCMD is left unchanged, and only the
            // dialog is closed.
            linkageDetailModels = LinkageDetailDao.getLinkageBySearch(SceneDetailActivity.this, "linkageId=" + "'" + sceneId + "'");
            if (linkageDetailModels != null && linkageDetailModels.size() >= 1) {
                LinkageUtil lu = new LinkageUtil();
                LinkageTempModel linkageTempModel = null;

                String time,linkageMac = "",linkagePwd = "",linkageChange="";
                LinkageDetailModel linkageDetailModel = linkageDetailModels.get(0);
                LinkageTempModel ltm = new LinkageTempModel();
                // A timer section stored along with the sensor keeps its start time, end time and
                // repeat, and comes before the sensor's own change.
                linkageTempModel = LinkageUtil.getLinkageTimer(linkageDetailModels);
                if (linkageTempModel != null) {
                    time = linkageTempModel.getResult();
                    if (time != null && !"".equals(time)){
                        String opentime = time.split(",")[0];String closetime = time.split(",")[1];String repeat = linkageTempModel.getRepart();
                        ltm = LinkageUtil.setLinkageTemp(ltm, linkageTempModel.getTrignum(), opentime, closetime, repeat, "set");
                        // These locals hide the placeholder constants of the same names, so real
                        // MACs and passwords go into the change.
                        linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(),":timer");
                        linkagePwd = DataUtil.getDevicePWD(SceneDetailActivity.this, linkageMac);
                        linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm, linkageMac, linkagePwd);
                    }
                }

                // The getter and the MAC tag are chosen by the kind, in the same pairing that
                // initData uses for display.
                if ("body".equals(type)){//人体
                    linkageTempModel = LinkageUtil.getLinkageBodyInfo(linkageDetailModels);
                    linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(),":body");
                    linkagePwd = DataUtil.getDevicePWD(SceneDetailActivity.this, linkageMac);
                } else if ("hum".equals(type)){//湿度传感器
                    linkageTempModel = LinkageUtil.getLinkageHumInfo(linkageDetailModels);
                    linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(),":hum");
                    linkagePwd = DataUtil.getDevicePWD(SceneDetailActivity.this, linkageMac);
                } else if ("lum".equals(type)){//光照传感器
                    linkageTempModel = LinkageUtil.getLinkageLumInfo(linkageDetailModels);
                    linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(),":lum");
                    linkagePwd = DataUtil.getDevicePWD(SceneDetailActivity.this, linkageMac);
                } else if ("temp".equals(type)){//温度传感器
                    linkageTempModel = LinkageUtil.getLinkageTempInfo(linkageDetailModels);
                    linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(),":temp");
                    linkagePwd = DataUtil.getDevicePWD(SceneDetailActivity.this, linkageMac);
                } else if ("magnetometer".equals(type)){//门磁
                    linkageTempModel = LinkageUtil.getMagnetometer1Info(linkageDetailModels);
                    linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(),":mc");
                    linkagePwd = DataUtil.getDevicePWD(SceneDetailActivity.this, linkageMac);
                } else if ("deviceState".equals(type)){//插座
                    linkageTempModel = LinkageUtil.getDeviceStateInfo(linkageDetailModels);
                    linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(),":deviceState");
                    linkagePwd = DataUtil.getDevicePWD(SceneDetailActivity.this, linkageMac);
                } else if ("rf".equals(type)) {//魔力按钮
                    linkageTempModel = LinkageUtil.getDoorBellInfo(linkageDetailModels);
                    linkageMac = LinkageUtil.getMac(linkageDetailModel.getMac(),":rf");
                    linkagePwd = DataUtil.getDevicePWD(SceneDetailActivity.this, linkageMac);
                }
                // An empty result, or a plain "y", becomes "none".
                String result = linkageTempModel.getResult();
                if (result == null || "".equals(result) || "y".equals(result))result="none";
                int len;String val1;
                //从显示文字中取出数值
                if ("temp".equals(type)){
                    // The number is taken out of the display text. For example, "大于25°C" splits on
                    // 大于 into "" and "25°C", the last part has no 小于, and cutting at °C leaves
                    // "25".
                    len = result.split("大于").length; result = result.split("大于")[len-1];
                    len = result.split("小于").length;
                    val1 = result.split("小于")[len-1].split("°C")[0];
                }else if ("hum".equals(type)) {
                    // Humidity works the same way with "%". For example, "小于60%" gives "60".
                    len = result.split("大于").length; result = result.split("大于")[len-1];
                    len = result.split("小于").length;
                    val1 = result.split("小于")[len-1].split("%")[0];
                }else{
                    // Other kinds pass the result through unchanged.
                    val1 = result;
                }
                LinkageTempModel ltm1 = new LinkageTempModel();
                // A sensor point has a single value, so the close and repeat fields are "none",
                // and the trigger comes from the stored info.
                ltm1 = LinkageUtil.setLinkageTemp(ltm1, linkageTempModel.getTrignum(), val1, "none", "none", "set");
                linkageChange = linkageChange + "%" + lu.getLinkageChange(ltm1, linkageMac, linkagePwd);
                LogUtil.logMsg(SceneDetailActivity.this, "=====back linkagechange");
                // The linkage number and action command are still placeholders here, and doSave
                // fills them in.
                linakgeCMD = "wan_phone%%" + linkageNum + "%%" + linkageChange.substring(1) + "%%" + linkageSendMSG + "%%linkage";
            }else{//没有联动数据时关闭对话框
                // The dialog is closed because no command can be built.
                if (myDialog != null) {myDialog.dismiss();}
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key applies the same rule on key-down: a new scene is deleted, an
        // existing one is kept, and the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //编辑状态点击取消不保存
            if ("add".equals(type)){
                if (sceneId != null && !"".equals(sceneId)){//存在的场景点击取消则删除该场景
                    SceneDao.deleteSceneById(SceneDetailActivity.this, Integer.parseInt(sceneId));
                    SceneDao.deleteSceneDetailBySceneId(SceneDetailActivity.this, "sceneId=" + Integer.parseInt(sceneId));
                }
            }
            finish();
        }
        // The event is still passed to the superclass after finish() has been called.
        return super.onKeyDown(keyCode, event);
    }
}
