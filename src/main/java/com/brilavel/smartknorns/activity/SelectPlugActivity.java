/*
 * Builds the plug list once in onCreate from every stored plugin row. A row is kept only when its
 * plugin type suits the flag, its plug's device row exists and the plug has a shortcut. The list
 * field holds the maps that both the SimpleAdapter and the click handler read, so positions line
 * up. A tap opens the matching panel with the mac, passing the flag on for the door sensor case,
 * and then closes this screen.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择插座：首页添加门磁(flag为"mc"，只列带射频插件的插座)或遥控器(列带红外、射频插件的插座)时有几个插座可用，
 * 在此选一个(插座名和插件图标)，进入它的红外或射频遥控面板，与只有一个可用插座时首页所开的相同
 */
public class SelectPlugActivity extends RootActivity {

	private final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private String flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_shortcut);
		initCommonHeader(getString(R.string.select_plug_title));
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		flag = getIntent().getStringExtra("flag");
		// One entry per plugin row, so a plug with both modules appears twice, each entry leading
		// to its own panel.
		for (DevicePluginModel plugin : FinalDb.create(this).findAll(DevicePluginModel.class)) {
			String pluginName = plugin.getPluginName();
			DeviceModel device = DeviceDao.getDeviceByMac(this, plugin.getMac());
			// rf_module is always usable; ir_module only when flag is not "mc", e.g. flag "mc"
			// with an ir_module row gives false.
			boolean usable = "rf_module".equals(pluginName) || (!"mc".equals(flag) && "ir_module".equals(pluginName));
			if (usable && device != null && ShortcutDao.getDevicesShortcut(this, plugin.getMac()) != null) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("text", device.getName());
				map.put("mac", plugin.getMac());
				map.put("pluginName", pluginName);
				map.put("image", pluginName.equals("ir_module") ? R.drawable.home_remotecontrol_icon : R.drawable.home_rfid_icon);
				list.add(map);
			}
		}
		ListView listView = (ListView) findViewById(R.id.lstv);
		listView.setEmptyView(findViewById(R.id.list_none));
		// Only image and text are shown; mac and pluginName stay in the map for the click handler.
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.select_plug_item, new String[] {"image", "text"},
				new int[] {R.id.image, R.id.name}));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = list.get(position);
				// Only ir_module and rf_module pass the filter, so anything not ir_module opens
				// the RF panel.
				boolean ir = map.get("pluginName").equals("ir_module");
				Intent intent = new Intent(SelectPlugActivity.this, ir ? RemoteControlPanelIRActivity.class : RemoteControlPanelRFActivity.class);
				intent.putExtra("mac", map.get("mac").toString());
				// Forwarding "mc" tells the RF panel the door sensor case started here.
				if ("mc".equals(flag)) {
					intent.putExtra("flag", "mc");
				}
				startActivity(intent);
				// Closing this screen keeps it from being returned to once the panel has been
				// opened.
				finish();
			}
		});
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent) {
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void initHongMiHeader() {
	}
}
