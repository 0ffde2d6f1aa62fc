/*
 * Shows air-quality readings for one sensor device, identified by the "ikairid" extra. onCreate
 * reads a stored access token, creates a Handler with this activity as its callback, binds the
 * text views and shows a progress dialog with an 8-second timeout. On every resume, loadIkairData
 * fetches eight sensors on a background thread and stores them in the sensorNMap fields. When all
 * eight are done it posts message 1. handleMessage then runs on the UI thread, copies each map's
 * "value" into its view and dismisses the dialog.
 */
package com.brilavel.smartknorns.activity.thirdcompany;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.IkairUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

public class IkairActivity extends SuperBaseActivity implements
		View.OnClickListener, Handler.Callback, MinaListener,
		MinaResponseTimeOutListener {
	private SuperProgressDialog myDialog;
	private Handler handler;
	/**
	 * onClick shows an info alert instead of checking the network while this is false.
	 */
	private boolean isOk = false;
	private String deviceid;
	private ShortCutModel shortModel;
	/**
	 * Each map holds one sensor's reply, keyed by sensor id. Going by handleMessage: 1 is
	 * temperature, 2 light, 3 humidity, 4 noise, 5 PM, 7 formaldehyde, 8 living pollution and 9
	 * decoration pollution.
	 */
	private Map<String, Object> sensor1Map;
	private Map<String, Object> sensor2Map;
	private Map<String, Object> sensor3Map;
	private Map<String, Object> sensor4Map;
	private Map<String, Object> sensor5Map;
	private Map<String, Object> sensor7Map;
	private Map<String, Object> sensor8Map;
	private Map<String, Object> sensor9Map;
	private String token;
	private SharedPreferences sp;
	private TextView hongmi_header_title;
	private TextView ikair_formaldehyde;
	private TextView ikair_decorationpollution;
	private TextView ikair_humidity;
	private TextView ikair_light;
	private TextView ikair_livepollution;
	private TextView ikair_noise;
	private TextView ikair_pm;
	private TextView ikair_temp;
	private RelativeLayout humiture_temp_layout;
	private RelativeLayout humiture_hum_layout;
	private RelativeLayout humiture_lum_layout;
	
	/**
	 * The eight requests run one after another on a new thread. The UI is notified only after the
	 * last one returns, so one slow sensor delays every reading.
	 */
	private void loadIkairData(){
		new Thread(){
			public void run() {
				sensor1Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_ID", deviceid, "1");
				sensor2Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_ID", deviceid, "2");
				sensor3Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_ID", deviceid, "3");
				sensor4Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_ID", deviceid, "4");
				sensor5Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_ID", deviceid, "5");
				sensor7Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_ID", deviceid, "7");
				sensor8Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_ID", deviceid, "8");
				sensor9Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_ID", deviceid, "9");
				// The message is the handoff point: the map fields are written on this thread and
				// read in handleMessage only after it arrives.
				Message msg = new Message();
				msg.what = 1;
				// The handler was built on the main thread in onCreate, so handleMessage can
				// safely touch views.
				handler.sendMessage(msg);
				super.run();
			}
		}.start();
	}

	private TimerTask task;
	/**
	 * Cancelled in onStop. A cancelled Timer rejects any later schedule call.
	 */
	private final Timer timer = new Timer();
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		SubMenu subMenu1 = menu.addSubMenu("修改名称").setIcon(
				R.drawable.update_title);

		MenuItemCompat.setShowAsAction(subMenu1.getItem(),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	protected void onResume() {
		// Read on each resume, before the fetch that uses it.
		deviceid = this.getIntent().getStringExtra("ikairid");
		loadIkairData();
		// hongmi_header_title is assigned only in initHongMiHeader, so it can be null here.
		if(shortModel != null && shortModel.getTitle() != null && hongmi_header_title != null){
			hongmi_header_title.setText(shortModel.getTitle()+"");
		}
		super.onResume();
		// The analytics resume call is guarded, but the matching onPause call is not.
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
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ikair_pannel);
		// Mode 0 is MODE_PRIVATE. A missing token falls back to "" and is still passed to every
		// sensor request.
		sp = getSharedPreferences("ikairinfo", 0);
		token = sp.getString("access_token", "");
		handler = new Handler(this);
		initView();
		ImageView topbar = (ImageView) findViewById(R.id.titlebar);
		// Devices below API 12 hide the top bar image.
		if (Build.VERSION.SDK_INT < 12) {
			topbar.setVisibility(View.GONE);
		} else {
			topbar.setVisibility(View.VISIBLE);
		}
		// If handleMessage does not dismiss the dialog within 8000 ms, the timeout listener shows
		// a toast. The duration argument 1 equals Toast.LENGTH_LONG.
		myDialog = ShowDialogUtil.showSuperProgressDiaglog(this,
				getResources().getString(R.string.title_alert), "loading...",
				8000, new SuperProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(SuperProgressDialog progressDialog) {

						Toast.makeText(
								IkairActivity.this,
								IkairActivity.this.getResources().getString(
										R.string.timeout), 1).show();
					}
				});
	}

	private void initView() {
		ikair_pm = (TextView) findViewById(R.id.ikair_pm);
		ikair_decorationpollution = (TextView) findViewById(R.id.ikair_decorationpollution);
		ikair_humidity = (TextView) findViewById(R.id.ikair_humidity);
		ikair_light = (TextView) findViewById(R.id.ikair_light);
		ikair_livepollution = (TextView) findViewById(R.id.ikair_livepollution);
		ikair_noise = (TextView) findViewById(R.id.ikair_noise);
		ikair_temp = (TextView) findViewById(R.id.ikair_temp);
		ikair_formaldehyde = (TextView) findViewById(R.id.ikair_formaldehyde);

	}

	@Override
	public void doReceive(Intent intent) {
	
	}


	@Override
	public void onClick(View v) {
		if (!isOk) {
			AlertUtil.nomalAlert(
					getResources().getString(R.string.title_alert),
					getResources().getString(R.string.ddinfo_get), this);
		}else {
			// While the network is up, this branch does nothing further.
			if (!NetUtil.isNetConnect()) {
				Toast.makeText(this, "当前网络不可用，请检查。", Toast.LENGTH_LONG).show();
			} 
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes, then still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Requires all eight maps to be non-null. String concatenation turns a missing "value"
		// into the text "null", and a value of 42 shows as "42".
		ikair_pm.setText(sensor5Map.get("value") + "");
		ikair_decorationpollution.setText(sensor9Map.get("value") + "");
		ikair_humidity.setText(sensor3Map.get("value") + "");
		ikair_light.setText(sensor2Map.get("value") + "");
		ikair_livepollution.setText(sensor8Map.get("value") + "");
		ikair_noise.setText(sensor4Map.get("value") + "");
		ikair_temp.setText(sensor1Map.get("value") + "");
		ikair_formaldehyde.setText(sensor7Map.get("value") + "");
		myDialog.dismiss();
		// Returning false marks the message as not fully handled by this callback.
		return false;
	}

	@Override
	public void doWhenTimeOut(IoSession session) {

		// Shown when a Mina session response times out.
		Toast.makeText(IkairActivity.this,
				getResources().getString(R.string.timeout), 1).show();
	}

	@Override
	public void receiveMsg(Object backMsg) {

	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {

	}
	
	@Override
	protected void onStop() {
		timer.cancel();
		super.onStop();
	}


	
	@Override
	public void initHongMiHeader() {
		// Starts from the string resource and is replaced by the shortcut's title when one exists.
		String title = getResources().getString(R.string.humiture_titlebar);
		if (shortModel != null && shortModel.getTitle() != null) {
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
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});

		// Shows the right header button with the edit-title icon.
		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.update_title);
		hongmi_header_rightbtn.setVisibility(View.VISIBLE);
	}
}
