/*
 * Shows the stored scenes as a reorderable list and lets the user add, open, rename, delete,
 * reorder and run them. loadData turns each scene and its linkage rows into one map row for
 * SceneListAdapter, and onResume rebuilds those rows. Running a scene starts a SceneThread that
 * walks the scene's steps in order and sends each device command. For most steps the thread blocks
 * on the shared lock's condition until handleMessage, on the main thread, sees a reply or a
 * failure for that step and signals it, with currentDetailModel naming the step both sides mean.
 * Deleting a scene that has triggers first sends an unset command, and the rows are removed only
 * when the reply comes back as message 22.
 */
package com.brilavel.smartknorns.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.activity.SceneDetailActivity;
import com.brilavel.smartknorns.activity.UpdateTitleActivity;
import com.brilavel.smartknorns.adapter.SceneListAdapter;
import com.brilavel.smartknorns.base.SuperBaseFragment;
import com.brilavel.smartknorns.commonutil.ChoiceOnClickListener;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LinkageUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.LinkageDao;
import com.brilavel.smartknorns.database.dao.LinkageDetailDao;
import com.brilavel.smartknorns.database.dao.SceneDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.LinkageDetailModel;
import com.brilavel.smartknorns.database.model.LinkageModel;
import com.brilavel.smartknorns.database.model.LinkageTempModel;
import com.brilavel.smartknorns.database.model.RemoteControlCodeModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.SceneRecordModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.mobeta.android.dslv.DragSortListView;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeSceneFragment extends SuperBaseFragment implements GestureDetector.OnGestureListener,
        Handler.Callback, MinaListener, MinaResponseTimeOutListener, View.OnClickListener {

    /**
     * True while the list is in reorder mode. Item clicks and long clicks are ignored while it is
     * set, and onDrop moves rows only while it is set.
     */
    public boolean isMoveClick;
    public DragSortListView scene_list;
    private Context sfa;
    /**
     * One map per scene, keyed item_image, scene_title, scene_id, linkage_img, linkage_title,
     * dotype and isDo. SceneListAdapter holds this same list, so loadData clears and refills it in
     * place instead of assigning a new one.
     */
    public ArrayList<HashMap<String, Object>> dataSourceList = new ArrayList<HashMap<String, Object>>();
    private Handler handler;
    private SceneListAdapter sla;
    private FinalDb db;
    /**
     * SceneThread holds this lock while it sends a step's command and awaits condition. await
     * releases the lock, which lets handleMessage take it, update the step and signalAll.
     */
    private Lock lock;
    private Condition condition;
    /**
     * Read by sendRemoteControl before each key, and reset to false when a SceneThread run
     * finishes.
     */
    private boolean iscancel = false;
    private SuperProgressDialog myDialog;
    /**
     * Scene whose deletion is waiting for the device reply. Case 22 of handleMessage deletes the
     * rows of this id.
     */
    private String sceneId;
    /**
     * Scratch value used only inside loadData while it classifies one scene.
     */
    private String dotype;
    /**
     * Set by SceneThread at the start of each step and read by handleMessage. Cases 112 and 511
     * compare it by identity to decide whether the waiting thread should be woken.
     */
    private SceneDetailModel currentDetailModel;
    private MinaHandler minaHandler;
    /**
     * True between onStart and onStop. XmppConnectionEvent drops replies that arrive outside that
     * window.
     */
    private boolean isFragmengOpen;
    private ImageView scene_sm;
    private ImageView scene_sm_close;

    @Override
    public void onStart() {
        isFragmengOpen = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        isFragmengOpen = false;
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These objects are created on every onCreateView, even when the cached rootView is reused
        // below.
        db = FinalDb.create(getActivity());
        lock = new ReentrantLock();
        condition = lock.newCondition();

        // The method name passed here makes EventBus deliver XmppConnectionEvent objects to the
        // public method of that same name. onDestroyView undoes the registration.
        EventBus.getDefault().register(this, "XmppConnectionEvent", XmppConnectionEvent.class);

        new GestureDetector(getActivity(), this);

        // Handler(Callback) binds to the looper of the creating thread, which is the main thread
        // here. handleMessage therefore runs on the UI thread, even for messages posted by
        // SceneThread.
        handler = new Handler(this);

        // This fragment is both the message listener and the timeout listener, so MINA replies
        // arrive in receiveMsg and timeouts arrive in doWhenTimeOut.
        minaHandler = new MinaHandler(this, this);

        sfa = getActivity();

        // rootView is kept across view re-creation, so the list, adapter and listeners are built
        // only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.scene_list, container, false);

            initView();
            initCommonHeader();
        }

        // A view can have only one parent. The cached rootView must be detached from the container
        // it was last added to, or adding it again throws IllegalStateException.
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }

        // Header title "Scenes". The left header button becomes the add-scene button, handled by
        // onClick.
        commonheadertitle.setText("场景");
        commonheaderrightbtn.setVisibility(View.INVISIBLE);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_add_icon);
        commonheaderleftbtn.setOnClickListener(this);

        // The help banner stays hidden once the user has closed it, because onClick saves false
        // under this key.
        boolean isSceneSmShow = LocalInfoUtil.getBooleanValueFromSP(sfa, "sceneSm", "isSceneSmShow");
        if(!isSceneSmShow){
            scene_sm.setVisibility(View.GONE);
            scene_sm_close.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Posts the reply to handler as what 111 so that case 111 runs on the main thread. obj keeps
     * the raw reply string, which case 111 searches for the current step's MAC.
     */
    public void XmppConnectionEvent(XmppConnectionEvent event) {
        if (event.msg != null) {
            if (isFragmengOpen) {
                String msg = event.msg;
                // Only replies ending in one of these three suffixes are forwarded; any other text
                // is ignored.
                if (msg.endsWith("rack") || msg.endsWith("lack") || msg.endsWith("uack")) {
                    Message message = Message.obtain();
                    message.what = 111;
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        }
    }

    private void initView() {
        scene_sm = (ImageView) rootView.findViewById(R.id.scene_sm);
        scene_sm.setOnClickListener(this);
        scene_sm_close = (ImageView) rootView.findViewById(R.id.scene_sm_close);
        scene_sm_close.setOnClickListener(this);

        scene_list = (DragSortListView) rootView.findViewById(R.id.scene_list);
        // Rows are loaded before the adapter is built, so the first draw already has data.
        this.loadData();
        scene_list.setDropListener(this.onDrop);
        sla = new SceneListAdapter(sfa, dataSourceList, this);
        scene_list.setAdapter(sla);
        // Drag is switched off again in onResume before the list is shown. Only doMoveScene turns
        // it back on.
        scene_list.setDragEnabled(true);

        scene_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int arg2, long arg3) {
                if (!isMoveClick) {
                    // The row view carries the scene id and dotype in hidden TextViews, filled by
                    // the adapter from the map row.
                    TextView scene_id = (TextView) view.findViewById(R.id.scene_id);
                    TextView dotype = (TextView) view.findViewById(R.id.dotype);

                    Bundle bd = new Bundle();
                    bd.putString("sceneId", "" + scene_id.getText());
                    // The "update" type opens SceneDetailActivity on an existing scene, while the
                    // header button sends "add".
                    bd.putString("type", "update");
                    bd.putString("dotype", "" + dotype.getText());

                    Intent it = new Intent(sfa, SceneDetailActivity.class);
                    it.putExtras(bd);
                    sfa.startActivity(it);
                }
            }

        });

        scene_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, final View view,
                                           int arg2, long arg3) {
                // The menu is shown only outside reorder mode. Returning true consumes the long
                // press, so the item click listener does not also fire.
                if (!isMoveClick) {
                    final ChoiceOnClickListener chooseListener = new ChoiceOnClickListener();
                    DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The chosen index maps to the labels below: 0 run now, 1 rename, 2
                            // delete, 3 move.
                            if (chooseListener.getWhich() == 0) {
                                TextView scene_id = (TextView) view.findViewById(R.id.scene_id);
                                int sceneid = Integer.parseInt("" + scene_id.getText());
                                doScene(sceneid);
                            } else if (chooseListener.getWhich() == 1) {
                                doRename(view);
                            } else if (chooseListener.getWhich() == 2) {
                                doDeleteScene(view);
                            } else if (chooseListener.getWhich() == 3) {
                                doMoveScene();
                            } else if (chooseListener.getWhich() == 4) {
                                doShareScene(view);
                            }
                        }
                    };

                    // Menu labels, in order: run manually, rename, delete scene, move scene.
                    String[] deviceName = new String[]{"手动执行", "修改名称", "删除场景", "移动场景"};
                    LinkageUtil.getBuilder(sfa, "选择操作", deviceName, btnListener, chooseListener);
                }

                return true;
            }
        });
    }


    @Override
    public void onResume() {
        // Leaves reorder mode and rebuilds the rows, so changes made in SceneDetailActivity or
        // UpdateTitleActivity show up on return.
        isMoveClick = false;
        scene_list.setDragEnabled(false);

        this.loadData();
        sla.notifyDataSetChanged();
        super.onResume();
    }

    private void loadData() {
        if (dataSourceList != null) {
            dataSourceList.clear();
        }

        List<SceneModel> sceneModelList = SceneDao.getAllScene(sfa);
        for (SceneModel sceneModel : sceneModelList) {
            // dotype is reset for each scene, and each trigger check below overwrites the earlier
            // ones, so the last match wins. For example, a scene with both a body sensor and a
            // timer gets "timer" with the clock icon, and an rf trigger outranks all the others.
            dotype = "manually";

            HashMap<String, Object> map = new HashMap<String, Object>();
            // Image indexes 1 to 5 pick one of five drawables. Any other value, 0 included, falls
            // back to the first image.
            int index = sceneModel.getSceneImage();
            if (index == 1) {
                map.put("item_image", R.drawable.addscene_image1);
            } else if (index == 2) {
                map.put("item_image", R.drawable.scene_1_4);
            } else if (index == 3) {
                map.put("item_image", R.drawable.scene_2_4);
            } else if (index == 4) {
                map.put("item_image", R.drawable.scene_3_4);
            } else if (index == 5) {
                map.put("item_image", R.drawable.scene_4_4);
            } else {
                map.put("item_image", R.drawable.addscene_image1);
            }

            map.put("scene_title", sceneModel.getSceneName());
            map.put("scene_id", sceneModel.getId());

            String linkage_title = "";
            // Linkage detail rows are keyed by linkageId equal to the scene id.
            List<LinkageDetailModel> linkageDetail = LinkageDetailDao.getLinkageBySearch(sfa, " linkageId='" + sceneModel.getId() + "'");
            if (!LinkageUtil.isBodyNull(linkageDetail)) {
                linkage_title = "人体感应";
                map.put("linkage_img", R.drawable.linkage_set_body);
                dotype = "body";
            }
            if (!LinkageUtil.isHumNull(linkageDetail)) {
                linkage_title = "环境插件(湿度)";
                map.put("linkage_img", R.drawable.linkage_set_hum);
                dotype = "hum";
            }
            if (!LinkageUtil.isLumNull(linkageDetail)) {
                linkage_title = "环境插件(光照)";
                map.put("linkage_img", R.drawable.linkage_set_lum);
                dotype = "lum";
            }
            if (!LinkageUtil.isTempNull(linkageDetail)) {
                linkage_title = "环境插件(温度)";
                map.put("linkage_img", R.drawable.linkage_set_temp);
                dotype = "temp";
            }
            if (!LinkageUtil.isTimerPointNull(linkageDetail)) {
                linkage_title = "定时任务";
                map.put("linkage_img", R.drawable.linkage_set_clock);
                dotype = "timer";
            }
            if (!LinkageUtil.isMagnetometerNull(linkageDetail)) {
                linkage_title = "门磁感应";
                map.put("linkage_img", R.drawable.linkage_set_mc);
                dotype = "magnetometer";
            }
            if (!LinkageUtil.isDeviceStateNull(linkageDetail)) {
                linkage_title = "插座联动";
                map.put("linkage_img", R.drawable.linkage_set_device);
                dotype = "deviceState";
            }
            if (!LinkageUtil.isDoorBellNull(linkageDetail)) {
                linkage_title = "魔力按钮";
                map.put("linkage_img", R.drawable.linkage_set_rf);
                dotype = "rf";
            }
            // With no trigger, linkage_title stays empty, no linkage_img is set and dotype stays
            // "manually".
            map.put("linkage_title", linkage_title);
            map.put("dotype", dotype);
            // A scene without a linkage row counts as "isDo". Only a stored "notDo" marks it
            // otherwise.
            LinkageModel lm = LinkageDao.getLinkageBySearch(sfa, " sceneId='" + sceneModel.getId() + "'");
            if (lm == null) {
                map.put("isDo", "isDo");
            } else {
                if ("notDo".equals(lm.getIsDo())) {
                    map.put("isDo", "notDo");
                } else {
                    map.put("isDo", "isDo");
                }
            }
            dataSourceList.add(map);
        }
    }

    /**
     * Response timeouts from MINA are ignored here. Each step wait relies on its own
     * condition.await timeout instead.
     */
    @Override
    public void doWhenTimeOut(IoSession session) {

    }

    /**
     * Runs one scene's steps one after another on a background thread. It reports progress to
     * handler and waits on condition for device replies.
     */
    class SceneThread extends Thread {
        private int sceneid;
        private List<SceneDetailModel> detailModels;

        public SceneThread(int sceneid, List<SceneDetailModel> sceneDetailModels) {
            this.sceneid = sceneid;
            this.detailModels = sceneDetailModels;
        }

        public void run() {
            for (SceneDetailModel model : detailModels) {
                try {
                    // A 100 ms pause comes before every step, delay steps included.
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The step is marked 1 and saved before its command is sent. currentDetailModel is
                // switched only after that, so replies are matched against this step from this
                // point on.
                model.setDetailStatus(1);
                db.update(model);
                handler.sendEmptyMessage(1);
                currentDetailModel = model;
                // A delay step only sleeps for its hours, minutes and seconds, then marks itself
                // 2. It never takes the lock.
                if (model.getType() == 1) {//delay
                    long delaytime = getTime(model.getHour(), model.getMinute(), model.getSecond());
                    try {
                        Thread.sleep(delaytime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    model.setDetailStatus(2);
                    db.update(model);
                    handler.sendEmptyMessage(1);
                    continue;
                }

                // The lock is held from the send until await. If the reply's handler case runs
                // first, it blocks in lock.lock until await releases the lock, so its signal still
                // reaches this thread.
                lock.lock();
                if (model.getType() == 2) {//send command to  插座部分
                    send1K(model.getMac(), model.getAction());
                    try {
                        // A plug step waits with no timeout. It goes on only after case 111 or 112
                        // of handleMessage signals for it.
                        condition.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (model.getType() == 3 || model.getType() == 14 || model.getType() == 15 || model.getType() == 16 || model.getType() == 17) {
                    DeviceModel dm = DeviceDao.getDeviceByMac(getActivity(), model.getMac());

                    // An unknown device is reported as 112 with the step in obj, and nothing is
                    // sent or awaited. The handler marks it 3 once the lock is released below.
                    if (dm == null) {
                        Message message = new Message();
                        message.arg1 = 112;
                        message.obj = model;
                        handler.sendMessage(message);
                    } else {
                        // A device whose auth flag is "n" is reported as 511, and the handler
                        // records status 5 for the step.
                        if (dm.getIsAuth().equals("n")) {
                            Message message = new Message();
                            message.arg1 = 511;
                            message.obj = model;
                            handler.sendMessage(message);
                        } else {
                            if (model.getType() == 16) {
                                sendYg(model.getMac(), model.getAction());
                            } else {
                                send2K(model.getMac(), model.getAction());
                            }
                            try {
                                // await returns false when 5 s pass with no signal. The step is
                                // then reported as failed through 112.
                                boolean b = condition.await(5, TimeUnit.SECONDS);
                                if (!b) {
                                    Message message = new Message();
                                    message.arg1 = 112;
                                    message.obj = model;
                                    handler.sendMessage(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (model.getType() == 6) {//空调
                    RemoteControlModel controlModel = db.findById(model.getControlId(), RemoteControlModel.class);
                    if (controlModel == null) {
                        currentDetailModel.setDetailStatus(3);
                        db.update(currentDetailModel);
                        handler.sendEmptyMessage(1);
                        // The lock has to be released here because continue skips the unlock
                        // below.
                        lock.unlock();
                        continue;
                    } else {
                        sendAirControl(model.getControlId(), model.getGroupString());
                        try {
                            boolean b = condition.await(5, TimeUnit.SECONDS);
                            if (!b) {
                                Message message = new Message();
                                message.arg1 = 112;
                                message.obj = model;
                                handler.sendMessage(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                lock.unlock();

                // Remote-control steps run outside the lock. sendRemoteControl takes it for each
                // key and sets the step's final status itself, which is why the handler cases
                // leave these types alone.
                if (model.getType() == 4 || model.getType() == 10 || model.getType() == 11 ||
                        model.getType() == 5 || model.getType() == 7 || model.getType() == 8 ||
                        model.getType() == 9 || model.getType() == 12 || model.getType() == 13) {//remote controls
                    RemoteControlModel controlModel = db.findById(model.getControlId(), RemoteControlModel.class);
                    if (controlModel == null) {
                        currentDetailModel.setDetailStatus(3);
                        db.update(currentDetailModel);
                        handler.sendEmptyMessage(1);
                        continue;
                    } else {
                        if (controlModel.getPort() == 3035) {

                        }
                        sendRemoteControl(model.getControlId(), model.getRecordIdx());
                        handler.sendEmptyMessage(1);
                    }
                }
            }
            // After the last step the scene is saved with status 1. Message 2 shows the done toast
            // and closes the progress dialog.
            SceneModel sceneModel = db.findById(sceneid, SceneModel.class);
            sceneModel.setStatus(1);
            db.update(sceneModel);
            handler.sendEmptyMessage(2);
            iscancel = false;
        }

        private void send1K(String mac, int action) {
            String state = "open";
            // Action 1 switches the plug off; any other value switches it on.
            if (action == 1) {
                state = "close";
            }
            String pwd = "nopassowrd";
            String cmd = "wan_phone%" + mac + "%" + pwd + "%" + state + "%request";
            String confirmBeforeCmd = "wan_phone%" + mac + "%" + pwd + "%confirm#";
            String confirmAfterCmd = "%request";

            DeviceModel model = DeviceDao.getDeviceByMac(getActivity(), mac);
            boolean b = false;
            // The direct flag is true only for a known device whose isDirect is 1. An unknown MAC
            // sends with false.
            if (model != null && model.getIsDirect() == 1) {
                b = true;
            }

            // Smart1Thread posts its reply or failure to handler, and that is what releases the
            // unbounded await in run.
            Smart1Thread st = new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd, handler, 45398, b, getActivity());
            st.start();
        }

        private void sendYg(String mac, int action) {
            // The phone's MAC is sent with dashes instead of colons and in lower case, e.g.
            // "AA:BB:CC" becomes "aa-bb-cc".
            String phoneMac = NetUtil.getMacAddress(getActivity()).replaceAll(":", "-").toLowerCase();
            String address = mac + "@iot-relay.example";
            String pwd = DataUtil.getDevicePWD(getActivity(), mac);
            String message = "wan_phone%" + phoneMac + "%" + pwd + "%operate#3034#remind#60#%uart";
            // Action 1 sends the quit operation; any other action sends the remind operation with
            // 60.
            if (action == 1) {
                message = "wan_phone%" + phoneMac + "%" + pwd + "%operate#3034#quit%uart";
            }
            DeviceModel deviceModel = DeviceDao.getDeviceByMac(getActivity(), mac);
            XMPPUtil.getInstance(getActivity()).sendEncodeMessage(address,
                    message, getActivity(), handler, phoneMac, deviceModel, "", minaHandler);
        }

        private void send2K(String mac, int action) {
            DeviceModel deviceModel = DeviceDao.getDeviceByMac(getActivity(), mac);
            String phoneMac = NetUtil.getMacAddress(getActivity()).replaceAll(":", "-").toLowerCase();
            String address = mac + "@iot-relay.example";
            // Action 1 closes the relay, 2 opens the light and 3 closes the light. Any other value
            // opens the relay. The device row must exist, which run checks before calling.
            String message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%open%relay";
            if (action == 1) {
                message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%close%relay";
            } else if (action == 2) {
                message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%open%light";
            } else if (action == 3) {
                message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%close%light";
            }
            XMPPUtil.getInstance(getActivity()).sendEncodeMessage(address,
                    message, getActivity(), handler, phoneMac, deviceModel, "", minaHandler);
        }

        private void sendAirControl(int id, String groupString) {
            RemoteControlModel controlModel = db.findById(id, RemoteControlModel.class);
            if (controlModel != null) {
                String phoneMac = NetUtil.getMacAddress(getActivity()).replaceAll(":", "-").toLowerCase();
                String address = controlModel.getMac() + "@iot-relay.example";
                DeviceModel deviceModel = DeviceDao.getDeviceByMac(getActivity(), controlModel.getMac());
                // With no device row nothing is sent. The caller's 5 s wait then runs out and
                // reports 112.
                if (deviceModel == null) {
                    return;
                }
                String message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%operate#3031#emityun#" + controlModel.getBrand() + "&" + controlModel.getBrandType() + "#" + groupString + "%uart";
                XMPPUtil.getInstance(getActivity()).sendEncodeMessage(address,
                        message, getActivity(), null, null, null, "", minaHandler);
            }
        }

        private void sendRemoteControl(int controlId, String recordIdx) {
            boolean isSuccess = true;
            RemoteControlModel controlModel = db.findById(controlId, RemoteControlModel.class);
            if (controlModel != null) {
                DeviceModel deviceModel = DeviceDao.getDeviceByMac(getActivity(), controlModel.getMac());
                if (deviceModel != null) {
                    String phoneMac = NetUtil.getMacAddress(getActivity()).replaceAll(":", "-").toLowerCase();
                    String address = controlModel.getMac() + "@iot-relay.example";
                    // recordIdx is a comma list of SceneRecordModel ids, and empty entries are
                    // skipped. The keys are replayed with the gaps they were recorded with.
                    String[] idx = recordIdx.split(",");
                    long time = new Date().getTime();
                    for (int i = 0; i < idx.length; i++) {
                        // Cancellation is checked before each key. It marks the step 3 and returns
                        // without sending the rest.
                        if (iscancel) {
                            currentDetailModel.setDetailStatus(3);
                            db.update(currentDetailModel);
                            return;
                        }
                        String id = idx[i];
                        if (!id.equals("")) {
                            int d = Integer.parseInt(id);
                            SceneRecordModel recordModel = db.findById(d, SceneRecordModel.class);
                            // The first record only sets the time base. For each later record the
                            // thread sleeps for the press-time difference, plus one extra second
                            // when that gap is under 1 s. Press times 5000, 5400 and 8000 give
                            // waits of 400 + 1000 ms, then 2600 ms.
                            if (i == 0) {
                                time = recordModel.getPressTime();
                            } else {
                                long nextTime = recordModel.getPressTime();
                                nextTime = nextTime - time;
                                try {
                                    Thread.sleep(nextTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (nextTime < 1000) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                time = recordModel.getPressTime();
                            }
                            // Records named begin and end are not sent, but they still take part
                            // in the timing above.
                            if (!recordModel.getButtonName().equals("begin") && !recordModel.getButtonName().equals("end")) {
                                // Types 7, 8 and 10 send a named key with a fixed prefix for each
                                // type, with no learned code lookup.
                                if (controlModel.getType() == 7 || controlModel.getType() == 8 || controlModel.getType() == 10) {
                                    String message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%operate#3031#emityun#" + "xiaomi_tv_" + recordModel.getButtonEname() + "%uart";
                                    if (controlModel.getType() == 8) {
                                        message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%operate#3031#emityun#" + "apple_tv_" + recordModel.getButtonEname() + "%uart";
                                    } else if (controlModel.getType() == 10) {
                                        message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%operate#3031#emityun#" + "gehua_tv_" + recordModel.getButtonEname() + "%uart";
                                    }
                                    XMPPUtil.getInstance(getActivity()).sendEncodeMessage(address, message, getActivity(), handler, phoneMac, deviceModel, "", minaHandler);
                                    lock.lock();
                                    try {
                                        // Each key waits up to 3 s for a reply. On timeout the
                                        // step is reported through 112 and counted as failed, but
                                        // the rest of the keys are still sent.
                                        boolean b = condition.await(3, TimeUnit.SECONDS);
                                        if (!b) {
                                            Message m = new Message();
                                            m.arg1 = 112;
                                            m.obj = currentDetailModel;
                                            isSuccess = false;
                                            handler.sendMessage(m);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    lock.unlock();
                                } else {
                                    // The learned code is looked up by button id first, then by
                                    // button name when that finds nothing or the id is 0. The
                                    // first match is used, and a key with no code is skipped
                                    // without counting as a failure.
                                    List<RemoteControlCodeModel> codeModels = db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=" + controlId + " and buttonId=" + recordModel.getButtonId());
                                    if (codeModels == null || codeModels.size() == 0 || recordModel.getButtonId() == 0) {
                                        codeModels = db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=" + controlId + " and buttonName='" + recordModel.getButtonName() + "'");
                                    }
                                    if (codeModels != null && codeModels.size() != 0) {
                                        RemoteControlCodeModel codeModel = codeModels.get(0);
                                        int port = controlModel.getPort();
                                        String message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%operate#" + port + "#emit#" + controlModel.getDname() + "#" + codeModel.getCodeNo() + "%uart";
                                        XMPPUtil.getInstance(getActivity()).sendEncodeMessage(address, message, getActivity(), handler, phoneMac, deviceModel, "", minaHandler);
                                        lock.lock();
                                        try {
                                            boolean b = condition.await(3, TimeUnit.SECONDS);
                                            if (!b) {
                                                Message m = new Message();
                                                m.arg1 = 112;
                                                m.obj = currentDetailModel;
                                                isSuccess = false;
                                                handler.sendMessage(m);
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        lock.unlock();
                                    }
                                }
                            }
                        }
                    }
                    // The step ends as 2 only if every awaited key got its reply within 3 s;
                    // otherwise it ends as 3.
                    if (isSuccess) {
                        currentDetailModel.setDetailStatus(2);
                    } else {
                        currentDetailModel.setDetailStatus(3);
                    }
                    db.update(currentDetailModel);
                }
            }
        }

        private long getTime(int hour, int minute, int second) {
            // The result is in milliseconds: 1 h 2 min 3 s gives 3600000 + 120000 + 3000 =
            // 3723000. The sum is worked out in int before widening, so it stays exact only while
            // it fits in an int, under about 596 hours.
            return minute * 60 * 1000 + hour * 60 * 60 * 1000 + second * 1000;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.arg1 == 111) {
            String backMsg = "" + msg.obj;
            if (backMsg.endsWith("rack") || backMsg.endsWith("lack") || backMsg.endsWith("uack")) {
                Message message = Message.obtain();
                message.what = 111;
                message.obj = msg;
                handler.sendMessage(message);
            }
        }

        // SceneThread and Smart1Thread report a failure (112, 511) in arg1
        switch (msg.arg1 == 112 || msg.arg1 == 511 ? msg.arg1 : msg.what) {
            case 2:
                Toast.makeText(getActivity(), "执行完成", Toast.LENGTH_SHORT).show();
                if (myDialog != null) {
                    myDialog.dismiss();
                }
                break;
            case 22:
                // A reply of exactly "fail" only closes the dialog and shows the timeout toast.
                // Any other reply deletes the scene pending in sceneId.
                if (msg.what == 22) {
                    String result = "" + msg.obj;
                    if ("fail".equals(result)) {
                        if (myDialog != null) {
                            myDialog.dismiss();
                        }
                        Toast.makeText(sfa, "" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                        break;
                    } else {
                        // Removes the scene, its steps, its linkage details and its linkage row,
                        // then rebuilds the list.
                        SceneDao.deleteSceneById(sfa, Integer.parseInt(sceneId));
                        SceneDao.deleteSceneDetailBySceneId(sfa, "sceneId=" + Integer.parseInt(sceneId));
                        LinkageDetailDao.deleteLinkageDetail(sfa, "linkageId='" + sceneId + "'");
                        LinkageDao.deleteLinkage(sfa, "sceneId='" + sceneId + "'");
                        loadData();
                        sla.notifyDataSetChanged();
                        if (myDialog != null) {
                            myDialog.dismiss();
                        }
                    }
                }
                break;
            case 111:
                lock.lock();
                // A reply that does not name the current step's plug (a late one, after its own
                // step timed out) leaves the current step waiting.
                String stepMac = currentDetailModel == null ? null : currentDetailModel.getMac();
                if (stepMac != null && msg.obj instanceof String && !((String) msg.obj).contains(stepMac)) {
                    lock.unlock();
                    break;
                }
                // Remote-control types are skipped because sendRemoteControl sets their final
                // status. Every other step is marked done (2).
                if (currentDetailModel != null) {
                    int modelType = currentDetailModel.getType();
                    if (modelType != 4 && modelType != 10 && modelType != 11 &&
                            modelType != 5 && modelType != 7 && modelType != 8 &&
                            modelType != 9 && modelType != 12 && modelType != 13) {
                        currentDetailModel.setDetailStatus(2);
                        db.update(currentDetailModel);
                    }
                }
                // signalAll with no waiting thread has no effect, so an acknowledgement that
                // arrives when no step is waiting is dropped.
                condition.signalAll();
                lock.unlock();
                break;
            // Marks the step failed (3), except for remote-control types, and wakes the waiting
            // SceneThread while that step is still the current one. SceneThread's own failures
            // name their step in obj; others are the current step's.
            case 112:
                lock.lock();
                SceneDetailModel failed = msg.obj instanceof SceneDetailModel ? (SceneDetailModel) msg.obj : currentDetailModel;
                int modelType = failed.getType();
                if (modelType != 4 && modelType != 10 && modelType != 11 &&
                        modelType != 5 && modelType != 7 && modelType != 8 &&
                        modelType != 9 && modelType != 12 && modelType != 13) {
                    failed.setDetailStatus(3);
                    db.update(failed);
                }
                if (failed == currentDetailModel) {
                    condition.signalAll();
                }
                lock.unlock();
                break;
            // Marks the step 5 (device not authorised), except for remote-control types, and
            // wakes the waiting SceneThread while that step is still the current one.
            case 511:
                lock.lock();
                SceneDetailModel refused = (SceneDetailModel) msg.obj;
                int mtt = refused.getType();
                if (mtt != 4 && mtt != 10 && mtt != 11 &&
                        mtt != 5 && mtt != 7 && mtt != 8 &&
                        mtt != 9 && mtt != 12 && mtt != 13) {
                    refused.setDetailStatus(5);
                    db.update(refused);
                }
                if (refused == currentDetailModel) {
                    condition.signalAll();
                }
                lock.unlock();
                break;
        }

        // Returning false lets Handler go on to its own handleMessage as well.
        return false;
    }

    @Override
    public void receiveMsg(Object message) {
        String backMsg = "" + message;
        // Only replies ending in "linkage_ack" are handled. They become message 22, so the row
        // deletion runs in handleMessage.
        if (backMsg.endsWith("linkage_ack")) {
            if (myDialog != null) {
                myDialog.dismiss();
            }
            Message msg = Message.obtain();
            msg.what = 22;
            msg.obj = backMsg;
            handler.sendMessage(msg);
        }
    }

    /**
     * None of the gesture callbacks consume their event, since each one returns false.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if ((e2.getX() > (e1.getX() + 150)) && (Math.abs(e1.getY() - e2.getY()) < 150)) {

        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
     * Builds a JSON summary of the scene, its trigger and its step names and types, then prints
     * it. Errors are printed and leave the JSON partly filled.
     */
    private void doShareScene(View view) {
        TextView scene_id = (TextView) view.findViewById(R.id.scene_id);
        String sceneId = "" + scene_id.getText();
        this.sceneId = sceneId;

        JSONObject jsonObject = new JSONObject();
        try {
            SceneModel sceneModel = SceneDao.getSceneById(getActivity(), Integer.parseInt(sceneId));
            jsonObject.put("sceneName", sceneModel.getSceneName());
            jsonObject.put("sceneImage", sceneModel.getSceneImage());
            jsonObject.put("sceneDate", sceneModel.getAddtime());
            jsonObject.put("sceneCount", sceneModel.getCount());

            LinkageTempModel tempModel = LinkageUtil.getLinkageInfo(getActivity(), sceneId);
            if (tempModel != null) {
                jsonObject.put("linkContent", tempModel.getLinkageInfo());
                jsonObject.put("linkType", tempModel.getType());
            }

            List<SceneDetailModel> detailModels = db.findAllByWhere(SceneDetailModel.class, "sceneId=" + sceneId);
            JSONArray array = new JSONArray();
            for(SceneDetailModel dModel:detailModels){
                JSONObject jsondM = new JSONObject();
                jsondM.put("detailName", dModel.getTitle());
                jsondM.put("detailType", dModel.getType());
                array.put(jsondM);
            }
            jsonObject.put("details", array);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        System.out.println("json=============" + jsonObject.toString());
    }

    private void doDeleteScene(View view) {
        // The progress dialog times out after 40 s and shows the timeout toast.
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(sfa, getResources().getString(R.string.title_alert), "loading", 40000, new SuperProgressDialog.OnTimeOutListener() {
            public void onTimeOut(SuperProgressDialog superProgressDialog) {
                Toast.makeText(sfa, "" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
            }
        });

        TextView scene_id = (TextView) view.findViewById(R.id.scene_id);
        TextView dotype = (TextView) view.findViewById(R.id.dotype);
        String sceneId = "" + scene_id.getText();
        this.sceneId = sceneId;

        String dotypeStr = "" + dotype.getText();
        // A scene with no trigger is deleted locally at once, and no command is sent.
        if ("manually".equals(dotypeStr)) {
            if (myDialog != null) {
                myDialog.dismiss();
            }
            SceneDao.deleteSceneById(sfa, Integer.parseInt(sceneId));
            SceneDao.deleteSceneDetailBySceneId(sfa, "sceneId=" + Integer.parseInt(sceneId));
            LinkageDetailDao.deleteLinkageDetail(sfa, "linkageId='" + sceneId + "'");
            LinkageDao.deleteLinkage(sfa, "sceneId='" + sceneId + "'");
            loadData();
            sla.notifyDataSetChanged();
        } else {
            LinkageUtil lu = new LinkageUtil();
            LinkageTempModel ltm = new LinkageTempModel();
            String linkageChange = "";

            LinkageModel linkageModel = LinkageDao.getLinkageBySearch(sfa, "sceneId='" + sceneId + "'");
            // The stored linkage number goes in front of the command so the device can tell which
            // linkage to unset.
            String linkageNum = linkageModel.getLinkageNum();

            List<LinkageDetailModel> linkageDetails = LinkageDetailDao.getLinkageBySearch(sfa, "linkageId='" + sceneId + "'");
            for (int linkageIndex = 0; linkageIndex < linkageDetails.size(); linkageIndex++) {
                LinkageDetailModel linkageDetailModel = linkageDetails.get(linkageIndex);
                // Each trigger number of each detail adds one unset entry, prefixed with "%". Two
                // details with trigger numbers "1,2" and "3" give three entries.
                String[] trignums = lu.getTrignum(linkageDetailModel).split(",");
                for (int trignumIndex = 0; trignumIndex < trignums.length; trignumIndex++) {
                    String mac = lu.getMac(linkageDetailModel);
                    String pwd = DataUtil.getDevicePWD(sfa, mac);
                    ltm = LinkageUtil.setLinkageTemp(ltm,
                            trignums[trignumIndex], "none", "none", "none", "unset");
                    linkageChange += "%" + lu.getLinkageChange(ltm, mac, pwd);
                }
            }

            String phoneMac = NetUtil.getMacAddress(getActivity());
            phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
            // substring(1) drops the leading "%" of the first entry.
            String cmd = "wan_phone%%" + linkageNum + "#" + phoneMac + "%%"
                    + linkageChange.substring(1) + "%%linkage";
            String userJID = "@unlink.iot-relay.example";

            // the command carries device passwords, so only the linkage number is logged
            LogUtil.logMsg(sfa, "=========deleteCMD=======" + linkageNum);
            // The reply comes back through minaHandler to receiveMsg, which passes it on as
            // message 22. The rows are deleted only then, using sceneId.
            Smart2Thread st2 = new Smart2Thread(cmd,
                    userJID, sfa, null, handler,
                    null, "deletelinkage", minaHandler);
            st2.start();
        }
    }

    private void doMoveScene() {
        // The header button becomes a finish button, and reordering starts.
        commonheaderleftbtn.setBackgroundResource(R.drawable.nav_right_finish_white);
        isMoveClick = true;
        scene_list.setDragEnabled(true);

        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                isMoveClick = false;
                scene_list.setDragEnabled(false);

                commonheaderleftbtn.setBackgroundResource(R.drawable.timerlist_addtimer_selector);
                commonheaderleftbtn.setOnClickListener(HomeSceneFragment.this);

                // Each scene's orderNo is saved as its current list position, so the top row gets
                // 0.
                for (int i = 0; i < dataSourceList.size(); i++) {
                    String sceneid = "" + dataSourceList.get(i).get("scene_id");

                    SceneModel sceneModel = SceneDao.getSceneById(sfa, Integer.parseInt(sceneid));
                    sceneModel.setOrderNo(i);
                    SceneDao.updateScene(sfa, sceneModel);
                }
            }
        });
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        public void drop(int from, int to) {

            // A drop moves the row within the adapter's list only. Nothing is saved until the
            // finish button in doMoveScene is pressed.
            if (from != to && isMoveClick == true) {
                HashMap<String, Object> item = sla.getItem(from);
                sla.remove(from);
                sla.insert(item, to);
            }
        }
    };


    private void doRename(View view) {
        TextView scene_id = (TextView) view.findViewById(R.id.scene_id);
        String sceneId = "" + scene_id.getText();

        Bundle bundle = new Bundle();
        // The current name goes in as both title and name, and onResume shows the new name on
        // return.
        bundle.putInt("id", Integer.parseInt(sceneId));

        SceneModel sceneModel = SceneDao.getSceneById(sfa, Integer.parseInt(sceneId));
        bundle.putString("title", sceneModel.getSceneName());
        bundle.putString("name", sceneModel.getSceneName());
        bundle.putString("type", "sceneInfo");
        Intent intent = new Intent();
        intent.setClass(sfa, UpdateTitleActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void doScene(int id) {
        SceneModel sceneModel = db.findById(id, SceneModel.class);
        List<SceneDetailModel> detailModels = db.findAllByWhere(SceneDetailModel.class, "sceneId=" + id);

        Toast.makeText(getActivity(), "开始执行", Toast.LENGTH_SHORT).show();

        // The dialog's timeout is one hour, so a long scene can still end with message 2 before
        // it.
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(sfa, getResources().getString(R.string.title_alert), "正在执行...", 1000 * 60 * 60, new SuperProgressDialog.OnTimeOutListener() {
            public void onTimeOut(SuperProgressDialog superProgressDialog) {
                Toast.makeText(sfa, "" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
            }
        });

        // The scene is saved with status 2 while it runs, and SceneThread sets it back to 1 at the
        // end.
        sceneModel.setStatus(2);
        db.update(sceneModel);
        handler.sendEmptyMessage(1);

        // Steps run in the order findAllByWhere returns them.
        SceneThread sceneThread = new SceneThread(id, detailModels);
        sceneThread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commonheaderleftbtn:
                Bundle bd = new Bundle();
                bd.putString("type", "add");
                Intent it = new Intent(sfa, SceneDetailActivity.class);
                it.putExtras(bd);
                sfa.startActivity(it);
                break;
            case R.id.scene_sm:
                // Opens the scene guide page.
                DataUtil.openWeb(sfa,"http://scene-guide.example");
                break;
            case R.id.scene_sm_close:
                // Saves false so the banner stays hidden in later views, as checked in
                // onCreateView.
                LocalInfoUtil.saveValue(sfa, "sceneSm", "isSceneSmShow", false);
                scene_sm.setVisibility(View.GONE);
                scene_sm_close.setVisibility(View.GONE);
                break;
        }
    }
}
