/*
 * Shows one device's hardware and software versions and MAC, lets the user toggle its USB or
 * "blue" switch, and drives a firmware update, all by sending percent-separated "wan_phone"
 * command strings through Smart2Thread or Smart1Thread. Replies arrive through receiveMsg,
 * doReceive or XmppConnectionEvent and all pass through doBack. doBack sorts each reply into a
 * Handler message code, and handleMessage then updates the UI on the main thread. Firmware
 * progress is polled by checkStatusTimer, which posts code 333 every second. Progress replies come
 * back as code 444, and a final code 555 fires after a per-version delay. The fields setState,
 * index_0, isCheckStop, dialgo and the two timers are shared between these callbacks, so the order
 * of messages matters.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.HMTitleUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * 设备信息页面
 * 
 * 
 */
public class DeviceDetailInfoActivity extends RootActivity implements
		Handler.Callback, MinaListener, MinaResponseTimeOutListener {

	private ImageButton update_yc;
	/**
	 * setState holds the last switch state parsed from a status reply ("open" or otherwise); it
	 * stays null until the first reply, and the toggle listener treats null or empty as "state
	 * unknown".
	 */
	private String mac, pwd, softV, sversion, setState;
	private Handler handler;
	private TextView ddinfo_set_text, ddinfo_img;
	private RelativeLayout ddinfo_set_layout, ddinfo_update_text;
	private SwitchButton ddinfo_set_btn;
	/**
	 * isOpen is true only between onStart and onStop, so timer tasks post messages only while the
	 * screen is visible; isCheckStop blocks new polling tasks once an update has finished or timed
	 * out.
	 */
	private boolean isOpen, isShowPoint, isCheckStop;
	private DeviceModel dm;
	private SuperProgressDialog dialgo;
	/**
	 * checkStatusTimer runs the repeating 333 poll during an update; timer runs the single delayed
	 * 555 task that closes the update dialog.
	 */
	private Timer checkStatusTimer, timer;
	/**
	 * Counts progress replies whose percentage is "0"; the update is abandoned once the count
	 * passes 4, so on the fifth zero.
	 */
	private int index_0;
	private MinaHandler minaHandler;

	@Override
	protected void onStart() {
		isOpen = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		isOpen = false;
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate. If "softV" is missing, getString returns null
		// and split throws. softV keeps only the text before the first "-", so "SW_VER6.0-x"
		// becomes "SW_VER6.0".
		Bundle extras = new Bundle();
		extras = getIntent().getExtras();
		mac = extras.getString("mac");
		pwd = extras.getString("pwd");
		String hardV = extras.getString("hardV");
		boolean isDirect = extras.getBoolean("isDirect");
		softV = extras.getString("softV").split("-")[0];
		String ddinfo_name = extras.getString("ddinfo_name");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_detail_info);
		this.initCommonHeader();
		this.commonheadertitle.setText(this.getResources().getString(
				R.string.ddinfo_name_title));
		this.commonheaderrightbtn.setVisibility(View.INVISIBLE);
		this.commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		this.commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// One MinaHandler is shared by every Smart2Thread started from this screen.
		this.minaHandler = new MinaHandler(this, this);
		// Built on the main thread with this activity as callback, so messages sent from worker
		// threads and TimerTasks are handled by handleMessage on the main thread.
		this.handler = new Handler(this);
		ddinfo_update_text = (RelativeLayout) this
				.findViewById(R.id.ddinfo_update_text);
		this.update_yc = (ImageButton) this.findViewById(R.id.update_yc);
		ddinfo_img = (TextView) this.findViewById(R.id.ddinfo_img);
		TextView ddinfo_hardV = (TextView) this.findViewById(R.id.ddinfo_hardV);
		TextView ddinfo_softV = (TextView) this.findViewById(R.id.ddinfo_softV);
		TextView ddinfo_mac = (TextView) this.findViewById(R.id.ddinfo_mac);
		ddinfo_set_text = (TextView) this.findViewById(R.id.ddinfo_set_text);
		ddinfo_set_layout = (RelativeLayout) this
				.findViewById(R.id.ddinfo_set_layout);
		ddinfo_set_btn = (SwitchButton) findViewById(R.id.ddinfo_set_btn);
		// The phone's MAC is normalised to lower case with "-" separators, e.g. "AA:BB" becomes
		// "aa-bb". The remote toggle and firmware commands send it in the place where the device
		// MAC goes in the other commands.
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-")
				.toLowerCase();
		ddinfo_set_btn
				.setOnChangedListener(new SwitchButton.OnChangedListener() {
					@Override
					public void OnChanged(SwitchButton wiperSwitch,
							boolean checkState) {
						// Versions 2 and 5 control the USB port. Versions 3 and 4 control the
						// "blue" switch. Other versions never see this switch, because onCreate
						// hides its row.
						if (dm.getVersion() == 2 || dm.getVersion() == 5) {
							// A toggle is sent only once a status reply has set setState.
							// Otherwise the status query is sent again and the user is asked to
							// wait.
							if (setState != null && !"".equals(setState)) {
								if (DataUtil.compareVersion(softV,
										"SW_VER5.9.9", 2)) {
									AlertUtil.nomalAlert("提示","请先将K2固件升级到SW_VER5.9.9或以上",
											DeviceDetailInfoActivity.this);
									return;
								}
								dialgo = ShowDialogUtil
										.showSuperProgressDiaglog(
												DeviceDetailInfoActivity.this,
												getResources().getString(
														R.string.title_alert),
												"loading", 12000,
												new SuperProgressDialog.OnTimeOutListener() {

													@Override
													public void onTimeOut(
															SuperProgressDialog dialog) {
														Toast.makeText(
																DeviceDetailInfoActivity.this,
																getResources()
																		.getString(
																				R.string.timeout),
																Toast.LENGTH_LONG)
																.show();
													}
												});
								// setState is flipped before the command is built, so the command
								// carries the new requested state. The switch itself is set later,
								// from the reply in handleMessage.
								if (setState != null
										&& "open".equals(setState)) {
									setState = "close";
								} else {
									setState = "open";
								}
								// With a network connection and not in direct mode, the command
								// goes through Smart2Thread to the device's JID. Otherwise
								// Smart1Thread sends it to port 45398 at the device's stored IP.
								if (NetUtil.isNetConnect() && !isDirect) {
									String cmd = "wan_phone%" + phoneMac + "%"
											+ pwd + "%" + setState + "%usb";
									String userJID = mac + "@xmpp.example";
									Smart2Thread s1 = new Smart2Thread(cmd,
											userJID,
											DeviceDetailInfoActivity.this,
											phoneMac, handler, dm, "",
											minaHandler);
									s1.start();
								} else {
									String cmd = "wan_phone%" + mac + "%" + pwd
											+ "%" + setState + "%usb";
									Smart1Thread s1 = new Smart1Thread(cmd,
											"", "", handler,
											45398,
											isDirect,
											DeviceDetailInfoActivity.this, dm
													.getIp());
									s1.start();
								}
							} else {
								String userJID = mac
										+ "@getDeviceStatus.xmpp.example";
								String usbCMD = "wan_phone%" + mac + "%"
										+ dm.getPassword() + "%check%usb";
								Smart2Thread s1 = new Smart2Thread(usbCMD,
										userJID,
										DeviceDetailInfoActivity.this, phoneMac,
										handler, dm, "getDeviceStatus",
										minaHandler);
								s1.start();
								AlertUtil
										.nomalAlert(
												getResources().getString(
														R.string.title_alert),
												getResources()
														.getString(
																R.string.ddinfo_get_wait),
												DeviceDetailInfoActivity.this);
							}
						} else if (dm.getVersion() == 3 || dm.getVersion() == 4) {
							// Each version has its own minimum firmware check. When
							// DataUtil.compareVersion returns true, an alert is shown and no
							// toggle is sent.
							if (dm.getVersion() == 3) {
								if (DataUtil.compareVersion(softV,
										"sv1.0.5", 2)) {
									String blueCMD = "wan_phone%" + mac + "%"
											+ dm.getPassword() + "%check%blue";
									String userJID = mac
											+ "@getDeviceStatus.xmpp.example";
									Smart2Thread s1 = new Smart2Thread(
											blueCMD,
											userJID,
											DeviceDetailInfoActivity.this,
											phoneMac,
											handler,
											dm,
											"getDeviceStatus",
											minaHandler);
									s1.start();
									AlertUtil.nomalAlert("提示","请先将固件升级到sv1.0.5或以上",
											DeviceDetailInfoActivity.this);
									return;
								}
							} else {
								if (DataUtil.compareVersion(softV,
										"sv2.0.8", 2)) {
									AlertUtil.nomalAlert("提示","请先将固件升级到sv2.0.8或以上",
											DeviceDetailInfoActivity.this);
									return;
								}
								
							}
								
							// This is the same flow as the USB branch, but the commands end in
							// "%blue" instead of "%usb".
							if (setState != null && !"".equals(setState)) {
								dialgo = ShowDialogUtil
										.showSuperProgressDiaglog(
												DeviceDetailInfoActivity.this,
												getResources().getString(
														R.string.title_alert),
												"loading", 12000,
												new SuperProgressDialog.OnTimeOutListener() {

													@Override
													public void onTimeOut(
															SuperProgressDialog dialog) {
														Toast.makeText(
																DeviceDetailInfoActivity.this,
																getResources()
																		.getString(
																				R.string.timeout),
																Toast.LENGTH_LONG)
																.show();
													}
												});
								if (setState != null
										&& "open".equals(setState)) {
									setState = "close";
								} else {
									setState = "open";
								}
								if (NetUtil.isNetConnect() && !isDirect) {
									String cmd = "wan_phone%" + phoneMac + "%"
											+ pwd + "%" + setState + "%blue";
									String userJID = mac + "@xmpp.example";
									Smart2Thread s1 = new Smart2Thread(cmd,
											userJID,
											DeviceDetailInfoActivity.this,
											phoneMac, handler, dm, "",
											minaHandler);
									s1.start();
								} else {
									String cmd = "wan_phone%" + mac + "%" + pwd
											+ "%" + setState + "%blue";
									Smart1Thread s1 = new Smart1Thread(cmd,
											"", "", handler,
											45398,
											isDirect,
											DeviceDetailInfoActivity.this, dm
													.getIp());
									s1.start();
								}
							} else {
								AlertUtil
										.nomalAlert(
												getResources().getString(
														R.string.title_alert),
												getResources()
														.getString(
																R.string.ddinfo_get_wait),
												DeviceDetailInfoActivity.this);
							}
						}
					}
				});

		ddinfo_hardV.setText(hardV);
		// softV was already cut at "-" above, so this split leaves it unchanged.
		ddinfo_softV.setText(softV.split("-")[0]);
		ddinfo_mac.setText(mac);
		ddinfo_img.setText(ddinfo_name);
		// The device record is looked up by MAC, and the code below dereferences it with no null
		// check, so the device must exist in DeviceDao.
		dm = DeviceDao.getDeviceByMac(this, mac);
		if (dm.getVersion() == 2 || dm.getVersion() == 5) {
			// This is a plain string comparison, character by character. "SW_VER6.1" passes and
			// "SW_VER5.9.9" does not, because '5' sorts before '6'. isShowPoint later picks the
			// update message text and enables progress polling in doBack.
			if (softV.compareTo("SW_VER6.0") >= 0) {
				isShowPoint = true;
			}
		}
		String userJID = mac + "@getDeviceStatus.xmpp.example";
		// An initial status query is sent so that setState and the switch reflect the device. Its
		// reply comes back ending in "uack" or "blueack".
		if (dm.getVersion() == 2 || dm.getVersion() == 5) {
			ddinfo_set_text.setText("USB开关");
			String usbCMD = "wan_phone%" + mac + "%" + dm.getPassword()
					+ "%check%usb";
			Smart2Thread s = new Smart2Thread(usbCMD, userJID, this, phoneMac,
					handler, dm, "getDeviceStatus", minaHandler);
			s.start();
		} else if (dm.getVersion() == 3 || dm.getVersion() == 4) {
			String blueCMD = "wan_phone%" + mac + "%" + dm.getPassword()
					+ "%check%blue";
			new Smart2Thread(blueCMD, userJID, this, phoneMac,
					handler, dm, "getDeviceStatus", minaHandler).start();
		} else {
			ddinfo_set_layout.setVisibility(View.GONE);
		}

		Resources res = getResources();
		Drawable br_icon = null;
		// The top icon of the name label depends on the device version. Every version not listed
		// here, including 3 and 4, uses ddinfo_3.
		if (dm.getVersion() == 1) {
			br_icon = res.getDrawable(R.drawable.ddinfo_1);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
					br_icon.getMinimumHeight());
		} else if (dm.getVersion() == 2) {
			br_icon = res.getDrawable(R.drawable.ddinfo_2);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
					br_icon.getMinimumHeight());
		} else if (dm.getVersion() == 5) {
			br_icon = res.getDrawable(R.drawable.home_k2pro);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
					br_icon.getMinimumHeight());
		} else if (dm.getVersion() == 6) {
			br_icon = res.getDrawable(R.drawable.home_plc);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
					br_icon.getMinimumHeight());
		} else {
			br_icon = res.getDrawable(R.drawable.ddinfo_3);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
					br_icon.getMinimumHeight());
		}
		ddinfo_img.setCompoundDrawables(null, br_icon, null, null);

		// The update row is shown only when DataUtil.checkMac(mac) is not 1 and the network is
		// connected.
		if (DataUtil.checkMac(mac) == 1 || !NetUtil.isNetConnect()) {
			ddinfo_update_text.setVisibility(View.GONE);
		} else {
			ddinfo_update_text.setVisibility(View.VISIBLE);
		}
		this.update_yc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each update check resets the zero counter and the stop flag, and it replaces any
				// earlier poll timer, so the previous run's tasks stop.
				index_0 = 0;
				isCheckStop = false;
				if (checkStatusTimer != null) {
					checkStatusTimer.cancel();
				}
				checkStatusTimer = new Timer();
				dialgo = ShowDialogUtil
						.showSuperProgressDiaglog(
								DeviceDetailInfoActivity.this,
								getResources().getString(R.string.title_alert),
								getResources().getString(R.string.loading),
								12000, new SuperProgressDialog.OnTimeOutListener() {

									@Override
									public void onTimeOut(
											SuperProgressDialog dialog) {
										Toast.makeText(
												DeviceDetailInfoActivity.this,
												getResources().getString(
														R.string.timeout),
												Toast.LENGTH_LONG).show();
									}
								});
				// Versions 2 through 6 all build the same version request. Any other version sends
				// an empty command.
				String cmd = "";
				if (dm.getVersion() == 2) {
					cmd = "wan_phone%"
							+ mac
							+ "%"
							+ pwd
							+ "%tmad%firmware_version_request";
				} else if (dm.getVersion() == 3) {
					cmd = "wan_phone%"
							+ mac
							+ "%"
							+ pwd
							+ "%tmad%firmware_version_request";
				} else if (dm.getVersion() == 4) {
					cmd = "wan_phone%"
							+ mac
							+ "%"
							+ pwd
							+ "%tmad%firmware_version_request";
				} else if (dm.getVersion() == 5) {
					cmd = "wan_phone%"
							+ mac
							+ "%"
							+ pwd
							+ "%tmad%firmware_version_request";
				} else if (dm.getVersion() == 6) {
					cmd = "wan_phone%"
							+ mac
							+ "%"
							+ pwd
							+ "%tmad%firmware_version_request";
				}
				String userJID = mac
						+ "@getDeviceVersion.xmpp.example";
				// The reply to this request ends in "firmware_ack" and is handled in doBack, which
				// then posts code 1 or 2.
				Smart2Thread sm = new Smart2Thread(cmd, userJID,
						DeviceDetailInfoActivity.this, "", null, null,
						"getDeviceVersion", minaHandler);
				sm.start();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen, and the key is still passed to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void doWhenTimeOut(IoSession session) {
		if (dialgo != null) {
			dialgo.dismiss();
		}
		if (checkStatusTimer != null) {
			checkStatusTimer.cancel();
		}
		isCheckStop = true;
		Toast.makeText(this,
				getResources().getString(R.string.timeout),
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both timers are cancelled so that no queued task runs after the screen is destroyed.
		if (checkStatusTimer != null) {
			checkStatusTimer.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void receiveMsg(Object message) {
		// Concatenation turns a null message into the string "null" instead of throwing.
		String bsgMsg = message + "";
		this.doBack(bsgMsg);
	}

	@Override
	public boolean handleMessage(Message message) {
		// The return value is true only for switch status replies. Those are code 3212, or any
		// message whose text ends in "uack". Every other message returns false.
		String backMsg = message.obj + "";
		boolean flag = true;
		if (message.what != 3212
				&& !backMsg.endsWith("uack")) {
			switch (message.what) {
			case 1:
				Toast.makeText(this, getResources()
						.getString(R.string.update_nonew_version),
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dia, int which) {
						// substring(6) drops the first six characters, e.g. "SW_VER5.6" becomes
						// "5.6". That text is then compared as a string with "5.6", so on version
						// 2 any value up to "5.6" gets the plain update message. softV must be at
						// least six characters long.
						if (softV.substring(6).compareTo("5.6") <= 0
								&& dm.getVersion() == 2) {
							dialgo = ShowDialogUtil.showSuperProgressDiaglog(
									DeviceDetailInfoActivity.this,
									getResources()
											.getString(R.string.title_alert),
									getResources().getString(R.string.update),
									65000, new SuperProgressDialog.OnTimeOutListener() {

										@Override
										public void onTimeOut(
												SuperProgressDialog dialog) {
										}
									});
						} else {
							if (dm.getVersion() == 2 || dm.getVersion() == 5) {
								if (isShowPoint) {
									dialgo = ShowDialogUtil
											.showSuperProgressDiaglog(
													DeviceDetailInfoActivity.this,
													getResources()
															.getString(
																	R.string.title_alert),
													getResources()
															.getString(
																	R.string.update_new6),
													65000,
													new SuperProgressDialog.OnTimeOutListener() {

														@Override
														public void onTimeOut(
																SuperProgressDialog dialog) {
														}
													});
								} else {
									dialgo = ShowDialogUtil
											.showSuperProgressDiaglog(
													DeviceDetailInfoActivity.this,
													getResources()
															.getString(
																	R.string.title_alert),
													getResources()
															.getString(
																	R.string.update_new),
													65000,
													new SuperProgressDialog.OnTimeOutListener() {

														@Override
														public void onTimeOut(
																SuperProgressDialog dialog) {
														}
													});
								}
							} else {
								dialgo = ShowDialogUtil
										.showSuperProgressDiaglog(
												DeviceDetailInfoActivity.this,
												getResources().getString(
														R.string.title_alert),
												getResources().getString(
														R.string.waiting),
												85000,
												new SuperProgressDialog.OnTimeOutListener() {

													@Override
													public void onTimeOut(
															SuperProgressDialog dialog) {
													}
												});
							}
						}
						// After the dialog is chosen, the firmware command is sent with the phone
						// MAC and a per-version URL. Its progress replies then start the 333/444
						// polling loop through doBack.
						String phoneMac = NetUtil
								.getMacAddress(DeviceDetailInfoActivity.this)
								.replaceAll(":", "-").toLowerCase();
						String url = "";
						if (dm.getVersion() == 2) {
							url = "http://vendor.example/k2/debug/dep.bin%firmware";
						} else if (dm.getVersion() == 3) {
							url = "http://www.vendor.example/k2/debug/user2.bin%firmware";
						} else if (dm.getVersion() == 4) {
							url = "http://www.vendor.example/k2/debug/user2.bin%firmware";
						} else if (dm.getVersion() == 5) {
							url = "http://www.vendor.example/k2/pro.bin%firmware";
						} else if (dm.getVersion() == 6) {
							url = "http://www.vendor.example/plc/plc.bin%firmware";
						}
						// A version outside 2 to 6 leaves url empty, so the command ends in a bare
						// "%".
						String cmd = "wan_phone%" + phoneMac + "%"
								+ dm.getPassword() + "%" + url;
						String userJID = mac + "@xmpp.example";
						Smart2Thread sm = new Smart2Thread(cmd, userJID,
								DeviceDetailInfoActivity.this, "", null, null,
								"", minaHandler);
						sm.start();
					}
				};
				AlertUtil.showDialog(
						this,
						getResources().getString(R.string.title_alert),
						getResources().getString(R.string.update_ts) + sversion
								+ getResources()
										.getString(R.string.update_ts_isok),
						save);
				break;
			case 333:
				String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-")
						.toLowerCase();
				// This is one polling step. doBack schedules it every second until the update
				// ends, and the status query's reply comes back as code 444.
				String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%check%firmware";
				String userJID = mac + "@xmpp.example";
				Smart2Thread sm = new Smart2Thread(cmd, userJID, this, "",
						null, null, "", minaHandler);
				sm.start();
				break;
			case 444:
				String str = message.obj + "";
				// The progress value sits after "#" in the fourth "%" field. For example,
				// "a%b%c%check#42%fack" gives num "42". A reply with fewer fields throws
				// ArrayIndexOutOfBoundsException here.
				String checkPart = str.split("%")[3];
				String num = checkPart.split("#")[1];
				if (num.equals("0")) {
					index_0++;
				}
				// Five "0" replies in total end the update with a timeout toast. The zeros do not
				// have to be consecutive, because the counter is reset only when an update starts
				// or ends this way.
				if (index_0 > 4) {
					if (dialgo != null) {
						dialgo.dismiss();
					}
					isCheckStop = true;
					checkStatusTimer.cancel();
					index_0 = 0;
					Toast.makeText(DeviceDetailInfoActivity.this,
							"请求超时", Toast.LENGTH_LONG).show();
				} else {
					if (dialgo == null) {
						break;
					}
					dialgo.setMessage("已完成" + num + "%");
					// A value of "ok" means the transfer is done. Polling stops, and a single 555
					// task closes the dialog after the device has had time to install or restart.
					if (num.equals("ok")) {
						isCheckStop = true;
						if (dialgo != null) {
							if (dm.getVersion() == 2 || dm.getVersion() == 5) {
								dialgo.setMessage("正在安装升级固件，请耐心等待...");
								checkStatusTimer.cancel();
								timer = new Timer();
								TimerTask checkStatusTask = new TimerTask() {
									public void run() {
										if (isOpen) {
											Message message = new Message();
											message.what = 555;
											handler.sendMessage(message);
										}
									}
								};
								// Versions 2 and 5 wait 50 s, version 6 waits 80 s with a
								// cancellable dialog, and all other versions wait 8 s.
								timer.schedule(checkStatusTask, 50000);
							} else if (dm.getVersion() == 6) {
								dialgo.setMessage("固件重启约1~2分钟，期间请勿断电");
								dialgo.setCancelable(true);
								checkStatusTimer.cancel();
								timer = new Timer();
								TimerTask checkStatusTask = new TimerTask() {
									public void run() {
										if (isOpen) {
											Message message = new Message();
											message.what = 555;
											handler.sendMessage(message);
										}
									}
								};
								timer.schedule(checkStatusTask, 80000);
							} else {
								dialgo.setMessage("设备重启中...");
								checkStatusTimer.cancel();
								timer = new Timer();
								TimerTask checkStatusTask = new TimerTask() {
									public void run() {
										if (isOpen) {
											Message message = new Message();
											message.what = 555;
											handler.sendMessage(message);
										}
									}
								};
								timer.schedule(checkStatusTask, 8000);
							}
						}
					}
				}
				break;
			case 555:
				// The 555 task is also posted only while isOpen is true, so if the screen was
				// stopped the dialog stays open.
				if (timer != null) {
					timer.cancel();
				}
				if (dialgo != null) {
					dialgo.dismiss();
					Toast.makeText(DeviceDetailInfoActivity.this, "升级完成",
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			flag = false;
		} else {
			if (dialgo != null) {
				dialgo.dismiss();
			}
			// A status reply must have exactly five "%" fields, with the device MAC in the second.
			// The fourth field becomes setState, so "x%<mac>%y%open%uack" checks the switch and
			// any other state unchecks it.
			String[] usbStates = backMsg.split("%");
			if (usbStates.length == 5) {
				if (usbStates[1].equals(mac)) {
					setState = usbStates[3];
					if ("open".equals(setState)) {
						ddinfo_set_btn.setChecked(true);
					} else {
						ddinfo_set_btn.setChecked(false);
					}
				}
			}
		}
		return flag;
	}

	@Override
	public void doReceive(Intent intent) {
		String bsgMsg = intent.getStringExtra("msgBody");
		if (bsgMsg != null) {
			this.doBack(bsgMsg);
		}
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		String body = event.msg;
		this.doBack(body);
	}

	@Override
	public void initHongMiHeader() {
		HMTitleUtil.setTitle(
				getResources().getString(R.string.ddinfo_name_title), null,
				null, this);
	}

	private void doBack(String backStr) {
		LogUtil.logMsg(this, "======deviceInfo=====" + backStr);
		// Switch replies are tagged 3212 so that handleMessage sends them down the status branch.
		// Replies ending in "blueack" do not end in "uack", so they need the tag.
		if (backStr.endsWith("uack") || backStr.endsWith("blueack")) {
			Message message = Message.obtain();
			message.what = 3212;
			message.obj = backStr;
			handler.sendMessage(message);
		} else if (backStr.endsWith("firmware_ack")) {
			if (dialgo != null) {
				dialgo.dismiss();
			}
			// The server's version is the fourth "%" field. DataUtil.hasNewVersion decides between
			// the update prompt (code 2) and "no new version" (code 1).
			sversion = backStr.split("%")[3];
			if (DataUtil.hasNewVersion(softV, sversion, false)) {
				Message msg = Message.obtain();
				msg.what = 2;
				handler.sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		} else if (dm.getVersion() == 3 || dm.getVersion() == 4 || isShowPoint
				|| dm.getVersion() == 5 || dm.getVersion() == 6) {
			if (backStr.endsWith("fack") && backStr.contains("%check#")) {
				Message message = new Message();
				message.what = 444;
				message.obj = backStr;
				handler.sendMessage(message);
			} else {
				// Any other reply starts or extends polling, and each such reply adds another
				// one-second repeating task to checkStatusTimer.
				TimerTask checkStatusTask = new TimerTask() {
					public void run() {
						if (isOpen) {
							Message message = new Message();
							message.what = 333;
							handler.sendMessage(message);
						}
					}
				};
				// No task is scheduled before an update check has created the timer, or after
				// isCheckStop was set by completion, the zero limit or a timeout.
				if (checkStatusTimer != null) {
					if (!isCheckStop) {
						checkStatusTimer.schedule(checkStatusTask, 1000, 1000);
					}
				}
			}
		}
	}

}
