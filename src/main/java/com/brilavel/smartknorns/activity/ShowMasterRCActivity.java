/*
 * Shows one remote control as buttons placed from stored panel rows and talks to the device that
 * owns it through XMPPUtil messages of the form wan_phone%phoneMac%password%command%uart. A tap on
 * a button that has a stored code sends an emit command. A tap on a button without one, or any
 * long press, starts learning: a worker thread sends the learn command and waits on
 * operateCondition, then sends check and waits on checkCondition, resending every three seconds
 * while isWait holds. Replies from the Intent, the XMPP event, the Mina listener or the handler
 * all reach doReceive, which signals those conditions and stores the learned code, while buttonId,
 * buttonName and code carry the pressed button between these steps.
 */
package com.brilavel.smartknorns.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.DensityUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.ParamButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.MasterRemoteControlPannelDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.RemoteControlCodeModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;

/**
 * Serves as the click and long-click listener of every panel button and as the Mina message and
 * time-out listener, so replies and time-outs for minaHandler arrive in this instance.
 */
public class ShowMasterRCActivity extends SuperBaseActivity implements
        OnClickListener, OnLongClickListener, MinaListener,
        MinaResponseTimeOutListener {
    private FrameLayout mainView;
    View mainLayout;
    private FinalDb db;
    PopupWindow pop;
    private ImageButton scene_control_menu;
    private TextView scene_control_menu_edit;
    private TextView scene_control_menu_info;
    private RemoteControlModel controlModel;
    /**
     * Id of the RemoteControlModel row being shown, parsed from the string extra controlId; it
     * keys the panel, code and shortcut queries and the delete.
     */
    private int controlId;
    TextView waitTextView;
    private View popupWindowView;
    private PopupWindow popupWindow;
    ImageButton cancelImage;
    private Handler handler;
    RelativeLayout waitPressLayout;
    /**
     * True while a learn session is open; waitTextThread loops on it, and startOperate and check
     * resend only while it holds, so clearing it ends both.
     */
    boolean isWait = false;
    /**
     * MAC of the device that owns this remote, read from the stored model; it forms the message
     * recipient and finds the DeviceModel whose password goes into each command.
     */
    String mac = "";
    /**
     * Shared by the worker thread that awaits replies and by doReceive, which signals them; both
     * conditions come from this one lock, and await and signalAll require holding it.
     */
    private Lock lock;
    private Condition operateCondition;
    private Condition checkCondition;
    /**
     * Code number of the current learn session, taken from getCode at each press, sent in the
     * learn and check commands and then saved with the button.
     */
    private int code;
    private int buttonId;
    private String buttonName;
    private String buttonEName;
    /**
     * Default that initView replaces with the port stored for the remote; the port is written into
     * every command and into the reply prefixes doReceive matches.
     */
    private int port = 3031;
    private MinaHandler minaHandler;
    private DeviceModel deviceModel;

    @Override
    public void initCommonHeader(String name) {
        super.initCommonHeader(name);
        commonheaderleftbtn
                .setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The header's right button toggles the same pop menu as the options menu and the
        // alternative header's right button.
        commonheaderrightbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second press while the menu is open closes it instead of showing it again.
                if (pop.isShowing()) {
                    pop.dismiss();
                    return;
                }
                DisplayMetrics dm = new DisplayMetrics();
                // 取得窗口属性
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                // 窗口的宽度
                int screenWidth = dm.widthPixels;
                // The cast and the division bind before the subtraction, so only the submenu
                // width is halved. A 1080 px screen and a 301 px width give 1080 - 150 = 930.
                int xoff = screenWidth
                        - (int) getResources().getDimension(
                                R.dimen.scene_control_submenu_width) / 2;

                pop.showAsDropDown(scene_control_menu,
                        xoff,
                        (int) getResources().getDimension(
                                R.dimen.scene_control_submenu_y));
            }
        });
    }

    private void initView() {
        LogUtil.logMsg(ShowMasterRCActivity.this,
                DensityUtil.px2dip(ShowMasterRCActivity.this, 472.0F) + "------ddddd");
        // Anchor view for every showAsDropDown call of the pop menu.
        scene_control_menu = (ImageButton) findViewById(R.id.scene_control_menu);

        LayoutInflater inflater1 = getLayoutInflater();
        // Inflated without a parent because this view is only ever shown inside the pop
        // PopupWindow built below.
        View menu = inflater1.inflate(R.layout.remote_control_menu, null);

        scene_control_menu_edit = (TextView) menu
                .findViewById(R.id.scene_control_menu_edit);
        scene_control_menu_edit.setText(getResources().getString(
                R.string.ddinfo_menu_update));
        scene_control_menu_edit.setClickable(true);
        scene_control_menu_edit.setFocusable(true);

        // 更新设备,修改遥控器名字
        View updatenameImageView = menu.findViewById(R.id.updatename1);
        // The second menu entry is hidden in the layout by default and is made visible here to
        // offer editing of the remote's buttons.
        updatenameImageView.setVisibility(View.VISIBLE);
        TextView scene_edit = (TextView) menu
                .findViewById(R.id.scene_control_menu_updatename);
        scene_edit.setVisibility(View.VISIBLE);
        scene_edit.setText(getResources().getString(R.string.editRemoteControl)); // 编辑遥控器
        scene_edit.setClickable(true);
        scene_edit.setFocusable(true);

        scene_control_menu_info = (TextView) menu
                .findViewById(R.id.scene_control_menu_update);
        scene_control_menu_info.setText(getResources().getString(
                R.string.deleteRemoteControl));
        scene_control_menu_info.setClickable(true);
        scene_control_menu_info.setFocusable(true);

        // 等待界面
        mainLayout = findViewById(R.id.mainLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupWindowView = inflater.inflate(R.layout.wait_popwindow, null);

        //设置背景透明度
        Drawable background = popupWindowView.getBackground();
        // Alpha 230 of 255 leaves the wait screen about ninety percent opaque; the wait_popwindow
        // layout must give its root a background, since getBackground returns null otherwise.
        background.setAlpha(230);
        popupWindowView.setBackgroundDrawable(background);
        waitTextView = (TextView) popupWindowView.findViewById(R.id.waitText);
        cancelImage = (ImageButton) popupWindowView
                .findViewById(R.id.cancelImage);
        // Full-screen and focusable, so while learning the wait screen covers the panel and takes
        // key focus.
        popupWindow = new PopupWindow(popupWindowView,
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        pop = new PopupWindow(menu, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        // A PopupWindow needs a background drawable to close on outside touches, which
        // setOutsideTouchable asks for.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);

        // 编辑/修改遥控器名字
        scene_control_menu_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }

                // The name is read from the database at click time rather than from controlModel,
                // so the current stored name is passed to the rename screen.
                RemoteControlModel model = db.findById(controlId, RemoteControlModel.class);

                Bundle bundle = new Bundle();
                bundle.putInt("id", controlId);
                bundle.putString("title", model.getName());
                bundle.putString("name", model.getName());
                bundle.putString("type", "remoteControl");
                Intent intent = new Intent();
                intent.setClass(ShowMasterRCActivity.this,
                        UpdateTitleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        //修改遥控器按键
        scene_edit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowMasterRCActivity.this,
                        MasterControlActivity.class);
                intent.putExtra("controlId", controlId);
                startActivity(intent);
                // This screen finishes right after starting the editor; its panel buttons are
                // built only once in initView, so this instance would not show edits made there.
                ShowMasterRCActivity.this.finish();
            }
        });

        // 删除遥控器
        scene_control_menu_info.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The delete command is built from this loaded model before its row is removed;
                // the shortcuts tied to the id are deleted next, then the screen closes.
                RemoteControlModel controlModel = RemoteControlDao.getControlById(ShowMasterRCActivity.this, controlId);
                ShowMasterRCActivity.this.emitDelete(controlModel);
                db.deleteById(RemoteControlModel.class, controlId);
                ShortcutDao.deleteShortcutByControlId(ShowMasterRCActivity.this, controlId);
                ShowMasterRCActivity.this.finish();
            }
        });

        waitPressLayout = (RelativeLayout) findViewById(R.id.wait_press_bg);

        //放弃学习
        cancelImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                isWait = false;
                // isWait is cleared first so the resend loop and the dot animation stop, then quit
                // asks the device to leave learn mode.
                quit();
            }
        });

        mainView = (FrameLayout) findViewById(R.id.mainview);
        // getStringExtra gives null when the extra is missing and Integer.parseInt then throws
        // NumberFormatException, so callers must pass the id as a decimal string.
        controlId = Integer.parseInt(getIntent().getStringExtra("controlId"));

        controlModel = (RemoteControlModel) db.findById(controlId, RemoteControlModel.class);
        //header
        initCommonHeader(controlModel.getName());
        mac = controlModel.getMac();
        deviceModel = DeviceDao.getDeviceByMac(this, mac);
        // From here on commands and reply matching use this stored port instead of 3031.
        port = controlModel.getPort();

        //遥控器按键
        List<MasterRemoteControlPannelModel> mrcpmList = MasterRemoteControlPannelDao.
                getMasterRemoteControlPannelByCpid(ShowMasterRCActivity.this, controlId);
        for (int i = 0; i < mrcpmList.size(); i++) {
            MasterRemoteControlPannelModel mrcpm = mrcpmList.get(i);
            LogUtil.logMsg(ShowMasterRCActivity.this, "-" + mrcpm.getCpid() + "-"
                    + mrcpm.getTag() + "-" + mrcpm.getTitle() + "-" + mrcpm.getX() + "-" + mrcpm.getY());
            ParamButton pb = createIcon(mrcpm.getX(), mrcpm.getY(), mrcpm.getTag(), mrcpm.getIcon(), mrcpm.getTitle(),
                    mrcpm.getId(), mrcpm.isAuto());
            // The activity itself handles taps and long presses, which is why onClick and
            // onLongClick can cast any view they receive to ParamButton.
            pb.setOnClickListener(this);
            pb.setOnLongClickListener(this);
            // Buttons are placed only through margins in the FrameLayout, so rows with close
            // positions can overlap.
            mainView.addView(pb);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        minaHandler = new MinaHandler(this, this);
        setContentView(R.layout.showmasterrc_pannel);
        db = FinalDb.create(this);
        // Created on the main thread, so it runs there: arg1 1 replaces the wait text, arg1 111
        // passes obj as a reply string to doReceive, and what 10 closes the wait popup.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == 1) {
                    Bundle b = msg.getData();
                    if (b != null) {
                        String text = b.getString("text");
                        waitTextView.setText(text);
                    }
                }
                // The three tests are independent; sendEmptyMessage(10) leaves arg1 at 0, so such
                // a message only dismisses the popup.
                if (msg.arg1 == 111) {
                    String backString = msg.obj.toString();
                    doReceive(backString);
                }
                if (msg.what == 10) {
                    popupWindow.dismiss();
                }
            }
        };
        lock = new ReentrantLock();
        // Two conditions on one lock keep the learn acknowledgement and the check result apart, so
        // a learn reply cannot end a wait for a check reply.
        operateCondition = lock.newCondition();
        checkCondition = lock.newCondition();
        // initView parses the extra and loads the model again, overwriting these two fields.
        controlId = Integer.parseInt(getIntent().getStringExtra(
                "controlId"));
        controlModel = (RemoteControlModel) db.findById(
                controlId, RemoteControlModel.class);
        initView();
    }

    /**
     * Builds one square button sized by tv_control_iconsize and placed by left and top margins in
     * pixels; for x 120 and y 40 its top-left corner sits 120 px right of and 40 px below the
     * panel's corner.
     */
    private ParamButton createIcon(int x, int y, String tag, int iconId,
                                   String title, int btnId, boolean auto) {
        LayoutParams param_controlbtn = new LayoutParams(
                getResources().getDimensionPixelOffset(
                        R.dimen.tv_control_iconsize),
                getResources().getDimensionPixelOffset(
                        R.dimen.tv_control_iconsize));
        LogUtil.logMsg(ShowMasterRCActivity.this, "ax is----" + x);
        LogUtil.logMsg(ShowMasterRCActivity.this, "ay is----" + y);
        param_controlbtn.leftMargin = x;
        param_controlbtn.topMargin = y;
        ParamButton childbtn = new ParamButton(ShowMasterRCActivity.this);
        childbtn.setTag(tag);
        // The stored icon value goes through getResource, so both icon numbers and older drawable
        // ids give a valid background.
        childbtn.setBackgroundResource(getResource(iconId));
        // Only auto buttons show their title as black text; the others show the icon alone, but
        // every button keeps the title as content description, which onClick reads as the button
        // name.
        if (auto) {
            childbtn.setParamBool(true);
            childbtn.setText(title);
            childbtn.setTextColor(getResources().getColor(R.color.black));
        } else {
            childbtn.setParamBool(false);
        }
        childbtn.setContentDescription(title);
        childbtn.setLayoutParams(param_controlbtn);
        // The panel row id stored here is what code rows are saved and looked up under.
        childbtn.setBtnId(btnId);
        return childbtn;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The name is reloaded on every resume, so a name changed in the database while this
        // screen was hidden is shown on return.
        RemoteControlModel model = (RemoteControlModel) db.findById(
                controlId, RemoteControlModel.class);
        // Only devices whose Build.DEVICE starts with HM use the separate header title view, which
        // must then exist in the layout.
        if (Build.DEVICE.startsWith("HM")) {
            TextView hongmi_header_title = (TextView) this
                    .findViewById(R.id.hongmi_header_title);
            hongmi_header_title.setText(model.getName());
        }
        // The analytics resume call is wrapped so that a failure there cannot stop the screen from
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
     * 创建top右边menu的回调方法
     *
     * @param menu menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // 添加右侧menu菜单
        SubMenu subMenu = menu.addSubMenu("···").setIcon(
                R.drawable.device_detail_more);

        // The submenu item is always shown in the action bar; selecting it falls into the default
        // branch of onOptionsItemSelected, which toggles the pop menu.
        MenuItemCompat.setShowAsAction(subMenu.getItem(),
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtil.logMsg(ShowMasterRCActivity.this, "item id is "
                + item.getTitle());
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:

                if (pop.isShowing()) {
                    pop.dismiss();
                    break;
                }

                DisplayMetrics dm = new DisplayMetrics();
                // 取得窗口属性
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                // 窗口的宽度
                int screenWidth = dm.widthPixels;
                // Same offset formula as in the header listener; only the submenu width is halved
                // before the subtraction.
                int xoff = screenWidth
                        - (int) getResources().getDimension(
                        R.dimen.scene_control_submenu_width) / 2;

                pop.showAsDropDown(scene_control_menu, xoff,
                        (int) getResources().getDimension(
                                R.dimen.scene_control_submenu_y));

                break;
        }
        // Every item is reported as handled, the home button included.
        return true;
    }

    @Override
    public void doReceive(Intent intent) {
        String body = intent.getStringExtra("msgBody");
        doReceive(body);
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
        // XMPP connection events carry the same message body format as the Intent path and go
        // through the same parser.
        String body = event.msg;
        doReceive(body);
    }

    public void doReceive(String body) {
        // Replies are split on %, and one with fewer than four fields is ignored; for a body
        // a%b%c%check#3031#learn#x#5#ok, strArray[3] starts with check#3031#learn# and contains
        // ok, so the session ends as a success.
        String[] strArray = body.split("%");
        if (strArray.length >= 4) {
            // The prefix includes the port, so replies for another port leave the waiting thread
            // untouched.
            if (strArray[3]
                    .startsWith("operate#" + port + "#learn#")) {// 开始学习
                // Wakes startOperate so it moves on to check; a signal sent while no thread is
                // waiting is not kept, and the waiter then times out and resends.
                lock.lock();
                operateCondition.signalAll();
                lock.unlock();
            }

            if (strArray[3].startsWith("check#" + port + "#learn#")) {// 检查学习
                // A check reply with neither word changes nothing, and the checking thread resends
                // after its three-second wait.
                if (strArray[3].contains("ok") || strArray[3].contains("fail")) {
                    lock.lock();
                    checkCondition.signalAll();
                    lock.unlock();
                    // Closing the popup is posted to the handler so it runs on the main thread
                    // whichever thread delivered the reply.
                    handler.sendEmptyMessage(10);
                    // Clearing isWait ends the dot animation and stops further resends.
                    isWait = false;

                    // A reply containing both words is treated as a failure, since this test runs
                    // first.
                    if (strArray[3].contains("fail")) {// 失败
                        Toast.makeText(ShowMasterRCActivity.this, "学习发生错误",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // 学习成功
                        // 如果存在buttonId相同而学习的code不同的数据，就将其删除,更改成新的code
                        List<RemoteControlCodeModel> codeModels = db
                                .findAllByWhere(
                                        RemoteControlCodeModel.class,
                                        "remoteControlId=" + controlId
                                                + " and buttonId=" + buttonId);
                        // Rows for this button with another code are deleted on the device and
                        // locally; a row with the same code returns at once, so a repeated ok
                        // reply saves no second row. A stored code 100 and a new code 200 send
                        // deletekey for 100, remove that row and save 200.
                        for (RemoteControlCodeModel cModel : codeModels) {
                            if (cModel.getCodeNo() != code) {
                                emitDelete(cModel.getCodeNo());
                                db.delete(cModel);
                            } else {
                                return;
                            }
                        }
                        // The button name is saved as both its name and English name, because the
                        // click handlers set buttonEName equal to buttonName.
                        RemoteControlCodeModel codeModel = new RemoteControlCodeModel();
                        codeModel.setButtonId(buttonId);
                        codeModel.setButtonEName(buttonEName);
                        codeModel.setButtonName(buttonName);
                        codeModel.setCodeNo(code);
                        codeModel.setRemoteControlId(controlId);
                        db.save(codeModel);
                    }
                }
            }
        }
    }

    public void emitDelete(RemoteControlModel model) {
        // Uses the model's own MAC, port and dname rather than the activity fields, and a new
        // MinaHandler instead of minaHandler; a device must be stored under that MAC, as its
        // password goes into the message.
        DeviceModel deviceModel = DeviceDao.getDeviceByMac(this, model.getMac());
        // The phone MAC has colons turned to dashes and letters lower-cased, so AA:BB:CC:DD:EE:FF
        // becomes aa-bb-cc-dd-ee-ff.
        String phoneMac = NetUtil.getMacAddress(this).replaceAll(":",
                "-").toLowerCase();
        // The recipient address is the device MAC with a fixed host part.
        String macfrom = model.getMac() + "@device-hub.example";
        // Fields are joined with %, the separator doReceive splits on; the fourth field is the
        // command, here operate#port#delete#dname.
        String msgStr = "wan_phone" + "%" + phoneMac + "%"
                + deviceModel.getPassword() + "%operate#" + model.getPort() + "#delete#" + model.getDname()
                + "%uart";
        XMPPUtil.getInstance(this).sendEncodeMessage(macfrom, msgStr,
                this, new Handler(), phoneMac, deviceModel, "", new MinaHandler());
    }


    @Override
    public void onClick(View v) {
        ParamButton pb = (ParamButton) v;
        buttonId = pb.getBtnId();
        // When the content description is null, as for a button whose title was null, the button's
        // own text is used as its name.
        buttonName = pb.getContentDescription() != null ? pb.getContentDescription().toString() : pb.getText().toString();
        buttonEName = buttonName;
        // A new code is drawn on every tap even when a stored code will be emitted; it only
        // matters if learning starts.
        code = getCode();
        // The boolean x in preferences named x, false when absent, turns on a 50 ms vibration for
        // each press.
        SharedPreferences preferences = this.getSharedPreferences("x",
                Context.MODE_PRIVATE);
        boolean isvibrator = preferences.getBoolean("x", false);
        if (isvibrator) {
            Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
        // Learned codes are looked up by remote id and button id; with none stored the tap starts
        // learning, otherwise the first stored code is sent.
        List<RemoteControlCodeModel> codeModels = db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=" + controlId + " and buttonId=" + buttonId);
        if (codeModels == null || codeModels.size() == 0) {
            popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
            // isWait is set before the threads start because both loop on it and would stop at
            // once if it were still false.
            isWait = true;
            // startOperate runs on its own thread because each try blocks for up to three seconds.
            new sendMessageThread().start();
            new waitTextThread().start();
        } else {
            RemoteControlCodeModel codeModel = codeModels.get(0);
            emitCode(codeModel.getCodeNo());
        }
    }

    /**
     * Asks the device to leave learn mode on this port; it is sent on cancel and again on destroy.
     */
    public void quit() {
        String phoneMac = NetUtil.getMacAddress(ShowMasterRCActivity.this)
                .replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
        String macfrom = mac + "@device-hub.example";
        String msgStr = "wan_phone" + "%" + phoneMac + "%"
                + deviceModel.getPassword() + "%operate#" + port + "#quit"
                + "%uart";
        XMPPUtil.getInstance(ShowMasterRCActivity.this).sendEncodeMessage(macfrom, msgStr,
                ShowMasterRCActivity.this, new Handler(), phoneMac, deviceModel, "", minaHandler);
    }

    /**
     * Sends an emit command with the remote's dname and the stored code number, using the activity
     * fields for MAC and port.
     */
    private void emitCode(int code) {// 发射
        String phoneMac = NetUtil.getMacAddress(ShowMasterRCActivity.this)
                .replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
        String macfrom = mac + "@device-hub.example";
        String msgStr = "wan_phone" + "%" + phoneMac + "%"
                + deviceModel.getPassword() + "%operate#" + port + "#emit#" + controlModel.getDname() + "#" + code
                + "%uart";
        XMPPUtil.getInstance(ShowMasterRCActivity.this).sendEncodeMessage(macfrom, msgStr,
                ShowMasterRCActivity.this, new Handler(), phoneMac, deviceModel, "", minaHandler);
    }

    /**
     * Asks the device to drop one learned code of this remote; doReceive sends it for codes
     * replaced by a new learn.
     */
    private void emitDelete(int code) {// 删除
        String phoneMac = NetUtil.getMacAddress(ShowMasterRCActivity.this)
                .replaceAll(":", "-").toLowerCase();
        String macfrom = mac + "@device-hub.example";
        String msgStr = "wan_phone" + "%" + phoneMac + "%"
                + deviceModel.getPassword() + "%operate#" + port + "#deletekey#" + controlModel.getDname() + "#" + code
                + "%uart";
        XMPPUtil.getInstance(ShowMasterRCActivity.this).sendEncodeMessage(macfrom, msgStr,
                ShowMasterRCActivity.this, new Handler(), phoneMac, deviceModel, "", minaHandler);
    }

    /**
     * 开始学习
     *
     * @param mac
     */
    public void startOperate(String mac) {
        String phoneMac = NetUtil.getMacAddress(ShowMasterRCActivity.this)
                .replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
        String macfrom = mac + "@device-hub.example";
        String msgStr = "wan_phone" + "%" + phoneMac + "%"
                + deviceModel.getPassword() + "%operate#" + port + "#learn#" + controlModel.getDname() + "#" + code
                + "%uart";
        XMPPUtil.getInstance(ShowMasterRCActivity.this).sendEncodeMessage(macfrom, msgStr,
                ShowMasterRCActivity.this, handler, phoneMac, deviceModel, "", minaHandler);
        try {
            lock.lock();
            boolean isTimeout = operateCondition.await(3, TimeUnit.SECONDS);// 等待3秒,返回值是超时设置,如果true未超时, false超时
            lock.unlock();
            //超时操作
            if (!isTimeout) {
                if (isWait) {
                    // Each timeout resends by calling itself again, so a device that never answers
                    // keeps this thread resending every three seconds until cancel or destroy
                    // clears isWait.
                    startOperate(mac);
                }
                //未超时操作
            } else {
                // The learn command was acknowledged, so polling moves on to check with the same
                // code.
                check(mac);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查是否学习成功
     *
     * @param mac
     */
    public void check(String mac) {
        String phoneMac = NetUtil.getMacAddress(ShowMasterRCActivity.this)
                .replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
        String macfrom = mac + "@device-hub.example";
        String msgStr = "wan_phone" + "%" + phoneMac + "%"
                + deviceModel.getPassword() + "%check#" + port + "#learn#" + controlModel.getDname() + "#" + code
                + "%uart";
        XMPPUtil.getInstance(ShowMasterRCActivity.this).sendEncodeMessage(macfrom, msgStr,
                ShowMasterRCActivity.this, handler, phoneMac, deviceModel, "", minaHandler);
        try {
            lock.lock();
            boolean isTimeout = checkCondition.await(3, TimeUnit.SECONDS);// 等待3秒,返回值是超时设置,如果true未超时, false超时
            lock.unlock();
            // On a signal the method simply returns; doReceive has already closed the popup and
            // stored or rejected the code.
            if (!isTimeout) {
                if (isWait) {
                    check(mac);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seconds since the epoch as an int, so presses in the same second share a code;
     * 1,700,000,000,500 ms gives 1,700,000,000.
     */
    private int getCode() {
        Date d = new Date();
        return (int) (d.getTime() / 1000);
    }

    @Override
    protected void onDestroy() {
        // isWait is cleared before quit so a running learn loop stops resending, then the device
        // is taken out of learn mode.
        isWait = false;
        quit();
        super.onDestroy();
    }

    @Override
    public void doWhenTimeOut(IoSession session) {
    }

    @Override
    public void receiveMsg(Object obj) {
        // Mina messages reach the same parser as Intent and XMPP replies, in their string form.
        doReceive(obj.toString());
    }

    class sendMessageThread extends Thread {
        @Override
        public void run() {
            startOperate(mac);
        }
    }

    /**
     * Animates the wait text every 300 ms with one to six dots padded with spaces to six
     * characters, so its width stays fixed; i 2 gives two dots and four spaces, and after 6 it
     * wraps to 1.
     */
    class waitTextThread extends Thread {
        private int i = 1;

        @Override
        public void run() {
            while (isWait) {
                String text = "等待中";
                for (int n = 0; n < i; n++) {
                    text += ".";
                }
                for (int n = 0; n < (6 - i); n++) {
                    text += " ";
                }
                Message message = new Message();
                Bundle b = new Bundle();
                b.putString("text", text);
                message.setData(b);
                message.arg1 = 1;
                // The text goes through the handler because waitTextView can only be changed on
                // the main thread.
                handler.sendMessage(message);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
                if (i > 6) {
                    i = 1;
                }
            }
        }

    }

    /**
     * A long press always starts a new learn for the pressed button, even when a code is stored;
     * on success doReceive replaces the old code.
     */
    @Override
    public boolean onLongClick(View v) {
        ParamButton pb = (ParamButton) v;
        buttonId = pb.getBtnId();
        buttonName = pb.getContentDescription() != null ? pb.getContentDescription().toString() : pb.getText().toString();
        buttonEName = buttonName;
        code = getCode();
        SharedPreferences preferences = this.getSharedPreferences("x",
                Context.MODE_PRIVATE);
        boolean isvibrator = preferences.getBoolean("x", false);
        if (isvibrator) {
            Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
        popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
        isWait = true;
        new sendMessageThread().start();
        new waitTextThread().start();
        // Returning true consumes the long press, so no tap follows it.
        return true;
    }

    /**
     * Sets up the alternative header used on devices whose name starts with HM: title and back
     * close the screen, and the right button toggles the pop menu.
     */
    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView) this
                .findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(
                R.string.universal_control));
        hongmi_header_title.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton hongmi_header_back = (ImageButton) this
                .findViewById(R.id.hongmi_header_back);
        // Any touch event, not only a completed click, closes the screen.
        hongmi_header_back.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });

        ImageButton hongmi_header_rightbtn = (ImageButton) this
                .findViewById(R.id.hongmi_header_rightbtn);

        hongmi_header_rightbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                    return;
                }

                DisplayMetrics dm = new DisplayMetrics();
                // 取得窗口属性
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                // 窗口的宽度
                int screenWidth = dm.widthPixels;
                int xoff = screenWidth
                        - (int) getResources().getDimension(
                        R.dimen.scene_control_submenu_width) / 2;

                pop.showAsDropDown(scene_control_menu, xoff,
                        (int) getResources().getDimension(
                                R.dimen.scene_control_submenu_y));
            }
        });

    }

    // 按图标编号或旧的图标资源ID取得按键背景
    public int getResource(int flag) {
        // Any value matching no branch, such as 0 or 24, keeps the auto button background that 1
        // also selects.
        int returnInt = R.drawable.universal_auto_button;
        if (flag == 1 || flag == R.drawable.icon_account) {
            returnInt = R.drawable.universal_auto_button;
        } else if (flag == 2 || flag == R.drawable.icon_g) {
            returnInt = R.drawable.universal_av_button;
        } else if (flag == 3 || flag == R.drawable.icon_shopping) {
            returnInt = R.drawable.universal_home_button;
        } else if (flag == 4 || flag == R.drawable.icon_list) {
            returnInt = R.drawable.universal_back_button;
        } else if (flag == 5 || flag == R.drawable.ic_up_w) {
            returnInt = R.drawable.universal_add_button;
        } else if (flag == 6 || flag == R.drawable.icon_web) {
            returnInt = R.drawable.universal_minu_button;
        } else if (flag == 7 || flag == R.drawable.illumination_level_5) {
            returnInt = R.drawable.universal_up_button;
        } else if (flag == 8 || flag == R.drawable.icon_selected_img) {
            returnInt = R.drawable.universal_down_button;
        } else if (flag == 9 || flag == R.drawable.illumination_level_2) {
            returnInt = R.drawable.universal_ok_button;
        } else if (flag == 10 || flag == R.drawable.ic_stop) {
            returnInt = R.drawable.universal_10_button;
        } else if (flag == 11 || flag == R.drawable.ic_stop_normal) {
            returnInt = R.drawable.universal_1_button;
        } else if (flag == 12 || flag == R.drawable.ic_subtitle_circle) {
            returnInt = R.drawable.universal_2_button;
        } else if (flag == 13 || flag == R.drawable.ic_subtitle_circle_normal) {
            returnInt = R.drawable.universal_3_button;
        } else if (flag == 14 || flag == R.drawable.ic_subtitle_circle_normal_o) {
            returnInt = R.drawable.universal_4_button;
        } else if (flag == 15 || flag == R.drawable.ic_subtitle_circle_o) {
            returnInt = R.drawable.universal_5_button;
        } else if (flag == 16 || flag == R.drawable.ic_subtitle_circle_pressed) {
            returnInt = R.drawable.universal_6_button;
        } else if (flag == 17 || flag == R.drawable.ic_subtitle_circle_pressed_o) {
            returnInt = R.drawable.universal_7_button;
        } else if (flag == 18 || flag == R.drawable.ic_title_share_default) {
            returnInt = R.drawable.universal_8_button;
        } else if (flag == 19 || flag == R.drawable.ic_up) {
            returnInt = R.drawable.universal_9_button;
        } else if (flag == 20 || flag == R.drawable.ic_stop_normal_w) {
            returnInt = R.drawable.universal_20_button;
        } else if (flag == 21 || flag == R.drawable.ic_stop_pressed) {
            returnInt = R.drawable.universal_21_button;
        } else if (flag == 22 || flag == R.drawable.ic_stop_pressed_w) {
            returnInt = R.drawable.universal_22_button;
        } else if (flag == 23 || flag == R.drawable.ic_stop_w) {
            returnInt = R.drawable.universal_23_button;
        }
        return returnInt;
    }
}
