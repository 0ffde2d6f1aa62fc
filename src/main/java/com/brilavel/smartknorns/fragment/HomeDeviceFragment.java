/*
 * Runs the home screen of the app as a grid of shortcuts to plugs, plugin modules, remote controls
 * and ikair units, read from local database tables through ShortcutDao. loadData rebuilds
 * dataSourceList, which backs the IndexGridAdapter, so grid positions and list indexes line up. A
 * tap routes by shortcutType to a control activity, often after a status check sent over XMPP, UDP
 * or a Mina session. A long press asks the plug to toggle its relay. Replies come back through
 * receiveMsg, XmppConnectionEvent, broadcasts and the handler field, and each writes the new state
 * to the database before the grid reloads.
 */
package com.brilavel.smartknorns.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.activity.AddShortcutActivity;
import com.brilavel.smartknorns.activity.AirControlActivity;
import com.brilavel.smartknorns.activity.AppleTvControlActivity;
import com.brilavel.smartknorns.activity.BodyInductionActivity;
import com.brilavel.smartknorns.activity.ConfigHelpActivity;
import com.brilavel.smartknorns.activity.CurtainControlActivity;
import com.brilavel.smartknorns.activity.DeviceConfigureNewActivity;
import com.brilavel.smartknorns.activity.DeviceDetailMulActivity;
import com.brilavel.smartknorns.activity.DeviceMainActivity;
import com.brilavel.smartknorns.activity.GarageControlActivity;
import com.brilavel.smartknorns.activity.GhControlActivity;
import com.brilavel.smartknorns.activity.HumitureActivity;
import com.brilavel.smartknorns.activity.IkairActivity;
import com.brilavel.smartknorns.activity.MagicControlActivity;
import com.brilavel.smartknorns.activity.McHistoryActivity;
import com.brilavel.smartknorns.activity.MiControlActivity;
import com.brilavel.smartknorns.activity.PlcMainActivity;
import com.brilavel.smartknorns.activity.RadioControlActivity;
import com.brilavel.smartknorns.activity.RemoteControlListActivity;
import com.brilavel.smartknorns.activity.RemoteControlPanelIRActivity;
import com.brilavel.smartknorns.activity.RemoteControlPanelRFActivity;
import com.brilavel.smartknorns.activity.SelectPlugActivity;
import com.brilavel.smartknorns.activity.ShowMasterRCActivity;
import com.brilavel.smartknorns.activity.TvControlActivity;
import com.brilavel.smartknorns.activity.VideoActivity;
import com.brilavel.smartknorns.activity.WebActivity;
import com.brilavel.smartknorns.activity.YgHistoryActivity;
import com.brilavel.smartknorns.adapter.IndexGridAdapter;
import com.brilavel.smartknorns.base.SuperBaseFragment;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.DialogUtil;
import com.brilavel.smartknorns.commonutil.IkairUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.WifiAdmin;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.component.IndexGridView;
import com.brilavel.smartknorns.component.MipcaActivityCapture;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SuperProgressDialog.OnTimeOutListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.DevicePluginDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.service.BaseUdpBroadcastService;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;

import smartplug.JniC;

public class HomeDeviceFragment extends SuperBaseFragment implements
        GestureDetector.OnGestureListener, Handler.Callback, SwipeRefreshLayout.OnRefreshListener, MinaSSLReceiveListener,
        MinaListener, MinaResponseTimeOutListener {
    /**
     * Wi-Fi setup popup with SSID and password fields. initPopWindow builds it after a device
     * answers with ssidack, and handleMessage dismisses it on message 12232.
     */
    private PopupWindow plcPopupWindow;
    /**
     * Copied from the ISLOGIN preference in onCreateView. The first loadData after a login clears
     * it and writes false back, so that step runs once per login.
     */
    private  boolean isLogin;
    /**
     * Created in onCreateView with this fragment as both listeners. Passing it to XMPPUtil and
     * Smart2Thread routes Mina replies to receiveMsg and their timeouts to doWhenTimeOut.
     */
    private MinaHandler minaHandler;
    private SharedPreferences sharep;
    /**
     * Progress dialog for long-press toggles and for the Wi-Fi setup popup, with a 12000 ms
     * timeout. handleMessage dismisses it when a rack reply or message 12232 arrives.
     */
    private SuperProgressDialog myDialog;
    private RelativeLayout parentRL;
    /**
     * Full-screen translucent layer shown under the add-device menu. It is created lazily by
     * shadePopWindow and dismissed by addDeviceWin's dismiss listener.
     */
    private PopupWindow shadeWindow;
    private LinearLayout shadeLL;
    /**
     * Created by initAddDevicePopWin during onCreateView. refreshHandler and onResume call
     * isShowing on it without a null check, so that creation must run before them.
     */
    private PopupWindow addDeviceWin;
    private RelativeLayout addDeviceWinBg;
    /**
     * Receiver registered in onStart for the base broadcast action and unregistered in onStop, so
     * it is only live while the fragment is started.
     */
    private BaseReceiver br;
    /**
     * Fallback device password. The password dialogs overwrite it with what the user typed, and
     * OperationThread uses it when the stored device password is null or empty.
     */
    private String pwdStr = "nopassword";

    /**
     * Registered in initView for the base broadcast, plc and add_plc actions. onDestroyView
     * unregisters it and sets it to null.
     */
    private BaseReceiver baseReceiver;
    /**
     * Only created when DataUtil.isMiniDirect is true. It listens for the miniDirect action alone,
     * and onDestroyView unregisters it.
     */
    private BaseReceiver miniDirectReceiver;

    /**
     * onDestroyView normally unregisters baseReceiver and sets it to null first. The null check
     * stops a second unregisterReceiver call, which the platform rejects with
     * IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        if (baseReceiver != null) {
            sfa.unregisterReceiver(baseReceiver);
        }
        super.onDestroy();
    }

    /**
     * One class serves all three receivers; the intent action picks the branch. miniDirect and plc
     * reload the grid. add_plc starts a Wi-Fi check on a new device. Any other action, including
     * the base broadcast also registered here, falls through both branches and does nothing.
     */
    private class BaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads dataSourceList and pushes it into the adapter the grid already has.
            // invalidateViews then redraws every visible cell without building a new adapter.
            if (intent.getAction().equals("miniDirect") || intent.getAction().equals("plc")) {
                loadData();
                mDragAdapter = (IndexGridAdapter) indexGridView.getAdapter();
                mDragAdapter.refreshData(dataSourceList);
                indexGridView.invalidateViews();
            } else if(intent.getAction().equals("add_plc")){
                LogUtil.logMsg(sfa, "---收到config监听");
                String mac = intent.getStringExtra("mac");
                String pwd = intent.getStringExtra("pwd");

                String userJID = mac + "@plugserver.example";
                String phoneMac = NetUtil.getMacAddress(sfa);
                // Turns the phone MAC into the dash-separated lower-case form the command protocol
                // uses. For example AA:BB:CC:00:11:22 becomes aa-bb-cc-00-11-22.
                phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
                String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%check%ssid";
                // The log line writes *** in place of the password, so the device password never
                // reaches the log.
                LogUtil.logMsg(sfa,"---发送check%ssid指令：" + "wan_phone%" + phoneMac + "%***%check%ssid");
                // Smart2Thread gets no device model and an empty extra argument. Its results come
                // back on handler, and Mina traffic goes through minaHandler.
                Smart2Thread s2t = new Smart2Thread(cmd, userJID, sfa, phoneMac, handler, null, "", minaHandler);
                s2t.start();
            }

        }
    }

    /**
     * FinalDb instance created in onCreateView. dealDeviceData and dealFriendsData2 use it to save
     * models directly, without going through the DAO helpers.
     */
    private FinalDb db;
    /**
     * Device currently being opened or toggled. The tap and long-press listeners set it, and
     * doLongClick, the rack branch of handleMessage and the timeout callbacks read it. It must be
     * set before any of those run.
     */
    private DeviceModel dm = null;
    /**
     * Static handler that reaches the fragment through the static indexfragment field, so it acts
     * on whichever instance last ran onCreateView. Message 1 carries the ikair device list and
     * message 2 carries one unit's live status. Both are sent from background threads in this
     * class.
     */
    public static Handler ikairHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // For each ikair entry, adds a shortcut built from its device_id and title. It then
            // reloads and installs a new adapter, so the new cells appear at once.
            if (msg.what == 1) {
                List<Map<String, Object>> ikairList = (List<Map<String, Object>>) msg.obj;
                for (Map<String, Object> ikair : ikairList) {
                    ShortcutDao.addIkairShortcut(indexfragment.sfa, ikair.get("device_id") + "", ikair.get("title") + "");
                }
                indexfragment.loadData();
                indexfragment.mDragAdapter = new IndexGridAdapter(indexfragment.sfa, indexfragment.dataSourceList);
                indexfragment.indexGridView.setAdapter(indexfragment.mDragAdapter);
            } else if (msg.what == 2) {
                List<Map<String, Object>> ikairinstant = (List<Map<String, Object>>) msg.obj;
                // Only the s value of the first entry decides. If it equals the online text,
                // IkairActivity opens with the id from arg1; otherwise an alert says the unit is
                // offline.
                if (ikairinstant.get(0).get("s").equals("在线")) {
                    Intent intent = new Intent(indexfragment.sfa, IkairActivity.class);
                    intent.putExtra("ikairid", "" + msg.arg1);
                    indexfragment.sfa.startActivity(intent);
                } else {
                    AlertUtil.nomalAlert("提示", "Ikair已经离线", indexfragment.sfa);
                }
            }
        }
    };
    /**
     * What code for refreshHandler. 0X110 is 272 in decimal, and no other what code used here has
     * that value.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    private TextView delTv;
    private TextView moveTv;
    private ImageButton tempcreditbar;
    /**
     * Runs 2000 ms after a pull-to-refresh. It stops the spinner, stops cell animations and
     * shaking, and leaves drag or delete mode. It then reloads the grid and closes the add menu,
     * the same steps onResume takes.
     */
    private static Handler refreshHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int vCount = 0;

            switch (msg.what) {
                case REFRESH_COMPLETE:
                    indexfragment.mSwipeLayout.setRefreshing(false);
                    // getCount counts every adapter item, but getChildAt only returns the views on
                    // screen and gives null past them. The null check covers the off-screen rest.
                    vCount = indexfragment.indexGridView.getCount();
                    for (int i = 0; i < vCount; i++) {
                        View v = indexfragment.indexGridView.getChildAt(i);
                        if (v != null) {
                            v.clearAnimation();
                        }
                    }
                    if (indexfragment.indexGridView != null) {
                        indexfragment.indexGridView.stopShake();
                    }
                    if (indexfragment.indexGridView != null && indexfragment.indexGridView.isDragable) {
                        // changeGridDragMode toggles the mode, so it is only called when drag mode
                        // is on, which turns it off.
                        indexfragment.changeGridDragMode();
                    }
                    if (indexfragment.indexGridView != null && indexfragment.indexGridView.isDeleteable()) {
                        // Passing true cancels delete mode without removing the shortcuts that
                        // were ticked.
                        indexfragment.changeGridDeleteable(true);
                    }
                    indexfragment.initGridInfo();
                    if (indexfragment.addDeviceWin.isShowing()) {
                        indexfragment.addDeviceWin.dismiss();
                    }
                    break;

            }
        }

        ;
    };


    /**
     * MAC of the device whose auth or status reply is pending. sendMsg and the long-press listener
     * set it, and receiveMsg looks the device up by this field instead of by the MAC in the reply.
     */
    private String deviceMac;
    /**
     * Grid cell view from the last sendMsg call. receiveMsg passes it as msg.obj for messages 5
     * and 55, and case 5 uses it to show that cell's offline overlay.
     */
    private View fV;

    /**
     * Builds the add menu from adddevice_popwin before it is first needed. showPopWindow then
     * reuses this window's content view, so its own inflate of the popwindow layout only runs if
     * this method was skipped.
     */
    public void initAddDevicePopWin() {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.adddevice_popwin, null);
        addDeviceWin = new PopupWindow(view, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT, false);
        // A non-null background drawable is what lets touches outside the popup and the back key
        // dismiss it on older platform versions.
        addDeviceWin.setBackgroundDrawable(new BitmapDrawable());
        addDeviceWin.setOutsideTouchable(true);
        addDeviceWin.setFocusable(true);
    }

    /**
     * Called after Mina replies are stored. The 100 ms delay gives the database writes time to
     * finish first. Message 6 then runs initGridInfo on the handler's thread, the main thread that
     * created it in onCreateView.
     */
    public void refreshGrid() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 6;
                handler.sendMessage(msg);
            }
        }, 100);
    }

    /**
     * Reloads the grid only while refreshAble is true, and it starts true. It reuses the adapter
     * already on the grid instead of creating one.
     */
    public void  initGridInfo() {
        if(refreshAble){
            loadData();
            mDragAdapter = (IndexGridAdapter) indexGridView.getAdapter();
            mDragAdapter.refreshData(dataSourceList);
            indexGridView.invalidateViews();
        }

    }

    /**
     * EventBus subscriber registered by this method name in initView, so renaming it stops
     * delivery. Each suffix check is independent. Replies ending in rack are posted with arg1 111
     * and what 0; ssidack is posted as 12231 and skack as 12232. This method only posts messages
     * and never touches views.
     */
    public void XmppConnectionEvent(XmppConnectionEvent event) {
        if (event.msg != null) {
            String msg = event.msg;
            if (msg.equals("refreshPlug")) {
                initGridInfo();
            }
            // handleMessage picks out the rack case by its text suffix, not by arg1. A message
            // like …%open%rack therefore goes to its rack branch.
            if (msg.endsWith("rack")) {
                Message message = Message.obtain();
                message.arg1 = 111;
                message.obj = msg;
                handler.sendMessage(message);
            }
            if(msg.endsWith("ssidack")){
                Message message = Message.obtain();
                message.what = 12231;
                message.obj = msg;
                handler.sendMessage(message);
                LogUtil.logMsg(sfa, "---收到config监听ssidack");
            }
            if(msg.endsWith("skack")){
                Message message = Message.obtain();
                message.what = 12232;
                message.obj = msg;
                handler.sendMessage(message);
                LogUtil.logMsg(sfa, "---收到config监听12232");
            }
        }
    }

    /**
     * initPopWin must run before the header buttons use pop. The receivers and EventBus
     * registration done here are undone in onDestroyView.
     */
    private void initView() {
        initPopWin();
        baseReceiver = new BaseReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("norvoro.basebroadcast");
        intentFilter.addAction("plc");
        intentFilter.addAction("add_plc");
        sfa.registerReceiver(baseReceiver, intentFilter);
        // Registration names the method XmppConnectionEvent and its event class, so that method's
        // signature must stay as it is.
        EventBus.getDefault().register(this, "XmppConnectionEvent", XmppConnectionEvent.class);


        // The extra miniDirect receiver is only needed when DataUtil reports mini direct mode.
        if (DataUtil.isMiniDirect(getActivity())) {
            miniDirectReceiver = new BaseReceiver();
            IntentFilter intf = new IntentFilter();
            intf.addAction("miniDirect");
            sfa.registerReceiver(miniDirectReceiver, intf);
        }

        tempcreditbar = (ImageButton) rootView.findViewById(R.id.tempcreditbar);
        tempcreditbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the credit page in WebActivity, with the stored userid appended as a query
                // parameter.
                String userid = LocalInfoUtil.getValueFromSP(getActivity(), "userinfo", "userid");
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "http://credit.vendor.example/index.php/Home/Index/index?userid=" + userid);
                startActivity(intent);
            }
        });
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(R.color.gray, R.color.timerlist_dark, R.color.blue, R.color.red);


        indexGridView = (IndexGridView) rootView.findViewById(R.id.indexgridview);
        indexGridView.setIndexFragment(this);

        // A theme_icon setting of 2 gives a four-column grid. Any other value, including a missing
        // one, gives three columns.
        int theme_icon = LocalInfoUtil.getIntValueFromSP(getActivity(), "setinfo", "theme_icon");
        if (theme_icon == 2) {
            indexGridView.setNumColumns(4);
        } else {
            indexGridView.setNumColumns(3);
        }
        indexGridView
                .setOnItemLongClickListener(gridLongClickListener);
        indexGridView.setOnItemClickListener(gridClickListener);
    }

    /**
     * Walks only the cells on screen, as getChildCount counts. Each cell's hidden id text is
     * parsed as an int to find its shortcut, which then gets the current value of getShortcutCount
     * as its order number. A cell with non-numeric id text makes parseInt throw.
     */
    private void reorderShortcut() {
        int gridItemCount = indexGridView.getChildCount();
        for (int i = 0; i < gridItemCount; i++) {
            View item = indexGridView.getChildAt(i);
            TextView idTv = (TextView) item.findViewById(R.id.id);
            String id = idTv.getText() + "";
            ShortCutModel scm = ShortcutDao.getShortcutModelById(sfa,
                    Integer.parseInt(id));
            if (scm != null) {
                int orderNo = ShortcutDao.getShortcutCount(sfa);
                scm.setOrderNo(orderNo);
                ShortcutDao.updateShortcut(sfa, scm);
            }
        }
    }

    /**
     * Undoes what initView registered. Setting the fields to null lets onDestroy skip a second
     * unregister, which would throw.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (baseReceiver != null) {
            sfa.unregisterReceiver(baseReceiver);
            baseReceiver = null;
        }
        if (miniDirectReceiver != null) {
            sfa.unregisterReceiver(miniDirectReceiver);
            miniDirectReceiver = null;
        }
        EventBus.getDefault().unregister(this);
    }


    /**
     * Rebuilds dataSourceList in place from every stored shortcut. The adapter holds this same
     * list, so refreshData and notify calls see the new rows. Each row's isselected is reset to 0,
     * which drops any delete-mode ticks.
     */
    public void loadData() {
        if (dataSourceList != null) {
            // Clears the list and runs ShortcutDao.deleteErrShortcut before the shortcuts are
            // read, so removed rows never reach the grid.
            dataSourceList.clear();
            ShortcutDao.deleteErrShortcut(sfa);
        }
        Map<String, Object> itemHashMap = new HashMap<String, Object>();
        itemHashMap.put("item_image", R.drawable.index_adddevice_icon);
        itemHashMap.put("item_text", "添加");
        itemHashMap.put("isOnline", 1);
        itemHashMap.put("id", 0);
        List<ShortCutModel> shortcutList = ShortcutDao.getAllShortcut(sfa);
        for (ShortCutModel shortcutModel : shortcutList) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("item_image", shortcutModel.getIcon());
            map.put("item_text", shortcutModel.getTitle());
            map.put("id", shortcutModel.getId());
            map.put("shortcutType", shortcutModel.getShortcutType());
            map.put("relatedid", shortcutModel.getRelatedid());
            map.put("isOn", shortcutModel.getIsOn());
            // The + "" joins turn each value into a String, and a null value becomes the text
            // null. Code reading these keys gets strings, not the model's own types.
            map.put("deviceMac", shortcutModel.getDeviceMac() + "");
            map.put("pluginMac", shortcutModel.getPluginMac() + "");
            map.put("pluginType", shortcutModel.getPluginType() + "");
            map.put("isOnline", shortcutModel.getIsOnline() + "");
            map.put("deviceTitle", shortcutModel.getDeviceTitle() + "");
            map.put("isselected", "0");

            // 关闭的遥控器不显示
            if (!(shortcutModel.getShortcutType().contains("RemoteControl") && shortcutModel.getIsOn().equals("off"))) {
                dataSourceList.add(map);
            }

        }
        // commit writes the cleared login flag to storage before returning, so a restart does not
        // repeat the first-load step.
        if(isLogin){
            isLogin = false;
            sharep.edit().putBoolean("ISLOGIN",false).commit();


        }
    }

    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Static pointer to the current instance, set in onCreateView. ikairHandler and refreshHandler
     * use it because they are static and have no outer this.
     */
    private static HomeDeviceFragment indexfragment;
    /**
     * UDP socket owned by OperationThread. It is created in run and closed in its finally block.
     */
    private DatagramSocket cmdSocket;

    /**
     * Gates long presses and flings. Entering drag or delete mode sets it false; leaving drag mode
     * or confirming a delete sets it back to true.
     */
    private boolean canLongClick;
    /**
     * Main-thread handler with this fragment as its Callback. Worker threads and Mina replies post
     * to it, so handleMessage does all the view work.
     */
    private Handler handler;
    private IndexGridView indexGridView;
    private GestureDetector mGestureDetector;
    private SharedPreferences sp;
    private MainActivity sfa;
    private WifiAdmin wifiAdmin;
    /**
     * Set true in onStart and false in onStop. handleMessage drops every message while it is
     * false, so no dialog or activity opens when the fragment is off screen.
     */
    private boolean isActivityOpen; // 判断当前fragment是否显示
    /**
     * Backing list shared with the adapter. Index i always matches grid position i, which the
     * click, long-press and delete-mode code all rely on.
     */
    private List<Map<String, Object>> dataSourceList = new ArrayList<Map<String, Object>>();

    /**
     * Fields that the helpers read are set before any views are built: indexfragment, minaHandler,
     * handler, sfa and wifiAdmin. initView registers receivers through sfa, so sfa must be set
     * first. loadData and the adapter come last, after the grid view has been found.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        db = FinalDb.create(getActivity());
        indexfragment = HomeDeviceFragment.this;
        mGestureDetector = new GestureDetector(getActivity(), this);
        minaHandler = new MinaHandler(this, this);
        sharep = getActivity().getSharedPreferences("KSmartLoginInfo",Context.MODE_PRIVATE);
        // The login flag is read once here; loadData clears it later.
        isLogin = sharep.getBoolean("ISLOGIN",false);

        sp = getActivity().getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        String shortcutdevicelist = sp.getString("shortcutdevicelist", "none");
        List<ShortCutModel> databaselist = ShortcutDao.getDeviceAll(getActivity());

        canLongClick = true;
        handler = new Handler(this);
        sfa = (MainActivity) getActivity();
        wifiAdmin = new WifiAdmin(sfa);
        rootView = inflater.inflate(R.layout.index_fragment, container,
                false);
        // inflate with attachToRoot false does not attach the view. The check detaches rootView if
        // it already has a parent, so the fragment manager can add the returned view.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        parentRL = (RelativeLayout) rootView.findViewById(R.id.parentRL);
        initAddDevicePopWin();
        initView();
        //设置标题栏
        initCommonHeader();
        commonheaderleftbtn
                .setBackgroundResource(R.drawable.header_add_icon);

        // Toggles the move/delete menu. The x offset is the screen width minus half the submenu
        // width, cast to int before halving. For example, 1080 px with a 300 px submenu gives 1080
        // − 150 = 930.
        commonheaderrightbtn
                .setOnClickListener(new OnClickListener() {
                    public void onClick(View clickedView) {

                        if (pop.isShowing()) {
                            pop.dismiss();
                        } else {
                            DisplayMetrics dm = new DisplayMetrics();
                            sfa.getWindowManager().getDefaultDisplay()
                                    .getMetrics(dm);
                            int screenWidth = dm.widthPixels;
                            screenWidth = screenWidth
                                    - (int) getResources().getDimension(
                                    R.dimen.scene_control_submenu_width) / 2;
                            int yOffset = (int) getResources().getDimension(
                                    R.dimen.scene_index_submenu_y);
                            pop.showAsDropDown(
                                    commonheaderrightbtn, screenWidth,
                                    yOffset);
                        }
                    }
                });
        // The shade is shown first so the add menu opens above the dim layer. The menu's dismiss
        // listener expects shadeWindow to exist already.
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shadePopWindow(view);
                showPopWindow(view);
            }
        });

        // The first load creates a new adapter. Later reloads go through initGridInfo, which
        // reuses this adapter.
        loadData();
        mDragAdapter = new IndexGridAdapter(sfa, dataSourceList);
        indexGridView.setAdapter(mDragAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    /**
     * Adapter on indexGridView. Code that needs it reads it back from the grid with getAdapter
     * instead of trusting this field.
     */
    private IndexGridAdapter mDragAdapter;
    private TextView add_erwm;
    /**
     * Right header menu holding the move and delete entries, built in initPopWin.
     */
    private PopupWindow pop;
    /**
     * Progress dialog for the tap flow, with an 11500 ms timeout. Most steps that open an activity
     * dismiss it first.
     */
    private ProgressDialog pDialog;
    /**
     * Handler built per tap for plugs outside versions 2 to 6. Smart1Thread posts the device reply
     * to it, and the password-retry dialog reuses it for the resend.
     */
    private Handler mHandler;
    /**
     * Set after a relay_auth_req goes out from a tap. showSwitch copies the reported status into
     * it, so showSwitch needs a tap to have happened first.
     */
    private DeviceModel currentOperatingDevice;
    /**
     * Grid position of the last long-pressed cell. The rack branch of handleMessage updates
     * dataSourceList at this index, and onResume resets it to 0.
     */
    private int longClickIndex;
    /**
     * True while a reply belongs to a long-press toggle, which must not open an activity. onResume
     * also sets it true, so late replies after returning to the screen do not open anything.
     */
    private boolean isLongclick; // 长按和点击
    /**
     * Offline notice popup. It stays non-null while shown, which stops showOffLineDialog from
     * stacking a second one.
     */
    private PopupWindow dialogPop;

    /**
     * Built once and reused on later calls. A tap on its layout dismisses addDeviceWin, and that
     * window's dismiss listener then dismisses this shade.
     */
    private void shadePopWindow(View anchor) {
        if (shadeWindow == null) {

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater
                    .inflate(R.layout.shadewindow, null);
            shadeWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
            shadeLL = (LinearLayout) view.findViewById(R.id.pop_layout);
            shadeLL.setOnClickListener(new OnClickListener() {
                public void onClick(View clickedView) {
                    // 隐藏弹出窗口
                    addDeviceWin.dismiss();// 关闭addDeviceWin
                }
            });
        }
        shadeWindow.setFocusable(true);
        // ARGB colour with alpha 0xb0, that is 176 of 255, about 69 percent opaque black.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        shadeWindow.setBackgroundDrawable(dw);
        // 显示窗口
        shadeWindow.showAtLocation(parentRL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
    }

    /**
     * Wires every entry of the add menu each time it opens, then shows it centred on parentRL. The
     * entries cover QR scan, setup guides per device type, search, ikair login, and the two
     * remote-control pickers. Reassigning the listeners on each call is harmless, because each set
     * replaces the last.
     */
    private void showPopWindow(View anchor) {
        View view;
        if (addDeviceWin == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater
                    .inflate(R.layout.popwindow, null);
            addDeviceWin = new PopupWindow(view, LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
        } else {
            view = addDeviceWin.getContentView();
        }
        addDeviceWinBg = (RelativeLayout) view.findViewById(R.id.pop_layout);
        addDeviceWinBg.setOnClickListener(new OnClickListener() {
            public void onClick(View clickedView) {
                // 隐藏弹出窗口
                addDeviceWin.dismiss();// 关闭addDeviceWin
            }
        });

        add_erwm = (TextView) view.findViewById(R.id.add_erwm);
        add_erwm.setOnClickListener(new OnClickListener() {

            public void onClick(View clickedView) {
                // 隐藏弹出窗口
                addDeviceWin.dismiss();// 关闭addDeviceWin
                Intent intent = new Intent();
                intent.setClass(getActivity(), MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is the one onActivityResult matches to show the scan result.
                startActivityForResult(intent, 1);
            }
        });

        TextView add_k2pro = (TextView) view.findViewById(R.id.add_k2pro);
        add_k2pro.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                Bundle bundle = new Bundle();
                // The devicetype extra tells ConfigHelpActivity which setup guide to show. The
                // mini and k2 entries below differ only in this value.
                bundle.putString("devicetype", "k2pro");
                Intent i = new Intent(getActivity(), ConfigHelpActivity.class);
                i.putExtras(bundle);
                getActivity().startActivity(i);
                addDeviceWin.dismiss();// 关闭addDeviceWin
            }
        });

        // Collects the rf_module plugins of devices that have both a shortcut and a device record;
        // rt_module and tp_module plugins are excluded. No match shows a toast. One match opens
        // the panel directly: IR if it is ir_module, otherwise RF with flag mc. More than one
        // opens SelectPlugActivity with flag mc.
        TextView add_mc = (TextView) view.findViewById(R.id.add_mc);
        add_mc.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // 隐藏弹出窗口
                addDeviceWin.dismiss();// 关闭addDeviceWin
                FinalDb db = FinalDb.create(getActivity());
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                List<ShortCutModel> shortCutList = ShortcutDao.getDeviceAll(getActivity());
                List<DevicePluginModel> pluginModels = db.findAll(DevicePluginModel.class);
                for (DevicePluginModel pluginModel : pluginModels) {
                    boolean hasShortcut = false;
                    if (shortCutList != null) {
                        for (ShortCutModel cutModel : shortCutList) {
                            // A plugin counts only if some shortcut's deviceMac equals the
                            // plugin's MAC. Shortcuts with a null MAC are skipped.
                            if (cutModel.getDeviceMac() != null && cutModel.getDeviceMac().equals(pluginModel.getMac())) {
                                hasShortcut = true;
                                break;
                            }
                        }
                    }

                    if (hasShortcut) {
                        String mac = pluginModel.getMac();
                        String pluginName = pluginModel.getPluginName();

                        DeviceModel deviceModel = DeviceDao.getDeviceByMac(getActivity(), mac);
                        // Plugins whose device row is missing are skipped, because the picker
                        // shows the device name.
                        if (deviceModel == null) {
                            continue;
                        }
                        if(!(pluginName.equals("rt_module")|| pluginName.equals("tp_module") )){
                            if (pluginName.equals("rf_module")) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("text", deviceModel.getName());
                                map.put("mac", mac);
                                map.put("pluginName", pluginName);
                                if (pluginName.equals("ir_module")) {
                                    map.put("image", R.drawable.home_remotecontrol_icon);
                                } else {
                                    map.put("image", R.drawable.home_rfid_icon);
                                }
                                list.add(map);
                            }
                        }
                    }
                }
                if (list.size() == 0) {
                    Toast.makeText(getActivity(), "设备无相应插件或不具备相应功能", Toast.LENGTH_SHORT).show();
                } else if (list.size() == 1) {
                    Map<String, Object> map = list.get(0);
                    String mac = map.get("mac").toString();
                    String pluginName = map.get("pluginName").toString();
                    if (pluginName.equals("ir_module")) {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        Intent intent = new Intent(getActivity(), RemoteControlPanelIRActivity.class);
                        intent.putExtra("mac", mac);
                        startActivity(intent);
                    } else {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        Intent intent = new Intent(getActivity(), RemoteControlPanelRFActivity.class);
                        intent.putExtra("flag", "mc");
                        intent.putExtra("mac", mac);
                        startActivity(intent);
                    }
                } else {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    Intent i = new Intent(getActivity(), SelectPlugActivity.class);
                    i.putExtra("flag", "mc");
                    getActivity().startActivity(i);
                }

            }
        });

        // Same selection as the mc entry, except that both ir_module and rf_module plugins are
        // collected and no flag extra is sent.
        TextView add_yk = (TextView) view.findViewById(R.id.add_yk);
        add_yk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // 隐藏弹出窗口
                addDeviceWin.dismiss();// 关闭addDeviceWin
                FinalDb db = FinalDb.create(getActivity());
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                List<ShortCutModel> shortCutList = ShortcutDao.getDeviceAll(getActivity());
                List<DevicePluginModel> pluginModels = db.findAll(DevicePluginModel.class);
                for (DevicePluginModel pluginModel : pluginModels) {
                    boolean hasShortcut = false;
                    if (shortCutList != null) {
                        for (ShortCutModel cutModel : shortCutList) {
                            if (cutModel.getDeviceMac() != null && cutModel.getDeviceMac().equals(pluginModel.getMac())) {
                                hasShortcut = true;
                                break;
                            }
                        }
                    }
                    if (hasShortcut) {
                        String mac = pluginModel.getMac();
                        String pluginName = pluginModel.getPluginName();
                        DeviceModel deviceModel = DeviceDao.getDeviceByMac(getActivity(), mac);
                        if (deviceModel == null) {
                            continue;
                        }
                        // This if has no braces, so it governs only the if on the next line.
                        if( !(pluginName.equals("rt_module")|| pluginName.equals("tp_module")))
                        if (pluginName.equals("ir_module") || pluginName.equals("rf_module")) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("text", deviceModel.getName());
                            map.put("mac", mac);
                            map.put("pluginName", pluginName);
                            if (pluginName.equals("ir_module")) {
                                map.put("image", R.drawable.home_remotecontrol_icon);
                            } else {
                                map.put("image", R.drawable.home_rfid_icon);
                            }
                            list.add(map);
                        }
                    }
                }
                if (list.size() == 0) {
                    Toast.makeText(getActivity(), "设备无相应插件或不具备相应功能", Toast.LENGTH_SHORT).show();
                } else if (list.size() == 1) {
                    Map<String, Object> map = list.get(0);
                    String mac = map.get("mac").toString();
                    String pluginName = map.get("pluginName").toString();
                    if (pluginName.equals("ir_module")) {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        Intent intent = new Intent(getActivity(), RemoteControlPanelIRActivity.class);
                        intent.putExtra("mac", mac);
                        startActivity(intent);
                    } else {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        Intent intent = new Intent(getActivity(), RemoteControlPanelRFActivity.class);
                        intent.putExtra("mac", mac);
                        startActivity(intent);
                    }
                } else {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    Intent i = new Intent(getActivity(), SelectPlugActivity.class);
                    getActivity().startActivity(i);
                }
            }
        });

        TextView rightBtn = (TextView) view.findViewById(R.id.add_search);
        rightBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // 隐藏弹出窗口
                addDeviceWin.dismiss();// 关闭addDeviceWin
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                Intent intent = new Intent(sfa,
                        AddShortcutActivity.class);
                sfa.startActivity(intent);
            }
        });
        TextView addMoreBtn = (TextView) view.findViewById(R.id.add_more);
        addMoreBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                addDeviceWin.dismiss();// 关闭addDeviceWin
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // With no stored access_token, the ikair OAuth page opens in WebActivity.
                // Otherwise the device list is fetched on a background thread and handed to
                // ikairHandler as message 1, which adds the shortcuts.
                SharedPreferences ikairsp = sfa.getSharedPreferences("ikairinfo", Context.MODE_PRIVATE);
                if (ikairsp.getString("access_token", "").equals("")) {
                    Intent intent = new Intent(sfa, WebActivity.class);
                    intent.putExtra("url",
                            "http://oauth.ikair.com/account/phone?client_id=YOUR_IKAIR_CLIENT_ID&response_type=token&state=abc");
                    sfa.startActivity(intent);
                } else {
                    final String access_token = ikairsp.getString("access_token", "");
                    String refresh_token = ikairsp.getString("refresh_token", "");
                    new Thread() {
                        public void run() {
                            List<Map<String, Object>> ikairList = IkairUtil.getIkairList(access_token, "YOUR_IKAIR_CLIENT_ID");
                            Message msg = new Message();
                            msg.obj = ikairList;
                            msg.what = 1;
                            ikairHandler.sendMessage(msg);
                            super.run();
                        }
                    }.start();
                }
            }
        });

        TextView add_mini = (TextView) view.findViewById(R.id.add_mini);
        add_mini.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                Bundle bundle = new Bundle();
                bundle.putString("devicetype", "mini");
                Intent i = new Intent(getActivity(), ConfigHelpActivity.class);
                i.putExtras(bundle);
                getActivity().startActivity(i);
                addDeviceWin.dismiss();// 关闭addDeviceWin
            }
        });

        TextView add_k2 = (TextView) view.findViewById(R.id.add_k2);
        add_k2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                Bundle bundle = new Bundle();
                bundle.putString("devicetype", "k2");
                Intent i = new Intent(getActivity(), ConfigHelpActivity.class);
                i.putExtras(bundle);
                getActivity().startActivity(i);
                addDeviceWin.dismiss();// 关闭addDeviceWin
            }
        });

        TextView add_k1 = (TextView) view.findViewById(R.id.add_k1);
        add_k1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                Bundle bundle = new Bundle();
                bundle.putString("devicetype", "k1");
                Intent i = new Intent(getActivity(),
                        DeviceConfigureNewActivity.class);
                i.putExtras(bundle);
                getActivity().startActivity(i);
                addDeviceWin.dismiss();// 关闭addDeviceWin
            }
        });

        addDeviceWin.setFocusable(true);
        // The back key dismisses the menu and returns true, so the key is not also handled by the
        // activity.
        view.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    addDeviceWin.dismiss();
                    ret = true;
                }

                return ret;
            }
        });
        // 显示窗口
        addDeviceWin.showAtLocation(parentRL, Gravity.CENTER, 0, 0);
        // Closing the menu also closes the shade, so the two layers always leave together.
        addDeviceWin.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                shadeWindow.dismiss();
            }
        });
    }

    /**
     * Toggles drag mode. Entering it turns off pull-to-refresh, starts shaking and removes both
     * item listeners, so taps cannot launch devices while cells move. Leaving it restores the
     * listeners, re-enables long press and reloads the grid. canLongClick is set false first and
     * only set true again on the way out.
     */
    public void changeGridDragMode() {
        canLongClick = false;
        if (indexGridView.isDragable) {
            canLongClick = true;
            indexGridView.setDragable(false);
            mSwipeLayout.setEnabled(true);
            indexGridView.stopShake();
            indexGridView
                    .setOnItemLongClickListener(gridLongClickListener);
            indexGridView.setOnItemClickListener(gridClickListener);
            initGridInfo();
        } else {
            indexGridView.setDragable(true);
            mSwipeLayout.setEnabled(false);
            indexGridView.startShake();
            indexGridView.setOnItemLongClickListener(null);
            indexGridView.setOnItemClickListener(null);
        }
    }

    /**
     * Routes a tap by the shortcutType of dataSourceList at this position. Branches that build an
     * intent fall through to the shared tail, which adds controlId and starts it. Branches that
     * start their own activity, or run async work, leave intent null or return early.
     */
    private OnItemClickListener gridClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            TextView view = (TextView) v.findViewById(R.id.shortcutType);
            Intent intent = null;
            Map<String, Object> map = dataSourceList.get(position);
            String shortType = map.get("shortcutType").toString();
            // Plug tap. The plug's version decides the path: version 6 opens the PLC screen,
            // versions 2 to 5 check direct mode and then query over the network, and any other
            // version polls by UDP through Smart1Thread.
            if (shortType.equals("device")) {
                isLongclick = false;
                int deviceid = Integer.parseInt(map.get("relatedid") + "");
                // Marks the device's flag as old before anything else is done with it.
                DeviceDao.updateDeviceFlagByDeviceId(sfa, deviceid, "old");
                dm = DeviceDao.getDeviceById(sfa, deviceid);
                String pwd = dm.getPassword();
                String deviceMac = dm.getMac();
                final ImageView offlineoverlay = (ImageView) v
                        .findViewById(R.id.offlineoverlay);
                if (dm.getVersion() == 6) {
                    String pluginMac = map.get("deviceMac").toString();

                    intent = new Intent(getActivity(),
                            PlcMainActivity.class);
                    intent.putExtra("mac", dm.getMac());
                    sfa.startActivity(intent);
                    return;
                }
                // For versions 2 to 5 in direct mode, the shortcut is marked online and the main
                // screen opens without asking the network. The target screen depends on version,
                // as in the other branches.
                if (dm.getVersion() == 2 || dm.getVersion() == 3
                        || dm.getVersion() == 4 || dm.getVersion() == 5) {
                    if (DataUtil.isDirect(sfa, dm.getMac())) {
                        ShortCutModel sModel = ShortcutDao
                                .getDeviceShortcut(getActivity(),
                                        dm.getMac());
                        if (sModel != null) {
                            sModel.setIsOnline(1);
                            ShortcutDao.updateShortcut(getActivity(),
                                    sModel);
                            initGridInfo();
                        }

                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        if (dm.getVersion() == 6) {
                            intent = new Intent(sfa,
                                    PlcMainActivity.class);
                        } else if (dm.getVersion() == 7) {
                            intent = new Intent(sfa,
                                    DeviceDetailMulActivity.class);
                        } else {
                            intent = new Intent(sfa,
                                    DeviceMainActivity.class);
                        }

                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("mac", dm.getMac());
                        intent.putExtra("isOpen", dm.getStatus());
                        // isDirect is passed as a boolean: any stored value other than 0 means
                        // true.
                        intent.putExtra("isDirect",
                                dm.getIsDirect() == 0 ? false : true);
                        intent.putExtra("pwd", dm.getPassword());
                        sfa.startActivity(intent);
                        return;
                    } else {
                        String userid = LocalInfoUtil
                                .getValueFromSP(getActivity(), "userinfo",
                                        "userid");
                        if (DataUtil.isDirect(sfa, dm.getMac())) {
                            // 本地连接
                            dm.setIsDirect(1);
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                            if (dm.getVersion() == 6) {
                                intent = new Intent(sfa,
                                        PlcMainActivity.class);
                            } else if (dm.getVersion() == 7) {
                                intent = new Intent(sfa,
                                        DeviceDetailMulActivity.class);
                            } else {
                                intent = new Intent(sfa,
                                        DeviceMainActivity.class);
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("mac", dm.getMac());
                            intent.putExtra("isOpen", dm.getStatus());
                            intent.putExtra("isDirect", 1);
                            intent.putExtra("pwd", dm.getPassword());
                            sfa.startActivity(intent);
                            return;
                        } else {
                            // Whether or not the cell shows its offline overlay, the steps are the
                            // same. A progress dialog is shown with an 11500 ms timeout. Then
                            // either an auth request goes out when the network is up, or a relay
                            // status check goes over XMPP when it is not.
                            if (offlineoverlay.getVisibility() != View.VISIBLE) {
                                pDialog = ShowDialogUtil.showSuperProgressDiaglog(
                                        sfa,
                                        getResources().getString(
                                                R.string.waiting),
                                        getResources().getString(
                                                R.string.loading), 11500,
                                        new OnTimeOutListener() {
                                            // On timeout the shortcut is marked offline and the
                                            // grid reloads before the toast. The cell then shows
                                            // offline without waiting for a refresh.
                                            @Override
                                            public void onTimeOut(
                                                    SuperProgressDialog dialog) {
                                                if (pDialog != null
                                                        && pDialog.isShowing()) {
                                                    pDialog.dismiss();
                                                    ShortCutModel sModel = ShortcutDao
                                                            .getDeviceShortcut(
                                                                    getActivity(),
                                                                    dm.getMac());
                                                    if (sModel != null) {
                                                        sModel.setIsOnline(0);
                                                        ShortcutDao
                                                                .updateShortcut(
                                                                        getActivity(),
                                                                        sModel);
                                                        initGridInfo();
                                                    }
                                                    Toast.makeText(
                                                            sfa,
                                                            getResources()
                                                                    .getString(
                                                                            R.string.timeout),
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            }
                                        });
                                if (NetUtil.isNetConnect()) {
                                    // Asks the relay whether this user may control the plug. The
                                    // reply tagged relay_auth_rsp is handled in receiveMsg, which
                                    // reads the device from the deviceMac field that sendMsg sets.
                                    String command = "wan_phone%" + deviceMac
                                            + "%" + userid + "%relay_auth_req";
                                    sendMsg(deviceMac, command, v);
                                    currentOperatingDevice = dm;
                                } else {
                                    String address = "xx@getDeviceStatus.plugserver.example";
                                    String message = "wan_phone%" + deviceMac
                                            + "%" + pwd + "%check%relay";
                                    // Logs the command with *** in place of the password.
                                    LogUtil.logMsg(sfa, "wan_phone%" + deviceMac + "%***%check%relay" + "======722");
                                    DeviceModel model = DeviceDao
                                            .getDeviceByMac(sfa, deviceMac);
                                    XMPPUtil
                                            .getInstance(sfa)
                                            .sendEncodeMessage(address,
                                                    message, sfa, handler, "",
                                                    model, "getDeviceStatus",
                                                    minaHandler);
                                }

                            } else {
                                pDialog = ShowDialogUtil.showSuperProgressDiaglog(
                                        sfa,
                                        getResources().getString(
                                                R.string.waiting),
                                        getResources().getString(
                                                R.string.loading), 11500,
                                        new OnTimeOutListener() {
                                            @Override
                                            public void onTimeOut(
                                                    SuperProgressDialog dialog) {
                                                if (pDialog != null
                                                        && pDialog.isShowing()) {
                                                    pDialog.dismiss();
                                                    ShortCutModel sModel = ShortcutDao
                                                            .getDeviceShortcut(
                                                                    getActivity(),
                                                                    dm.getMac());
                                                    if (sModel != null) {
                                                        sModel.setIsOnline(0);
                                                        ShortcutDao
                                                                .updateShortcut(
                                                                        getActivity(),
                                                                        sModel);
                                                        initGridInfo();
                                                    }
                                                    Toast.makeText(
                                                            sfa,
                                                            getResources()
                                                                    .getString(
                                                                            R.string.timeout),
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            }
                                        });
                                if (NetUtil.isNetConnect()) {
                                    String command = "wan_phone%" + deviceMac
                                            + "%" + userid + "%relay_auth_req";
                                    sendMsg(deviceMac, command, v);
                                    currentOperatingDevice = dm;
                                } else {
                                    String address = "xx@getDeviceStatus.plugserver.example";
                                    String message = "wan_phone%" + deviceMac
                                            + "%" + pwd + "%check%relay";
                                    LogUtil.logMsg(sfa, "wan_phone%" + deviceMac + "%***%check%relay" + "======722");
                                    DeviceModel model = DeviceDao
                                            .getDeviceByMac(sfa, deviceMac);
                                    XMPPUtil
                                            .getInstance(sfa)
                                            .sendEncodeMessage(address,
                                                    message, sfa, handler, "",
                                                    model, "getDeviceStatus",
                                                    minaHandler);
                                }
                            }
                        }
                    }
                } else {
                    // Other versions are polled with a check request sent by Smart1Thread to port
                    // 45398. Replies come to mHandler: 400 reloads the grid, and arg1 111 carries
                    // the device answer.
                    pDialog = ShowDialogUtil.showSuperProgressDiaglog(sfa,
                            getResources().getString(R.string.waiting),
                            getResources().getString(R.string.loading), 11500, new OnTimeOutListener() {
                                @Override
                                public void onTimeOut(SuperProgressDialog dialog) {
                                    if (pDialog != null && pDialog.isShowing()) {
                                        pDialog.dismiss();
                                        Toast.makeText(sfa, getResources().getString(R.string.timeout),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    String command = "wan_phone%" + deviceMac + "%" + pwd
                            + "%check%request";
                    DeviceModel model = DeviceDao.getDeviceByMac(sfa,
                            deviceMac);
                    final DeviceModel fModel = model;
                    // A new handler is built for each tap. It captures fModel, so a retry or reply
                    // acts on the device that was tapped, even if dm has changed since.
                    mHandler = new Handler() {
                        public void handleMessage(android.os.Message msg) {
                            if (1 == msg.what) {
                            }

                            if (msg.what == 400) {
                                initGridInfo();
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();

                                }
                            }

                            // arg1 111 marks a device answer. It is ignored once the fragment has
                            // stopped.
                            if (isActivityOpen && msg.arg1 == 111) {
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                                String backString = msg.obj.toString();
                                // A retry reply means the password was refused. A dialog asks for
                                // a new one, saves it to the device row, and resends the same
                                // check with it through mHandler.
                                if (backString.contains("retry")) {
                                    final EditText inputPassword = new EditText(
                                            getActivity());
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity());
                                    builder.setTitle("请输入密码")
                                            .setIcon(
                                                    android.R.drawable.ic_dialog_info)
                                            .setView(inputPassword)
                                            .setNegativeButton("取消", null);
                                    builder.setPositiveButton(
                                            "确定",
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {

                                                    pwdStr = inputPassword
                                                            .getText()
                                                            .toString();
                                                    String command = "wan_phone%"
                                                            + fModel.getMac()
                                                            + "%"
                                                            + pwdStr
                                                            + "%check%request";
                                                    DeviceModel model = DeviceDao
                                                            .getDeviceByMac(
                                                                    sfa,
                                                                    fModel.getMac());
                                                    // The new password is saved before resending, so
                                                    // later commands and OperationThread use it too.
                                                    model.setPassword(pwdStr);
                                                    DeviceDao.updateDevice(sfa,
                                                            model);
                                                    boolean isDirect = false;
                                                    if (model != null && model.getIsDirect() == 1) {
                                                        isDirect = true;
                                                    }
                                                    Smart1Thread st = new Smart1Thread(
                                                            command, "", "", mHandler,
                                                            45398, isDirect, sfa);
                                                    st.start();
                                                }
                                            });
                                    // 返回一个Dialog对象，并且显示在手机屏幕上
                                    builder.show();
                                } else {
                                    // Any other reply with at least four %-separated fields has
                                    // its fourth field taken as the relay state. For example, a
                                    // reply whose fourth field is open marks the shortcut and
                                    // device online with status open.
                                    String[] arr = backString.split("%");
                                    if (arr.length >= 4) {
                                        String status = arr[3];
                                        ShortCutModel scm = ShortcutDao
                                                .getShortcutByDeviceid(sfa,
                                                        fModel.getId());
                                        scm.setIsOnline(1);
                                        ShortcutDao
                                                .updateShortcut(sfa, scm);

                                        DeviceModel deviceModel = DeviceDao
                                                .getDeviceByMac(sfa,
                                                        fModel.getMac());
                                        deviceModel.setIsOnline(1);
                                        deviceModel.setStatus(status);
                                        DeviceDao
                                                .updateDevice(sfa, deviceModel);

                                        if (!isLongclick && isActivityOpen) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("mac",
                                                    deviceModel.getMac());
                                            if (deviceModel.getIsDirect() == 1) {
                                                bundle.putBoolean("isDirect",
                                                        true);
                                            } else {
                                                bundle.putBoolean("isDirect",
                                                        false);
                                            }
                                            bundle.putString("pwd",
                                                    deviceModel.getPassword());
                                            bundle.putString("port",
                                                    fModel.getPort());
                                            bundle.putString(
                                                    "versionK", fModel.getVersion() + "");
                                            bundle.putString("isOpen",
                                                    fModel.getStatus()
                                                            + "");
                                            // Writing isOpen a second time replaces the stored
                                            // status with the one just reported.
                                            bundle.putString("isOpen", status);
                                            Intent intent;
                                            if (fModel.getVersion() == 6) {
                                                intent = new Intent(sfa,
                                                        PlcMainActivity.class);
                                            } else if (fModel.getVersion() == 7) {
                                                intent = new Intent(sfa,
                                                        DeviceDetailMulActivity.class);
                                            } else {
                                                intent = new Intent(sfa,
                                                        DeviceMainActivity.class);
                                            }
                                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }

                                }
                            }
                        }
                    };

                    String pwd2 = model.getPassword();
                    String command2 = "wan_phone%" + model.getMac() + "%" + pwd2
                            + "%check%request";
                    boolean isDirect = false;
                    // Direct mode is decided from the current network through DataUtil, not from
                    // the stored isDirect column.
                    if (DataUtil.isDirect(getActivity(), model.getMac())) {
                        isDirect = true;
                    }
                    Smart1Thread st = new Smart1Thread(command2, "", "", mHandler,
                            45398, isDirect, sfa);
                    st.start();
                }
            } else if (shortType.equals("airRemoteControl")) {// 遥控空调
                intent = new Intent(getActivity(), AirControlActivity.class);
            } else if (shortType.equals("tvRemoteControl")) {// 遥控电视
                intent = new Intent(getActivity(), TvControlActivity.class);
            } else if (shortType.equals("curtainRemoteControl")) {// 遥控窗帘
                intent = new Intent(getActivity(),
                        CurtainControlActivity.class);
            } else if (shortType.equals("mcRemoteControl")) {// 遥控多媒体
                intent = new Intent(getActivity(), McHistoryActivity.class);
            } else if (shortType.equals("magicRemoteControl")) {// 神奇遥控
                intent = new Intent(getActivity(), MagicControlActivity.class);
            } else if (shortType.equals("universalRemoteControl")) {
                // 万能遥控
                intent = new Intent(getActivity(),
                        ShowMasterRCActivity.class);
            } else if (shortType.equals("appleRemoteControl")) {
                // 苹果电视遥控
                intent = new Intent(getActivity(),
                        AppleTvControlActivity.class);
            } else if (shortType.equals("miRemoteControl")) {
                // 小米遥控
                intent = new Intent(getActivity(), MiControlActivity.class);
            } else if (shortType.equals("radioRemoteControl")) {
                // 万能电台
                intent = new Intent(getActivity(),
                        RadioControlActivity.class);
            } else if (shortType.equals("garageRemoteControl")) {
                // 车库遥控
                intent = new Intent(getActivity(),
                        GarageControlActivity.class);
            } else if (shortType.equals("ghRemoteControl")) {
                intent = new Intent(getActivity(),
                        GhControlActivity.class);
            } else if (shortType.equals("tp_module")) {
                intent = new Intent(getActivity(),
                        HumitureActivity.class);
                // The plugin screens look up the parent plug by the row's deviceMac and pass its
                // password, its isDirect as an int, and its MAC.
                String devicemac = map.get("deviceMac").toString();
                DeviceModel dm = DeviceDao.getDeviceByMac(sfa, devicemac);
                intent.putExtra("pwd", dm.getPassword());
                intent.putExtra("isDirect", dm.getIsDirect());
                intent.putExtra("mac", dm.getMac());
            } else if (shortType.equals("rt_module")) {// 人体感应
                intent = new Intent(getActivity(),
                        BodyInductionActivity.class);
                String devicemac = map.get("deviceMac").toString();
                DeviceModel dm = DeviceDao.getDeviceByMac(sfa, devicemac);
                intent.putExtra("pwd", dm.getPassword());
                intent.putExtra("isDirect", dm.getIsDirect());
                intent.putExtra("mac", dm.getMac());
            } else if (shortType.equals("rf_module")) {
                String devicemac = map.get("deviceMac").toString();
                DeviceModel dm = DeviceDao.getDeviceByMac(sfa, devicemac);
                List<RemoteControlModel> list = RemoteControlDao.getListByMacAndFlag(getActivity(),
                        dm.getMac(), "rf_module");
                // With no saved RF remotes for this plug, the RF pairing panel opens directly and
                // intent stays null, so the shared tail is skipped. Otherwise the remote list
                // opens with flag rf_module.
                if (list == null || list.size() == 0) {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    Intent intent1 = new Intent(getActivity(), RemoteControlPanelRFActivity.class);
                    intent1.putExtra("mac", dm.getMac());
                    getActivity().startActivity(intent1);
                } else {
                    intent = new Intent(getActivity(),
                            RemoteControlListActivity.class);
                    intent.putExtra("pwd", dm.getPassword());
                    intent.putExtra("isDirect", dm.getIsDirect());
                    intent.putExtra("mac", dm.getMac());
                    intent.putExtra("flag", "rf_module");

                }
            } else if (shortType.equals("ir_module")) {
                String devicemac = map.get("deviceMac").toString();
                DeviceModel dm = DeviceDao.getDeviceByMac(sfa, devicemac);
                List<RemoteControlModel> list = RemoteControlDao.getListByMacAndFlag(getActivity(),
                        dm.getMac(), "ir_module");
                // Same choice as the RF branch for IR: an empty list opens the IR panel, otherwise
                // the list opens with flag ir_module.
                if (list == null || list.size() == 0) {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    Intent intent1 = new Intent(getActivity(), RemoteControlPanelIRActivity.class);
                    intent1.putExtra("mac", dm.getMac());
                    getActivity().startActivity(intent1);
                } else {
                    intent = new Intent(getActivity(),
                            RemoteControlListActivity.class);
                    intent.putExtra("pwd", dm.getPassword());
                    intent.putExtra("isDirect", dm.getIsDirect());
                    intent.putExtra("mac", dm.getMac());
                    intent.putExtra("flag", "ir_module");
                }
            } else if (shortType.equals("vd_module")) {
                String devicemac = map.get("deviceMac").toString();

                // The video screen starts here, with its own extras, and intent stays null so the
                // tail adds no controlId.
                Intent videoIntent = new Intent(sfa, VideoActivity.class);
                videoIntent.putExtra("devicemac", devicemac);
                videoIntent.putExtra("devicepwd", DeviceDao.getDeviceByMac(sfa, devicemac).getPassword());
                startActivity(videoIntent);

            } else if (shortType.equals("ikair")) {

                // The ikair id is read from the cell's hidden id text. The status fetch runs on a
                // background thread, and its result reaches ikairHandler as message 2 with the id
                // in arg1.
                final TextView ikairid = (TextView) v.findViewById(R.id.id);
                final SharedPreferences ikairsp = sfa.getSharedPreferences("ikairinfo", Context.MODE_PRIVATE);
                final String access_token = ikairsp.getString("access_token", "");
                final String refresh_token = ikairsp.getString("refresh_token", "");
                new Thread() {
                    public void run() {
                        super.run();


                        List<Map<String, Object>> resList = IkairUtil.getIkairInstantList("" + ikairid.getText(), access_token, "YOUR_IKAIR_CLIENT_ID");
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = resList;
                        msg.arg1 = Integer.parseInt("" + ikairid.getText());
                        ikairHandler.sendMessage(msg);
                    }


                }.start();
                // Returns so the shared tail does not run, since the activity is opened later by
                // ikairHandler.
                return;


            } else if (shortType.equals("yg_module")) {
                String devicemac = map.get("deviceMac").toString();
                DeviceModel dm = DeviceDao.getDeviceByMac(sfa, devicemac);
                intent = new Intent(getActivity(),
                        YgHistoryActivity.class);
                intent.putExtra("mac", dm.getMac());
            }
            // Shared tail for every branch that built an intent. It closes any progress dialog
            // first, so the dialog does not stay over the new screen.
            if (intent != null) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                intent.putExtra("controlId",
                        map.get("relatedid").toString());
                getActivity().startActivity(intent);
            }

        }
    };

    /**
     * Returning true in every case consumes the press, so a tap is not also delivered. Only plug
     * shortcuts outside version 6 are toggled. While canLongClick is false, in drag or delete
     * mode, the press is swallowed.
     */
    private OnItemLongClickListener gridLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v,
                                       int position, long id) {
            if (!canLongClick) {
                return true;
            }
            longClickIndex = position;
            Map<String, Object> map = dataSourceList.get(position);
            if (!map.get("shortcutType").toString().equals("device")) {
                return true;
            }
            int deviceid = Integer.parseInt(map.get("relatedid") + "");
            dm = DeviceDao.getDeviceById(sfa, deviceid);
            if (dm.getVersion() == 6) {
                return true;
            }
            isLongclick = true;
            // Progress dialog with a 12000 ms timeout. The rack branch of handleMessage dismisses
            // it when the toggle reply arrives.
            myDialog = ShowDialogUtil.showSuperProgressDiaglog(getActivity(),
                    getResources().getString(R.string.title_alert), "loading",
                    12000, new OnTimeOutListener() {

                        @Override
                        public void onTimeOut(SuperProgressDialog dialog) {
                            Toast.makeText(
                                    getActivity(),
                                    ""
                                            + getResources().getString(
                                            R.string.timeout),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
            final String userid = LocalInfoUtil.getValueFromSP(
                    getActivity(), "userinfo", "userid");
            DeviceDao.updateDeviceFlagByDeviceId(sfa, deviceid, "old");
            final String mac = dm.getMac();
            // Stored so that receiveMsg can find this device when the auth reply comes back.
            deviceMac = mac;
            String address = "xx@getAuthState.plugserver.example";
            String message = "wan_phone%" + mac + "%" + userid
                    + "%relay_auth_req";
            // Remote plugs (not direct, network up, version not 1) first ask the relay for auth; a
            // positive relay_auth_rsp while isLongclick is set calls doLongClick. All others
            // toggle at once.
            if (!DataUtil.isDirect(getActivity(), mac) && NetUtil.isNetConnect() && dm.getVersion() != 1) {
                DeviceModel model = DeviceDao.getDeviceByMac(getActivity(), mac);
                XMPPUtil
                        .getInstance(getActivity())
                        .sendEncodeMessage(address, message,
                                getActivity(), handler, "",
                                model, "getAuthState", minaHandler);
            } else {
                doLongClick();
            }
            return true;
        }
    };

    /**
     * Stores the MAC and cell view before sending, because the reply is matched through these
     * fields rather than through its own content. A failure during the send is caught and shown as
     * a network error toast.
     */
    public void sendMsg(String dMac, String msg, View v) {
        deviceMac = dMac;
        fV = v;
        try {
            String address = "xx@getAuthState.plugserver.example";
            DeviceModel model = DeviceDao.getDeviceByMac(sfa, dMac);
            XMPPUtil.getInstance(sfa)
                    .sendEncodeMessage(address, msg, getActivity(),
                            handler, "", model, "getAuthState", minaHandler);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(sfa, "网络连接错误", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Online devices copy their status into currentOperatingDevice and post message 2 to open it.
     * Offline ones close the progress dialog and show the offline notice.
     */
    public void showSwitch(DeviceModel dm) {
        if (dm.getIsOnline() == 1) {
            currentOperatingDevice.setStatus(dm.getStatus());
            Message msg = new Message();
            msg.what = 2;
            msg.obj = currentOperatingDevice;
            handler.sendMessage(msg);
        } else {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            showOffLineDialog();
        }
    }

    /**
     * Toggles delete mode. Entering it swaps in a click listener that ticks cells. Leaving it with
     * isCancel false deletes the ticked shortcuts; with isCancel true it drops them. Only the
     * confirm path sets canLongClick back to true.
     */
    public void changeGridDeleteable(boolean isCancel) {
        canLongClick = false;
        final boolean fIsCancel = isCancel;
        if (indexGridView.isDeleteable()) {
            indexGridView.setDeleteable(false);
            mSwipeLayout.setEnabled(true);
            if (!fIsCancel) {
                canLongClick = true;
                int itemCount = dataSourceList.size();
                // Comma-separated ids of remotes to hide, each followed by a comma; for example,
                // remotes 3 and 7 give 3,7,.
                String hideRemoteIdx = "";
                List<RemoteControlModel> remoteList = RemoteControlDao.getAll(getActivity());

                for (int i = 0; i < itemCount; i++) {
                    Map<String, Object> map = dataSourceList.get(i);
                    String s = map.get("deviceMac") + "";
                    int id = Integer.parseInt(map.get("id") + "");
                    String shortcutType = map.get("shortcutType") + "";
                    String isselected = map.get("isselected") + "";
                    if (isselected != null && isselected.equals("1")) {
                        ShortCutModel shortCutModel = ShortcutDao
                                .getShortcutModelById(sfa, id);
                        // Deleting a plug shortcut also deletes its plugin shortcuts and queues
                        // for hiding every remote with the same MAC.
                        if (shortcutType.equals("device")) {
                            if (shortCutModel != null) {
                                ShortcutDao.deleteShortCutPluginAll(sfa,
                                        shortCutModel.getDeviceMac());
                                for (RemoteControlModel cModel : remoteList) {
                                    if (cModel.getMac().equals(shortCutModel.getDeviceMac())) {
                                        hideRemoteIdx += cModel.getId() + ",";
                                    }
                                }
                            }
                        }
                        ShortcutDao.deleteShortcut(sfa, id);
                        // Remote-control shortcuts, every type other than ikair, device or plc,
                        // also tell the device to delete the remote and remove its record.
                        // emitDelete needs the record, so it runs before deleteById.
                        if ((!shortcutType.equals("ikair")) && (!shortcutType.equals("device")) && (!shortcutType.equals("plc"))) {
                            if (shortCutModel != null) {
                                RemoteControlModel controlModel = RemoteControlDao.getControlById(sfa, shortCutModel.getRelatedid());
                                emitDelete(controlModel);
                                RemoteControlDao
                                        .deleteById(sfa, shortCutModel.getRelatedid());
                            }
                        }
                    }

                }

                ShortcutDao.hideRemoteControl(getActivity(), hideRemoteIdx);

            }

            initGridInfo();
            indexGridView.setOnItemLongClickListener(gridLongClickListener);
            indexGridView.setOnItemClickListener(gridClickListener);
        } else {
            indexGridView.setDeleteable(true);
            mSwipeLayout.setEnabled(false);
            indexGridView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    TextView shortcutTypeTv = (TextView) v
                            .findViewById(R.id.shortcutType);
                    String shortcutType = shortcutTypeTv.getText() + "";
                    // Plugin shortcuts, whose type contains an underscore such as ir_module,
                    // cannot be ticked in delete mode.
                    if (shortcutType.contains("_")) {
                        return;
                    }
                    ImageView iv = (ImageView) v.findViewById(R.id.selectimg);
                    // A hidden tick image means the cell is unticked, so a tap ticks it; otherwise
                    // the tap unticks it. When the mode was entered with isCancel true, nothing is
                    // recorded and the adapter only redraws.
                    if (iv.getVisibility() == View.GONE) {

                        if (fIsCancel) {
                            IndexGridAdapter sga = (IndexGridAdapter) indexGridView
                                    .getAdapter();
                            sga.notifyDataSetChanged();
                        } else {
                            updateData(position, "1");
                        }

                    } else {

                        if (fIsCancel) {
                            IndexGridAdapter sga = (IndexGridAdapter) indexGridView
                                    .getAdapter();
                            sga.notifyDataSetChanged();
                        } else {
                            updateData(position, "0");
                        }

                    }
                }

            });

        }
    }

    /**
     * Restarts the grid's shake animation.
     */
    public void stopDrag() {
        indexGridView.startShake();
    }

    /**
     * Writes the tick state into the row map at this position and tells the adapter to redraw. The
     * same map object goes back into the same slot.
     */
    private void updateData(int position, String isselected) {
        Map<String, Object> newMap = dataSourceList.get(position);
        dataSourceList.remove(position);
        newMap.put("isselected", isselected);
        dataSourceList.add(position, newMap);
        IndexGridAdapter sga = (IndexGridAdapter) indexGridView.getAdapter();
        sga.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Request 1 is the QR scan. On RESULT_OK its result extra is shown as a long
                // toast.
                if (resultCode == getActivity().RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    Toast.makeText(getActivity(), bundle.getString("result") + "", Toast.LENGTH_LONG).show();

                }
                break;

            default:
                break;
        }

    }

    /**
     * Builds the popup only when BaseUdpBroadcastService.hasPLC is false. It sets hasPLC true
     * afterwards either way, so a second ssidack while one is open is ignored. handleMessage
     * message 12232 resets the flag and the temporary MAC.
     */
    private void initPopWindow(String backMsg) {

        if (!BaseUdpBroadcastService.hasPLC) {
            View contentView = LayoutInflater.from(sfa).inflate(
                    R.layout.mul_input_dialog, null);
            contentView.setBackgroundColor(getResources().getColor(
                    R.color.grid_state_focused));
            plcPopupWindow = new PopupWindow(contentView, LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
            plcPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            plcPopupWindow.setFocusable(true);

            LogUtil.logMsg(sfa,"---收到config监听" + backMsg);
            // The MAC is field 1 and the SSID is the part of field 3 before #. For example
            // a%m1%b%HomeNet#x%ssidack gives MAC m1 and SSID HomeNet.
            String[] backMsgs = backMsg.split("%");
            final String mac = backMsgs[1];
            BaseUdpBroadcastService.tempPlcMac = mac;
            String ssid = backMsgs[3].split("#")[0];
            LayoutInflater li = LayoutInflater.from(sfa);
            final EditText plc_ssid = (EditText) contentView
                    .findViewById(R.id.plc_ssid);
            plc_ssid.setText(ssid);
            final EditText plc_pwd = (EditText) contentView
                    .findViewById(R.id.plc_pwd);

            final Button plc_ok_btn = (Button) contentView.findViewById(R.id.plc_ok_btn);
            Button plc_cancel_btn = (Button) contentView.findViewById(R.id.plc_cancel_btn);

            plc_ok_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The password must be letters, digits or underscores and at least eight
                    // characters long. For example abc_1234 passes, abc 1234 fails the pattern,
                    // and abc123 fails the length check.
                    String regex = "[A-Za-z0-9_]+";
                    if (!("" + plc_pwd.getText()).matches(regex)) {
                        Toast.makeText(sfa, "密码只能输入数字字母或者下划线", Toast.LENGTH_LONG).show();
                        return;
                    } else if (("" + plc_pwd.getText()).length() < 8) {
                        Toast.makeText(sfa, "密码不能少于八位", Toast.LENGTH_LONG).show();
                        return;
                    }
                    myDialog = ShowDialogUtil.showSuperProgressDiaglog(getActivity(),
                            getResources().getString(R.string.title_alert), "loading",
                            12000, new OnTimeOutListener() {

                                @Override
                                public void onTimeOut(SuperProgressDialog dialog) {

                                }
                            });
                    String pwd = DataUtil.getDevicePWD(sfa, mac);
                    DeviceModel model = DeviceDao.getDeviceByMac(sfa, mac);
                    String userJID = mac + "@plugserver.example";
                    String phoneMac = NetUtil.getMacAddress(sfa);
                    phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
                    // Sends the SSID and password joined by # with the sk tag. The device
                    // acknowledges with skack.
                    String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%"
                            + plc_ssid.getText() + "#" + plc_pwd.getText() + "%sk";
                    Smart2Thread s2t = new Smart2Thread(cmd, userJID, sfa, phoneMac,
                            handler, model, "", minaHandler);
                    s2t.start();


                    // Posting 12232 right away closes the popup and resets the setup flags without
                    // waiting for skack.
                    Message message = Message.obtain();
                    message.what = 12232;
                    handler.sendMessage(message);

                }
            });

            plc_cancel_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String pwd = DataUtil.getDevicePWD(sfa, mac);
                    DeviceModel model = DeviceDao.getDeviceByMac(sfa, mac);
                    String userJID = mac + "@plugserver.example";
                    String phoneMac = NetUtil.getMacAddress(sfa);
                    phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
                    myDialog = ShowDialogUtil.showSuperProgressDiaglog(getActivity(),
                            getResources().getString(R.string.title_alert), "loading", 12000,
                            new OnTimeOutListener() {

                                @Override
                                public void onTimeOut(SuperProgressDialog dialog) {

                                }
                            });
                    // Cancel sends the SSID with none as the password, which still ends the
                    // device's setup step.
                    String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%"
                            + plc_ssid.getText() + "#none" + "%sk";
                    Smart2Thread s2t = new Smart2Thread(cmd, userJID, sfa, phoneMac,
                            handler, model, "", minaHandler);
                    s2t.start();



                    Message message = Message.obtain();
                    message.what = 12232;
                    handler.sendMessage(message);
                }
            });

            plcPopupWindow.showAtLocation(parentRL, Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置

        }
        BaseUdpBroadcastService.hasPLC = true;
    }

    /**
     * Order matters: the setup codes 12232 and 12231 first, then any message whose text ends in
     * rack, then the switch on what. Only those first three return true. Everything is dropped
     * while the fragment is stopped.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (!isActivityOpen || msg == null) {
            return false;
        }
        if (msg.what == 12232) {
            LogUtil.logMsg(sfa,"---12232");
            if (plcPopupWindow != null) {
                plcPopupWindow.dismiss();
            }
            if (myDialog != null) {
                myDialog.dismiss();
            }

            BaseUdpBroadcastService.hasPLC = false;
            BaseUdpBroadcastService.tempPlcMac = "";

            return true;
        }
        if (msg.what == 12231) {

            String backMsg = "" + msg.obj;
            initPopWindow(backMsg);
            return true;
        }

        // Toggle reply. Field 3 is the new relay state. The long-pressed row's isOn, the shortcut
        // and the device are all updated. An activity opens only when the reply was not from a
        // long press.
        if (("" + msg.obj).endsWith("rack")) {// 插座打开关闭反馈
            if (myDialog != null) {
                myDialog.dismiss();
            }
            // A reply that arrives before any tap or long press has set dm cannot be matched and
            // is ignored.
            if (dm == null) {
                return false;
            }

            ShortCutModel sm = ShortcutDao.getDevicesShortcut(
                    getActivity(), dm.getMac());

            // Only the exact text open counts as on. For example, a fourth field of open sets the
            // row's isOn to open, and anything else sets it to closed. The device status gets the
            // raw field.
            boolean light_state_isOpen = "open".equals((("" + msg.obj)
                    .split("%"))[3]);


            if (light_state_isOpen) {
                Map<String, Object> newMap = dataSourceList
                        .get(longClickIndex);
                dataSourceList.remove(longClickIndex);
                newMap.put("isOn", "open");
                dataSourceList.add(longClickIndex, newMap);
                IndexGridAdapter sga = (IndexGridAdapter) indexGridView
                        .getAdapter();
                sga.notifyDataSetChanged();
                sm.setIsOn("open");
            } else {
                Map<String, Object> newMap = dataSourceList
                        .get(longClickIndex);
                dataSourceList.remove(longClickIndex);
                newMap.put("isOn", "closed");
                dataSourceList.add(longClickIndex, newMap);

                IndexGridAdapter sga = (IndexGridAdapter) indexGridView
                        .getAdapter();
                sga.notifyDataSetChanged();
                sm.setIsOn("closed");
            }

            dm.setStatus((("" + msg.obj).split("%"))[3]);
            ShortcutDao.updateShortcut(getActivity(), sm);
            DeviceDao.updateDevice(getActivity(), dm);

            if (isLongclick || !isActivityOpen) {
            } else {

                Intent intent = null;
                if (dm.getVersion() == 6) {
                    intent = new Intent(sfa,
                            PlcMainActivity.class);

                } else if (dm.getVersion() == 7) {
                    intent = new Intent(sfa,
                            DeviceDetailMulActivity.class);
                } else {
                    intent = new Intent(sfa,
                            DeviceMainActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("mac", dm.getMac());
                intent.putExtra("isOpen", dm.getStatus());
                intent.putExtra("isDirect",
                        dm.getIsDirect() == 0 ? false : true);
                intent.putExtra("pwd", dm.getPassword());
                sfa.startActivity(intent);
            }
            return true;
        }
        switch (msg.what) {

            // Message 1 comes from OperationThread when a device answered open. The screen opens
            // unless the reply belongs to a long press.
            case 1:
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (isLongclick || !isActivityOpen) {
                } else {
                    DeviceModel dm = (DeviceModel) msg.obj;
                    Intent intent = null;
                    if (dm.getVersion() == 6) {
                        intent = new Intent(sfa,
                                PlcMainActivity.class);

                    } else if (dm.getVersion() == 7) {
                        intent = new Intent(sfa,
                                DeviceDetailMulActivity.class);
                    } else {
                        intent = new Intent(sfa,
                                DeviceMainActivity.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("mac", dm.getMac());
                    intent.putExtra("isOpen", dm.getStatus());
                    intent.putExtra("isDirect",
                            dm.getIsDirect() == 0 ? false : true);
                    intent.putExtra("pwd", dm.getPassword());
                    sfa.startActivity(intent);
                }
                break;
            // Message 2 comes from showSwitch and from DirectConnectThread once the hotspot gives
            // an IP. The screen is chosen by version: 6 for PLC, 7 for multi-socket, any other for
            // the main screen.
            case 2:
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (isLongclick || !isActivityOpen) {
                } else {
                    DeviceModel dm = (DeviceModel) msg.obj;
                    String deviceMac = dm.getMac();
                    Intent intent = null;
                    if (dm.getVersion() == 6) {
                        intent = new Intent(sfa,
                                PlcMainActivity.class);

                    } else if (dm.getVersion() == 7) {
                        intent = new Intent(sfa,
                                DeviceDetailMulActivity.class);
                    } else {
                        intent = new Intent(sfa,
                                DeviceMainActivity.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("mac", dm.getMac());
                    intent.putExtra("isOpen", dm.getStatus());
                    intent.putExtra("isDirect",
                            dm.getIsDirect() == 0 ? false : true);
                    intent.putExtra("pwd", dm.getPassword());
                    sfa.startActivity(intent);
                }
                break;
            case 3:
                showOffLineDialog();

                break;
            // Message 4 comes from OperationThread when the device asked for a password again. The
            // typed password goes into pwdStr. Direct devices then join the plug's hotspot; other
            // devices repeat the status check.
            case 4:
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                final DeviceModel dm4 = (DeviceModel) msg.obj;
                final String deviceMac4 = dm4.getMac();

                final EditText pwdInput = new EditText(sfa);
                AlertDialog.Builder builder = new AlertDialog.Builder(sfa);
                builder.setTitle("请输入设备密码")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(pwdInput)
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (pDialog != null && pDialog.isShowing()) {
                                            pDialog.dismiss();
                                        }
                                    }
                                });
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pwdStr = pwdInput.getText().toString();
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                                if (dm4.getIsDirect() == 1) {
                                    // The hotspot SSID is the fixed prefix plus the last three MAC
                                    // octets in upper case. For example aa:bb:cc:dd:ee:ff gives
                                    // the prefix followed by DDEEFF. The MAC must have six
                                    // colon-separated parts.
                                    String[] macStr = deviceMac4.split(":");
                                    String ssidDirect = "0K_SP3_"
                                            + macStr[3].toUpperCase(Locale.ENGLISH)
                                            + macStr[4].toUpperCase(Locale.ENGLISH)
                                            + macStr[5].toUpperCase(Locale.ENGLISH);
                                    DirectConnectThread dcThread = new DirectConnectThread(ssidDirect, deviceMac4);
                                    dcThread.start();

                                } else {
                                    String cmd = "check%request";
                                    OperationThread operationThread = new OperationThread(cmd,
                                            deviceMac4);
                                    operationThread.start();


                                }
                            }
                        });
                // 返回一个Dialog对象，并且显示在手机屏幕上
                builder.show();

                break;
            // Message 5 means the relay reported the device offline. The cell passed as obj gets
            // its offline overlay shown and badge hidden before the notice appears.
            case 5:
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                View v = (View) msg.obj;
                ImageView fOfflineoverlay = (ImageView) v
                        .findViewById(R.id.offlineoverlay);
                ImageView item_badge = (ImageView) v
                        .findViewById(R.id.item_badge);
                fOfflineoverlay.setVisibility(View.VISIBLE);
                item_badge.setVisibility(View.GONE);
                showOffLineDialog();
                break;
            case 6:
                initGridInfo();
                break;
            // Message 55 means the relay reported noauth, that is, this user lost control of the
            // device. The dialog's first button opens the help page.
            case 55:
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                View obj = (View) msg.obj;
                new AlertDialog.Builder(getActivity())
                        .setTitle("控制权限")
                        .setMessage("已失去对此设备的控制权限。")
                        .setPositiveButton("了解更多",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        DataUtil.openWeb(getActivity(), "http://www.vendor.example/article-app.html");

                                    }
                                }).setNegativeButton("好的", null).show();

                break;
        }
        return false;
    }

    /**
     * Shows the offline notice only if none is open. Item 1 dismisses it and clears dialogPop so
     * it can show again. Item 0 opens the help page and leaves the notice open.
     */
    private void showOffLineDialog() {
        String[] strs = new String[]{"离线说明", "知道了"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.dialog_list_item, R.id.name, strs);
        OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (position == 0) {
                    DataUtil.openWeb(sfa, "http://www.vendor.example/article-app.html");
                } else {
                    if (dialogPop != null) {
                        dialogPop.dismiss();
                        dialogPop = null;
                    }
                }
            }
        };
        if (dialogPop == null) {
            dialogPop = DialogUtil.initPop(getActivity(),
                    "设备已离线",
                    "请检查：1.手机是否稳定在线 2.wifi是否正常 3. 尝试刷新，插拔插座或重置设备",
                    listener, adapter);

            dialogPop.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Starts a friend-status query. It sets isLongclick so late replies do not open screens, and
     * clears animations and any drag or delete mode. It reloads the grid, closes the add menu and
     * resets longClickIndex.
     */
    @Override
    public void onResume() {
        checkFriendsStatus();
        isLongclick = true;
        int vCount = indexGridView.getCount();
        for (int i = 0; i < vCount; i++) {
            View v = indexGridView.getChildAt(i);
            if (v != null) {
                v.clearAnimation();
            }
        }
        if (indexGridView != null) {
            indexGridView.stopShake();
        }
        if (indexGridView != null && indexGridView.isDragable) {
            changeGridDragMode();
        }
        if (indexGridView != null && indexGridView.isDeleteable()) {
            changeGridDeleteable(true);
        }
        initGridInfo();
        if (addDeviceWin.isShowing()) {
            addDeviceWin.dismiss();
        }
        longClickIndex = 0;
        super.onResume();
    }

    /**
     * Sends the friend-status request on a background thread. Its reply ends in friend_ack and
     * reaches receiveMsg, which runs dealFriendsData and then refreshGrid.
     */
    public void checkFriendsStatus() {
        new Thread() {
            public void run() {

                String phoneMac = NetUtil
                        .getMacAddress(getActivity());
                phoneMac = phoneMac.replaceAll(":", "-").toLowerCase(Locale.ENGLISH);

                String address = "xx@getFriendsStatusNew.plugserver.example";
                String message = "wan_phone%" + phoneMac
                        + "%nopassword%getfriend%freq";
                XMPPUtil.getInstance(getActivity()).sendEncodeMessage(
                        address, message, getActivity(), null, null,
                        null, "getFriendsStatusNew", minaHandler);
                super.run();
            }
        }.start();
    }

    /**
     * Closes any leftover progress dialog and registers br for the base broadcast. isActivityOpen
     * becomes true so handleMessage starts acting again.
     */
    @Override
    public void onStart() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        br = new BaseReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("norvoro.basebroadcast");
        sfa.registerReceiver(br, intentFilter);
        isActivityOpen = true;

        super.onStart();
    }

    @Override
    public void onStop() {
        if (br != null) {
            getActivity().unregisterReceiver(br);
        }
        isActivityOpen = false;

        super.onStop();
    }

    public IndexGridView getIndexGridView() {
        return indexGridView;
    }

    public void setIndexGridView(IndexGridView indexGridView) {
        this.indexGridView = indexGridView;
    }

    /**
     * Pull-to-refresh sends no request itself. After 2000 ms refreshHandler stops the spinner and
     * reloads the grid from the database.
     */
    @Override
    public void onRefresh() {
        refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    private boolean refreshAble=true;

    @Override
    public void doReceive(String msg) {
        // Parses the JSON reply and reads res. Any parse error or missing key is caught and
        // ignored.
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String string = "" + jsonObject.get("res");
            if (string != null) {
                "".equals(string);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mina timeout. The toast only appears when the tap progress dialog was still showing, so a
     * reply that already closed it produces no toast.
     */
    @Override
    public void doWhenTimeOut(IoSession session) {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            Toast.makeText(sfa, "响应超时", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes Mina replies by suffix. friend_ack updates devices and plugins and returns. rack
     * stores a status report. getUserIp_ack is shown as a toast. Replies with at least four
     * %-fields are then checked for relay_auth_rsp.
     */
    @Override
    public void receiveMsg(Object message) {

        String msg = "" + message;
        if (msg != null && msg.endsWith("friend_ack")) {
            try {
                dealFriendsData(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshGrid();

            return;
        }

        if (msg != null && msg.endsWith("rack")) {
            dealDeviceData(msg);
            refreshGrid();
        } else if (msg != null && msg.endsWith("getUserIp_ack")) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }

        System.out.println(msg);
        // Field 2 is the reported state and field 3 the tag. For example x%m1%open%relay_auth_rsp
        // gives state open and tag relay_auth_rsp.
        String[] msgParts = ("" + msg).split("%");
        if (msgParts.length < 4) {
            return;
        }
        String deviceState = msgParts[2];

        String isRack = msgParts[3];
        // The device is found through the deviceMac field set when the request was sent, not
        // through the MAC in the reply.
        DeviceModel dm = DeviceDao.getDeviceByMac(sfa, deviceMac);

        if (dm != null && isRack.equals("relay_auth_rsp")) {
            // noauth closes the device, marks it unauthorised and removes its plugin shortcuts. It
            // then posts 55 with the saved cell view so the lost-control dialog appears.
            if (deviceState.equals("noauth")) {
                dm.setStatus("closed");
                dm.setIsAuth("n");
                DeviceDao.updateDevice(sfa, dm);
                ShortcutDao.updateShortcutByDeviceMac(sfa, deviceMac, deviceState, 0);
                ShortcutDao.deletePluginByDeviceMac(sfa, deviceMac);
                Message messagge = new Message();
                messagge.what = 55;
                messagge.obj = fV;
                handler.sendMessage(messagge);
            } else if (deviceState.equals("offline")) {
                dm.setIsOnline(0);
                dm.setStatus("closed");
                dm.setIsAuth("y");
                DeviceDao.updateDevice(sfa, dm);
                ShortcutDao.updateShortcutByDeviceMac(sfa, deviceMac, deviceState, 0);
                ShortcutDao.deletePluginByDeviceMac(sfa, deviceMac);

                Message messagge = new Message();
                messagge.what = 5;
                messagge.obj = fV;
                handler.sendMessage(messagge);
            } else {
                // Any other state means authorised and online. A pending long press goes on to
                // toggle; a tap stores the state and opens the device screen.
                if (isLongclick) {
                    doLongClick();
                } else {

                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    dm.setStatus(deviceState);
                    dm.setIsOnline(1);
                    dm.setIsAuth("y");
                    DeviceDao.updateDevice(sfa, dm);
                    ShortcutDao.updateShortcutByDeviceMac(sfa, deviceMac, deviceState, 1);
                    if (!isLongclick && isActivityOpen) {
                        Intent switchintent = null;
                        if (dm.getVersion() == 6) {
                            switchintent = new Intent(sfa,
                                    PlcMainActivity.class);
                        } else if (dm.getVersion() == 7) {
                            switchintent = new Intent(sfa,
                                    DeviceDetailMulActivity.class);
                        } else {
                            switchintent = new Intent(sfa,
                                    DeviceMainActivity.class);
                        }
                        switchintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        switchintent.putExtra("mac", dm.getMac());
                        switchintent.putExtra("isOpen", dm.getStatus());
                        switchintent.putExtra("isDirect",
                                dm.getIsDirect() == 0 ? false : true);
                        switchintent.putExtra("pwd", dm.getPassword());
                        sfa.startActivity(switchintent);
                    }
                }
            }
        }
    }

    /**
     * Field 1 is the device MAC and field 3 the status. offline only clears isOnline and keeps the
     * old status. Any other value marks the device online with that status. The device's shortcut
     * then copies the online flag.
     */
    private void dealDeviceData(String body) {
        String[] sArr = body.split("%");
        if (sArr.length >= 4) {
            DeviceModel model = DeviceDao.getDeviceByMac(getActivity(), sArr[1]);
            if (model != null) {
                String status = sArr[3];
                if (status.equals("offline")) {
                    model.setIsOnline(0);
                } else if (status.equals("open")) {
                    model.setIsOnline(1);
                    model.setStatus(status);
                } else {
                    model.setIsOnline(1);
                    model.setStatus(status);
                }
                db.update(model);
                ShortCutModel shortCutModel = ShortcutDao.getShortcutByDeviceid(getActivity(), model.getId());
                if (shortCutModel != null) {
                    shortCutModel.setIsOnline(model.getIsOnline());
                    db.update(shortCutModel);
                }
            }
        }
    }

    /**
     * Field 3 holds #-separated entries, each &-separated as MAC, status, share state, then plugin
     * names. For example m1&open&y&ir_module gives MAC m1, status open, share y and plugin
     * ir_module. Remotes are hidden first, then shown again only for reported IR or RF plugins and
     * for mini devices that have a shortcut.
     */
    private void dealFriendsData2(String body) {
        String[] sArr = body.split("%");
        if (sArr.length >= 4) {
            String[] cArr = sArr[3].split("#");
            Map<String, Object> map = new HashMap<String, Object>();
            Map<String, Object> shareMap = new HashMap<String, Object>();
            ShortcutDao.hideRemoteControlAll(getActivity());
            List<RemoteControlModel> remoteList = RemoteControlDao.getAll(getActivity());
            String showRemoteIdx = "";

            for (String string : cArr) {
                if (string.trim().equals("")) {
                    continue;
                }
                String[] cc = string.split("&");
                // Each entry needs at least three &-parts. Fewer throw here, and dealFriendsData
                // catches the exception.
                map.put(cc[0], cc[1]);// mac地址，设备在线状态
                shareMap.put(cc[0], cc[2]);// mac地址，设备的分享状态
                // Plugin rows for this MAC are replaced by exactly the reported list.
                DevicePluginDao.deleteAllByMac(getActivity(), cc[0]);
                if (cc.length > 3) {
                    for (int i = 3; i < cc.length; i++) {
                        if (cc[i].equals("")) {
                            continue;
                        }
                        DevicePluginModel devicePluginModel = new DevicePluginModel();
                        devicePluginModel.setMac(cc[0]);
                        devicePluginModel.setPluginName(cc[i]);
                        db.save(devicePluginModel);
                        if (cc[i].equals("ir_module") || cc[i].equals("rf_module")) {
                            // IR remotes are matched by port 3031 and RF remotes by port 3035.
                            int port = 3031;
                            if (cc[i].equals("rf_module")) {
                                port = 3035;
                            }

                            for (RemoteControlModel controlModel : remoteList) {
                                if (controlModel.getMac().equals(cc[0]) && controlModel.getPort() == port) {
                                    showRemoteIdx += controlModel.getId() + ",";
                                }
                            }
                        }
                    }
                }

            }

            List<DeviceModel> deviceModels = DeviceDao.getAllDevice(getActivity());
            for (DeviceModel model : deviceModels) {
                int version = model.getVersion();
                // Only versions 2 to 6 are synced. Devices absent from the report are still saved,
                // and their shortcut online flags still refreshed.
                if (version == 2 || version == 3 || version == 4 || version == 5
                        || version == 6) {
                    if (map.containsKey(model.getMac())) {
                        String status = map.get(model.getMac()).toString();
                        String shareStatus = shareMap.get(model.getMac()).toString();

                        if (status.equals("offline")) {
                            model.setIsOnline(0);
                        } else if (status.equals("open")) {
                            model.setIsOnline(1);
                            model.setStatus(status);
                        } else {
                            model.setIsOnline(1);
                            model.setStatus(status);
                        }
                        model.setShareFlag(shareStatus);
                    }
                    db.update(model);
                    ShortCutModel shortCutModel = ShortcutDao.getShortcutByDeviceid(
                            getActivity(), model.getId());
                    if (shortCutModel != null) {
                        shortCutModel.setIsOnline(model.getIsOnline());
                        db.update(shortCutModel);
                    }
                }

            }

            List<ShortCutModel> shortCutModels = ShortcutDao.getDeviceAll(getActivity());
            List<DeviceModel> miniModels = DeviceDao.getDeviceByVersion(getActivity(), 4);
            // A remote is also shown when its MAC has a device shortcut and belongs to a version 4
            // device, even if no IR or RF plugin was reported.
            for (RemoteControlModel remoteControlModel : remoteList) {
                boolean flag1 = false;
                boolean flag2 = false;
                for (ShortCutModel cutModel : shortCutModels) {
                    if (cutModel.getDeviceMac().equals(remoteControlModel.getMac())) {
                        flag1 = true;
                        break;
                    }
                }

                for (DeviceModel dModel : miniModels) {
                    if (dModel.getMac().equals(remoteControlModel.getMac())) {
                        flag2 = true;
                        break;
                    }
                }
                if (flag1 && flag2) {
                    showRemoteIdx += remoteControlModel.getId() + ",";
                }

            }

            ShortcutDao.showRemoteControl(getActivity(), showRemoteIdx);

        }
    }

    /**
     * Runs the plugin and remote sync first inside its own try, so a failure there does not stop
     * the shortcut update. It then parses the same body again to sync plugin shortcuts with the
     * reported lists, and broadcasts refreshPlug when done.
     */
    private void dealFriendsData(String body) {
        try {
            dealFriendsData2(body);
        } catch (Exception e) {
            e.printStackTrace();
        }


        String[] sArr = body.split("%");
        if (sArr.length >= 4) {
            String[] cArr = sArr[3].split("#");
            Map<String, Object> map = new HashMap<String, Object>();
            Map<String, List<String>> plugMap = new HashMap<String, List<String>>();
            for (String string : cArr) {
                if (string.trim().equals("")) {
                    continue;
                }
                String[] cc = string.split("&");
                map.put(cc[0], cc[1]);
                List<String> plugList = new ArrayList<String>();
                if (cc.length > 3) {
                    for (int i = 3; i < cc.length; i++) {
                        if (!cc[i].equals("")) {
                            plugList.add(cc[i]);
                        }
                    }
                }
                plugMap.put(cc[0], plugList);

            }
            List<ShortCutModel> deviceList = ShortcutDao
                    .getShortDeviceList(getActivity());
            List<RemoteControlModel> remoteList = RemoteControlDao.getAll(getActivity());
            for (ShortCutModel model : deviceList) {
                if (map.containsKey(model.getDeviceMac())) {
                    String status = map.get(model.getDeviceMac()).toString();
                    List<String> list1 = plugMap.get(model.getDeviceMac());
                    List<String> list2 = getOffList(list1);
                    List<String> shortList = ShortcutDao.getShortList(getActivity(), model.getDeviceMac());
                    // Shortcuts change only when the reported plugin set differs from the existing
                    // one. For example, reported ir_module against existing tp_module adds an
                    // ir_module shortcut and deletes the tp_module one.
                    if (isChange(list1, shortList)) {
                        for (String string : list1) {
                            if (!shortList.contains(string)) {
                                ShortCutModel scm = new ShortCutModel();
                                int orderNo = ShortcutDao
                                        .getShortcutCount(getActivity());
                                // Using the current shortcut count as orderNo places the new
                                // shortcut after the existing ones.
                                scm.setOrderNo(orderNo);
                                scm.setIsOn("closed");
                                scm.setIsOnline(1);
                                scm.setRelatedid(0);
                                scm.setShortcutType(string);
                                scm.setPluginMac("");
                                scm.setDeviceMac(model.getDeviceMac());
                                // The name prefix picks the title, icon and pluginType. A name
                                // matching none of the six prefixes is saved without them.
                                if (string.startsWith("rt_")) {
                                    scm.setTitle(getResources().getString(
                                            R.string.rt_module));
                                    scm.setIcon(R.drawable.home_human_icon);
                                    scm.setPluginType("rt_");
                                } else if (string.startsWith("ir_")) {
                                    scm.setTitle(getResources().getString(
                                            R.string.ir_module));
                                    scm.setIcon(R.drawable.home_remotecontrol_icon);
                                    scm.setPluginType("ir_");
                                } else if (string.startsWith("rf_")) {
                                    scm.setTitle(getResources().getString(
                                            R.string.rf_module));
                                    scm.setIcon(R.drawable.home_rfid_icon);
                                    scm.setPluginType("rf_");
                                } else if (string.startsWith("tp_")) {
                                    scm.setTitle(getResources().getString(
                                            R.string.tp_module));
                                    scm.setIcon(R.drawable.home_env_icon);
                                    scm.setPluginType("tp_");
                                } else if (string.startsWith("vd_")) {
                                    scm.setTitle(getResources().getString(
                                            R.string.vd_module));
                                    scm.setIcon(R.drawable.vd_module);
                                    scm.setPluginType("vd_");
                                } else if (string.startsWith("yg_")) {
                                    scm.setTitle(getResources().getString(
                                            R.string.yg_module));
                                    scm.setIcon(R.drawable.home_yangan_icon);
                                    scm.setPluginType("yg_");
                                }
                                scm.setDeviceTitle(model.getTitle());
                                ShortcutDao.saveShortcut(getActivity(), scm);
                            }
                        }

                        // list2 holds the known plugins not reported, so any shortcut for one of
                        // them is deleted.
                        for (String string : list2) {
                            if (shortList.contains(string)) {
                                ShortcutDao.deleteShortcutByPluginName(
                                        getActivity(), model.getDeviceMac(), string);
                            }
                        }
                    }

                    if (status.equals("offline")) {
                        model.setIsOnline(0);
                    } else {
                        model.setIsOnline(1);
                    }

                    db.update(model);
                }
            }
            // Announces the change on the base broadcast action with msgBody refreshPlug, for any
            // receiver listening on that action.
            Intent intent = new Intent();
            intent.putExtra("msgBody", "refreshPlug");
            intent.setAction("norvoro.basebroadcast");
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Returns the six known plugin names that are not in onList, in fixed order. For example
     * [ir_module, tp_module] gives rt_module, rf_module, vd_module, yg_module. A null onList
     * throws.
     */
    public List<String> getOffList(List<String> onList) {
        List<String> allList = new ArrayList<String>();
        allList.add("rt_module");
        allList.add("rf_module");
        allList.add("ir_module");
        allList.add("tp_module");
        allList.add("vd_module");
        allList.add("yg_module");
        List<String> resultList = new ArrayList<String>();
        for (String string : allList) {
            if (!onList.contains(string)) {
                resultList.add(string);
            }
        }
        return resultList;
    }

    /**
     * Compares the lists as sets, ignoring order and repeats. For example [a, b] against [b, a]
     * gives false, and [a] against [a, c] gives true.
     */
    public boolean isChange(List<String> list1, List<String> list2) {
        for (String string : list1) {
            if (!list2.contains(string)) {
                return true;
            }
        }
        for (String string : list2) {
            if (!list1.contains(string)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * While drag or delete mode is on, a fling is consumed by returning true. Otherwise it is left
     * to the views.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        if (!canLongClick) {
            return true;
        }

        if (e1.getX() > e2.getX() + 150
                && Math.abs(e1.getY() - e2.getY()) < 150) {
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Asks the plug to flip its relay: a stored status of open sends close, and anything else
     * sends open. checkMac decides between a UDP send through Smart1Thread on port 45398 with
     * confirm parts, and the relay path. Replies reach handler, and the rack reply updates the
     * long-pressed cell.
     */
    private void doLongClick() {
        String mac = dm.getMac();
        boolean isDirect = false;
        if (DataUtil.isDirect(getActivity(), mac)) {
            isDirect = true;
        }
        String pwd = dm.getPassword();

        String state = "";
        if ("open".equals(dm.getStatus())) {
            state = "close";
        } else {
            state = "open";
        }

        if (DataUtil.checkMac(mac) == 1) {
            String cmd = "wan_phone%" + mac + "%" + pwd + "%" + state + "%request";
            String confirmBeforeCmd = "wan_phone%" + mac + "%" + pwd + "%" + "confirm#";
            String confirmAfterCmd = "%request";
            Smart1Thread st = new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd, handler,
                    45398, isDirect, getActivity());
            st.start();

        } else {
            String phoneMac = NetUtil.getMacAddress(getActivity());
            phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
            // With the network up, the command goes to the plug's XMPP JID through Smart2Thread
            // and carries the phone MAC. Otherwise Smart1Thread sends it by UDP to the plug's
            // stored IP.
            if (NetUtil.isNetConnect()) {
                String userJID = mac + "@plugserver.example";
                String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%"
                        + state + "%relay";

                Smart2Thread st2 = new Smart2Thread(cmd, userJID, getActivity(),
                        phoneMac, handler, dm, "", null);
                st2.start();
            } else {
                String cmd = "wan_phone%" + mac + "%" + pwd + "%" + state + "%relay";
                String confirmBeforeCmd = "";
                String confirmAfterCmd = "";
                Smart1Thread st = new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd, handler,
                        45398, isDirect, getActivity(), dm.getIp());
                st.start();



            }

        }

    }

    /**
     * Tells the device to forget a remote over XMPP, addressed to its MAC. Type 5 remotes use the
     * dsens form with their history field; all others use their dname. A fresh Handler and
     * MinaHandler are passed, so the reply does not come back to this fragment.
     */
    public void emitDelete(RemoteControlModel model) {
        DeviceModel deviceModel = DeviceDao.getDeviceByMac(getActivity(), model.getMac());
        String phoneMac = NetUtil.getMacAddress(getActivity());
        phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
        String address = model.getMac() + "@plugserver.example";
        String message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword()
                + "%operate#" + model.getPort() + "#delete#" + model.getDname() + "%uart";
        if (model.getType() == 5) {
            message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword()
                    + "%operate#" + model.getPort() + "#delete#dsens#" + model.getHistory() + "%uart";
        }
        XMPPUtil.getInstance(getActivity()).sendEncodeMessage(address,
                message, getActivity(), new android.os.Handler(), phoneMac,
                deviceModel, "", new MinaHandler());
    }


    /**
     * Builds the right header menu. Choosing move or delete closes the menu, enters that mode, and
     * turns the header button into a finish button. Pressing finish leaves the mode and restores
     * the button's menu-opening listener.
     */
    private void initPopWin() {
        View view = sfa.getLayoutInflater().inflate(R.layout.home_righttop_menu, null);
        moveTv = (TextView) view.findViewById(R.id.movetv);
        moveTv.setClickable(true);
        moveTv.setFocusable(true);
        moveTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
                changeGridDragMode();

                commonheaderrightbtn
                        .setBackgroundResource(R.drawable.nav_right_finish_white);

                commonheaderrightbtn
                        .setOnClickListener(new OnClickListener() {
                            public void onClick(View clickedView) {
                                // changeGridDragMode toggles, so this call leaves drag mode.
                                changeGridDragMode();
                                IndexGridAdapter sga = (IndexGridAdapter) getIndexGridView()
                                        .getAdapter();
                                sga.notifyDataSetChanged();
                                commonheaderrightbtn
                                        .setBackgroundResource(R.drawable.home_nav_righticon);

                                commonheaderrightbtn
                                        .setOnClickListener(new OnClickListener() {
                                            public void onClick(View clickedView) {

                                                if (pop.isShowing()) {
                                                    pop.dismiss();
                                                } else {
                                                    DisplayMetrics dm = new DisplayMetrics();
                                                    sfa.getWindowManager()
                                                            .getDefaultDisplay()
                                                            .getMetrics(dm);
                                                    int screenWidth = dm.widthPixels;
                                                    screenWidth = screenWidth
                                                            - (int) getResources()
                                                            .getDimension(
                                                                    R.dimen.scene_control_submenu_width)
                                                            / 2;
                                                    int yOffset = (int) getResources()
                                                            .getDimension(
                                                                    R.dimen.scene_index_submenu_y);
                                                    pop.showAsDropDown(
                                                            commonheaderrightbtn,
                                                            screenWidth, yOffset);
                                                }
                                            }
                                        });
                            }
                        });
            }
        });

        delTv = (TextView) view.findViewById(R.id.deltv);
        delTv.setClickable(true);
        delTv.setFocusable(true);
        delTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }

                changeGridDeleteable(false);

                commonheaderrightbtn
                        .setBackgroundResource(R.drawable.nav_right_finish_white);

                commonheaderrightbtn
                        .setOnClickListener(new OnClickListener() {
                            public void onClick(View clickedView) {
                                // Passing false here ends delete mode by deleting every ticked
                                // shortcut.
                                changeGridDeleteable(false);

                                commonheaderrightbtn
                                        .setBackgroundResource(R.drawable.home_nav_righticon);

                                commonheaderrightbtn
                                        .setOnClickListener(new OnClickListener() {
                                            public void onClick(View clickedView) {

                                                if (pop.isShowing()) {
                                                    pop.dismiss();
                                                } else {
                                                    DisplayMetrics dm = new DisplayMetrics();
                                                    sfa.getWindowManager()
                                                            .getDefaultDisplay()
                                                            .getMetrics(dm);
                                                    int screenWidth = dm.widthPixels;
                                                    screenWidth = screenWidth
                                                            - (int) getResources()
                                                            .getDimension(
                                                                    R.dimen.scene_control_submenu_width)
                                                            / 2;
                                                    int yOffset = (int) getResources()
                                                            .getDimension(
                                                                    R.dimen.scene_index_submenu_y);
                                                    pop.showAsDropDown(
                                                            commonheaderrightbtn,
                                                            screenWidth, yOffset);
                                                }
                                            }
                                        });
                            }
                        });


            }
        });

        // The true argument makes the window focusable, so a touch outside or the back key closes
        // it.
        pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
    }


    // 直连设备热点并等待获取IP
    private class DirectConnectThread extends Thread {

        /**
         * backOk and configBack are plain fields shared by the loops in run. backOk is set
         * whenever the thread gives up or succeeds.
         */
        boolean backOk;
        boolean configBack;
        int number;
        String ssidStr;
        String deviceMac;

        /**
         * The first argument is the hotspot SSID to join, not a command.
         */
        DirectConnectThread(String cmd, String deviceMac) {
            ssidStr = cmd;
            this.deviceMac = deviceMac;
        }

        @Override
        public void run() {
            // Turns Wi-Fi on, adds the plug's open hotspot, and waits about two seconds. It then
            // loops: the SSID must appear within about 21 s, and once connected to the right SSID
            // an IP must appear within 20 tries. Success posts message 2 with the device marked
            // online; a timeout posts message 3.
            wifiAdmin.openWifi();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            String netname1;
            NetworkInfo.State state1;
            NetworkInfo info;
            ConnectivityManager connManager1;
            backOk = false;
            wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssidStr, "",
                    1, 0));
            connManager1 = (ConnectivityManager) sfa
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            number = 0;
            try {
                Thread.sleep(1000);
                if (configBack) {
                    backOk = true;
                    return;
                }
                Thread.sleep(1000);
                if (configBack) {
                    backOk = true;
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connectLoop:
            while (true) {
                info = connManager1.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                state1 = info.getState();
                // A disconnected Wi-Fi state means the join failed, so the network is added again
                // with the last argument set to 1.
                if (state1 == null
                        || "disconnected".equals(state1.toString())
                        || "DISCONNECTED".equals(state1.toString())) {

                    wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssidStr, "",
                            1, 1));
                }
                wifiAdmin.updateWifi();
                netname1 = wifiAdmin.getSSID();
                int rep = 0;
                while (netname1 == null || netname1.equals("")) {
                    wifiAdmin.updateWifi();
                    netname1 = wifiAdmin.getSSID();
                    if (configBack) {
                        break connectLoop;
                    }
                    // After 21 empty SSID reads, about 21 s at one second each, message 3 reports
                    // deviceTimeOut and the thread stops.
                    if (rep > 20) {
                        handler.obtainMessage(3, "deviceTimeOut").sendToTarget();
                        backOk = true;
                        break connectLoop;
                    }
                    try {
                        Thread.sleep(1000);
                        rep++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (NetworkInfo.State.CONNECTED == state1 && netname1.equals(ssidStr)) {
                    wifiAdmin.updateWifi();
                    String myip = DataUtil.intToIp(wifiAdmin
                            .getIPAddress());
                    do {
                        if (myip != null && !myip.equals("0.0.0.0")) {
                            DeviceModel dm = DeviceDao.getDeviceByMac(sfa, deviceMac);
                            dm.setIsOnline(1);
                            dm.setStatus("open");
                            dm.setFlag("old");
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = dm;
                            handler.sendMessage(msg);
                            break connectLoop;
                        }
                        number++;
                        // number is shared with the outer loop. Tries spent before connecting
                        // count toward this limit of 20.
                        if (number >= 20) {
                            handler.obtainMessage(3, "timeout").sendToTarget();
                            backOk = true;
                            break connectLoop;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        wifiAdmin.updateWifi();
                        myip = DataUtil.intToIp(wifiAdmin.getIPAddress());
                    } while (!configBack);
                    backOk = true;
                    break;
                }

                try {
                    Thread.sleep(1000);
                    if (configBack) {
                        backOk = true;
                        break;
                    }
                    number++;
                    if (number == 20) {
                        handler.obtainMessage(3, "timeout").sendToTarget();
                        backOk = true;
                        break;
                    }
                    // Every third failed try, for example tries 3, 6 and 9, re-adds the hotspot
                    // network in case the first request was lost.
                    if (number % 3 == 0) {
                        wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssidStr, "",
                                1, 0));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Polls a plug's state by UDP. It tries the relay server first, then the plug's LAN address.
     * Replies go to handler: 4 when the device wants a password, 1 when it reports open. The final
     * state is saved to the device row.
     */
    private class OperationThread extends Thread {
        String sendcmd;
        String dev_mac;
        String host_ip;
        boolean dev_isInet;

        public OperationThread(String cmd, String dev_mac) {
            sendcmd = cmd;
            this.dev_mac = dev_mac;
        }

        @Override
        public void run() {
            try {

                JniC sj = new JniC();
                DeviceModel dm = DeviceDao.getDeviceByMac(sfa, dev_mac);
                if (dm == null) {
                    return;
                }
                String deviceip = dm.getIp();
                String dev_word = dm.getPassword();
                // An empty stored password is replaced by pwdStr, which is also written to the
                // model and saved at the end.
                if (dev_word == null || dev_word.equals("")) {
                    dev_word = pwdStr;
                    dm.setPassword(pwdStr);
                }
                String dev_state = dm.getStatus();
                String dev_port = dm.getPort();

                // 先通过公网服务器查询
                int repeat_time = 0;
                cmdSocket = new DatagramSocket();
                // Each receive blocks up to 3 s, so each stage takes at most about three timeouts
                // before moving on.
                cmdSocket.setSoTimeout(3000);
                try {
                    InetAddress x = InetAddress.getByName("wis.relayserver.example");
                    host_ip = x.getHostAddress();
                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                }
                boolean getAck = false;
                // A reply whose field 4 is not rack loops again without counting a timeout. For
                // example, three timeouts in a row raise repeat_time to 3 and end the relay stage.
                while (!getAck) {
                    try {
                        InetAddress address = InetAddress.getByName(host_ip);
                        String udp_cmd = "wan_phone%" + dev_mac + "%" + dev_word
                                + "%" + sendcmd;
                        // JniC frames the command for sending, and AnalyzeRecvData below unpacks
                        // each reply the same way.
                        byte[] cmd_buf = sj.PackageSendData(udp_cmd,
                                udp_cmd.length());
                        DatagramPacket datapacket;
                        datapacket = new DatagramPacket(cmd_buf, cmd_buf.length,
                                address, 45398);
                        cmdSocket.send(datapacket);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    DatagramPacket backPacket;
                    byte[] backbuf = new byte[1024];
                    backPacket = new DatagramPacket(backbuf, backbuf.length);
                    try {
                        cmdSocket.receive(backPacket);
                        int len = backPacket.getLength();
                        String backMsg;
                        backMsg = sj.AnalyzeRecvData(backbuf, len);
                        String[] back_data = backMsg.split("%");
                        if (back_data.length > 4 && back_data[4].equals("rack")) {
                            dev_state = back_data[3];
                            getAck = true;
                        }
                        continue;
                    } catch (IOException e) {
                        repeat_time++;
                        if (repeat_time <= 2) {
                            continue;
                        }
                    }
                    break;
                }
                // 未收到回应时再通过局域网查询
                repeat_time = 0;
                dev_isInet = false;
                // Only runs if the relay stage got no rack reply. It sends the lan_phone form to
                // the stored IP and port with the same three-timeout limit.
                while (!getAck) {
                    try {

                        InetAddress address = InetAddress.getByName(deviceip);
                        String udp_cmd = "lan_phone%" + dev_mac + "%" + dev_word
                                + "%" + sendcmd;
                        byte[] cmd_buf = sj.PackageSendData(udp_cmd,
                                udp_cmd.length());
                        DatagramPacket datapacket = new DatagramPacket(cmd_buf,
                                cmd_buf.length, address, Integer.valueOf(dev_port));
                        cmdSocket.send(datapacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        byte[] backbuf = new byte[1024];
                        DatagramPacket datapacket = new DatagramPacket(backbuf,
                                backbuf.length);

                        cmdSocket.receive(datapacket);
                        int len = datapacket.getLength();
                        String backMsg = "";
                        backMsg = sj.AnalyzeRecvData(backbuf, len);
                        String[] back_data = backMsg.split("%");
                        if (back_data.length > 4 && back_data[4].equals("rack")) {
                            dev_state = back_data[3];
                            getAck = true;

                        }
                        continue;
                    } catch (IOException e) {
                        repeat_time++;
                        if (repeat_time <= 2) {
                            continue;
                        }
                        dev_isInet = true;
                    }
                    break;
                }

                // dev_state starts as the stored status and changes only on a rack reply. A stored
                // retry also leads to the password prompt.
                if (dev_state.equals("retry")) {
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = dm;
                    handler.sendMessage(msg);
                    return;
                }
                dm.setStatus(dev_state);
                if (getAck) {

                    // Only an open state counts as online here. Any other acknowledged state is
                    // saved with isOnline 0.
                    if (dev_state.equals("open")) {
                        dm.setIsOnline(1);
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = dm;
                        handler.sendMessage(msg);
                    } else {
                        dm.setIsOnline(0);

                    }
                    dm.setStatus(dev_state);
                    dm.setFlag("old");
                } else {
                    // With no acknowledgement, the device is saved offline with flag off and its
                    // status left as it was.
                    dm.setIsOnline(0);
                    dm.setFlag("off");
                    dm.setStatus(dev_state);
                }

                DeviceDao.updateDevice(sfa, dm);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the socket whether the poll succeeded, returned early or threw.
                if (cmdSocket != null) {
                    cmdSocket.close();
                }
            }

        }
    }
}
