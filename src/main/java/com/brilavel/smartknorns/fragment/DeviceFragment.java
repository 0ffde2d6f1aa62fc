/*
 * Shows the stored smart devices in a list and, when a row is tapped, checks the device's state
 * before opening its control screen. A tap copies the row's mac, pwd, port and versionK into
 * fields, creates a home shortcut on first use and shows a 5-second progress dialog. It then sends
 * a check request by one of three routes: Smart1Thread for devices where DataUtil.checkMac returns
 * 1, a direct jump to the PLC screen for version 6, or an encoded XMPPUtil message for any other
 * device. Replies arrive through doReceive or receiveMsg into doBack. doBack updates DeviceModel
 * and ShortCutModel rows through FinalDb and posts codes to the Handler, which refreshes the list,
 * shows dialogs or starts the device activity. Because the reply code reads the mac field, a reply
 * is applied to whichever device was tapped last.
 */
package com.brilavel.smartknorns.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.activity.DeviceDetailMulActivity;
import com.brilavel.smartknorns.activity.DeviceMainActivity;
import com.brilavel.smartknorns.activity.PlcMainActivity;
import com.brilavel.smartknorns.adapter.DeviceListExpandableAdapter;
import com.brilavel.smartknorns.base.BaseFragment;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.DialogUtil;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SuperProgressDialog.OnTimeOutListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.DevicePluginDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;

/**
 * 设备列表界面
 * 
 */
public class DeviceFragment extends BaseFragment implements MinaListener,
MinaResponseTimeOutListener, MinaSSLReceiveListener {
	private SharedPreferences		sp;
	/**
	 * Rows backing the adapter, one map per device with keys isNew, status, pwd, shareFlag, port,
	 * mac, title and versionK. It is refilled in place, so the adapter built from it sees changes
	 * after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	/**
	 * The two group titles passed to the adapter, filled in onCreate.
	 */
	List<String> groupList = new ArrayList<String>();
	private DeviceListExpandableAdapter deviceAdapter = null;
	private ListView devicelist;
	private FragmentActivity context = null;
	private Handler handler = null;
	private FinalDb db = null;

	private int the_group_expand_position = -1;
	private int count_expand = 0;
	private Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
	private LinearLayout view_flotage = null;
	private TextView topGroupText = null;
	private MinaUtil mu = null;
	/**
	 * Built with this fragment in both arguments and handed to every XMPPUtil send, so replies and
	 * timeouts come back to this fragment's callbacks.
	 */
	private MinaHandler	minaHandler;
	/**
	 * The mac, pwd, port and versionK fields hold the last tapped row and are read later, when the
	 * reply is handled, to build the extras for the device screen.
	 */
	String mac = "";
	String pwd = "";
	String port = "";
	String versionK = "";
	/**
	 * Shown on each tap with a 5000 ms timeout; every reply path dismisses it if it is still
	 * showing.
	 */
	private SuperProgressDialog progressDialog = null;
	private UpdateUiThread updateUiThread = null;
	/**
	 * True between onStart and onStop; the 111 and 112 handler cases and showSwitch act only while
	 * it is set, so late replies do not open screens.
	 */
	private boolean isActivityOpen = false;
	/**
	 * Device of the last tap or relay reply; the timeout paths mark this model offline.
	 */
	private DeviceModel		currentDeviceModel;
	/**
	 * Non-null while the offline popup is showing, which stops showOffLineDialog from stacking a
	 * second popup.
	 */
	private PopupWindow dialogPop;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		minaHandler = new MinaHandler(this, this);
		// Clearing first keeps the group list at exactly two titles.
		groupList.clear();
		groupList.add(getResources().getString(R.string.smartplugE2));
		groupList.add(getResources().getString(R.string.smartplugE));
		context = this.getActivity();
		db = FinalDb.create(context);
		// The handler must exist before onCreateView, which posts message 1 to it.
		initHandler();
		initSocketThread();

		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Rows are loaded before the adapter is built, so the first layout already has data.
		loadListData();
		View returnView = inflater.inflate(R.layout.device_list, container, false);
		devicelist = (ListView) returnView.findViewById(R.id.devicelist);
		deviceAdapter = new DeviceListExpandableAdapter(context,  groupList,list);
		List<DevicePluginModel> pluginModels = db.findAll(DevicePluginModel.class);
		deviceAdapter.setPlugModels(pluginModels);
		// The message is queued and runs after setAdapter below, so notifyDataSetChanged refreshes
		// the attached adapter.
		handler.sendEmptyMessage(1);
		new View(context);
		devicelist.setAdapter(deviceAdapter);
		devicelist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				
				// The click position indexes list directly, because the adapter draws rows in list
				// order; a null pwd or port becomes "".
				mac = list.get(arg2).get("mac").toString();
				pwd = list.get(arg2).get("pwd") == null ? "" : list.get(arg2).get("pwd").toString();
				port = list.get(arg2).get("port") == null ? "" : list.get(arg2).get("port").toString();
				versionK = list.get(arg2).get("versionK").toString();
				// Setting the flag to "old" makes loadListData report isNew "false" for this
				// device from now on.
				currentDeviceModel = DeviceDao.getDeviceByMac(context, mac);
				currentDeviceModel.setFlag("old");
				db.update(currentDeviceModel);
				// A shortcut is created only when the device has none. Its orderNo equals the
				// current shortcut count, so with 4 shortcuts the new one gets 4 and sorts last.
				int count = ShortcutDao.getShortcutCountByDeviceid(context, currentDeviceModel.getId());
				if (count == 0) {
					ShortCutModel cutModel = new ShortCutModel();
					// The icon depends on version: 1, 2, 5 and 6 each have their own, and every
					// other version (for example 3, 4 or 7) gets the generation-3 icon.
					if (currentDeviceModel.getVersion() == 1) {
						cutModel.setIcon(R.drawable.home_plug_online_icon);
					} else if(currentDeviceModel.getVersion() == 2){
						cutModel.setIcon(R.drawable.home_plug_generation2_icon);
					}else if(currentDeviceModel.getVersion() == 5){
						cutModel.setIcon(R.drawable.home_k2pro);
					}else if(currentDeviceModel.getVersion() == 6){
						cutModel.setIcon(R.drawable.home_plc);
					}else{
						cutModel.setIcon(R.drawable.home_plug_generation3_icon);
					}
					cutModel.setIsOn("open");
					cutModel.setIsOnline(1);
					int orderNo = ShortcutDao.getShortcutCount(context);
					cutModel.setOrderNo(orderNo);
					cutModel.setRelatedid(currentDeviceModel.getId());
					cutModel.setShortcutType("device");
					cutModel.setDeviceMac(mac);
					cutModel.setTitle(currentDeviceModel.getName());
					db.save(cutModel);
				}
				// If no reply dismisses the dialog within 5000 ms, the device and its shortcut are
				// stored as offline, the list is reloaded and a timeout toast is shown.
				progressDialog = ShowDialogUtil
						.showSuperProgressDiaglog(
								getActivity(),
								getResources().getString(R.string.title_alert),
								getResources().getString(R.string.loading),
								5000,
								new OnTimeOutListener() {
									@Override
									public void onTimeOut(
											SuperProgressDialog dialog) {
										currentDeviceModel.setIsOnline(0);						
										db.update(currentDeviceModel);
										ShortCutModel cModel = ShortcutDao
												.getDeviceShortcut(getActivity(), mac);
										if(cModel!=null){
										cModel.setIsOnline(0);
										db.update(cModel);
										}
										loadListData();
										handler.sendEmptyMessage(1);
										Toast.makeText(
												getActivity(),
												getResources().getString(
														R.string.timeout),
												Toast.LENGTH_LONG).show();
									}
								});
				// The model is read again after the update above, so the send uses the stored
				// password and version.
				DeviceModel model_new = DeviceDao.getDeviceByMac(context, mac);
				// An empty or null stored password is sent as "nopassword". The request goes out
				// on port 45398, marked direct when DataUtil.isDirect says so, and the reply comes
				// back to handler with arg1 111.
				if (DataUtil.checkMac(mac) == 1) {
					pwd = model_new.getPassword();
					if (pwd == null || pwd.equals("")) {
						pwd = "nopassword";
					}
					String msg = "wan_phone%" + mac + "%" + pwd + "%check%request";
					boolean b = false;
					if (DataUtil.isDirect(getActivity(), model_new.getMac())) {
						b = true;
					}
					Smart1Thread st = new Smart1Thread(msg, "", "", handler,
							45398, b,context);
					st.start();

				} 
				else if(model_new.getVersion()==6){
					// A PLC device opens at once with no request, so the progress dialog is closed
					// before leaving.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					Intent it=new Intent(getActivity(),PlcMainActivity.class);
					it.putExtra("mac", model_new.getMac());
					getActivity().startActivity(it);
				}
				else {
					// By default the relay is asked for an auth check using the user id. When the
					// device is direct or there is no network, the message becomes a plain check
					// with pwd instead. Either reply ends in relay_auth_rsp and is handled in
					// doBack.
					String userId = LocalInfoUtil.getValueFromSP(
							getActivity(), "userinfo", "userid");
					String address = "xx@getAuthState.relay.example";
					String msg = "wan_phone%" + mac + "%" + userId
							+ "%relay_auth_req";
					if (DataUtil.isDirect(getActivity(), mac)
							|| !NetUtil.isNetConnect()) {
						msg = "wan_phone%" + mac + "%" + pwd + "%check%relay";
					}
					XMPPUtil.getInstance(context).sendEncodeMessage(
							address,
							msg,
							getActivity(),
							handler,
							"",
							model_new,
							"getAuthState",
							minaHandler);
				}

			}
		});
		devicelist.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The row's content description is used as the MAC; a row without one asks
				// nothing, but the long press is still consumed.
				if (arg1.getContentDescription() != null) {
					final String mac = arg1.getContentDescription().toString();
					new AlertDialog.Builder(context)
							.setTitle("确认")
							.setMessage("删除选中设备？")
							.setPositiveButton(
									"确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 清空数据库
											if (NetUtil.isNetConnect()) {
												String phoneMac = NetUtil
														.getMacAddress(getActivity())
														.replaceAll(":", "-")
														.toLowerCase(Locale.ENGLISH);
												String dataStr = phoneMac + "_" + mac;
												try {
													MinaUtil.sendMsgWithNoResponse(new MinaHandler(),"deleteFriends:" + EncryptUtil.minaEncode(dataStr));
												} catch (Exception e) {
													e.printStackTrace();
													LocalInfoUtil.saveValue(getActivity(),
															"initInfo",
															"needUpdateFriends", "yes");
												}

											}else {
												LocalInfoUtil.saveValue(getActivity(),
														"initInfo",
														"needUpdateFriends", "yes");
											}
											
											

											// Local removal runs whatever the outcome of the
											// server call: shortcuts, plugin shortcuts, the device
											// row, plugins and remote controls, then the list is
											// reloaded and refreshed.
											ShortcutDao
													.deleteShortcutByDevicemac(
															context, mac);
											ShortcutDao
													.deletePluginByDeviceMac(
															context, mac);
											DeviceDao.deleteDeviceByMac(
													context, mac);
											DevicePluginDao.deleteAllByMac(
													getActivity(), mac);
											RemoteControlDao.deleteByMac(
													context, mac);
											loadListData();
											handler.sendEmptyMessage(1);
										}
									})
							.setNegativeButton("取消", null).show();
				}
				// Returning true consumes the long press, so the item click listener does not also
				// run.
				return true;
			}
		});
		return returnView;
	}

	@Override
	public void onResume() {
		// Closes a dialog left open from a tap that led to another screen.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// With a network, checkFriendsStatus is sent and the list refreshes when its friend_ack
		// reply reaches doBack; without one, the list is rebuilt from the database at once.
		if (NetUtil.isNetConnect()) {
			checkFriendsStatus();
		} else {
			loadListData();
			handler.sendEmptyMessage(1);
		}

		super.onResume();
	}

	/**
	 * Builds rows into a temporary list and copies them into list at the end, so the adapter's
	 * list reference never changes.
	 */
	private void loadListData() {
		List<Map<String, Object>> templist = new ArrayList<Map<String, Object>>();
		// 离线时间
		long second = new Date().getTime();	
		List<DeviceModel> devicelist = db.findAll(DeviceModel.class);
		for (DeviceModel model : devicelist) {
			long se = model.getTime();
			if (second - se > 10 * 1000 && "new".equals(model.getFlag())) {
			}
		}
		LocalInfoUtil.getValueFromSP(getActivity(), "userinfo",
				"userid");

		// Only versions 1 to 6 are queried, so a device of any other version, such as 7, is not
		// listed.
		List<DeviceModel> devicelist1 = db.findAllByWhere(DeviceModel.class, "version=3 or version=4");
		List<DeviceModel> devicelistplc = db.findAllByWhere(DeviceModel.class, "version=6");
		List<DeviceModel> devicelistpro = db.findAllByWhere(DeviceModel.class, "version=5");
		List<DeviceModel> devicelist2 = db.findAllByWhere(DeviceModel.class,
				"version=2");
		List<DeviceModel> devicelist3 = db.findAllByWhere(DeviceModel.class,
				"version=1");

		// The order of these appends is the display order: 3 and 4, then 6, 5, 2, 1. A version-2
		// device therefore shows after every version-5 device.
		devicelist1.addAll(devicelistplc);
		devicelist1.addAll(devicelistpro);
		devicelist1.addAll(devicelist2);
		devicelist1.addAll(devicelist3);
		for (DeviceModel model : devicelist1) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			
			// isNew is "true" only when the flag is exactly "new"; a null flag gives "false".
			if ("new".equals(model.getFlag())) {
				map.put("isNew", "true");
			} else {
				map.put("isNew", "false");
			}

			// Only isOnline 0 counts as offline; any other value shows online.
			if (model.getIsOnline() == 0) {
				map.put("status", "offline");
			} else {

				map.put("status", "online");
			}
			map.put("pwd", model.getPassword());
			map.put("shareFlag", model.getShareFlag());
			map.put("port", model.getPort());
			map.put("mac", model.getMac());
			map.put("title", model.getName());
			map.put("versionK", model.getVersion());

			templist.add(map);
		}
		list.clear();
		list.addAll(templist);
	}

	private void initSocketThread() {
	}

	

	/**
	 * A single Bundle serves every 111 reply; each use sets all of its keys again, so values from
	 * an earlier device are replaced. The checks below are separate ifs, not else-ifs, but each
	 * message here sets either what or arg1.
	 */
	private void initHandler() {
		final Bundle bundle = new Bundle();
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 1) {
					deviceAdapter.notifyDataSetChanged();
				}
				// 400 means the relay reported the device offline: show the offline popup, reload
				// rows and close the progress dialog.
				if (msg.what == 400) {
					showOffLineDialog();
					loadListData();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					deviceAdapter.notifyDataSetChanged();
				}
				// 401 means the relay replied noauth; after the reload, a dialog says control was
				// lost and offers the help page.
				if (msg.what == 401) {
					loadListData();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					deviceAdapter.notifyDataSetChanged();
					new android.app.AlertDialog.Builder(getActivity())
							.setTitle("控制权限")
							.setMessage("已失去对此设备的控制权限。")
							.setPositiveButton("了解更多",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											DataUtil.openWeb(getActivity(), "http://www.vendor.example/article-help.html");
										}
									}).setNegativeButton("好的", null).show();
				}
				// arg1 111 carries a successful check reply in msg.obj, from Smart1Thread or from
				// doBack.
				if (isActivityOpen && msg.arg1 == 111) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					String backString = msg.obj.toString();
					
					LogUtil.logMsg(context, "===============DeviceFragmentBack======" + backString);
					// 密码错误时重新输入密码
					if (backString.contains("retry") && DataUtil.checkMac(mac) == 1) {
						final EditText inputPassword = new EditText(getActivity());
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle("请输入密码")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setView(inputPassword)
								.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String password = inputPassword.getText().toString();
								pwd = password;
								String msg = "wan_phone%" + mac + "%" + password + "%check%request";
								DeviceModel model = DeviceDao.getDeviceByMac(context, mac);
								model.setPassword(password);
								db.update(model);
								boolean b = false;
								// On the resend the direct flag comes from the stored isDirect,
								// not from DataUtil.isDirect as on the first send.
								if (model != null && model.getIsDirect() == 1) {
									b = true;
								}
								Smart1Thread st = new Smart1Thread(msg, "", "",
										handler, 45398, b,context);
								st.start();
							}
						});
						builder.show();
						return;
					}
					// 得到设备状态 保存到数据库
					String[] arr = backString.split("%");
					String status = arr[2];
					if (DataUtil.isDirect(getActivity(), mac)) {
						status = arr[3].split("#")[0];
					}
					// A valid reply marks the device and its shortcut online and stores the status
					// before the device screen opens.
					DeviceModel deviceModel = DeviceDao.getDeviceByMac(context, mac);
					deviceModel.setIsOnline(1);
					deviceModel.setStatus(status);
					db.update(deviceModel);
					ShortCutModel dModel = ShortcutDao.getDeviceShortcut(getActivity(), mac);
					if (dModel != null) {
						dModel.setIsOnline(1);
						db.update(dModel);
					}
					bundle.putString("mac", mac);
					if (deviceModel.getIsDirect() == 1) {
						bundle.putBoolean("isDirect", true);
					} else {
						bundle.putBoolean("isDirect", false);
					}
					bundle.putString("pwd", pwd);
					bundle.putString("port", port);
					bundle.putString("versionK", versionK);
					bundle.putString("isOpen", status);
					Intent intent = null;
					// Version 6 opens the PLC screen, version 7 the multi-device detail screen and
					// any other version the main device screen.
					if (deviceModel.getVersion() == 6) {
						intent = new Intent(context, PlcMainActivity.class);
					} else if (deviceModel.getVersion() == 7) {
						intent = new Intent(context, DeviceDetailMulActivity.class);
					} else {
						intent = new Intent(context, DeviceMainActivity.class);
					}
					intent.putExtras(bundle);
					startActivity(intent);

				}
				// arg1 112 is treated as a request timeout. The toast shows only if the dialog was
				// still up; the current device's shortcut must exist, and its plugin rows are
				// deleted.
				if (isActivityOpen && msg.arg1 == 112) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						Toast.makeText(context, "请求超时", Toast.LENGTH_SHORT).show();
					}
					if (currentDeviceModel != null) {
						currentDeviceModel.setIsOnline(0);
						ShortCutModel shortCutModel = ShortcutDao.getDeviceShortcut(
								getActivity(), currentDeviceModel.getMac());
						shortCutModel.setIsOnline(0);
						db.update(shortCutModel);
						ShortcutDao.deletePluginByDeviceMac(getActivity(),
								currentDeviceModel.getMac());
						DevicePluginDao.deleteAllByMac(getActivity(),
								currentDeviceModel.getMac());
						db.update(currentDeviceModel);
						loadListData();
						deviceAdapter.notifyDataSetChanged();
					}
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 检查手机端的好友状态
	 */
	public void checkFriendsStatus() {
		// The phone MAC is lower-cased with colons turned into hyphens. No Handler is passed, so
		// the friend list reply reaches this fragment only through minaHandler and doBack.
		String phoneMac = NetUtil.getMacAddress(context).replaceAll(":", "-").toLowerCase();
		String address = "xx@getFriendsStatusNew.relay.example";
		String msg = "wan_phone%" + phoneMac + "%nopassword%getfriend%freq";
		XMPPUtil.getInstance(context).sendEncodeMessage(address, msg, context, null, null, null, "getFriendsStatusNew",
				minaHandler);
	}

	class getStatusThread extends Thread {
		String mac = "";

		public getStatusThread(String mac) {
			this.mac = mac;
		}

		@Override
		public void run() {
		}
	}

	/**
	 * Every 3000 ms until stopThread, rebuilds list from all devices in database order, including
	 * versions loadListData leaves out and without shareFlag. It needs a non-null flag on every
	 * device. stop is checked once per cycle, so stopping can take up to one sleep.
	 */
	class UpdateUiThread extends Thread {
		private boolean stop = false;
		public void stopThread(){
			stop = true;
		}
		@Override
		public void run() {
			while(!stop){
				list.clear();
				List<DeviceModel> devicelist1 = db.findAll(DeviceModel.class);
				for (DeviceModel model : devicelist1) {

					HashMap<String, Object> map = new HashMap<String, Object>();
					if (model.getFlag().equals("new")) {
						map.put("isNew", "true");
					} else {
						map.put("isNew", "false");
					}

					if (model.getIsOnline() == 0) {
						map.put("status", "offline");
					} else {

						map.put("status", "online");
					}
					map.put("pwd", model.getPassword());
					map.put("port", model.getPort());
					map.put("mac", model.getMac());
					map.put("title", model.getName());
					map.put("versionK", model.getVersion());
					list.add(map);
				}
				handler.sendEmptyMessage(1);
				try {
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Needs at least three %-fields, read as MAC then status; an unknown MAC is ignored. "offline"
	 * clears isOnline and keeps the old status, and any other status marks the device online and
	 * stores it. The shortcut then copies isOnline.
	 */
	private void dealDeviceData(String msgBody) {
		String[] sArr = msgBody.split("%");
		if (sArr.length >= 3) {
			DeviceModel model = DeviceDao.getDeviceByMac(getActivity(), sArr[1]);
			if (model != null) {
				String status = sArr[2];
				if (status.equals("offline")) {
					model.setIsOnline(0);
				} else if (status.equals("open")) {
					model.setIsOnline(1);
					model.setStatus(status);
				} else {
					model.setIsOnline(1);
					model.setStatus(status);
				}
				db.update(model);
				ShortCutModel shortCutModel = ShortcutDao.getShortcutByDeviceid(
						getActivity(), model.getId());
				if (shortCutModel != null) {
					shortCutModel.setIsOnline(model.getIsOnline());
					db.update(shortCutModel);
				}
				
			}

		}

	}

	/**
	 * 处理friends返回的数据
	 * 
	 * @param msgBody
	 */
	private void dealFriendsData(String msgBody) {
		String[] sArr = msgBody.split("%");
		if (sArr.length >= 4) {
			String[] cArr = sArr[3].split("#");
			Map<String, Object> map = new HashMap<String, Object>();
			Map<String, Object> shareMap = new HashMap<String, Object>();
			// All remote controls are hidden first; only the ids collected into showRemoteIdx are
			// shown again at the end.
			ShortcutDao.hideRemoteControlAll(getActivity());
			List<RemoteControlModel> remoteList = RemoteControlDao.getAll(getActivity());
			String showRemoteIdx = "";
			for (String string : cArr) {
				if (string.trim().equals("")) {
					continue;
				}
				String[] cc = string.split("&");
				map.put(cc[0], cc[1]);
				shareMap.put(cc[0], cc[2]);
				DevicePluginDao.deleteAllByMac(getActivity(), cc[0]);
				if (cc.length > 3) {
					for (int i = 3; i < cc.length; i++) {
						if (cc[i].equals("")) {
							continue;
						}
						DevicePluginModel devicePluginModel = new DevicePluginModel();
						devicePluginModel.setMac(cc[0]);
						devicePluginModel.setPluginName(cc[i]);
						db.save(devicePluginModel);
						// Remotes are matched to a plugin by port: 3031 for ir_module and 3035 for
						// rf_module, giving a comma-separated id list such as "3,7,".
						if (cc[i].equals("ir_module") || cc[i].equals("rf_module")) {
							int port = 3031;
							if (cc[i].equals("rf_module")) {
								port = 3035;
							}
							for (RemoteControlModel controlModel : remoteList) {
								if (controlModel.getMac().equals(cc[0]) && controlModel.getPort() == port) {
									showRemoteIdx = showRemoteIdx + controlModel.getId() + ",";
								}
							}
						}
					}
				}
			}
			// Only versions 2 to 6 are touched. A device missing from the reply keeps its values
			// but is still saved, and its shortcut still copies isOnline.
			List<DeviceModel> deviceModels = DeviceDao.getAllDevice(getActivity());
			for (DeviceModel model : deviceModels) {
				if (!(model.getVersion() == 2 || model.getVersion() == 3 || model.getVersion() == 4 || model.getVersion() == 5||model.getVersion() == 6)) {
					continue;
				}
				if (map.containsKey(model.getMac())) {
					String status = map.get(model.getMac()).toString();
					String shareStatus = shareMap.get(model.getMac()).toString();
					if (status.equals("offline")) {
						model.setIsOnline(0);
					} else if (status.equals("open")) {
						model.setIsOnline(1);
						model.setStatus(status);
					} else {
						model.setIsOnline(1);
						model.setStatus(status);
					}
					model.setShareFlag(shareStatus);
				}
				db.update(model);
				ShortCutModel shortCutModel = ShortcutDao.getShortcutByDeviceid(
						getActivity(), model.getId());
				if (shortCutModel != null) {
					shortCutModel.setIsOnline(model.getIsOnline());
					db.update(shortCutModel);
				}
				
			}

			// Also shown are remotes whose MAC has a device shortcut and belongs to a version-4
			// device; an id may appear twice in the list.
			List<ShortCutModel> shortCutModels = ShortcutDao.getDeviceAll(getActivity());
			// 获取迷你设备
			List<DeviceModel> miniModels = DeviceDao.getDeviceByVersion(getActivity(), 4);
			for (RemoteControlModel remoteControlModel : remoteList) {
				boolean flag1 = false;
				boolean flag2 = false;
				for (ShortCutModel cutModel : shortCutModels) {
					if (cutModel.getDeviceMac().equals(remoteControlModel.getMac())) {
						flag1 = true;
						break;
					}
				}
				for (DeviceModel dModel : miniModels) {
					if (dModel.getMac().equals(remoteControlModel.getMac())) {
						flag2 = true;
						break;
					}
				}
				if (flag1 && flag2) {
					showRemoteIdx = showRemoteIdx
							+ remoteControlModel.getId() + ",";
				}
			}
			ShortcutDao.showRemoteControl(getActivity(), showRemoteIdx);
		}
	}
	

	@Override
	public void doReceive(Intent intent) {
		// The reply text travels in the msgBody extra.
		String body = intent.getStringExtra("msgBody");
		doBack(body);
		
	}
	
	/**
	 * Dispatches on the reply suffix; a body with neither suffix is ignored.
	 */
	private void doBack(String body) {
		System.out.println("receive data===" + body);
		if (body != null) {
			if (body.endsWith("friend_ack")) {
				// A malformed friend list is caught here, but the list is still reloaded and the
				// plugin models handed to the adapter again.
				try {
					dealFriendsData(body);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 设备数量改变,更新列表
				loadListData();
				List<DevicePluginModel> pluginModels = db.findAll(DevicePluginModel.class);
				deviceAdapter.setPlugModels(pluginModels);
				handler.sendEmptyMessage(1);
			} else if (body.endsWith("relay_auth_rsp")) {
				// The relay reply is first stored by dealDeviceData. Its third field then decides
				// the result: noauth sets isAuth "n" and posts 401, offline posts 400, and
				// anything else forwards the whole body as arg1 111.
				dealDeviceData(body);
				currentDeviceModel = DeviceDao.getDeviceByMac(getActivity(), mac);
				String[] arr = body.split("%");
				if (arr[2].equals("noauth")) {
					currentDeviceModel.setIsAuth("n");
					DeviceDao.updateDevice(getActivity(), currentDeviceModel);
					handler.sendEmptyMessage(401);
				} else if(arr[2].equals("offline")) {
					currentDeviceModel.setIsAuth("y");
					DeviceDao.updateDevice(getActivity(), currentDeviceModel);
					handler.sendEmptyMessage(400);
				} else {
					currentDeviceModel.setIsAuth("y");
					DeviceDao.updateDevice(getActivity(), currentDeviceModel);
					Message message = new Message();
					message.obj = body;
					message.arg1 = 111;
					handler.sendMessage(message);
				}
			}
		}
	}
	@Override
	public void doReceive(String msg) {
		// Logs the message and parses it as JSON with a nested res object; no fields or views
		// change here, and any exception is swallowed.
		try {
			LogUtil.logMsg(getActivity(), "=======msg========" + msg);
			JSONObject jsonObject = new JSONObject(msg);
			String string = "" + jsonObject.get("res");
			if (string != null && !"".equals(string)) {
				new JSONObject(string);
			}
		} catch (Exception e) {
		}
		
	}

	@Override
	public void doWhenTimeOut(IoSession session) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		Toast.makeText(context, "请求超时", Toast.LENGTH_LONG).show();
		if (currentDeviceModel != null) {
			currentDeviceModel.setIsOnline(0);
			ShortCutModel shortCutModel = ShortcutDao.getDeviceShortcut(
					getActivity(), currentDeviceModel.getMac());
			shortCutModel.setIsOnline(0);
			db.update(shortCutModel);
			ShortcutDao.deletePluginByDeviceMac(getActivity(), currentDeviceModel.getMac());
			DevicePluginDao.deleteAllByMac(getActivity(), currentDeviceModel.getMac());
			db.update(currentDeviceModel);
			loadListData();
			handler.sendEmptyMessage(1);
		}
	}


	@Override
	public void receiveMsg(Object message) {
		// Concatenating with "" turns a null message into the text "null", which matches neither
		// suffix in doBack.
		doBack("" + message);
	}
	
	
	@Override
	public void showSwitch(DeviceModel dm) {
		// Opens the device screen only if the fragment is visible and the device is online;
		// otherwise the offline popup appears. The screen gets mac, isOpen, isDirect and pwd, with
		// isDirect true for any nonzero value.
		progressDialog.dismiss();
		if (isActivityOpen && dm.getIsOnline() == 1) {
			Intent switcherIntent;
			if (dm.getVersion() == 6) {
				switcherIntent = new Intent(context,
						PlcMainActivity.class);
			} else if (dm.getVersion() == 7) {
				switcherIntent = new Intent(context,
						DeviceDetailMulActivity.class);
			} else {
				switcherIntent = new Intent(context,
						DeviceMainActivity.class);
			}
			switcherIntent.putExtra("mac", dm.getMac());
			switcherIntent.putExtra("isOpen", dm.getStatus());
			switcherIntent.putExtra("isDirect",
					dm.getIsDirect() == 0 ? false : true);
			switcherIntent.putExtra("pwd", dm.getPassword());
			context.startActivity(switcherIntent);
		} else {
			showOffLineDialog();
		}
	}
	@Override
	public void onStart() {
		// onStart and onStop bracket isActivityOpen.
		isActivityOpen = true;
		super.onStart();
	}


	@Override
	public void onStop() {
		isActivityOpen = false;
		super.onStop();
	}
	
	private void showOffLineDialog() {
		
		String[] strs = { "离线说明", "知道了" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.dialog_list_item, R.id.name, strs);
		// Item 0 opens the help page and leaves the popup up. Item 1 closes it and clears
		// dialogPop so the next call can show it again.
		OnItemClickListener listener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				//离线说明
				if(arg2 == 0){
					DataUtil.openWeb(getActivity(), "http://www.vendor.example/article-help.html");
				}else{
					if (dialogPop != null) {
						dialogPop.dismiss();
						dialogPop = null;
					}
				}
			}
		};
		// Shown only when no popup is already open.
		if (dialogPop == null) {
			dialogPop = DialogUtil.initPop(getActivity(), "设备已离线",
					"请检查：1.手机是否稳定在线 2.wifi是否正常 3. 尝试刷新，插拔插座或重置设备", listener, adapter);
			dialogPop.showAtLocation(devicelist, Gravity.CENTER, 0, 0);
		}
	}

}
