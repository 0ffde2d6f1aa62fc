/*
 * Walks the phone through putting a device onto the phone's current WiFi network, showing a
 * progress ring and a failure popup. For the "mini" and "k2pro" types, the confirm click hands the
 * password to MiniConfigUtil. For other types, WifiConfigThread moves the phone to the 0K_SP3
 * network, sends the SSID, password and time zone over TCP, reads back a MAC, posts it to the UDP
 * broadcast service and then rejoins the old network. Background threads report through
 * string-tagged messages to mHandler, which handleMessage turns into UI changes. configBack is the
 * shared stop flag the threads poll, and doReceive ends the flow when the service broadcasts a
 * result.
 */
package com.brilavel.smartknorns.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.activity.ConfigHelp2Activity;
import com.brilavel.smartknorns.activity.DeviceConfigureNewActivity;
import com.brilavel.smartknorns.activity.HelpActivity;
import com.brilavel.smartknorns.activity.UpdateTitleActivity;
import com.brilavel.smartknorns.base.BaseFragment;
import com.brilavel.smartknorns.commonutil.BroadcastUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.DialogUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.MiniConfigUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.WifiAdmin;
import com.brilavel.smartknorns.commonutil.handler.AnimationHandler;
import com.brilavel.smartknorns.component.RoundProgressBar;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.service.BaseUdpBroadcastService;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import smartplug.JniC;

public class WirelessConfigureNewFragment extends BaseFragment implements Handler.Callback {
	private EditText pwdET;
	private UdpBroadcast udpBroadcast;
	private RoundProgressBar progressRound;
	private DeviceConfigureNewActivity fa;
	private Handler mHandler = null;
	private WifiConfigThread wifiConfigThread = null;
	/**
	 * Static, so the latest address computed by UdpBroadcast is shared by every instance of this
	 * fragment.
	 */
	private static String ip;
	private TextView ssidTV;
	private WifiConfiguration wcg;
	private boolean findMac;
	private boolean getMac;
	private TextView change_txt;
	private String devicetype;
	private ImageButton direct_button;
	private Button cancelbtn;
	/**
	 * Kept as the text "false" or "true"; once doReceive sets it to "true", later broadcasts are
	 * ignored.
	 */
	private String isFinishedConfig = "false";
	private Intent baseUdpBroadcastService;
	public boolean isStartedConfigure = false;
	private PopupWindow dialogPop;
	private String currentSSID = "";
	/**
	 * Static and public, so other classes can read it. It is set false only when a mini or k2pro
	 * run starts, and true on cancel, destroy or failure.
	 */
	public static boolean isConfigFinish = false;
	private boolean isTimerStart = false;
	private View rootView;
	private Button confirmBtn;
	private Button confirmBtnDeep;
	private boolean udp_stop;
	private boolean udp_thread;
	private DatagramSocket udpSocket;
	private DatagramSocket cmdSocket;
	private WifiAdmin wifiAdmin;
	private JniC jnic;
	private String ssid;
	private String password;
	private ImageButton scene_control_menu;
	private ImageButton eye;
	private String device_mac;
	private String device_word;

	/**
	 * Stops the background work. udp_thread=false ends UdpBroadcast's loop, configBack=true makes
	 * WifiConfigThread leave at its next check, and stopProgress ends the timer. The service poll
	 * interval goes back to 5000 ms, undoing the 1000 ms a mini or k2pro run sets.
	 */
	@Override
	public void onDestroy() {
		isConfigFinish = true;
		BaseUdpBroadcastService.configSleepTime = 5000;
		udp_thread = false;
		configBack = true;
		// The null checks cover a SocketException in initView that left a socket field unset.
		if (udpSocket != null) {
			udpSocket.close();
		}
		if (cmdSocket != null) {
			cmdSocket.close();
		}
		LogUtil.logMsg(fa, "停止ip更新");
		stopProgress();
		super.onDestroy();
	}

	/**
	 * Binds the views, restores the saved password for the current SSID and opens the UDP sockets.
	 * For types other than mini and k2pro it also starts UdpBroadcast. The confirm click then
	 * validates input and starts the matching path. It needs devicetype, fa and rootView set
	 * first, as onCreateView does.
	 */
	private void initView() {
		change_txt = (TextView) rootView.findViewById(R.id.change_txt);
		change_txt.setText(Html.fromHtml("<u>请切换其他WLAN</u>"));
		change_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("devicetype", devicetype);
				Intent i = new Intent(getActivity(), ConfigHelp2Activity.class);
				i.putExtras(bundle);
				startActivity(i);
				// Finishing the host makes the help screen replace this one instead of stacking
				// above it.
				getActivity().finish();
			}
		});
		
		direct_button = (ImageButton) rootView
				.findViewById(R.id.direct_button);
		// The button starts hidden, so its listener only matters if something makes it visible
		// again.
		direct_button.setVisibility(View.GONE);
		direct_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceConfigureNewActivity fa = (DeviceConfigureNewActivity) getActivity();
				fa.changeDirectConfigure();
			}
		});
		
		cancelbtn = (Button) rootView.findViewById(R.id.cancelbtn);
		cancelbtn.setOnClickListener(new View.OnClickListener() {

			// Cancel resets the UI like the failure path in handleMessage, but without a popup.
			// configBack=true stops WifiConfigThread at its next check and stopProgress ends the
			// timer, while UdpBroadcast keeps running.
			@Override
			public void onClick(View v) {
				confirmBtn.setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);
				isStartedConfigure = false;
				isConfigFinish = true;
				configBack = true;
				BaseUdpBroadcastService.configSleepTime = 5000;
				confirmBtnDeep.setVisibility(View.INVISIBLE);
				progressRound.setProgress(0);
				progressRound.setVisibility(View.GONE);
				stopProgress();
			}
		});
		

		progressRound = (RoundProgressBar) rootView
				.findViewById(R.id.progressRound);

		eye = (ImageButton) rootView.findViewById(R.id.eye);
		scene_control_menu = (ImageButton) rootView
				.findViewById(R.id.scene_control_menu);

		eye.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only this exact hidden-password bit combination switches to visible; any other
				// input type is treated as visible and switched to hidden.
				if (pwdET.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					eye.setBackgroundResource(R.drawable.netconfigure_eye_blue);
					pwdET.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					pwdET
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					eye.setBackgroundResource(R.drawable.netconfigure_eye_gray);
				}
			}
		});

		confirmBtnDeep = (Button) rootView.findViewById(R.id.confirmbtndeep);
		pwdET = (EditText) rootView.findViewById(R.id.pwdet);
		wifiAdmin = new WifiAdmin(fa);
		ssid = wifiAdmin.getSSID();
		// The last password used for each SSID is stored under that SSID in "configpwd"; with no
		// entry, the field starts empty instead of showing null.
		String pwdStr = LocalInfoUtil.getValueFromSP(getActivity(), "configpwd",
				ssid) == null ? "" : LocalInfoUtil.getValueFromSP(getActivity(),
				"configpwd", ssid);
		pwdET.setText(pwdStr);
		ssidTV = (TextView) rootView.findViewById(R.id.ssidtv);

		// Created on the thread running onCreateView, the main thread, so handleMessage runs there
		// and may change views.
		mHandler = new Handler(this);

		// cmdSocket gets a 1000 ms receive timeout. A SocketException is only printed, leaving the
		// field null.
		try {
			udpSocket = new DatagramSocket();
			cmdSocket = new DatagramSocket();
			cmdSocket.setSoTimeout(1000);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		udp_thread = true;
		udp_stop = false;
		findMac = false;
		getMac = false;
		configBack = false;
		jnic = new JniC();
		
		ssidTV.setText("" + ssid);
		// mini and k2pro keep the sockets just opened and get no UdpBroadcast thread. Every other
		// type closes and reopens both sockets, resets the flags and starts UdpBroadcast on
		// udpSocket.
		if ("mini".equals(devicetype)) {

		} else if ("k2pro".equals(devicetype)) {

		} else {
			try {
				if (udpSocket != null) {
					udpSocket.close();
				}
				if (cmdSocket != null) {
					cmdSocket.close();
				}
				udpSocket = new DatagramSocket();
				cmdSocket = new DatagramSocket();
				cmdSocket.setSoTimeout(1000);
			} catch (SocketException e) {
				e.printStackTrace();
			}
			udp_thread = true;
			udp_stop = false;
			findMac = false;
			getMac = false;
			configBack = false;
			jnic = new JniC();
			udpBroadcast = new UdpBroadcast(udpSocket);
			udpBroadcast.start();
		}
		AnimationHandler.showConfigureAnimation(fa, confirmBtnDeep);
	
		confirmBtn = (Button) rootView.findViewById(R.id.confirmbtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					password = "" + pwdET.getText();
					// For types other than mini, k2pro and ap, an SSID that is null or contains ',
					// % or Chinese text is refused with a toast. The password check below uses the
					// same rule, and mini, k2pro and ap skip both checks.
					if (!"mini".equals(devicetype) && !"k2pro".equals(devicetype) && !"ap".equals(devicetype) && ( ssid == null || ssid.contains("'") || ssid.contains("%") || DataUtil.isContainChinese(ssid))) {
						Toast.makeText(getActivity(),
								"WIFI中不能包含中文并且不能包含特殊字符 %或者 ' ",
								Toast.LENGTH_LONG).show();
					} else if ( (!"mini".equals(devicetype) && !"k2pro".equals(devicetype) && !"ap".equals(devicetype) && (password==null || password.contains("'") || password.contains("%") || DataUtil.isContainChinese(password)))) {
						Toast.makeText(getActivity(),
								"密码中不能包含中文并且不能包含特殊字符 %或者 '",
								Toast.LENGTH_LONG).show();
					} else {
						// WifiConfigThread joins its fields with %, so for ap each % is doubled
						// instead of refused; for example "a%b" becomes "a%%b". The field ssid
						// changes in place, so the doubled form is also the key saved just below.
						if ("ap".equals(devicetype) && ssid!=null && ssid.contains("%")) {
							ssid = ssid.replace("%", "%%");
						}
						if ("ap".equals(devicetype) && password!=null && password.contains("%")) {
							password = password.replace("%", "%%");
						}
						LocalInfoUtil.saveValue(getActivity(), "configpwd", ssid, password);

						try {
							// An analytics failure is printed and does not stop configuration.
							MobclickAgent.onEvent(getActivity(), "netConfigure"); // 加入友盟统计
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Hides confirm, starts the 1.5 s progress timer, and shows the ring, the
						// animated button and cancel before the chosen path begins.
						v.setVisibility(View.INVISIBLE);
						startProgress();
						isStartedConfigure = true;
						progressRound.setVisibility(View.VISIBLE);
						confirmBtnDeep.setVisibility(View.VISIBLE);	
						cancelbtn.setVisibility(View.VISIBLE);
						// Clears tempMac and speeds the service poll to 1000 ms. An empty password
						// is passed as "none", the same placeholder WifiConfigThread uses. The
						// MiniConfigUtil gets mHandler, and nothing here keeps a reference to it.
						if ("mini".equals(devicetype) || "k2pro".equals(devicetype)) {
							isConfigFinish = false;
							BaseUdpBroadcastService.configSleepTime = 1000;
							BaseUdpBroadcastService.tempMac = "";
							new MiniConfigUtil(fa, mHandler, ("" + pwdET.getText()).equals("") ? "none"
									: "" + pwdET.getText());
						} else {
							doWifiConfig();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Re-reads devicetype from the activity's field on every resume, replacing the intent extra
	 * read in onCreateView.
	 */
	public void onResume() {
		devicetype = fa.devicetype;
		System.out.println("fragment===" + devicetype);
		super.onResume();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.wificonfigure_new_fragment,
				container, false);
		fa = (DeviceConfigureNewActivity) getActivity();
		Bundle bundle = new Bundle();
		// Read before initView, which branches on devicetype. If the intent has no extras,
		// getExtras() returns null and this line throws.
		devicetype = fa.getIntent().getExtras().getString("devicetype");
		initView();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Starts a timer thread that asks for one more percent every 1500 ms while isTimerStart holds.
	 * From 0, it reaches 100 after 100 ticks, about 150 s, then sends "error" every 3.5 s until
	 * stopProgress clears the flag. setProgress messages move the same bar, so the timer continues
	 * from whatever value they set.
	 */
	private void startProgress() {
		isTimerStart = true;
		new Thread() {
			@Override
			public void run() {
				while (isTimerStart) {
					try {
						Thread.sleep(1500);
						Message msg = new Message();
						if (progressRound.getProgress() < 100) {
							msg.obj = "updateProgress";
							msg.what = progressRound.getProgress() + 1;
							mHandler.sendMessage(msg);
						} else {
							Thread.sleep(2000);
							msg.obj = "error";
							mHandler.sendMessage(msg);
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				super.run();
			}
		}.start();
	}

	/**
	 * Only clears the flag; the timer notices after its current sleep, so one more message can
	 * still arrive.
	 */
	private void stopProgress() {
		isTimerStart = false;
	}

	/**
	 * Starts the TCP path for types other than mini and k2pro. With no usable SSID, it stores a
	 * fixed name in ssid and returns, so no thread starts and only the progress timer ends the
	 * attempt. Otherwise it saves the password under the SSID in "user_info" and records the
	 * current network's name and list position for the switch back.
	 */
	private void doWifiConfig() {
		if (ssid == null || "".equals(ssid)
				|| "请切换到wifi".equals(ssid)) {
			ssid = "brilavel2.4G";
			return;
		}
		SharedPreferences userInfo = fa.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		userInfo.edit().putString(ssid, password).commit();
		wifiAdmin.startScan();
		preWifiName = wifiAdmin.getSSID();
		if (wifiAdmin.getConfiguration() != null) {
			for (int i = 0; i < wifiAdmin.getConfiguration().size(); i++) {
				wcg = wifiAdmin.getConfiguration().get(i);
				String wcgssid = wcg.SSID;
				// WifiConfiguration.SSID holds the name in double quotes, so the plain name is
				// wrapped before comparing. If nothing matches, wifiIndex keeps its previous
				// value, which is 0 at first.
				if (wcgssid.equals("\"" + preWifiName + "\"")) {
					wifiIndex = i;
					break;
				}
			}
			configBack = false;
			// When checkState() returns 1, "wifiDisable" takes handleMessage's failure path with
			// an extra toast asking to turn WiFi on.
			if (wifiAdmin.checkState() == 1) {
				Message msgDisable = new Message();
				msgDisable.obj = "wifiDisable";
				mHandler.sendMessage(msgDisable);
				return;
			}

			wifiConfigThread = new WifiConfigThread();
			wifiConfigThread.start();

		}

	}

	/**
	 * Runs one configuration attempt off the main thread, with most waits polling configBack so
	 * cancel or destroy can end it. Failures send "deviceTimeOut", most of them also broadcasting
	 * isFinishedConfig=false on "norvoro.basebroadcast". Success sets findMac, and UdpBroadcast
	 * takes over the progress from there.
	 */
	private class WifiConfigThread extends Thread {
		private String cmd = null;
		/**
		 * number counts one-second waits: first while not on 0K_SP3, then, after being reset to 0,
		 * while waiting to rejoin the previous network.
		 */
		private int number = 0;
		private byte[] buf;
		Socket socket = null;
		String psd = null;

		@Override
		public void run() {
			findMac = false;
			getMac = false;
			// Builds "phone%<ssid>%<password>%<psd>%name%<timezone>", using "none" for an empty
			// password. For example, ssid "home", an empty password, no encryption and UTC+1 give
			// "phone%home%none%nopassword%name%GMT+0100".
			if (password.equals("")) {
				cmd = "phone%" + ssid + "%none";
			} else {
				cmd = "phone%" + ssid + "%" + password;
			}
			// psd is the "first" value from "encrypt_info" only when "encrypt_en" equals "enable",
			// and empty if "first" is missing. In every other case, including when "encrypt_en" is
			// unset, it is "nopassword".
			SharedPreferences userInfo = fa.getSharedPreferences("encrypt_info",
					Context.MODE_PRIVATE);
			psd = userInfo.getString("encrypt_en", "");
			if (psd.equals("")) {
				psd = "nopassword";
			} else {
				if (psd.equals("enable")) {
					psd = userInfo.getString("first", "");
				} else {
					psd = "nopassword";
				}
			}
			cmd += "%" + psd;
			// The offset includes daylight saving. +19800000 ms gives tzH 5 and tzM (19800 % 3600)
			// / 60 = 30, so "GMT+0530". -12600000 ms gives -3 and -30, whose absolute values make
			// "GMT-0330".
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET);
			int dstOffset = cal.get(java.util.Calendar.DST_OFFSET);
			int tzH = (zoneOffset + dstOffset) / (60 * 60 * 1000);
			int tzM = (((zoneOffset + dstOffset) / 1000) % 3600) / 60;
			String tzHString;
			String tzMString;
			String flag;
			if (tzH < 0) {
				flag = "-";
			} else {
				flag = "+";
			}
			if (Math.abs(tzH) < 10) {
				tzHString = "0" + Math.abs(tzH);
			} else {
				tzHString = "" + Math.abs(tzH);
			}
			if (Math.abs(tzM) < 10) {
				tzMString = "0" + Math.abs(tzM);
			} else {
				tzMString = "" + Math.abs(tzM);
			}
			String timezone = "GMT" + flag + tzHString + tzMString;
			cmd += "%name%" + timezone;
			// Packed by native code using the command's character count; bcmd is built once and
			// reused for the socket write below.
			byte[] bcmd = jnic.PackageSendData(cmd, cmd.length());
			Message msg = Message.obtain();
			msg.obj = "changeWifi";
			mHandler.sendMessage(msg);
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Up to three more join requests, two seconds apart, alternating the 0 and 1 variants;
			// the loop stops early once the phone reports 0K_SP3.
			int index = 0;
			while (!currentSSID.equals("0K_SP3")) {
				WifiAdmin wa = new WifiAdmin(fa);
				currentSSID = wa.getSSID();
				try {
					Thread.sleep(2000);
					System.out.println("do switch.." + currentSSID);
					if (index % 2 == 0) {
						Message msg2 = Message.obtain();
						msg2.obj = "changeWifi";
						mHandler.sendMessage(msg2);
					} else {
						Message msg2 = Message.obtain();
						msg2.obj = "changeWifi11";
						mHandler.sendMessage(msg2);
					}
					index++;
					if (index == 3) {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			ConnectivityManager connManager = (ConnectivityManager) fa
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Block N is the whole exchange; break N jumps to the final configBack check, and loop
			// C retries until the phone is on 0K_SP3.
			N: if (!configBack) {

				try {
					Thread.sleep(1000);
					if (configBack)
						break N;
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (configBack) {
					break N;
				}
				C: while (true) {
					NetworkInfo.State state = null;
					int rep = 0;
					if (configBack) {
						break N;
					}

					// Waits up to about 21 s for the WiFi state to leave DISCONNECTED, re-adding
					// 0K_SP3 each second. Past 20 tries it reports failure and leaves C, ending
					// the attempt.
					while (state == null || "disconnected".equals(state.toString()) || "DISCONNECTED".equals(state.toString())) {
						LogUtil.logMsg(fa, "rep is " + rep);
						if (configBack) {
							break N;
						}

						if (rep > 20) {
							Intent intent = new Intent();
							intent.putExtra("isFinishedConfig", "false");
							intent.setAction("norvoro.basebroadcast");
							fa.sendBroadcast(intent);
							Message msgTimeOut = new Message();
							msgTimeOut.obj = "deviceTimeOut";
							mHandler.sendMessage(msgTimeOut);
							break C;
						} else {
							try {
								Thread.sleep(1000);
								rep++;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
									.getState();

							if (state != null && !"disconnected".equals(state.toString()) && !"DISCONNECTED".equals(state.toString())) {
								break;
							}
							wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo("0K_SP3", "", 1, 1));
						}
					}
					// Polls without sleeping until the reported SSID is non-empty, checking
					// configBack each time.
					wifiAdmin.updateWifi();
					String netname = wifiAdmin.getSSID();
					while (netname == null || netname.equals("")) {
						if (configBack) {
							break N;
						}
						wifiAdmin.updateWifi();
						netname = wifiAdmin.getSSID();
					}
					// Only a CONNECTED state on 0K_SP3 goes on; otherwise the else branch below
					// waits a second and runs C again.
					if (NetworkInfo.State.CONNECTED == state
							&& netname.equals("0K_SP3")) {
						Message msg1 = new Message();
						msg1.obj = "setProgress";
						msg1.what = 15;
						mHandler.sendMessage(msg1);
						wifiAdmin.updateWifi();
						// Waits until the phone has a non-zero address before opening the socket.
						String myip = intToIp(wifiAdmin.getIPAddress());
						while (myip.equals("0.0.0.0") || myip == null) {
							if (configBack) {
								break N;
							}
							wifiAdmin.updateWifi();
							myip = intToIp(wifiAdmin.getIPAddress());
						}

						// Makes up to five connect attempts, each with a 5 s timeout and 1 s
						// between attempts. The device is .253 on 192.168.145 when the phone's
						// address has that prefix, otherwise on 192.168.10, port 37092. After the
						// fifth failure the loop still exits, and the stream calls below then
						// throw and take the failure path.
						boolean connected = false;
						int connect_num = 0;
						while (!connected) {
							try {
								closeSocket(socket);
								socket = new Socket();
								socket.setSoTimeout(5000);
								myip = DataUtil.intToIp(wifiAdmin.getIPAddress());
								InetAddress dev_addr;
								if (myip.startsWith("192.168.145")) {
									dev_addr = InetAddress.getByName(NetUtil.lanHost("192.168.145.253"));
								} else {
									dev_addr = InetAddress.getByName(NetUtil.lanHost("192.168.10.253"));
								}
								socket.connect(
										new InetSocketAddress(dev_addr, 37092), 5000);
								connected = true;
							} catch (IOException e) {
								e.printStackTrace();
								connect_num++;
								LogUtil.logMsg(fa, "socket重试" + connect_num);
								if (connect_num == 5) {
									connected = true;
								}
							}
							try {
								Thread.sleep(1000);
								if (configBack) {
									closeSocket(socket);
									break N;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Sends the packed command and reads one reply of at most 512 bytes. The
						// decoded reply is split on %, and field 1 is taken as the MAC; for
						// example, "a%b%c" gives "b".
						try {
							InputStream inputStream = socket.getInputStream();
							OutputStream outputStream = socket.getOutputStream();
							outputStream.write(bcmd);
							
							buf = new byte[512];
							int len = inputStream.read(buf);
							String sbuf = jnic.AnalyzeRecvData(buf,
									len);
							String[] data_str = sbuf.split("%");
							device_mac = data_str[1];
							device_word = psd;
							
							// Tells the service which MAC this run configures, with isdirect "0".
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("currentConfigureMac", device_mac);
							map.put("isdirect", "0");
							BroadcastUtil.postMsgToService(fa, map, "norvoro.udpbroadcast");
						} catch (Exception e) {
							e.printStackTrace();
							closeSocket(socket);
							Intent intent = new Intent();
							intent.putExtra("isFinishedConfig", "false");
							intent.setAction("norvoro.basebroadcast");
							fa.sendBroadcast(intent);
							Message msgerr = new Message();
							msgerr.obj = "deviceTimeOut";
							mHandler.sendMessage(msgerr);
							break N;
						}
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// switch the phone back to the network it used before
						for (int i = 0; i < wifiAdmin.getConfiguration().size(); i++) {
							wcg = wifiAdmin.getConfiguration().get(i);
							String wcgssid = wcg.SSID;
							if (wcgssid.equals("\"" + preWifiName + "\"")) {
								wifiIndex = i;
								break;
							}
						}
						// Asks to rejoin the network found at wifiIndex, which was just searched
						// again by quoted name.
						wifiAdmin.connectConfiguration(wifiIndex);
						ConnectivityManager connManager1 = (ConnectivityManager) fa
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						// Reset so the 20 s limit for rejoining starts fresh.
						number = 0;
						if (!configBack) {
							try {
								Thread.sleep(1000);
								if (configBack) {
									break N;
								}
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Each round waits up to about 21 s for a WiFi state, then checks the
							// SSID. On a match with an address, it sets progress 45 and findMac.
							// Otherwise it waits a second, re-requests the old network every 3 s,
							// and gives up at 20.
							while (!configBack) {
								NetworkInfo.State state1 = null;
								rep = 0;
								while (state1 == null) {
									if (configBack) {
										break N;
									}
									if (rep > 20) {
										Intent intent = new Intent();
										intent.putExtra("isFinishedConfig", "false");
										intent.setAction("norvoro.basebroadcast");
										fa.sendBroadcast(intent);
										Message msgTimeOut = new Message();
										msgTimeOut.obj = "deviceTimeOut";
										mHandler.sendMessage(msgTimeOut);
										break N;
									}
									try {
										Thread.sleep(1000);
										rep++;
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									state1 = connManager1.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
											.getState();
								}
								wifiAdmin.updateWifi();
								netname = wifiAdmin.getSSID();
								while (netname == null || netname.equals("")) {
									if (configBack) {
										break N;
									}
									wifiAdmin.updateWifi();
									netname = wifiAdmin.getSSID();
								}
								if (NetworkInfo.State.CONNECTED == state1
										&& preWifiName.equals(netname)) {
									wifiAdmin.updateWifi();
									myip = intToIp(wifiAdmin.getIPAddress());
									while (myip.equals("0.0.0.0") || myip == null) {
										if (configBack) {
											break N;
										}
										wifiAdmin.updateWifi();
										myip = intToIp(wifiAdmin.getIPAddress());
									}
									Message msg4 = new Message();
									msg4.obj = "setProgress";
									msg4.what = 45;
									mHandler.sendMessage(msg4);
									// Hands progress to UdpBroadcast, which continues from 45 in
									// steps of 5.
									findMac = true;
									break N;
								}
								try {
									if (!configBack) {
										Thread.sleep(1000);
										number++;
										LogUtil.logMsg(fa, "number is" + number);
										if (number == 20) {
											Intent intent = new Intent();
											intent.putExtra("isFinishedConfig", "false");
											intent.setAction("norvoro.basebroadcast");
											fa.sendBroadcast(intent);
											Message msgTimeOut = new Message();
											msgTimeOut.obj = "deviceTimeOut";
											mHandler.sendMessage(msgTimeOut);
											break N;
										}
										if (number % 3 == 0) {
											wifiAdmin.connectConfiguration(wifiIndex);
										}
									} else {
										break N;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						// Reached when configBack was already true or became true during the
						// rejoin wait.
						break C;
					} else {
						// Not on 0K_SP3 yet, so it counts one more second. At 15 the progress
						// shows 10, every 4th second the network is added again with last argument
						// 0, and at 32 the attempt times out without the failure broadcast.
						try {
							if (!configBack) {
								Thread.sleep(1000);
								number++;
								if (number == 32) {
									Message msgTimeOut = new Message();
									msgTimeOut.obj = "deviceTimeOut";
									mHandler.sendMessage(msgTimeOut);
									break N;
								}
								if (number == 15) {
									Message msgprogress = new Message();
									msgprogress.obj = "setProgress";
									msgprogress.what = 10;
									mHandler.sendMessage(msgprogress);
								}
								if (number % 4 == 0) {
									wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(
											"0K_SP3", "", 1, 0));
								}
							} else {
								break N;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// cancelled or left: the phone goes back to the network it used before, after any
			// switch to the plug's hotspot still queued
			if (configBack) {
				Message msgBack = Message.obtain();
				msgBack.obj = "changeBack";
				mHandler.sendMessage(msgBack);
			}

		}
	}

	/**
	 * Every 5 s while udp_thread holds, posts the address from DataUtil.intToIp255 to the service
	 * as "ip". Once findMac is true and getMac false, it also sends progress 45, 50, … 95, one per
	 * tick. On the twelfth tick, about a minute after the hand-off, it sends "error" and clears
	 * findMac.
	 */
	private class UdpBroadcast extends Thread {
		private DatagramSocket udpSocket;
		/**
		 * The next percent to show; it is reset to 45 whenever findMac is false, so a later run
		 * starts there again.
		 */
		private int progress_len = 45;

		UdpBroadcast(DatagramSocket udpSocket) {
			this.udpSocket = udpSocket;
		}

		@Override
		public void run() {
			while (udp_thread) {
				if (!udp_stop) {
					try {
						int wifiIp = wifiAdmin.getIPAddress();
						ip = DataUtil.intToIp255(wifiIp);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ip", ip);
						BroadcastUtil.postMsgToService(fa, map, "norvoro.udpbroadcast");
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					if (findMac && !getMac) {
						Message msg = new Message();
						if (progress_len < 100) {
							msg.obj = "setProgress";
							msg.what = progress_len;
							mHandler.sendMessage(msg);
							progress_len += 5;
						} else {
							progress_len = 45;
							msg.obj = "error";
							mHandler.sendMessage(msg);
							findMac = false;
						}
					} else if (!findMac) {
						progress_len = 45;
					}
				}
			}
		}
	}

	private String intToIp(int i) {

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
				+ ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	/**
	 * Accepts null and only prints close errors, so it can run before every new socket attempt.
	 */
	private void closeSocket(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	boolean initialDone = false;
	/**
	 * Name of the network the phone was on before switching; set in doWifiConfig and compared when
	 * rejoining.
	 */
	private String preWifiName = null;
	/**
	 * Position of that network in WifiAdmin's configuration list, used by connectConfiguration.
	 */
	private int wifiIndex = 0;
	boolean cmdLock = false;
	/**
	 * Stop flag written by cancel and onDestroy and read by WifiConfigThread between its waits.
	 */
	private boolean configBack = false;

	/**
	 * Runs on the main thread and dispatches on msg.obj. "updateProgress" and "setProgress" set
	 * the ring to msg.what. "error", "deviceTimeOut" and "wifiDisable" end the run and show the
	 * failure popup. "changeWifi" and "changeWifi11" request 0K_SP3 with last argument 0 or 1, and
	 * "changeBack" rejoins wifiIndex. Returning false lets Handler also run its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.obj.equals("updateProgress") || msg.obj.equals("setProgress")) {
			progressRound.setProgress(msg.what);
		} else if (msg.obj.equals("error") || msg.obj.equals("deviceTimeOut")
				|| msg.obj.equals("wifiDisable")) {
			if (msg.obj.equals("wifiDisable")) {
				Toast.makeText(fa, "请打开WIFI", Toast.LENGTH_SHORT).show();
			}
			isConfigFinish = true;
			BaseUdpBroadcastService.configSleepTime = 5000;
			confirmBtn.setVisibility(View.VISIBLE);
			isStartedConfigure = false;
			// Option 0 opens the help screen with devicetype, option 1 opens a web page, and
			// option 2 only closes the popup.
			String[] strs = new String[] { "配置帮助", "重置说明", "好的" };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.dialog_list_item, R.id.name,
					strs);
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (position == 0) {
						if (dialogPop != null) {
							dialogPop.dismiss();
							dialogPop = null;
						}

						Intent intent = new Intent(fa, HelpActivity.class);
						System.out.println("config==" + devicetype);
						intent.putExtra("devicetype", devicetype);
						startActivityForResult(intent, 1);
					} else if (position == 1) {
						DataUtil.openWeb(fa,
								"http://www.vendor-help.example/article.html ");
					} else {
						if (dialogPop != null) {
							dialogPop.dismiss();
							dialogPop = null;
						}
					}
				}
			};

			// dialogPop stays non-null while shown, so repeated failure messages do not stack
			// popups; options 0 and 2 dismiss it and reset the field.
			if (dialogPop == null) {
				dialogPop = DialogUtil.initPop(getActivity(), "配置失败",
						"请重置后尝试重新配置。", listener, adapter);
				dialogPop.showAtLocation(scene_control_menu, Gravity.CENTER,
						0, 0);
			}
			confirmBtnDeep.setVisibility(View.INVISIBLE);
			progressRound.setProgress(0);
			progressRound.setVisibility(View.GONE);
			stopProgress();
			cancelbtn.setVisibility(View.GONE);
		} else if (msg.obj.equals("changeWifi")) {
			wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo("0K_SP3", "", 1, 0));
		} else if (msg.obj.equals("changeWifi11")) {
			wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo("0K_SP3", "", 1, 1));
		} else if (msg.obj.equals("changeBack")) {
			wifiAdmin.connectConfiguration(wifiIndex);
		}
		return false;
	}

	@Override
	public void showSwitch(DeviceModel dm) {
		
	}

	/**
	 * Each call first posts a sticky XmppConnectionEvent. Until a success has been handled, it
	 * then resets the service poll to 5000 ms and acts on the isFinishedConfig extra, doing
	 * nothing if that extra is absent.
	 */
	@Override
	public void doReceive(Intent intent) {
		EventBus.getDefault().postSticky(new XmppConnectionEvent(
				"XmppReloginEvent"));
		if (isFinishedConfig.equals("false")) {
			isConfigFinish = true;
			BaseUdpBroadcastService.configSleepTime = 5000;

			if (intent != null && intent.getStringExtra("isFinishedConfig") != null) {
				// On success, adds a shortcut for the reported MAC, opens the rename screen with
				// the MAC as its title, and finishes the host activity.
				if (intent.getStringExtra("isFinishedConfig").equals("true")) {
					cancelbtn.setVisibility(View.GONE);
					progressRound.setVisibility(View.GONE);
					progressRound.setProgress(0);
					stopProgress();
					isFinishedConfig = "true";
					String deviceMac = intent.getStringExtra("mac");
					LogUtil.logMsg(fa, "配置完毕"
							+ deviceMac);
					// 添加快捷方式
					ShortcutDao.addShortcutByDeviceMac(fa, deviceMac);
					Toast.makeText(fa, "配置成功", Toast.LENGTH_SHORT).show();
					confirmBtn.setVisibility(View.VISIBLE);
					confirmBtnDeep.setVisibility(View.INVISIBLE);

					Bundle bundle = new Bundle();
					bundle.putString("title", deviceMac);
					bundle.putString("type", "deviceInfo");
					bundle.putString("updatetitle", "配置成功，请修改名称");
					Intent it = new Intent();
					it.setClass(fa, UpdateTitleActivity.class);
					it.putExtras(bundle);
					startActivity(it);
					fa.finish();
				} else {
					// A "false" result is shown only while a run is marked started, so one
					// arriving after cancel or before confirm shows no popup.
					if (isStartedConfigure) {
						confirmBtn.setVisibility(View.VISIBLE);
						isStartedConfigure = false;
						String[] strs = new String[] { "配置帮助", "重置说明", "好的" };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								getActivity(), R.layout.dialog_list_item,
								R.id.name, strs);
						AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (position == 0) {
									if (dialogPop != null) {
										dialogPop.dismiss();
										dialogPop = null;
									}

									Intent intent = new Intent(fa,
											HelpActivity.class);
									System.out.println("config==" + devicetype);
									intent.putExtra("devicetype", devicetype);
									startActivityForResult(intent, 1);
								} else if (position == 1) {
									DataUtil.openWeb(fa,
											"http://www.vendor-help.example/article.html ");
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
									"配置失败", "请重置后尝试重新配置。", listener,
									adapter);
							dialogPop.showAtLocation(scene_control_menu,
									Gravity.CENTER, 0, 0);
						}
						confirmBtnDeep.setVisibility(View.INVISIBLE);
						progressRound.setProgress(0);
						progressRound.setVisibility(View.GONE);
						stopProgress();
						cancelbtn.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
