/*
 * Shows and controls one networked device picked by the MAC passed in the launching intent. It
 * loads the device record, polls the device's status every three seconds, and sends open or close
 * commands from two buttons. Each command runs on its own Smart2Thread. Replies come back through
 * the Mina listener, a broadcast intent or an XMPP event, and all three go through doReceviMsg.
 * That method tags each reply and posts it to the Handler, and handleMessage updates the state
 * label, the progress dialogs and the stored device and shortcut records. A popup menu opens
 * rename, version detail and settings screens, using the version and settings data taken from the
 * replies.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2GetInfoUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceInfoModel;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

public class DeviceMainActivity extends RootActivity implements View.OnClickListener, Handler.Callback, MinaListener,MinaResponseTimeOutListener, View.OnLongClickListener{
      /**
       * Status poll timer created in onCreate and cancelled in onDestroy, so the polling outlives
       * onStop and only the isActivityOpen flag mutes its replies.
       */
      private Timer turnTimer;
      private String mac="";
      private String pwd="";
      private TextView device_state;
      /**
       * Phone MAC in lower case with dashes, used as the sender field of every status and
       * open/close command.
       */
      private String phoneMac;
      private TextView device_open;
      private TextView device_close;
      private DeviceModel dm;
      private Handler handler;
      private boolean isDirect=false;
      /**
       * Set true in onStart and initData and false in onStop; doReceviMsg and handleMessage drop
       * replies while it is false.
       */
      private boolean isActivityOpen;
      private ImageButton scene_control_menu;
      private PopupWindow pop;
      private TextView scene_control_menu_edit;
      private TextView scene_control_menu_info;
      private TextView ddinfo_restart;
      /**
       * State word taken from the last check# reply; the open and close buttons refuse to send
       * when it is "running" or already matches.
       */
      private String deviceState;
      private boolean isOpen=false;
      private String hardV="";
      private String softV="";
      private TextView device_share;
      private TextView device_auto;
      private MinaHandler minaHandler;
      private boolean isGetInfoOk;
      private boolean isGetVersionOk;
      private View restart_line;
      /**
       * Progress dialog shown while an open or close command is pending; acknowledgements in
       * handleMessage dismiss it.
       */
      private SuperProgressDialog myDialog;
      /**
       * Dialog shown from startup until the first status reply arrives; after 12000 ms it shows a
       * timeout toast.
       */
      private SuperProgressDialog checkDialog;
      /**
       * Third '#' field of the check reply; the settings menu entry won't open DeviceSetActivity
       * until it is non-empty.
       */
      private String setInfo;
	@Override
	protected void onStart() {
		// Set before the superclass call so replies arriving as the screen becomes visible are
		// already accepted.
		isActivityOpen=true;
		super.onStart();
	}
	@Override
	protected void onStop() {
		isActivityOpen=false;
		super.onStop();
	}
	private void initView(){
		device_state=(TextView) findViewById(R.id.device_state);
		device_open=(TextView) findViewById(R.id.device_open);
		device_open.setOnClickListener(this);
		device_close=(TextView) findViewById(R.id.device_close);
		device_close.setOnClickListener(this);
	}
	/**
	 * Needs device_state from initView and extras carrying a "mac" that has a stored device
	 * record, because dm.getPassword() is called at once.
	 */
	private void initData(){
		phoneMac=NetUtil.getMacAddress(this);
		// For example "AA:BB:CC:DD:EE:FF" becomes "aa-bb-cc-dd-ee-ff".
		phoneMac=phoneMac.replaceAll(":", "-").toLowerCase();
		Bundle bundle=getIntent().getExtras();
		mac=bundle.getString("mac");
		dm = DeviceDao.getDeviceByMac(this, mac);
		pwd=dm.getPassword();
		String openFlag=bundle.getString("isOpen");
		// A non-empty "isOpen" string wins: any value containing "open" means on. Without it, the
		// boolean "status" extra is used, which is false when absent.
		if(openFlag!=null&&!"".equals(openFlag)){
			isOpen=openFlag.contains("open");
		}else{
			isOpen=bundle.getBoolean("status");
		}
		// Checked with both the passed MAC and the stored record's MAC; either one being direct
		// sets the flag.
		isDirect=DataUtil.isDirect(this, mac);
		if (DataUtil.isDirect(this, dm.getMac())) {
			isDirect = true;
		}
		isActivityOpen=true;
		if(isOpen){
			   device_state.setText("开");
		}else{
			   device_state.setText("关");
		}
		checkDialog = ShowDialogUtil
				.showSuperProgressDiaglog(
						this,
						getResources().getString(R.string.title_alert),
						"loading",
						12000, new SuperProgressDialog.OnTimeOutListener() {
							@Override
							public void onTimeOut(SuperProgressDialog dialog) {
								Toast.makeText(
										DeviceMainActivity.this,
										getResources().getString(
												R.string.timeout),
										Toast.LENGTH_LONG).show();
							}
						});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
	        setContentView(R.layout.device_main);
	        // The Handler is created before anything that sends commands, because every
	        // Smart2Thread and the polling task post replies to it.
	        handler = new Handler(this);
	    	minaHandler = new MinaHandler(this, this);
	        initCommonHeader();
	        commen_top_bar.setBackgroundResource(R.drawable.device_main_foot);
	        commonheaderrightbtn.setBackgroundResource(R.drawable.device_more);
	        commonheaderrightbtn.setOnClickListener(this);
	        commonheaderleftbtn.setBackgroundResource(R.drawable.device_back);
			commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	        // initView must run before initData, which writes to device_state.
	        initView();
	        initData();
	        scene_control_menu=(ImageButton) findViewById(R.id.scene_control_menu);
	        // initPop inflates the menu views that initPopViewLine then hides, so this order is
	        // required.
	        initPop();
	        initPopViewLine();
	        // poll the device status every 3 seconds
	        TimerTask turnTimerTask = new TimerTask() {
			@Override
			public void run() {
				  // Status request in the form "wan_phone%<phoneMac>%<pwd>%check#status%window";
				  // its reply ends with "window_ack" and is parsed in handleMessage.
				  String cmd = "wan_phone%" + phoneMac + "%" + pwd
							+ "%check#status%window";
					String userJID = mac + "@device-hub.example";
					Smart2Thread st2 = new Smart2Thread(cmd, userJID,DeviceMainActivity.this, phoneMac, handler,dm,"", minaHandler);
					st2.start();
			}
		};
	    turnTimer = new Timer();
	    // First run after 1 ms, then every 3000 ms on the timer's thread; each tick starts a new
	    // Smart2Thread.
	    turnTimer.schedule(turnTimerTask,1,3000);
	    }
	private void initPopViewLine(){
		 // Hides the restart entry, its divider and the auto entry, even though initPop made the
		 // auto entry visible.
		 ddinfo_restart.setVisibility(View.GONE);
		 restart_line.setVisibility(View.GONE);
		 device_auto.setVisibility(View.GONE);
	}
	private void initPop(){
		View view=getLayoutInflater().inflate(R.layout.scene_control_menu,null);
		scene_control_menu_edit=(TextView) view.findViewById(R.id.scene_control_menu_edit);
		scene_control_menu_edit.setText(getResources().getString(R.string.ddinfo_menu_update));
		scene_control_menu_edit.setClickable(true);
		scene_control_menu_edit.setFocusable(true);
		scene_control_menu_info=(TextView)view.findViewById(R.id.scene_control_menu_update);
		scene_control_menu_info.setText(getResources().getString(R.string.ddinfo_name_title));
		scene_control_menu_info.setClickable(true);
		scene_control_menu_info.setFocusable(true);
		restart_line=view.findViewById(R.id.restart_line);
		ddinfo_restart=(TextView)view.findViewById(R.id.device_restart);
		ddinfo_restart.setText(getResources().getString(R.string.ddinfo_restart));
		ddinfo_restart.setClickable(true);
		ddinfo_restart.setFocusable(true);
		device_share=(TextView)view.findViewById(R.id.device_share);
		device_share.setText("设置");
		device_share.setClickable(true);
		device_share.setFocusable(true);
		device_share.setVisibility(View.VISIBLE);
		Drawable br_icon=getResources().getDrawable(R.drawable.ddinfo_set);
   	 	br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
   	 	device_share.setCompoundDrawables(br_icon, null, null, null);
   	 	device_auto=(TextView)view.findViewById(R.id.device_auto);
		device_auto.setClickable(true);
		device_auto.setFocusable(true);
		device_auto.setVisibility(View.VISIBLE);
		br_icon=getResources().getDrawable(R.drawable.ddinfo_ico);
   	 	br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
   	 	scene_control_menu_info.setCompoundDrawables(br_icon, null, null, null);
   	 	br_icon=getResources().getDrawable(R.drawable.scene_control_menu_update_icon);
   	 	br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
   	 	scene_control_menu_edit.setCompoundDrawables(br_icon, null, null, null);
		// A focusable popup with a background drawable, so a touch outside it dismisses it.
		pop=new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		scene_control_menu_edit.setOnClickListener(this);
		scene_control_menu_info.setOnClickListener(this);
		ddinfo_restart.setOnClickListener(this);
		device_share.setOnClickListener(this);
		device_auto.setOnClickListener(this);
	}
	@Override
	public boolean handleMessage(Message msg) {
		 if (!isActivityOpen) {
				return false;
			}
		 String backMsg=""+msg.obj;
		 LogUtil.logMsg(this, "===="+"back"+"===="+backMsg);
		 // Example: "x%mac%y%check#open#abc%window_ack" gives field 3 "check#open#abc", so
		 // backState is "open" and setInfo is "abc". The reply needs at least four '%' fields, and
		 // a check reply needs three '#' parts.
		 if(msg.what==221||backMsg.endsWith("window_ack")){
			   String state=backMsg.split("%")[3];
			   if(state.startsWith("check#")){
				     String backState=state.split("#")[1];
					 setInfo=state.split("#")[2];
					if(checkDialog!=null){
						checkDialog.dismiss();
					}
				   if("open".equals(backState)){
					   device_state.setText("状态：开");
				   }else if("close".equals(backState)){
					   device_state.setText("状态：关");
				   }else{
					   // Any state other than "open" or "close" is shown as running.
					   device_state.setText("状态：运行中");
				   }
				   deviceState=backState; 
			   }else if(state.startsWith("operate#set#")){
				   if(myDialog!=null){
						myDialog.dismiss();
				   }
			   }else{
				   if(myDialog!=null){
						myDialog.dismiss();
				    }
			   }
		 }else{
		 // Message 323 triggers a relay status query sent through XMPPUtil.
		 if(msg.what==323){
			 String address="xx@getDeviceStatus.device-hub.example";
			 String message="wan_phone%"+mac+"%"+pwd+"%check%relay";
		     DeviceModel model=DeviceDao.getDeviceByMac(this, mac);
			 XMPPUtil.getInstance(this).sendEncodeMessage(address, message,this, handler,"", model, "getDeviceStatus",minaHandler);
		 }
		 // Message 1 comes from a version reply with empty fields; it closes the dialog and shows
		 // a "device info not found" toast.
		 if(msg.what==1){
			 if(myDialog!=null){
		    	    myDialog.dismiss();
		     }
		     Toast.makeText(this, "暂未发现设备信息", Toast.LENGTH_LONG).show();
		 }else{
			switch (msg.arg1) {
			  case 111:
				  if(myDialog!=null){
				    	  myDialog.dismiss();
				  }
				  // A reply containing "retry" only produces the "socket was reset" toast and
				  // skips the state update.
				  if(backMsg.contains("retry")){
					  Toast.makeText(this, "插座被重置", Toast.LENGTH_LONG).show();
				  }else{
					  String[] msgs = (""+msg.obj).split("%");
					  if (msgs.length >= 2) {
							if (mac.equals(msgs[1])) {
								// Any state word other than "close" counts as on. The label, the
								// shortcut's "open"/"closed" flag and the device status are all
								// written together. A lan_device reply matches this block and the
								// next, so both run.
								if (backMsg.contains("rack")&&(backMsg.startsWith("wan_device")||backMsg.startsWith("lan_device"))) {
									ShortCutModel shortModel = ShortcutDao.getShortcutByDeviceid(this, dm.getId());
									if(myDialog!=null){
										myDialog.dismiss();
									}
									String backState = backMsg.split("%")[3];
									isOpen= !"close".equals(backState);
									if (isOpen) {
									   shortModel.setIsOn("open");
									   ShortcutDao.updateShortcut(this, shortModel);
									   device_state.setText("开");
									   dm.setStatus(backState);
									   DeviceDao.updateDevice(this, dm);
									} else {
									   shortModel.setIsOn("closed");
									   ShortcutDao.updateShortcut(this, shortModel);
									   device_state.setText("关");
									   dm.setStatus(backState);
									   DeviceDao.updateDevice(this, dm);
									}
								}
								// A wan_server rack reply also ends the startup loading dialog.
								if (backMsg.contains("rack")&&(backMsg.startsWith("wan_server")||backMsg.startsWith("lan_device"))) {
									if(checkDialog!=null){
										checkDialog.dismiss();
									}
									ShortCutModel shortModel = ShortcutDao.getShortcutByDeviceid(this, dm.getId());
									String backState = backMsg.split("%")[3];
									isOpen= !"close".equals(backState);
									if (isOpen) {
									   shortModel.setIsOn("open");
									   ShortcutDao.updateShortcut(this, shortModel);
									   device_state.setText("开");
									   dm.setStatus(backState);
									   DeviceDao.updateDevice(this, dm);
									} else {
									   shortModel.setIsOn("closed");
									   ShortcutDao.updateShortcut(this, shortModel);
									   device_state.setText("关");
									   dm.setStatus(backState);
									   DeviceDao.updateDevice(this, dm);
									}
								}
						  }
					  }
				  }
				  break;
			case 112:
				 if(myDialog!=null){
			    	  myDialog.dismiss();
			    }
				String[] msgs = backMsg.split("%");
				// A reply for this MAC without "pack" is reported as a timeout toast.
				if (msgs.length >= 2) {
					if (mac.equals(msgs[1])) {
						if (!backMsg.contains("pack")) {
							if (backMsg.contains("rack")) { 
								   if(myDialog!=null){
		 								myDialog.dismiss();
									}
								}
							Toast.makeText(this,
									getResources().getString(R.string.timeout),
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			default:
				break;
		 }
		}
		 }
		return false;
	}
	
	/**
	 * 处理返回消息
	 * @param bsgMsg
	 */
	private void doReceviMsg(String bsgMsg){
		LogUtil.logMsg(this, "=====doReceviMsg=back====="+bsgMsg);
		if (bsgMsg != null) {
			Message message = Message.obtain();
			String[] msgs = bsgMsg.split("%");
			if(isActivityOpen&&msgs.length >= 2){
				if(mac.equals(msgs[1])){
					if (bsgMsg.endsWith("window_ack")) {
					  message.what=221;
					  message.obj=bsgMsg;
				      handler.sendMessage(message);
					}else if(bsgMsg.endsWith("lack")) {
						message.arg1 = 111;
						message.obj = bsgMsg;
						handler.sendMessage(message);
					} else if (bsgMsg.contains("rack")) {
						message.arg1 = 111;
						message.obj = bsgMsg;
						handler.sendMessage(message);
					} else if (bsgMsg.contains("tack")) {
						// A "tack" reply is forwarded only when it carries check#.
						// Smart2GetInfoUtil turns it into a DeviceInfoModel sent with arg1 113.
						if (bsgMsg.contains("check#")) {
							String allCmd = "wan_phone%" + phoneMac + "%"
									+ pwd + "%";
							DeviceInfoModel dif = Smart2GetInfoUtil
									.getSmart2Info(this, bsgMsg, mac, pwd,
											allCmd, isDirect, dm);
							message.arg1 = 113;
							message.obj = dif;
							handler.sendMessage(message);
						}
					} else if (bsgMsg.contains("back")) {
						message.arg1 = 211;
						message.obj = bsgMsg;
						handler.sendMessage(message);
					} else if (bsgMsg.endsWith("version_ack")) {
						// "%#%" means the device sent empty version fields. Otherwise a field 3
						// such as "1.2-7#3" gives softV "1.2" and hardV "3".
						if (bsgMsg.contains("%#%")) {
							Message msg = Message.obtain();
							msg.what = 1;
							handler.sendMessage(msg);
						}else{
							 softV = bsgMsg.split("%")[3].split("#")[0].split("-")[0];
							 hardV = bsgMsg.split("%")[3].split("#")[1];
							 isGetVersionOk=true;
						}
					}
				}
			}
		}
	}
	@Override
	public void receiveMsg(Object backMsg) {
		// Null becomes the string "null", whose split has fewer than two fields, so doReceviMsg
		// ignores it.
		String bsgMsg = backMsg + "";
		doReceviMsg(bsgMsg);
	}
	@Override
	public void doWhenTimeOut(IoSession session) {
		
	}
	@Override
	public void onClick(View v) {
	    Bundle bundle=null;
	    Intent intent =null;
		switch (v.getId()) {
		// Toggles the menu. The x offset is the screen width minus half the submenu width,
		// anchored under scene_control_menu.
		case R.id.commonheaderrightbtn:
			if(pop.isShowing()){
				pop.dismiss();
			}else{
				DisplayMetrics dm = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(dm);
		        int screenWidth=dm.widthPixels-(int)getResources().getDimension(R.dimen.scene_control_submenu_width)/2;
		        pop.showAsDropDown(scene_control_menu,screenWidth,(int)getResources().getDimension(R.dimen.scene_control_submenu_y));
			}
			break;
		case R.id.scene_control_menu_edit:
			 if(pop.isShowing()){
				    pop.dismiss();
			 }
			 bundle=new Bundle();
	         bundle.putString("name", dm.getName());
	         bundle.putString("title", mac);
	         bundle.putString("type", "deviceInfo");
	         intent=new Intent();
	         intent.setClass(this, UpdateTitleActivity.class);
	         intent.putExtras(bundle);
	         startActivity(intent);
			break;
		case R.id.scene_control_menu_update:
			// While no version has arrived, it asks again and shows a wait alert. Once softV is
			// filled, the detail screen opens with both versions, the password and the direct
			// flag.
			if(softV==null||"".equals(softV)){
				checkDevcieVerison();
				AlertUtil.nomalAlert( getResources().getString(
				        R.string.title_alert),
				        getResources().getString(R.string.ddinfo_get_wait),this);
			}else{
			   if(pop.isShowing()){
				    pop.dismiss();
			   }
			   bundle=new Bundle();
			   bundle.putString("hardV", hardV);
			   bundle.putString("softV", softV);
			   bundle.putString("mac", mac);
			   bundle.putString("pwd", pwd);
			   bundle.putString("ddinfo_name", dm.getName());
			   bundle.putBoolean("isDirect", isDirect);
		       intent=new Intent();
		       intent.setClass(this, DeviceDetailInfoActivity.class);
		       intent.putExtras(bundle);
		       startActivity(intent);
		       if(myDialog!=null){
	  				myDialog.dismiss();
       			}
		   }
		   break;
		case R.id.device_open:
			// A command is sent only when the last polled state allows it. An unknown or null
			// state (no reply yet) always sends.
			if("running".equals(deviceState)){
				Toast.makeText(this,"设备运行中,请稍候再试...", Toast.LENGTH_LONG).show();
			}
			else if("open".equals(deviceState)){
				Toast.makeText(this,"设备已在打开状态", Toast.LENGTH_LONG).show();
			}else{
				myDialog = ShowDialogUtil
						.showSuperProgressDiaglog(
								DeviceMainActivity.this,
								getResources().getString(R.string.title_alert),
								"loading",
								12000, new SuperProgressDialog.OnTimeOutListener() {
									@Override
									public void onTimeOut(SuperProgressDialog dialog) {
										Toast.makeText(
												DeviceMainActivity.this,
												getResources().getString(
														R.string.timeout),
												Toast.LENGTH_LONG).show();
									}
								});
				// The open command has the same shape as the status poll, with operate#open in
				// place of check#status; its acknowledgement dismisses myDialog.
				String cmd = "wan_phone%" + phoneMac + "%" + pwd
						+ "%operate#open%window";
				String userJID = mac + "@device-hub.example";
				Smart2Thread st2 = new Smart2Thread(cmd, userJID,DeviceMainActivity.this, phoneMac, handler,dm, "",minaHandler);
				st2.start();
			}
			break;
		case R.id.device_close:
			if("running".equals(deviceState)){
				Toast.makeText(this, "设备运行中,请稍候再试...",Toast.LENGTH_LONG).show();
			}
			else if("close".equals(deviceState)){
				Toast.makeText(this, "设备已在关闭状态",Toast.LENGTH_LONG).show();
			}else{
				myDialog = ShowDialogUtil
						.showSuperProgressDiaglog(
								DeviceMainActivity.this,
								getResources().getString(R.string.title_alert),
								"loading",
								12000, new SuperProgressDialog.OnTimeOutListener() {
									@Override
									public void onTimeOut(SuperProgressDialog dialog) {
										Toast.makeText(
												DeviceMainActivity.this,
												getResources().getString(
														R.string.timeout),
												Toast.LENGTH_LONG).show();
									}
								});

				// Close command, built the same way as the open command with operate#close.
				String ccmd = "wan_phone%" + phoneMac + "%" + pwd
						+ "%operate#close%window";
				String cuserJID = mac + "@device-hub.example";
				Smart2Thread cst2 = new Smart2Thread(ccmd, cuserJID,DeviceMainActivity.this, phoneMac, handler,dm, "",minaHandler);
		        cst2.start();
			}
			break;
		case R.id.device_share:
			if(myDialog!=null){
 				myDialog.dismiss();
			 }
		   if(pop.isShowing()){
       			pop.dismiss();
		   }
		   // setInfo comes only from a check# status reply, so settings stay blocked until one has
		   // been parsed.
		   if(setInfo==null||"".equals(setInfo)){
			        AlertUtil.nomalAlert( getResources().getString(
					        R.string.title_alert),
					        getResources().getString(R.string.ddinfo_get_wait),this);
		    }else{
		         Bundle bd=new Bundle();
		         bd.putString("setInfo", setInfo);
		         bd.putString("mac", mac);
		         Intent it=new Intent(this, DeviceSetActivity.class);
		         it.putExtras(bd);
		         startActivity(it);
		    }
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	@Override
	public void initHongMiHeader() {
		
	}
	@Override
	public void doReceive(Intent intent) {
		// Broadcast replies carry the text in "msgBody"; a missing extra gives null, which
		// doReceviMsg ignores.
		String bsgMsg = intent.getStringExtra("msgBody");
		doReceviMsg(bsgMsg);
	}
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		String body=event.msg;
		doReceviMsg(body);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further polls; a Smart2Thread already started still runs to its end.
		if(turnTimer!=null){
			turnTimer.cancel();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the record so a name changed in UpdateTitleActivity appears in the header, and
		// asks for the version again.
		dm = DeviceDao.getDeviceByMac(this, mac);
		commonheadertitle.setText(dm.getName());
		checkDevcieVerison();
	}
	
	private void checkDevcieVerison(){
		// Sends the version request only when DataUtil.checkMac does not return 1 and the network
		// is up. The reply ends with "version_ack" and fills softV and hardV in doReceviMsg.
		if(DataUtil.checkMac(mac)!=1&&NetUtil.isNetConnect()){
			String lightCmd = "wan_phone%" + mac + "%" + pwd
                    + "%check#version%request";
            String userJID = mac + "@getDeviceInfo.device-hub.example";
            Smart2Thread s = new Smart2Thread(lightCmd, userJID,
                    DeviceMainActivity.this, phoneMac,
                    handler,dm, "getDeviceInfo",minaHandler);
            s.start();
		}else{
			 Bundle bundle=new Bundle();
			 bundle.putString("hardV", hardV);
			 bundle.putString("softV", softV);
			 bundle.putString("mac", mac);
		}
	}
}
