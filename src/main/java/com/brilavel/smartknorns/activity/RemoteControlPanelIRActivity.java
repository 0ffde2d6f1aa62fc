package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 红外遥控面板：在"mac"插座的红外插件(端口3031)上添加遥控器。
 * Like the RF panel's curtain and garage items, a tap saves the remote and its home shortcut
 * (addRemote) and opens the remote's screen with its id as the "controlId" string. The air
 * conditioner first asks for its brand and type, by which its codes come from the code library;
 * the universal remote is laid out in MasterControlActivity (mac, port).
 */
public class RemoteControlPanelIRActivity extends RootActivity implements OnClickListener {

	private static final int[] ITEMS = {R.id.ir_air, R.id.ir_tv, R.id.ir_tmall, R.id.ir_radio, R.id.ir_mi,
			R.id.ir_appletv, R.id.ir_gh, R.id.ir_universal};

	private String mac = "";
	private FinalDb db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remotecontrol_panel_ir);
		initCommonHeader(getResources().getString(R.string.remotecontrol_ir_panel));
		db = FinalDb.create(this);
		mac = getIntent().getStringExtra("mac");
		for (int id : ITEMS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);
		commonheaderleftbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ir_air:
			chooseAirBrand();
			break;
		case R.id.ir_tv:
			open(TvControlActivity.class, 2, "tv_", R.string.tv_control, R.drawable.addscene_type4, R.drawable.home_tv, "tvRemoteControl");
			break;
		case R.id.ir_tmall:
			open(TmallControlActivity.class, 5, "tmall_", R.string.tmall_control, R.drawable.addscene_type5, R.drawable.home_tmall,
					"tmallRemoteControl");
			break;
		case R.id.ir_radio:
			open(RadioControlActivity.class, 6, "radio_", R.string.radio_control, R.drawable.addscene_type7, R.drawable.home_radio,
					"radioRemoteControl");
			break;
		case R.id.ir_mi:
			open(MiControlActivity.class, 7, "mi_", R.string.mi_control, R.drawable.addscene_type8, R.drawable.home_mi, "miRemoteControl");
			break;
		case R.id.ir_appletv:
			open(AppleTvControlActivity.class, 8, "apple_", R.string.appletv_control, R.drawable.addscene_type9, R.drawable.home_appletv,
					"appleRemoteControl");
			break;
		case R.id.ir_gh:
			open(GhControlActivity.class, 10, "gehua_", R.string.gh_control, R.drawable.addscene_type13, R.drawable.home_gh, "ghRemoteControl");
			break;
		default:
			Intent intent = new Intent(this, MasterControlActivity.class);
			intent.putExtra("mac", mac);
			intent.putExtra("port", 3031);
			startActivity(intent);
		}
	}

	private void open(Class<?> screen, int type, String dname, int name, int photo, int icon, String shortcutType) {
		int controlId = addRemote(this, mac, 3031, type, dname, getResources().getString(name), photo, icon, shortcutType);
		Intent intent = new Intent(this, screen);
		intent.putExtra("controlId", controlId + "");
		startActivity(intent);
	}

	/**
	 * The air conditioner's brand and type (R.array.air_brands / air_brand_types, shown as
	 * air_brand_names) name its codes in the library, which AirControlActivity fetches; its state
	 * ("on,mode,wind,temp") starts empty.
	 */
	private void chooseAirBrand() {
		final String[] names = getResources().getStringArray(R.array.air_brand_names);
		new AlertDialog.Builder(this).setTitle(R.string.air_brand_choose).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int controlId = addRemote(RemoteControlPanelIRActivity.this, mac, 3031, 1, "air_", names[which], R.drawable.addscene_type6,
						R.drawable.home_air, "airRemoteControl");
				RemoteControlModel controlModel = db.findById(controlId, RemoteControlModel.class);
				controlModel.setBrand(getResources().getStringArray(R.array.air_brands)[which]);
				controlModel.setBrandType(getResources().getStringArray(R.array.air_brand_types)[which]);
				controlModel.setHistory("");
				db.update(controlModel);
				Intent intent = new Intent(RemoteControlPanelIRActivity.this, AirControlActivity.class);
				intent.putExtra("controlId", controlId + "");
				startActivity(intent);
			}
		}).show();
	}

	/**
	 * Saves a remote of the given type on the plug's port and its home shortcut, as the RF panel
	 * does for curtains and garage doors: dname is the prefix plus the time in seconds, status
	 * "open" (AirControlActivity then fetches the codes), the shortcut placed last. Returns the id.
	 */
	static int addRemote(Context context, String mac, int port, int type, String dname, String name, int photo, int icon,
			String shortcutType) {
		FinalDb db = FinalDb.create(context);
		RemoteControlModel controlModel = new RemoteControlModel();
		controlModel.setDname(dname + (int) (new Date().getTime() / 1000));
		controlModel.setName(name);
		controlModel.setPhoto(photo);
		controlModel.setMac(mac);
		controlModel.setPort(port);
		controlModel.setType(type);
		controlModel.setStatus("open");
		db.save(controlModel);
		List<RemoteControlModel> controlModels = db.findAll(RemoteControlModel.class);
		int controlId = controlModels.get(controlModels.size() - 1).getId();

		DeviceModel deviceModel = DeviceDao.getDeviceByMac(context, mac);
		ShortCutModel shortCutModel = new ShortCutModel();
		shortCutModel.setIcon(icon);
		shortCutModel.setIsOn("on");
		shortCutModel.setIsOnline(1);
		shortCutModel.setOrderNo(ShortcutDao.getShortcutCount(context));
		shortCutModel.setRelatedid(controlId);
		shortCutModel.setShortcutType(shortcutType);
		shortCutModel.setTitle(name);
		shortCutModel.setDeviceTitle(deviceModel.getName());
		shortCutModel.setPluginType("other");
		db.save(shortCutModel);
		return controlId;
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void initHongMiHeader() {
	}
}
