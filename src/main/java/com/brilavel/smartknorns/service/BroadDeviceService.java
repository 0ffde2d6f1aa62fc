/*
 * Runs a background service that starts a UDP broadcast thread and keeps each device's online
 * state in the local database. A status-check thread goes through the stored devices one at a
 * time. It sends each a check command and waits on a shared condition until the handler reports a
 * reply or five seconds pass. The handler takes the same lock and signals the condition. It marks
 * the device being checked online with its reported status, or offline on no reply.
 */
package com.brilavel.smartknorns.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.brilavel.smartknorns.commonutil.BroadcastThread;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.TaskLock;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalDb;

public class BroadDeviceService extends Service {
	private  BroadcastThread broadcastThread;  
	private FinalDb db;
	private TaskLock lock;
	/**
	 * The device whose reply is awaited, shared between the check thread and the handler.
	 */
	private DeviceModel currentDeviceModel;
	private Handler handler;
	private CheckDeviceStatusThread checkDeviceStatusThread;
    /**
     * One socket shared by the whole class, made once at class load; if that fails it stays null.
     */
    public static DatagramSocket socket = null;
	
	static {
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		//是一个本地数据库
		db = FinalDb.create(this);
		lock = new TaskLock();
		//注册广播接收器
		DeviceReceiver deviceReceiver = new DeviceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("norvoro.basebroadcast");
		registerReceiver(deviceReceiver, intentFilter);
		//开启广播
		broadcastThread = new BroadcastThread(socket,BroadDeviceService.this);
		broadcastThread.start();
		
		// 处理从编写的线程中的返回的信息
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 设备已应答
				if (msg.arg1 == 111) {
					lock.lock.lock();
					// 判断一个数据是否存在
					if (msg.obj != null) {
						// A reply needs at least five %-separated fields with "rack" in the fifth;
						// for "a%b%c%open%rack" the status stored is "open".
						String[] arr = msg.obj.toString().split("%");
						if (arr.length > 4 && arr[4].equals("rack") && currentDeviceModel != null) {
							currentDeviceModel.setIsOnline(1);
							currentDeviceModel.setStatus(arr[3]);
							currentDeviceModel.setTime(new Date().getTime());
							db.update(currentDeviceModel);
						}
					}
					// Signals under the lock, which wakes the check thread out of its timed await.
					lock.condition.signalAll();
					lock.lock.unlock();
					// 设备无应答，标记为离线
				} else if (msg.arg1 == 112) {
					lock.lock.lock();
					if (currentDeviceModel != null) {
						currentDeviceModel.setIsOnline(0);
						db.update(currentDeviceModel);
					}
					// The offline path signals too, keeping the same lock-and-signal order as a
					// reply.
					lock.condition.signalAll();
					lock.lock.unlock();
				}
			}
		};
	}
	
	public void doReceive(Intent intent) {
	}
	
	@Override
	public void onDestroy() {
		broadcastThread.stopThread();
		super.onDestroy();
	}
	
	class DeviceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			doReceive(intent);
		}
	}
	
	class CheckDeviceStatusThread extends Thread {
		@Override
		public void run() {
			List<DeviceModel> deviceModels = db.findAll(DeviceModel.class);
			for (DeviceModel model : deviceModels) {
				// Set before the command is sent so the handler updates the right record.
				currentDeviceModel = model; 
				// Only version 1 devices are checked; others keep their stored state.
				if (model.getVersion() == 1) {
					lock.lock.lock();
					check1K(model.getMac());
					try {
						// await releases the lock while waiting, which lets the handler acquire
						// it; false means five seconds passed with no signal.
						boolean b = lock.condition.await(5, TimeUnit.SECONDS);
						if (!b) {
							Message message = new Message();
							message.arg1 = 112;
							handler.sendMessage(message);
						}
						lock.lock.unlock();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// Pauses three seconds between devices.
						Thread.sleep(3000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			}
			try {
				Thread.sleep(60000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After a full pass and a 60-second pause, the method calls itself to start the next
			// pass.
			run();
		}
		
		public void check1K(String mac) {
			String pwd = "nopassowrd";
			// Command form: wan_phone%<mac>%nopassowrd%check%request.
			String cmd = "wan_phone%" + mac + "%" + pwd + "%" + "check%request";
			DeviceModel model = DeviceDao.getDeviceByMac(BroadDeviceService.this,mac);
			boolean b = false;
			// The flag passed to Smart1Thread is true only when the stored device exists and has
			// isDirect equal to 1.
			if(model != null && model.getIsDirect() == 1){
				b = true;
			}
			Smart1Thread st = new Smart1Thread(cmd, "", "", handler, 45398,b,BroadDeviceService.this);
			st.start();
		}

		public void check2K(String mac) {
			String phoneMac = NetUtil.getMacAddress(BroadDeviceService.this).replaceAll(":", "-").toLowerCase();
			mac =mac+ "@kankun-smartplug.com";
			String s1 = "wan_phone%" + phoneMac + "%" + "nopassword" + "%check%relay";
		}
		
	}
}
