/*
 * Shows who shares one device, identified by the MAC in the "devicemac" extra, and lets the main
 * owner add or remove sharers. Each onResume opens a progress dialog and sends a getAuthDevList
 * request over the Mina connection. The MinaHandler listener parses the reply into adapterList and
 * sets isAuth when this user is listed first. It then posts arg1 codes to a UI Handler that
 * refreshes the list or shows a toast. A deleteDevAuth reply calls loadData again, so the list is
 * fetched anew after each removal.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.AuthDeviceListAdapter;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;

public class AuthDeviceListActivity extends SuperBaseActivity {
	private AuthDeviceListAdapter adapter;
	/**
	 * The same list object is handed to the adapter; receiveMsg clears and refills it in place,
	 * and each map holds a single "telephone" key.
	 */
	List<Map<String, Object>> adapterList = new ArrayList<Map<String, Object>>();
	FinalDb db;
	private DeviceModel deviceModel;
	private ShortCutModel shortModel;
	private ImageButton scene_control_menu;
	PopupWindow pop;
	private Handler handler;
	private MinaHandler minaHandler;
	private SuperProgressDialog progressDialog;
	/**
	 * MAC of the device being shared, taken from the launching intent and sent in every request
	 * this screen makes.
	 */
	private String mac = "";
	private String flag = "ir_module";
	String title = "";
	/**
	 * Set true only when a getAuthDevList reply lists this user first; nothing shown resets it, so
	 * once true it stays true for this instance and gates both add-authorization entry points.
	 */
	private boolean isAuth = false;

	@Override
	public void initCommonHeader(String pagetitle) {
		super.initCommonHeader(pagetitle);
		commonheaderleftbtn
				.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AuthDeviceListActivity.this.finish();
			}

		});
		commonheaderrightbtn.setBackgroundResource(0);

		commonheaderrightbtn.setText("添加授权");
		commonheaderrightbtn.setTextColor(this.getResources().getColor(
				R.color.white));
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isAuth){
					Toast.makeText(AuthDeviceListActivity.this, "没有权限授权此设备。只有主授权人才可以分享此设备。", Toast.LENGTH_SHORT).show();
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("devicemac", mac);
					Intent intent = new Intent(AuthDeviceListActivity.this,
							AddDeviceAuthActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() returns null when the intent carries no extras, so the launcher must pass a
		// bundle containing "devicemac" or this line throws.
		mac = getIntent().getExtras().getString("devicemac");

		setContentView(R.layout.auth_dev_list);
		initCommonHeader("设备分享");

		// Built on the UI thread, so its messages run there: arg1 1 refreshes the list and arg1 3
		// confirms fetched passwords.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					adapter.notifyDataSetChanged();
				}

				if (msg.arg1 == 3) {
					Toast.makeText(AuthDeviceListActivity.this, "已获取密码", Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		minaHandler = new MinaHandler(new MinaListener() {

			@Override
			public void receiveMsg(Object message) {
				// Any reply, related or not, closes the dialog opened in onResume.
				if (progressDialog != null)
					progressDialog.dismiss();
				if (message.toString().contains("getAuthDevList_resp")) {
					adapterList.clear();
					// An empty list is signalled by "none" anywhere in the reply; the list stays
					// cleared and isAuth keeps its value.
					if(message.toString().contains("none")){
						Message me = new Message();
						me.arg1 = 1;
						handler.sendMessage(me);
						return;
					}else{
					String username = LocalInfoUtil.getValueFromSP(
							AuthDeviceListActivity.this, "userinfo", "username");
					// Owners are the second %-separated field, joined by '#'. Example: field "A#B"
					// gives temp = [A, B]; if the stored username is A, both rows are added and
					// isAuth becomes true, otherwise only A is shown.
					String data = (message.toString().split("%"))[1];
					String[] temp = data.split("#");
					// the first entry is the main owner; anyone else only sees the owner
					if(temp.length > 0 && !temp[0].equals(username)){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("telephone", temp[0]);
						adapterList.add(map);
						Message me = new Message();
						me.arg1 = 1;
						handler.sendMessage(me);
						return;
					}else{
						for (String s : temp) {
							// split drops only trailing empty strings, so "A##B" still yields an
							// empty middle entry that must be skipped.
							if(s.equals("")) continue;
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("telephone", s);
							adapterList.add(map);
							isAuth = true;
						}
						System.out.println("lsit size=" + adapterList.size());
						Message me = new Message();
						me.arg1 = 1;
						handler.sendMessage(me);
					}
					}
				} else if (message.toString().contains("getDevPassword_resp")) {
					// Entries look like "mac&password"; "M1&p1#M2&p2" updates the stored passwords
					// of M1 and M2, and MACs not in the local database are skipped.
					String data = (message.toString().split("%"))[1];
					String[] temp = data.split("#");
					for (String s : temp) {
						DeviceModel dmDeviceModel = DeviceDao
								.getDeviceByMac(AuthDeviceListActivity.this,
										s.split("&")[0]);
						if(dmDeviceModel != null){
							dmDeviceModel.setPassword(s.split("&")[1]);
						DeviceDao.updateDevice(AuthDeviceListActivity.this, dmDeviceModel);
						}
					}
					Message me = new Message();
					me.arg1 = 3;
					handler.sendMessage(me);
				}

				// Kept outside the else-if chain; the reload's reply then passes through the list
				// branch above.
				if (message.toString().contains("deleteDevAuth_resp")) {

					loadData();
				}
			}
		}, new MinaResponseTimeOutListener() {

			@Override
			public void doWhenTimeOut(IoSession session) {
			}
		});

		db = FinalDb.create(this);
		ListView scenelist = (ListView) this.findViewById(R.id.authlist);
		adapter = new AuthDeviceListAdapter(this, adapterList);

		scenelist.setAdapter(adapter);
	}

	/**
	 * Asks the server to drop one sharer. For telephone T and device M this sends "deleteDevAuth:"
	 * plus minaEncode of "wan_phone%T#M%deleteDevAuth%deleteDevAuth_req". The reply then triggers
	 * loadData in receiveMsg, and send errors are only printed.
	 */
	public void deleteAuth(final String telephone) {
		final String cmd = "deleteDevAuth";
		final String cmdreq = cmd + "_req";
		String data = "wan_phone%" + telephone + "#" + this.mac
				+ "%"+cmd+"%"+cmdreq;
		try {
			MinaUtil.sendMsg(minaHandler, cmd + ":" + EncryptUtil.minaEncode(data));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends a delete for one remote-control port straight to the device over XMPP. The body is
	 * "wan_phone%<phone mac>%<device password>%operate#<port>#delete#<dname>%uart". The device
	 * must already be stored locally, because its password is read from the database.
	 */
	public void emitDelete(RemoteControlModel remoteControlModel) {
		DeviceModel deviceModel = DeviceDao.getDeviceByMac(this,
				remoteControlModel.getMac());
		// Normalises this phone's MAC, e.g. "AA:BB:CC" becomes "aa-bb-cc".
		String phonemac = NetUtil.getMacAddress(this).replaceAll(":", "-")
				.toLowerCase();
		String receiver = remoteControlModel.getMac() + "@device-host.example";
		String data = "wan_phone%" + phonemac + "%"
				+ deviceModel.getPassword() + "%operate" + "#"
				+ remoteControlModel.getPort() + "#delete" + "#"
				+ remoteControlModel.getDname() + "%uart";
		XMPPUtil.getInstance(this).sendEncodeMessage(receiver, data, this,
				new Handler(), phonemac, deviceModel, "", new MinaHandler());
	}

	@Override
	protected void onResume() {
		// The dialog opens before the request so that the reply handled in receiveMsg can dismiss
		// it; its timeout callback does nothing.
		progressDialog = ShowDialogUtil.showSuperProgressDiaglog(this, this
				.getResources().getString(R.string.title_alert), "正在授权...",
				5000, new SuperProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(SuperProgressDialog dialog) {

					}
				});
		this.loadData();
		super.onResume();

	}

	private void loadData() {
		String phonemac = NetUtil.getMacAddress(this).replaceAll(":", "-")
				.toLowerCase();
		String userid = LocalInfoUtil.getValueFromSP(AuthDeviceListActivity.this, "userinfo", "userid");
		String cmd = "getAuthDevList";
		String cmdreq = cmd + "_req";
		// Only the device MAC identifies the query, e.g.
		// "wan_phone%M%getAuthDevList%getAuthDevList_req", which is encoded and prefixed with
		// "getAuthDevList:".
		String data = "wan_phone%"+mac+"%"+cmd+"%"+cmdreq;
		try {
			MinaUtil.sendMsg(minaHandler, cmd + ":" + EncryptUtil.minaEncode(data));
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
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.addauth_button, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.addauthbutton),
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen; any other item goes through the same isAuth check as the header
		// button.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			if(!isAuth){
				Toast.makeText(AuthDeviceListActivity.this, "没有权限授权此设备。只有主授权人才可以分享此设备。", Toast.LENGTH_SHORT).show();
			}else{
			Bundle bundle = new Bundle();
			bundle.putString("devicemac", mac);
			Intent intent = new Intent(AuthDeviceListActivity.this,
					AddDeviceAuthActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			}
		}
		return true;
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent e) {

	}

	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(this.getResources().getString(
				R.string.addScene));
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AuthDeviceListActivity.this.finish();
			}

		});
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);

		// Finishes on any touch event and consumes it, so the first down event already closes the
		// screen.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AuthDeviceListActivity.this.finish();
				return true;
			}

		});

		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
		hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void doReceive(Intent intent) {

	}

}
