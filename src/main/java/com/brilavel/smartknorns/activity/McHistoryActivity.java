/*
 * Shows the event history of a door/window sensor record and manages its push-notification switch
 * and push timer. onCreate finds the record from the "controlId" extra, sets up the list, popup
 * menu and switch, and sends the first history query; onResume asks again for push state and timer
 * each time the screen returns. Replies arrive through receiveMsg, which splits '%'-separated
 * messages and passes list rows and timer values to the handler, which applies them to the views.
 * The flags isOK and isGetPushTimeOK block the switch and the timer screen until their replies
 * arrive, and the progress dialog closes only when both are set.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.McListViewAdapter;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.AutoListView;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.mina.core.session.IoSession;

public class McHistoryActivity extends Activity implements View.OnClickListener, AutoListView.OnRefreshListener, AutoListView.OnLoadListener, MinaListener, MinaResponseTimeOutListener{
	TextView back;
	private AutoListView lstv;
	private MinaHandler minaHandler;
	/**
	 * Rows shown by the adapter; its size is the offset sent when loading more, so it must hold
	 * only rows received from the device.
	 */
	private List<String> list = new ArrayList<String>();
	private McListViewAdapter adapter;
	private RemoteControlModel remoteControlModel;
	private DeviceModel deviceModel;
	private SwitchButton body_push_en;
	private RelativeLayout body_timer_layout;
	private TextView body_timer;
	/**
	 * Open and close times from the timer reply; an open time that is null or "all" is shown as
	 * all day.
	 */
	private String  openTime;
	private String  closeTime;
	/**
	 * Repeat value from the timer reply, passed unchanged to the timer setup screen.
	 */
	private String  repeat;
	private ImageButton scene_control_menu;
	private TextView scene_control_menu_edit;
	private TextView scene_control_menu_info;
	private TextView scene_control_menu_advance;
	private ImageView currentImageView;
	private TextView currentTextView;
	
	/**
	 * Dropdown menu built near the end of onCreate; the more button and the options menu both
	 * toggle it.
	 */
	PopupWindow pop;
	
	/**
	 * Last push state read from a push_ack reply; only "open" counts as on, so while it is still
	 * null the switch requests "open".
	 */
	private String pushState;
	/**
	 * 读取设备的相关信息是否设置完毕标志
	 */
	private boolean isOK = false; 
	/**
	 * 获取定时时间标志
	 */
	private boolean isGetPushTimeOK = false;
	private SuperProgressDialog myDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mc_listview);
		minaHandler = new MinaHandler(this, this);
		back = (TextView)findViewById(R.id.back);
		Button backButton = (Button) findViewById(R.id.backButton);
		Button moreButton = (Button) findViewById(R.id.moreButton);
		// 返回按钮点击
		backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							finish();						
					}
		});
		
		moreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pop.isShowing()){ 
					pop.dismiss(); 
				} else { 
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int screenWidth = dm.widthPixels;
					
					// Division binds first, so the offset is the screen width minus half the
					// submenu width; for example, a 1080 px screen and a 300 px submenu give 930.
					int xoffSet = screenWidth - (int)getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;
					pop.showAsDropDown(scene_control_menu, xoffSet, (int)getResources().getDimension(R.dimen.scene_control_submenu_y));
				}
				
			}
		});
		
		
		body_timer = (TextView) findViewById(R.id.body_timer);
		body_push_en = (SwitchButton) findViewById(R.id.body_push_en);
		body_timer_layout = (RelativeLayout) findViewById(R.id.body_timer_layout);
		
		
		body_timer_layout.setOnClickListener(this);
		
		currentImageView = (ImageView) findViewById(R.id.currentStatusImage);
		currentTextView = (TextView) findViewById(R.id.currentStatusText);
		
		
		// parseInt throws if the extra is missing or not a number; the device is then found by the
		// record's MAC, and deviceModel supplies the password that every command carries.
		int controlId = Integer.parseInt(this.getIntent().getStringExtra("controlId"));
		remoteControlModel = RemoteControlDao.getControlById(McHistoryActivity.this, controlId);
		deviceModel = DeviceDao.getDeviceByMac(this, remoteControlModel.getMac());
		
		lstv = (AutoListView) findViewById(R.id.lstv);
		adapter = new McListViewAdapter(McHistoryActivity.this, list);
		lstv.setAdapter(adapter);
		lstv.setOnRefreshListener(this);
		lstv.setOnLoadListener(this);
		// Requests the first page of history; its mc_ack reply is appended to list through the
		// handler.
		initData();
		
		scene_control_menu = (ImageButton) findViewById(R.id.scene_control_menu);
		View view = getLayoutInflater().inflate(R.layout.mc_menu, null);
		//编辑名称
		scene_control_menu_edit = (TextView) view.findViewById(R.id.scene_control_menu_edit);
		scene_control_menu_edit.setText(getResources().getString(R.string.ddinfo_menu_update));
		scene_control_menu_edit.setClickable(true);
		scene_control_menu_edit.setFocusable(true);
		
		//更换图标
		scene_control_menu_info = (TextView) view.findViewById(R.id.scene_control_menu_update);
		scene_control_menu_info.setText("摆放位置");
		scene_control_menu_info.setClickable(true);
		scene_control_menu_info.setFocusable(true);
				
		//高级设置
		scene_control_menu_advance = (TextView) view.findViewById(R.id.scene_control_menu_advance);
		scene_control_menu_advance.setClickable(true);
		scene_control_menu_advance.setFocusable(true);
		
		pop =  new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true); 
        // A background drawable is set so that, with outside touch enabled, touching outside the
        // popup dismisses it.
        pop.setBackgroundDrawable(new BitmapDrawable());  
        pop.setOutsideTouchable(true);  
        pop.setFocusable(true);
		
		scene_control_menu_edit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) { 
					pop.dismiss(); 
				} 
				Bundle bundle = new Bundle();
				// The title screen gets the id plus the current name as both title and field
				// value; onResume reloads the record, so a new name shows on return.
				bundle.putInt("id",remoteControlModel.getId());
				bundle.putString("title", remoteControlModel.getName());
				bundle.putString("name", remoteControlModel.getName());
				bundle.putString("type", "remoteControl");
				
				Intent intent = new Intent();
				intent.setClass(McHistoryActivity.this, UpdateTitleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		scene_control_menu_info.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) { 
					pop.dismiss(); 
				} 
				Bundle bundle = new Bundle();
				bundle.putInt("id", remoteControlModel.getId());
				Intent intent = new Intent();
				// The placement screen changes the record's model (1 door, 2 window), which the
				// handler reads again before choosing status images.
				intent.setClass(McHistoryActivity.this, McIconSelectActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		scene_control_menu_advance.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				if (pop.isShowing()) { 
					pop.dismiss(); 
				} 
				Intent intent = new Intent();
				intent.setClass(McHistoryActivity.this, McAdvanceSettingActivity.class);
				startActivity(intent);
			}
		});
		
		body_push_en.setOnChangedListener(new SwitchButton.OnChangedListener() {

			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
				// 未设置标志不允许操作
				if (!isOK) {
					Toast.makeText(McHistoryActivity.this,getResources().getString(R.string.ddinfo_get),Toast.LENGTH_LONG).show();
				} else {
					// The dialog times out after 40.5 s; receiveMsg dismisses it only once isOK
					// and isGetPushTimeOK are both true.
					myDialog = ShowDialogUtil.showSuperProgressDiaglog(McHistoryActivity.this, getResources().getString(R.string.title_alert), "loading",
							40*1000+500, new SuperProgressDialog.OnTimeOutListener() {
								@Override
								public void onTimeOut(SuperProgressDialog dilog) {								
									Toast.makeText(McHistoryActivity.this,getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
								}
							});
					String pushStateCmd;
					// Requests the opposite of the current state: "open" becomes "close", and any
					// other value, including null, becomes "open".
					if("open".equals(pushState)){
						pushStateCmd = "close";
					}else {
						pushStateCmd = "open";
					}
					// Fields are '%'-separated: source, MAC, password, target state, "mc", request
					// kind; the reply ends with push_ack and carries the state at index 3.
					String cmd = "wan_phone%" + deviceModel.getMac() + "%"+ deviceModel.getPassword() + "%"+ pushStateCmd +"%mc%push_request";
					String userJID = deviceModel.getMac() + "@updateBaiduPushStatus.kankun-smartplug.com";
					Smart2Thread stateThread = new Smart2Thread(cmd, userJID,McHistoryActivity.this, "", null, null, "updateBaiduPushStatus",
							minaHandler);
					stateThread.start();
				}			
			}

		});

	}

	private void initData(){
		// Query fields: MAC and history key joined by '#', password, then get_mc_data with offset
		// 0 after '#'. The string is encoded and sent with a "queryMc:" prefix, and a failure is
		// only printed, so the list stays empty.
		String json = "wan_phone%" + remoteControlModel.getMac() + "#" + remoteControlModel.getHistory() +"%"+deviceModel.getPassword()+"%get_mc_data#0%mc_requst";		
		try {
			MinaUtil.sendMsg(minaHandler, "queryMc:" + EncryptUtil.minaEncode(json));
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Adds one "···" item that is always shown; onOptionsItemSelected treats any item other
		// than home as a popup toggle.
		SubMenu subMenu1 = menu.addSubMenu("···").setIcon(R.drawable.device_detail_more);
	
		MenuItemCompat.setShowAsAction(subMenu1.getItem(),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//根据资源标识判断点击菜单项
	    if(item.getItemId() == android.R.id.home){
			finish();			
		} else {
			if (pop.isShowing()) { 
				pop.dismiss(); 
			} else { 
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int screenWidth = dm.widthPixels;
				int xoffSet = screenWidth - (int)getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;

				pop.showAsDropDown(scene_control_menu, xoffSet, (int)getResources().getDimension(R.dimen.scene_control_submenu_y));
			}}

		return true;
	}
	
	
	/**
	 * Sleeps 700 ms off the UI thread, then posts getData rows to the handler with what set to i:
	 * 0 replaces the list, 1 appends to it.
	 */
	private void loadData(final int i){
		//在此方法中实现加载数据的异步任务
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {Thread.sleep(700);}catch (InterruptedException e) {e.printStackTrace();}
				Message msg = handler.obtainMessage();
				msg.what = i;
				msg.obj = getData();
				handler.sendMessage(msg);
			}	
		}).start();
	}
	
	@Override
	public void onRefresh() {
		// Rows are cleared here because replies to initData are appended (what 1), not replaced;
		// the refresh header closes at once rather than when data arrives.
		list.clear();
		adapter.notifyDataSetChanged();
		lstv.onRefreshComplete();
		initData();
	}
	
	@Override
	public void onLoad() {
		// 从当前已有条数之后继续读取历史记录
		String json = "wan_phone%" + remoteControlModel.getMac() + "#" + remoteControlModel.getHistory() +"%"+deviceModel.getPassword()+"%get_mc_data#" + list.size() + "%mc_requst";
		try {
			MinaUtil.sendMsg(minaHandler, "queryMc:" + EncryptUtil.minaEncode(json));
		} catch (Exception e) {
			e.printStackTrace();
			// Ends the footer's loading state when the send fails, since no reply will come to end
			// it.
			lstv.onLoadComplete();
		}
	}
	
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// result is null for message 23, which carries no object; the checks below guard
			// against that before it is used.
			List<String> result = (List<String>) msg.obj;
			switch (msg.what) {
			//刷新
			case 0:
				lstv.onRefreshComplete();
				list.clear();// 先清除原有数据
				list.addAll(result);
				break;
			//加载更多
			case 1:
				lstv.onLoadComplete();
				if (result.size() > 0) {
					list.addAll(result);// 追加新数据
				}
				break;
			case 23:
				// An open time of "all" or none shows all day; otherwise both times are formatted
				// by TimerUtil and joined with '-'.
				if(openTime == null || openTime.equals("all")){
					body_timer.setText("全天");
				} else {
					body_timer.setText(TimerUtil.getTime(openTime) + "-" + TimerUtil.getTime(closeTime));
				}
				break;		
			default:
				break;
			}
			
			
			// Runs after every message, and the first row decides the status. The record is read
			// again so a placement changed on the icon screen applies: model 1 shows door images
			// and any other value shows window images. A row that contains "on" anywhere counts as
			// open.
			if(list.size() > 0){
				String return_msg = list.get(0);
				remoteControlModel = RemoteControlDao.getControlById(McHistoryActivity.this, remoteControlModel.getId());
				if(return_msg.contains("on")){
					if(remoteControlModel.getModel() == 1){
						currentImageView.setBackgroundResource(R.drawable.mc_door_open);
						currentTextView.setText("门开了");
					} else {
						currentImageView.setBackgroundResource(R.drawable.mc_window_open);
						currentTextView.setText("窗开了");
					}
				} else {
					if(remoteControlModel.getModel() == 1){
						currentImageView.setBackgroundResource(R.drawable.mc_door_close);
						currentTextView.setText("门关了");
					} else {
						currentImageView.setBackgroundResource(R.drawable.mc_window_close);
						currentTextView.setText("窗关了");
					}
				}
			}
			
			if(result != null && result.size() > 0){
				//设置总记录数
				lstv.setResultSize(result.size());
				adapter.notifyDataSetChanged();	
			}		
		};
	};
	
	// 模拟获取数据
	public List<String> getData() {
		// This builds 10 rows with random IDs below 10000 (pull to refresh reads the first page
		// instead).
		List<String> data = new ArrayList<String>();
		Random random = new Random();
		long id  = 0;
			for(int i=0; i< 10;i++ ){
				id = random.nextInt(10000);
				data.add("当前条目的ID：" + id);
			}		
		return data;
	}

	@Override
	public void doWhenTimeOut(IoSession session) {
		
	}

	@Override
	public void receiveMsg(Object message) {
	
			// String concatenation turns a null message into "null", which matches none of the
			// suffixes below.
			String bsgMsg = message + "";
			LogUtil.logMsg(this, "======backMsg=====" + bsgMsg);
			// 更新状态得到放回的信息后,读取推送状态
			if (bsgMsg.endsWith("push_ack")) {
				// Field 3 holds the state; "open" turns the switch on and anything else turns it
				// off.
				String[] msgArray = bsgMsg.split("%");
				pushState = msgArray[3];
				body_push_en.setChecked(pushState.equals("open"));
				// 读取完推送状态更新标志
				isOK = true;
			} else if (bsgMsg.endsWith("check_push_timer_resp")) {
				String msgArray[] = bsgMsg.split("%");
				// Field 3 holds '#'-separated values, and indices 1 to 3 are open time, close time
				// and repeat; fewer than four values throw ArrayIndexOutOfBoundsException.
				String valueArray[] = msgArray[3].split("#");
				openTime = valueArray[1];
				closeTime = valueArray[2];
				repeat = valueArray[3];
				isGetPushTimeOK = true;
				Message msg = Message.obtain();
				msg.what = 23;
				// The timer text is set in handleMessage under case 23, not here.
				handler.sendMessage(msg);
			} else if (bsgMsg.endsWith("mc_ack")) {
				// 收到返回信息
				String rs = EncryptUtil.decode(message.toString());
				// The whole message is decoded first, then field 3 is split on '#'; blank pieces
				// are dropped, so trailing separators add no rows.
				String msgBoduy = rs.split("%")[3];
				List<String> _list = new ArrayList<String>();
				List<String> list_temp = Arrays.asList(msgBoduy.split("#"));
				for (String string : list_temp) {
					if (!string.trim().equals("")) {
						_list.add(string);
					}
				}
				Message msg = new Message();
				// Sent as what 1, so every page, including the first one after a refresh, is
				// appended to list.
				msg.what = 1;
				msg.obj = _list;
				handler.sendMessage(msg);

			}
			// Closes whichever dialog myDialog holds now, the resume dialog or the switch dialog;
			// because both flags stay set after the first replies, a later push_ack also closes
			// the switch dialog.
			if (myDialog != null && isOK && isGetPushTimeOK) {
				myDialog.dismiss();
			}
			
	}

	@Override
	protected void onResume() {	
		
		// Reloads the record each time the screen returns, so a name changed in the title screen
		// is shown.
		RemoteControlModel remoteControlModel_tmp = RemoteControlDao.getControlById(this, remoteControlModel.getId());
		back.setText(remoteControlModel_tmp.getName());
		
		//hongmi适配 
		if (Build.DEVICE.startsWith("HM")) {	
			TextView header_title = (TextView) findViewById(R.id.hongmi_header_title);
			header_title.setText(remoteControlModel_tmp.getName());
		}
		
		// Both flags are reset before the two queries go out, so the switch and timer row stay
		// blocked until new replies arrive; this dialog times out after 8 s.
		isGetPushTimeOK = false;
		isOK = false;
		//等待超时的对话框
		myDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert), "loading...",
				4 * 2000, new SuperProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(SuperProgressDialog dilog) {
						Toast.makeText(McHistoryActivity.this,getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
					}
				});
		//读取推送状态
		String pushStateCmd = "wan_phone%" + deviceModel.getMac() + "%"+ deviceModel.getPassword() + "%check%mc%push_request";
		String stateJID = deviceModel.getMac() + "@getBaiduPushStatus.kankun-smartplug.com";
		Smart2Thread stateThread = new Smart2Thread(pushStateCmd, stateJID,McHistoryActivity.this, "", null, null, "getBaiduPushStatus",
				minaHandler);
		stateThread.start();
		//读取定时设置
		String pushTimerCMD = "wan_server%" + deviceModel.getMac()+ "%" +deviceModel.getPassword()+ "%door#check%check_push_timer_req";
		String pushTimerJID = deviceModel.getMac() + "@getPushTimer.kankun-smartplug.com";
		Smart2Thread pushTimerThread = new Smart2Thread(pushTimerCMD, pushTimerJID ,McHistoryActivity.this, "", null, null, "getPushTimer",
				minaHandler);
		pushTimerThread.start();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.body_timer_layout:
			if (!isGetPushTimeOK) {
				Toast.makeText(this, getResources().getString(R.string.ddinfo_get),
						Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent();
				Bundle bd = new Bundle();
				bd.putString("mac", deviceModel.getMac());
				bd.putString("pwd", deviceModel.getPassword());
				
				bd.putString("type","door");				
				// Passes the text shown on screen, either the all-day label or the formatted time
				// range, together with the raw repeat value.
				bd.putString("bodyTimer", body_timer.getText() + "");
				bd.putString("repeat", repeat);
				intent.setClass(this, SceneLinkageSetActivity.class);
				intent.putExtras(bd);
				startActivity(intent);
			}

			break;
		}
		
	}

	
}
