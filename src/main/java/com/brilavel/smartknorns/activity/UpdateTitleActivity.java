/*
 * Edits the display name of a device, scene, remote control or plugin. onCreate reads the target
 * from the extras and pre-fills the text field. save() writes the new name to the matching table
 * and, when a shortcut exists for that target, renames the shortcut too.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.dao.SceneDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

/**
 * 修改名称。extras：type 要改的对象，name 当前名称(可无)，updatetitle 标题头(可无，默认"修改名称")。
 * type为"deviceInfo"、"plc"时title是插座mac，改设备名及其快捷方式；"sceneInfo"改id场景的名称；
 * "remoteControl"改id遥控器的名称及其快捷方式；其他(插件，如"rt_plugs"、"tp_plugs"、"yg_module"、"ir_module")
 * title是插座mac，改该插座上这种插件("_plugs"即"_module")快捷方式的名称
 */
public class UpdateTitleActivity extends RootActivity {

	private EditText nameET;
	private String type;
	private String title;
	/**
	 * Read with getInt, so it is 0 when the extra is absent. Only the scene and remote-control
	 * branches use it.
	 */
	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_title);
		Bundle bundle = getIntent().getExtras();
		type = bundle.getString("type");
		title = bundle.getString("title");
		id = bundle.getInt("id");
		String heading = bundle.getString("updatetitle");
		// A missing updatetitle extra falls back to the default heading string.
		initCommonHeader(heading == null ? getString(R.string.update_title_default) : heading);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commonheaderrightbtn.setText(getString(R.string.complete));
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		nameET = (EditText) findViewById(R.id.update_title_name);
		String name = bundle.getString("name");
		// Only device types look up the stored device, and only to fill the field when no name
		// extra was given. Other types start with an empty field in that case.
		DeviceModel dm = isDevice() ? DeviceDao.getDeviceByMac(this, title) : null;
		if (name == null && dm != null) {
			name = dm.getName();
		}
		nameET.setText(name == null ? "" : name);
	}

	private boolean isDevice() {
		return "deviceInfo".equals(type) || "plc".equals(type);
	}

	private void save() {
		// The text is trimmed before the check, so a name made only of spaces counts as empty. In
		// that case nothing is written and the screen stays open.
		String name = ("" + nameET.getText()).trim();
		if ("".equals(name)) {
			Toast.makeText(this, getString(R.string.update_title_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		ShortCutModel scm;
		// Scenes have no shortcut to rename, so scm stays null and the shortcut step is skipped.
		if ("sceneInfo".equals(type)) {
			SceneModel scene = SceneDao.getSceneById(this, id);
			scene.setSceneName(name);
			SceneDao.updateScene(this, scene);
			scm = null;
		} else if ("remoteControl".equals(type)) {
			RemoteControlModel control = RemoteControlDao.getControlById(this, id);
			control.setName(name);
			// The remote control is written through a FinalDb instance created here rather than
			// through RemoteControlDao.
			FinalDb.create(this, false).update(control);
			scm = ShortcutDao.getShortCutModelByControlId(this, id);
		} else if (isDevice()) {
			DeviceModel dm = DeviceDao.getDeviceByMac(this, title);
			dm.setName(name);
			DeviceDao.updateDevice(this, dm);
			// Device shortcuts are found by the mac in title, the same key used to load the
			// device.
			scm = ShortcutDao.getDevicesShortcut(this, title);
		} else {
			// Plugin types are mapped to the shortcut's module type, for example "rt_plugs"
			// becomes "rt_module". "ir_module" and "yg_module" pass through unchanged. Only the
			// shortcut is renamed here.
			scm = ShortcutDao.getShortcutModelByMacAndPluginType(this, title, type.replace("_plugs", "_module"));
		}
		// When no shortcut exists, only the underlying record (if any) is renamed, and the success
		// toast is still shown.
		if (scm != null) {
			scm.setTitle(name);
			ShortcutDao.updateShortcut(this, scm);
		}
		Toast.makeText(this, getString(R.string.update_title_done), Toast.LENGTH_SHORT).show();
		finish();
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
