/*
 * Lists the user's stored devices with their installed and latest firmware versions, and opens a
 * detail screen for the row tapped. onCreate shows a loading dialog, collects the MACs of devices
 * whose version code is not 1, and sends one Base64-encoded query over MINA. receiveMsg decodes
 * the reply and posts it to the Handler, so handleMessage parses it on the main thread.
 * handleMessage splits the '%'-separated fields into list rows and into one sm value per device
 * type. Those sm values are kept in fields so the item click listener can pass the matching one
 * on.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.FirewareListAdapter;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.Base64Util;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.HMTitleUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public class UpdateFirewaresActivity extends RootActivity implements MinaListener,MinaResponseTimeOutListener,Handler.Callback {
	
	private ListView firewarelist;
	
	private SuperProgressDialog dialgo;
	

	private MinaHandler minaHandler;
	
	private Handler hanlder;
	
	private SuperProgressDialog myDialog;
	
	/**
	 * Filled by handleMessage from reply fields 3, 5, 7 and 9. Each stays null until a reply
	 * arrives, or when the reply is too short to hold its field; the detail screen then receives
	 * null under "sm".
	 */
	private String miniBlackSm,miniSm,k2proSm,sm;
	
	/**
	 * Forwards the resume to the analytics agent; any exception there is only printed, so the
	 * activity still resumes.
	 */
	@Override
	public void onResume() {
	   super.onResume();
	   try {
		   MobclickAgent.onResume(this);
	   }catch(Exception ex) {
		   ex.printStackTrace();
	   }
	}
	
	@Override
	public void onPause() {
	   super.onPause();
	   MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatefirewares);
		
		//common header初始化
		this.initCommonHeader();
		
		commonheadertitle.setText(this.getResources().getString(R.string.updatefireware_tite));
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateFirewaresActivity.this.finish();
			}
		});
		
		// The Handler is created on the main thread in onCreate, so messages posted from
		// receiveMsg are handled on the UI thread by handleMessage.
		hanlder=new Handler(this);
		
		//显示加载对话框
		myDialog= ShowDialogUtil.showSuperProgressDiaglog(this, this.getResources().getString(R.string.title_alert),"loading...",10000, new SuperProgressDialog.OnTimeOutListener() {
			
			// Called when the loading dialog reports its 10000 timeout; it only shows the timeout
			// toast and does not resend the query.
			@Override
			public void onTimeOut(SuperProgressDialog dialog) {
				Toast.makeText(UpdateFirewaresActivity.this, UpdateFirewaresActivity.this.getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
			}
		});
		
		//通过mina查询设备固件版本
		String macs="";
		// Builds a '#'-joined MAC list that skips version code 1. For example, devices A(2), B(1)
		// and C(3) give "#A#C", which becomes "A#C" once the leading '#' is cut. With no devices,
		// the command carries an empty MAC field: "wan_phone%%get_power%power".
		List<DeviceModel> devices = DeviceDao.getAllDevice(this);
		for (int i = 0,j=devices.size(); i < j; i++) {
			String mac = devices.get(i).getMac();
			if(devices.get(i).getVersion()!=1) {
				macs+="#"+mac;
			}
		}
		if(macs.startsWith("#")) {
			macs=macs.substring(1);
		}
		// The activity serves as both the message listener and the response-timeout listener, so
		// replies come back through receiveMsg and doWhenTimeOut.
		minaHandler = new MinaHandler(this,this,false);
		String cmd="wan_phone"+"%"+macs+"%"+"get_power"+"%"+"power";
		try {
			// Only the '%'-separated body is Base64-encoded; the "getDevicesVersion:" prefix stays
			// plain text.
			cmd="getDevicesVersion:"+Base64Util.encode(cmd);
			
			LogUtil.logMsg(this, "uuuuuuuuuuu===="+cmd);
			
			// A send failure is only printed, and the loading dialog stays up until its own
			// timeout.
			MinaUtil.sendMsg(minaHandler,cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		firewarelist=(ListView) this.findViewById(R.id.firewarelist);
		
		// Reads the row's values back from the TextViews that the adapter filled, rather than from
		// the list data, and forwards them as extras.
		firewarelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				TextView firewaretitle=(TextView) v.findViewById(R.id.fireware_title);
				TextView fire_old=(TextView) v.findViewById(R.id.fireware_old);
				TextView fire_new=(TextView) v.findViewById(R.id.fireware_new);
				TextView fireware_type=(TextView) v.findViewById(R.id.fireware_type);
				TextView fireware_mac=(TextView) v.findViewById(R.id.fireware_mac);
				String firewarttype=fireware_type.getText()+"";
				
				Bundle bundle=new Bundle();
				bundle.putString("firewaretitle", firewaretitle.getText()+"");
				bundle.putString("firewareold", fire_old.getText()+"");
				bundle.putString("firewarenew", fire_new.getText()+"");
				bundle.putString("firewaretype", firewarttype);
				bundle.putString("mac", fireware_mac.getText()+"");
				// These type strings must match the "fireware_type" values written in
				// handleMessage. Any other type sends no "sm" extra.
				if("k2".equals(firewarttype)) {
					bundle.putString("sm", sm);
				}else if("mini_w".equals(firewarttype)) {
					bundle.putString("sm", miniSm);
				}else if("mini_b".equals(firewarttype)) {
					bundle.putString("sm", miniBlackSm);
				}else if(("k2pro").equals(firewarttype)) {
					bundle.putString("sm", k2proSm);
				}
				Intent intent=new Intent();
				intent.putExtras(bundle);
				intent.setClass(UpdateFirewaresActivity.this, UpdateFirewareDetailActivity.class);
				UpdateFirewaresActivity.this.startActivity(intent);
			}
		});
		
	}

	@Override
	public void receiveMsg(Object message) {
		// The reply is Base64 text decoded as UTF-8. If that encoding were unavailable, backMsg
		// would keep the raw Base64 string, and handleMessage would most likely report that no
		// version info was found.
		String backMsg = message+"";
		LogUtil.logMsg(UpdateFirewaresActivity.this, "uuuuuuuuuuuss==="+backMsg);
		byte[] data=Base64Util.decode(backMsg);
		try {
			backMsg=new String(data,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//发送消息
		Message msg= Message.obtain();
		// what=1 is the only case handleMessage handles.
		msg.what=1;
		msg.obj=backMsg;
		hanlder.sendMessage(msg);
	}
	
	/**
	 * Dismisses the loading dialog and sets the same title through HMTitleUtil.
	 */
	@Override
	public void initHongMiHeader() {
		if(myDialog!=null) {
			myDialog.dismiss();
		}
		HMTitleUtil.setTitle(this.getResources().getString(R.string.updatefireware_tite), null, null, this);
	}

	@Override
	public void doReceive(Intent intent) {
		
	}

	/**
	 * On a MINA response timeout, dismisses dialgo when it is set and shows the timeout toast.
	 */
	@Override
	public void doWhenTimeOut(IoSession session) {
		if(dialgo!=null) {
			dialgo.dismiss();
		}
		Toast.makeText(UpdateFirewaresActivity.this, UpdateFirewaresActivity.this.getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppEvent) {
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case 1:
			String str = msg.obj+"";
			// Reply layout: field 1 holds '#'-separated "mac&version" entries, field 2 the latest
			// k2 version and field 3 its sm. Fields 4/5, 6/7 and 8/9 hold the version and sm for
			// mini_w, mini_b and k2pro. Fewer than 4 fields ends the handling with a toast.
			String[] split = str.split("%");
			if(split.length<4) {
				if(myDialog!=null) {
					myDialog.dismiss();
				}
				Toast.makeText(this, "未检测到版本信息", Toast.LENGTH_SHORT).show();
				break;
			}
			String allDetails = str.split("%")[1];
			String newEest = str.split("%")[2];
			sm=str.split("%")[3];
			// Each later pair is read only when the array reaches its index. For example, a
			// 6-field reply sets miniSm but leaves the mini_b and k2pro values unset.
			if(str.split("%").length>5) {
				miniSm=str.split("%")[5];
			}
			if(str.split("%").length>7) {
				miniBlackSm=str.split("%")[7];
			}
			if(str.split("%").length>9) {
				k2proSm=str.split("%")[9];
			}
			
			// Types whose pair is missing keep "" as their latest version.
			String newMiniEst = "";
			String newMiniBlackEst = "";
			String newK2proEst = "";
			if(str.split("%").length>5) {
				newMiniEst = str.split("%")[4];
			}
			if(str.split("%").length>7) {
				newMiniBlackEst = str.split("%")[6];
			}
			if(str.split("%").length>9) {
				newK2proEst = str.split("%")[8];
			}
			
			String[] details = allDetails.split("#");
			ArrayList<HashMap<String, String>> list=new ArrayList<HashMap<String,String>>();
			for (int i = 0,j=details.length; i <j; i++) {
				String detail=details[i];
				// Entries without '&' are skipped; for example, "A&1.2-3#B" yields only device A.
				if(detail.split("&").length<2) {
					continue;
				}
				String mac = detail.split("&")[0];
				String dm_ssoftver = detail.split("&")[1];
				DeviceModel dm = DeviceDao.getDeviceByMac(this, mac);
				HashMap<String, String> infoMap=new HashMap<String, String>();
				
				String newVersion="";
				
				// The stored version code picks the type and the latest-version field; codes
				// outside 2 to 5 get no row.
				if(dm.getVersion()==2) {
					newVersion=newEest;
					infoMap.put("fireware_type", "k2");
				}else if(dm.getVersion()==3) {
					newVersion=newMiniEst;
					infoMap.put("fireware_type", "mini_w");
				}else if(dm.getVersion()==4) {
					newVersion=newMiniBlackEst;
					infoMap.put("fireware_type", "mini_b");
				}else if(dm.getVersion()==5) {
					newVersion=newK2proEst;
					infoMap.put("fireware_type", "k2pro");
				}else {
					continue;
				}
				
				infoMap.put("fireware_mac", mac);
				infoMap.put("firewaretitle", dm.getName());
				infoMap.put("firewareold", dm_ssoftver);
				infoMap.put("firewarenew", newVersion);
				
				
				// Only the part of the installed version before the first '-' is compared, so
				// "1.2-3" is checked as "1.2". When no newer version exists, the row is labelled
				// as the latest version.
				if(DataUtil.hasNewVersion(dm_ssoftver.split("-")[0], newVersion, false)) {
					infoMap.put("isNewest", "");
				}else {
					infoMap.put("isNewest", "最新版本");
				}
				
				list.add(infoMap);
				
			}
			
			// Each reply replaces the adapter, and the loading dialog is dismissed only after the
			// list is built.
			FirewareListAdapter adapter=new FirewareListAdapter(this, list);
			firewarelist.setAdapter(adapter);
			
			if(myDialog!=null) {
				myDialog.dismiss();
			}
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well. That method does
		// nothing here because the Handler is not subclassed.
		return false;
	}
	
}
