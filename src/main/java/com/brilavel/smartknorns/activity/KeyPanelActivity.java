package com.brilavel.smartknorns.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.brilavel.smartknorns.commonutil.PhoneInfoUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.component.ParamButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.MasterRemoteControlPannelDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

/**
 * 遥控器按键面板：电视、窗帘、天猫魔盒、收音机、车库门、魔力按钮(学习按键)与小米盒子、苹果电视、
 * 歌华机顶盒(按键名)共用，各子类只给出自己的默认按键。
 *
 * It is the universal remote's screen with the kind's own keys: the keys are the
 * MasterRemoteControlPannelModel rows under cpid = the remote's id, which ShowMasterRCActivity and
 * ShowMasterRCRecordActivity draw, and a remote without any yet gets keys() first. Learned-code
 * remotes then learn and send as the universal remote does; named-key remotes (types 7, 8, 10) send
 * operate#3031#emityun#<prefix><key name>, as HomeSceneFragment's scene replay does, and learn
 * nothing. The menu keeps rename and delete; the key editor is the universal remote's alone.
 */
public abstract class KeyPanelActivity extends ShowMasterRCActivity {

	/** Key backgrounds by icon number 1-23, as ShowMasterRCActivity.getResource gives them. */
	static final int[] ICONS = {R.drawable.universal_auto_button, R.drawable.universal_av_button, R.drawable.universal_home_button,
			R.drawable.universal_back_button, R.drawable.universal_add_button, R.drawable.universal_minu_button,
			R.drawable.universal_up_button, R.drawable.universal_down_button, R.drawable.universal_ok_button,
			R.drawable.universal_10_button, R.drawable.universal_1_button, R.drawable.universal_2_button, R.drawable.universal_3_button,
			R.drawable.universal_4_button, R.drawable.universal_5_button, R.drawable.universal_6_button, R.drawable.universal_7_button,
			R.drawable.universal_8_button, R.drawable.universal_9_button, R.drawable.universal_20_button,
			R.drawable.universal_21_button, R.drawable.universal_22_button, R.drawable.universal_23_button};

	private RemoteControlModel controlModel;

	/** The kind's keys for a new remote: {string resource "key_<key name>", icon 1-23}. */
	protected abstract int[][] keys();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int controlId = Integer.parseInt(getIntent().getStringExtra("controlId"));
		controlModel = FinalDb.create(this).findById(controlId, RemoteControlModel.class);
		if (MasterRemoteControlPannelDao.getMasterRemoteControlPannelByCpid(this, controlId).isEmpty()) {
			int[][] keys = keys();
			for (int i = 0; i < keys.length; i++) {
				String name = getResources().getResourceEntryName(keys[i][0]);
				MasterRemoteControlPannelModel row = new MasterRemoteControlPannelModel();
				row.setCpid(controlId);
				row.setTag(name.substring(name.indexOf('_') + 1));
				row.setTitle(getResources().getString(keys[i][0]));
				row.setIcon(keys[i][1]);
				row.setAuto(keys[i][1] == 1);
				place(this, row, i);
				MasterRemoteControlPannelDao.saveMasterRemoteControlPannel(this, row);
			}
		}
		super.onCreate(savedInstanceState);
		pop.getContentView().findViewById(R.id.updatename1).setVisibility(View.GONE);
		pop.getContentView().findViewById(R.id.scene_control_menu_updatename).setVisibility(View.GONE);
	}

	/** The scene replay's key-name prefix for a remote type, null for learned-code remotes. */
	static String prefix(int type) {
		return type == 7 ? "xiaomi_tv_" : type == 8 ? "apple_tv_" : type == 10 ? "gehua_tv_" : null;
	}

	@Override
	public void onClick(View v) {
		String prefix = prefix(controlModel.getType());
		if (prefix == null) {
			super.onClick(v);
		} else {
			send(this, controlModel, "operate#3031#emityun#" + prefix + v.getTag());
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return prefix(controlModel.getType()) == null && super.onLongClick(v);
	}

	/** Sends "wan_phone%<phone mac>%<device password>%<payload>%uart" to the remote's plug. */
	static void send(Context context, RemoteControlModel controlModel, String payload) {
		DeviceModel deviceModel = DeviceDao.getDeviceByMac(context, controlModel.getMac());
		String phoneMac = PhoneInfoUtil.getPhoneMac(context);
		String msgStr = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%" + payload + "%uart";
		XMPPUtil.getInstance(context).sendEncodeMessage(controlModel.getMac() + "@device-hub.example", msgStr, context, new Handler(),
				phoneMac, deviceModel, "", new MinaHandler());
	}

	/** Places the i-th key of a panel on a grid of key-sized cells, four to a row. */
	static void place(Context context, MasterRemoteControlPannelModel row, int i) {
		int size = context.getResources().getDimensionPixelOffset(R.dimen.tv_control_iconsize);
		int cell = size + size / 4;
		row.setX(size / 4 + i % 4 * cell);
		row.setY(size / 4 + i / 4 * cell);
	}

	/** A key as ShowMasterRCActivity draws one: at x, y in the panel, its icon, its title when auto. */
	static ParamButton createKey(Context context, MasterRemoteControlPannelModel row) {
		int size = context.getResources().getDimensionPixelOffset(R.dimen.tv_control_iconsize);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		params.leftMargin = row.getX();
		params.topMargin = row.getY();
		ParamButton key = new ParamButton(context);
		key.setTag(row.getTag());
		key.setBackgroundResource(row.getIcon() >= 1 && row.getIcon() <= ICONS.length ? ICONS[row.getIcon() - 1] : ICONS[0]);
		key.setParamBool(row.isAuto());
		if (row.isAuto()) {
			key.setText(row.getTitle());
			key.setTextColor(context.getResources().getColor(R.color.black));
		}
		key.setContentDescription(row.getTitle());
		key.setLayoutParams(params);
		key.setBtnId(row.getId());
		return key;
	}
}
