/*
 * Shows live temperature, humidity and light level for one device, identified by the MAC and
 * password passed in the launching intent. A timer polls the device every three seconds with a
 * status query, sent through Smart2Thread when the network is up or Smart1Thread otherwise.
 * Replies come from Mina, XMPP events, broadcast intents, or a handler message, and all are parsed
 * the same way. UI updates are queued through the main-thread handler as numbered messages. Once
 * the first reply arrives, tapping a reading opens its detail screen with the current value.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

public class HumitureActivity extends RootActivity implements View.OnClickListener, Handler.Callback, MinaListener, MinaResponseTimeOutListener {

	private TextView humiture_temp,humiture_humidity,humiture_lum,hongmi_header_title;
	private RelativeLayout  humiture_temp_layout, humiture_hum_layout, humiture_lum_layout;

	/**
	 * Taken from the launching intent's extras and reused in every poll command and every intent
	 * to a detail screen.
	 */
	private String mac, pwd;
	/**
	 * isOk stays false until the first sensor reply has been parsed, and onClick refuses to
	 * navigate before then.
	 */
	private boolean isOk = false, isDirect;
	private SuperProgressDialog myDialog;
	private final Timer timer = new Timer();
	private TimerTask task;
	private Handler handler;
	/**
	 * Shared between doReceviMsg, which picks and sizes the icon, and message 88, which attaches
	 * it to the light label.
	 */
	private Drawable lum_ico = null;
	private ShortCutModel shortModel;
	/**
	 * Last parsed readings: temperature and humidity cut to their integer part, and light capped
	 * at "4". They are null until the first reply.
	 */
	private String nowTemp, nowHum, nowLum;
	private MinaHandler minaHandler;

	@Override
	protected void onResume() {
		// Reloaded on every resume so a rename made in UpdateTitleActivity shows when the user
		// returns here.
		shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "tp_module");
		if (shortModel != null && shortModel.getTitle() != null) {
			// hongmi_header_title is only set when initHongMiHeader has run, so its null check
			// picks which header's title to update.
			if(hongmi_header_title!=null){
				hongmi_header_title.setText(""+shortModel.getTitle());
			}else{
				commonheadertitle.setText(""+shortModel.getTitle());
			}
		}
		super.onResume();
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the extras before super.onCreate; getExtras() returns null when the intent has no
		// extras, and the getString call would then throw.
		Bundle bundle = new Bundle();
		bundle = getIntent().getExtras();
		mac = bundle.getString("mac");
		pwd = bundle.getString("pwd");
		isDirect = bundle.getBoolean("isDirect");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.humiture);
		// Built on the main thread's looper, so every message posted to it, including those from
		// the timer thread, runs its UI work on the main thread.
		handler = new Handler(this);
		minaHandler = new MinaHandler(this, this);
		initView();
		
		// Shows a loading dialog that toasts a timeout after 8000 ms if no reply has dismissed it
		// by then.
		myDialog = ShowDialogUtil.showSuperProgressDiaglog(this,
				getResources().getString(R.string.title_alert),
				"loading...", 8000,
				new SuperProgressDialog.OnTimeOutListener(){

					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						Toast.makeText(HumitureActivity.this,  getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
					}
			
		});

		// The timer thread only posts code 323 and never touches views itself; the actual query is
		// built and sent in handleMessage.
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 323;
				handler.sendMessage(message);
			}
		};
		timer.schedule(task, 10, 3000); // 延时10ms后执行，3000ms执行一次

		humiture_temp_layout.setOnClickListener(this);
		humiture_hum_layout.setOnClickListener(this);
		humiture_lum_layout.setOnClickListener(this);

	}

	private void initView() {
		initCommonHeader();
		commonheaderrightbtn.setBackgroundResource(R.drawable.update_title);
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("title", mac);
				bundle.putString("type", "tp_plugs");
				if (shortModel != null && shortModel.getTitle() != null) {
					bundle.putString("name", shortModel.getTitle());
				}
				Intent intent = new Intent();
				intent.setClass(HumitureActivity.this, UpdateTitleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		humiture_temp = (TextView) findViewById(R.id.humiture_temp);
		humiture_humidity = (TextView) findViewById(R.id.humiture_humidity);
		humiture_lum = (TextView) findViewById(R.id.humiture_lum);
		humiture_temp_layout = (RelativeLayout) findViewById(R.id.humiture_temp_layout);
		humiture_hum_layout = (RelativeLayout) findViewById(R.id.humiture_hum_layout);
		humiture_lum_layout = (RelativeLayout) findViewById(R.id.humiture_lum_layout);

	}

	@Override
	public void doReceive(Intent intent) {
		String bsgMsg = intent.getStringExtra("msgBody");
		doReceviMsg(bsgMsg);
	}
	
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {  	      
	      String body =event.msg;
	      doReceviMsg(body);
	 }

	@Override
	public void onClick(View v) {
		// Blocks navigation until a reply has filled nowTemp, nowHum and nowLum, so a detail
		// screen never receives null values.
		if (!isOk) {
			AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
					getResources().getString(R.string.ddinfo_get), this);
			return;
		}

		if (!NetUtil.isNetConnect()) {
			Toast.makeText(HumitureActivity.this, "当前网络不可用，请检查。", Toast.LENGTH_LONG).show();
		} else {
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			// Each branch passes the same credentials plus only the reading its detail screen
			// needs.
			switch (v.getId()) {
			case R.id.humiture_temp_layout:
				bundle.putString("mac", mac);
				bundle.putString("pwd", pwd);
				bundle.putString("nowTemp", nowTemp);
				bundle.putBoolean("isDirect", isDirect);
				intent.setClass(HumitureActivity.this, HumitureTempActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.humiture_hum_layout:
				bundle.putString("mac", mac);
				bundle.putString("pwd", pwd);
				bundle.putString("nowHum", nowHum);
				bundle.putBoolean("isDirect", isDirect);
				intent.setClass(HumitureActivity.this, HumitureHumActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.humiture_lum_layout:
				bundle.putString("mac", mac);
				bundle.putString("pwd", pwd);
				bundle.putString("nowLum", nowLum);
				bundle.putBoolean("isDirect", isDirect);
				intent.setClass(HumitureActivity.this, HumitureLumActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called and the key is still passed to super, which may also run its default
		// back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Poll tick from the timer.
		if (msg.what == 323) {
			// With a network, the query goes to the device's address at device-host.example and
			// identifies the phone by its MAC. For example, 'AA:BB:CC:DD:EE:FF' becomes
			// 'aa-bb-cc-dd-ee-ff'.
			if (NetUtil.isNetConnect()) {
				String userJID = mac + "@device-host.example";
				String phoneMac = NetUtil.getMacAddress(this);
				phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
				String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%check#3032#status%uart";
				Smart2Thread s2t = new Smart2Thread(cmd, userJID, this, null, null, null, "",
						minaHandler);
				s2t.start();
				LogUtil.logMsg(HumitureActivity.this, "=====cmd222=====" +cmd);
			} else {
				// Without a network, the device's own MAC goes into the command, and the device's
				// stored IP comes from DeviceDao. getDeviceByMac must find a row here, or
				// model.getIp() throws.
				String cmd = "wan_phone%" + mac + "%" + pwd + "%check#3032#status%uart";
				DeviceModel model = DeviceDao.getDeviceByMac(this, mac);
				Smart1Thread st = new Smart1Thread(cmd, "", "", handler, 45398, isDirect,
						HumitureActivity.this, model.getIp());
				st.start();
				LogUtil.logMsg(HumitureActivity.this,  "=====cmd111=====" + cmd);
			}
		}

		// String concatenation turns a null obj into "null", so the contains checks below never
		// fail on a missing payload.
		String bsgMsg = "" + msg.obj;
		
		// Codes 55, 66, 77 and 88 are the UI steps queued by doReceviMsg, in that order.
		if (msg.what == 55) {
			int color = msg.arg1;
			humiture_temp.setTextColor(color);
		} else if (msg.what == 66) {
			int color = msg.arg1;
			humiture_humidity.setTextColor(color);
		} else if (msg.what == 77) {
			String txt = ""+msg.obj;
			humiture_lum.setText(txt);
		} else if (msg.what == 88) {
			humiture_lum.setCompoundDrawables(null, null, null, lum_ico);
			humiture_temp.setText(nowTemp);
			humiture_humidity.setText(nowHum);
		} else if(msg.arg1 == 111 && bsgMsg.contains("uack") && bsgMsg.contains("lum")) {
			if (null != myDialog) {
				myDialog.dismiss();
			}

			// Same field layout as in doReceviMsg: the fourth %-separated field, split on '#'.
			String[] datas = bsgMsg.split("%")[3].split("#");
			nowTemp = datas[4];
			nowHum = datas[6];
			nowLum = datas[8];
			
			int templength = 0,humilength = 0;
			if(nowTemp.lastIndexOf(".")>0){
				templength = nowTemp.lastIndexOf(".");
			}else{
				templength = nowTemp.length();
			}

			if(nowHum.lastIndexOf(".")>0){
				humilength = nowHum.lastIndexOf(".");
			}else{
				humilength = nowHum.length();
			}
			
			nowTemp = nowTemp.substring(0, templength);
			nowHum = nowHum.substring(0, humilength);

			humiture_temp.setText(nowTemp);
			humiture_humidity.setText(nowHum);

			Resources res = getResources();
			// Light levels above 4 are capped to "4", so the contains chain below picks an icon
			// for level 0 through 4.
			nowLum = (Integer.parseInt(nowLum)>4)?"4":nowLum;

			if (nowLum.contains("0")) {
				lum_ico = res.getDrawable(R.drawable.humiture_lum1);

			} else if (nowLum.contains("1")) {
				lum_ico = res.getDrawable(R.drawable.humiture_lum2);

			} else if (nowLum.contains("2")) {
				lum_ico = res.getDrawable(R.drawable.humiture_lum3);

			} else if (nowLum.contains("3")) {
				lum_ico = res.getDrawable(R.drawable.humiture_lum4);

			} else if (nowLum.contains("4")) {
				lum_ico = res.getDrawable(R.drawable.humiture_lum5);

			} else {
				lum_ico = res.getDrawable(R.drawable.humiture_lum0);
			}
			lum_ico.setBounds(0, 0, lum_ico.getMinimumWidth(), lum_ico.getMinimumHeight());
			humiture_lum.setCompoundDrawables(null, null, null, lum_ico);
			isOk = true;
		}
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}

	@Override
	public void doWhenTimeOut(IoSession session) {
		Toast.makeText(this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
	}

	@Override
	public void receiveMsg(Object backMsg) {
		String bsgMsg = "" + backMsg;
		doReceviMsg(bsgMsg);
	}

	private void doReceviMsg(String bsgMsg) {
		// Every reply path (Mina, XMPP events, broadcast intents) ends here. Any message lacking
		// "uack" or "lum" is ignored.
		LogUtil.logMsg(this, "backMsg=======" + bsgMsg);
		if (bsgMsg.contains("uack") && bsgMsg.contains("lum")) {

			if (null != myDialog) {
				myDialog.dismiss();
			}

			// The fourth %-separated field is split on '#'. Indexes 4, 6 and 8 hold temperature,
			// humidity and light. For example, a field 'a#b#c#d#23.5#e#60.2#f#3' gives "23.5",
			// "60.2" and "3".
			String[] datas = bsgMsg.split("%")[3].split("#");
			nowTemp = datas[4];
			nowHum = datas[6];
			nowLum = datas[8];
			
			nowLum = (Integer.parseInt(nowLum)>4)?"4":nowLum;
			
			int templength = 0;
			int humilength = 0;
			
			// The text is cut at the last dot only when that dot is past the first character, so
			// "23.5" becomes "23". With no dot, the whole string is kept.
			if(nowTemp.lastIndexOf(".")>0){
				templength = nowTemp.lastIndexOf(".");
			}else{
				templength = nowTemp.length();
			}
			
			if(nowHum.lastIndexOf(".")>0){
				humilength = nowHum.lastIndexOf(".");
			}else{
				humilength = nowHum.length();
			}
			
			nowTemp = nowTemp.substring(0, templength);

			Message msg = Message.obtain();
			// Temperatures from 0 to 29 are coloured blue and all others red. For example, "30"
			// turns red and "-1" turns red.
			if (Integer.parseInt(nowTemp) <= 29 && Integer.parseInt(nowTemp) >= 0) {
				msg.what = 55;
				msg.arg1 = getResources().getColor(R.color.blue);
			} else {
				msg.what = 55;
				msg.arg1 = getResources().getColor(R.color.red);
			}
			handler.sendMessage(msg);
			msg = Message.obtain();
			
			nowHum = nowHum.substring(0, humilength);

			// Humidity from 21 to 79 is blue and outside that range red. For example, "60" is blue
			// and "80" is red.
			if (Integer.parseInt(nowHum) <= 79 && Integer.parseInt(nowHum) >= 21) {
				msg.what = 66;
				msg.arg1 = getResources().getColor(R.color.blue);
			} else {
				msg.what = 66;
				msg.arg1 = getResources().getColor(R.color.red);
			}
			handler.sendMessage(msg);
			msg = Message.obtain();

			Resources res = getResources();
			// The capped light level chooses both an icon and a label: level 0 gives humiture_lum1
			// and lum1, and level 4 gives humiture_lum5 and lum5.
			if (nowLum.contains("0")) {
				lum_ico = res.getDrawable(R.drawable.humiture_lum1);
				msg.what = 77;
				msg.obj = getResources().getString(R.string.lum1);
			} else if (nowLum.contains("1")) {
				lum_ico = res.getDrawable(R.drawable.humiture_lum2);
				msg.what = 77;
				msg.obj = getResources().getString(R.string.lum2);
			} else if (nowLum.contains("2")) {
				lum_ico = res.getDrawable(R.drawable.humiture_lum3);
				msg.what = 77;
				msg.obj = getResources().getString(R.string.lum3);
			} else if (nowLum.contains("3")) {
				lum_ico = res.getDrawable(R.drawable.humiture_lum4);
				msg.what = 77;
				msg.obj = getResources().getString(R.string.lum4);
			} else if (nowLum.contains("4")) {
				lum_ico = res.getDrawable(R.drawable.humiture_lum5);
				msg.what = 77;
				msg.obj = getResources().getString(R.string.lum5);
			} else {
				// In this branch msg.what stays 0, so handleMessage matches no case and the light
				// label keeps its previous text.
				lum_ico = res.getDrawable(R.drawable.humiture_lum0);
			}
			// Bounds must be set before setCompoundDrawables, which draws using them. The icon's
			// minimum size is used here.
			lum_ico.setBounds(0, 0, lum_ico.getMinimumWidth(), lum_ico.getMinimumHeight());

			handler.sendMessage(msg);
			msg = Message.obtain();
			// Message 88 runs after 55, 66 and 77 because the handler processes messages in order.
			// It then applies lum_ico and the cut temperature and humidity text.
			msg.what = 88;
			handler.sendMessage(msg);
			
			isOk = true;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the poll so no more queries go out after the screen is closed.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void initHongMiHeader() {
		// Shown in place of the common header. The stored shortcut name wins over the default
		// title string when one exists.
		shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "tp_module");
		String title = getResources().getString(R.string.humiture_titlebar);
		if(shortModel != null && shortModel.getTitle()!= null){
			title = shortModel.getTitle();
		}
		hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(title);
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		// finish() runs on any touch event, including the first press, and returning true consumes
		// it.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});
		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.update_title);
		hongmi_header_rightbtn.setVisibility(View.VISIBLE);
		// Opens the same rename screen as the common header's right button, sending the MAC as
		// title and the current name when one exists.
		hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("title", mac);
				bundle.putString("type", "tp_plugs");
				if (shortModel != null && shortModel.getTitle() != null) {
					bundle.putString("name", shortModel.getTitle());
				}
				Intent intent = new Intent();
				intent.setClass(HumitureActivity.this, UpdateTitleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

}
