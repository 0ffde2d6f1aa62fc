/*
 * Lists the names of the devices that ShortcutDao reports as having no home-screen shortcut, and
 * shows an empty-state view when there are none. Tapping an entry adds a shortcut for that
 * device's id, shows a confirmation toast and closes the screen.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加到首页：列出已找到(局域网发现或配置过，存在本地)却不在首页的插座，点一个即在首页为它添加格子并返回
 */
public class AddShortcutActivity extends RootActivity {

	/**
	 * Loaded once in onCreate; its order matches the names shown, so a tapped position indexes
	 * straight into it.
	 */
	private List<DeviceModel> devices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_shortcut);
		initCommonHeader(getString(R.string.add_shortcut_title));
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The header has no right-hand action here; INVISIBLE keeps the button's space in the
		// layout.
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		devices = ShortcutDao.getNoShortcutDevice(this);
		List<String> names = new ArrayList<String>();
		for (DeviceModel device : devices) {
			names.add(device.getName());
		}
		ListView list = (ListView) findViewById(R.id.lstv);
		// The list_none view is shown instead of the list when the adapter holds no names.
		list.setEmptyView(findViewById(R.id.list_none));
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.dialog_list_item, R.id.name, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShortcutDao.addShortcutByDeviceid(AddShortcutActivity.this, devices.get(position).getId());
				Toast.makeText(AddShortcutActivity.this, getString(R.string.add_shortcut_done), Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/**
	 * The base class's event, broadcast and header hooks do nothing on this screen.
	 */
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
