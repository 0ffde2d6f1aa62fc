/*
 * Watches the phone battery while a plug charges it, and ends charge protection when charging is
 * done or has stopped. onStart reads the plug MAC, password and routing flags from the intent,
 * builds the main-thread Handler, then registers a battery receiver. A full battery sends a close
 * command, a charging battery below 99 sets a delayed timer on the plug, and a non-charging
 * battery ends the service. Replies from EventBus, the Mina listener or SmartThread reach the
 * Handler, which resets the icon, unsets the timer and stops. The static isProtect, isFirst and
 * dev_mac outlive any single instance.
 */
package com.brilavel.smartknorns.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.brilavel.smartknorns.activity.DeviceDetailActivity;
import com.brilavel.smartknorns.activity.ShowDialogActivity;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.GetMobieIpUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.OldConnectUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.mina.core.session.IoSession;

public class ProtectService extends Service implements MinaListener,MinaResponseTimeOutListener{
	private static final String TAG="ServiceDemo";
	public static final String ACTION = "com.brilavel.smartplugcronus.service.ProtectService";
	/**
	 * Last battery percentage worked out by the receiver; isCharge uses it to size the timer.
	 */
	public int electrictLV=0;
	private Handler mHandler=null;
	private BroadcastReceiver mbatteryReceiver;
	private String pwd;
	public static boolean isProtect=false;
	private boolean isDirect;
	private String cmd,confirmBeforeCmd,confirmAfterCmd;
	private int port;
	private String userIp;
	boolean cmdLock=false;
	public static String dev_mac;
	private MinaHandler minaHandler;
	private DeviceModel deviceModel;
	/**
	 * Set to 0 in onStart and raised only by the 111 branch; once it is 1, neither Handler branch
	 * resets the icon or stops the service.
	 */
	private int index;
	/**
	 * Cleared by isChargeOK and notCharge, so later battery broadcasts do not repeat the full or
	 * not-charging dialogs.
	 */
	private boolean isFirstShow=true;
	private final int fullElectrict=100;
	boolean isDirectThread=false;
	/**
	 * Static, so it survives the service stopping and restarting in the same process; nothing in
	 * this class sets it back to true, so isCharge acts once per process.
	 */
	public static boolean isFirst=true;
	/**
	 * EventBus callback, registered by method name in onCreate; only messages containing "rack"
	 * are forwarded as arg1 33, the same path doReceviMsg uses for Mina replies.
	 */
	public void XmppConnectionEvent(XmppConnectionEvent event) {
    	if(event.msg!=null){
    		
    		String backMsg = event.msg;
    		Message message=Message.obtain();
    		if(backMsg.contains("rack")){//收到设备返回的数据
    			message.arg1=33;
    			message.obj=backMsg;
    			mHandler.sendMessage(message);
    		}
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Paired with the unregister in onDestroy.
		EventBus.getDefault().register(this,"XmppConnectionEvent", XmppConnectionEvent.class);
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent carries no MAC or password, so the service stops instead of building
		// commands.
		if (intent == null){
			this.stopSelf();
		}else{
			// The Handler and Mina handler must exist before protect_device runs, because every
			// battery path hands mHandler and minaHandler to the send threads.
			this.minaHandler=new MinaHandler(this,this);
			mHandler=new Handler(){
				public void handleMessage(Message msg) {
					if(msg.arg1==33){//接受到数据，设备已响应
						// The reply text is not inspected here; any arg1 33 message resets the
						// icon, unsets the plug timer and stops the service.
						if(index!=1){
							isProtect=false;
							Resources res = getResources(); 
							Drawable br_icon=res.getDrawable(R.drawable.device_protect);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							DeviceDetailActivity.device_protect.setCompoundDrawables(null, br_icon, null, null);
							stopElectrictDelay();
							ProtectService.this.stopSelf();	
						}
					}else if(msg.arg1==111){
						String string=""+msg.obj;
						if(!string.endsWith("tack")){
							if(index!=1){
								index++;
								isProtect=false;
								Resources res = getResources(); 
								Drawable br_icon=res.getDrawable(R.drawable.device_protect);
								br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
								DeviceDetailActivity.device_protect.setCompoundDrawables(null, br_icon, null, null);
								stopElectrictDelay();
								ProtectService.this.stopSelf();	
							}
						}
					}
				}
			};
			// These extras feed every command string; the MAC also selects the device row and the
			// send path.
			dev_mac=intent.getStringExtra("mac");
			pwd=intent.getStringExtra("pwd");
			userIp=intent.getStringExtra("userIp");
			isDirect=intent.getBooleanExtra("isDirect", false);
			deviceModel=DeviceDao.getDeviceByMac(ProtectService.this, dev_mac);
			// Close request for the old-plug path in isChargeOK, sent by SmartThread together with
			// the confirm prefix and suffix below.
			cmd="wan_phone%"+dev_mac+"%"+pwd+"%close%"+"request";
			confirmBeforeCmd="wan_phone%"+dev_mac+"%"+pwd+"%confirm#";
			confirmAfterCmd="%"+"request";
			index=0;
			super.onStart(intent, startId);
			protect_device();
		}
	}
	
	
	/**
	 * Builds the receiver only once per instance; because the battery broadcast is sticky, the
	 * first reading arrives right after registration.
	 */
	public void protect_device() {
			try {   
				//电池状态广播
		    	if(mbatteryReceiver==null){
					mbatteryReceiver=new BroadcastReceiver() {
			    		@Override
			    		public void onReceive(Context context, Intent intent) {
			    			// 得到当前电量
			    			int level = intent.getIntExtra("level", 0);
			    			// 得到当前电池的总电量
			    			int scale = intent.getIntExtra("scale", 100);
			    			// For example, level 45 of scale 50 gives 45*100/50 = 90; integer
			    			// division rounds down, so 99.6% reads as 99.
			    			electrictLV=(level * 100) / scale;
			    			int status=intent.getIntExtra("status",1);
			    			if(electrictLV==100){//电量充满
			    				if(isFirstShow){
			    					isChargeOK();
			    				}
			    			}
			    			// A reading of 99 with status 1 or 2 matches none of the three
			    			// branches and is ignored.
			    			if(electrictLV<99){//电量小于99
			    				if(status==1 || status==2){//且状态为1或2
			    					isCharge();
			    				}
			    			}
			    			if(electrictLV!=100&&status!=1 && status!=2){//电量没满且状态不为1或2
			    				if(isFirstShow){
			    					notCharge();
			    				}
			    			}
			    		}
			    	};
		    	}
		        this.registerReceiver(this.mbatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));   
				   
			} catch (Exception e) {
				e.printStackTrace();
			}   
	}
	/**
	 * isFirstShow is cleared at once, so another broadcast at 100 does not show the dialog or send
	 * the close command a second time.
	 */
	private void isChargeOK() {
		isProtect=false;
		isFirstShow=false;
		Drawable br_icon =getResources().getDrawable(R.drawable.device_protect);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
		DeviceDetailActivity.device_protect.setCompoundDrawables(null, br_icon, null, null);
		//调用本地的提示框
		Intent intent2=new Intent();
		intent2.putExtra("img", getResources().getString(R.string.fullelectrict));
		intent2.putExtra("type", "notShowMore");
		intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent2.setClass(this, ShowDialogActivity.class);
		this.startActivity(intent2);
		if(dev_mac.startsWith("00:15")){//如果是老插座，调用老的断电
			// SmartThread blocks on UDP sockets, so it runs on its own thread rather than the
			// receiver's.
			new Thread(){
				public void run(){
					SmartThread(ProtectService.this.cmd, confirmBeforeCmd, confirmAfterCmd, port);
				}
			}.start();
		}else{
			String phoneMac=NetUtil.getMacAddress(this);
			phoneMac=phoneMac.replaceAll(":", "-").toLowerCase();//统一转换成-，小写;
			String cmd="wan_phone%"+phoneMac+"%"+pwd+"%close%relay";
			String userJID=dev_mac+"@plug.example";
			// Five threads are started, each sending the same close command on its own.
			int rnd=5;
			for(int i=0;i<rnd;i++){
				Smart2Thread st2=new Smart2Thread(cmd,userJID,this,phoneMac,mHandler,deviceModel,"",minaHandler);
				st2.start();
			}
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction("norvoro.basebroadcast");
		}
		Toast.makeText(this, getResources().getString(R.string.fullelectrict), Toast.LENGTH_LONG).show();
	}
	/**
	 * Called on each charging reading below 99; isProtect is set every time, but only the first
	 * call in the process sends the timer.
	 */
	private void isCharge() {
		isProtect=true;
		if(isFirst){
			Intent i=new Intent();
			i.putExtra("img", getResources().getString(R.string.openprotect_ok));
			i.putExtra("type", "notShowMore");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setClass(this, ShowDialogActivity.class);
			this.startActivity(i);
			int time_5min=4;
			int needElectrict=100-electrictLV;
			// Four units per missing percent, e.g. at 80% it is (100-80)*4 = 80, used both in the
			// command and as the third offset for the end time.
			int allNeedTime=needElectrict*time_5min;
			// 延时开的时间
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
			Date nowDate=new Date(System.currentTimeMillis());
			String nowDateStr=df.format(nowDate);
			String delayTime=TimerUtil.addDate(nowDateStr, "yyyy-MM-dd-HH:mm:ss", new int[]{0,0,allNeedTime});
			// A checkMac result of 1 uses Smart1Thread on a fixed port, addressed by the plug MAC;
			// any other result uses Smart2Thread, addressed by the plug JID and the phone MAC,
			// with "#relay" added.
			if(DataUtil.checkMac(dev_mac)==1){


				String cmd="wan_phone%"+dev_mac+"%"+pwd+"%alarm#1025#y#"+allNeedTime+"#n#"+delayTime+"#y#0#set"+"%timer";
				int port=45398;
				String confirmBeforeCmd="wan_phone%"+dev_mac+"%"+pwd+"%confirm#";
				String confirmAfterCmd="%timer";
				Smart1Thread st=new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd, mHandler, port, isDirect,ProtectService.this);
				st.start();
				/**写入日志**/
				LogUtil.logMsg(ProtectService.this,"~~~````"+hidePwd(cmd));
				/**写入日志**/
			}else{
				String userJID=dev_mac+"@plug.example";
				String phoneMac=NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();//统一转换成-，小写;
				String cmd="wan_phone%"+phoneMac+"%"+pwd+"%alarm#1025#y#"+allNeedTime+"#n#"+delayTime+"#y#0#set#relay"+"%timer";
				Smart2Thread st2=new Smart2Thread(cmd,userJID,this,phoneMac,mHandler,deviceModel,"",minaHandler);
				st2.start();
				/**写入日志**/
				LogUtil.logMsg(ProtectService.this,"~~~````"+hidePwd(cmd));
				/**写入日志**/
			}
		}
		isFirst=false;
	}
	private void notCharge() {
		isProtect=false;
		isFirstShow=false;
		Resources res = getResources(); 
		Drawable br_icon=res.getDrawable(R.drawable.device_protect);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
		DeviceDetailActivity.device_protect.setCompoundDrawables(null, br_icon, null, null);
		Intent i=new Intent();
		i.putExtra("img", getResources().getString(R.string.chargeProtectionMessage));
		i.putExtra("type", "showMore");
		i.putExtra("url", "https://help.example/kb/articles/763");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setClass(this, ShowDialogActivity.class);
		this.startActivity(i);
		// The timer is unset before stopSelf, and onDestroy sends the unset again.
		stopElectrictDelay();
		this.stopSelf();//不在充电，服务结束
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		stopElectrictDelay();
		super.onDestroy();
		// The receiver exists only once protect_device has run.
		if (mbatteryReceiver != null)    //某些极端情况下this.mbatteryReceiver可能为null 
			this.unregisterReceiver(this.mbatteryReceiver);  
		
	}
	
	/**
	 * Sends an "unset" timer command with fixed count and date fields, routed the same way as
	 * isCharge; it does nothing when dev_mac is null or empty.
	 */
	private void stopElectrictDelay() {
		if(dev_mac!=null && ! "".equals(dev_mac)){
			if(DataUtil.checkMac(dev_mac)==1){
				String cmd="wan_phone%"+dev_mac+"%"+pwd+"%alarm#1025#y#"+1+"#n#"+"2015-1-1"+"-"+"10:10:00"+"#y#0#unset"+"%timer";
				int port=45398;
				String confirmBeforeCmd="wan_phone%"+dev_mac+"%"+pwd+"%confirm#";
				String confirmAfterCmd="%timer";
				Smart1Thread st=new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd, mHandler, port, isDirect,ProtectService.this);
				st.start();
				/**写入日志**/
				LogUtil.logMsg(ProtectService.this,"~~~````"+hidePwd(cmd));
				/**写入日志**/
			}else{
				String userJID=dev_mac+"@plug.example";
				String phoneMac=NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();//统一转换成-，小写;
				String cmd="wan_phone%"+phoneMac+"%"+pwd+"%alarm#1025#y#"+1+"#n#"+"2015-1-1"+"-"+"10:10:"+"10"+"#y#0#unset#relay"+"%timer";
				Smart2Thread s2t=new Smart2Thread(cmd,userJID,ProtectService.this,phoneMac,mHandler,deviceModel,"",minaHandler);
				s2t.start();
				/**写入日志**/
				LogUtil.logMsg(ProtectService.this,"~~~````"+hidePwd(cmd));
				/**写入日志**/
			}
		}
	}
	/**
	 * Masks every occurrence of the password; an empty password is skipped because replacing ""
	 * would insert *** between every character.
	 */
	private String hidePwd(String text){//日志中隐藏密码
		if(pwd==null||"".equals(pwd)){
			return text;
		}
		return text.replace(pwd, "***");
	}
	/**
	 * Up to five attempts; the first two go to the resolved server host when not direct and
	 * online, later ones go to a LAN host with wan_phone rewritten to lan_phone, and that rewrite
	 * carries over to the remaining attempts.
	 */
	public void SmartThread(String cmd,String confirmBeforeCmd,String confirmAfterCmd,int port) {
		int sendtimes=5;
		for(int i=1;i<=sendtimes;i++){
			try {
				String hostIp;
				if(!isDirect&&i<=2&&NetUtil.isNetConnect()){
					InetAddress x=InetAddress.getByName("server.example");
					hostIp=x.getHostAddress();
				}else{
					// Offline uses userIp from the intent; online uses the address from
					// GetMobieIpUtil.
					if(!NetUtil.isNetConnect()){
						hostIp=userIp;
					}else{
						hostIp=GetMobieIpUtil.getIP(ProtectService.this);
					}
					cmd=cmd.replace("wan_phone", "lan_phone");
					confirmBeforeCmd=confirmBeforeCmd.replace("wan_phone", "lan_phone");
				}
				// Each attempt opens a new socket with a 5-second timeout and closes it in
				// finally; a timeout throws and counts as a failed attempt.
				DatagramSocket socket=new DatagramSocket();
				String backMsg;
				try{
					socket.setSoTimeout(5000);
					backMsg = OldConnectUtil.socketConnect(cmd,hostIp,socket,45398);
				}finally{
					socket.close();
				}
				if(!"".equals(confirmBeforeCmd)){
					// Takes the token between "confirm#" and the next "%", e.g. "a%confirm#42%b"
					// gives confirmBeforeCmd+"42"+confirmAfterCmd; a reply without "confirm#"
					// throws and the attempt is retried.
					String con=backMsg.split("confirm#")[1].split("%")[0];
					String conCmd=confirmBeforeCmd+con+confirmAfterCmd;
					DatagramSocket socket1=new DatagramSocket();
					try{
						socket1.setSoTimeout(5000);
						OldConnectUtil.socketConnect(conCmd,hostIp,socket1,45398);
					}finally{
						socket1.close();
					}
				}
				Message msg=new Message();
				msg.arg1=33;
				msg.obj="ok";
				mHandler.sendMessage(msg);
				// Setting i past sendtimes ends the loop after the first success.
				i=10;
				LogUtil.logMsg(ProtectService.this, "~`~`323333333333333");
			} catch (Exception e) {					
				e.printStackTrace();
				LogUtil.logMsg(ProtectService.this, "~`~`ttttttttttttttttttttt");
				// Only the fifth failure posts arg1 112; earlier failures just retry.
				if(i>4){
					Message msg=new Message();
					msg.arg1=112;
					msg.obj="tiem";
					mHandler.sendMessage(msg);
				}
			}
		}			
	}
	
	@Override
	public void doWhenTimeOut(IoSession session) {
		
	}
	@Override
	public void receiveMsg(Object backMsg) {
		// A null reply becomes the text "null" and is then filtered like an EventBus message.
		String bsgMsg=""+backMsg;
		doReceviMsg(bsgMsg);
	}
	private void doReceviMsg(String bsgMsg) {
		Message message=Message.obtain();
		if(bsgMsg.contains("rack")){
			message.arg1=33;
			message.obj=bsgMsg;
			mHandler.sendMessage(message);
		}
	}
}
