/*
 * Lists authorizations in both directions for the logged-in user and lets them revoke one or fetch
 * a shared device's password. onResume calls loadData, which sends getUserAuthList. Its reply
 * rebuilds adapterList with type "1" rows and then chains a getOppoUserAuthList request. That
 * reply appends type "2" rows and only then refreshes the list through the UI Handler.
 * Long-pressing a type "1" row sends deleteUserAuth, whose reply restarts the whole load;
 * long-pressing any other row requests a password, and that reply updates stored device passwords.
 */
package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.AuthListAdapter;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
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

public class AuthListActivity extends SuperBaseActivity {
	private AuthListAdapter adapter;
	/**
	 * Row maps hold "telephone", "userid" and "type", plus "phonemac" on type "2" rows; the type
	 * decides what a long press does.
	 */
	List<Map<String, Object>> adapterList = new ArrayList<Map<String, Object>>();
	FinalDb db;
	private DeviceModel deviceModel;
	private ShortCutModel shortModel;
	private ImageButton scene_control_menu;
	PopupWindow pop;
	private Handler handler;
	private MinaHandler minaHandler;
	private String mac = "";
	private String flag = "ir_module";
	String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auth_list);

		// Runs on the UI thread: arg1 1 and 2 both refresh the list, and 3 confirms fetched
		// passwords with a toast.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					adapter.notifyDataSetChanged();
				}
				if (msg.arg1 == 2) {
					adapter.notifyDataSetChanged();
				}
				if (msg.arg1 == 3) {
					Toast.makeText(AuthListActivity.this, "已获取密码", Toast.LENGTH_SHORT).show();
				}
			}
		};

		minaHandler = new MinaHandler(new MinaListener() {

			@Override
			public void receiveMsg(Object message) {
				if (message.toString().contains("getUserAuthList_resp")) {
					adapterList.clear();
					// The user's own list is the third %-separated field, with "telephone&userid"
					// entries joined by '#'. Example: "T1&U1#T2&U2" yields two type "1" rows. An
					// entry without '&' throws at index [1].
					String data = (message.toString().split("%"))[2];
					String[] temp = data.split("#");
					for (String s : temp) {
						if(s.equals("")) continue;
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("telephone", s.split("&")[0]);
						map.put("userid", s.split("&")[1]);
						map.put("type", "1");
						adapterList.add(map);
					}
					String phonemac = NetUtil.getMacAddress(
							AuthListActivity.this).replaceAll(":", "-")
							.toLowerCase();
					String userid = LocalInfoUtil.getValueFromSP(
							AuthListActivity.this, "userinfo", "userid");
					// The second request is sent from inside this reply, so the two lists arrive
					// in this order and the second is appended after the first.
					String cmd = "getOppoUserAuthList";
					String cmdreq = cmd + "_req";
					String data2 = "wan_phone%" + userid + "%"
							+ cmd + "%" + cmdreq;
					try {
						MinaUtil.sendMsg(minaHandler,
								cmd + ":" + EncryptUtil.minaEncode(data2));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (message.toString().contains("getOppoUserAuthList_resp")) {
					// There is no clear here: rows from "telephone&userid&phonemac" entries are
					// added after those from the first reply. The refresh is posted only now, so
					// the list updates once both parts are in.
					String data = (message.toString().split("%"))[2];
					String[] temp = data.split("#");
					for (String s : temp) {
						if(s.equals("")) continue;
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("telephone", s.split("&")[0]);
						map.put("userid", s.split("&")[1]);
						map.put("phonemac", s.split("&")[2]);
						map.put("type", "2");
						adapterList.add(map);
					}

					Message me = new Message();
					me.arg1 = 2;
					handler.sendMessage(me);

				} else if (message.toString().contains("getDevPassword_resp")) {
					// Entries are "mac&password"; only devices already stored locally receive the
					// new password.
					String data = (message.toString().split("%"))[1];
					String[] temp = data.split("#");
					for (String s : temp) {
						DeviceModel dmDeviceModel = DeviceDao
								.getDeviceByMac(AuthListActivity.this,
										s.split("&")[0]);
						if(dmDeviceModel != null){
							dmDeviceModel.setPassword(s.split("&")[1]);
						DeviceDao.updateDevice(AuthListActivity.this, dmDeviceModel);
						}
					}
					Message me = new Message();
					me.arg1 = 3;
					handler.sendMessage(me);
				}

				// A revoke reply reloads both lists from the start, beginning again with
				// getUserAuthList.
				if (message.toString().contains("deleteUserAuth_resp")) {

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
		adapter = new AuthListAdapter(this, adapterList);
		// Shows a confirmation dialog chosen by row type and sends the request only on the
		// positive button. It returns true so no click follows the long press.
		scenelist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				if (adapterList.get(position).get("type").toString()
						.equals("1")) {
					final String otheruserid = adapterList.get(position)
							.get("userid").toString();
					new AlertDialog.Builder(AuthListActivity.this)
							.setTitle("确认")
							.setMessage("是否解除授权？")
							.setPositiveButton(
									"确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											String phonemac = NetUtil.getMacAddress(AuthListActivity.this).replaceAll(":", "-").toLowerCase();
											String userid = LocalInfoUtil.getValueFromSP(AuthListActivity.this, "userinfo", "userid");
											String cmd = "deleteUserAuth";
											String cmdreq = cmd+"_req";
											// Example: phone MAC P, own id U and other id O give
											// "wan_phone%P&U&O%deleteUserAuth%deleteUserAuth_req".
											String data = "wan_phone%"+phonemac+"&"+userid+"&"+otheruserid+"%"+cmd+"%"+cmdreq;
											try {
												MinaUtil.sendMsg(minaHandler, cmd + ":"
														+ EncryptUtil.minaEncode(data));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).setNegativeButton("取消", null)
							.show();

				} else {
					final String otheruserid = adapterList.get(position)
							.get("userid").toString();
					final String othermac = adapterList.get(position)
							.get("phonemac").toString();
					new AlertDialog.Builder(AuthListActivity.this)
							.setTitle("确认")
							.setMessage("是否获取密码？")
							.setPositiveButton(
									"确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											String phonemac = NetUtil.getMacAddress(AuthListActivity.this).replaceAll(":", "-").toLowerCase();
											String userid = LocalInfoUtil.getValueFromSP(AuthListActivity.this, "userinfo", "userid");
											String cmd = "getDevPassword";
											String cmdresp = cmd+"_req";
											// The body names this user and the other phone's MAC,
											// e.g.
											// "wan_phone%U&P2%getDevPassword%getDevPassword_req",
											// while the prefix before the encoded body is
											// "getDevicesPassword:".
											String data = "wan_phone%"+userid+"&"+othermac+"%"+cmd+"%"+cmdresp;
											try {
												MinaUtil.sendMsg(minaHandler,
														"getDevicesPassword:"
																+ EncryptUtil.minaEncode(data));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).setNegativeButton("取消", null)
							.show();

				}
				return true;
			}
		});
		scenelist.setAdapter(adapter);
	}

	/**
	 * Builds an XMPP "operate" message that deletes one port of a remote control on its device. It
	 * reads that device's password from the local database, so the MAC must be stored.
	 */
	public void emitDelete(RemoteControlModel remoteControlModel) {
		DeviceModel deviceModel = DeviceDao.getDeviceByMac(this,
				remoteControlModel.getMac());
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
		// Fetching on each resume means the lists are requested again after returning from
		// AddAuthActivity.
		this.loadData();
		super.onResume();

	}

	private void loadData() {
		String phonemac = NetUtil.getMacAddress(this).replaceAll(":", "-")
				.toLowerCase();
		String userid = LocalInfoUtil.getValueFromSP(AuthListActivity.this, "userinfo", "userid");
		String cmd = "getUserAuthList";
		String cmdreq = cmd + "_req";
		// Queries by the stored user id, e.g. "wan_phone%U%getUserAuthList%getUserAuthList_req",
		// prefixed with "getUserAuthList:".
		String data = "wan_phone%" + userid + "%" +cmd+"%"+cmdreq;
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
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			// Any item other than home opens AddAuthActivity with no extras and no permission
			// check.
			Intent intent = new Intent(AuthListActivity.this,
					AddAuthActivity.class);
			startActivity(intent);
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
				AuthListActivity.this.finish();
			}

		});
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);

		// Any touch event, including the first down event, finishes the screen and is consumed.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AuthListActivity.this.finish();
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
