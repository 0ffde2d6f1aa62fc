/*
 * Runs a background Android service that keeps a LAN discovery loop going over one UDP socket.
 * UdpBroadcast sends a heartbeat to port 27431 every configSleepTime milliseconds while Wi-Fi is
 * connected. ReceiveThread reads the replies on the same socket and turns each one into device,
 * plugin and shortcut rows in the local database. SwitchReceiver lets other components set the
 * shared fields ip, currentConfigureMac, isdirect and isUDPOn, and stop or restart the heartbeat.
 * NetStatReceiver posts an XMPP relogin event when Wi-Fi comes up. Bind requests go out through
 * MinaUtil with a BindFailRecordModel row saved for each one, and minaHandler deletes that row
 * when a matching reply arrives.
 */
package com.brilavel.smartknorns.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.DateUtil;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.WifiAdmin;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.DevicePluginDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.BindFailRecordModel;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.ConfigEvent;
import com.brilavel.smartknorns.event.XmppReloginEvent;
import com.brilavel.smartknorns.fragment.WirelessConfigureNewFragment;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

import smartplug.JniC;

/**
 * The service returns no binder, so it is driven only by being started and by the broadcasts it
 * registers for; its Handler.Callback consumes no messages.
 */
public class BaseUdpBroadcastService extends Service implements Handler.Callback {
	/**
	 * Used both to register NetStatReceiver in onCreate and to filter intents in its onReceive, so
	 * the two uses must change together.
	 */
	public static final String netACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * UdpBroadcast reads this static before every sleep, so a change takes effect on the next
	 * heartbeat cycle of any running loop.
	 */
	public static int configSleepTime = 5000;//默认5秒
	/**
	 * SwitchReceiver can set this from an intent extra, but UdpBroadcast overwrites it on every
	 * cycle where Wi-Fi is connected, so an intent value lasts at most until the next heartbeat.
	 */
	private String ip;
	/**
	 * Mac of the last device whose reply contained "config". ReceiveThread compares against it so
	 * that the finish broadcast and main bind for one device are not repeated on every heartbeat
	 * reply from it.
	 */
	public static String tempMac = "";
	/**
	 * ReceiveThread compares the replying mac against this before broadcasting add_plc; nothing in
	 * this class assigns it.
	 */
	public static String tempPlcMac = "";
	/**
	 * While true, ReceiveThread sends no add_plc broadcast; nothing in this class assigns it.
	 */
	public static boolean hasPLC = false;
	/**
	 * Single native helper shared by both threads: PackageSendData turns outgoing text into the
	 * bytes that are sent, and AnalyzeRecvData turns received bytes back into text.
	 */
	private JniC sj = new JniC();
	/**
	 * SwitchReceiver updates this from the isUDPOn extra and keeps the previous value when that
	 * extra is absent.
	 */
	private boolean isUDPOn = false;
	private FinalDb db;
	/**
	 * Mac of the device whose configuration is awaited; empty means none. When a reply arrives
	 * from this mac, ReceiveThread broadcasts the finish, sends a main bind and resets the field
	 * to empty, so this happens once per configuration.
	 */
	private String currentConfigureMac = "";
	/**
	 * Empty means no preference. When ReceiveThread saves a device, "0" marks it not direct and
	 * any other non-empty value marks it direct.
	 */
	private String isdirect = "";
	public WifiAdmin wifiAdmin;
	private NetStatReceiver netStatReceiver;
	private SwitchReceiver switchReceiver;
	private UdpBroadcast udpBroadcast;
	private ReceiveThread receiveThread;
	/**
	 * One socket shared by the sender and the receiver, so device replies to the heartbeat arrive
	 * at the port ReceiveThread listens on. Closing it in onDestroy also ends ReceiveThread's
	 * loop.
	 */
	private DatagramSocket udpSocket;
	/**
	 * Serialises the lookup-then-save of the PLC device shortcut in ReceiveThread.
	 */
	private Object lock = new Object();
	/**
	 * Handles replies to bind messages. The reply text is split on % and its second field is taken
	 * as the device mac, whose pending BindFailRecordModel row is deleted. "sub" is tested before
	 * "main", so a body that contains both clears only the sub record.
	 */
	private MinaHandler minaHandler = new MinaHandler(new MinaListener() {
		@Override
		public void receiveMsg(Object message) {
			System.out.println("bind receive========"+message.toString());
			String body = message.toString();
			String[] arr = body.split("%");
			// A body with no % leaves arr with a single element, so arr[1] throws; the catch stops
			// that exception from reaching the Mina listener.
			try{
				// quotes in the mac are doubled so the where clause stays intact
				if(body.contains("sub")){
					db.deleteByWhere(BindFailRecordModel.class, "mac='"+arr[1].replace("'", "''")+"' and flag='sub'");
				}else if(body.contains("main")){
					db.deleteByWhere(BindFailRecordModel.class, "mac='"+arr[1].replace("'", "''")+"' and flag='main'");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}

	}, null);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The socket is created before both threads because each keeps the reference passed to it
	 * here. The database and WifiAdmin exist before any receiver is registered, so a broadcast
	 * that arrives at once finds them ready.
	 */
	@Override
	public void onCreate() {
		System.out.println("11111");
		db = FinalDb.create(this);
		wifiAdmin = new WifiAdmin(this);
		try {
			// No port is given, so the system picks a free local port, and replies to the
			// heartbeat come back to it.
			udpSocket = new DatagramSocket();
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		udpBroadcast = new UdpBroadcast(udpSocket);
		udpBroadcast.start();
		receiveThread = new ReceiveThread(udpSocket);
		receiveThread.start();
		netStatReceiver = new NetStatReceiver();
		final IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction(netACTION);
		registerReceiver(netStatReceiver, intentFilter2);
		super.onCreate();
		switchReceiver = new SwitchReceiver();
		IntentFilter itf = new IntentFilter();
		// Other components stop or restart the scan and set the shared fields by sending intents
		// with this action.
		itf.addAction("norvoro.udpbroadcast");
		registerReceiver(switchReceiver, itf);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * stopThread only sets a flag. Closing the socket makes ReceiveThread's blocked receive throw,
	 * and its loop condition then sees the socket closed and exits.
	 */
	@Override
	public void onDestroy() {
		udpBroadcast.stopThread();
		udpSocket.close();
		unregisterReceiver(switchReceiver);
		if (netStatReceiver != null){	
			unregisterReceiver(netStatReceiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	// 自定义receiver
	public class NetStatReceiver extends BroadcastReceiver {

		private int flag = 0;

		public NetStatReceiver() {

		}

		/**
		 * Only the connectivity action is handled, and any exception from the network lookups is
		 * caught so that the event is dropped.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent == null || !intent.getAction().equals(netACTION))
					return;
				final ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				
				final NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				final NetworkInfo.State mobileState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
				
				// The three conjuncts reduce to "the Wi-Fi state is CONNECTED". For example, Wi-Fi
				// CONNECTED with mobile DISCONNECTED passes all three clauses through the Wi-Fi
				// test, while Wi-Fi DISCONNECTED or null fails the third clause whatever the
				// mobile state is.
				if ((wifiState == null|| mobileState== null || NetworkInfo.State.CONNECTED == wifiState|| NetworkInfo.State.CONNECTED != mobileState)
						&& (wifiState == null || mobileState == null || NetworkInfo.State.CONNECTED == wifiState || NetworkInfo.State.CONNECTED == mobileState)
						&& wifiState != null	&& NetworkInfo.State.CONNECTED == wifiState) {	
					wifiAdmin.updateWifi();
					// The event is sticky, so a subscriber that registers later still receives the
					// latest relogin request.
					EventBus.getDefault().postSticky(
							new XmppReloginEvent());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Every extra is optional. A missing string leaves its field unchanged, and a missing isUDPOn
	 * uses the current value as its default.
	 */
	public class SwitchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isChecked = intent.getBooleanExtra("isUDPOn", isUDPOn);
			isUDPOn = isChecked;
			String ipStr = intent.getStringExtra("ip");
			if (ipStr != null) {
				ip = ipStr;
			}
			String currentConfigureMacStr = intent.getStringExtra("currentConfigureMac");
			if(currentConfigureMacStr!=null){
				currentConfigureMac = currentConfigureMacStr;
			}
			String isdirectStr = intent.getStringExtra("isdirect");
			if(isdirectStr!=null){
				isdirect = isdirectStr;
			}
			String  scanSignal = intent.getStringExtra("msgBody");
			if(scanSignal!=null){
				// stopThread ends the loop once the current cycle finishes. interrupt cuts a sleep
				// short, so the thread prints the InterruptedException, sees the flag and exits
				// promptly.
				if(scanSignal.equals("stopScan")){
					System.out.println("udpStopScan");
					udpBroadcast.stopThread();
					udpBroadcast.interrupt();
				}
				// A finished Thread cannot be started again, so a restart creates a new instance.
				// The old loop is flagged but not interrupted, so it lingers until its current
				// sleep ends and then exits without sending again.
				if(scanSignal.equals("startScan")){
					System.out.println("udpStartScan");
					udpBroadcast.stopThread();
					udpBroadcast = new UdpBroadcast(udpSocket);
					udpBroadcast.start();
					
				}
			}
		}

	}

	/**
	 * Heartbeat loop. Each instance runs until stopThread is called, and every restart creates a
	 * new instance on the shared socket.
	 */
	private class UdpBroadcast extends Thread {
		private DatagramSocket udpSocket;
		private  boolean isStop = false;
		
		public void stopThread(){
			this.isStop = true;
		}

		UdpBroadcast(DatagramSocket udpSocket) {
			this.udpSocket = udpSocket;
		}

		@Override
		public void run() {
			// A cycle with Wi-Fi down sends nothing but still sleeps, so connectivity is polled at
			// the heartbeat interval.
			while (!isStop) {
				try {
				boolean isWifiConnected = NetUtil.isWifiConnected(getApplicationContext());
				if (isWifiConnected) {
					// The target comes from NetUtil.lanHost: normally the limited-broadcast
					// address, and the fixed address below in mini-direct mode. The result is
					// stored in the shared ip field.
					ip = NetUtil.lanHost("255.255.255.255");
					if (DataUtil.isMiniDirect(BaseUdpBroadcastService.this))
						ip = NetUtil.lanHost("192.168.145.253");
					InetAddress broadcastAddr;
					broadcastAddr = InetAddress.getByName(ip);
					String cmd = "lan_phone%mac%nopassword%";
					// Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale
					// is.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd-HH:mm:ss", Locale.ENGLISH);
					Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
					String str = formatter.format(curDate);
					// The result has the form
					// lan_phone%mac%nopassword%<yyyy-MM-dd-HH:mm:ss>%heart.
					cmd = cmd + str + "%heart";
					// The length passed is the char count of cmd. Every character here is ASCII,
					// so it equals the byte count.
					byte[] cmd_buf = sj.PackageSendData(cmd, cmd.length());
					DatagramPacket datapacket = new DatagramPacket(cmd_buf,
							cmd_buf.length, broadcastAddr, 27431);
					udpSocket.send(datapacket);
				}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					// configSleepTime is read again on every cycle, so a changed interval applies
					// from the next sleep.
					Thread.sleep(configSleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Parses each reply and keeps the local device tables in step with it. It is the only reader
	 * of udpSocket and loops until the socket is closed.
	 */
	private class ReceiveThread extends Thread {
		private DatagramSocket udpSocket;
		/**
		 * The four module names a status port field may hold; any other name is treated as an
		 * empty slot.
		 */
		List<String> plugStringList = new ArrayList<String>();
		private byte buf[];

		ReceiveThread(DatagramSocket udpSocket) {
			this.udpSocket = udpSocket;
			plugStringList.add("ir_module");
			plugStringList.add("rt_module");
			plugStringList.add("rf_module");
			plugStringList.add("tp_module");
		}
		
		/**
		 * A slot counts as occupied unless it holds its empty name: the first port is empty when
		 * it starts with "usb", the second when it starts with "uart". For example,
		 * ("rf_module","uart_module") gives [rf_module].
		 */
		public List<String> getOnList(String port1,String port2){
			List<String> list = new ArrayList<String>();
			if (!port1.startsWith("usb")) {
				list.add(port1);
			}
			if (!port2.startsWith("uart")) {
				list.add(port2);
			}
			return list;
		}
		/**
		 * Within each slot pair this returns the modules that are not present: slot one pairs
		 * rf_module with tp_module, slot two pairs ir_module with rt_module. For example,
		 * ("rf_module","uart_module") gives [tp_module, ir_module, rt_module].
		 */
		public List<String> getOffList(String port1,String port2){
			List<String> list = new ArrayList<String>();
			if (port1.startsWith("usb")) {
				list.add("rf_module");
				list.add("tp_module");
			} else if (port1.equals("rf_module")) {
				list.add("tp_module");
			} else if (port1.equals("tp_module")) {
				list.add("rf_module");
			}
			if (port2.startsWith("uart")) {
				list.add("ir_module");
				list.add("rt_module");
			} else if (port2.equals("ir_module")) {
				list.add("rt_module");
			} else if (port2.equals("rt_module")) {
				list.add("ir_module");
			}
			return list;
		}
		/**
		 * Compares the lists as sets: true when any element of either list is missing from the
		 * other, so order and duplicates are ignored. For example, [rf_module] against [rf_module,
		 * rf_module] gives false, and two empty lists give false.
		 */
		public boolean isChange(List<String> list1,List<String> list2){
			for (String string : list1) {
				if(!list2.contains(string)){
					return true;
				}
			}
			for (String string : list2) {
				if(!list1.contains(string)){
					return true;
				}
			}
			return false;
		}
		public boolean iscorrect(String name){
			return plugStringList.contains(name);
		}

		public void run() {
			while (!udpSocket.isClosed()) {
				try {
					boolean isWifiConnected = NetUtil.isWifiConnected(getApplicationContext());
					if (isWifiConnected) {
						LocalInfoUtil.getValueFromSP(BaseUdpBroadcastService.this, "initInfo", "isFriendInit");
						LocalInfoUtil.getValueFromSP(BaseUdpBroadcastService.this, "initInfo", "needUpdateFriends");
						// Each packet gets a fresh 1024-byte buffer. A longer datagram is
						// truncated to it, and only the received length is passed to the decoder.
						buf = new byte[1024];
						DatagramPacket packet = new DatagramPacket(buf,
								buf.length);
						this.udpSocket.receive(packet);
						int len = packet.getLength();
						String backMsg = sj.AnalyzeRecvData(buf, len);
						String[] data = backMsg.split("%");
						// InetAddress.toString gives "hostname/address", which is "/address" when
						// no hostname is resolved, so dropping the first character leaves the bare
						// address, for example "/a.b.c.d" becomes "a.b.c.d".
						String ip_addr_o = packet.getAddress().toString();
						String ip_addr = ip_addr_o.substring(1,
								ip_addr_o.length());
						String port = Integer.toString(packet.getPort());
						// A valid reply has at least four %-fields: index 1 is the mac, 2 the
						// password and 3 the status. Shorter replies are ignored.
						if (data.length > 3) {
							String deviceMac = data[1];
							String devicePwd = data[2];
							String status = data[3];
							// Status subfields are separated by #. A status with no # skips the
							// plugin sync and is stored as version 1 for a new device.
							String[] statusArr = status.split("#");
							if (statusArr.length > 1) {
								if (!status.toLowerCase().contains("hv")) {
									// Plugin sync runs only for statuses without "hv" whose fifth
									// field is "hack", and only while XMPPUtil.isNetConnect is
									// false. It reads the usb slot from status index 1 and the
									// uart slot from index 3; fewer than four subfields skips the
									// rest of this packet through continue.
									if(data.length > 4 && data[4].equals("hack")&&!XMPPUtil.isNetConnect){
										if (statusArr.length < 4) {
											continue;
										}
										String usbPort = statusArr[1];
										String uartPort = statusArr[3];
										// An unknown name is mapped to the empty-slot name, so
										// getOnList and getOffList treat that slot as absent.
										if(!iscorrect(usbPort)){
											usbPort = "usb_module";
										}
										if(!iscorrect(uartPort)){
											uartPort = "uart_module";
										}
										List<String> onList = getOnList(usbPort, uartPort);
										List<String> offList = getOffList(usbPort, uartPort);
										List<String> plugsList = DevicePluginDao.getPlugList(BaseUdpBroadcastService.this, deviceMac);
										List<String> shortList = ShortcutDao.getShortList(BaseUdpBroadcastService.this, deviceMac);
										// The plugins for this mac are replaced all at once, and
										// only when the set differs, so repeated heartbeats
										// reporting the same modules cause no writes.
										if(isChange(onList, plugsList)){
											DevicePluginDao.deleteAllByMac(BaseUdpBroadcastService.this, deviceMac);
											for (String string : onList) {
												DevicePluginModel model = new DevicePluginModel();
												model.setMac(deviceMac);
												model.setPluginName(string);
												DevicePluginDao.saveDevicePlug(BaseUdpBroadcastService.this, model);
											}
										}	
										if(isChange(onList, shortList)){
											
											// Module shortcuts are managed only for a device that
											// already has its own shortcut, whose title is copied
											// into each new module shortcut.
											ShortCutModel deviceScm = ShortcutDao.getDevicesShortcut(BaseUdpBroadcastService.this, deviceMac);
											if(deviceScm!=null){
												for (String string : onList) {
													if(!shortList.contains(string)){
														ShortCutModel scm = new ShortCutModel();
														// getShortcutCount is read again before each save,
														// so every added shortcut gets the value current at
														// that moment.
														int orderNo = ShortcutDao.getShortcutCount(BaseUdpBroadcastService.this);
														scm.setOrderNo(orderNo);
														scm.setIsOn("closed");
														scm.setIsOnline(1);
														scm.setRelatedid(0);
														scm.setShortcutType(string);
														scm.setPluginMac("");
														scm.setDeviceMac(deviceMac);
														if(string.startsWith("rt_")){
															scm.setTitle(getResources().getString(R.string.rt_module));
															scm.setIcon(R.drawable.home_human_icon);
															scm.setPluginType("rt_");
														}else if(string.startsWith("ir_")){
															scm.setTitle(getResources().getString(R.string.ir_module));
															scm.setIcon(R.drawable.home_remotecontrol_icon);
															scm.setPluginType("ir_");
														}else if(string.startsWith("rf_")){
															scm.setTitle(getResources().getString(R.string.rf_module));
															scm.setIcon(R.drawable.home_rfid_icon);
															scm.setPluginType("rf_");
														}else if(string.startsWith("tp_")){
															scm.setTitle(getResources().getString(R.string.tp_module));
															scm.setIcon(R.drawable.home_env_icon);
															scm.setPluginType("tp_");
														}
														scm.setDeviceTitle(deviceScm.getTitle());
														ShortcutDao.saveShortcut(BaseUdpBroadcastService.this, scm);
													}
												}
												// Modules now reported absent lose their shortcuts.
												// shortList was read before the additions, so only
												// entries that existed before are checked.
												for (String string : offList) {
													if(shortList.contains(string)){
														ShortcutDao.deleteShortcutByPluginName(BaseUdpBroadcastService.this, deviceMac, string);
													}
												}
												// Receivers of norvoro.basebroadcast are told to
												// refresh after the module shortcuts change.
												Intent intent = new Intent();
												intent.putExtra("msgBody",
														"refreshPlug");
												intent.setAction("norvoro.basebroadcast");
												sendBroadcast(intent);
											}
										}
										
									}
								}
							}
							// Known devices are updated and unknown ones created. This runs for
							// every valid reply, including replies where the plugin sync was
							// skipped.
							DeviceModel deviceModel = DeviceDao.getDeviceByMac(
									BaseUdpBroadcastService.this, deviceMac);
							if (deviceModel != null) {
								// In mini-direct mode a known device gets a device shortcut: it is
								// created with the current shortcut count as its order if missing,
								// otherwise marked online and retitled.
								if (DataUtil.isMiniDirect(BaseUdpBroadcastService.this)) {
									ShortCutModel sdm = ShortcutDao.getDeviceShortcut(
											BaseUdpBroadcastService.this, deviceMac);
									if (sdm == null) {
										ShortCutModel dm = new ShortCutModel();
										dm.setDeviceMac(deviceMac);
										dm.setIcon(R.drawable.home_plug_generation3_icon);
										dm.setIsOn("closed");
										dm.setIsOnline(1);
										int orderNo = ShortcutDao
												.getShortcutCount(BaseUdpBroadcastService.this);; 
										dm.setOrderNo(orderNo);
										dm.setRelatedid(deviceModel.getId());
										dm.setShortcutType("device");
										dm.setTitle(deviceModel.getName());
										// The shortcut is looked up again just before saving, so a
										// row inserted since the first lookup is not duplicated.
										// The miniDirect broadcast is sent either way.
										if (ShortcutDao.getDeviceShortcut(
												BaseUdpBroadcastService.this,
												deviceMac) == null) {
											db.save(dm);
										}
										Intent intent = new Intent();
										intent.setAction("miniDirect");
										sendBroadcast(intent);
									} else {
										sdm.setIcon(R.drawable.home_plug_generation3_icon);
										sdm.setIsOnline(1);
										sdm.setTitle(deviceModel.getName());
										db.update(sdm);
										
									}

								}
								
								
								// Devices whose status contains "plc" get a device shortcut with
								// the PLC icon. The lock makes the lookup and save atomic against
								// other holders of lock.
								if(status.toLowerCase().contains("plc")){
									synchronized(lock){
										ShortCutModel sdm = ShortcutDao.getDeviceShortcut(
												BaseUdpBroadcastService.this, deviceMac);
										if (sdm == null) {
											ShortCutModel dm = new ShortCutModel();
											dm.setDeviceMac(deviceMac);
											dm.setIcon(R.drawable.home_plc);
											dm.setIsOnline(1);
											int orderNo = ShortcutDao
													.getShortcutCount(BaseUdpBroadcastService.this);; 
											dm.setOrderNo(orderNo);
											dm.setRelatedid(deviceModel.getId());
											dm.setShortcutType("device");
											dm.setTitle(deviceModel.getName());
											if (ShortcutDao.getDeviceShortcut(
													BaseUdpBroadcastService.this,
													deviceMac) == null) {
												db.save(dm);
											}
											Intent intent = new Intent();
											intent.setAction("plc");
											sendBroadcast(intent);
										}else{
											sdm.setIcon(R.drawable.home_plc);
											sdm.setIsOnline(1);
											sdm.setTitle(deviceModel.getName());
											db.update(sdm);
											
										}
									}
								}
								
								
								// For macs that DataUtil.checkMac rates 2 and that are not yet
								// friends, a saveFriends message is sent. For example, phone
								// "AA:BB:CC:DD:EE:FF" and device "x" give "aa-bb-cc-dd-ee-ff_x"
								// before encoding. isFriend is set even when the send throws.
								if (DataUtil.checkMac(deviceMac) == 2) {
									if (deviceModel.getIsFriend() == 0) {
										String phoneMac = NetUtil
												.getMacAddress(BaseUdpBroadcastService.this);
										phoneMac = phoneMac.replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
										String msg = phoneMac + "_" + deviceMac;
										try {
											MinaUtil.sendMsgWithNoResponse(minaHandler, "saveFriends:"+EncryptUtil.minaEncode(msg));
										} catch (Exception e) {
											e.printStackTrace();
										}
										deviceModel.setIsFriend(1);
									}
								}
								// Address, port, password and timestamp are refreshed from every
								// reply, and the record is written once at the end with isAuth set
								// to "y".
								deviceModel.setIp(ip_addr);
								deviceModel.setPort(port);
								deviceModel.setPassword(devicePwd);
								deviceModel.setTime(DateUtil.getTimestamp());
								if (!isdirect.equals("")) {
									if (isdirect.equals("0")) {
										deviceModel.setIsDirect(0);
									} else {
										deviceModel.setIsDirect(1);
									}
								}
								if(deviceModel.getMac().equals("00-07-29-65-09-11")){
									
								}
								deviceModel.setIsAuth("y");
								DeviceDao.updateDevice(
										BaseUdpBroadcastService.this, deviceModel);
							} else {
								// A new device is saved with flag "new", marked online, and given
								// a version derived from the status string.
								DeviceModel dm = new DeviceModel();
								dm.setFlag("new");
								dm.setIp(ip_addr);
								dm.setMac(deviceMac);
								dm.setPort(port);
								dm.setName("天梦魔盒");
								dm.setStatus(status);
								dm.setTime(DateUtil.getTimestamp());
								dm.setPassword(devicePwd);
								dm.setShortCutExists("off");
								if (DataUtil.isDirect(
										BaseUdpBroadcastService.this, deviceMac)) {
									dm.setIsDirect(1);
								} else {
									dm.setIsDirect(0);
								}
								// Version is chosen from the status, case-insensitively. No #
								// gives 1. With "hv": "#k-strip" gives 7, else "hv1" gives 3, else
								// 4. Without "hv": "pro" gives 5, "plc" gives 6, otherwise 2. For
								// example, "on#hv1#x" gives 3 and "on#pro" gives 5.
								if (statusArr.length > 1) {
									if (status.toLowerCase()
											.contains("hv")) {
										if (status.toLowerCase().contains(
												"#k-strip"))
											dm.setVersion(7);
										else if (status.toLowerCase()
												.contains("hv1"))
											dm.setVersion(3);
										else
											dm.setVersion(4);
									} else if (status.toLowerCase()
											.contains("pro"))
										dm.setVersion(5);
									else if (status.toLowerCase()
											.contains("plc"))
										dm.setVersion(6);
									else
										dm.setVersion(2);
								} else
									dm.setVersion(1);

								dm.setFlag("new");
								dm.setIsOnline(1);
								// When isdirect is empty, a new device is stored as not direct.
								if (!isdirect.equals("")) {
									if (isdirect.equals("0")) {
										dm.setIsDirect(0);
									} else {
										dm.setIsDirect(1);
									}
								} else {
									dm.setIsDirect(0);
								}
								
								// The mac is checked again before saving, so a second record for
								// it is not written.
								if (DeviceDao.getDeviceByMac(BaseUdpBroadcastService.this, deviceMac)==null){
									DeviceDao.saveDevice(BaseUdpBroadcastService.this, dm);
								}
								
								// deviceModels is read after the save, and its last element is the
								// record marked as a friend further down.
								List<DeviceModel> deviceModels = DeviceDao.getAllDevice(BaseUdpBroadcastService.this);
								if (DataUtil.isMiniDirect(BaseUdpBroadcastService.this)) {
									DeviceModel dm2 = DeviceDao.getDeviceByMac(
											BaseUdpBroadcastService.this, deviceMac);
									// This device shortcut is saved without a prior lookup, with
									// the current shortcut count as its order.
									ShortCutModel sdm = new ShortCutModel();
									sdm.setDeviceMac(deviceMac);
									sdm.setIcon(R.drawable.home_plug_generation3_icon);
									sdm.setIsOn("closed");
									sdm.setIsOnline(1);
									int orderNo = ShortcutDao
											.getShortcutCount(BaseUdpBroadcastService.this);
									sdm.setOrderNo(orderNo); 
									sdm.setRelatedid(dm2.getId());
									sdm.setShortcutType("device");
									sdm.setTitle(dm2.getName());
									db.save(sdm);
									Intent intent = new Intent();
									intent.setAction("miniDirect");
									sendBroadcast(intent);
									
								}
								// For a new device whose mac checkMac rates 2, the code sends
								// saveFriends and a sub bind request of the form
								// wan_phone%<mac>%<userid>%sub_bind_req. A "sub"
								// BindFailRecordModel row is saved only after both sends return,
								// and minaHandler deletes it when the sub reply arrives.
								if (DataUtil.checkMac(deviceMac) == 2) {
									String phoneMac = NetUtil
											.getMacAddress(BaseUdpBroadcastService.this);
									phoneMac = phoneMac.replaceAll(":", "-")
											.toLowerCase(Locale.ENGLISH);
									XMPPConnection xmpp = XMPPUtil.connection;
									// The device marked as a friend here is the last element of
									// getAllDevice, not a record looked up by mac.
									DeviceModel deviceModel2 = deviceModels.get(deviceModels.size()-1);
									String userid = LocalInfoUtil.getValueFromSP(BaseUdpBroadcastService.this, "userinfo", "userid");
									String msg = phoneMac + "_" + deviceMac;
									String bindMsg = "wan_phone%" + deviceMac + "%"+ userid + "%sub_bind_req";
									try {
										MinaUtil.sendMsgWithNoResponse(minaHandler, "saveFriends:"+EncryptUtil.minaEncode(msg));
										MinaUtil.sendMsg(minaHandler, "subBind:"+EncryptUtil.minaEncode(bindMsg));
										BindFailRecordModel model = new BindFailRecordModel();
										model.setMac(deviceMac);
										model.setFlag("sub");
										db.save(model);
									} catch (Exception e) {
										e.printStackTrace();
									}
									deviceModel2.setIsFriend(1);
									DeviceDao.updateDevice(BaseUdpBroadcastService.this, deviceModel2);
								}
							}
							// userid is read for every valid reply because both bind paths below
							// use it.
							String userid = LocalInfoUtil.getValueFromSP(BaseUdpBroadcastService.this, "userinfo", "userid");
							// A reply from the awaited mac completes configuration: a finish
							// broadcast, a main bind request and a "main" failure row. The field
							// is then cleared so later heartbeats do not repeat this.
							if (deviceMac.equals(currentConfigureMac)) {
								Intent intent = new Intent();
								intent.putExtra("isFinishedConfig", "true");
								intent.putExtra("mac", deviceMac);
								intent.setAction("norvoro.basebroadcast");
								sendBroadcast(intent);
								String bindMsg = "wan_phone%" + deviceMac + "%"+ userid + "%main_bind_req";
								try {
									MinaUtil.sendMsg(minaHandler, "mainBind:"+EncryptUtil.minaEncode(bindMsg));
									BindFailRecordModel model = new BindFailRecordModel();
									model.setMac(deviceMac);
									model.setFlag("main");
									db.save(model);
								} catch (Exception e) {
									e.printStackTrace();
								}
								currentConfigureMac = "";
							}
							// Any reply containing "config" also completes configuration, but only
							// while WirelessConfigureNewFragment.isConfigFinish is false. tempMac
							// allows it once per mac until a different mac triggers it. This path
							// also posts a sticky ConfigEvent "<mac>_finish".
							if ((backMsg.contains("config"))&& !tempMac.equals(deviceMac)&&!WirelessConfigureNewFragment.isConfigFinish) {
								tempMac = deviceMac;
								Intent intent = new Intent();
								intent.putExtra("isFinishedConfig", "true");
								intent.putExtra("mac", deviceMac);
								intent.setAction("norvoro.basebroadcast");
								sendBroadcast(intent);
								EventBus.getDefault().postSticky(
										new ConfigEvent(deviceMac + "_finish"));
								String bindMsg = "wan_phone%" + deviceMac + "%"+ userid + "%main_bind_req";
								try {
									MinaUtil.sendMsg(minaHandler, "mainBind:"+EncryptUtil.minaEncode(bindMsg));
									BindFailRecordModel model = new BindFailRecordModel();
									model.setMac(deviceMac);
									model.setFlag("main");
									db.save(model);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
							
							// add_plc is limited to this app's package through setPackage and
							// carries the device's mac and password.
							if (backMsg.contains("plc#config") && !hasPLC&&
									!tempPlcMac.equals(deviceMac)) {    //plc
								LogUtil.logMsg(BaseUdpBroadcastService.this, "---收到config");
								Intent intent = new Intent();
								intent.setAction("add_plc");
								intent.putExtra("mac", deviceMac);
								intent.putExtra("pwd", devicePwd);
								intent.setPackage(getPackageName());
								sendBroadcast(intent);
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every 3 seconds, when the needUpdateFriends preference is "yes" and the XMPP connection is
	 * authenticated, makes the roster match the macs of version 2 devices. Missing macs are added,
	 * and roster names that are not device macs are removed. The flag is then set to "no" so the
	 * sync runs once per request.
	 */
	class UpdateFriendsThread extends Thread{
        
		@Override
		public void run() {
			while(true){
				XMPPConnection connection = XMPPUtil.connection;
				String needUpdate = LocalInfoUtil.getValueFromSP(BaseUdpBroadcastService.this, "initInfo", "needUpdateFriends");
				// needUpdate.equals is called first, so getValueFromSP must return a non-null
				// string here.
				if((needUpdate.equals("yes"))&& (connection!=null&&connection.isAuthenticated())){
					List<DeviceModel> deviceList = DeviceDao.getDeviceByVersion(BaseUdpBroadcastService.this, 2);
					List<String> devicesList = new ArrayList<String>();
					for (DeviceModel dModel : deviceList) {
						devicesList.add(dModel.getMac());
					}
					Roster roster = connection.getRoster();
					Collection<RosterEntry> rosterEntries = roster.getEntries();
					List<String> rosterList = new ArrayList<String>();
					// Roster entries are compared by name. This thread creates entries with the
					// mac as both the user part and the name, so for those entries the name equals
					// the mac.
					for (RosterEntry rEntry : rosterEntries) {
						rosterList.add(rEntry.getName());
					}
					List<String> addList = new ArrayList<String>();
					List<String> remoteList  = new ArrayList<String>();
					for (String string : devicesList) {
						if(!rosterList.contains(string)){
							addList.add(string);
							try {
								roster.createEntry(string+"@"+"device-chat.example", string, null);
							} catch (XMPPException e) {
								e.printStackTrace();
							}
						}
					}
					for (String string : rosterList) {
						if(!devicesList.contains(string)){
							remoteList.add(string);
							try {
								// Removal looks up the entry by the jid built from its name; an
								// entry whose jid has another form is not found and stays.
								RosterEntry entry = roster.getEntry(string+"@"+"device-chat.example");
								if(entry!=null){
									roster.removeEntry(entry);
								}
							} catch (XMPPException e) {
								e.printStackTrace();
							}
						}
					}
					// The flag is cleared even if some create or remove calls failed, so those are
					// not retried until the flag is set to "yes" again.
					LocalInfoUtil.saveValue(BaseUdpBroadcastService.this, "initInfo", "needUpdateFriends", "no");
				}
				try{
					// Every exception from the sleep is swallowed, so interrupting this thread
					// does not end its loop.
					Thread.sleep(3000);
				}catch(Exception e){}
			}
		}
	}
}
