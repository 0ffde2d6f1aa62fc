/*
 * Screen that switches one device's night light on and off and shows or edits its single light
 * timer, which has the id 1024. Each command is a "%"-separated string: when
 * NetUtil.isNetConnect() is true it goes through Smart2Thread, otherwise through Smart1Thread on
 * port 45398 to the device's stored IP. Replies from broadcasts, XMPP events, MinaListener and the
 * worker Handler all reach doReceviMsg. That method acts on replies ending in "lack" (light state)
 * or "tack" (timer data) and posts what codes back to handleMessage for view changes. onResume
 * calls initData to fetch the timer, and timer editing stays locked until a "tack" reply has been
 * parsed.
 */
package com.brilavel.smartknorns.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.HMTitleUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1GetInfoThread;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2GetInfoUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceInfoModel;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.TimerModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

public class NightLightActivity extends RootActivity implements Handler.Callback, MinaListener, MinaResponseTimeOutListener {

	private TextView night_light_state_info;
	private TextView night_open_loading;
	private String timerData;

	/**
	 * Current light state, first taken from the intent extra and then updated from replies; it
	 * decides whether the next tap sends "open" or "close".
	 */
	private boolean light_state_isOpen = false;
	/**
	 * True between onStart and onStop; FinishTimerThread keeps polling only while this is true.
	 */
	private boolean isActivityOpen;
	private SwitchButton night_light_en;
	private RelativeLayout night_light_layout;
	private ImageButton night_light_btn;//夜灯按键

	//闹钟属性变量
	private String repart = "0";//闹钟重复模式
	/**
	 * Raw repeat field (index 7 of the timer string), sent back unchanged in alarm commands;
	 * repart holds the TimerUtil.getRepart form of it that is passed to TimerSetActivity.
	 */
	private String repartNum = "0";
	private TimerModel tm;
	private String fastFlag;//是否为快速插座标识
	/**
	 * Raw open-time field (index 3 of the timer string) used in alarm commands, while openTime
	 * holds the TimerUtil.getTime form shown in the editor.
	 */
	private String allOpenTime;
	private String openEn;//开启动作是否启用
	private String closeTime;//关闭时间
	/**
	 * Raw close-time field (index 5 of the timer string), the command counterpart of closeTime.
	 */
	private String allCloseTime;
	private String closeEn;//关闭动作是否启用
	private String openTime;//开启时间
	private boolean isDirect = false;//是否路由器直连模式

	/**
	 * Holds "y" when the timer is enabled; the switch is set on only when this is "y" and a
	 * TimerModel was built.
	 */
	private String openCloseEn;//定时是否启用,在数据获取时检测

	private SoundPool sp;
	private int music;

	private String mac;
	private String pwd="";
	private String phoneMac;
	private String lightTimerInfo;//夜灯闹钟信息，用于修改
	private Handler handler;
	private DeviceModel model;
	private MinaHandler minaHandler;
	private ProgressDialog myDialog;
	/**
	 * 12-second watchdog started by each light tap; it is cancelled when a "lack" reply arrives or
	 * when its own timeout message is handled.
	 */
	private Timer timeroutTimer;
    /**
     * Set once a timer 1024 string has been parsed; it decides whether turning the switch off
     * sends a disable command or opens the editor.
     */
    private boolean hasTimer=false;
	/**
	 * Stays false until doReceviMsg finishes parsing a "tack" reply; the layout tap and the switch
	 * refuse to act until then.
	 */
	private boolean isGetInfoOk=false;
	/**
	 * Read from the "user_info" preferences; the click sound plays only when this is true.
	 */
	private boolean hasMusic = true;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item finishes the screen, but true is returned for every item, so each
		// selection counts as consumed.
		if(item.getItemId()==android.R.id.home){
			this.finish();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.night_light);
		initCommonHeader();
		commonheadertitle.setText(getResources().getString(R.string.device_slight));
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NightLightActivity.this.finish();
			}
		});
		sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		music = sp.load(this, R.raw.switch_sound, 1);
		handler = new Handler(this);
		minaHandler = new MinaHandler(this, this);

		// The launching intent must carry extras; mac, pwd, lightTimerInfo, fastFlag, isDirect and
		// the initial light state all come from them.
		Bundle bundle = new Bundle();
		bundle = this.getIntent().getExtras();
		mac = bundle.getString("mac");
		pwd = bundle.getString("pwd");
		lightTimerInfo= bundle.getString("lightTimerInfo");
		fastFlag=bundle.getString("fastFlag");
		isDirect = bundle.getBoolean("isDirect");
		light_state_isOpen = bundle.getBoolean("light_state_isOpen");
		model = DeviceDao.getDeviceByMac(this, mac);
		phoneMac = NetUtil.getMacAddress(this);
		// Normalises the phone MAC for use in commands, so "AA:BB:CC" becomes "aa-bb-cc".
		phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();

		night_light_state_info = (TextView) this.findViewById(R.id.night_light_state_info);
		night_open_loading = (TextView) findViewById(R.id.night_open_loading);
		night_light_en = (SwitchButton) this.findViewById(R.id.night_light_en);
		night_light_layout = (RelativeLayout) this.findViewById(R.id.night_light_layout);
        night_light_btn = (ImageButton) findViewById(R.id.night_light_btn);
		SharedPreferences settings = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		hasMusic = settings.getBoolean("hasMusic", true);
		// The icon starts from the state the caller passed in, before any reply confirms it.
		if (light_state_isOpen) {
			night_light_btn.setBackgroundResource(R.drawable.night_light_on);
		} else {
			night_light_btn.setBackgroundResource(R.drawable.night_light_off);
		}
		night_light_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button stays unclickable until a "lack" reply or the 12-second timeout makes
				// it clickable again, which stops repeated taps while a command is pending.
				if (hasMusic) {
					sp.play(music, 1, 1, 0, 0, 1);
				}
				night_open_loading.setText("loading");
				night_light_btn.setClickable(false);
				String state;
				if (light_state_isOpen) {
					state = "close";
				} else {
					state = "open";
				}
				if(NetUtil.isNetConnect()){
					// Remote format is "wan_phone%<phoneMac>%<pwd>%<open|close>%light"; the local
					// branch puts the device mac in that second field instead.
					String cmd = "wan_phone" + "%" + phoneMac + "%"
							+ pwd + "%" + state + "%light";//指令
					String userJID = mac + "@devices.example";//接收者
					Smart2Thread st2 = new Smart2Thread(cmd, userJID, NightLightActivity.this, phoneMac, handler, model, "", minaHandler);
					st2.start();
				} else {
					String cmd ="wan_phone"+"%"+mac+"%"+pwd+"%"+state+"%light";//指令
					String confirmBeforeCmd ="";
					String confirmAfterCmd ="";
					Smart1Thread st = new Smart1Thread(cmd, confirmBeforeCmd,confirmAfterCmd, handler,
							45398, isDirect, NightLightActivity.this, model.getIp());
					st.start();
				}
				// A new Timer is made on each tap; after 12000 ms it posts what 12, and
				// handleMessage then restores the button and shows a timeout toast.
				timeroutTimer = new Timer();
				TimerTask timerTast = new TimerTask() {
					@Override
					public void run() {
						Message msg = handler.obtainMessage();
						msg.what = 12;
						handler.sendMessage(msg);
					}
				};
				timeroutTimer.schedule(timerTast, 12000L);
			}
		});
		
		night_light_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The timer editor opens only after timer info has loaded, because it needs the
				// parsed open and close fields.
				if (isGetInfoOk == false) {
					Toast.makeText(NightLightActivity.this, getResources().getString(R.string.ddinfo_get), Toast.LENGTH_LONG).show();
				} else {
					addLightTimer();
				}
			}
		});
		
		night_light_en.setOnChangedListener(new SwitchButton.OnChangedListener() {
			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
				if (isGetInfoOk == false) {
					Toast.makeText(NightLightActivity.this, getResources().getString(R.string.ddinfo_get), Toast.LENGTH_LONG).show();
					// Puts the switch back to where it was, because no timer data is loaded yet to
					// build a command from.
					night_light_en.setChecked(!checkState);
				} else {
					// A command is sent only when a timer exists and the switch has just been
					// turned off; turning it on, or having no timer, opens the editor instead. In
					// this branch getChecked() is false, so the state below resolves to "n".
					if (hasTimer && !night_light_en.getChecked()) {
						if(NetUtil.isNetConnect()){
							// The progress dialog shows a toast after 20000 ms; doReceviMsg
							// dismisses it on any incoming reply.
							myDialog = ShowDialogUtil.showSuperProgressDiaglog(
									NightLightActivity.this,
									getResources().getString(R.string.title_alert),
									getResources().getString(R.string.saving), 20000, new SuperProgressDialog.OnTimeOutListener() {
										@Override
										public void onTimeOut(SuperProgressDialog paramDialog) {
											Toast.makeText(NightLightActivity.this, getResources().getString(R.string.timeout),
													Toast.LENGTH_LONG).show();
										}
									});
							String state;
							if(night_light_en.getChecked()){
								state="y";
							}else{
								state="n";
							}
							// Fields are "#"-separated:
							// "...%alarm#1024#<y|n>#<allOpenTime>#<openEn>#<allCloseTime>#<closeEn>#<repartNum>#set#light%timer",
							// so the stored timer is resent with only its enable flag changed.
							String cmd = "wan_phone" + "%" + phoneMac + "%"
									+ pwd + "%alarm#1024#"+state+"#" + allOpenTime + "#" + openEn
									+ "#" + allCloseTime + "#" + closeEn + "#" + repartNum + "#set#light%timer";//指令
							String userJID = mac + "@devices.example";//接收者
							Smart2Thread st2 = new Smart2Thread(cmd, userJID,
									NightLightActivity.this, phoneMac, handler, model, "", minaHandler);
							st2.start();
						} else {
							myDialog = ShowDialogUtil.showSuperProgressDiaglog(
									NightLightActivity.this,
									getResources().getString(R.string.title_alert),
									getResources().getString(R.string.saving), 20000, new SuperProgressDialog.OnTimeOutListener() {
										@Override
										public void onTimeOut(SuperProgressDialog paramDialog) {
											Toast.makeText(NightLightActivity.this, getResources().getString(R.string.timeout),
													Toast.LENGTH_LONG).show();
										}
									});
							String s;
							if (night_light_en.getChecked()) {
								s = "y";
							} else {
								s = "n";
							}
							// Same alarm command as the remote branch, but with the device mac in
							// the second field, sent over the local socket thread.
							String cmd = "wan_phone" + "%" + mac + "%" + pwd + "%alarm#1024#" + s + "#" + allOpenTime + "#" + openEn + "#"
									+ allCloseTime + "#" + closeEn + "#" + repartNum + "#set#light%timer";
							Smart1Thread st = new Smart1Thread(cmd, "", "", handler, 45398,
									isDirect, NightLightActivity.this, model.getIp());
							st.start();
						}
					} else {
						addLightTimer();
					}
				}
			}
		});
			
	}

	@Override
	public void doReceive(Intent intent) {
		String bsgMsg = intent.getStringExtra("msgBody");
		doReceviMsg(bsgMsg);
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		String body = event.msg;
		doReceviMsg(body);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows a placeholder until the timer reply arrives; because initData runs on every
		// resume, returning from TimerSetActivity reloads the timer.
		night_light_state_info.setText("定时信息获取中，请稍候...");
		initData();
		// Analytics failures are caught so they cannot stop the screen from resuming.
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
	 * Passes the current timer fields to TimerSetActivity with timerid fixed at "1024" and flag
	 * "light"; when no timer was parsed, openTime and closeTime hold the current time set by
	 * initData or doReceviMsg. The keys, including lowercase "closetime", must match what the
	 * editor reads.
	 */
	private void addLightTimer() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("hasTimer", hasTimer);
		bundle.putString("pwd", pwd);
		bundle.putString("flag", "light");
		bundle.putString("mac", mac);
		bundle.putString("fastFlag", fastFlag);
		bundle.putString("timerid", "1024");
		bundle.putString("openTime", openTime);
		bundle.putString("openEn", openEn);
		bundle.putString("closeEn", closeEn);
		bundle.putString("closetime", closeTime);
		bundle.putString("repartDate", repart);
		bundle.putBoolean("isDirect", isDirect);
		bundle.putInt("num", 0);
		Intent intent = new Intent();
		intent.setClass(NightLightActivity.this,
				TimerSetActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes the screen on back, then still passes the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}


    @Override
    public boolean handleMessage(Message msg) {
        // what 212 sets the loading text and makes the button clickable again, what 213 updates
        // the icon from a reply, and what 11 and 22 show or hide the timer text; every other
        // message is handled by arg1 below.
        if (msg.what == 212) {
            String text = "" + msg.obj;
            night_open_loading.setText(text);
            night_light_btn.setClickable(true);
        } else if (msg.what == 213) {
            String text = "" + msg.obj;
            // Field index 3 of the reply is the state, so "a%mac%p%close%lack" gives false and any
            // other value gives true; the reply must have at least four "%" fields.
            light_state_isOpen = !"close".equals(text.split("%")[3]);
            if (light_state_isOpen) {
                night_light_btn.setBackgroundResource(R.drawable.night_light_on);
            } else {
                night_light_btn.setBackgroundResource(R.drawable.night_light_off);
            }
		} else if (msg.what == 11) {
			night_light_state_info.setVisibility(View.VISIBLE);
			night_light_state_info.setText(msg.obj + "");
        } else if (msg.what == 22) {
            night_light_state_info.setVisibility(View.GONE);
        } else {
            // The timeout message falls through to the arg1 switch, but obtainMessage leaves arg1
            // at 0, so no case matches it.
            if (msg.what == 12) {
                night_light_btn.setClickable(true);
                night_open_loading.setText("");
                if (timeroutTimer != null) {
                    timeroutTimer.cancel();
                    timeroutTimer = null;
                }
                Toast.makeText(NightLightActivity.this,
                        getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
            }
            String bsgMsg = "" + msg.obj;
            String[] msgs = bsgMsg.split("%");
            switch (msg.arg1) {
                // Handles a light reply like doReceviMsg does, and also stores the new state
                // through DeviceDao so the saved device record matches.
                case 111:
                    if (myDialog != null) {
                        myDialog.dismiss();
                    }
                    if (msgs.length >= 2 && mac.equals(msgs[1])) {
                        if (bsgMsg.endsWith("lack") && bsgMsg.contains(mac)) {
                            if (timeroutTimer != null) {
                                timeroutTimer.cancel();
                                timeroutTimer = null;
                            }
                            night_light_btn.setClickable(true);
                            Message message = Message.obtain();
                            message.what = 212;
                            message.obj = "";
                            handler.sendMessage(message);
                            light_state_isOpen = !"close".equals(bsgMsg.split("%")[3]);
                            DeviceModel deviceModel = DeviceDao.getDeviceByMac(NightLightActivity.this, mac);
                            if (light_state_isOpen) {
                                deviceModel.setLightStatus("open");
                                DeviceDao.updateDevice(NightLightActivity.this, deviceModel);
                                night_light_btn.setBackgroundResource(R.drawable.night_light_on);
                            } else {
                                deviceModel.setLightStatus("close");
                                DeviceDao.updateDevice(NightLightActivity.this, deviceModel);
                                night_light_btn.setBackgroundResource(R.drawable.night_light_off);
                            }
                        }
                        if (bsgMsg.endsWith("tack") && bsgMsg.contains(mac)) {
                            doReceviMsg(bsgMsg);
                        }
                    }
                    break;
                case 112:

                    if (myDialog != null) {
                        myDialog.dismiss();
                    }
                    // On failure the loading text is cleared and the button is made clickable
                    // again through what 212, then the timeout toast is shown.
                    Message message = Message.obtain();
                    message.what = 212;
                    message.obj = "";
                    handler.sendMessage(message);
                    Toast.makeText(NightLightActivity.this,
                            getResources().getString(R.string.timeout),
                            Toast.LENGTH_LONG).show();
                    break;
                case 113:
                    doReceviMsg(msg + "");
                    // msg.obj must be a DeviceInfoModel here; the first timer string containing
                    // "#1024#" becomes lightTimerInfo.
                    DeviceInfoModel difm = (DeviceInfoModel) msg.obj;
                    String[] tlists = difm.getTimerList();
                    for (int i = 0; i < tlists.length; i++) {
                        if (tlists[i] != null && tlists[i].contains("#1024#")) {
                            lightTimerInfo = tlists[i];
                            break;
                        }
                    }
                    // Builds a "wan_server%<mac>%check%tack" string so doReceviMsg runs its timer
                    // path; because it contains "check", the fields are read from the
                    // lightTimerInfo just found.
                    String gettingTimers = "wan_server" + "%" + mac + "%" + "check"
                            + "%tack";
                    doReceviMsg(gettingTimers);
                    break;
                case 411:
                    // Sent by FinishTimerThread when the timer time is reached; the light state is
                    // taken from whether timerData contains "y", then initData fetches the timer
                    // again.
                    if (timerData.contains("y")) {
                        light_state_isOpen = true;
                        night_light_btn.setBackgroundResource(R.drawable.night_light_on);
                    } else {
                        light_state_isOpen = false;
                        night_light_btn.setBackgroundResource(R.drawable.night_light_off);
                    }
                    initData();
                    break;
            }
        }
        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing for a Handler built only with this callback.
        return false;
    }
	
	private void initData() {
		// Splitting on "=" keeps only the middle part, so a time of 07:05:30 gives "07:05" as the
		// default open and close time.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd=HH:mm=ss");
		Date nowDate = new Date(System.currentTimeMillis());
		String nowDateStr = fmt.format(nowDate).split("=")[1];//当前系统时间
		openTime = nowDateStr;
		closeTime = nowDateStr;
		// Remote requests the light timer with a "timetask" tag; local sends three commands (total
		// timers, brmode and the bare prefix) through Smart1GetInfoThread.
		if(NetUtil.isNetConnect()){
			String cmd = "wan_phone" + "%" + mac + "%" + pwd
					+ "%check#light%timer";//指令
			String userJID = mac + "@timetask.devices.example";//接收者
			new Smart2Thread(cmd, userJID, this,
					phoneMac, handler, model, "timetask", minaHandler).start();
		} else {
			String cmd = "wan_phone" + "%" + mac + "%" + pwd + "%check#total%timer";
			String brCmd = "wan_phone" + "%" + mac + "%" + pwd + "%check%brmode";
			String allCmd = "wan_phone" + "%" + mac + "%" + pwd + "%";
			new Smart1GetInfoThread(cmd, handler, 45398, allCmd,
					brCmd, isDirect, this, model.getIp(), model).start();
		}
	}
	
	@Override
	public void doWhenTimeOut(IoSession session) {
		Toast.makeText(NightLightActivity.this, getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
	}

	@Override
	public void receiveMsg(Object backMsg) {

		String bsgMsg = "" + backMsg;
		doReceviMsg(bsgMsg);
	}

	private void doReceviMsg(String bsgMsg) {
		String[] msgs = bsgMsg.split("%");
		// Any incoming reply ends the saving dialog, even one for another device.
		if(myDialog !=null){
			myDialog.dismiss();
		}
		if(msgs.length >= 2){
			// Replies whose second "%" field is not this device's mac are ignored.
			if (mac.equals(msgs[1])){
				// A light reply cancels the watchdog, then posts 212 to clear the loading text and
				// 213 to set the icon from the reply.
				if (bsgMsg.endsWith("lack") && bsgMsg.contains(mac)) {
					if(timeroutTimer !=null){
						timeroutTimer.cancel();
						timeroutTimer = null;
					}
					night_light_btn.setClickable(true);
					Message message = Message.obtain();
					message.what = 212;
					message.obj = "";
					handler.sendMessage(message);
					message = Message.obtain();
					message.what = 213;
					message.obj = bsgMsg;
					handler.sendMessage(message);
				}
				if (bsgMsg.endsWith("tack") && bsgMsg.contains(mac)) {
					// If the parse returns null, lightTimerInfo keeps its earlier value from the
					// intent or from case 113.
					DeviceInfoModel dif = Smart2GetInfoUtil.getSmart2Info(this, bsgMsg, mac, pwd, "", isDirect, model);
					if (dif != null) {
						String[] timeList = dif.getTimerList();
						for (int i = 0; i < timeList.length; i++) {
							if (timeList[i] != null && timeList[i].contains("#1024#")) {
								lightTimerInfo = timeList[i];
								break;
							}
						}
					}
					String[] timers = new String[1];
					timers[0] = lightTimerInfo;
					// TimerUtil.getMinTime gets a one-element array; when it yields a model, its
					// data time starts a FinishTimerThread to watch for that moment.
					tm = TimerUtil.getMinTime(timers);
					if (tm != null) {
						timerData = tm.getDataTime();
						FinishTimerThread ft = new FinishTimerThread();
						ft.start();
					}
					// The timer line is shown only when the model has a non-empty week; otherwise
					// what 22 hides it.
					if (tm != null  && tm.getWeek() != null && !"".equals(tm.getWeek())) {
						String timerStr = getResources().getString(R.string.night_timer) + ":" + tm.getWeek() + tm.getTime() + " " + tm.getState();
						Message msg = Message.obtain();
						msg.what = 11;
						msg.obj = timerStr;
						handler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.what = 22;
						handler.sendMessage(msg);
					}
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd=HH:mm=ss");
					Date nowDate = new Date(System.currentTimeMillis());
					String nowDateStr = fmt.format(nowDate).split("=")[1];//当前系统时间
					openTime = nowDateStr;
					closeTime = nowDateStr;
					// For "check" replies the fields come from lightTimerInfo split on "#". For
					// example, "alarm#1024#y#A#y#B#n#R" gives openCloseEn "y", allOpenTime "A",
					// openEn "y", allCloseTime "B", closeEn "n", repartNum "R".
					if(bsgMsg.contains("check") && (lightTimerInfo != null) && (lightTimerInfo.contains("#1024#"))){
						hasTimer=true;
						allOpenTime=lightTimerInfo.split("#")[3];
						allCloseTime=lightTimerInfo.split("#")[5];
						openCloseEn=lightTimerInfo.split("#")[2];
						openTime = TimerUtil.getTime(lightTimerInfo.split("#")[3]);
						openEn=lightTimerInfo.split("#")[4];
						closeTime = TimerUtil.getTime(lightTimerInfo.split("#")[5]);
						closeEn=lightTimerInfo.split("#")[6];
						repart = TimerUtil.getRepart(lightTimerInfo.split("#")[7]);//重复日期
						repartNum = lightTimerInfo.split("#")[7];//重复日期
					} else if ((lightTimerInfo != null) && (lightTimerInfo.contains("alarm")) && (lightTimerInfo.contains("#set#light"))) {
						// This path reads the same "#" indexes from the first "|"-separated entry
						// of the reply's fourth "%" field, not from lightTimerInfo.
						String[] datas = msgs[3].split("\\|");
						hasTimer=true;
						allOpenTime = datas[0].split("#")[3];
						allCloseTime = datas[0].split("#")[5];
						openCloseEn = datas[0].split("#")[2];
						openTime = TimerUtil.getTime(datas[0].split("#")[3]);
						openEn=datas[0].split("#")[4];
						closeTime = TimerUtil.getTime(datas[0].split("#")[5]);
						closeEn=datas[0].split("#")[6];
						repart = TimerUtil.getRepart(datas[0].split("#")[7]);//重复日期
						repartNum = datas[0].split("#")[7];//重复日期
					}
					// The switch is on only when the timer is enabled and a TimerModel exists, so
					// a timer that did not parse shows as off.
					if ("y".equals(openCloseEn) && (tm != null)) {
						night_light_en = (SwitchButton) this.findViewById(R.id.night_light_en);
						night_light_en.setChecked(true);
					} else {
						night_light_en = (SwitchButton) this.findViewById(R.id.night_light_en);
						night_light_en.setChecked(false);
					}
					// Marks timer data as loaded, which unlocks the layout tap and the switch.
					isGetInfoOk=true;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		isActivityOpen=true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		isActivityOpen=false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Frees the SoundPool's loaded sound and nulls the field.
		if (sp != null) {
			sp.release();
			sp = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Polls the clock in the "yyyy-MM-dd-HH:mm:ss" format and compares it as text against
	 * timerData. The loop runs while the screen is visible and compareTo is at least 0, meaning
	 * timerData is not earlier than now (the zero-padded fields keep text order and time order the
	 * same). When timerData contains the current second, it posts arg1 411 once and stops; it also
	 * stops once now passes timerData or the screen is stopped.
	 */
	private class FinishTimerThread extends Thread{

		@Override
		public void run() {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
			Date nowTime = new Date(System.currentTimeMillis());
			String nowData = fmt.format(nowTime);
			while (isActivityOpen && timerData != null && timerData.compareTo(nowData) > -1) {
				Date nowTime1 = new Date(System.currentTimeMillis());
				nowData = fmt.format(nowTime1);
				if (timerData != null && timerData.contains(nowData)) {
					Message msg = Message.obtain();
					msg.arg1 = 411;
					handler.sendMessage(msg);
					break;
				}
			}
		}
		
	}

	@Override
	public void initHongMiHeader() {
		// Sets only the title text, passing null for both the other arguments.
		HMTitleUtil.setTitle(getResources().getString(R.string.device_slight), null, null, this);
	}
}
