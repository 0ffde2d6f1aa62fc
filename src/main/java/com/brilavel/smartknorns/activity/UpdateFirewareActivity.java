/*
 * Pushes a firmware image from external storage to the device over a local TCP socket, moving the
 * phone's Wi-Fi onto the device network and then back. A button click opens the file and a
 * progress dialog, then starts UpdateThread. The thread joins 0K_SP3, waits for a connection and
 * an IP, and sends a packed command followed by the raw file bytes. It reads one reply and then
 * reconnects to the network that was active when the screen was created. The worker reports only
 * through mHandler, where code 0 means success and 1 means failure; handleMessage on the main
 * thread shows the toast.
 */
package com.brilavel.smartknorns.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.WifiAdmin;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import smartplug.JniC;

public class UpdateFirewareActivity extends ActionBarActivity implements View.OnClickListener, Handler.Callback{

	private Button update_firmware_btn;
	private ProgressDialog myDialog;
	/**
	 * Opened in onClick on the UI thread, then read and closed by UpdateThread.
	 */
	private FileInputStream inputFileStream;
	/**
	 * Byte count of the image, cast from long to int; it is embedded in the command sent before
	 * the file.
	 */
	private int fileLength;
	private static final String SERVER_HOST_IP = NetUtil.lanHost("192.168.145.253");
	private Handler mHandler;
	private WifiAdmin wifiAdmin;
	/**
	 * SSID captured at creation time; after the upload the thread reconnects to the saved
	 * configuration whose SSID matches it.
	 */
	private String preWifiName;
	/**
	 * Configuration index used when no saved network matches preWifiName; it starts at 0 and keeps
	 * the last index chosen.
	 */
	private int wifiIndex = 0;
	
	@Override
    public void onResume(){
        super.onResume();
        try {
        	 // Analytics errors are only logged, so they cannot stop the screen from resuming.
        	 MobclickAgent.onResume(this);
        } catch (Exception e) {
           e.printStackTrace();
        } 
    }
    
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
   }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_firmware);
		wifiAdmin = new WifiAdmin(this);
		update_firmware_btn = (Button) findViewById(R.id.update_firmware_btn);
		// Bound to the main looper with this activity as callback, so results posted by
		// UpdateThread run handleMessage on the UI thread.
		mHandler = new Handler(this);
		
		update_firmware_btn.setOnClickListener(this);
		preWifiName = wifiAdmin.getSSID();
	}

	@Override
	public void onClick(View v) {
		try {
			// The image must exist as k2.bin at the root of external storage; if it is missing,
			// the stream constructor throws and the alert is shown without starting the thread.
			File file = new File(Environment.getExternalStorageDirectory(), "k2.bin");
			inputFileStream = new FileInputStream(file);
			fileLength = (int) file.length();
			
			myDialog = ShowDialogUtil.showDialog(myDialog, this, "更新中", "请稍后");
			UpdateThread upThread = new UpdateThread();
			upThread.start();
		} catch (Exception e) {
			AlertUtil.nomalAlert(
					getResources().getString(R.string.title_alert), 
					getResources().getString(R.string.updateFirmwareFail),
					this);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any message ends the update, so the dialog is closed before the result toast.
		if (myDialog != null) {
			myDialog.dismiss();
		}
		
		switch (msg.what) {
		case 0:
			Toast.makeText(UpdateFirewareActivity.this, "更新成功", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(UpdateFirewareActivity.this, "更新失败", Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Treats the lowest byte as the first octet; for example 0x0100A8C0 gives 192.168.0.1.
	 */
	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
	}

	/**
	 * Releases the firmware stream on each exit path of the upload; a close error is only logged.
	 */
	private void closeFirmwareFile() {
		try {
			if (inputFileStream != null) {
				inputFileStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the whole exchange off the UI thread, reading and writing the outer fields, and posts
	 * its result code to mHandler.
	 */
	public class UpdateThread extends Thread {
		private String cmd = null;
		private byte[] buf;
		/**
		 * Counts one-second waits in each network-join loop; it is reset to 0 between the two
		 * phases.
		 */
		private int number = 0;
		private int size = 0;
		PrintStream output;
		String psd;
		Socket socket = null;
		/**
		 * Set when the device reply contains fail, on an I/O error during upload, or when the
		 * device network never comes up; reported only after reconnecting.
		 */
		boolean sendFailed = false;
		String offSsid = null;

		public void run() {
			// The command carries the image length; for example, a 4096-byte file gives
			// phone%changefirm%4096.
			cmd = "phone%changefirm%" + Integer.toString(fileLength);
			Message msgerr;
			ConnectivityManager connManager;
			NetworkInfo.State wifiState;
			String netname_o;
			
			wifiAdmin.startScan();
			JniC jnic = new JniC();
			// Packed by JniC once, before any network switch; the same bytes are written first on
			// the socket.
			byte[] bcmd = jnic.PackageSendData(cmd, cmd.length());
			
			// Joins the device network; this is repeated on every fourth wait below in case the
			// join did not take.
			wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo("0K_SP3", "", 1, 0));
			connManager =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			wifiState = null;
			// Repeats until the phone is on 0K_SP3 and the upload is done, or until 20 one-second
			// waits have passed.
			do {				
				int repNum = 0;
				do {
					wifiState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
					try {
						Thread.sleep(1000);
						repNum++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}						
				} while (wifiState == null && repNum < 3);
				
				
				/*connect socket prepare*/
				wifiAdmin.updateWifi();
				netname_o = wifiAdmin.getSSID();
				 
				while (netname_o == null || netname_o.equals("")) {
					wifiAdmin.updateWifi();
					netname_o = wifiAdmin.getSSID();
				}	
				
				// Uploads only when the link is CONNECTED and the SSID equals the device network
				// name; otherwise it falls through to the wait and retry below.
				if (NetworkInfo.State.CONNECTED == wifiState && netname_o.equals("0K_SP3")) {
					wifiAdmin.updateWifi();
					String localip = intToIp(wifiAdmin.getIPAddress());
					while (localip.equals("0.0.0.0") || localip == null) {
						wifiAdmin.updateWifi();
						localip = intToIp(wifiAdmin.getIPAddress());
					}
					
					/* connect socket */
					boolean is_O = false;
					int connect_num = 0;
					// Allows up to five connect attempts, each with a five-second timeout and
					// followed by a one-second pause; after the fifth failure the loop ends
					// anyway.
					while (!is_O) {
						try {
							socket = new Socket();
							// The five-second read timeout also bounds the wait for the device
							// reply below.
							socket.setSoTimeout(5000);
							InetAddress dev_addr = InetAddress.getByName(SERVER_HOST_IP);
							socket.connect(new InetSocketAddress(dev_addr, 51387), 5000);
							is_O = true;
						} catch (IOException e) {
							e.printStackTrace();
							connect_num++;
							if (connect_num == 5) {
								is_O = true;
							}
						}
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
						  
					OutputStream outputStream;
					/* send cmd */
					try {
					  // If the command cannot be sent, everything is closed, code 1 is posted and
					  // the thread ends without returning to the previous Wi-Fi.
					  outputStream = socket.getOutputStream();
					  outputStream.write(bcmd);
					  buf = new byte[512];
					} catch (Exception e) {
						e.printStackTrace();
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						closeFirmwareFile();
						msgerr = new Message();
						msgerr.what = 1;
						mHandler.sendMessage(msgerr);
						return;
					}
						  
					/* send file */
					String sbuf;
					try {
					  outputStream = socket.getOutputStream();
					  InputStream inputStream = socket.getInputStream();
					  // Streams the file in chunks of up to 1023 bytes until read returns -1.
					  byte[] buffer = new byte[1023];

					  int temp = 0;
					  while ((temp = inputFileStream.read(buffer)) != -1) {
					    outputStream.write(buffer, 0, temp);
					    size += temp;
					  }
					  outputStream.flush();
					  
					  buf = new byte[512];
					  // Reads a single reply of at most 512 bytes; JniC unpacks it and it is split
					  // on %.
					  int len = inputStream.read(buf); 
					  /* analyze resp */
					  sbuf = jnic.AnalyzeRecvData(buf, len);
					  String[] record = sbuf.split("%");
					  // Only a fourth field containing fail counts as failure; a reply with three
					  // or fewer fields counts as success.
					  sendFailed = record.length > 3 && record[3].contains("fail");
					} catch (IOException e) {
						e.printStackTrace();
						sendFailed = true;
					}
					
					// Reached after both success and I/O error, so the file and socket are
					// released before switching networks.
					closeFirmwareFile();
					/* close socket */
					try {
					  socket.close();
					} catch (IOException e) {
					  e.printStackTrace();
					}	
					
					size = 0;
						
					break;
				}
				
				try {
					Thread.sleep(1000);
					number++;
					// Twenty failed checks mark the update as failed and skip the upload, but the
					// thread still goes on to restore the previous network.
					if (number == 20) {
						sendFailed = true;
						break;
					}
					if (number % 4 == 0) {
						wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo("0K_SP3", "", 1, 0));
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
			} while (true);
			
			
			/*connect pre wifi prepare*/
			int index = wifiIndex;
			// Searches the saved configurations for one whose quoted SSID matches preWifiName; if
			// none matches, index stays at wifiIndex.
			for (int i = 0; i < wifiAdmin.getConfiguration().size(); i++) {
				WifiConfiguration wcg = wifiAdmin.getConfiguration().get(i);
				String wcgssid = wcg.SSID;
				if (wcgssid.equals("\"" + preWifiName + "\"")) {
					index = i;
					break;
				}
			}
			
			wifiIndex = index;
			wifiAdmin.connectConfiguration(index);
			connManager =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			number = 0;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				
			Message msgTimeOut;
			// Waits for a non-null Wi-Fi state for about 21 seconds at most, then for the SSID to
			// equal preWifiName and an IP to appear.
			do {
				wifiState = null;
				int repNum = 0;
				while (wifiState == null) {
					if (repNum > 20) {
						msgTimeOut = new Message();
						msgTimeOut.what = 1;
						mHandler.sendMessage(msgTimeOut);
						return;
					}
					try {
						Thread.sleep(1000);
						repNum++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					wifiState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				}
				
				wifiAdmin.updateWifi();
				String netname = wifiAdmin.getSSID();
				
				while (netname == null || netname.equals("")) {
					wifiAdmin.updateWifi();
					netname = wifiAdmin.getSSID();
				}	
				
				if (NetworkInfo.State.CONNECTED == wifiState && preWifiName.equals(netname)) {
					wifiAdmin.updateWifi();
					String myip = intToIp(wifiAdmin.getIPAddress());
					while (myip.equals("0.0.0.0") || myip == null) {
						wifiAdmin.updateWifi();
						myip = intToIp(wifiAdmin.getIPAddress());
					}
					
					Message msg4 = new Message();
					// The upload result is posted only once the phone is back on its original
					// network.
					msg4.what = sendFailed ? 1 : 0;
					mHandler.sendMessage(msg4);
					break;
				}
				
				try {
					Thread.sleep(1000);
					number++;
					// Twenty failed checks post code 1 whatever the upload result was; every third
					// check retries connectConfiguration.
					if (number == 20) {
						msgTimeOut = new Message();
						msgTimeOut.what = 1;
						mHandler.sendMessage(msgTimeOut);
						break;
					}
					
					if (number % 3 == 0) {
						wifiAdmin.connectConfiguration(index);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					
			} while (true);
					
		}
	}

}
