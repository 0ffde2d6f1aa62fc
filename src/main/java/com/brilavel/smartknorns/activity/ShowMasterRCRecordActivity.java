/*
 * Shows a remote control's saved button panel and lets the user record a timed sequence of
 * presses, replay it and save it as a scene. Each panel click, while recording or playing, looks
 * up the button's learned code in the local database and sends an emit command for it through
 * XMPPUtil. Recording appends steps to recordList between a "begin" and an "end" marker.
 * PlayThread walks that list with the recorded gaps and posts each step to the UI handler, which
 * clicks the matching panel button so its code is sent again. The complete action saves the steps
 * as SceneRecordModel rows and returns their title and ids to the caller, while the learning
 * helpers block on a lock condition that doReceive signals when the device replies.
 */
package com.brilavel.smartknorns.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.DensityUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.ParamButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.MasterRemoteControlPannelDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.RemoteControlCodeModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneRecordModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;

@SuppressLint("NewApi")
public class ShowMasterRCRecordActivity extends SuperBaseActivity implements
		OnClickListener, MinaListener, MinaResponseTimeOutListener {
	private FrameLayout mainView;
	ImageButton recordButton, playButton;
	Button cancelButton;
	ImageButton cancelImage;
	RelativeLayout waitPressLayout;
	/**
	 * Keeps the retry loops in startOperate and check going; cleared by the cancel image, by a
	 * check reply containing ok or fail, and by onDestroy.
	 */
	boolean isWait = false;
	private Handler handler;
	/**
	 * Recorded steps in order, each a map with "buttonName", "buttonId" and "time" in milliseconds
	 * since the epoch; read by getShowTitle, getRecordIdx and PlayThread.
	 */
	private List<Map<String, Object>> recordList = new ArrayList<Map<String, Object>>();
	boolean isRecord = false;
	/**
	 * isPlay is true from the play click until the handler gets the "end" step; while it is set,
	 * the handler's performClick calls make onClick emit codes without recording them.
	 */
	boolean isPlay = false;
	/**
	 * buttonId, buttonName and code describe the button last clicked or being learned; doReceive
	 * saves them when a learn succeeds.
	 */
	private int controlId, buttonId, code;
	private String buttonName, buttonEName;
	/**
	 * The learning methods wait on condition for up to 3 seconds; doReceive signals it when a
	 * learn or check reply arrives.
	 */
	private Lock lock;
	private Condition condition;
	private FinalDb db;
	private RemoteControlModel controlModel;
	private DeviceModel deviceModel;
	String mac = "";
	/**
	 * Replaced by the control model's port in initView; emitCode uses it, while the learn and
	 * check messages put 3031 in directly.
	 */
	private int port = 3031;
	private MinaHandler minaHandler;
	/**
	 * Panel buttons in creation order, searched by btnId when playback replays a step.
	 */
	List<ParamButton> paramButtons= new ArrayList<ParamButton>();

	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);
		
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setBackgroundResource(R.drawable.timerset_back);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Clearing the background lets the right button show the "complete" text instead of an
		// image.
		commonheaderrightbtn.setBackgroundResource(0);
		commonheaderrightbtn.setText(getResources().getString(R.string.complete));
		commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Completing needs at least one real button step; begin and end markers alone give
				// an empty title.
				if(getShowTitle().equals("")){
					Toast.makeText(ShowMasterRCRecordActivity.this, "请先录制", Toast.LENGTH_SHORT).show();
				}else{
					Intent i = new Intent();
					i.putExtra("title", getShowTitle());
					i.putExtra("controlId", getIntent().getStringExtra("controlId"));
					// Each call to getRecordIdx saves the steps as new rows, and the returned ids
					// are those rows.
					i.putExtra("recordIdx", "" + getRecordIdx());
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
		});
	}
	
	private void initView(){
		LogUtil.logMsg(this, DensityUtil.px2dip(this, 472)+"------ddddd");
			
		waitPressLayout = (RelativeLayout) findViewById(R.id.wait_press_bg);
		cancelImage =(ImageButton) findViewById(R.id.cancelImage);
		cancelImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Hiding the overlay and clearing isWait stops the learn and check retry loops at
				// their next timeout.
				waitPressLayout.setVisibility(View.GONE);
				isWait = false;
				quit();
			}
		});
		
		mainView = (FrameLayout) findViewById(R.id.mainview);
		
		controlId = Integer.parseInt(getIntent().getStringExtra("controlId"));
		controlModel = db.findById(controlId, RemoteControlModel.class);
		// port, mac and deviceModel's password go into every message emitCode builds, so they must
		// be set before any panel click.
		port = controlModel.getPort();
		mac = controlModel.getMac();
		deviceModel = DeviceDao.getDeviceByMac(this, mac);
		
		// One ParamButton per stored panel entry, placed at its saved x and y and sharing this
		// activity as click listener.
		List<MasterRemoteControlPannelModel> mrcpmList = MasterRemoteControlPannelDao.getMasterRemoteControlPannelByCpid(this, controlId);
		for(int i = 0; i < mrcpmList.size(); i++) {
			MasterRemoteControlPannelModel mrcpm = mrcpmList.get(i);
			LogUtil.logMsg(this, "-" + mrcpm.getCpid() + "-" + mrcpm.getTag() + "-" + mrcpm.getTitle()+"-"+mrcpm.getX()+"-"+mrcpm.getY());
			ParamButton pb = createIcon(mrcpm.getX(), mrcpm.getY(), mrcpm.getTag(), mrcpm.getIcon(), mrcpm.getTitle(), mrcpm.getId(), mrcpm.isAuto());
			pb.setOnClickListener(this);
			mainView.addView(pb);
			paramButtons.add(pb);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		RemoteControlModel model = db.findById(controlId,
				RemoteControlModel.class);
		// Devices whose Build.DEVICE starts with "HM" use a separate header, whose title is set to
		// the control's name here.
		if (Build.DEVICE.startsWith("HM")) {
			TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
			hongmi_header_title.setText(model.getName());
		}
		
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

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created first because emitCode passes it to XMPPUtil with every send.
		minaHandler = new MinaHandler(this, this);
		setContentView(R.layout.showmasterrc_pannel_record);
		db = FinalDb.create(this);
		// Runs on the UI thread and receives PlayThread's steps in order.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ParamButton view = null;
				String str = msg.getData().get("buttonName").toString();
				int buttonId = msg.getData().getInt("buttonId");

				// The begin marker only sets PlayThread's time base; there is nothing to replay.
				if (str.equals("begin")) {
					return;
				} else if (str.equals("end")) {
					recordButton.setBackgroundResource(R.drawable.air_record_on);
					playButton.setBackgroundResource(R.drawable.air_record_play_on);
					recordButton.setEnabled(true);
					playButton.setEnabled(true);
					isPlay = false;
					Toast.makeText(ShowMasterRCRecordActivity.this, "播放结束",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Linear search by btnId; a step whose button is not on the panel does nothing.
				for(ParamButton pb : paramButtons){
					if(pb.getBtnId() == buttonId){
						view = pb;
						break;
					}
				}
				if (view != null) {
					// performClick goes through onClick, which sends the code because isPlay is
					// set; setPressed then shows the press for 100 ms.
					view.performClick();
					view.setPressed(true);
					final ParamButton v = view;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							v.setPressed(false);
						}
					}, 100);
				}
				super.handleMessage(msg);
			}
		};
		lock = new ReentrantLock();
		condition = lock.newCondition();

		// The "controlId" extra must be present and parse as an int, and a RemoteControlModel with
		// that id must exist, or the lookups fail before the panel is built.
		controlId = Integer.parseInt(getIntent().getStringExtra("controlId"));
		controlModel = db.findById(controlId, RemoteControlModel.class);
		initCommonHeader(controlModel.getName());
		recordButton = (ImageButton) findViewById(R.id.recordButton);
		playButton = (ImageButton) findViewById(R.id.playButton);
		// Play stays disabled until a recording ends or saved steps are loaded from "recordIdx".
		playButton.setEnabled(false);
		recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The begin marker is stored with the record button's view id and the current
				// time, which PlayThread uses as its zero point.
				buttonName = "begin";
				buttonEName = "begin";
				// The first click starts a new recording and discards previous steps; the second
				// appends the end marker.
				if (!isRecord) {
					isRecord = true;
					recordList.clear();
					addRecordButton(recordButton);
					recordButton
							.setBackgroundResource(R.drawable.air_record_stop);
					playButton
							.setBackgroundResource(R.drawable.air_record_play_off);
					playButton.setEnabled(false);
					Toast.makeText(ShowMasterRCRecordActivity.this,
							"已开始录制 \n请逐一点击您想要操作的按键", Toast.LENGTH_SHORT).show();
				} else {
					buttonName = "end";
					buttonEName = "end";
					addRecordButton(recordButton);
					isRecord = false;
					recordButton.setBackgroundResource(R.drawable.air_record_on);
					playButton
							.setBackgroundResource(R.drawable.air_record_play_on);
					playButton.setEnabled(true);
					Toast.makeText(ShowMasterRCRecordActivity.this, "录制结束",
							Toast.LENGTH_SHORT).show();
				}
							
			}
		});
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// isPlay is set before the thread starts so the first replayed click already
				// emits.
				isPlay = true;
				PlayThread playThread = new PlayThread();
				playThread.start();
				recordButton.setBackgroundResource(R.drawable.air_record_off);
				playButton
						.setBackgroundResource(R.drawable.air_record_play_off);
				recordButton.setEnabled(false);
				playButton.setEnabled(false);
				Toast.makeText(ShowMasterRCRecordActivity.this, "开始播放",
						Toast.LENGTH_SHORT).show();
			}
		});

		// "recordIdx" is a comma-separated id list as returned by getRecordIdx; each id loads one
		// SceneRecordModel back into recordList in list order, so the markers saved with the steps
		// come back too.
		if (getIntent().getStringExtra("recordIdx") != null) {
			String[] idx = getIntent().getStringExtra("recordIdx").split(",");
			for (String id : idx) {
				SceneRecordModel recordModel = db.findById(id,
						SceneRecordModel.class);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("buttonName", recordModel.getButtonName());
				map.put("buttonId", recordModel.getButtonId());
				map.put("time", recordModel.getPressTime());
				recordList.add(map);
			}

			playButton.setBackgroundResource(R.drawable.air_record_play_on);
			playButton.setEnabled(true);
		}
		// initView runs last because it needs db, created above.
		initView();
	}	
	private ParamButton createIcon(int x, int y, String tag, int resId, String title, int id, boolean auto) {
		// Square icon sized from a dimension resource and positioned by left and top margins
		// inside the FrameLayout mainView.
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.tv_control_iconsize),getResources().getDimensionPixelOffset(R.dimen.tv_control_iconsize));
		LogUtil.logMsg(this, "ax is----"+x);
		LogUtil.logMsg(this, "ay is----"+y);
		fl.leftMargin = x;
		fl.topMargin = y;
		
		ParamButton iv = new ParamButton(this);
		iv.setTag(tag);
		iv.setParamBool(auto);
		// Auto buttons also show their title as text.
		if(auto){
			iv.setText(title);
			iv.setTextColor(getResources().getColor(R.color.scene_light_gray));
		}
		iv.setBackgroundResource(getResource(resId));
		// The content description carries the title, which onClick reads back as the step's button
		// name.
		iv.setContentDescription(title);
		iv.setLayoutParams(fl);
		iv.setBtnId(id);
		return iv;
	}

	/**
	 * Markers store the record button's view id, panel buttons their btnId; the name always comes
	 * from buttonEName, so callers set that field first.
	 */
	public void addRecordButton(View view) {
		if (view == recordButton) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("buttonName", buttonEName);
			map.put("buttonId", view.getId());
			map.put("time", new Date().getTime());
			recordList.add(map);
		} else {
			ParamButton iv = (ParamButton) view;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("buttonName", buttonEName);
			map.put("buttonId", iv.getBtnId());
			map.put("time", new Date().getTime());
			recordList.add(map);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.complete_button, menu);

		MenuItemCompat.setShowAsAction(menu.findItem(R.id.completeButton),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes without saving; any other item runs the complete action.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}else{
			if(getShowTitle().equals("")){
				Toast.makeText(this, "请先录制", Toast.LENGTH_SHORT).show();
			}else{
				Intent i = new Intent();
				i.putExtra("title", getShowTitle());
				i.putExtra("controlId", getIntent().getStringExtra("controlId"));
				i.putExtra("recordIdx", "" + getRecordIdx());
				setResult(Activity.RESULT_OK, i);
				finish();
				return super.onOptionsItemSelected(item);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Joins the names of real steps with "  + " and drops the last three characters; e.g. steps
	 * Power and Vol+ build "Power  + Vol+  + ", cut to "Power  + Vol+ ". Only markers, or no
	 * steps, give "".
	 */
	public String getShowTitle() {
		String title = "";
		for (int i = 0; i < recordList.size(); i++) {
			String buttonName = recordList.get(i).get("buttonName").toString();
			if (buttonName.equals("begin") || buttonName.equals("end"))
				continue;
			title += buttonName + "  + ";
		}
		if (!title.equals(""))
			title = title.substring(0, title.length() - 3);
		return title;
	}

	// Saves every recorded step and returns the ids of the newly saved rows, comma separated
	public String getRecordIdx() {
		String recordIdx = "";
		int count = 0;
		for (int i = 0; i < recordList.size(); i++) {
			Map<String, Object> map = recordList.get(i);
			String buttonName = map.get("buttonName").toString();
			// The casts need buttonId stored as an Integer and time as a Long, as addRecordButton
			// stores them.
			int buttonId = (Integer) map.get("buttonId");
			long time = (Long) map.get("time");
			++count;
			SceneRecordModel recordModel = new SceneRecordModel();
			recordModel.setButtonId(buttonId);
			recordModel.setControlId(controlId);
			recordModel.setButtonName(buttonName);
			recordModel.setPressTime(time);
			db.save(recordModel);
		}

		// The new rows are taken as the last count rows of findAll, which relies on findAll
		// listing rows in save order; e.g. 10 rows with count 4 gives the sublist from 6 to 10.
		List<SceneRecordModel> recordModels = db.findAll(SceneRecordModel.class);
		recordModels = recordModels.subList(recordModels.size() - count,
				recordModels.size());
		for (int i = 0; i < recordModels.size(); i++) {
			SceneRecordModel recordModel = recordModels.get(i);
			recordIdx += recordModel.getId();
			if (i != recordModels.size() - 1)
				recordIdx += ",";
		}
		return recordIdx;
	}

	@Override
	public void onClick(View arg0) {
		// Panel button clicks act while recording or playing, and that includes the performClick
		// calls made during playback. Only clicks made while recording are added as steps.
		if (isRecord || isPlay) {
			// A 50 ms vibration is given only when the stored boolean preference is true.
			boolean b = getSharedPreferences("x", MODE_PRIVATE).getBoolean("x", false);
			if (b) {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(50);
			}
			
			ParamButton iv = (ParamButton) arg0;
			buttonId = iv.getBtnId();
			buttonName = iv.getContentDescription().toString();
			buttonEName = buttonName;
			// The first learned code for this control and button is used; a button with none shows
			// a toast and is not recorded.
			List<RemoteControlCodeModel> codeModels = db.findAllByWhere(
					RemoteControlCodeModel.class, "remoteControlId=" + controlId
							+ " and buttonId=" + buttonId);
			if (codeModels == null || codeModels.size() == 0) {
				Toast.makeText(this, "按钮未学习", Toast.LENGTH_SHORT).show();
				return;
			}
			RemoteControlCodeModel codeModel = codeModels.get(0);
			emitCode(codeModel.getCodeNo());
			if (isRecord)
				addRecordButton(arg0);
		}
	}

	@Override
	public void doReceive(Intent intent) {
		// msgBody is split on '%' and the fourth field holds the command; messages with fewer than
		// four fields are ignored.
		String received_msg = intent.getStringExtra("msgBody");
		String[] sArr = received_msg.split("%");
		if (sArr.length < 4) {
			return;
		}
		// An operate learn reply wakes startOperate so it moves on to check.
		if (sArr[3].startsWith("operate#" + 3031 + "#learn#")) {
			lock.lock();
			condition.signalAll();
			lock.unlock();
		}
		if (sArr[3].startsWith("check#" + 3031 + "#learn#")) {
			// A check reply counts only if it contains ok or fail; anything else leaves check
			// waiting. Any fail in the text means nothing is saved.
			if (sArr[3].contains("ok") || sArr[3].contains("fail")) {
				lock.lock();
				condition.signalAll();
				lock.unlock();
				waitPressLayout.setVisibility(View.GONE);
				isWait = false;
				if (!sArr[3].contains("fail")) {
					// Stores the learned code under the button fields and code set before learning
					// began.
					RemoteControlCodeModel codeModel = new RemoteControlCodeModel();
					codeModel.setButtonId(buttonId);
					codeModel.setButtonEName(buttonEName);
					codeModel.setButtonName(buttonName);
					codeModel.setCodeNo(code);
					codeModel.setRemoteControlId(controlId);
					db.save(codeModel);
				}
			}
		}
	}
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
	}
	/**
	 * Runs startOperate off the UI thread, since each of its waits can block for 3 seconds.
	 */
	class sendMessageThread extends Thread {
		@Override
		public void run() {
			startOperate(mac);
		}
	}

	class PlayThread extends Thread {
		@Override
		public void run() {
			// Sleeps the gap between consecutive steps, with the begin marker setting the base so
			// its own sleep is 0; e.g. begin at 1000, a button at 2500 and end at 4000 sleep 0,
			// 1500 and 1500 ms.
			long time = 0;
			for (Map<String, Object> map : recordList) {
				String buttonName = map.get("buttonName").toString();
				int buttonId = Integer.parseInt(map.get("buttonId").toString());
				long t = (Long) map.get("time");
				if (buttonName.equals("begin"))
					time = t;
				try {
					Thread.sleep(t - time);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt stops playback at the current step.
					return;
				}
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("buttonName", buttonName);
				bundle.putInt("buttonId", buttonId);
				message.setData(bundle);
				// Each step reaches the handler after its delay, and the handler replays it on the
				// UI thread.
				handler.sendMessage(message);
				time = t;
			}
		}
	}

	public boolean isExist() {
		// Looks for any learned code of this control with the current buttonEName; single quotes
		// are doubled so the name stays one SQL string literal.
		List<RemoteControlCodeModel> codeModels = db
				.findAllByWhere(RemoteControlCodeModel.class,
						"remoteControlId=" + controlId + " and buttonEName='"
								+ String.valueOf(buttonEName).replace("'", "''") + "'");

		if (codeModels == null || codeModels.size() == 0) {
			return false;
		}
		return true;

	}

	private int getCode() {
		// Seconds since the epoch, cast to int.
		return (int) (new Date().getTime() / 1000);
	}

	public void quit() {
		// The phone MAC is lowercased with dashes in place of colons, the format every message
		// here uses.
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-")
				.toLowerCase();
		String address = mac + "@plug-server.example";
		String message = "wan_phone" + "%" + phoneMac + "%"
				+ deviceModel.getPassword() + "%operate#3031#quit%uart";
	}

	private void emitCode(int code) {
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-")
				.toLowerCase(Locale.ENGLISH);
		String address = mac + "@plug-server.example";
		// Builds "wan_phone%<phone mac>%<device password>%operate#<port>#emit#<dname>#<code>%uart"
		// and sends it to the device's XMPP address, built from its mac.
		String message = "wan_phone" + "%" + phoneMac + "%"
				+ deviceModel.getPassword() + "%operate#" + port + "#emit#"
				+ controlModel.getDname() + "#" + code + "%uart";

		XMPPUtil.getInstance(this).sendEncodeMessage(address, message, this,
				new Handler(), phoneMac, deviceModel, "", minaHandler);
	}

	public void startOperate(String mac) {
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-")
				.toLowerCase();
		String address = mac + "@plug-server.example";
		String message = "wan_phone" + "%" + phoneMac + "%"
				+ deviceModel.getPassword() + "%operate#3031#learn#"
				+ controlModel.getDname() + "#" + code + "%uart";
		try {
			lock.lock();
			// Waits up to 3 seconds for doReceive; a timeout retries recursively while isWait
			// holds, and a signal moves on to check.
			boolean b = condition.await(3, TimeUnit.SECONDS);
			lock.unlock();
			if (!b) {
				if (isWait) {
					startOperate(mac);
				}
			} else {
				check(mac);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void check(String mac) {
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-")
				.toLowerCase();
		String address = mac + "@plug-server.example";
		String message = "wan_phone" + "%" + phoneMac + "%"
				+ deviceModel.getPassword() + "%check#3031#learn#"
				+ controlModel.getDname() + "#" + code + "%uart";
		try {
			lock.lock();
			// A timeout retries while isWait holds; a signal returns, doReceive having already
			// handled the saving.
			boolean b = condition.await(3, TimeUnit.SECONDS);
			lock.unlock();
			if (!b) {
				if (isWait) {
					check(mac);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing isWait first stops any learning retry at its next timeout.
		isWait = false;
		quit();
		super.onDestroy();
	}

	@Override
	public void receiveMsg(Object message) {
	}

	@Override
	public void doWhenTimeOut(IoSession session) {
	}

	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.universal_control));
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		// The back button finishes on any touch event, including the first down event, and
		// consumes it.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});
		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);	
		// Same complete action as the common header's right button.
		hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(getShowTitle().equals("")){
					Toast.makeText(ShowMasterRCRecordActivity.this, "请先录制", Toast.LENGTH_SHORT).show();
				}else{
					Intent i = new Intent();
					i.putExtra("title", getShowTitle());
					i.putExtra("controlId", getIntent().getStringExtra("controlId"));
					i.putExtra("recordIdx", "" + getRecordIdx());
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
		});
	}
	// Maps a stored icon (index 1-23 or drawable id) to its button background
	public int getResource(int icon){
		// Values outside the cases fall back to the auto button; e.g. 5 and R.drawable.ic_up_w
		// both give the add button.
		int result=R.drawable.universal_auto_button;
		switch (icon){
		case R.drawable.icon_account:
		case 1:
			result=R.drawable.universal_auto_button;
			break;
		case R.drawable.icon_g:
		case 2:
			result=R.drawable.universal_av_button;
			break;
		case R.drawable.icon_shopping:
		case 3:
			result=R.drawable.universal_home_button;
			break;
		case R.drawable.icon_list:
		case 4:
			result=R.drawable.universal_back_button;
			break;
		case R.drawable.ic_up_w:
		case 5:
			result=R.drawable.universal_add_button;
			break;
		case R.drawable.icon_web:
		case 6:
			result=R.drawable.universal_minu_button;
			break;
		case R.drawable.illumination_level_5:
		case 7:
			result=R.drawable.universal_up_button;
			break;
		case R.drawable.icon_selected_img:
		case 8:
			result=R.drawable.universal_down_button;
			break;
		case R.drawable.illumination_level_2:
		case 9:
			result=R.drawable.universal_ok_button;
			break;
		case R.drawable.ic_stop:
		case 10:
			result=R.drawable.universal_10_button;
			break;
		case R.drawable.ic_stop_normal:
		case 11:
			result=R.drawable.universal_1_button;
			break;
		case R.drawable.ic_subtitle_circle:
		case 12:
			result=R.drawable.universal_2_button;
			break;
		case R.drawable.ic_subtitle_circle_normal:
		case 13:
			result=R.drawable.universal_3_button;
			break;
		case R.drawable.ic_subtitle_circle_normal_o:
		case 14:
			result=R.drawable.universal_4_button;
			break;
		case R.drawable.ic_subtitle_circle_o:
		case 15:
			result=R.drawable.universal_5_button;
			break;
		case R.drawable.ic_subtitle_circle_pressed:
		case 16:
			result=R.drawable.universal_6_button;
			break;
		case R.drawable.ic_subtitle_circle_pressed_o:
		case 17:
			result=R.drawable.universal_7_button;
			break;
		case R.drawable.ic_title_share_default:
		case 18:
			result=R.drawable.universal_8_button;
			break;
		case R.drawable.ic_up:
		case 19:
			result=R.drawable.universal_9_button;
			break;			
		case R.drawable.ic_stop_normal_w:
		case 20:
			result=R.drawable.universal_20_button;
			break;
		case R.drawable.ic_stop_pressed:
		case 21:
			result=R.drawable.universal_21_button;
			break;
		case R.drawable.ic_stop_pressed_w:
		case 22:
			result=R.drawable.universal_22_button;
			break;
		case R.drawable.ic_stop_w:
		case 23:
			result=R.drawable.universal_23_button;
			break;
		}		
		return result;		
	}
}
