/*
 * Shows and controls one powerline adapter (identified by the "mac" intent extra): its Wi-Fi
 * on/off state, the MACs attached to it, its network name and key, its version info, and a
 * wireless-configuration run. Each request is a %-separated "wan_phone" command handed to a
 * Smart2Thread together with handler and minaHandler. Replies come back through receiveMsg,
 * doReceive or XmppConnectionEvent, and doBack sorts them by suffix into handler codes 1 to 4.
 * ConfigEvent posts code 54. handleMessage then updates the UI, but only between onStart and
 * onStop. Configuration sets two static flags that every end path resets.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.SceneDataAdapter;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.DialogUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.MiniConfigUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.WifiAdmin;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.component.SwitchButton.OnChangedListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.ConfigEvent;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.fragment.WirelessConfigureNewFragment;
import com.brilavel.smartknorns.service.BaseUdpBroadcastService;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.mina.core.session.IoSession;

/**
 * Implementing Callback lets handleMessage serve the Handler built with this, and MinaListener
 * delivers mina replies to receiveMsg.
 */
public class PlcMainActivity extends RootActivity implements Callback,
		MinaListener, MinaResponseTimeOutListener, OnClickListener {

	/**
	 * True only between onStart and onStop; handleMessage ignores replies while it is false.
	 */
	private boolean isActivityOpen;

	private ListView plc_device_list;
	private SwitchButton plc_wifi_en;
	private Button plc_config_btn;
	/**
	 * mac comes from the launching intent and devicePwd is looked up for it; both are set in
	 * onCreate before any command is built.
	 */
	private String mac, devicePwd;
	/**
	 * Reloaded from DeviceDao in initData and onResume; the menu listeners and case 4 read its
	 * name and password.
	 */
	private DeviceModel model;
	private MinaHandler minaHandler;

	/**
	 * Each new progress dialog replaces this reference, so a later dismiss only reaches the most
	 * recent one.
	 */
	private SuperProgressDialog myDialog;

	private Handler handler;

	private ImageView scene_control_menu;
	private PopupWindow pop;
	/**
	 * Rows for the attached-device list; case 2 clears and refills it on each reply.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private SceneDataAdapter sceneDataAdapter;

	private TextView scene_control_menu_edit;
	private TextView scene_control_menu_info;

	private TextView hongmi_header_title;

	/**
	 * Last Wi-Fi state from a case 1 reply ("open" or another value); null until the first reply,
	 * which blocks the toggle.
	 */
	private String plcState;

	private RelativeLayout plc_set;

	/**
	 * Filled by case 3 (index 0 is the key, index 1 the SSID) and passed on by the plc_set and
	 * config-button clicks.
	 */
	private String plc_pwd, plc_ssid;

	/**
	 * Failure popup shared by case 54, doReceive and the config timeout, so only one is shown at a
	 * time.
	 */
	private PopupWindow dialogPop;

	/**
	 * Wires the common header and the main views; initPop must also run before a header tap,
	 * because the right button reads pop.
	 */
	private void initView() {
		initCommonHeader();
		commonheaderrightbtn
				.setBackgroundResource(R.drawable.update_title);
		commonheaderrightbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {

					pop.dismiss();

				} else {

					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					// The cast binds to getDimension before the division, so this is the display
					// width minus half the submenu width, e.g. 1080 - 300 / 2 = 930 px as the x
					// offset.
					int screenWidth = dm.widthPixels
							- (int) getResources().getDimension(
									R.dimen.scene_control_submenu_width) / 2;

					pop.showAsDropDown(scene_control_menu, screenWidth,
							(int) getResources().getDimension(
									R.dimen.scene_control_submenu_y));

				}
			}
		});
		
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回键点击事件
				finish();
			}
		});
	

		plc_device_list = (ListView) findViewById(R.id.plc_device_list);
		scene_control_menu = (ImageView) findViewById(R.id.scene_control_menu);
		plc_wifi_en = (SwitchButton) findViewById(R.id.plc_wifi_en);
		plc_config_btn = (Button) findViewById(R.id.plc_config_btn);
		plc_config_btn.setOnClickListener(this);

		plc_set = (RelativeLayout) findViewById(R.id.plc_set);
		plc_set.setOnClickListener(this);

	}

	/**
	 * Asks the adapter for its attached devices; a reply ending in "dack" fills the list in case
	 * 2.
	 */
	private void getDeivcesData() {
		String userJID = mac + "@smartplug.example";
		String phoneMac = NetUtil.getMacAddress(this);
		// Normalises the phone MAC, e.g. "AA:BB:CC:00:11:22" becomes "aa-bb-cc-00-11-22".
		phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
		// Fields are prefix, phone MAC, device password, action and target, e.g.
		// wan_phone%aa-bb-cc-00-11-22%pw%all%device.
		String cmd = "wan_phone%" + phoneMac + "%" + devicePwd + "%all%device";
		Smart2Thread s2t = new Smart2Thread(cmd, userJID, PlcMainActivity.this,
				phoneMac, handler, model, "", minaHandler);
		s2t.start();
	}

	/**
	 * Opens an 8 s progress dialog and queries the Wi-Fi state; the reply that ends the dialog
	 * arrives as case 1.
	 */
	private void initData() {

		myDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources()
				.getString(R.string.title_alert), "loading...", 8000,
				new SuperProgressDialog.OnTimeOutListener() {

					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						Toast.makeText(PlcMainActivity.this,
								getResources().getString(R.string.timeout),
								Toast.LENGTH_LONG).show();
					}
				});

		// Must be loaded here, since the menus and handleMessage dereference model.
		model = DeviceDao.getDeviceByMac(this, mac);
		String userJID = mac + "@smartplug.example";
		String phoneMac = NetUtil.getMacAddress(this);
		phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
		String cmd = "wan_phone%" + phoneMac + "%" + devicePwd
				+ "%check%wifi";
		Smart2Thread s2t = new Smart2Thread(cmd, userJID, PlcMainActivity.this,
				phoneMac, handler, model, "", minaHandler);
		s2t.start();
	}

	/**
	 * Builds the header dropdown from the scene_control_menu layout, turning its items into
	 * rename, device info and usage-guide entries.
	 */
	private void initPop() {
		View view = getLayoutInflater().inflate(R.layout.scene_control_menu,
				null);
		// The restart entry's divider is hidden because this menu offers no restart item.
		view.findViewById(R.id.restart_line).setVisibility(View.GONE);
		scene_control_menu_edit = (TextView) view
				.findViewById(R.id.scene_control_menu_edit);
		scene_control_menu_edit.setText("修改名字");
		scene_control_menu_edit.setClickable(true);
		scene_control_menu_edit.setFocusable(true);

		scene_control_menu_info = (TextView) view
				.findViewById(R.id.scene_control_menu_update);
		scene_control_menu_info.setText("设备信息");
		scene_control_menu_info.setClickable(true);
		scene_control_menu_info.setFocusable(true);

		TextView device_share = (TextView) view.findViewById(R.id.device_share);
		device_share.setVisibility(View.VISIBLE);
		device_share.setText("使用说明");
		device_share.setClickable(true);
		device_share.setFocusable(true);

		Drawable br_icon = getResources().getDrawable(
				R.drawable.delay_update_ico);
		// setCompoundDrawables draws nothing without bounds, so each icon gets its intrinsic
		// minimum size first.
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
				br_icon.getMinimumHeight());
		scene_control_menu_edit.setCompoundDrawables(br_icon, null, null, null);

		br_icon = getResources().getDrawable(R.drawable.ddinfo_ico);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
				br_icon.getMinimumHeight());
		scene_control_menu_info.setCompoundDrawables(br_icon, null, null, null);

		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// 需要设置一下此参数，点击外边可消失
		pop.setBackgroundDrawable(new BitmapDrawable());
		// 设置点击窗口外边窗口消失
		pop.setOutsideTouchable(true);
		// 设置此参数获得焦点，否则无法点击
		pop.setFocusable(true);

		scene_control_menu_edit.setOnClickListener(scene_control_menu_editClick);
		scene_control_menu_info.setOnClickListener(scene_control_menu_infoClick);
		device_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop != null) {
					pop.dismiss();
				}

				DataUtil.openWeb(PlcMainActivity.this, "http://www.vendor.example/article-app.html");
				
			}
		});
	}

	/**
	 * Opens UpdateTitleActivity with the current name, the MAC as title and type "plc"; onResume
	 * shows the stored name afterwards.
	 */
	private OnClickListener scene_control_menu_editClick = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (pop != null) {
				pop.dismiss();
			}
			Bundle bd = new Bundle();
			bd.putString("name", model.getName());
			bd.putString("title", mac);
			bd.putString("type", "plc");
			Intent it = new Intent();
			it.putExtras(bd);
			it.setClass(PlcMainActivity.this, UpdateTitleActivity.class);
			PlcMainActivity.this.startActivity(it);
		}
	};

	/**
	 * Sends a check%version query with a 12 s progress dialog; the reply is handled in case 4,
	 * which opens DeviceDetailInfoActivity.
	 */
	private OnClickListener scene_control_menu_infoClick = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (pop != null) {
				pop.dismiss();
			}

			myDialog = ShowDialogUtil.showSuperProgressDiaglog(
					PlcMainActivity.this,
					getResources().getString(R.string.title_alert),
					"loading...", 12000,
					new SuperProgressDialog.OnTimeOutListener() {

						@Override
						public void onTimeOut(SuperProgressDialog dialog) {
							Toast.makeText(
									PlcMainActivity.this,
									getResources()
											.getString(R.string.timeout),
									Toast.LENGTH_LONG).show();
						}
					});

			String phoneMac = NetUtil.getMacAddress(PlcMainActivity.this);

			// This local lookup serves only this request and leaves the field model unchanged.
			DeviceModel model = DeviceDao.getDeviceByMac(
					PlcMainActivity.this, mac);

			String userJID = mac + "@smartplug.example";
			phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
			String cmd = "wan_phone%" + phoneMac + "%" + devicePwd
					+ "%check%version";
			Smart2Thread s2t = new Smart2Thread(cmd, userJID,
					PlcMainActivity.this, phoneMac, handler, model, "",
					minaHandler);
			s2t.start();

		}
	};

	// /////////配置成功后调用
	public void ConfigEvent(ConfigEvent event) {
		// EventBus calls this by name, as registered in onCreate; a non-null msg is posted as code
		// 54 so handleMessage handles it on the main thread.
		LogUtil.logMsg(this, "----配置over---" + event.msg);

		if (event.msg != null) {

			Message msg = Message.obtain();
			msg.what = 54;
			msg.obj = "" + event.msg;
			handler.sendMessage(msg);

		}
	}

	/**
	 * The order matters: handler and minaHandler and then mac and devicePwd must exist before
	 * initData and getDeivcesData start threads that use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created on the main thread, so every reply posted to it runs handleMessage on the UI
		// thread.
		handler = new Handler(this);
		minaHandler = new MinaHandler(this, this);

		setContentView(R.layout.plc_main);
		mac = this.getIntent().getStringExtra("mac");
		devicePwd = DataUtil.getDevicePWD(this, mac);
		initView();
		initPop();
		initData();
		getDeivcesData();

		// eventbus 注册配置成功回调
		EventBus.getDefault().register(this, "ConfigEvent", ConfigEvent.class);// 配置成功后调用

		// Each switch change sends the opposite of the last reported state, not the switch's new
		// position.
		plc_wifi_en.setOnChangedListener(new OnChangedListener() {

			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {

				// Before a case 1 reply arrives there is no known state to invert, so only a wait
				// toast is shown.
				if (plcState != null && !"".equals(plcState)) {
					String state;
					String infoTxt;
					// For example, plcState "open" sends "%close%wifi"; any other value sends
					// "%open%wifi".
					if ("open".equals(plcState)) {
						state = "close";
						infoTxt = "正在关闭WiFi,请等待大约10秒";
					} else {
						state = "open";
						infoTxt = "正在打开WiFi,请等待大约10秒";
					}
					myDialog = ShowDialogUtil.showSuperProgressDiaglog(
							PlcMainActivity.this,
							getResources().getString(R.string.title_alert),
							infoTxt, 12000,
							new SuperProgressDialog.OnTimeOutListener() {

								@Override
								public void onTimeOut(SuperProgressDialog dialog) {
									Toast.makeText(
											PlcMainActivity.this,
											getResources().getString(
													R.string.timeout),
											Toast.LENGTH_LONG).show();
									// On timeout the switch is set back to the last reported
									// state, undoing the user's flip.
									plc_wifi_en.setChecked("open".equals(plcState));
								}
							});

					DeviceModel model = DeviceDao.getDeviceByMac(
							PlcMainActivity.this, mac);

					String userJID = mac + "@smartplug.example";
					String phoneMac = NetUtil
							.getMacAddress(PlcMainActivity.this);
					phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
					String cmd = "wan_phone%" + phoneMac + "%" + devicePwd
							+ "%" + state + "%wifi";
					Smart2Thread s2t = new Smart2Thread(cmd, userJID,
							PlcMainActivity.this, phoneMac, handler, model, "",
							minaHandler);
					s2t.start();
				}else{
					Toast.makeText(
							PlcMainActivity.this,
							"状态获取中，请稍后...",
							Toast.LENGTH_LONG).show();
				}

			}
		});
	}

	/**
	 * Sets the alternate header's title from model, so model must already be loaded; the back and
	 * right buttons behave like those in initView.
	 */
	@Override
	public void initHongMiHeader() {

		hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(model.getName());
		hongmi_header_title.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		// Returning true on any touch event finishes on the first touch-down, not on release.
		hongmi_header_back.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});

		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setVisibility(View.VISIBLE);
		hongmi_header_rightbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {

					pop.dismiss();

				} else {

					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					int screenWidth = dm.widthPixels
							- (int) getResources().getDimension(
									R.dimen.scene_control_submenu_width) / 2;

					pop.showAsDropDown(scene_control_menu, screenWidth,
							(int) getResources().getDimension(
									R.dimen.scene_control_submenu_y));

				}
			}
		});

	}

	/**
	 * Runs on the main thread for codes posted by doBack (1 to 4), ConfigEvent (54) and the other
	 * holders of handler. Replies are split on '%', and field 3 carries the payload.
	 */
	@Override
	public boolean handleMessage(Message message) {

		String backMsg = "" + message.obj;
		LogUtil.logMsg(this, "======PlcStateBack====" + backMsg);
		// The message is still logged, but UI work is skipped while the screen is stopped.
		if (!isActivityOpen) {
			return false;
		}
		switch (message.what) {
		case 1: {

			if (myDialog != null) {
				myDialog.dismiss();
			}

			// For example, a reply whose field 3 is "open" sets plcState to "open" and checks the
			// switch.
			String[] alls = backMsg.split("%");

			plcState = alls[3];
			plc_wifi_en.setChecked("open".equals(plcState));

			break;
		}
		case 2: {

			// Clearing first keeps repeated "dack" replies from piling up rows.
			if (list != null) {
				list.clear();
			}

			String[] alls = backMsg.split("%");
			// Field 3 lists MACs separated by '#'; "none" entries are skipped, so "none" alone
			// leaves the list empty.
			String[] macs = alls[3].split("#");

			for (int i = 0; i < macs.length; i++) {
				if (macs[i].equals("none")) {
					continue;
				}
				HashMap<String, Object> data = new HashMap<String, Object>();

				// After colons become hyphens and letters are lowercased, MACs with this prefix
				// get the plug title and icon; all others show "Unknow" with the PC icon.
				if (macs[i].replace(":", "-").toLowerCase()
						.startsWith("28-d9-8a-")) {
					data.put("title", "小K");
					data.put("img", R.drawable.plc_plug_icon_plt);
				}else{
					data.put("title", "Unknow");
					data.put("img", R.drawable.plc_pc_icon_plt);
				}

				data.put("dostatus", "");
				data.put("detail", macs[i]);
				list.add(data);

				sceneDataAdapter = new SceneDataAdapter(this, list);
				plc_device_list.setAdapter(sceneDataAdapter);

			}

			break;
		}
		case 3: {

			if (myDialog != null) {
				myDialog.dismiss();
			}

			String[] alls = backMsg.split("%");
			// For example, field 3 "abc#Net1" gives plc_pwd "abc" and plc_ssid "Net1"; an SSID
			// must be present here before the config button works.
			String[] netInfo = alls[3].split("#");
			plc_ssid = netInfo[1];
			plc_pwd = netInfo[0];

			break;
		}

		case 4: {

			if (myDialog != null) {
				myDialog.dismiss();
			}

			// Field 3 is "soft#hard", so index 0 goes to softV and index 1 to hardV.
			String[] alls = backMsg.split("%");

			Bundle bundle = new Bundle();
			bundle.putString("hardV", alls[3].split("#")[1]);
			bundle.putString("softV", alls[3].split("#")[0]);
			bundle.putString("mac", mac);
			bundle.putString("pwd", model.getPassword());
			bundle.putString("ddinfo_name", model.getName());

			Intent intent = new Intent();
			intent.setClass(PlcMainActivity.this, DeviceDetailInfoActivity.class);
			intent.putExtras(bundle);
			if (isActivityOpen)
				startActivity(intent);
			break;
		}
		// 未发现设备
		case 5: {

			if (myDialog != null) {
				myDialog.dismiss();
			}

			Toast.makeText(this, "暂未发现设备信息", Toast.LENGTH_LONG).show();
			break;
		}

		// 配置回调
		case 54: {
			if (myDialog != null) {
				myDialog.dismiss();
			}

			// Ends a configuration run: the flags go back to their idle values (true and 5000) on
			// success and on failure alike.
			WirelessConfigureNewFragment.isConfigFinish = true;
			BaseUdpBroadcastService.configSleepTime = 5000;
			// A message such as "X_finish" yields device MAC "X"; any message without "_finish"
			// counts as a failure.
			if (backMsg.contains("_finish")) {
				String deviceMac = backMsg.split("_finish")[0];
				LogUtil.logMsg(this, "配置完毕" + deviceMac);

				ShortcutDao.addShortcutByDeviceMac(PlcMainActivity.this,
						deviceMac);
				Toast.makeText(PlcMainActivity.this, "配置成功",
						Toast.LENGTH_SHORT).show();
				Bundle bundle = new Bundle();
				bundle.putString("title", deviceMac);
				bundle.putString("type", "deviceInfo");
				bundle.putString("updatetitle", "配置成功，请修改名称");

				Intent it = new Intent();
				it.setClass(PlcMainActivity.this, UpdateTitleActivity.class);
				it.putExtras(bundle);
				startActivity(it);

				finish();

			} else {
				String[] strs = new String[] { "好的" };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						PlcMainActivity.this, R.layout.dialog_list_item,
						R.id.name, strs);
				OnItemClickListener listener = new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						if (dialogPop != null) {
							dialogPop.dismiss();
						}
					}
				};
				// A new failure popup is made only while none is showing.
				if (dialogPop == null || !dialogPop.isShowing()) {
					dialogPop = DialogUtil.initPop(PlcMainActivity.this, "配置失败",
							"请重置后尝试重新配置。", listener, adapter);
					dialogPop.showAtLocation(scene_control_menu, Gravity.CENTER,
							0, 0);
				}

			}

			break;

		}

		}

		// Returning false lets the Handler's own handleMessage run too, which does nothing for a
		// plain Handler.
		return false;
	}

	// 收到前台发过来的消息
	@Override
	public void doReceive(Intent intent) {

		// An intent carrying isFinishedConfig reports a configuration result exactly as code 54
		// does; any other intent is passed to doBack through its msgBody.
		if (intent != null && intent.getStringExtra("isFinishedConfig") != null) {
			// 配置回调
			if (myDialog != null) {
				myDialog.dismiss();
			}

			WirelessConfigureNewFragment.isConfigFinish = true;
			BaseUdpBroadcastService.configSleepTime = 5000;

			// Only the exact string "true" counts as success; the MAC then comes from the "mac"
			// extra.
			if (intent.getStringExtra("isFinishedConfig").equals("true")) {
				String deviceMac = intent.getStringExtra("mac");
				LogUtil.logMsg(this, "配置完毕" + deviceMac);
				ShortcutDao.addShortcutByDeviceMac(PlcMainActivity.this, deviceMac);

				Toast.makeText(PlcMainActivity.this, "配置成功", Toast.LENGTH_SHORT)
						.show();
				Bundle bundle = new Bundle();
				bundle.putString("title", deviceMac);
				bundle.putString("type", "deviceInfo");
				bundle.putString("updatetitle", "配置成功，请修改名称");
				Intent it = new Intent();
				it.setClass(PlcMainActivity.this, UpdateTitleActivity.class);
				it.putExtras(bundle);
				startActivity(it);

				finish();

			} else {
				String[] strs = new String[] { "好的" };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						PlcMainActivity.this, R.layout.dialog_list_item,
						R.id.name, strs);
				OnItemClickListener listener = new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						if (dialogPop != null) {
							dialogPop.dismiss();
						}
					}
				};
				if (dialogPop == null || !dialogPop.isShowing()) {
					dialogPop = DialogUtil.initPop(PlcMainActivity.this, "配置失败",
							"请重置后尝试重新配置。", listener, adapter);
					dialogPop.showAtLocation(scene_control_menu, Gravity.CENTER,
							0, 0);
				}

			}

		} else {

			// A missing msgBody gives null here, and doBack then calls endsWith on it.
			String bsgMsg = intent.getStringExtra("msgBody");
			doBack(bsgMsg);

		}

	}

	// XMPP 连接事件带来的消息
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {

		// The event body goes to the same suffix routing as mina and broadcast replies.
		String body = event.msg;
		doBack(body);
	}

	// 来自手机mina的消息
	@Override
	public void receiveMsg(Object message) {
		// Concatenating with "" turns a null message into the string "null", which matches no
		// suffix and is dropped.
		String bsgMsg = "" + message;

		doBack(bsgMsg);

	}

	/**
	 * Sorts a raw reply by its ending and posts it to handler, so the UI work runs on the main
	 * thread in handleMessage. Replies with any other ending are ignored.
	 */
	private void doBack(String backMsg) {

		// The checks run in order, and a reply such as "...%wack" becomes code 1.
		if (backMsg.endsWith("wack")) {

			Message msg = Message.obtain();
			msg.obj = backMsg;
			msg.what = 1;
			handler.sendMessage(msg);
		} else if (backMsg.endsWith("dack")) {

			Message msg = Message.obtain();
			msg.obj = backMsg;
			msg.what = 2;
			handler.sendMessage(msg);

		} else if (backMsg.endsWith("skack")) {

			Message msg = Message.obtain();
			msg.obj = backMsg;
			msg.what = 3;
			handler.sendMessage(msg);

		} else if (backMsg.endsWith("vack") || backMsg.endsWith("version_ack")) {

			Message msg = Message.obtain();
			msg.obj = backMsg;
			msg.what = 4;
			handler.sendMessage(msg);

		}
	}

	/**
	 * Nothing is done on a session timeout; each progress dialog's own timeout reports the failure
	 * instead.
	 */
	@Override
	public void doWhenTimeOut(IoSession session) {
	}

	/**
	 * Handles the two buttons that were registered with this in initView.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		// Passes the SSID and key from the last case 3 reply, which may still be null, to
		// PlcSsidPwdActivity.
		case R.id.plc_set:
			
			Bundle bd = new Bundle();
			bd.putString("plc_ssid", plc_ssid);
			bd.putString("plc_pwd", plc_pwd);
			bd.putString("plc_mac", mac);
			bd.putString("plc_device_pwd", devicePwd);
			Intent it = new Intent();
			it.setClass(PlcMainActivity.this, PlcSsidPwdActivity.class);
			it.putExtras(bd);
			startActivity(it);
			
			break;
		case R.id.plc_config_btn:
			// Configuration starts only after case 3 has supplied the adapter's SSID and the phone
			// is joined to that network.
			if(plc_ssid!=null&&!"".equals(plc_ssid)){
			
				WifiAdmin wifiAdmin = new WifiAdmin(PlcMainActivity.this);
				String ssid = wifiAdmin.getSSID();
				// The SSID is compared exactly, so any difference in form between WifiAdmin's
				// value and the reply's value blocks configuration.
				if(!ssid.equals(plc_ssid)){
					Toast.makeText(PlcMainActivity.this, "请切换到电力猫的wifi", Toast.LENGTH_LONG).show();
					return;
				}
				
				myDialog = ShowDialogUtil.showSuperProgressDiaglog(
						PlcMainActivity.this,
						getResources().getString(R.string.title_alert),
						"配置中...", 30000,
						new SuperProgressDialog.OnTimeOutListener() {

							@Override
							public void onTimeOut(SuperProgressDialog dialog) {
								// A timeout ends the run with the same flag reset and failure
								// popup as a failed result.
								WirelessConfigureNewFragment.isConfigFinish = true;
								BaseUdpBroadcastService.configSleepTime = 5000;
								String[] strs = new String[] { "好的" };
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										PlcMainActivity.this, R.layout.dialog_list_item,
										R.id.name, strs);
								OnItemClickListener listener = new OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> arg0,
											View arg1, int arg2, long arg3) {
										if (dialogPop != null) {
											dialogPop.dismiss();
										}
									}
								};
								if (dialogPop == null || !dialogPop.isShowing()) {
									dialogPop = DialogUtil.initPop(PlcMainActivity.this,
											"配置失败", "请重置后尝试重新配置。", listener, adapter);
									dialogPop.showAtLocation(scene_control_menu,
											Gravity.CENTER, 0, 0);
								}
							}
						});
				
				
				// A startScan broadcast goes out on the udpbroadcast action before the flags are
				// switched to configuration mode.
				Intent intent = new Intent();
				intent.putExtra("msgBody", "startScan");
				intent.setAction("norvoro.udpbroadcast");
				sendBroadcast(intent);
				
				// isConfigFinish false and a 1000 ms interval mark a run in progress; every end
				// path puts back true and 5000, and tempMac is cleared so that no earlier MAC
				// carries over.
				WirelessConfigureNewFragment.isConfigFinish = false;
				BaseUdpBroadcastService.configSleepTime = 1000;// 设置配置无线返回间隔
				BaseUdpBroadcastService.tempMac = "";
				// An empty key is sent as "none"; results come back through handler or ConfigEvent
				// as code 54, or through doReceive.
				new MiniConfigUtil(PlcMainActivity.this,handler,"".equals(plc_pwd)?"none":plc_pwd);
			}else {
				Toast.makeText(PlcMainActivity.this, "获取ssid中，请稍后...", Toast.LENGTH_LONG).show();
			}
			break;
		}

	}

	/**
	 * Resets the shared configuration flags so a run left open here does not keep the service in
	 * configuration mode.
	 */
	@Override
	protected void onDestroy() {

		WirelessConfigureNewFragment.isConfigFinish = true;
		BaseUdpBroadcastService.configSleepTime = 5000;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so the analytics agent can track this screen's
		// sessions.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the stored device each time the screen returns, so the title shows the current
		// stored name in whichever header is in use.
		model = DeviceDao.getDeviceByMac(this, mac);

		if (hongmi_header_title != null) {
			hongmi_header_title.setText("" + model.getName());
		} else {
			commonheadertitle.setText("" + model.getName());
		}

		// A check%sk query goes out on every resume; until a reply routed to case 3 arrives,
		// plc_ssid stays null and the config button only shows a wait toast.
		model = DeviceDao.getDeviceByMac(this, mac);
		String userJID = mac + "@smartplug.example";
		String phoneMac = NetUtil.getMacAddress(this);
		phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
		String cmd = "wan_phone%" + phoneMac + "%" + devicePwd + "%check%sk";
		Smart2Thread s2t = new Smart2Thread(cmd, userJID,
				PlcMainActivity.this, phoneMac, handler, model, "",
				minaHandler);
		s2t.start();

		// Any exception from the analytics call is printed and swallowed, so resume goes on.
		try {
			MobclickAgent.onResume(PlcMainActivity.this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onStart() {

		super.onStart();
		// Opens the gate in handleMessage; onStop closes it again, so replies that arrive while
		// the screen is hidden are dropped.
		isActivityOpen = true;

	}

	@Override
	protected void onStop() {
		super.onStop();
		isActivityOpen = false;
	}

}
