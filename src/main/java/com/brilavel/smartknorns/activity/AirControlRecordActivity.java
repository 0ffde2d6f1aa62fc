/*
 * Drives an air-conditioner remote panel that tracks power, mode (1-5), wind level (1-4) and
 * temperature (17-30), and turns that state into a four-letter code sent through XMPPUtil to the
 * device found by the remote's MAC. The infrared code table comes from the stored remote's status
 * string, or is fetched over HTTP and saved when that status is empty or "open". When the table
 * has more than three entries, button handlers use setStatus to move only to combinations the
 * table contains; otherwise they step the values in fixed cycles. Button presses can be recorded
 * with timestamps. The complete action saves the panel state as history and returns the code, a
 * readable title built from the recording, and the remote id.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.MenuItemCompat;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;

public class AirControlRecordActivity extends SuperBaseActivity implements MinaListener,MinaResponseTimeOutListener{
	
	/**
	 * Handed to every XMPPUtil send in this class; it is created with this activity as both its
	 * message listener and its timeout listener.
	 */
	private MinaHandler minaHandler;

	/**
	 * Database handle used to load the remote by id and to write back its status, model flag and
	 * history whenever they change.
	 */
	private FinalDb db;

	/**
	 * Sets up the common header: the left button finishes, and the right button becomes the
	 * "complete" action that returns a result only when something was recorded.
	 */
	@Override
	public void initCommonHeader(String titleName) {
		super.initCommonHeader(titleName);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commonheaderrightbtn.setBackgroundResource(0);
		commonheaderrightbtn.setText(getResources().getString(R.string.complete));
		commonheaderrightbtn.setTextColor(getResources()
				.getColor(R.color.white));
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// History is saved before the title check, so the current panel state persists
				// even when the toast blocks finishing.
				saveHistory();
				if (getShowTitle().equals("")) {
					Toast.makeText(AirControlRecordActivity.this, "请先录制", Toast.LENGTH_SHORT).show();
				}else {
					Intent i = new Intent();
					i.putExtra("groupString", getSendString());
					i.putExtra("title", getShowTitle());
					i.putExtra("controlId", getIntent().getStringExtra("controlId"));
					setResult(Activity.RESULT_OK,i);
					finish();
				}
				
			}
		});
		
	}
	
	/**
	 * Recorded presses in order, each a map holding "buttonName" and a millisecond "time".
	 * Recording always begins with a "begin" entry and stops with an "end" entry.
	 */
	private List<Map<String, Object>> recordList = new ArrayList<Map<String,Object>>();

	TextView moduleStatus;
	TextView tempCount;
	ImageView du,cold,hot,are,ventilate,autoModel;
	ImageView oneLevel,twoLevel,threeLevel,autoLevel;
	ImageButton openButton,functionButton,addButton,reduceButton,windButton,recordButton,playButton;
	boolean isOpened = false;
	boolean isRecord = false;
	boolean isPlay = false;
	
	//模式 1-5  风速1-4
	private int model = 0;
	/**
	 * 1-3 are fixed levels and 4 is the auto level; 0 only while powered off.
	 */
	private int windLevel = 0;
	/**
	 * Valid range is 17-30. The value 17 is shown as "自动" (auto) in smaller text instead of a
	 * number.
	 */
	private int temp = 25;

	/**
	 * Runs on the UI thread and receives replayed button names from PlayThread, turning each into
	 * a simulated press.
	 */
	private Handler handler;
	
	/**
	 * Database row for this remote: brand and brand type feed the command body, status holds the
	 * comma-separated code table, model is used as a power flag, and history holds the saved panel
	 * state.
	 */
	private RemoteControlModel controlModel;
	private int controlId;
	String mac = "";
	
	/**
	 * Codes split from the status string. It starts empty, so until a fetch or the stored status
	 * fills it, every handler uses the fallback stepping path.
	 */
	private List<String> cmdList = new ArrayList<String>();
	
	/**
	 * Order matters: the remote and its code table load first, then the layout. The panel is reset
	 * to off before listeners are attached, and saved history is applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		minaHandler = new MinaHandler(this, this);
		db = FinalDb.create(this);
		// The "controlId" extra must be a numeric string naming an existing row, or parsing or the
		// status lookups below throw.
		controlId = Integer.parseInt(getIntent().getStringExtra("controlId"));
		controlModel = db.findById(controlId, RemoteControlModel.class);
		
		// An empty status or the literal "open" means no code table is stored yet, so it is
		// fetched on a worker thread; any other value is used as the table directly.
		if (controlModel.getStatus().equals("") || controlModel.getStatus().equals("open")) {//红外码为空 拿最新
			new Thread(new RequestIfrared()).start();
		}else {
			String[] cArr = controlModel.getStatus().split(",");
			cmdList = Arrays.asList(cArr);
		}
		
		mac = controlModel.getMac();
		deviceModel = DeviceDao.getDeviceByMac(AirControlRecordActivity.this, mac);
		
		setContentView(R.layout.air_control_record);
		initCommonHeader(controlModel.getName());
		
		initCommonHeader(controlModel.getName());
		
		moduleStatus = (TextView)findViewById(R.id.moduleStatus);
		tempCount = (TextView)findViewById(R.id.tempCount);
		du = (ImageView)findViewById(R.id.du);
		cold = (ImageView)findViewById(R.id.coldModule);
		hot = (ImageView)findViewById(R.id.hotModule);
		are = (ImageView)findViewById(R.id.arefactionModule);
		ventilate = (ImageView)findViewById(R.id.ventilateModule);
		autoModel = (ImageView)findViewById(R.id.autoModule);
		oneLevel = (ImageView)findViewById(R.id.oneLevel);
		twoLevel = (ImageView)findViewById(R.id.twoLevel);
		threeLevel = (ImageView)findViewById(R.id.threeLevel);
		autoLevel = (ImageView)findViewById(R.id.autoLevel);
		
		openButton = (ImageButton)findViewById(R.id.openButton);
		functionButton = (ImageButton)findViewById(R.id.functionButton);
		addButton = (ImageButton)findViewById(R.id.addButton);
		reduceButton = (ImageButton)findViewById(R.id.reduceButton);
		windButton = (ImageButton)findViewById(R.id.windButton);
		recordButton = (ImageButton)findViewById(R.id.recordButton);
		playButton = (ImageButton)findViewById(R.id.playButton);
		playButton.setEnabled(false);
		
		// Replayed names map onto the real buttons, so a replay runs the same listeners as a
		// manual tap, including their command sends. "begin" matches no button and is ignored.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				View v = null;
				String buttonName = msg.getData().get("buttonName").toString();
				if (buttonName.equals("open")) {
					v = openButton;
				}else  if (buttonName.equals("function")) {
					v = functionButton;
				}else  if (buttonName.equals("add")) {
					v = addButton;
				}else  if (buttonName.equals("reduce")) {
					v = reduceButton;
				}else  if (buttonName.equals("wind")) {
					v = windButton;
				}else if (buttonName.equals("end")) {
					recordButton.setBackgroundResource(R.drawable.air_record_on);
					playButton.setBackgroundResource(R.drawable.air_record_play_on);
					recordButton.setEnabled(true);
					playButton.setEnabled(true);
					isPlay = false;
					Toast.makeText(AirControlRecordActivity.this, "播放结束", Toast.LENGTH_SHORT).show();
				}
				if (v!=null) {
					// performClick runs the button's listener synchronously. setPressed then shows
					// the pressed look, which is undone 100 ms later so the replay is visible.
					v.performClick();// 执行点击
					v.setPressed(true);
					final View fv = v;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							fv.setPressed(false);
						}
					}, 100);
				}
				
				super.handleMessage(msg);
			}
		};
		
		// Clearing the panel first ensures drawables and temp start from the off state before
		// saved history possibly overrides them.
		closeAirControl();
		initEvent();
		
		// History is restored only when the model flag says the unit was on, the history string
		// has at least four fields, and its first field is "1". For example, "1,2,3,25" gives hot
		// mode, wind 3 and 25 degrees.
		if (controlModel != null && controlModel.getModel() == 1) {
			String[] sArr = controlModel.getHistory().split(",");
			if (sArr.length > 3 && sArr[0].equals("1")) {
				isOpened = true;
				moduleStatus.setVisibility(View.VISIBLE);
				model = Integer.parseInt(sArr[1]);
				windLevel = Integer.parseInt(sArr[2]);
				temp = Integer.parseInt(sArr[3]);
				
				if (temp == 17) {
					tempCount.setText("自动");
					tempCount.setTextSize(60);
				}else {
					tempCount.setText(""+temp);
					tempCount.setTextSize(100);
				}
				
				if (model == 1) {
					setColdModel();
				}
				if (model == 2) {
					setHotModel();
				}
				if (model == 3) {
					setAreModel();
				}
				if (model == 4) {
					setVentilateModel();
				}
				if (model == 5) {
					setAudoModel();
				}
				updateWind(model, windLevel);
			}
		}
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}
	
	/**
	 * Downloads the code table for this remote's brand and brand type. It concatenates the
	 * response, stores it as the status, and replaces cmdList when the response is not empty.
	 */
	class RequestIfrared implements Runnable{
		@Override
		public void run() {
			String resultString = "";
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			try {
				String getURL = "http://iot-relay.example:9090/IfraredServer/vendor/nimei.do"+"?brand="+controlModel.getBrand()+"&brand_type="+controlModel.getBrandType();
				// Spaces and plus signs in brand names are percent-encoded by hand, because the
				// URL is built by plain string concatenation.
				getURL = getURL.replace(" ", "%20");
				getURL = getURL.replace("+", "%2B");
				URL getUrl = new URL(getURL);
				connection = (HttpURLConnection) getUrl.openConnection();
				connection.connect();

				// 取得输入流，并使用Reader读取
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String lines;
				while ((lines = reader.readLine()) != null) {
					// Lines are joined with no separator, so the table must be comma-separated
					// within the text itself rather than one code per line.
					resultString += lines;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 断开连接
				if (connection != null) {
					connection.disconnect();
				}
			}
			
			// The status is written even when the request failed and resultString is still empty.
			// An empty status makes the next onCreate fetch again.
			controlModel.setStatus(resultString);
			System.out.println(resultString);
			db.update(controlModel);
			// Arrays.asList gives a fixed-size list. The field is reassigned from this worker
			// thread while click handlers read it on the UI thread.
			if (!controlModel.getStatus().equals("")) {
				String[] cArr = controlModel.getStatus().split(",");
				cmdList = Arrays.asList(cArr);
			}
			
		}
	}
	
	/**
	 * Shows the powered-off panel: mode text hidden, "00" as the temperature, and every mode and
	 * wind icon in its off drawable. temp is reset to 25 so the next power-on starts there.
	 */
	public void closeAirControl(){
		moduleStatus.setVisibility(View.INVISIBLE);
		temp = 25;
		tempCount.setText("00");
		tempCount.setTextColor(getResources().getColor(R.color.air_s0));
		du.setBackgroundResource(R.drawable.air_du_0);
		cold.setBackgroundResource(R.drawable.air_cold_off);
		hot.setBackgroundResource(R.drawable.air_hot_off);
		are.setBackgroundResource(R.drawable.air_are_off);
		ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
		autoModel.setBackgroundResource(R.drawable.air_auto_off);
		oneLevel.setBackgroundResource(R.drawable.air_wind1_0);
		twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
		threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
		autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
	}
	
	/**
	 * Shows the power-on default of cold mode, 25 degrees and wind level 1. The matching model and
	 * windLevel values are set by the open button handler, not here.
	 */
	public void openAirControl(){
		temp = 25;
		moduleStatus.setVisibility(View.VISIBLE);
		moduleStatus.setText(getResources().getString(R.string.coldModelText));
		moduleStatus.setTextColor(getResources().getColor(R.color.air_s1));
		tempCount.setText("25");
		tempCount.setTextColor(getResources().getColor(R.color.air_s1));
		du.setBackgroundResource(R.drawable.air_du_1);
		cold.setBackgroundResource(R.drawable.air_cold_on);
		hot.setBackgroundResource(R.drawable.air_hot_off);
		are.setBackgroundResource(R.drawable.air_are_off);
		ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
		autoModel.setBackgroundResource(R.drawable.air_auto_off);
		oneLevel.setBackgroundResource(R.drawable.air_wind1_1);
		twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
		threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
		autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// The remote is re-read so the alternate header shows the current stored name. It is only
		// used on devices whose Build.DEVICE starts with "HM".
		RemoteControlModel model = db.findById(controlId, RemoteControlModel.class);
		if(Build.DEVICE.startsWith("HM")) {
			//hongmi
			TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
			hongmi_header_title.setText(model.getName());  
		}
		try{
			MobclickAgent.onResume(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Attaches all panel button listeners. Each control first records its name when recording is
	 * active and then, except for power, acts only while isOpened is true.
	 */
	public void initEvent(){
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//shake
				boolean b = getSharedPreferences("x", MODE_PRIVATE)
			    		.getBoolean("x", false);
			   if(b) {
					Vibrator vibrator= (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);
				}
					
				
				// The press is recorded before the power toggle, so a replay presses the same
				// sequence of buttons in the same order.
				if(isRecord){
					addRecordButton("open");
				}
				// Power toggling changes only the display, the fields and the stored model flag;
				// this handler sends no command.
				if (isOpened) {
					closeAirControl();
					model = 0;windLevel = 0;temp = 25;
					isOpened = false;
					// The remote row's model field stores 1 for on and 0 for off, which onCreate
					// checks before restoring history.
					controlModel.setModel(0);
					db.update(controlModel);
				}else {
					openAirControl();
					model = 1;windLevel = 1;
					isOpened = true;
					controlModel.setModel(1);
					db.update(controlModel);
				}
			}
		});
		
		functionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isRecord){
					addRecordButton("function");
				}
				
				if (isOpened) {
					//shake
					boolean b = getSharedPreferences("x", MODE_PRIVATE).getBoolean("x", false);
				   if(b) {
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(50);
					}
					// With a usable code table, setStatus moves to the next mode present in the
					// table and fixes wind and temperature for it. The display and saved history
					// are then refreshed to match.
					if (cmdList.size()>3) {//有完整框码
						setStatus(1,1);
						
						if (model == 1) {
							setColdModel();
						}else if (model == 2) {
							setHotModel();
						}else if (model == 3) {
							setAreModel();
						}else if (model == 4) {
							setVentilateModel();
						}else {
							setAudoModel();
						}
						
						if (temp == 17) {
							tempCount.setText("自动");
							tempCount.setTextSize(60);
						}else {
							tempCount.setText(""+temp);
							tempCount.setTextSize(100);
						}
						
						sendInfraredData();
						saveHistory();
					}else {
						// Without a table, modes cycle 1→2→3→4→5→1 and each step sends the new
						// code. A model of 0 matches no branch, so nothing is sent.
						if (model==5) {
							model = 1;
							setColdModel();
							sendInfraredData();
						}else if (model ==1) {
							model = 2;
							setHotModel();
							sendInfraredData();
						}else if (model ==2) {
							model = 3;
							setAreModel();
							sendInfraredData();
						}else if (model ==3) {
							model = 4;
							setVentilateModel();
							sendInfraredData();
						}else if (model ==4) {
							model = 5;
							setAudoModel();
							sendInfraredData();
						}
					}
				}
			}
		});
		
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isRecord){
					addRecordButton("add");
				}
				
				if (isOpened) {
					//shake
					boolean b = getSharedPreferences("x", MODE_PRIVATE).getBoolean("x", false);
				   if(b) {
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(50);
					}
				   
					// At 30 the table path is skipped, and the fallback clamps: ++temp gives 31,
					// which is reset to 30, so the temperature never wraps upward here.
					if (cmdList.size() > 3 && !(temp == 30) ) {//有完整框码
						setStatus(3,1);
					}else if (++temp > 30) {
						temp = 30;
					}
					
					if (temp == 17) {
						tempCount.setText("自动");
						tempCount.setTextSize(60);
					}else {
						tempCount.setText(""+temp);
						tempCount.setTextSize(100);
					}
					sendInfraredData();
				}
			}
		});
		
		reduceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isRecord){
					addRecordButton("reduce");
				}
				if (isOpened) {
					//shake
					boolean b = getSharedPreferences("x", MODE_PRIVATE).getBoolean("x", false);
				   if(b) {
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(50);
					}
					// Mirror of the add handler: at 17 the fallback path clamps --temp (16) back
					// to 17. Otherwise, with a table, setStatus looks for the next lower
					// temperature that exists in the table.
					if (cmdList.size() > 3 && !(temp == 17)) {//有完整框码
						setStatus(3,2);
					}else if (--temp < 17) {
						temp = 17;
					}
					
					if (temp == 17) {
						tempCount.setText("自动");
						tempCount.setTextSize(60);
					}else {
						tempCount.setText(""+temp);
						tempCount.setTextSize(100);
					}
					sendInfraredData();
				}
			}
		});
		
		windButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isRecord){
					addRecordButton("wind");
				}
				if (isOpened) {
					//shake
					boolean b = getSharedPreferences("x", MODE_PRIVATE).getBoolean("x", false);
				   if(b) {
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(50);
					}
					
					// Without a table, the wind level cycles 1→2→3→4→1. With a table, setStatus
					// picks the next level that has a code for the current mode.
					if (cmdList.size() > 3 ) {//有完整框码
						setStatus(2,1);
					}else if (++windLevel > 4) {
						windLevel = 1;
					}
					
					updateWind(model, windLevel);
					
					if (temp == 17) {
						tempCount.setText("自动");
						tempCount.setTextSize(60);
					}else {
						tempCount.setText(""+temp);
						tempCount.setTextSize(100);
					}
					
					sendInfraredData();
				}
			}
		});
		
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starting a recording discards the previous one and stamps a "begin" entry as the
				// time baseline. Play stays disabled until recording stops.
				if (!isRecord) {
					isRecord = true;
					recordList.clear();
					addRecordButton("begin");
					recordButton.setBackgroundResource(R.drawable.air_record_stop);
					playButton.setBackgroundResource(R.drawable.air_record_play_off);
					playButton.setEnabled(false);
					Toast.makeText(AirControlRecordActivity.this, "已开始录制 \n请逐一点击您想要操作的按键", Toast.LENGTH_SHORT).show();
				}else {
					// The "end" entry is timestamped as well, so a replay also reproduces the
					// pause after the last press.
					addRecordButton("end");
					isRecord = false;
					recordButton.setBackgroundResource(R.drawable.air_record_on);
					playButton.setBackgroundResource(R.drawable.air_record_play_on);
					playButton.setEnabled(true);
					Toast.makeText(AirControlRecordActivity.this, "录制结束", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
	}
	
	/**
	 * Replays recordList on a background thread. For each entry it sleeps for the gap since the
	 * previous entry and then posts the button name to handler. An interrupt stops the replay
	 * without sending the end marker.
	 */
	class PlayThread extends Thread{
		@Override
		public void run() {
			long time = 0;
			for (Map<String, Object> map : recordList) {
				String buttonName = map.get("buttonName").toString();
				long t = (Long)map.get("time");
				// On "begin", time equals t, so the first sleep is 0 ms. After that, each gap is
				// this entry's time minus the previous entry's time.
				if(buttonName.equals("begin")){
					time = t;
				}
				try {
					// Example: with begin at 1000, open at 1800 and wind at 2300, the thread
					// sleeps 0, 800 and 500 ms.
					Thread.sleep(t - time);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				Message message = new Message();
				Bundle b = new Bundle();
				b.putString("buttonName", buttonName);
				message.setData(b);
				handler.sendMessage(message);
				time = t;
			}
		}
	}
	
	/**
	 * The mode setters differ only in label, colour and which mode icon is lit. Each ends by
	 * redrawing the wind bars, because their colour depends on the mode.
	 */
	public void setColdModel(){
		moduleStatus.setText(getResources().getString(R.string.coldModelText));
		moduleStatus.setTextColor(getResources().getColor(R.color.air_s1));
		tempCount.setTextColor(getResources().getColor(R.color.air_s1));
		du.setBackgroundResource(R.drawable.air_du_1);
		cold.setBackgroundResource(R.drawable.air_cold_on);
		hot.setBackgroundResource(R.drawable.air_hot_off);
		are.setBackgroundResource(R.drawable.air_are_off);
		ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
		autoModel.setBackgroundResource(R.drawable.air_auto_off);
		updateWind(model, windLevel);
	}
	
	public void setHotModel(){
		moduleStatus.setText(getResources().getString(R.string.hotModelText));
		moduleStatus.setTextColor(getResources().getColor(R.color.air_s2));
		tempCount.setTextColor(getResources().getColor(R.color.air_s2));
		du.setBackgroundResource(R.drawable.air_du_2);
		cold.setBackgroundResource(R.drawable.air_cold_off);
		hot.setBackgroundResource(R.drawable.air_hot_on);
		are.setBackgroundResource(R.drawable.air_are_off);
		ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
		autoModel.setBackgroundResource(R.drawable.air_auto_off);
		updateWind(model, windLevel);
	}
	
	public void setAreModel(){
		moduleStatus.setText(getResources().getString(R.string.areModelText));
		moduleStatus.setTextColor(getResources().getColor(R.color.air_s3));
		tempCount.setTextColor(getResources().getColor(R.color.air_s3));
		du.setBackgroundResource(R.drawable.air_du_3);
		cold.setBackgroundResource(R.drawable.air_cold_off);
		hot.setBackgroundResource(R.drawable.air_hot_off);
		are.setBackgroundResource(R.drawable.air_are_on);
		ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
		autoModel.setBackgroundResource(R.drawable.air_auto_off);
		updateWind(model, windLevel);
	}
	
	public void setVentilateModel(){
		moduleStatus.setText(getResources().getString(R.string.ventilateText));
		moduleStatus.setTextColor(getResources().getColor(R.color.air_s3));
		tempCount.setTextColor(getResources().getColor(R.color.air_s3));
		du.setBackgroundResource(R.drawable.air_du_3);
		cold.setBackgroundResource(R.drawable.air_cold_off);
		hot.setBackgroundResource(R.drawable.air_hot_off);
		are.setBackgroundResource(R.drawable.air_are_off);
		ventilate.setBackgroundResource(R.drawable.air_ventilate_on);
		autoModel.setBackgroundResource(R.drawable.air_auto_off);
		updateWind(model, windLevel);
	}
	
	public void setAudoModel(){
		moduleStatus.setText(getResources().getString(R.string.autoModelText));
		moduleStatus.setTextColor(getResources().getColor(R.color.air_s3));
		tempCount.setTextColor(getResources().getColor(R.color.air_s3));
		du.setBackgroundResource(R.drawable.air_du_3);
		cold.setBackgroundResource(R.drawable.air_cold_off);
		hot.setBackgroundResource(R.drawable.air_hot_off);
		are.setBackgroundResource(R.drawable.air_are_off);
		ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
		autoModel.setBackgroundResource(R.drawable.air_auto_on);
		updateWind(model, windLevel);
	}
	
	/**
	 * m picks the colour set: 1 uses the _1 drawables, 2 uses _2, and every other mode uses _3.
	 * Levels 1-3 light the bars cumulatively (level 2 lights bars one and two), and level 4 lights
	 * only the auto icon. Any other w leaves the icons unchanged.
	 */
	public void updateWind(int m,int w){
		if (m == 1) {
			if (w == 1) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_1);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
			}else if (w == 2) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_1);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_1);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
			}else if (w == 3) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_1);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_1);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_1);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
			}else if (w == 4) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_0);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_1);
			}
		}else if (m == 2) {
			if (w == 1) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_2);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
			}else if (w == 2) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_2);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_2);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
			}else if (w == 3) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_2);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_2);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_2);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
			}else if (w == 4) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_0);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_2);
			}
		}else{
			if (w == 1) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_3);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
			}else if (w == 2) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_3);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_3);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
			}else if (w == 3) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_3);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_3);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_3);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
			}else if (w == 4) {
				oneLevel.setBackgroundResource(R.drawable.air_wind1_0);
				twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
				threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
				autoLevel.setBackgroundResource(R.drawable.air_windauto_3);
			}
		}
	}
	
	/**
	 * The timestamp is the current wall-clock time in milliseconds, which PlayThread uses for
	 * spacing.
	 */
	public void addRecordButton(String button){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("buttonName", button);
		map.put("time", (new Date()).getTime());
		recordList.add(map);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.complete_button, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.completeButton), 2);
		return true;
	}
	

	/**
	 * Every menu selection saves history first. Home just finishes; any other item acts like the
	 * complete button and, when something was recorded, returns the same result extras.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		saveHistory();
		boolean b = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			b =  true;
		}else {
			if (getShowTitle().equals("")) {
				Toast.makeText(AirControlRecordActivity.this, "请先录制", Toast.LENGTH_SHORT).show();
				b = super.onOptionsItemSelected(item);
			}else {
				Intent i = new Intent();
				i.putExtra("groupString", getSendString());
				i.putExtra("title", getShowTitle());
				i.putExtra("controlId", getIntent().getStringExtra("controlId"));
				setResult(Activity.RESULT_OK,i);
				finish();
				b =  super.onOptionsItemSelected(item);
			}
		}
		
		return b;
	}
	
	
	/**
	 * Builds the label for each recorded press, each followed by a "+" separator. The begin and
	 * end markers add nothing, so a recording with no presses yields "".
	 */
	public String getShowTitle(){
		String title = "";
		
		for (int i = 0; i < recordList.size(); i++) {
			String button = recordList.get(i).get("buttonName").toString();
			if (button.equals("open")) {
				title += "开关 + ";
			}else  if (button.equals("function")) {
				title += "模式键  + ";
			}else  if (button.equals("add")) {
				title += "向上键  + ";
			}else  if (button.equals("reduce")) {
				title += "向下键 + ";
			}else  if (button.equals("wind")) {
				title += "风速键  + ";
			}
		}
		if (!title.equals("")) {
			// Removes the last three characters, the separator " + " after the final label.
			// Example: open then wind gives "开关 + 风速键  + ", which becomes "开关 + 风速键 ".
			title = title.substring(0, title.length()-3);
		}
		return title;
	}
	
	@SuppressWarnings("deprecation")
	public void sendOpenClose(boolean isOpen){
		DeviceModel model = DeviceDao.getDeviceByMac(AirControlRecordActivity.this, mac);
		String status = "bbdi";
		if (!isOpen) {
			status = "aaaa";
		}
		if (controlModel.getBrand().contains("+1")) {
			status = "aaaa";
		}
		
		String macs = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
		String toAddress = mac + "@iot-relay.example";
		String body = "wan_phone%" + macs + "%" + model.getPassword() + "%operate#3031#emityun#"+controlModel.getBrand()+"&"+controlModel.getBrandType()+"#"+status+"%uart";
		XMPPUtil.getInstance(this).sendEncodeMessage(toAddress, body, this, new Handler(), macs, model ,"",minaHandler);
	}
	
	/**
	 * Sends the current panel state as a code to the device's MAC-based address, with the device
	 * password looked up by MAC on every call.
	 */
	public void sendInfraredData() {
		DeviceModel model = DeviceDao.getDeviceByMac(
				AirControlRecordActivity.this, mac);

		String status = getSendString();
		
		StringBuffer b = new StringBuffer(status);
		// Only the third character, the wind letter, is swapped between 'b' and 'd', so levels 1
		// and 3 trade letters on the wire. The "aaaa" off code is unchanged. The code returned in
		// the result intent is not swapped.
		if (status.charAt(2) == 'b') {
			b.setCharAt(2, 'd');
		}else if(status.charAt(2) == 'd'){
			b.setCharAt(2, 'b');
		}
		status = b.toString();

		String macs = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
		String toAddress = mac + "@iot-relay.example";
		// The body is "%"-delimited: sender MAC with dashes, password, an operate section of
		// "#"-separated fields including brand&type and the code, and a trailing "uart".
		String body = "wan_phone%" + macs + "%" + model.getPassword() + "%operate#3031#emityun#"+controlModel.getBrand()+"&"+controlModel.getBrandType()+"#"+status+"%uart";
		XMPPUtil.getInstance(this).sendEncodeMessage(toAddress, body, this, new Handler(), macs, model ,"",minaHandler);
	}
	
	/**
	 * Produces "aaaa" when off. When on, it produces "b" followed by letters for mode, wind and
	 * temperature, each counted from 'a'. Example: cold mode (1), wind 2 and 25 degrees give
	 * "b"+"b"+"c"+"i" = "bbci".
	 */
	public String getSendString(){
		String open = "a";
		if (isOpened) {
			open = "b";
		}else {
			open = "a";
		}
		
		String s = "";
		
		int m = model;
		
		// Mode 5 takes letter 'a', the slot that would belong to mode 0.
		if (model == 5) {
			m = 0;
		}
		
		s = (char)(97+m)+"";
		
		// Wind level 4 (auto) likewise takes 'a' rather than 'e'.
		if (windLevel == 4) {
			s += (char)(97)+"";
		}else {
			s += (char)(97+windLevel)+"";
		}
		
		// The offset from 17 maps 17-30 onto 'a'-'n'; for example, 30 gives 'a'+13 = 'n'.
		s += (char)(97+(temp-17))+"";
		
		if (open.equals("a")) {
			s = "aaaa";
		}else {
			s = open+s;
		}
		
		return s;
	}

	@Override
	public void receiveMsg(Object o) {
		
	}

	/**
	 * A reply is treated as a server notice when it contains "wan_server"; if it also contains
	 * "none", the toast says the air conditioner has no such key.
	 */
	@Override
	public void doReceive(Intent intent) {
		String msgBody = intent.getStringExtra("msgBody");
		
		if (msgBody.contains("wan_server")) {
			if (msgBody.contains("none")) {
				Toast.makeText(AirControlRecordActivity.this, "空调无此功能键", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void doWhenTimeOut(IoSession session) {
		
	}
	
	private DeviceModel deviceModel;
	
	@Override public void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent) {
	}

	/**
	 * Alternate header that mirrors the common header: the title and back button finish, and the
	 * right button runs the same save-and-return logic as the complete action.
	 */
	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.air_control));  
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish(); 
			}
		});
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		// The back button finishes on any touch event, including the first press-down, and
		// consumes it.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish(); 
				return true;
			}
		});
		
		//完成按钮
		ImageButton hongmi_header_rightbtn =  (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
		hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveHistory();
				if (getShowTitle().equals("")) {
					Toast.makeText(AirControlRecordActivity.this, "请先录制", Toast.LENGTH_SHORT).show();
				}else {
					Intent i = new Intent();
					i.putExtra("groupString", getSendString());
					i.putExtra("title", getShowTitle());
					i.putExtra("controlId", getIntent().getStringExtra("controlId"));
					setResult(Activity.RESULT_OK,i);
					finish();
				}
			}
		});
		
	}
	
	/**
	 * dataFormat isOpened(0|1),model,wind,temp
	 */
	private void saveHistory(){
		// Writes "on flag,model,wind,temp". For example, powered on, hot mode, wind 3 and 26
		// degrees gives "1,2,3,26". onCreate parses this same format back.
		StringBuffer sBuffer = new StringBuffer();
		if (isOpened) {
			sBuffer.append("1,");
		}else {
			sBuffer.append("0,");
		}
		
		sBuffer.append(model+",");
		sBuffer.append(windLevel+",");
		sBuffer.append(temp);
		controlModel.setHistory(sBuffer.toString());
		db.update(controlModel);
	}
	
	
	
	public void setStatus(int type,int action){//type 1:model 2:wind 3:temp  action 1:up 2:down
		if (type == 1) {
			// Tries the next five modes in order with wrap-around, stopping at the first one whose
			// "b"+mode prefix exists in the table. From mode 4 it tries 5, then 1, 2, 3 and
			// finally 4 itself. If none match, the mode stays the same.
			for (int i = 1; i <= 5; i++) {//换模式
				boolean b = isExistCmd("b"+getModelChar(model+i>5?model+i-5:model+i));
				if (b) {
					model = model+i>5?model+i-5:model+i;
					break;
				}
			}
		}
		
		// For a mode change (type 1), i starts at 0, so the current wind level is kept when its
		// code exists. A wind press (type 2) starts at 1, so it always looks for a different level
		// first and only returns to the current one when i reaches 4.
		if (type == 1 || type == 2) {//换风速
			int begin = 0;
			int end = 4;
			if (type == 2) {
				begin = 1;
				end = 5;
			}
			for (int i = begin; i < end; i++) {
				// The level wraps past 4 back to 1. For example, windLevel 3 with i=2 gives 5-4=1.
				boolean b = isExistCmd("b"+getModelChar(model)+getWindChar(windLevel+i>4?windLevel+i-4:windLevel+i));
				if (b) {
					windLevel = windLevel+i>4?windLevel+i-4:windLevel+i;
					break;
				}
			}
		}
		
		// Every type then settles the temperature, so after a mode or wind change the temperature
		// moves to one that has a code for the new mode and wind.
		if (type == 1 || type == 2|| type == 3) {//换温度
			int begin = 0;
			int end = 14;
			if (type == 3) {
				begin = 1;
				end = 15;
			}
			if (action == 2) {
				for (int i = begin; i < end; i++) {
					// Going down wraps from 17 to 30. For example, temp 18 with i=2 gives 16,
					// which becomes 31-(17-16)=30. Fourteen steps cover all of 17-30.
					boolean b = isExistCmd("b"+getModelChar(model)+getWindChar(windLevel)+getTempChar((temp-i<17)?(31-(17-(temp-i))):temp-i));
					if (b) {
						temp = (temp-i<17)?(31-(17-(temp-i))):temp-i;
						break;
					}
				}
			}else {
				for (int i = begin; i < end; i++) {
					// Going up wraps from 30 to 17. For example, temp 29 with i=3 gives 32, which
					// becomes 32-30+16=18.
					boolean b = isExistCmd("b"+getModelChar(model)+getWindChar(windLevel)+getTempChar((temp+i>30)?(temp+i-30+16):temp+i));
					if (b) {
						temp = (temp+i>30)?(temp+i-30+16):temp+i;
						break;
					}
				}
			}
			
		}
	}
	
	/**
	 * A prefix match, so a partial code such as "bb" asks whether any full code exists for cold
	 * mode. An empty table always returns false.
	 */
	public boolean isExistCmd(String cmd){
		boolean b = false;
		for (String string : cmdList) {
			if (string.startsWith(cmd)) {
				b = true;
				break;
			}
		}
		return b;
	}
	
	/**
	 * Same letter rule as getSendString: mode 5 maps to 'a' and modes 1-4 map to 'b'-'e'.
	 */
	public String getModelChar(int i){
		return (char)((i==5?0:(i))+'a')+"";
	}
	
	/**
	 * Wind 4 maps to 'a' and wind 1-3 map to 'b'-'d', matching getSendString.
	 */
	public String getWindChar(int i){
		return (char)((i==4?0:(i))+'a')+"";
	}
	
	/**
	 * Temperature 17 maps to 'a' and 30 maps to 'n'. setStatus only passes values already wrapped
	 * into that range.
	 */
	public String getTempChar(int i){
		return (char)(i-17+'a')+"";
	}
}
