/*
 * Lists a plug's timers and lets the user edit, add, toggle and delete them. onCreate reads the
 * timer strings from the intent extras, and onRestart rereads them from the static
 * DeviceDetailActivity.timeList. In both cases showTimers parses each string into a row map and
 * rebuilds the adapter. Deletion is asynchronous: removeTimer records the pending timer in
 * removing and sends an unset command. Socket replies reach XmppConnectionEvent either directly or
 * through handleMessage. When a reply holds the same prefix plus #unset, timerRemoved updates the
 * shared static list and redraws.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.TimerAdapt;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.PhoneInfoUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 定时列表：DeviceDetailActivity 传来插座的定时（"num" 条，键 "0".."num-1"，每条
 * alarm#<id>#<y|n 启用>#<开启时间>#<y|n>#<关闭时间>#<y|n>#<重复>#…）。每行的开关由 TimerAdapt 发给插座；
 * 点一行修改、右上角添加，都在 TimerSetActivity 里完成，它保存成功后改写 DeviceDetailActivity.timeList，
 * 回到本界面时按该列表重建。行的 id 就是定时在列表中的位置。长按一行删除该定时（alarm#…#unset）。
 */
public class TimerActivity extends RootActivity implements Handler.Callback {

	private ListView timerlist;
	private TextView timer_none;
	/**
	 * This field is replaced on every rebuild, not cleared. The click listeners read the field at
	 * click time, so they always index the list that is currently shown.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private String mac;
	private String pwd;
	private String fastFlag;
	private boolean isDirect;
	private DeviceModel model;
	private SuperProgressDialog myDialog;
	/**
	 * Wraps this activity as its own callback, so messages that the send threads post to it end up
	 * in handleMessage.
	 */
	private Handler handler;
	/** 正在删除的定时 "alarm#<id>#"，插座确认前为 null */
	private String removing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_list);
		initCommonHeader(getResources().getString(R.string.timer_list_title));
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commonheaderrightbtn.setText(getResources().getString(R.string.timer_add));
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Add and update share the same base extras from getTimerBundle; only flag,
				// hasTimer and the update-only timer fields differ.
				Bundle bundle = getTimerBundle();
				bundle.putString("flag", "add");
				bundle.putBoolean("hasTimer", false);
				startTimerSet(bundle);
			}
		});

		// The timers arrive as "num" string extras keyed "0", "1", and so on. If num is missing,
		// getInt returns 0 and the list starts empty.
		Bundle bundle = getIntent().getExtras();
		mac = bundle.getString("mac");
		pwd = bundle.getString("pwd");
		isDirect = bundle.getBoolean("isDirect");
		fastFlag = bundle.getString("fastFlag");
		String[] timers = new String[bundle.getInt("num")];
		for (int i = 0; i < timers.length; i++) {
			timers[i] = bundle.getString(Integer.toString(i));
		}
		// May be null when no device is stored for this mac. showTimers then passes a null ip to
		// the adapter.
		model = DeviceDao.getDeviceByMac(this, mac);
		handler = new Handler(this);

		timer_none = (TextView) findViewById(R.id.timer_none);
		timerlist = (ListView) findViewById(R.id.timerlist);
		timerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> map = list.get(position);
				Bundle bundle = getTimerBundle();
				bundle.putString("flag", "update");
				bundle.putBoolean("hasTimer", true);
				// Times and repeat days are converted by TimerUtil before being handed to
				// TimerSetActivity. The enable flags are passed through as the raw y/n text.
				bundle.putString("timerid", "" + map.get("timerid"));
				bundle.putString("openTime", TimerUtil.getTime("" + map.get("open_realtime")));
				bundle.putString("closetime", TimerUtil.getTime("" + map.get("close_realtime")));
				bundle.putString("repartDate", TimerUtil.getRepart("" + map.get("repart_data")));
				bundle.putString("openEn", "" + map.get("itemInfo_opentime_en"));
				bundle.putString("closeEn", "" + map.get("itemInfo_closetime_en"));
				startTimerSet(bundle);
			}
		});
		timerlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final HashMap<String, Object> map = list.get(position);
				AlertUtil.showDialog(TimerActivity.this, getResources().getString(R.string.title_alert),
						getResources().getString(R.string.timer_delete_ask), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeTimer(map);
							}
						});
				// Returning true consumes the long press, so a normal item click does not also
				// fire and open the editor.
				return true;
			}
		});
		showTimers(timers);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// TimerSetActivity 保存后只改了 DeviceDetailActivity.timeList
		showTimers(DeviceDetailActivity.timeList);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 按定时条目建行；条目可能是整条指令（wan_phone%…%alarm#…set%timer），从 alarm# 读起
	 */
	private void showTimers(String[] timers) {
		// Each entry must contain "alarm#" followed by at least seven more #-separated fields. For
		// example, "wan_phone%m%p%alarm#3#y#T1#y#T2#n#R#set%timer" is cut at alarm#. Splitting
		// then gives t[1]=3 as the timerid, t[2]=y, t[3]=T1, t[4]=y, t[5]=T2, t[6]=n and t[7]=R.
		list = new ArrayList<HashMap<String, Object>>();
		// The enabled state is kept in a separate array, parallel to the list and indexed by the
		// same row position, and handed to TimerAdapt for the row switches.
		boolean[] isOpen = new boolean[timers.length];
		for (int i = 0; i < timers.length; i++) {
			String[] t = timers[i].substring(timers[i].indexOf("alarm#")).split("#");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", "" + i);
			map.put("timerid", t[1]);
			map.put("OnTime", t[3]);
			map.put("offTime", t[5]);
			map.put("open_realtime", t[3]);
			map.put("close_realtime", t[5]);
			map.put("itemInfo_opentime_en", t[4]);
			map.put("itemInfo_closetime_en", t[6]);
			map.put("repart_data", t[7]);
			list.add(map);
			isOpen[i] = "y".equals(t[2]);
		}
		// The "no timers" text and the list are rebuilt together, so an empty array shows only the
		// placeholder.
		timer_none.setVisibility(timers.length == 0 ? View.VISIBLE : View.GONE);
		timerlist.setAdapter(new TimerAdapt(this, list, timerlist, isOpen, mac, pwd, isDirect,
				model == null ? null : model.getIp()));
	}

	/**
	 * Holds the connection details that TimerSetActivity needs for every timer operation; callers
	 * add the mode-specific keys.
	 */
	private Bundle getTimerBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("mac", mac);
		bundle.putString("pwd", pwd);
		bundle.putBoolean("isDirect", isDirect);
		bundle.putString("fastFlag", fastFlag);
		return bundle;
	}

	private void startTimerSet(Bundle bundle) {
		Intent intent = new Intent(this, TimerSetActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 经云端把一条定时（isOpen 为 false 即停用）发给插座；回复含 tack 时关掉 dialog
	 */
	public void deleteTimer(String openTime, String closeTime, String timerid, String repart, boolean isOpen,
			String openEn, String closeEn, String mac, SuperProgressDialog dialog) {
		// The dialog is kept so that a later reply containing tack can dismiss it in
		// XmppConnectionEvent.
		myDialog = dialog;
		String phoneMac = PhoneInfoUtil.getPhoneMac(this);
		// The command carries the full timer: enable flag y or n, open time and flag, close time
		// and flag, repeat, then "set". Toggling a row therefore resends every field of the timer,
		// not just the switch.
		String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%alarm#" + timerid + "#" + (isOpen ? "y" : "n") + "#"
				+ openTime + "#" + openEn + "#" + closeTime + "#" + closeEn + "#" + repart + "#set#relay%timer";
		// Unlike removeTimer, no handler is passed, so only replies delivered as
		// XmppConnectionEvent can close the dialog.
		new Smart2Thread(cmd, mac + "@devices.example", this, phoneMac, null, model, "", null).start();
	}

	/**
	 * 删除一条定时：1K 插座经 Smart1Thread（带确认），其它经 XMPPUtil；插座回复该定时的 unset 后从列表去掉
	 */
	private void removeTimer(HashMap<String, Object> map) {
		// The progress dialog is shown before sending. On timeout the listener only shows a toast;
		// removing is left set, so a late unset reply still removes the row.
		myDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.waiting),
				getResources().getString(R.string.deleting), 12000, new SuperProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						Toast.makeText(TimerActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
					}
				});
		// The trailing # keeps ids apart when matching replies: "alarm#1#" does not occur inside
		// "alarm#12#…".
		removing = "alarm#" + map.get("timerid") + "#";
		// The unset command repeats every stored field and always sends the enable flag as y,
		// whatever the row's current state.
		String alarm = removing + "y#" + map.get("open_realtime") + "#" + map.get("itemInfo_opentime_en") + "#"
				+ map.get("close_realtime") + "#" + map.get("itemInfo_closetime_en") + "#" + map.get("repart_data") + "#unset";
		// Only a checkMac result of 1 takes the Smart1Thread route with its own confirm prefix.
		// Every other result goes through Smart2Thread to the device's address.
		if (DataUtil.checkMac(mac) == 1) {
			new Smart1Thread("wan_phone%" + mac + "%" + pwd + "%" + alarm + "%timer", "wan_phone%" + mac + "%" + pwd
					+ "%confirm#", "%timer", handler, 45398, isDirect, this).start();
		} else {
			String phoneMac = PhoneInfoUtil.getPhoneMac(this);
			new Smart2Thread("wan_phone%" + phoneMac + "%" + pwd + "%" + alarm + "#relay%timer", mac + "@devices.example",
					this, phoneMac, handler, model, "", null).start();
		}
	}

	/**
	 * 插座确认删除：DeviceDetailActivity.timeList 去掉该定时并重建列表
	 */
	private void timerRemoved() {
		List<String> left = new ArrayList<String>();
		// Only the first timeLength entries are examined. Every one containing the pending prefix
		// is dropped, so duplicate entries for that id are all removed.
		for (int i = 0; i < DeviceDetailActivity.timeLength; i++) {
			if (!DeviceDetailActivity.timeList[i].contains(removing)) {
				left.add(DeviceDetailActivity.timeList[i]);
			}
		}
		DeviceDetailActivity.timeList = left.toArray(new String[left.size()]);
		DeviceDetailActivity.timeLength = left.size();
		// Cleared so that a repeated unset reply for the same id does not run the removal again.
		removing = null;
		// Rebuilds from the updated static list, which is also what onRestart shows when the user
		// comes back from another screen.
		showTimers(DeviceDetailActivity.timeList);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A message with arg1 111 carries reply text in obj and is fed through the same matching
		// as a direct connection event. A message with arg1 112 only closes the dialog.
		if (msg.arg1 == 111) {
			XmppConnectionEvent(new XmppConnectionEvent("" + msg.obj));
		} else if (msg.arg1 == 112 && myDialog != null) {
			myDialog.dismiss();
		}
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		// The two checks are independent, so one reply can both close the dialog and finish a
		// pending delete. A null message is ignored by both.
		if (myDialog != null && event.msg != null && event.msg.contains("tack")) {
			myDialog.dismiss();
		}
		if (removing != null && event.msg != null && event.msg.contains(removing) && event.msg.contains("#unset")) {
			timerRemoved();
		}
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void initHongMiHeader() {
	}
}
