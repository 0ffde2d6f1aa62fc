/*
 * Shows one smart socket's detail screen. It reads the launch extras and the stored device,
 * inflates a layout chosen by the model's version number, and sends switch, wireless, night-light,
 * protection and reboot commands. Commands go through Smart1Thread, Smart2Thread or XMPPUtil,
 * depending on DataUtil.checkMac, network reachability and direct mode. Replies arrive through
 * doReceive, XmppConnectionEvent or receiveMsg; doReceviMsg turns them into Message codes, and
 * handleMessage applies those to the views, the device and shortcut tables, and a set of readiness
 * flags. onResume clears those flags and asks again with checkData and checkDevcieVerison. Several
 * timers run alongside: a 3 s status poll, a 5 s status-text refresh, a 12 s toggle timeout and a
 * DelayCount countdown for a pending delayed switch.
 */
package com.brilavel.smartknorns.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.AutoTextView;
import com.brilavel.smartknorns.commonutil.BitmapUtil;
import com.brilavel.smartknorns.commonutil.CountDownTimerUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.DateUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.PhoneInfoUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1GetInfoThread;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2GetInfoUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.AutoBlackoutDao;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.AutoBlackoutModel;
import com.brilavel.smartknorns.database.model.DeviceInfoModel;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.database.model.TimerModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.service.ProtectService;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * The activity is its own Handler.Callback, so every reply, timer tick and timeout ends up in
 * handleMessage on the thread that created the handler in onCreate.
 */
public class DeviceDetailActivity extends SuperBaseActivity implements View.OnClickListener,Handler.Callback,MinaListener,MinaResponseTimeOutListener,View.OnLongClickListener{
    /**
     * mac identifies the device and is compared with field 1 of every '%'-separated reply. pwd
     * stays empty until onResume loads it from the stored model, and it is embedded in every
     * command string.
     */
    private String mac = "",pwd = "",username,userpwd,relayType;
    /**
     * isOpen mirrors the relay state drawn on device_btn and decides whether a tap sends "open" or
     * "close"; isBrOpen plays the same role for the wireless button. isDirect is set from
     * DataUtil.isDirect in initData.
     */
    private boolean isDirect = false,isOpen = false,isBrOpen = false;
    private DeviceModel model;
    private ImageButton device_btn,scene_control_menu;
    private TextView device_qrcode,device_yk,timelistBtn,device_wifi,device_slight,scene_control_menu_info,scene_control_menu_edit,device_auto,device_electricty,hongmi_header_title,ddinfo_restart,delayBtn,device_share,device_open_loading;
    private String usbState;
    private Handler handler;
    private String deviceTime = "";
    private String hardV = "",softV = "";
    private LinearLayout smart_bg;
    private AutoTextView state_info;
    private TextView state_info_one;
    private TimerModel tm;
    /**
     * timeList holds the timer entries of the last info reply, with the "#1024#" and "#1025#"
     * entries filtered out in case 113. Because it is static, it is shared by every instance and
     * outlives the screen.
     */
    public static String [] timeList = {};
    public static int timeLength = 0;
    private SuperProgressDialog myDialog;
    private SoundPool sp;
    private int music;
    /**
     * Flipped on each 5 s refresh while both a timer and an active delay exist, so state_info
     * alternates between the two texts.
     */
    private boolean isTimerShow = true;
    private boolean hasMusic = true;
    private PopupWindow pop;
    private View restart_line;
    /**
     * Rebuilt on every DelayCount tick and shown by the 5 s refresh. onStop clears it and
     * DelayCount.onFinish sets it to null.
     */
    private String delayText = "";
    /**
     * delay is the raw delay field of the info reply. When it is active (non-empty and not
     * "allen_close"), it has the form "<time>----<state>" and is split into delayTime and
     * delayState. dataTime comes from the earliest timer.
     */
    private String delay,delayTime = "",dataTime = "",delayState;
    /**
     * Static, so it always points at the protect button of whichever instance ran initView last.
     */
    public static TextView device_protect;
    /**
     * Remaining countdown in milliseconds, updated on every DelayCount tick and passed to
     * DelaySettingActivity.
     */
    private long delayLongTime = 0;
    /**
     * mTimer and mTimerTask drive the 5 s refresh. doTimerAndDelayAnimations replaces both after
     * every info reply.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * isOpenfireOk is cleared on each toggle tap and set when a wan_device or lan_device relay ack
     * arrives. isActivityOpen is true from initData/onStart until onStop and gates both
     * handleMessage and doReceviMsg.
     */
    private boolean isOpenfireOk,isActivityOpen;
    /**
     * lightTimerInfo keeps the "#1024#" timer entry for the night-light screen. fastInfo holds the
     * clock check from getFastTimeInfo: "ok" or a warning text.
     */
    private String lightTimerInfo,fastInfo = "";
	/**
	 * Last light state reported by a "lack" reply; a long press sends the opposite command.
	 */
	private boolean light_state_isOpen;
	private DelayCount dc;
	/**
	 * Set only by a tap on the wireless button, so only the brmode reply that follows it shows the
	 * explanatory dialog in case 211.
	 */
	private boolean isBrClick = false;
	private String showMiniDelay;
	/**
	 * Readiness flags. onResume sets all four to false, and each is set again when its reply
	 * arrives. Buttons that need the data check their flag and call checkData or
	 * checkDevcieVerison again while it is unset.
	 */
	private boolean isGetInfoOk,isGetBrOk,isGetLightOk,isGetVersionOk;
	private String miniDelayStr;
	private MinaHandler minaHandler;
	
	private String isDirectBr;
	private TimerTask checkStatusTask;
	/**
	 * Created with the instance and cancelled in onDestroy. A cancelled java.util.Timer accepts no
	 * new tasks, so the poll runs once per activity instance.
	 */
	private final Timer checkStatusTimer = new Timer();
	/**
	 * The relay command ("open" or "close") last requested by device_btn.
	 */
	private String state = "";
	/**
	 * Carries the 12 s toggle timeout. It is set to null whenever it is cancelled, because a
	 * cancelled Timer throws on schedule and the next tap must create a fresh one.
	 */
	private Timer timeroutTimer;
	/**
	 * Stored auto-blackout record for this mac, or null when none exists. device_auto uses it to
	 * choose between the setup screen and the detail screen.
	 */
	private AutoBlackoutModel abm;
	/**
	 * phoneMac is this phone's MAC in lower case with dashes, e.g. "AA:BB" becomes "aa-bb".
	 * Smart2Thread commands put it in field 1 in place of the device MAC.
	 */
	private String isAutoBlackOut,phoneMac;
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The handler and initData run before super.onCreate and setContentView. initData needs
		// only the intent, and the poll task below posts to handler, so handler must exist first.
		isOpenfireOk = false;
		handler = new Handler(this);
		minaHandler = new MinaHandler(this, this);
        initData();
        //每3秒检测一次设备状态
        checkStatusTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 0x143;
				handler.sendMessage(message);
			}
		};
		// First run after 3000 ms, then every 3000 ms on the Timer's own thread. Only the 0x143
		// message brings the status query onto the handler's thread.
		this.checkStatusTimer.schedule(checkStatusTask, 3000, 3000);
		
		
        super.onCreate(savedInstanceState);
        phoneMac = NetUtil.getMacAddress(this);
        // Colons become dashes and letters are lower-cased, so the value matches the format used
        // in Smart2Thread commands.
        phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
        setContentView(R.layout.device_detail);
        initCommonHeader();
        
		// These header buttons are assumed to be set up by initCommonHeader; the right one opens
		// the popup menu and the left one closes the screen.
		commonheaderrightbtn.setBackgroundResource(R.drawable.device_detail_more);
        commonheaderrightbtn.setOnClickListener(this);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(this);
        
		// Up to 10 simultaneous streams on the music channel. The switch sound is loaded once here
		// and played on each toggle tap when hasMusic is true.
		sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		music = sp.load(this, R.raw.switch_sound, 1);
        // The order matters. initView assigns the views, initUI paints them, initPop attaches
        // listeners to those same views, and initPopViewLine hides popup items that exist only
        // after initPop.
        initView();
        initUI();
        // Looked up again here; it is the anchor that showAsDropDown positions the popup against.
        scene_control_menu = (ImageButton) findViewById(R.id.scene_control_menu);
        initPop();
        initPopViewLine();

	}

	/**
	 * Direct devices hide restart, share and auto whatever their version. Otherwise version 1
	 * hides all three plus the divider, 2 and 5 show them all, and 3 and 4 show only share. Any
	 * other version keeps what initPop set: share and auto visible.
	 */
	private void initPopViewLine() {
		if(DataUtil.isDirect(this,model.getMac())){
			ddinfo_restart.setVisibility(View.GONE);
			device_share.setVisibility(View.GONE);
			device_auto.setVisibility(View.GONE);
		}else{
			if(model.getVersion()==1){
				ddinfo_restart.setVisibility(View.GONE);
				restart_line.setVisibility(View.GONE);
				device_share.setVisibility(View.GONE);
				device_auto.setVisibility(View.GONE);
			}
			else if(model.getVersion()==2||model.getVersion()==5){
				ddinfo_restart.setVisibility(View.VISIBLE);
				restart_line.setVisibility(View.VISIBLE);
				device_share.setVisibility(View.VISIBLE);
				device_auto.setVisibility(View.VISIBLE);
			}
			else if(model.getVersion()==3||model.getVersion()==4){
				ddinfo_restart.setVisibility(View.GONE);
				restart_line.setVisibility(View.GONE);
				device_share.setVisibility(View.VISIBLE);
				device_auto.setVisibility(View.GONE);
			}
		}
		
	}
	 /**
	  * Builds the drop-down menu and also wires the main-screen buttons to this activity. Because
	  * of that, it must run after initView has assigned those fields. device_slight gets both a
	  * click and a long-click listener.
	  */
	 private void initPop() {
	    	View view = getLayoutInflater().inflate(
	    			R.layout.scene_control_menu, null);
	    	device_qrcode = (TextView)view.findViewById(R.id.device_qrcode);
	    	
	    	scene_control_menu_edit = (TextView)view
					.findViewById(R.id.scene_control_menu_edit);
	    	// The edit entry is labelled with ddinfo_menu_update and opens the rename screen; the
	    	// update entry is labelled with ddinfo_name_title and opens the info screen.
	    	scene_control_menu_edit.setText(getResources().getString(R.string.ddinfo_menu_update));
	    	scene_control_menu_edit.setClickable(true);
	    	scene_control_menu_edit.setFocusable(true);
	    	
	    	scene_control_menu_info = (TextView) view
					.findViewById(R.id.scene_control_menu_update);
	    	scene_control_menu_info.setText(getResources().getString(R.string.ddinfo_name_title));
	    	scene_control_menu_info.setClickable(true);
	    	scene_control_menu_info.setFocusable(true);
	    	
	    	restart_line = view.findViewById(R.id.restart_line);
	    	ddinfo_restart = (TextView)view.findViewById(R.id.device_restart);
	    	ddinfo_restart.setText(getResources().getString(R.string.ddinfo_restart));
	    	ddinfo_restart.setClickable(true);
	    	ddinfo_restart.setFocusable(true);
	    	
	    	device_share = (TextView)view.findViewById(R.id.device_share);
	    	device_share.setClickable(true);
	    	device_share.setFocusable(true);
	    	device_share.setVisibility(View.VISIBLE);
	    	
	    	device_auto = (TextView)view.findViewById(R.id.device_auto);
	    	device_auto.setClickable(true);
	    	device_auto.setFocusable(true);
	    	device_auto.setVisibility(View.VISIBLE);
	    	
	    	// Bounds must be set before setCompoundDrawables, or the icon has no size and is not
	    	// drawn.
	    	Drawable br_icon = getResources().getDrawable(
				R.drawable.ddinfo_ico);
				br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
						.getMinimumHeight());
				scene_control_menu_info
						.setCompoundDrawables(br_icon,
								null, null, null);
				
			br_icon = getResources().getDrawable(
					R.drawable.scene_control_menu_update_icon);
					br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
							.getMinimumHeight());
					scene_control_menu_edit
							.setCompoundDrawables(br_icon,
									null, null, null);
	    	
			pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// A background drawable together with setOutsideTouchable lets a touch outside the
			// popup dismiss it.
			pop.setBackgroundDrawable(new BitmapDrawable());
			pop.setOutsideTouchable(true);
			pop.setFocusable(true);
			
			scene_control_menu_edit.setOnClickListener(this);
			scene_control_menu_info.setOnClickListener(this);
			ddinfo_restart.setOnClickListener(this);
			device_share.setOnClickListener(this);
			device_auto.setOnClickListener(this);
			
			device_btn.setOnClickListener(this);
			timelistBtn.setOnClickListener(this);
			delayBtn.setOnClickListener(this);
			device_wifi.setOnClickListener(this);
			device_yk.setOnClickListener(this);
			device_protect.setOnClickListener(this);
			device_slight.setOnClickListener(this);
			device_slight.setOnLongClickListener(this);
			device_electricty.setOnClickListener(this);
			
			// Placeholder "getting info" text until case 100 or case 113 replaces it.
			state_info_one.setText(getResources().getString(R.string.ddinfo_get));
	 }
	/**
	 * Paints isOpen, isBrOpen and the protection state from the current field values.
	 * handleMessage case 112 calls it again to restore the button after a rack.
	 */
	private void initUI() {
        if(isOpen){
        	device_btn.setBackgroundResource(R.drawable.device_on_btn);
        }else{
        	device_btn.setBackgroundResource(R.drawable.device_off_btn);
        }
        
        Resources res = getResources();
        Drawable br_icon;
        if(isBrOpen){
			br_icon = res.getDrawable(R.drawable.device_wifi_pressed);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
					.getMinimumHeight());
			device_wifi
					.setCompoundDrawables(null, br_icon, null, null);
        }else{
			br_icon = res.getDrawable(R.drawable.device_wifi);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
					.getMinimumHeight());
			device_wifi
					.setCompoundDrawables(null, br_icon, null, null);
        }
        
        // The icon is pressed only when ProtectService reports it is protecting and its dev_mac is
        // this device. Protection running for another socket shows the plain icon.
        if(!(ProtectService.isProtect&&mac.equals(ProtectService.dev_mac))){
    			br_icon = res.getDrawable(R.drawable.device_protect);
    			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
    					.getMinimumHeight());
    			device_protect
    					.setCompoundDrawables(null, br_icon, null, null);
         }else{
    			br_icon = res.getDrawable(R.drawable.device_protect_pressed);
    			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
    					.getMinimumHeight());
    			device_protect
    					.setCompoundDrawables(null, br_icon, null, null);
         }

		// Relay types use the socket images and USB types use the USB images. Any other relayType,
		// including null, keeps the images chosen at the top of the method.
		if ("relay1".equals(relayType) || "relay2".equals(relayType) || "relay3".equals(relayType)) {
			if (isOpen) {
				device_btn.setBackgroundResource(R.drawable.device_on_btn);
			} else {
				device_btn.setBackgroundResource(R.drawable.device_off_btn);
			}
		} else if ("usb1".equals(relayType) ||  "usb2".equals(relayType)) {
			if (isOpen) {
				device_btn.setBackgroundResource(R.drawable.device_usb_on);
			} else {
				device_btn.setBackgroundResource(R.drawable.device_usb_off);
			}
		}
	}
    
    /**
     * abm is loaded for every version, but the icon is changed only for version 20. There, "y"
     * gives the pressed icon; any other value, or no record, gives the plain icon, and a missing
     * record also sets isAutoBlackOut to "n".
     */
    private void initAutoBlackout(){
    	abm = AutoBlackoutDao.getAutoBalckoutByMac(this, mac);
    	if(model.getVersion() == 20){
    		Resources res = getResources();
    		if(abm != null){
    			isAutoBlackOut = abm.getIsAuto();
    			if(isAutoBlackOut!=null && isAutoBlackOut.equals("y")){
    				Drawable br_icon = res.getDrawable(R.drawable.device_protect_pressed);
    	        	br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
    					.getMinimumHeight());
    	        	device_protect
    					.setCompoundDrawables(null, br_icon, null, null);
    			}else{
    				Drawable br_icon = res.getDrawable(R.drawable.device_protect);
    	        	br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
    					.getMinimumHeight());
    	        	device_protect
    					.setCompoundDrawables(null, br_icon, null, null);
    			}
    		}else{
    			isAutoBlackOut = "n";
    			Drawable br_icon = res.getDrawable(R.drawable.device_protect);
	        	br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
					.getMinimumHeight());
	        	device_protect
					.setCompoundDrawables(null, br_icon, null, null);
    		}
    	}
    }
    
	private void initData() {
		Bundle bundle = new Bundle();
		bundle = this.getIntent().getExtras();
		// The launch intent must carry a "mac" extra, and a stored device must exist for it,
		// because model is dereferenced right after.
		mac = bundle.getString("mac");
		relayType = bundle.getString("relayType");
		String openFlag = bundle.getString("isOpen");
		if(openFlag != null && !"".equals(openFlag)){
			// Uses contains rather than equals: "open" gives true and "closed" gives false.
			isOpen = openFlag.contains("open");
		}else{
			isOpen = bundle.getBoolean("status");
		}
		
		LogUtil.logMsg(this, "===========DeviceDetail ===isOpen==="+isOpen);
		// isDirect ends up true if DataUtil.isDirect holds for either the extra's mac or the
		// stored model's mac.
		isDirect = DataUtil.isDirect(this, mac);
		model = DeviceDao.getDeviceByMac(this, mac);
		if(DataUtil.isDirect(this,model.getMac())){
			isDirect = true;
		}
		// Set here as well as in onStart, so messages posted during creation are not dropped by
		// handleMessage.
		isActivityOpen = true;
	}

	private void initView() {
        initBg();
		FrameLayout root = (FrameLayout)findViewById(R.id.root);
		// Versions 1, 2 and 5 share the k1k2 layout, 3 and 7 use the white mini layout, and 4 uses
		// the black one. Any other version inflates nothing into root.
		if(model.getVersion()==1){
			getLayoutInflater().inflate(R.layout.device_detail_k1k2, root, true);
		}
		else if(model.getVersion()==2||model.getVersion()==5){
			getLayoutInflater().inflate(R.layout.device_detail_k1k2, root, true);
		}
		else if(model.getVersion()==3||model.getVersion()==7){
			getLayoutInflater().inflate(R.layout.device_detail_mini_white, root, true);
		}
		else if(model.getVersion()==4){
			getLayoutInflater().inflate(R.layout.device_detail_mini_black, root, true);
		}
        smart_bg = (LinearLayout)root.findViewById(R.id.smart_bg);
		scene_control_menu = (ImageButton) findViewById(R.id.scene_control_menu);
		device_btn = (ImageButton) findViewById(R.id.device_btn);
		timelistBtn = (TextView) root.findViewById(R.id.timelistBtn);
		delayBtn = (TextView) root.findViewById(R.id.delayBtn);
		state_info = (AutoTextView) findViewById(R.id.state_info);
		state_info_one = (TextView) findViewById(R.id.state_info_one);
		device_electricty = (TextView) root.findViewById(R.id.device_electricty);
		device_wifi = (TextView) root.findViewById(R.id.device_wifi);
		device_protect = (TextView) root.findViewById(R.id.device_protect);
		device_yk = (TextView) root.findViewById(R.id.device_yk);
		device_slight = (TextView) root.findViewById(R.id.device_slight);
		device_open_loading = (TextView) findViewById(R.id.device_open_loading);
		
        // This local sp is the SharedPreferences object and shadows the SoundPool field of the
        // same name.
        SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        hasMusic = sp.getBoolean("hasMusic", true);
        
        // Only versions 1, 2 and 5 get a background here. Version 1 hides the night-light and
        // electricity buttons; 2 and 5 show them.
        if(model.getVersion()==1){
        	smart_bg.setBackgroundResource(R.drawable.device_detail_smart1_bg);
        	device_slight.setVisibility(View.GONE);
    		device_electricty.setVisibility(View.GONE);
        }
        else if(model.getVersion()==2||model.getVersion()==5){
        	smart_bg.setBackgroundResource(R.drawable.device_gride_bg);
        	device_slight.setVisibility(View.VISIBLE);
    		device_electricty.setVisibility(View.VISIBLE);
        }
		
	}
  
	 protected void initBg() {
		LinearLayout titleinfoBg = (LinearLayout) findViewById(R.id.device_titleinfo_bg);
		Bitmap bitmap ;
    	if(Build.VERSION.SDK_INT > 11){	
    		 bitmap = BitmapUtil.makeBitMap(this.getResources(), R.drawable.device_titleinfo_bg);
    	}else{
    		 // On API level 11 and below, the low-resolution bitmap is wrapped in a BitmapDrawable
    		 // and set as the title-info background.
    		 bitmap = BitmapUtil.makeBitMap(this.getResources(),R.drawable.device_titleinfo_bg_low);
			 BitmapDrawable bd = new BitmapDrawable(this.getResources(), bitmap);
			 titleinfoBg.setBackgroundDrawable(bd);
    	}	
     }

	@Override
	public void onClick(View v) {
		// Every tap is routed here by view id. The catch only prints the stack trace, so an
		// exception inside any case leaves the screen unchanged.
		try {
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			
			switch (v.getId()) {
			case R.id.commonheaderrightbtn: {
				if(pop.isShowing()){
					pop.dismiss();
				}else{
					DisplayMetrics dm = new DisplayMetrics();   
					this.getWindowManager().getDefaultDisplay().getMetrics(dm);
					// The cast binds before the division. For example, with widthPixels 1080 and a
					// submenu width of 300 px, the x offset is 1080 - 150 = 930.
					int screenWidth = dm.widthPixels -(int)this.getResources().getDimension(R.dimen.scene_control_submenu_width)/2;
					pop.showAsDropDown(
							scene_control_menu,screenWidth,(int)this.getResources().getDimension(R.dimen.scene_control_submenu_y));
				}
				break;
			}
			case R.id.commonheaderleftbtn:
				finish();
				
				break;
			case R.id.scene_control_menu_edit: {
				// The rename screen waits for the info reply. Until then, checkData is re-sent and
				// the user is told to wait.
				if(!isGetInfoOk){
					checkData();
					AlertUtil.nomalAlert(
							getResources().getString(R.string.title_alert),
							getResources().getString(R.string.ddinfo_get_wait),
							this);
					return;
				}
				if(pop.isShowing()){
					pop.dismiss();
				}
				Bundle bundle1 = new Bundle();
				bundle1.putString("name", model.getName());
				bundle1.putString("title", mac);
				bundle1.putString("type", "deviceInfo");
				Intent intent1 = new Intent();
				intent1.setClass(DeviceDetailActivity.this,
						UpdateTitleActivity.class);
				intent1.putExtras(bundle1);
				startActivity(intent1);
				break;
			}
			case R.id.scene_control_menu_update: {
				if(!isGetInfoOk){
					AlertUtil.nomalAlert(
							getResources().getString(R.string.title_alert),
							getResources().getString(R.string.ddinfo_get_wait),
							this);
					return;
				}
				if(pop.isShowing()){
					pop.dismiss();
				}
				
				// This screen also needs hardV and softV, so the version request is re-sent until
				// a version_ack or case 113 sets isGetVersionOk.
				if(!isGetVersionOk){
					checkDevcieVerison();
					AlertUtil.nomalAlert(
							getResources().getString(R.string.title_alert),
							getResources().getString(R.string.ddinfo_get_wait),
							this);
					return;
				}

				Bundle bundle1 = new Bundle();
				bundle1.putString("hardV",hardV);
				bundle1.putString("softV",softV);
				bundle1.putString("mac", mac);
				bundle1.putString("pwd", pwd);
				bundle1.putString("ddinfo_name", model.getName());
				bundle1.putBoolean("isDirect", isDirect);
				Intent intent1 = new Intent();
				intent1.setClass(DeviceDetailActivity.this,
						DeviceDetailInfoActivity.class);
				intent1.putExtras(bundle1);
				startActivity(intent1);
				if (myDialog != null) {
					myDialog.dismiss();
				}
				break;
			}
			case R.id.device_btn: {
				// Cleared so that only a relay ack that arrives after this tap sets it again.
				isOpenfireOk = false;
				if(hasMusic){
					sp.play(music, 1, 1, 0, 0, 1);
				}
				// The button stays disabled with the loading text shown until a relay reply (what
				// 1221 or arg1 111) or the 12 s timeout re-enables it.
				device_open_loading.setVisibility(View.VISIBLE);
				device_btn.setClickable(false);
				if(isOpen){
					state = "close";
					
				}else{
					state = "open";
				}
				
				
				// Three transports. checkMac value 1 uses Smart1Thread with a confirm prefix and
				// suffix; an online, non-direct device goes through Smart2Thread; anything else is
				// sent locally by Smart1Thread to the stored IP.
				if(DataUtil.checkMac(mac)==1){
					
					String cmd = "wan_phone%"+mac + "%" + pwd+"%"+state+"%request";
					String confirmBeforeCmd = "wan_phone%"+mac + "%" + pwd+"%confirm#";
					String confirmAfterCmd = "%request";
					Smart1Thread st = new Smart1Thread(cmd,confirmBeforeCmd,confirmAfterCmd,handler, 45398, isDirect,this);
					st.start();
					
					
				}else{
				if (NetUtil.isNetConnect()&&!isDirect) {
					
					// On this path field 1 carries the phone's MAC, not the socket's; the device's
					// mac travels in the user JID instead.
					String cmd = "wan_phone%"+phoneMac + "%" + pwd+"%"+state+"%relay";	
					String userJID = mac+"@iot-service.example";
					Smart2Thread st2 = new Smart2Thread(cmd, userJID, this, phoneMac, handler,model,"",minaHandler);
					st2.start();
					
				}else{
					String cmd = "wan_phone%"+mac + "%" + pwd+"%"+state+"%relay";
					String confirmBeforeCmd = "";
					String confirmAfterCmd = "";
					new Smart1Thread(cmd,confirmBeforeCmd,confirmAfterCmd,handler,45398,isDirect,this,model.getIp()).start();
				
				}
				}
				// If no reply cancels this within 12 s, what 12 re-enables the button and shows a
				// timeout toast.
				TimerTask timerTast = new TimerTask() {
					
					@Override
					public void run() {
						Message msg = handler.obtainMessage();
						msg.what = 12;
						handler.sendMessage(msg);
					}
				};
				// Reused while it exists, and recreated after a cancel has set it to null.
				if(timeroutTimer == null){
					timeroutTimer = new Timer();
				}
				timeroutTimer.schedule(timerTast,12 * 1000);
				break;
			}
			case R.id.device_electricty: {
				Bundle bundle1 = new Bundle();
				bundle1.putString("pwd", pwd);
				bundle1.putString("mac", mac);
				bundle1.putBoolean("isDirect", isDirect);
				Intent intent1 = new Intent();
				intent1.setClass(DeviceDetailActivity.this,
						ElectricityChartActivity.class);
				intent1.putExtras(bundle1);
				startActivity(intent1);
				break;
			}
			case R.id.device_wifi: {
				// The wireless toggle needs the current wireless state from a brmode reply. Until
				// isGetBrOk is set, it re-requests and shows a wait alert.
				if(!isGetBrOk){
					checkData();
					AlertUtil.nomalAlert(
							getResources().getString(R.string.title_alert),
							getResources().getString(R.string.ddinfo_get_wait),
							this);
					return;
				}
				
				// Direct connections refuse the wireless toggle with an explanatory alert.
				if(isDirect){
					AlertUtil.nomalAlert(
							getResources().getString(R.string.title_alert),
							getResources().getString(R.string.ddinfo_direct_unuse),
							this);
					return;
				}
				// Marks this as a user-started change, so the following 211 reply shows the longer
				// explanation dialog.
				isBrClick = true;
				String brState;
				if(isBrOpen){
					brState = "close";
					
				}else{
					brState = "open";
				}
				
				if(DataUtil.checkMac(mac)==1){
					// For checkMac value 1 the wait dialog is shown before sending: 22 s when
					// closing and 25 s when opening.
					String dialogInfo = getResources().getString(R.string.wifiuping);
					if("close".equals(brState)){
						dialogInfo = dialogInfo + getResources().getString(R.string.timerlist_close_text);
						dialogInfo = dialogInfo + "，" + getResources().getString(R.string.wifiwait_close);
						ShowDialogUtil.showSuperProgressDiaglog(this,
							getResources().getString(R.string.title_alert),
							dialogInfo, 22000,
							new SuperProgressDialog.OnTimeOutListener() {
								
								@Override
								public void onTimeOut(SuperProgressDialog dialog) {
								}
							});
					}else{
						dialogInfo = dialogInfo + getResources().getString(R.string.timerlist_open_text);
						dialogInfo = dialogInfo + "，" + getResources().getString(R.string.wifiwait);
						ShowDialogUtil.showSuperProgressDiaglog(this,
								getResources().getString(R.string.title_alert),
								dialogInfo, 25000,
								new SuperProgressDialog.OnTimeOutListener() {
									
									@Override
									public void onTimeOut(SuperProgressDialog dialog) {
									}
								});
					}
					
					String cmd = "wan_phone%"+mac + "%" + pwd+"%"+brState+"%brmode";
					String confirmBeforeCmd = "wan_phone%"+mac + "%" + pwd+"%confirm#";
					String confirmAfterCmd = "%brmode";
					new Smart1Thread(cmd,confirmBeforeCmd,confirmAfterCmd,handler, 45398,isDirect,this).start();
				
				}else{
					// Other devices get a 12 s loading dialog kept in myDialog. The 211 and 111
					// replies dismiss it; otherwise it times out with a toast.
					myDialog = ShowDialogUtil.showSuperProgressDiaglog(
							this,
							getResources()
									.getString(R.string.title_alert),
							"loading", 12000,
							new SuperProgressDialog.OnTimeOutListener() {

								@Override
								public void onTimeOut(
										SuperProgressDialog dialog) {
									Toast
									.makeText(
											DeviceDetailActivity.this,
											""
													+ getResources()
															.getString(
																	R.string.timeout),
											Toast.LENGTH_LONG).show();

								}
							});
				
					
				
				if (NetUtil.isNetConnect()&&!isDirect) {
					
					String cmd = "wan_phone%"+phoneMac + "%" + pwd+"%"+brState+"%brmode";
					String userJID = mac+"@iot-service.example";
					new Smart2Thread(cmd, userJID, this, phoneMac, handler,model,"",minaHandler).start();
				
					
				}else{
					
					
					String cmd = "wan_phone%"+mac + "%" + pwd+"%"+brState+"%brmode";
					String confirmBeforeCmd = "";
					String confirmAfterCmd = "";
					new Smart1Thread(cmd,confirmBeforeCmd,confirmAfterCmd,handler,45398,isDirect,this,model.getIp()).start();
				}
					
				}
				break;
			}
			case R.id.device_protect: {
				// The first tap on a version 3 or 4 socket opens the charging-protection guide
				// instead. Storing "yes" means the guide is shown only once per install.
				String protectFlag = LocalInfoUtil.getValueFromSP(this, "initInfo", "protectFlag");
				if((!protectFlag.equals("yes"))&&(model.getVersion()==3||model.getVersion()==4)){
					Intent pIntent = new Intent(this, ProtectChargeGuildActivity.class);
					if(model.getVersion()==4){
						pIntent.putExtra("devicetype", "blank");
					}
					else if(model.getVersion()==3){
						pIntent.putExtra("devicetype", "white");
					}
					else if(model.getVersion()==2){
						pIntent.putExtra("devicetype", "k2");
					}
					else{
						pIntent.putExtra("devicetype", "k1");
					}
					startActivity(pIntent);
					LocalInfoUtil.saveValue(this, "initInfo", "protectFlag", "yes");
					break;
				}
				final Resources res = getResources();
				
				// ProtectService.isProtect and dev_mac are shared static state. Protection already
				// on for another socket asks before moving it here, protection on for this socket
				// is switched off, and no protection starts it here.
				if (ProtectService.isProtect) {
					if(!mac.equals(ProtectService.dev_mac)){
						DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//关闭之前的服务
								Drawable br_icon = res.getDrawable(
										R.drawable.device_protect);
								// The service is stopped, then restarted with this device's mac,
								// direct flag, password and IP. isFirst is set to true before each
								// start.
								ProtectService.isProtect = false;//停止之前的定时器
								stopService(new Intent(DeviceDetailActivity.this, ProtectService.class));
								//重开新的服务
								br_icon = res.getDrawable(
										R.drawable.device_protect);
							    br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
										.getMinimumHeight());
								device_protect
										.setCompoundDrawables(null, br_icon, null, null);
								
								ProtectService.isProtect = true;
								ProtectService.isFirst = true;
								Intent intent_protect = new Intent(DeviceDetailActivity.this, ProtectService.class);
								intent_protect.putExtra("mac", mac);
								intent_protect.putExtra("direct", isDirect);
								intent_protect.putExtra("pwd", pwd);
								intent_protect.putExtra("userIp", model.getIp());
								startService(intent_protect);
									
							    br_icon = res.getDrawable(
										R.drawable.device_protect_pressed);
							    br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
										.getMinimumHeight());
								device_protect
										.setCompoundDrawables(null, br_icon, null, null);
								return ;
							}
						};
						AlertUtil.showDialog(this,
								getResources().getString(R.string.iscontinue), "该手机已在其他设备中开启充电保护，如果在该设备上开启将导致原先的设备充电保护无效，是否继续？", save);
						return;
					}
					if(DataUtil.checkMac(mac)==1){
						// Switching protection off sends a "#1025#" timer command marked unset,
						// using the same transport choice as the rest of the screen, and then
						// stops the service.
						String cmd = "wan_phone%"+mac+"%"+pwd+"%alarm#1025#y#1#n#2015-1-1-10:10:00#y#0#unset%timer";
						int port = 45398;
						String beforeCmd = "wan_phone%"+mac+"%" + pwd+"%confirm#";
						String afterCmd = "%timer";
						new Smart1Thread(cmd,beforeCmd,afterCmd,handler,port,isDirect,this).start();
					}else{
						
						String userJID = mac+"@iot-service.example";
						String phoneMac = NetUtil.getMacAddress(this);
						phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
						String cmd = "wan_phone%" + phoneMac + "%" + pwd+"%"+"alarm#1025#y#1#n#2015-1-1-10:10:10#y#0#unset#relay"+"%timer";
						new Smart2Thread(cmd, userJID, this, phoneMac, handler,model,"",minaHandler).start();
					}
					
					Drawable br_icon = res.getDrawable(
							R.drawable.device_protect);
					ProtectService.isProtect = false;//停止之前的定时器
					stopService(new Intent(DeviceDetailActivity.this, ProtectService.class));
					
					br_icon = res.getDrawable(
							R.drawable.device_protect);
				    br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
							.getMinimumHeight());
					device_protect
							.setCompoundDrawables(null, br_icon, null, null);
					
					
				} else {
				// Starts ProtectService for this socket and shows the pressed icon right away,
				// without waiting for a reply.
				ProtectService.isProtect = true;
				ProtectService.isFirst = true;
				Intent intent_protect = new Intent(this, ProtectService.class);
				intent_protect.putExtra("mac", mac);
				intent_protect.putExtra("direct", isDirect);
				intent_protect.putExtra("pwd", pwd);
				intent_protect.putExtra("userIp", model.getIp());
				startService(intent_protect);
					
				    Drawable br_icon = res.getDrawable(
						R.drawable.device_protect_pressed);
				    br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
							.getMinimumHeight());
					device_protect
							.setCompoundDrawables(null, br_icon, null, null);
				}
				break;
			}
			case R.id.timelistBtn: {
				// The timer screen needs the filtered timer list from case 113.
				if(!isGetInfoOk){
					checkData();
					AlertUtil.nomalAlert(
							getResources().getString(R.string.title_alert),
							getResources().getString(R.string.ddinfo_get_wait),
							this);
					return;
				}
				
				bundle.putString("fastFlag", fastInfo);
				bundle.putString("type", "timer");
				bundle.putInt("num", timeList.length);
				bundle.putString("mac", mac);
				bundle.putString("pwd", pwd);
				bundle.putBoolean("isDirect", isDirect);
				// Entries are passed under their index as keys next to "num". For example, three
				// timers give "num" = 3 and keys "0", "1" and "2".
				for (int i = 0; i < timeList.length; i++) {
					bundle.putString(Integer.toString(i), timeList[i]);
				}
				intent.setClass(DeviceDetailActivity.this, TimerActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			}
			case R.id.delayBtn: {
				if(!isGetInfoOk){
					checkData();
					AlertUtil.nomalAlert(
							getResources().getString(R.string.title_alert),
							getResources().getString(R.string.ddinfo_get_wait),
							this);
					return;
				}
				
				// Mini sockets (3 and 4) use their own delay screens. An active delay opens
				// DelayMiniActivity; otherwise AddDelayMiniActivity opens with fixed starting
				// values.
				if(model.getVersion() == 3 || model.getVersion() == 4){
					Bundle bundle1 =new Bundle();
					bundle1.putString("mac", mac);
					bundle1.putString("pwd", pwd);
					bundle1.putString("miniDelayStr", miniDelayStr);
					if (delay != null && !"".equals(delay) && !"allen_close".equals(delay)) {
						Intent intent1 = new Intent();
						intent1.setClass(DeviceDetailActivity.this,
								DelayMiniActivity.class);
						intent1.putExtras(bundle1);
						startActivity(intent1);
						break;
					}
					
					bundle1.putString("delay_open_time_value", "10");
					bundle1.putString("delay_close_time_value", "30");
					bundle1.putBoolean("openState", true);
					bundle1.putBoolean("closeState", true);
					bundle1.putBoolean("isOpenUp", true);
					bundle1.putString("delay_repeat_value","永不");
					Intent intent1 = new Intent();
					intent1.setClass(DeviceDetailActivity.this,
							AddDelayMiniActivity.class);
					intent1.putExtras(bundle1);
					startActivity(intent1);			
					break;
				}
				
				
				// Other versions pass the live countdown (delayLongTime) and the clock check. The
				// settings screen is used while a delay is active and the add screen otherwise.
				Bundle bundle1 =new Bundle();
				bundle1.putString("fastFlag", fastInfo);
				bundle1.putLong("delayTime", delayLongTime);
				bundle1.putBoolean("isOpen", isOpen);
				bundle1.putString("mac", mac);
				bundle1.putString("pwd", pwd);
				bundle1.putBoolean("isDirect", isDirect);
				if (delay != null && !"".equals(delay) && !"allen_close".equals(delay)) {
					Intent intent1 = new Intent();
					intent1.setClass(DeviceDetailActivity.this,
							DelaySettingActivity.class);
					intent1.putExtras(bundle1);
					startActivity(intent1);
					break;
				}
				Intent intent1 = new Intent();
				intent1.setClass(DeviceDetailActivity.this,
						AddDelayTaskActivity.class);
				intent1.putExtras(bundle1);
				startActivity(intent1);
				break;
			}
			case R.id.device_slight: {
				if(pop.isShowing()){
					pop.dismiss();
				}
				
				// The night-light screen needs a "lack" reply for the current light state.
				// checkData asks for it only on versions 2 and 5.
				if(!isGetLightOk){
					checkData();
					AlertUtil.nomalAlert(
							getResources().getString(R.string.title_alert),
							getResources().getString(R.string.ddinfo_get_wait),
							this);
					return;
				}
				Bundle bundle1 =new Bundle();
				bundle1.putString("pwd", pwd);
				bundle1.putString("mac", mac);
				bundle1.putString("fastFlag", fastInfo);
				bundle1.putString("lightTimerInfo", lightTimerInfo);
				bundle1.putBoolean("isDirect", isDirect);
				bundle1.putBoolean("light_state_isOpen", light_state_isOpen);
				Intent intent1 = new Intent();
				intent1.setClass(DeviceDetailActivity.this,
						NightLightActivity.class);
				intent1.putExtras(bundle1);
				startActivity(intent1);			
				break;
			}
			case R.id.device_yk: {
				// With no stored "ir_module" remotes for this mac, the IR panel opens directly;
				// otherwise the list of saved remotes is shown.
				List<RemoteControlModel> list = RemoteControlDao.getListByMacAndFlag(this, mac, "ir_module");
				if(list == null || list.size() == 0){
					Intent intent1 = new Intent(this, RemoteControlPanelIRActivity.class);
					intent1.putExtra("mac", mac);
					startActivity(intent1);
				}else{
				
				intent = new Intent(DeviceDetailActivity.this,
						RemoteControlListActivity.class);
				intent.putExtra("pwd", model.getPassword());
				intent.putExtra("isDirect", model.getIsDirect());
				intent.putExtra("mac", model.getMac());
				intent.putExtra("flag", "ir_module");
				startActivity(intent);
				}
				break;
			}
				
			case R.id.device_restart: {
				// Restart needs softV, so the version request is repeated until it arrives.
				if(!isGetVersionOk){
					checkDevcieVerison();
					AlertUtil.nomalAlert(
							getResources().getString(R.string.title_alert),
							getResources().getString(R.string.ddinfo_get_wait),
							this);
					return;
				}
				
				// Restart is offered only when DataUtil.compareVersion with 3 as its third
				// argument accepts softV against "SW_VER5.9.9"; otherwise the user is asked to
				// upgrade firmware.
				if(!DataUtil.compareVersion(softV, "SW_VER5.9.9", 3)){
					AlertUtil.nomalAlert("提示", "请先将K2固件升级到SW_VER5.9.9或以上", this);
					return;
				}
				
				if(pop.isShowing()){
					pop.dismiss();
				}
				
				// After confirmation, the reboot command always goes through Smart2Thread with the
				// phone MAC from PhoneInfoUtil, and a 40 s wait dialog covers the reboot.
				DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						String userJID = mac+"@iot-service.example";
			        	String phoneMac = PhoneInfoUtil.getPhoneMac(DeviceDetailActivity.this);
						String cmd = "wan_phone%" + phoneMac + "%" + pwd+"%"+"operation%reboot";
						
						Smart2Thread s2t = new Smart2Thread(cmd, userJID, DeviceDetailActivity.this, phoneMac, handler,model,"",minaHandler);
						s2t.start();
						
						ShowDialogUtil.showSuperProgressDiaglog(DeviceDetailActivity.this,
								getResources().getString(R.string.waiting),
								"重启中，请稍后...", 40000,
								new SuperProgressDialog.OnTimeOutListener() {
							
									@Override
									public void onTimeOut(SuperProgressDialog dialog) {
									}
								});
					}
				};
				AlertUtil.showDialog(this,
							getResources().getString(R.string.ddinfo_restart), getResources().getString(R.string.ddinfo_restart_info), save);
				break;
			}
			case R.id.device_share: {
				if(pop.isShowing()){
					pop.dismiss();
				}
				Bundle bundle1 =new Bundle();
				bundle1.putString("devicemac", model.getMac());
				// The model version goes out as text, e.g. version 2 becomes "2".
				bundle1.putString("flag", model.getVersion()+"");
				intent = new Intent();
				intent.setClass(DeviceDetailActivity.this,AuthDeviceListActivity.class);	
				intent.putExtras(bundle1);
				startActivity(intent);
				break;
			}
			case R.id.device_auto: {
				if(pop.isShowing()){
					pop.dismiss();
				}
				
				// An empty softV means no version reply has arrived yet, so only a toast is shown.
				if(softV == null || "".equals(softV)){
					Toast.makeText(DeviceDetailActivity.this, "设备信息获取中...", Toast.LENGTH_LONG).show();
					return;
				}
				// Versions 2 and 5 go to the setup screen when no auto-blackout record is stored
				// and to its detail screen otherwise.
				if(model.getVersion() == 2 || model.getVersion() == 5){
					if(abm == null){
						
						Bundle bundle1 =new Bundle();
						bundle1.putString("deviceMac", mac);
						bundle1.putString("devicePwd", pwd);
						intent = new Intent();
						intent.setClass(DeviceDetailActivity.this,AutoBlackOutActivity.class);	
						intent.putExtras(bundle1);
						startActivity(intent);
						return;
					}
					Bundle bundle1 =new Bundle();
					bundle1.putString("deviceMac", mac);
					bundle1.putString("devicePwd", pwd);
					intent = new Intent();
					intent.setClass(DeviceDetailActivity.this,AutoBlackoutDetailActivity.class);	
					intent.putExtras(bundle1);
					startActivity(intent);
					
				}else{
					// Other versions only show the upgrade alert, when DataUtil.compareVersion
					// with 2 as its third argument returns true; no screen opens.
					if(DataUtil.compareVersion(softV, "SW_VER5.9.9", 2)){
						AlertUtil.nomalAlert("提示", "请先将K2固件升级到SW_VER5.9.9或以上", this);
						return;
					}
				}
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the device for firmware versions only when checkMac is not 1 and the network is up; the
	 * version_ack reply is parsed in doReceviMsg. Otherwise versions come only from case 113,
	 * which copies them for model version 1 or when offline.
	 */
	private void checkDevcieVerison() {
		if(DataUtil.checkMac(mac)==1){
			return;
		}
		
		if(NetUtil.isNetConnect()){
			String lightCmd = "wan_phone%" + mac + "%" + pwd+"%"+"check#version%request";
			String userJID = mac+"@getDeviceInfo.iot-service.example";
			Smart2Thread s = new Smart2Thread(lightCmd, userJID, this, phoneMac, handler,model,"getDeviceInfo",minaHandler);
			s.start();
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("hardV", hardV);
			bundle.putString("softV", softV);
			bundle.putString("mac", mac);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// After onStop, every message except the toggle timeout (what == 12) is dropped, including
		// the 3 s status poll, so no network traffic happens while the screen is hidden.
		if(!isActivityOpen && msg.what != 12){
			return false;
		}
		
		// A null obj becomes the text "null" here, so the split checks below still get a string.
		String backMsg = ""+msg.obj;
		LogUtil.logMsg(this, "====back===="+backMsg);
		// A direct relay result. It cancels the timeout, re-enables the button and stores the
		// state in the shortcut and device tables; any obj other than "close" counts as on.
		if (msg.what == 1221) {
			if(timeroutTimer!=null){
				timeroutTimer.cancel();
				timeroutTimer = null;
			}
			ShortCutModel shortModel = ShortcutDao.getShortcutByDeviceid(
					DeviceDetailActivity.this, model.getId());
			device_btn.setClickable(true);
			device_open_loading.setVisibility(View.GONE);
			String backState = ""+msg.obj;
			isOpen = !"close".equals(backState);
			if(isOpen){
				shortModel.setIsOn("open");
				ShortcutDao.updateShortcut(this, shortModel);
				device_btn.setBackgroundResource(R.drawable.device_on_btn);
				model.setStatus(backState);
				DeviceDao.updateDevice(this, model);
			}else{
				shortModel.setIsOn("closed");
				ShortcutDao.updateShortcut(this, shortModel);
				device_btn.setBackgroundResource(R.drawable.device_off_btn);
				model.setStatus(backState);
				DeviceDao.updateDevice(this, model);
			}
			
			return true;
		} else if (msg.what == 0x143) {
			
			// The 3 s poll. checkMac value 1 asks over Smart1Thread, directly when the stored
			// model is marked direct. Other devices get an encoded XMPP status request, answered
			// later through doReceviMsg.
			if(DataUtil.checkMac(mac)==1){
				String cmd = "wan_phone%" + mac + "%" + pwd+"%"+"check%request";
				boolean b = false;
				if(model!=null&&model.getIsDirect()==1){
					b = true;
				}
				Smart1Thread st = new Smart1Thread(cmd, "", "", handler,45398, b, this);
				st.start();
				
			}
			else{
				String address = "xx@getDeviceStatus.iot-service.example";
				String message = "wan_phone%" + mac + "%" + pwd+"%"+"check%relay";

				// This local model is a fresh copy from the database and shadows the field for
				// this call only.
				DeviceModel model = DeviceDao.getDeviceByMac(this, mac);
				XMPPUtil.getInstance(this).sendEncodeMessage(address, message, this, handler, "", model, "getDeviceStatus",minaHandler);
				
			}
		}
		
		// what 1 comes from a version_ack whose version field is empty ("%#%"). It closes the wait
		// dialog and reports that no device info was found.
		if (msg.what == 1) {
			if (myDialog != null) {
				myDialog.dismiss();
			}
			Toast.makeText(this, "暂未发现设备信息", Toast.LENGTH_LONG).show();
			return false;
		}
		
		// The toggle timeout. This is the one code that handleMessage accepts after onStop, so the
		// button is never left disabled.
		if (msg.what == 12) {
			if(timeroutTimer!=null){
				timeroutTimer.cancel();
				timeroutTimer = null;
			}
			Toast.makeText(DeviceDetailActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG)
					.show();
			device_btn.setClickable(true);
			device_open_loading.setVisibility(View.GONE);
		}
		
		// arg1 carries reply kinds. A message handled above by its what value has arg1 0 and falls
		// to default.
		switch (msg.arg1) {
		case 100: {
			// Dropped only when info has never arrived and the screen is hidden.
			if (!isGetInfoOk && !isActivityOpen) {
				return false;
			}
		
			String timerStr = "";
			// Mini sockets show only the timer text, or nothing when no timer exists; they never
			// rotate with the delay text.
			if(model.getVersion() == 3 || model.getVersion() == 4){
				if (tm != null && tm.getWeek() != null
						&& !"".equals(tm.getWeek())) {
					
					timerStr = getResources().getString(R.string.night_timer) + ":"
					+ tm.getWeek() + tm.getTime() + tm.getState();
				
					state_info_one.setVisibility(View.VISIBLE);
					state_info.setVisibility(View.GONE);
					state_info_one.setText(timerStr);
					return false;
				}
				
				state_info_one.setVisibility(View.GONE);
				state_info.setVisibility(View.GONE);
				return false;
			}
			
			
		
			if (tm != null && tm.getWeek() != null
					&& !"".equals(tm.getWeek())) {
				
				timerStr = getResources().getString(R.string.night_timer) + ":"
				+ tm.getWeek() + tm.getTime() + tm.getState();
			}
			
			// A timer without an active delay shows the timer text. A missing timer with a
			// non-null delay shows delayText, which may still be empty before the first countdown
			// tick.
			if (tm != null && (delay==null || "".equals(delay)||"allen_close".equals(delay))) {

				state_info_one.setVisibility(View.VISIBLE);
				state_info.setVisibility(View.GONE);
				state_info_one.setText(timerStr);
				
			}

			if ((tm == null || tm.getWeek() == null || "".equals(tm.getWeek()))&&delay!= null) {
				state_info_one.setVisibility(View.VISIBLE);
				state_info.setVisibility(View.GONE);
				state_info_one.setText(delayText);
				
			}
			
			// With both present, each 5 s tick flips isTimerShow, so state_info alternates between
			// the timer and the countdown.
			if (tm != null && tm.getWeek() != null
					&& !"".equals(tm.getWeek())&&delay != null&& !"".equals(delay)&&!"".equals(delayText)&&!"allen_close".equals(delay)) {
				isTimerShow = !isTimerShow;
				state_info_one.setVisibility(View.GONE);
				state_info.setVisibility(View.VISIBLE);
				state_info.setText(isTimerShow?timerStr:delayText);
			}
			
			
			
			break;
		}
			
			
		
		case 112: {
				if (myDialog != null) {
					myDialog.dismiss();
				}
				device_open_loading.setVisibility(View.GONE);
				// Field 1 of a '%'-separated reply must match this device. Replies with fewer than
				// two fields are ignored.
				String[] msgs = backMsg.split("%");
				if (msgs.length < 2) {
					return false;
				}
				
				if(mac.equals(msgs[1])){
				
				// A "pack" reply is ignored entirely. A "rack" first restores the button and
				// redraws it from the unchanged isOpen, then the timeout toast follows.
				if(backMsg.contains("pack")){
					return false;
				}
				
				if(backMsg.contains("rack")){
					device_btn.setClickable(true);
					device_open_loading.setVisibility(View.GONE);
					initUI();
					
				}
				
				Toast.makeText(DeviceDetailActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
				
				}
				break;
		}
		case 111: {
				
				if(myDialog != null){
					myDialog.dismiss();
				}
				
				if(backMsg.contains("retry")){
					Toast.makeText(DeviceDetailActivity.this, "插座被重置", Toast.LENGTH_LONG).show();
					return false;
				}
				Drawable br_icon;
				// A bare "open" or "close" obj is a wireless state. The icon is updated, and the
				// split below then returns because there is no second field.
				if (("" + msg.obj).equals("open")|| ("" + msg.obj).equals("close")) {
					isBrOpen = "open".equals(""+msg.obj);
					Resources res = getResources();
					if (isBrOpen) {
						br_icon = res.getDrawable(R.drawable.device_wifi_pressed);
						br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
								.getMinimumHeight());
						device_wifi
								.setCompoundDrawables(null, br_icon, null, null);
		    		}else{
		    			br_icon = res.getDrawable(R.drawable.device_wifi);
		    			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
								.getMinimumHeight());
		    			device_wifi
								.setCompoundDrawables(null, br_icon, null, null);
		    		}
				}
				
				String[] msgs = (""+ msg.obj).split("%");
                if (msgs.length < 2) {
	                return false;
                }

                if(mac.equals(msgs[1])){

                    // A relay ack from the device: it sets isOpenfireOk, cancels the timeout and
                    // stores the new state. A lan_device reply also matches the next block, which
                    // writes the same state again.
                    if (backMsg.contains("rack")&&(backMsg.startsWith("wan_device")||backMsg.startsWith("lan_device"))) {
                            isOpenfireOk = true;
                            if(timeroutTimer!=null){
                                    timeroutTimer.cancel();
                                    timeroutTimer = null;
                            }
                            ShortCutModel shortModel = ShortcutDao
                                            .getShortcutByDeviceid(DeviceDetailActivity.this, model
                                                            .getId());
                            device_btn.setClickable(true);
                            device_open_loading.setVisibility(View.GONE);
                            // Field 3 is the state. For example, in
                            // "wan_device%<mac>%<pwd>%close%rack" it is "close", so isOpen becomes
                            // false.
                            String backState = backMsg.split("%")[3];

                            isOpen = !"close".equals(backState);
                            
                            // Multi-relay replies list every relay. For example,
                            // "open1,close2,open3" with relayType relay2 checks element 1,
                            // "close2", so isOpen becomes false; fewer than three elements keep
                            // the plain comparison.
                            if(backState.split(",").length>2&& "relay1".equals(relayType)){
                    			isOpen = !"close1".equals(backState.split(",")[0]);
                            }else if(backState.split(",").length>2&& "relay2".equals(relayType)){
                    			isOpen = !"close2".equals(backState.split(",")[1]);
                    		}else if(backState.split(",").length>2&& "relay3".equals(relayType)){
                    			isOpen = !"close3".equals(backState.split(",")[2]);
                    		}
                                    if (isOpen) {
                                            shortModel.setIsOn("open");
                                            ShortcutDao.updateShortcut(DeviceDetailActivity.this,
                                                            shortModel);
                                            device_btn
                                                            .setBackgroundResource(R.drawable.device_on_btn);
                                            model.setStatus(backState);
                                            DeviceDao.updateDevice(DeviceDetailActivity.this, model);
                                    } else {
                                            shortModel.setIsOn("closed");
                                            ShortcutDao.updateShortcut(DeviceDetailActivity.this,
                                                            shortModel);
                                            device_btn
                                                            .setBackgroundResource(R.drawable.device_off_btn);
                                            model.setStatus(backState);
                                            DeviceDao.updateDevice(DeviceDetailActivity.this, model);
                                    }
                    }

                    if (backMsg.contains("rack")&&(backMsg.startsWith("wan_server")||backMsg.startsWith("lan_device"))) {
                    	// Server-side acks re-enable the button only for version 1; other versions
                    	// wait for the device ack or the timeout.
                    	if(model.getVersion()==1){
                    		device_btn.setClickable(true);
    						device_open_loading.setVisibility(View.GONE);
                    	}
                    		
                    	ShortCutModel shortModel = ShortcutDao
                                            .getShortcutByDeviceid(DeviceDetailActivity.this, model
                                                            .getId());
                    	
                    	String backState = backMsg.split("%")[3];
                    	isOpen = !"close".equals(backState);
                    	  
                    	if(backState.split(",").length>2&& "relay1".equals(relayType)){
                			isOpen = !"close1".equals(backState.split(",")[0]);
                    	
                        }else if(backState.split(",").length>2&& "relay2".equals(relayType)){
                			isOpen = !"close2".equals(backState.split(",")[1]);
                		}else if(backState.split(",").length>2&& "relay3".equals(relayType)){
                			isOpen = !"close3".equals(backState.split(",")[2]);
                		}
                        if (isOpen) {
                                shortModel.setIsOn("open");
                                ShortcutDao.updateShortcut(DeviceDetailActivity.this,
                                                shortModel);
                                device_btn
                                                .setBackgroundResource(R.drawable.device_on_btn);
                                model.setStatus(backState);
                                DeviceDao.updateDevice(DeviceDetailActivity.this, model);
                        } else {
                                shortModel.setIsOn("closed");
                                ShortcutDao.updateShortcut(DeviceDetailActivity.this,
                                                shortModel);
                                device_btn
                                                .setBackgroundResource(R.drawable.device_off_btn);
                                model.setStatus(backState);
                                DeviceDao.updateDevice(DeviceDetailActivity.this, model);
                        }
                    }
                    
                    // A light reply: field 3 "open" gives the pressed icon, any other value gives
                    // the plain icon, and the light status is stored on the device.
                    if(backMsg.endsWith("lack")){
                    		isGetLightOk = true;
					light_state_isOpen = "open".equals(backMsg.split("%")[3]);

					if (light_state_isOpen) {
						Resources res = getResources();
						br_icon = res
								.getDrawable(R.drawable.device_slight_pressed);
						br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
								br_icon.getMinimumHeight());
						device_slight.setCompoundDrawables(null, br_icon,
								null, null);
						
						model.setLightStatus("open");
						DeviceDao.updateDevice(this, model);
					} else {
						Resources res = getResources();
						br_icon = res.getDrawable(R.drawable.device_slight);
						br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
								br_icon.getMinimumHeight());
						device_slight.setCompoundDrawables(null, br_icon,
								null, null);
						
						model.setLightStatus("close");
						DeviceDao.updateDevice(this, model);
					}
                    	
                    }

                }
			break;
		}
			
		case 113: {
			// Info has arrived. checkMac value 1, or no network, also marks the wireless and light
			// data as ready, because the single info reply carries them.
			isGetInfoOk = true;
			
			if(DataUtil.checkMac(mac)==1){
				isGetBrOk =true;
			}
			
			if(DataUtil.checkMac(mac)==1||!NetUtil.isNetConnect()){
				isGetInfoOk = true;
				isGetBrOk = true;
				isGetLightOk = true;
			}
			
			// doReceviMsg may post a null model; in that case nothing else is updated.
			DeviceInfoModel dif = (DeviceInfoModel) msg.obj;
			if (dif == null) {
				return false;
			}
			miniDelayStr = dif.getMiniDelayStr();
			timeLength = dif.getTimerListLength();
			timeList = dif.getTimerList();
			if(DataUtil.checkMac(mac)!=1){
				isDirectBr = dif.getBrState();
			}
			
			
			List<String> strs = new ArrayList<String>();//定时任务去除掉夜灯定时和反充电定时
			for(int i=0;i<timeList.length;i++){
				// The "#1024#" entry is kept apart as lightTimerInfo. Entries with neither
				// "#1024#" nor "#1025#" form the list shown on the timer screen.
				if(timeList[i]!=null && timeList[i].contains("#1024#")){
					lightTimerInfo = timeList[i];
				}
				
				if(timeList[i]!=null && !timeList[i].contains("#1024#") && !timeList[i].contains("#1025#")){
					strs.add(timeList[i]);
					
				}
				
				// A set "#1025#" entry drives the protect icon. Without a running ProtectService,
				// the plain icon is shown and isProtect is cleared.
				if(timeList[i]!=null && timeList[i].contains("#1025#") && !timeList[i].contains("#unset#")){
					
					Resources res = getResources();
					Drawable br_icon;
					if (DataUtil.isServiceRunning(this,
							ProtectService.class.getName())) {
						String nowTime = DateUtil.getNowDate("yyyy-MM-dd-HH:mm:ss");
						// Field 5 of the entry is compared as text with the current time in the
						// same "yyyy-MM-dd-HH:mm:ss" pattern. A later current time ends protection
						// and skips to the next entry.
						String backTime = timeList[i].split("#")[5];
						if(nowTime.compareTo(backTime)>0){
							br_icon = res.getDrawable(R.drawable.device_protect);
				    	    br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
									.getMinimumHeight());
				    	    device_protect
									.setCompoundDrawables(null, br_icon, null, null);
				    	    ProtectService.isProtect = false;
				    	    continue ;
						}
						
						br_icon = res.getDrawable(R.drawable.device_protect_pressed);
			    	    br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
								.getMinimumHeight());
			    	    device_protect
								.setCompoundDrawables(null, br_icon, null, null);
			    	    ProtectService.isProtect = true;

						
					} else {
			    	    br_icon = res.getDrawable(R.drawable.device_protect);
			    	    br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
								.getMinimumHeight());
			    	    device_protect
								.setCompoundDrawables(null, br_icon, null, null);
			    	    ProtectService.isProtect = false;
					}
				}
			}
			
			// The filtered list replaces the raw one, so timeList and timeLength no longer include
			// light or protection entries.
			timeList = strs.toArray(new String[strs.size()]);
			timeLength = timeList.length;
			delay = dif.getDelayTime();
			// Version data and device time come from this reply only for model version 1 or when
			// offline. softV keeps the text before the first '-', e.g. "A-B" becomes "A".
			if(model.getVersion() == 1 || !NetUtil.isNetConnect()){
				deviceTime = dif.getDeviceTime();
				softV = dif.getSoftV().split("-")[0];
				hardV = dif.getHardV();
				isGetVersionOk = true;
			}
			showMiniDelay = dif.getShowMiniDelay();
			
			// For example, "T----y" gives delayTime "T" and delayState "y"; the value
			// "allen_close" means no delay.
			if (delay != null && !"".equals(delay)&&!"allen_close".equals(delay)) {
				delayTime = delay.split("----")[0];
				delayState = delay.split("----")[1];
			}
			if(DataUtil.checkMac(mac)==1||!NetUtil.isNetConnect()){
				isBrOpen = "open".equals(dif.getBrState());
			}
			// The earliest timer becomes tm. Its week, time and state build the timer text, and
			// its data time is kept in dataTime.
			tm = TimerUtil.getMinTime(timeList);
			if (tm != null) {
				dataTime = tm.getDataTime();
			}
			
			
			// Mini versions 3, 4 and 7 start no countdown here.
			if(model.getVersion() == 3 || model.getVersion() == 4 || model.getVersion() == 7){
				
			}else{
				if (delay != null && !"".equals(delay)&&!"allen_close".equals(delay)) {
					showTitle(delayTime,delayState);
				} else {
					// Without an active delay, showTitle gets the raw delay and the current switch
					// state. An empty or null delay leaves its start time at "now".
					showTitle(delay,isOpen?"y":"n");
				}
			}
			
			
			// Redraw icons, recompute the clock check, mark info ready, and restart the 5 s
			// refresh. Each info reply restarts that refresh.
			updateUI();
			getFastTimeInfo();
			
			isGetInfoOk = true;
			
			 doTimerAndDelayAnimations();
			
			break;
		}
		// A wireless-mode reply. It always marks wireless data ready, but it changes the icon only
		// for this device and only when the connection is not direct.
		case 211: {
			if (myDialog != null) {
				myDialog.dismiss();
			}
			isGetBrOk =true;
			String []msgs1 = backMsg.split("%");
			if (msgs1.length < 2) {
				return false;
			}
			if(mac.equals(msgs1[1])&&!isDirect){
				isBrOpen = "open".equals(backMsg.split("%")[3]);
				Resources res = getResources();
				Drawable br_icon;
				
				if (isBrOpen) {
					br_icon = res.getDrawable(R.drawable.device_wifi_pressed);
					br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
							.getMinimumHeight());
					device_wifi
							.setCompoundDrawables(null, br_icon, null, null);
	    		}else{
	    			br_icon = res.getDrawable(R.drawable.device_wifi);
	    			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
							.getMinimumHeight());
	    			device_wifi
							.setCompoundDrawables(null, br_icon, null, null);
	    		}
				
				if(isBrClick){
					String dialogInfo = getResources().getString(R.string.wifiuping);
					if(!isBrOpen){
						dialogInfo = dialogInfo + getResources().getString(R.string.timerlist_close_text);
						dialogInfo = dialogInfo + "，" + getResources().getString(R.string.wifiwait_close);
						ShowDialogUtil.showSuperProgressDiaglog(this,
							getResources().getString(R.string.title_alert),
							dialogInfo, 33000,
							new SuperProgressDialog.OnTimeOutListener() {
								
								@Override
								public void onTimeOut(SuperProgressDialog dialog) {
								}
							});
					}else{
						dialogInfo = dialogInfo + getResources().getString(R.string.timerlist_open_text);
						dialogInfo = dialogInfo + "，" + getResources().getString(R.string.wifiwait);
						if(DataUtil.checkMac(mac) != 1){
							// The hint shows the MAC without dashes from index 8 on. For example,
							// "aa-bb-cc-dd-ee-ff" becomes "aabbccddeeff", and its tail is "eeff".
							String newMac = mac.replace("-", "");
							dialogInfo = dialogInfo + "。" + getResources().getString(R.string.wifi_afteropen)+ 
									newMac.substring(8) + getResources().getString(R.string.wifi_afteropenpwd);
						}
						ShowDialogUtil.showSuperProgressDiaglog(this,
								getResources().getString(R.string.title_alert),
								dialogInfo, 33000,
								new SuperProgressDialog.OnTimeOutListener() {
									
									@Override
									public void onTimeOut(SuperProgressDialog dialog) {
									}
								});
					}
					
					// Reset so later brmode replies, such as status checks, update only the icon.
					isBrClick = false;
				}
			}
			
			break;
		}
		default:
			break;
		}

		return false;

	}

	
	/**
	 * Compares the phone clock with deviceTime from the info reply; only a gap of more than 2
	 * minutes produces a warning.
	 */
	private void getFastTimeInfo() {
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
			Date now = new Date(System.currentTimeMillis());
			Date date = new Date();
			if(deviceTime != null && !"".equals(deviceTime)){
				date = df.parse(deviceTime);
			}
			// For example, the phone at 10:05 and the device at 10:00 give l = 300000 ms, more
			// than 120000, so the text says 5 minutes. An empty deviceTime compares now with a
			// date taken just after it, which gives "ok".
			long l = now.getTime() - date.getTime();
			if(now.getTime() > date.getTime() && Math.abs(l) > 1000*60*2){
				fastInfo = "手机时间快了" + l/1000/60 + "分钟，将会导致定时任务不能准确执行。";
			}else if(now.getTime() < date.getTime() && Math.abs(l) > 1000*60*2){
				//手机时间慢
				fastInfo = "手机时间慢了" + l/1000/60 + "分钟，将会导致定时任务不能准确执行。";
			}else{
				fastInfo = "ok";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the wireless, timer and delay icons from isBrOpen, tm, delay and showMiniDelay; it
	 * does not touch device_btn.
	 */
	private void updateUI() {
		Resources res = getResources();
		Drawable br_icon;
		if (isBrOpen) {
			br_icon = res.getDrawable(R.drawable.device_wifi_pressed);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
					.getMinimumHeight());
			device_wifi
					.setCompoundDrawables(null, br_icon, null, null);
		}else{
			br_icon = res.getDrawable(R.drawable.device_wifi);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon
					.getMinimumHeight());
			device_wifi
					.setCompoundDrawables(null, br_icon, null, null);
		}
		if(tm!=null && tm.getWeek()!= null){
			Drawable deviceTimer_ico = getResources().getDrawable(
					R.drawable.device_timer_pressed);
			deviceTimer_ico.setBounds(0, 0, deviceTimer_ico
					.getMinimumWidth(), deviceTimer_ico
					.getMinimumHeight());
			timelistBtn.setCompoundDrawables(null,
					deviceTimer_ico, null, null);
		}else{
			Drawable deviceTimer_ico = getResources().getDrawable(
					R.drawable.device_timer);
			deviceTimer_ico.setBounds(0, 0, deviceTimer_ico
					.getMinimumWidth(), deviceTimer_ico
					.getMinimumHeight());
			timelistBtn.setCompoundDrawables(null,
					deviceTimer_ico, null, null);
		}
		// The delay icon is pressed only when a delay string exists and the reply's mini-delay
		// flag is "y".
		if(delay!= null && !"".equals(delay)&&"y".equals(showMiniDelay)){
			Drawable delay_icon = getResources().getDrawable(
					R.drawable.device_delay_pressed);
			delay_icon.setBounds(0, 0, delay_icon
					.getMinimumWidth(), delay_icon
					.getMinimumHeight());
			delayBtn.setCompoundDrawables(null,
					delay_icon, null, null);
		}else{
			Drawable delay_icon = getResources().getDrawable(
					R.drawable.device_delay);
			delay_icon.setBounds(0, 0, delay_icon
					.getMinimumWidth(), delay_icon
					.getMinimumHeight());
			delayBtn.setCompoundDrawables(null,
					delay_icon, null, null);
		}
		
		// With neither a timer nor an active delay, the rotating text is cleared.
		if(tm == null && (delay == null || "".equals(delay)||"allen_close".equals(delay))){
			state_info.setText("");
		}
		
	}

	/**
	 * Refreshes the timer/delay status text every 5 seconds.
	 */
	private void doTimerAndDelayAnimations() {
			// Each info reply calls this, so the old timer and task are cancelled first; without
			// that, the refresh ticks would pile up.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
			if (mTimer == null) {
				mTimer = new Timer();
			}
			if (mTimerTask == null) {
				mTimerTask = new TimerTask() {
					@Override
					public void run() {
						infoThread();
					}
				};
			}

			if (mTimer != null && mTimerTask != null) {
				// The first tick comes immediately and then every 5000 ms, each one posting arg1
				// 100 to the handler.
				mTimer.schedule(mTimerTask, 0, 5000);
			}
	}
	
	/**
	 * Starts a DelayCount for the time left until delayTime, replacing any running one. A time in
	 * the past starts nothing.
	 */
	private void showTitle(String delayTime,String delayState) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		Date dt = new Date(System.currentTimeMillis());
		try {
			long curTime = dt.getTime();
			// With a null or empty delayTime, dt keeps the current time, so t is 0.
			if (delayTime != null && !delayTime.equals("")) {
				dt = fmt.parse(delayTime);
			}
			long dtTime = dt.getTime();
			if (curTime < dtTime || curTime == dtTime) {
				long t = dtTime - curTime;
				if(dc != null){
					dc.cancel();
					dc = null;
				}
				dc = new DelayCount(t, 1000,delayState);
				dc.start();
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Broadcast replies carry their text in the "msgBody" extra and share the routing in
	 * doReceviMsg.
	 */
	@Override
	public void doReceive(Intent intent) {
		String bsgMsg = intent.getStringExtra("msgBody");
		doReceviMsg(bsgMsg);
	}
	
	/**
	 * XMPP replies use the same routing as the other two entry points.
	 */
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		String body = event.msg;
		doReceviMsg(body);
	}
	@Override
	protected void onResume() {
		super.onResume();
        // The title is refreshed from the database on every resume, so a rename done on another
        // screen shows up here.
        DeviceModel device = DeviceDao.getDeviceByMac(this, mac);
        commonheadertitle.setText(device.getName());
       
		model = DeviceDao.getDeviceByMac(this, mac);
		// pwd is read only here, so commands sent before the first onResume carry an empty
		// password.
		pwd = model.getPassword();
		// Every resume treats all data as stale. checkData and checkDevcieVerison then ask again,
		// and the buttons wait until the replies arrive.
		isGetInfoOk = false;
		isGetBrOk = false;
		isGetLightOk = false;
		isGetVersionOk = false;
		if(state_info_one != null){
			state_info_one.setText(getResources().getString(R.string.ddinfo_get));
		}
		if(state_info != null){
			state_info.setText(getResources().getString(R.string.ddinfo_get));
		}
		// Reloads abm, so a record created on the auto-blackout screen changes which screen
		// device_auto opens next time.
		initAutoBlackout();
		checkData();
		checkDevcieVerison();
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
	
	private void infoThread() {
		// Only arg1 is set, so what stays 0 and the message goes straight to case 100.
		Message msg = Message.obtain();
		msg.arg1 = 100;
		handler.sendMessage(msg);
	}

	@Override
	protected void onStart() {
		// Set before super.onStart, so replies arriving as the screen returns are accepted again.
		isActivityOpen = true;
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the 3 s poll and the 5 s refresh and frees the sound pool.
		if(checkStatusTimer!=null){
			checkStatusTimer.cancel();
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (sp != null) {
			sp.release();
		}
	}
	@Override
	protected void onStop() {
		// From here on, handleMessage drops everything except the toggle timeout, and doReceviMsg
		// ignores every reply.
		isActivityOpen = false;
		delayText = "";
		if(myDialog != null){
			myDialog.dismiss();
		}
			
		if(state_info_one != null){
            state_info_one.setText("");
		}
		if(state_info != null){
			state_info.setText("");
		}
		super.onStop();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// finish is called and the key still reaches super.onKeyDown.
			finish();
			
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each request is sent only while its flag is unset, so repeated calls ask again only for data
	 * that has not arrived. checkMac value 1 gets everything through one Smart1GetInfoThread.
	 */
	private void checkData() {
		
		
		if(DataUtil.checkMac(mac)==1){
			if(!isGetInfoOk){
				String cmd = "wan_phone%" + mac + "%" + pwd+"%"+"check#total%timer";
				String brCmd = "wan_phone%" + mac + "%" + pwd+"%"+"check%brmode";
				String allCmd = "wan_phone%" + mac + "%" + pwd+"%";
				Smart1GetInfoThread sgt = new Smart1GetInfoThread(cmd,handler, 45398, allCmd, brCmd, isDirect, this,model);
				sgt.start();
				
			} 
			return;
		}
		
		// An online, non-direct device asks the server for info. Versions 2 and 5 also ask for the
		// wireless and light states as separate queries.
		if(NetUtil.isNetConnect()&&!isDirect){
			//获取全部信息
			if(!isGetInfoOk){
				String cmd = "wan_phone%" + mac + "%" + pwd+"%"+"check#relay%timer";
				String userJID = mac+"@timetask.iot-service.example";
				Smart2Thread s2t = new Smart2Thread(cmd,userJID,this,phoneMac,handler,model,"timetask",minaHandler);
				s2t.start();
			} 
			//获取无线开关
			if(!isGetBrOk&&(model.getVersion() == 2||model.getVersion() == 5)){
				String brCmd = "wan_phone%" + mac + "%" + pwd+"%"+"check%brmode";
				String userJID = mac+"@getDeviceStatus.iot-service.example";
				Smart2Thread s = new Smart2Thread(brCmd, userJID, this, phoneMac, handler,model,"getDeviceStatus",minaHandler);
				s.start();
			}
			
			//获取夜灯信息
			if(!isGetLightOk&&(model.getVersion() == 2||model.getVersion() == 5)){
				String lightCmd = "wan_phone%" + mac + "%" + pwd+"%"+"check%light";
				String userJID = mac+"@getDeviceStatus.iot-service.example";
				Smart2Thread s = new Smart2Thread(lightCmd, userJID, this, phoneMac, handler,model,"getDeviceStatus",minaHandler);
				s.start();
			}

		}else{
			// Offline or direct, info comes from the stored IP, and versions 2 and 5 ask for the
			// light state there too.
			if(!isGetInfoOk){
				
			String cmd = "wan_phone%" + mac + "%" + pwd+"%"+"check#total%timer";
			String brCmd = "wan_phone%" + mac + "%" + pwd+"%"+"check%brmode";
			String allCmd = "wan_phone%" + mac + "%" + pwd+"%";
			new Smart1GetInfoThread(cmd,handler, 45398, allCmd, brCmd, isDirect, this,model.getIp(),model).start();
			}
			
			if(!isGetLightOk&&(model.getVersion() == 2||model.getVersion() == 5)){
				String cmd = "wan_phone%" + mac + "%" + pwd+"%"+"check%light";
				new Smart1Thread(cmd,"","",handler,45398,isDirect,this,model.getIp()).start();
			}
			
		}
	}
	
	
	/**
	 * Called when a response does not arrive in time; it closes any wait dialog and shows the
	 * timeout text.
	 */
	@Override
	public void doWhenTimeOut(IoSession session) {
		if (myDialog != null) {
			myDialog.dismiss();
		}
		Toast.makeText(DeviceDetailActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
	}



	/**
	 * Responses received through MinaHandler go through the same routing.
	 */
	@Override
	public void receiveMsg(Object backMsg) {
		String bsgMsg = ""+backMsg;
		doReceviMsg(bsgMsg);
	}

	
	/**
	 * Turns a reply string into a handler message chosen by its suffix or content, so view changes
	 * happen in handleMessage. The order of the checks decides which branch wins when several
	 * markers are present.
	 */
	private void doReceviMsg(String bsgMsg){
		LogUtil.logMsg(this,"=====doReceviMsg=back====="+bsgMsg);
		if(bsgMsg == null){
			return;
		}
		Message message = Message.obtain();
		String []msgs = bsgMsg.split("%");
		// Replies are ignored while the screen is hidden or when they lack a second field.
		if(!isActivityOpen || msgs.length<2){
			return;
		}
		// Only replies whose field 1 is this device's mac are handled; others are dropped without
		// a message.
		if(mac.equals(msgs[1])){
			if(bsgMsg.endsWith("lack")){
				message.arg1 = 111;
				message.obj = bsgMsg;
				handler.sendMessage(message);
			}
			else if(bsgMsg.contains("rack")){//relay开关
				message.arg1 = 111;
				message.obj = bsgMsg;
				handler.sendMessage(message);
			}
			else if(bsgMsg.contains("tack")){//获取所有信息
				// Only info replies that contain "check#" are parsed. Smart2GetInfoUtil builds the
				// DeviceInfoModel here, on the calling thread, before it is posted as arg1 113.
				if(bsgMsg.contains("check#")){
					String allCmd = "wan_phone%" + phoneMac + "%" + pwd+"%";
					DeviceInfoModel dif = Smart2GetInfoUtil.getSmart2Info(this, bsgMsg, mac, pwd, allCmd,isDirect,model);
					message.arg1 = 113;
					message.obj = dif;
					handler.sendMessage(message);
				}
			}else if(bsgMsg.contains("back")){
				message.arg1 = 211;
				message.obj = bsgMsg;
				handler.sendMessage(message);
			}else if(bsgMsg.endsWith("version_ack")){
				// An empty version field ("%#%") reports failure through what 1 and leaves
				// isGetVersionOk unset.
				if(bsgMsg.contains("%#%")){
					Message msg = Message.obtain();
		 			msg.what = 1;
		 			handler.sendMessage(msg);
					return;
				}
				
				// Field 3 holds "soft#hard". For example, "A-x#H" gives softV "A" and hardV "H",
				// and version-dependent actions are then unlocked.
				softV = bsgMsg.split("%")[3].split("#")[0].split("-")[0];
    			hardV = bsgMsg.split("%")[3].split("#")[1];
    			isGetVersionOk = true;
				return;
			}
			
		}
		
	}
	
	/**
	 * Sets up the alternative header. Its title and back button close the screen, and its right
	 * button toggles the same popup as the common header.
	 */
	@Override
	public void initHongMiHeader(){
	   	 DeviceModel device = DeviceDao.getDeviceByMac(this, mac);

	   	 hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
	   	 hongmi_header_title.setText(device.getName());
	   	 hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	   	ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
	   	// An onTouch listener that returns true finishes on the first touch event of any kind, not
	   	// only on a completed tap.
	   	hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});
	   	ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
	   	hongmi_header_rightbtn.setVisibility(View.VISIBLE);
	   	hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(pop.isShowing()){
					pop.dismiss();
				}else{
					DisplayMetrics dm = new DisplayMetrics();   
					DeviceDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
					int screenWidth = dm.widthPixels -(int)DeviceDetailActivity.this.getResources().getDimension(R.dimen.scene_control_submenu_width)/2;
					pop.showAsDropDown(
							scene_control_menu,screenWidth,(int)DeviceDetailActivity.this.getResources().getDimension(R.dimen.scene_control_submenu_y));
				}
			}
		});
   }


	/**
	 * A long press on the night-light button toggles the light, with an 11.5 s wait dialog.
	 * Returning true consumes the press, so the click handler does not fire afterwards.
	 */
	@Override
	public boolean onLongClick(View v) {
		String state;
		switch (v.getId()) {
		case R.id.device_slight:
                myDialog = ShowDialogUtil.showSuperProgressDiaglog(this,
                                this.getResources().getString(R.string.waiting), "loading", 11500,
                                new SuperProgressDialog.OnTimeOutListener() {

                                        @Override
                                        public void onTimeOut(SuperProgressDialog dialog) {
                                                Toast.makeText(DeviceDetailActivity.this,
                                                                "" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                                        }
                        });
                // The command is the opposite of the last reported light state. The "lack" reply
                // updates the icon through arg1 111.
                if (light_state_isOpen) {
                        state = "close";

                } else {
                        state = "open";
                }

                // Uses the same transport rule as the relay toggle: server with the phone's MAC
                // when online and not direct, otherwise local with the stored IP.
                if (NetUtil.isNetConnect()&&!isDirect) {

                        String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%" + state
                                        + "%light";
                        String userJID = mac+"@iot-service.example";
                        Smart2Thread st2 = new Smart2Thread(cmd,userJID, this,phoneMac, handler,model,"",minaHandler);
                        st2.start();

                } else {
                        String cmd = "wan_phone%" + mac + "%" + pwd + "%" + state
                                        + "%light";
                        String confirmBeforeCmd = "";
                        String confirmAfterCmd = "";
                        Smart1Thread st = new Smart1Thread(cmd, confirmBeforeCmd,
                                        confirmAfterCmd, handler, 45398, isDirect,
                                        this,model.getIp());
                        st.start();
                }


			break;

		default:
			break;
		}
		return true;
	}
	
	
	/** 
	 * 定时器 
	 */  
	private class DelayCount extends CountDownTimerUtil {  
		/**
		 * "y" means the device is switched on when the countdown ends; any other value means it is
		 * switched off.
		 */
		private String delayState;
		  
	    /**
	     * Counts down millisInFuture, ticking every countDownInterval milliseconds; showTitle uses
	     * 1000 ms.
	     */
	    public DelayCount(long millisInFuture, long countDownInterval,String delayState) {  
	        super(millisInFuture, countDownInterval);  
	        this.delayState = delayState;
	    }
	    
	    @Override  
	    public void onFinish() {  
	    	// When the delay runs out, the delay state is cleared and the expected result is
	    	// written to the button and the device table without asking the device.
	    	delay = null;
	    	delayText = null;
	    	Drawable delay_icon = getResources().getDrawable(R.drawable.device_delay);
	    	delay_icon.setBounds(0, 0, delay_icon
					.getMinimumWidth(), delay_icon
					.getMinimumHeight());
	    	delayBtn.setCompoundDrawables(null,
					delay_icon, null, null);
			if("y".equals(delayState)){
				device_btn.setBackgroundResource(R.drawable.device_on_btn);
				model.setStatus("open");
				DeviceDao.updateDevice(DeviceDetailActivity.this, model);
				isOpen = true;
			}else{
				device_btn.setBackgroundResource(R.drawable.device_off_btn);
				model.setStatus("close");
				DeviceDao.updateDevice(DeviceDetailActivity.this, model);
				isOpen = false;
			}
			
			// Mini sockets also mark info stale, so the next timer or delay tap fetches fresh
			// data.
			if(model.getVersion() == 3 || model.getVersion() == 4){
				isGetInfoOk = false;
				state_info_one.setVisibility(View.GONE);
			}else{
				state_info_one.setVisibility(View.GONE);
			}
	    }  
	  
	    @Override  
	    public void onTick(long millisUntilFinished) {
	    	// The remaining time is kept for the delay settings screen. The day, hour and minute
	    	// parts are computed, but only the total minutes and the seconds part reach the text.
	    	delayLongTime = millisUntilFinished;
	    	long day=millisUntilFinished/(24*60*60*1000); //单位天
	    	long hour=(millisUntilFinished-day*24*60*60*1000)/(60*60*1000); //单位时
	    	long minute=(millisUntilFinished-day*24*60*60*1000-hour*60*60*1000)/(60*1000);//单位分
	    	long second=(millisUntilFinished-day*24*60*60*1000-hour*60*60*1000-minute*60*1000)/1000;//单位秒
	    	
	    	// At least a minute left shows total minutes. For example, 90061000 ms shows 1501
	    	// minutes and 125000 ms shows 2; under a minute, 45000 ms shows 45 seconds.
	    	if(millisUntilFinished/(1000 * 60) > 0){
	    		delayText = getResources().getString(R.string.dd_delay)+":"+millisUntilFinished/1000/60 + " 分钟后"+("n".equals(delayState)?"关闭":"打开");
	    	}else{
	    		delayText = getResources().getString(R.string.dd_delay)+"："+second + " 秒后"+("n".equals(delayState)?"关闭":"打开");
	    	}

	    }  
	  
	}  

}
