/*
 * Runs as a background service behind the home-screen widget. Each start request either starts
 * cloud speech recognition or toggles the relay or night light of the device whose mac came with
 * the request. Toggles go out from worker threads, over UDP through a relay host or the local
 * network or over an HTTP cloud API, and scene steps also go out over XMPP. The replies gathered
 * here are posted to one main-thread Handler, which updates the device record, its shortcut and
 * the widget's RemoteViews. A recognised phrase that matches a stored speech command runs the
 * linked scene's steps in order on a SceneThread, while a shared 12-second timer restores the
 * widget when no reply arrives.
 */
package com.brilavel.smartknorns.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.GetMobieIpUtil;
import com.brilavel.smartknorns.commonutil.HttpUtil;
import com.brilavel.smartknorns.commonutil.JsonParser;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.OldConnectUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.dao.SpeechDao;
import com.brilavel.smartknorns.database.dao.UserDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlCodeModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneRecordModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.database.model.SpeechModel;
import com.brilavel.smartknorns.database.model.UserModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.event.XmppReloginEvent;
import com.brilavel.smartknorns.provider.FirstWidgetProvider;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;

/**
 * Service for Widget
 */
public class WidgetService extends Service implements MinaListener, MinaResponseTimeOutListener {
    /**
     * Receiver for the app's base broadcast action; it is created and registered once in onCreate
     * and unregistered in onDestroy.
     */
    private BaseReceiver br;
    /**
     * Idle timer that ticks every 10 s from onCreate and is cancelled in onDestroy.
     */
    private final Timer timer = new Timer();
    /**
     * Idle-counting task scheduled on timer; each tick adds one to notDoTime.
     */
    private TimerTask timerTask;
    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null below, so clients cannot bind; the service is driven only through start
        // intents.
        LogUtil.logMsg(this, "!!!!!!!!!!!!!!!!!!===onBind");
        return null;
    }

    /* compare xpmmsg */
    public void XmppConnectionEvent(XmppConnectionEvent event) {
        // EventBus subscriber registered by method name in onCreate. Only messages ending in rack
        // or lack, the suffixes the handler treats as relay and light replies, are forwarded as
        // Message.obj, with what left at 0.
        if(event .msg != null) {
            String msg = event.msg;
            if(msg.endsWith("rack") || msg.endsWith("lack")) {
                Message message = Message.obtain();
                message.obj = msg;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * overwride the oncreate
     */
    @Override
    public void onCreate() {
        LogUtil.logMsg(this, "!!!!!!!!!!!!!!!!!!===onCreate");
        // Database handle used by SceneThread to load scene steps, remote controls and recorded
        // key presses.
        db = FinalDb.create(this);
        // Passes this service as both the message listener (receiveMsg) and the response-timeout
        // listener (doWhenTimeOut).
        minaHandler = new MinaHandler(this, this);
        su = SpeechUtility.createUtility(WidgetService.this, "appid=" + "YOUR_APP_ID");
        // The recognizer is created and configured once here; onStartCommand recreates it only if
        // it has become null.
        mIat = SpeechRecognizer.createRecognizer(WidgetService.this, null);
        setParam();
        // The null check keeps a second registration from being made; onDestroy unregisters this
        // same receiver.
        if (br == null) {
            br = new BaseReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("norvoro.basebroadcast");
            registerReceiver(br, intentFilter);
        }
        // Posted sticky so that a subscriber which registers later still receives the relogin
        // request.
        EventBus.getDefault().postSticky(new XmppReloginEvent());
        // Registers by method name, so EventBus calls the XmppConnectionEvent method above for
        // each XmppConnectionEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this, "XmppConnectionEvent", XmppConnectionEvent.class);
        timerTask=new TimerTask() {
            @Override
            public void run() {
                notDoTime++;
                // The first tick runs at once and then every 10 s, so the 60th tick, about ten
                // minutes after the last reset in onStartCommand, stops the service.
                if(notDoTime==60){
                    stopSelf();
                }
            }
        };
        timer.schedule(timerTask, 0, 10*1000);
        super.onCreate();
    }

    /**
     * over right the start command
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default return value below asks for a sticky restart, and a null intent is what such
        // a restart delivers; with nothing to act on, the service stops.
        if (intent == null) {    //if intnent is null stopSelf()
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        // Any start request counts as activity and resets the idle counter.
        notDoTime=0;
        String type;
        Bundle bundle = new Bundle();
        bundle = intent.getExtras();
        // type selects the action: speech starts recognition, and any other value is passed to
        // clickActive as the flag, where device toggles the relay and light toggles the night
        // light.
        type = bundle.getString("type");
        if ("speech".equals(type)) {
            if (su == null) {
                su = SpeechUtility.createUtility(WidgetService.this, "appid=" + "YOUR_APP_ID");
            }
            if (mIat == null) {
                mIat = SpeechRecognizer.createRecognizer(WidgetService.this, null);
                setParam();
            }
            // Cleared before each session because onResult appends partial results to it.
            resultStr = "";
            mIat.startListening(recognizerListener);
            // Only one timeout timer is kept: a running one is cancelled before a new one is
            // armed, so the 12-second limit counts from the latest request.
            if (timeroutTimer != null) {
                timeroutTimer.cancel();
            }
            timeroutTimer = new Timer();
            TimerTask timerTast = new TimerTask() {
                @Override
                public void run() {
                    Message msg = handler.obtainMessage();
                    msg.what = 12;
                    handler.sendMessage(msg);
                }
            };
            // After 12 s the handler receives what 12, which cancels this timer and takes the
            // widget out of its loading state; a reply or error that arrives first cancels the
            // timer instead.
            timeroutTimer.schedule(timerTast, 12 * 1000);
        } else {
            // mac is kept in a field because the worker thread in clickActive and the handler read
            // it later.
            mac = bundle.getString("mac");
            // status is empty here, so clickActive toggles from the state stored in the device
            // record.
            clickActive(WidgetService.this, type, "");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate set up (the receiver, the EventBus registration and the idle
        // timer), plus any pending timeout and the recognizer.
        unregisterReceiver(br);
        EventBus.getDefault().unregister(this);
        timer.cancel();
        if (timeroutTimer != null) {
            timeroutTimer.cancel();
            timeroutTimer = null;
        }
        if (mIat != null) {
            mIat.cancel();
            mIat.destroy();
            mIat = null;
        }
        super.onDestroy();
    }

    /**
     * Toggles the relay or the night light of the device with the current mac.
     */
    private void clickActive(final Context context, final String flag, String status) {
        // Nothing happens without a mac. The device must also exist in DeviceDao, or the method
        // returns before any timer or thread is started.
        if (mac != null) {
            type = "relay";
            model = DeviceDao.getDeviceByMac(context, mac);
            if (model == null) {
                return;
            }
            final String pwd = model.getPassword();
            NetUtil.getMacAddress(context).replaceAll(":", "-").toLowerCase();
            // isDirect decides how the cloud path ends. Non-direct devices rely on the HTTP reply,
            // while direct devices are also sent the command over UDP using the device's stored
            // IP.
            final boolean isDirect = DataUtil.isDirect(context, model.getMac());
            state = model.getStatus();
            String lightState = model.getLightStatus();
            // A non-empty status replaces the stored relay state as the starting point of the
            // toggle.
            if (status != null && !"".equals(status)) {
                state = status;
            }
            String userid = LocalInfoUtil.getValueFromSP(WidgetService.this, "userinfo", "userid");
            UserModel userModel = UserDao.getUserByUserId(WidgetService.this, userid);
            username = LocalInfoUtil.getValueFromSP(WidgetService.this, "userinfo", "username");
            userpwd = LocalInfoUtil.getValueFromSP(WidgetService.this, "userinfo", "userpwd");

            // Credentials come from shared preferences first and fall back to the stored user
            // record when a value is null or empty.
            if (username == null || "".equals(username)) {
                username = userModel.getMobilenum();
            }
            if (userpwd == null || "".equals(userpwd)) {
                userpwd = userModel.getPwd();
            }
            // Same single-timer rule as the speech path: the previous timeout is cancelled and a
            // new 12-second one is armed before the request goes out.
            if (timeroutTimer != null) {
                timeroutTimer.cancel();
            }
            timeroutTimer = new Timer();
            TimerTask timerTast = new TimerTask() {
                @Override
                public void run() {
                    Message msg = handler.obtainMessage();
                    msg.what = 12;
                    handler.sendMessage(msg);
                }
            };
            timeroutTimer.schedule(timerTast, 12 * 1000);
            // Network work runs on its own thread; results reach the widget only through handler,
            // which runs on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // checkMac returning 1 selects the UDP path with the two-step confirm
                    // exchange; any other result uses the HTTP cloud API.
                    if (DataUtil.checkMac(WidgetService.this.mac) == 1) {
                        // Toggle rule: open becomes close, and any other value, including null,
                        // becomes open.
                        WidgetService.this.state = "open".equals(WidgetService.this.state) ? "close" : "open";
                        // The request carries the target state. SmartForWidget1Thread completes
                        // the confirm command with the token from the first reply; e.g. token t
                        // gives wan_phone%mac%pwd%confirm#t%request.
                        String cmd = "wan_phone%" + WidgetService.this.mac + "%" + pwd + "%" + WidgetService.this.state + "%request";
                        String confirmBeforeCmd = "wan_phone%" + WidgetService.this.mac + "%" + pwd + "%confirm#";
                        String confirmAfterCmd = "%request";
                        SmartForWidget1Thread st = new SmartForWidget1Thread(cmd, confirmBeforeCmd, confirmAfterCmd,
                                handler, 45398, isDirect, context);
                        st.start();
                        LogUtil.logMsg(WidgetService.this, "!!!!!!!!!!!!!!!!!!===1cmd11" + WidgetService.this.state);
                    } else {
                        if (status != null && !"".equals(status)) {
                            WidgetService.this.state = status;
                        }
                        Message msg = null;
                        String httpSendBack = "";
                        if ("device".equals(flag)) {
                            WidgetService.this.type = "relay";
                            WidgetService.this.state = "open".equals(WidgetService.this.state) ? "close" : "open";
                            // The relay request body holds the account credentials, the device
                            // mac, the target state under key, and the device password.
                            String strCmd = "{\"username\":\"" + WidgetService.this.username + "\",\"password\":\"" + WidgetService.this.userpwd + "\",\"device_mac\":\"" + WidgetService.this.model.getMac() + "\",\"key\":\"" + WidgetService.this.state + "\",\"devicePwd\":\"" + WidgetService.this.model.getPassword() + "\"}";
                            httpSendBack = HttpUtil.sendPost("http://cloud.example:8080/KOAuthDemeter/KInter/operationSwitch", strCmd.getBytes());
                        } else if ("light".equals(flag)) {
                            WidgetService.this.type = "light";
                            // The light toggles from the stored light status rather than from
                            // state, so a status override does not apply to it.
                            WidgetService.this.state = "open".equals(lightState) ? "close" : "open";
                            String strCmd1 = "{\"username\":\"" + WidgetService.this.username + "\",\"password\":\"" + WidgetService.this.userpwd + "\",\"device_mac\":\"" + WidgetService.this.model.getMac() + "\",\"key\":\"" + WidgetService.this.state + "\",\"devicePwd\":\"" + WidgetService.this.model.getPassword() + "\"}";
                            httpSendBack = HttpUtil.sendPost("http://cloud.example:8080/KOAuthDemeter/KInter/operatNightlight", strCmd1.getBytes());
                        }
                        LogUtil.logMsg(WidgetService.this, "!!!!!!!!!!!!!!!!!!!" + httpSendBack);
                        // For non-direct devices the HTTP reply alone decides the outcome. A reply
                        // containing success becomes what 121 (relay) or 131 (light), with obj set
                        // to open if the reply contains open and to close otherwise. A reply
                        // without success sends nothing, which leaves the widget to the timeout.
                        if (!isDirect) {
                            if (httpSendBack.contains("success")) {
                                msg = Message.obtain();
                                if (httpSendBack.contains("open")) {
                                    msg.obj = "open";
                                } else {
                                    msg.obj = "close";
                                }
                                if ("light".equals(flag)) {
                                    msg.what = 131;
                                } else {
                                    msg.what = 121;
                                }
                                handler.sendMessage(msg);
                            }
                        } else {
                            // Direct devices get a single command ending in the type (relay or
                            // light), with no confirm step; with isDirect true, the thread sends
                            // it over the local network from the first attempt.
                            String cmd = "wan_phone%" + WidgetService.this.mac + "%" + pwd + "%" + WidgetService.this.state + "%" + WidgetService.this.type;
                            String confirmBeforeCmd = "";
                            String confirmAfterCmd = "";
                            SmartForWidget1Thread st = new SmartForWidget1Thread(cmd, confirmBeforeCmd, confirmAfterCmd,
                                    handler, 45398, isDirect, context, WidgetService.this.model.getIp());
                            st.start();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * speech recognize set parameter
     */
    private void setParam() {
        // Clearing params first drops any earlier parameter set before the values below are
        // applied.
        mIat.setParameter("params", null);
        mIat.setParameter("engine_type", "cloud");
        mIat.setParameter("result_type", "json");
        mIat.setParameter("language", "zh_cn");
        mIat.setParameter("accent", "zh_cn");
        // Silence limits in milliseconds: the session ends if no speech starts within 4000 ms, or
        // after 1000 ms of silence following speech. asr_ptt 0 asks for results without
        // punctuation.
        mIat.setParameter("vad_bos", "4000");
        mIat.setParameter("vad_eos", "1000");
        mIat.setParameter("asr_ptt", "0");
        mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/iflytek/" + "wavaudio.pcm");
    }

    @Override
    public void doWhenTimeOut(IoSession session) {
        // Called through MinaHandler when a response is not received in time; it shows a toast and
        // makes the speech button visible again, the same button that onResult hides while a scene
        // runs.
        Toast.makeText(WidgetService.this, "超时", Toast.LENGTH_LONG).show();
        RemoteViews updateViews = new RemoteViews(WidgetService.this.getPackageName(), R.layout.widget_layout);
        updateViews.setViewVisibility(R.id.speech_btn,View.VISIBLE);
        AppWidgetManager.getInstance(WidgetService.this).updateAppWidget(new ComponentName(WidgetService.this, FirstWidgetProvider.class), updateViews);
    }

    @Override
    public void receiveMsg(Object message) {
        // Any message from MinaHandler is reported as what 11, which the handler treats as success
        // and uses to cancel the timeout; the message content is not passed on.
        Message msg = Message.obtain();
        msg.what = 11;
        handler.sendMessage(msg);
    }

    /**
     * inner class for socket connect
     */
    class SmartForWidget1Thread extends Thread {
        /**
         * The command strings and the port are fields because run rewrites them when it switches
         * to the local network, and the change carries over to later attempts.
         */
        private String cmd, confirmBeforeCmd, confirmAfterCmd;
        private Handler handler;
        private int port;
        private Context context;
        private boolean isDirect;
        /**
         * IP of the device. It is set only through the second constructor and is used from the
         * third attempt on when the device is not direct.
         */
        private String userIp;

        /**
         * constructor for SmartForWidget1Thread
         */
        public SmartForWidget1Thread(String cmd, String confirmBeforeCmd, String confirmAfterCmd, Handler handler, int port, boolean isDirect, Context context) {
            this.cmd = cmd;
            this.confirmBeforeCmd = confirmBeforeCmd;
            this.handler = handler;
            this.port = port;
            this.confirmAfterCmd = confirmAfterCmd;
            this.context = context;
            this.isDirect = isDirect;
        }

        /**
         * constructor for SmartForWidget1Thread
         */
        public SmartForWidget1Thread(String cmd, String confirmBeforeCmd, String confirmAfterCmd, Handler handler, int port, boolean isDirect, Context context, String userIp) {
            this.cmd = cmd;
            this.confirmBeforeCmd = confirmBeforeCmd;
            this.handler = handler;
            this.port = port;
            this.confirmAfterCmd = confirmAfterCmd;
            this.context = context;
            this.isDirect = isDirect;
            this.userIp = userIp;
        }

        /**
         * over right the run
         */
        @Override
        public void run() {
            // Up to five attempts are made, and success sets i to 10 to leave the loop. Any
            // exception, including a socket timeout or a reply without the confirm token, counts
            // as a failed attempt.
            int i = 0;
            while (i < 5) {
                i++;
                try {
                    String hostIp = "";
                    // Host choice: direct devices always use the local network. Other devices use
                    // the relay host for attempts 1 and 2, then the device itself from attempt 3
                    // when userIp is known.
                    if (isDirect || (i > 2 && userIp != null && !"".equals(userIp))) {
                        if (!isDirect) {
                            hostIp = userIp;
                        } else {
                            hostIp = GetMobieIpUtil.getIP(context);
                        }
                        // Under the mini-direct condition a fixed local address replaces the phone
                        // IP.
                        if (isDirect && DataUtil.isMiniDirect(context)) {
                            hostIp = "192.168.145.253";
                        }
                        // Local delivery uses the lan_phone prefix and port 27431, instead of
                        // wan_phone and the constructor's port (45398 from every caller in this
                        // class).
                        cmd = cmd.replace("wan_phone", "lan_phone");
                        confirmBeforeCmd = confirmBeforeCmd.replace("wan_phone", "lan_phone");
                        port = 27431;
                    } else {
                        InetAddress x = InetAddress.getByName("relay.example");
                        hostIp = x.getHostAddress();
                    }
                    // A null or empty address falls back to resolving the relay host; the port and
                    // prefix keep whatever the earlier steps set.
                    if (hostIp == null || "".equals(hostIp)) {
                        InetAddress x = InetAddress.getByName("relay.example");
                        hostIp = x.getHostAddress();
                    }
                    DatagramSocket socket = new DatagramSocket();
                    String backMsg;
                    try {
                        // Each receive waits at most 3 s, and the finally block closes the socket
                        // on success and failure alike.
                        socket.setSoTimeout(3000);
                        backMsg = OldConnectUtil.socketConnect(cmd, hostIp, socket, port);
                    } finally {
                        socket.close();
                    }
                    // Two-step exchange: the token between confirm# and the next % in the first
                    // reply is placed between confirmBeforeCmd and confirmAfterCmd. For example, a
                    // reply containing confirm#ab%x gives the token ab.
                    if (!"".equals(confirmBeforeCmd)) {
                        String con = backMsg.split("confirm#")[1].split("%")[0];
                        String conCmd = confirmBeforeCmd + con + confirmAfterCmd;
                        DatagramSocket socket1 = new DatagramSocket();
                        try {
                            socket1.setSoTimeout(3000);
                            backMsg = OldConnectUtil.socketConnect(conCmd, hostIp, socket1, port);
                        } finally {
                            socket1.close();
                        }
                    }
                    // The final reply goes to the handler as obj with arg1 111. The handler reads
                    // only what and obj, so a reply ending in rack or lack is what updates the
                    // widget.
                    Message msg = Message.obtain();
                    msg.arg1 = 111;
                    msg.obj = backMsg;
                    handler.sendMessage(msg);
                    i = 10;
                } catch (Exception e) {
                    e.printStackTrace();
                    // After the fifth failure, a command containing brmode is reported as if it
                    // had succeeded with its own open or close. Otherwise arg1 112 is sent with a
                    // null obj, leaving the widget to the timeout.
                    if (i > 4) {
                        if (cmd.contains("brmode")) {
                            Message msg = Message.obtain();
                            msg.arg1 = 111;
                            if (cmd.contains("open")) {
                                msg.obj = "open";
                            } else {
                                msg.obj = "close";
                            }
                            handler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain();
                            msg.arg1 = 112;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * speech recognize listener
     */
    private RecognizerListener recognizerListener = new RecognizerListener() {

        // The volume, begin, end and event callbacks are empty; only onResult and onError affect
        // the service.
        @Override
        public void onVolumeChanged(int volume) {

        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Partial results arrive over several calls. Each parsed piece is appended, and the
            // text is used only once isLast is true.
            String text = JsonParser.parseIatResult(results.getResultString());
            resultStr += text;
            if (isLast) {
                if (resultStr != null) {
                    LogUtil.logMsg(WidgetService.this, "===============" + resultStr);
                    Toast.makeText(WidgetService.this, resultStr, Toast.LENGTH_LONG).show();
                    // The full recognised text must match a stored speech command name exactly.
                    SpeechModel speech = SpeechDao.getSpeechBySpeechName(WidgetService.this, resultStr);
                    // With no match the timeout is cancelled and the widget is left as it is.
                    if (speech == null) {
                        Toast.makeText(WidgetService.this, "未找到语音指令", Toast.LENGTH_LONG).show();
                        if (timeroutTimer != null) {
                            timeroutTimer.cancel();
                            timeroutTimer = null;
                        }
                    } else {
                        RemoteViews updateViews = new RemoteViews(WidgetService.this.getPackageName(), R.layout.widget_layout);
                        // The speech button stays hidden while the scene runs; doWhenTimeOut shows
                        // it again.
                        updateViews.setViewVisibility(R.id.speech_btn, View.GONE);
                        AppWidgetManager.getInstance(WidgetService.this).updateAppWidget(new ComponentName(WidgetService.this, FirstWidgetProvider.class), updateViews);
                        // sceneId is read by SceneThread, which starts right after it is set.
                        sceneId = speech.getRelationId();
                        SceneThread st = new SceneThread();
                        st.start();
                    }
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

        @Override
        public void onError(SpeechError error) {
            // Recognition errors end here; the timeout is cancelled so it does not post a second
            // message.
            Toast.makeText(WidgetService.this, error.getPlainDescription(true), Toast.LENGTH_LONG).show();
            if (timeroutTimer != null) {
                timeroutTimer.cancel();
                timeroutTimer = null;
            }
        }
    };

    /**
     * handler
     */
    private Handler handler = new Handler() {
        // Created with the no-argument constructor while the service is constructed, so it runs on
        // the main thread and serialises every reply, timeout and scene update. Each
        // updateAppWidget call replaces the widget's RemoteViews, so views not set in an update
        // show their layout defaults.
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                LogUtil.logMsg(WidgetService.this, "!!!!!!!!!!!!!!!!" + (msg.obj));
            }
            // what 12 means the 12-second timeout fired, so the loading text is hidden and the
            // main layout shown again.
            if (msg.what == 12) {
                if (timeroutTimer != null) {
                    timeroutTimer.cancel();
                    timeroutTimer = null;
                }
                Toast.makeText(WidgetService.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                RemoteViews updateViews = new RemoteViews(WidgetService.this.getPackageName(), R.layout.widget_layout);
                updateViews.setViewVisibility(R.id.loading_txt, View.GONE);
                updateViews.setViewVisibility(R.id.main_layout, View.VISIBLE);
                AppWidgetManager.getInstance(WidgetService.this).updateAppWidget(new ComponentName(WidgetService.this, FirstWidgetProvider.class), updateViews);
            }
            // what 11 comes from receiveMsg and marks success without changing any device state.
            if (msg.what == 11) {
                if (timeroutTimer != null) {
                    timeroutTimer.cancel();
                    timeroutTimer = null;
                }
                Toast.makeText(WidgetService.this, "成功", Toast.LENGTH_LONG).show();
                RemoteViews updateViews = new RemoteViews(WidgetService.this.getPackageName(), R.layout.widget_layout);
                AppWidgetManager.getInstance(WidgetService.this).updateAppWidget(new ComponentName(WidgetService.this, FirstWidgetProvider.class), updateViews);
            }
            // State updates need the device loaded by clickActive; replies that arrive without it
            // are only logged.
            if (model != null) {
                if (msg != null && msg.obj != null) {
                    // A relay reply is either what 121 from the HTTP path, with the state in obj,
                    // or a device message ending in rack whose fourth %-separated field is the
                    // state; e.g. a%b%c%open%rack gives open.
                    if (("" + msg.obj).endsWith("rack") || msg.what == 121) {
                        String state = "";
                        if (msg.what == 121) {
                            state = "" + msg.obj;
                        } else {
                            String[] back = ("" + msg.obj).split("%");
                            state = back[3];
                        }
                        // The new state is stored in the device record and mirrored to its
                        // shortcut, if one exists, before the widget shows it.
                        model.setStatus(state);
                        DeviceDao.updateDevice(WidgetService.this, model);
                        ShortCutModel scm = ShortcutDao.getShortcutByMac(WidgetService.this, model.getMac());
                        if (scm != null) {
                            scm.setIsOn(state);
                            ShortcutDao.updateShortcut(WidgetService.this, scm);
                        }
                        RemoteViews updateViews = new RemoteViews(WidgetService.this.getPackageName(), R.layout.widget_layout);
                        // Any state other than open is shown as off.
                        String sIcon = "open".equals(state) ? "open" : "close";
                        if ("open".equals(sIcon)) {
                            updateViews.setImageViewResource(R.id.device_state, R.drawable.widget_smart_plug_on);
                            updateViews.setTextViewText(R.id.device_btn, "插座ON");
                            /*smart plug view update*/
                        } else {
                            updateViews.setImageViewResource(R.id.device_state, R.drawable.widget_smart_plug_off);
                            updateViews.setTextViewText(R.id.device_btn, "插座OFF");
                            /*smart plug view update*/
                        }
                        updateViews.setViewVisibility(R.id.loading_txt, View.GONE);
                        updateViews.setViewVisibility(R.id.main_layout, View.VISIBLE);
                        if (timeroutTimer != null) {
                            timeroutTimer.cancel();
                            timeroutTimer = null;
                        }
                        AppWidgetManager.getInstance(WidgetService.this).updateAppWidget(new ComponentName(WidgetService.this, FirstWidgetProvider.class), updateViews);
                    }
                    // A light reply follows the same rules with what 131 and the lack suffix,
                    // updating lightStatus and the light icon; the shortcut is not touched.
                    if (("" + msg.obj).endsWith("lack") || msg.what == 131) {
                        String state = "";
                        if (msg.what == 131) {
                            state = "" + msg.obj;
                        } else {
                            String[] back = ("" + msg.obj).split("%");
                            state = back[3];
                        }
                        model.setLightStatus(state);
                        DeviceDao.updateDevice(WidgetService.this, model);
                        RemoteViews updateViews = new RemoteViews(WidgetService.this.getPackageName(), R.layout.widget_layout);
                        String sIcon = "open".equals(state) ? "open" : "close";
                        if ("open".equals(sIcon)) {
                            updateViews.setImageViewResource(R.id.lightstate, R.drawable.widget_light_on);
                            updateViews.setTextViewText(R.id.light_btn, "小夜灯ON");
                        } else {
                            updateViews.setImageViewResource(R.id.lightstate, R.drawable.widget_light_off);
                            updateViews.setTextViewText(R.id.light_btn, "小夜灯OFF");
                        }
                        if (timeroutTimer != null) {
                            timeroutTimer.cancel();
                            timeroutTimer = null;
                        }
                        updateViews.setViewVisibility(R.id.loading_txt, View.GONE);
                        updateViews.setViewVisibility(R.id.main_layout, View.VISIBLE);
                        AppWidgetManager.getInstance(WidgetService.this).updateAppWidget(new ComponentName(WidgetService.this, FirstWidgetProvider.class), updateViews);
                    }
                }
            }
        }
    };
    /**
     * Created in onCreate; SceneThread runs its queries through this handle on its worker thread.
     */
    private FinalDb db;

    /**
     * SceneThread
     */
    class SceneThread extends Thread {

        /**
         * Runs the steps of scene sceneId in the order findAllByWhere returns them, waiting 100 ms
         * before each. Status 1 marks a step as started and status 2 a finished delay step, and
         * each is followed by an empty message 1 that the handler only logs.
         */
        @Override
        public void run() {
            List<SceneDetailModel> detailModels = db.findAllByWhere(SceneDetailModel.class, "sceneId=" + sceneId);
            for (SceneDetailModel model : detailModels) {
                try {
                    //延迟100毫秒再发出指令
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                model.setDetailStatus(1);
                handler.sendEmptyMessage(1);
                // Type 1 is a pure delay step: it sleeps for its hours, minutes and seconds and
                // skips the sending below.
                if (model.getType() == 1) {
                    long time = getTime(model.getHour(), model.getMinute(), model.getSecond());
                    try {
                        //这里是延迟时间
                        Thread.sleep(time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    model.setDetailStatus(2);
                    handler.sendEmptyMessage(1);
                    continue;
                }
                if (model.getType() == 2) {  //发送1K指令
                    send1K(model.getMac(), model.getAction());
                }
                if (model.getType() == 3) { //发送2K指令
                    send2K(model.getMac(), model.getAction());
                }
                if (model.getType() == 6) { //空调情景
                    sendAirControl(model.getControlId(), model.getGroupString());
                }
                // Types 2, 3 and 6 have their own senders above. The types listed here replay
                // recorded key presses, and any other type sends nothing.
                int modelType = model.getType();
                if (modelType == 4 || modelType == 10 || modelType == 11
                        || modelType == 5 || modelType == 7 || modelType == 8
                        || modelType == 9 || modelType == 12 || modelType == 13) {
                    RemoteControlModel model1 = db.findById(model.getControlId(), RemoteControlModel.class);
                    sendRemoteControl(model.getControlId(), model.getRecordIdx());
                }
            }
        }

        /**
         * Converts to milliseconds; e.g. 1 h 2 min 3 s gives 3,600,000 + 120,000 + 3,000 =
         * 3,723,000.
         */
        private long getTime(int hour, int minute, int second) {
            long millSecond = 0;
            millSecond += minute * 60 * 1000;
            millSecond += hour * 60 * 60 * 1000;
            millSecond += second * 1000;
            return millSecond;
        }

        /* send 1K */
        private void send1K(String mac, int action) {
            // action 1 means close and any other value means open. The command then follows the
            // same two-step confirm exchange as clickActive, using a fixed password literal.
            String state = "open";
            if (action == 1) {
                state = "close";
            }
            String pwd = "nopassowrd";
            String cmd = "wan_phone%" + mac + "%" + pwd + "%" + state + "%request";
            String confirmBeforeCmd = "wan_phone%" + mac + "%" + pwd + "%confirm#";
            String confirmAfterCmd = "%request";
            boolean isDirect = false;
            DeviceModel model = DeviceDao.getDeviceByMac(WidgetService.this, mac);
            // Direct delivery depends on the device's stored flag, and a device missing from the
            // database is sent through the relay.
            if (model != null && model.getIsDirect() == 1) {
                isDirect = true;
            }
            SmartForWidget1Thread st = new SmartForWidget1Thread(cmd, confirmBeforeCmd, confirmAfterCmd,
                    handler, 45398, isDirect, WidgetService.this);
            st.start();
        }

        /* send 2K */
        private void send2K(String mac, int action) {
            // The phone's own mac, with dashes and in lower case, identifies the sender in the
            // message; the device is addressed by its mac at a fixed XMPP domain.
            String phonemac = NetUtil.getMacAddress(WidgetService.this).replaceAll(":", "-").toLowerCase();
            String address = mac + "@plug.example";
            String message = "wan_phone%" + phonemac + "%nopassword%open%relay";
            // action 1 closes the relay, 2 opens the light and 3 closes it, while 0 or any other
            // value opens the relay.
            if (action == 1) {
                message = "wan_phone%" + phonemac + "%nopassword%close%relay";
            } else if (action == 2) {
                message = "wan_phone%" + phonemac + "%nopassword%open%light";
            } else if (action == 3) {
                message = "wan_phone%" + phonemac + "%nopassword%close%light";
            }
            DeviceModel deviceModel = DeviceDao.getDeviceByMac(WidgetService.this, mac);
            XMPPUtil.getInstance(WidgetService.this).sendEncodeMessage(address, message, WidgetService.this,
                    handler, phonemac, deviceModel, "", minaHandler);
        }

		/* sned air control */

        private void sendAirControl(int airId, String groupString) {
            // A missing remote control is skipped without any message.
            RemoteControlModel controlModel = db.findById(airId, RemoteControlModel.class);
            if (controlModel != null) {
                String phonemac = NetUtil.getMacAddress(WidgetService.this).replaceAll(":", "-").toLowerCase();
                String address = controlModel.getMac() + "@plug.example";
                // The message carries the brand and brand type joined by &, then the stored group
                // string. No handler or device is passed to this send.
                String message = "wan_phone%" + phonemac + "%nopassword%operate#3031#emityun#" +
                        controlModel.getBrand() + "&" + controlModel.getBrandType() + "#"
                        + groupString + "%uart";
                XMPPUtil.getInstance(WidgetService.this).sendEncodeMessage(address, message, WidgetService.this,
                        null, null, null, "", minaHandler);
            }
        }

		/* send remote control */

        private void sendRemoteControl(int controlId, String recordIdx) {
            RemoteControlModel controlModel = db.findById(controlId, RemoteControlModel.class);
            if (controlModel != null) {
                DeviceModel deviceModel = DeviceDao.getDeviceByMac(WidgetService.this, controlModel.getMac());
                String phonemac = NetUtil.getMacAddress(WidgetService.this).replaceAll(":", "-").toLowerCase();
                String address = controlModel.getMac() + "@plug.example";
                // recordIdx is a comma-separated list of SceneRecordModel ids; empty entries, as
                // in 3,,5, are skipped.
                String[] idx = recordIdx.split(",");
                long time = new Date().getTime();
                for (int i = 0; i < idx.length; i++) {
                    String id = idx[i];
                    if (!id.equals("")) {
                        int d = Integer.parseInt(id);
                        SceneRecordModel recordModel = db.findById(d, SceneRecordModel.class);
                        // Replays key presses with their recorded gaps. The first record sets the
                        // reference time, and each later one waits for the difference in press
                        // times, plus another 1000 ms when that gap is under 1 s. For example,
                        // press times 1000, 1400 and 4000 give a wait of 400 + 1000 ms and then
                        // one of 2600 ms.
                        if (i == 0) {
                            time = recordModel.getPressTime();
                        } else {
                            long nextTime = recordModel.getPressTime();
                            long timex = nextTime - time;
                            try {
                                Thread.sleep(timex);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (timex < 1000) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            time = nextTime;
                        }
                        // begin and end markers set timing only and send no command; their press
                        // time still becomes the reference for the next gap.
                        if (recordModel.getButtonName().equals("begin") || recordModel.getButtonName().equals("end")) {
                            continue;
                        }
                        // Types 7, 8 and 10 send a named key using the button's English name, with
                        // a prefix chosen by type; other types look up a learned code.
                        if (controlModel.getType() == 7 ||
                                controlModel.getType() == 8 ||
                                controlModel.getType() == 10) {
                            String message = "wan_phone%" + phonemac + "%nopassword%operate#3031#emityun#xiaomi_tv_"
                                    + recordModel.getButtonEname() + "%uart";
                            if (controlModel.getType() == 8) {
                                message = "wan_phone%" + phonemac + "%nopassword%operate#3031#emityun#apple_tv_"
                                        + recordModel.getButtonEname() + "%uart";
                            } else if (controlModel.getType() == 10) {
                                message = "wan_phone%" + phonemac + "%nopassword%operate#3031#emityun#gehua_tv_"
                                        + recordModel.getButtonEname() + "%uart";
                            }
                            XMPPUtil.getInstance(WidgetService.this).sendEncodeMessage(
                                    address, message, WidgetService.this, handler, phonemac, deviceModel, "", minaHandler);
                        } else {
                            // The code is looked up by button id first, then by button name with
                            // single quotes doubled for the SQL literal. A button with no code is
                            // skipped, and only the first match is sent, on the control's port.
                            List<RemoteControlCodeModel> codeModels = db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=" + controlId + " and buttonId=" + recordModel.getButtonId());
                            if (codeModels == null || codeModels.size() == 0) {
                                codeModels = db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=" + controlId + " and buttonName='" + recordModel.getButtonName().replace("'", "''") + "'");
                            }
                            if (codeModels == null || codeModels.size() == 0) {
                                continue;
                            }
                            RemoteControlCodeModel codeModel = codeModels.get(0);
                            int port = controlModel.getPort();
                            String message = "wan_phone%" + phonemac + "%nopassword%operate#" + port + "#emit#" + controlModel.getDname() + "#" + codeModel.getCodeNo() + "%uart";
                            XMPPUtil.getInstance(WidgetService.this).sendEncodeMessage(address, message, WidgetService.this,
                                    handler, phonemac, deviceModel, "", minaHandler);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the base broadcast registered in onCreate and forwards message bodies ending in
     * rack or lack to the handler, the same filter as the EventBus path.
     */
    private class BaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("msgBody") != null) {
                String msg = intent.getStringExtra("msgBody");
                if (msg.endsWith("rack") || msg.endsWith("lack")) {
                    Message message = Message.obtain();
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        }
    }

    // Timer for time out
    private Timer timeroutTimer;
    /**
     * Shared state: mac, type, state and the credentials are written by clickActive, on both the
     * main thread and its worker thread, and are read by the handler. resultStr collects speech
     * text, and sceneId selects the scene to run.
     */
    private String resultStr, sceneId, mac, type, state, username, userpwd;
    /**
     * Device of the last toggle request; the handler applies reply states only while it is
     * non-null.
     */
    private DeviceModel model;
    private SpeechUtility su;
    /**
     * Recognizer created in onCreate, recreated in onStartCommand if null, and destroyed in
     * onDestroy.
     */
    private SpeechRecognizer mIat;
    /**
     * Idle ticks since the last start request; reaching 60 stops the service.
     */
    private int notDoTime;
    /**
     * Created in onCreate with this service as its listener, and passed to each XMPP send in
     * SceneThread.
     */
    private MinaHandler minaHandler;        // mina handler
}
