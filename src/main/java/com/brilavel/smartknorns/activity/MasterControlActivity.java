package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.component.ParamButton;
import com.brilavel.smartknorns.database.dao.MasterRemoteControlPannelDao;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 编辑万能遥控器的按键。ShowMasterRCActivity opens it with the remote's id as the int extra
 * "controlId"; the IR and RF panels with "mac" and the int "port" (3031 / 3035) for a new one.
 * A tap on an icon below adds a key with it (the first icon, 自动, is a key showing a title of the
 * user's), a tap on a key offers to remove it; the keys fill the panel in rows of four. Complete
 * saves them as MasterRemoteControlPannelModel rows under cpid = the remote's id, keeping the row
 * (and so the code learned for it, keyed by the row id) of each key left, and opens the remote
 * (ShowMasterRCActivity, which closed itself for the editor); a new remote is saved first, as a
 * type-4 remote with a universalRemoteControl shortcut.
 */
public class MasterControlActivity extends RootActivity {

	private final List<MasterRemoteControlPannelModel> keys = new ArrayList<MasterRemoteControlPannelModel>();
	private FrameLayout mainView;
	private int controlId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_control);
		controlId = getIntent().getIntExtra("controlId", 0);
		String title = getResources().getString(R.string.universal_control);
		if (controlId != 0) {
			title = FinalDb.create(this).findById(controlId, RemoteControlModel.class).getName();
			keys.addAll(MasterRemoteControlPannelDao.getMasterRemoteControlPannelByCpid(this, controlId));
		}
		initCommonHeader(title);
		mainView = (FrameLayout) findViewById(R.id.mainview);
		LinearLayout icons = (LinearLayout) findViewById(R.id.master_icons);
		for (int i = 1; i <= KeyPanelActivity.ICONS.length; i++) {
			final int icon = i;
			Button iconButton = new Button(this);
			iconButton.setBackgroundResource(KeyPanelActivity.ICONS[i - 1]);
			iconButton.setContentDescription(getResources().getStringArray(R.array.universal_key_titles)[i - 1]);
			if (i == 1) {
				iconButton.setText(iconButton.getContentDescription());
			}
			iconButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addKey(icon);
				}
			});
			icons.addView(iconButton);
		}
		showKeys();
	}

	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);
		commonheaderleftbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commonheaderrightbtn.setText(getResources().getString(R.string.complete));
		commonheaderrightbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void addKey(int icon) {
		final MasterRemoteControlPannelModel key = new MasterRemoteControlPannelModel();
		key.setTag("" + new Date().getTime());
		key.setIcon(icon);
		key.setAuto(icon == 1);
		key.setTitle(getResources().getStringArray(R.array.universal_key_titles)[icon - 1]);
		if (icon != 1) {
			keys.add(key);
			showKeys();
			return;
		}
		final EditText name = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.key_title).setView(name)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (name.getText().length() > 0) {
							key.setTitle(name.getText().toString());
						}
						keys.add(key);
						showKeys();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void showKeys() {
		mainView.removeAllViews();
		for (int i = 0; i < keys.size(); i++) {
			final MasterRemoteControlPannelModel key = keys.get(i);
			KeyPanelActivity.place(this, key, i);
			ParamButton button = KeyPanelActivity.createKey(this, key);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(MasterControlActivity.this).setMessage(R.string.key_remove)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									keys.remove(key);
									showKeys();
								}
							}).setNegativeButton(R.string.cancel, null).show();
				}
			});
			mainView.addView(button);
		}
	}

	private void save() {
		if (keys.isEmpty()) {
			Toast.makeText(this, R.string.key_none, Toast.LENGTH_SHORT).show();
			return;
		}
		if (controlId == 0) {
			controlId = RemoteControlPanelIRActivity.addRemote(this, getIntent().getStringExtra("mac"), getIntent().getIntExtra("port", 3031), 4,
					"universal_", getResources().getString(R.string.universal_control), R.drawable.addscene_type10, R.drawable.home_universal,
					"universalRemoteControl");
		}
		List<String> tags = new ArrayList<String>();
		for (MasterRemoteControlPannelModel key : keys) {
			tags.add(key.getTag());
		}
		for (MasterRemoteControlPannelModel row : MasterRemoteControlPannelDao.getMasterRemoteControlPannelByCpid(this, controlId)) {
			if (!tags.contains(row.getTag())) {
				MasterRemoteControlPannelDao.deleteMasterRemoteControlPannelByCpidAndTag(this, controlId, row.getTag());
			}
		}
		for (MasterRemoteControlPannelModel key : keys) {
			key.setCpid(controlId);
			MasterRemoteControlPannelDao.updateOrSaveMasterRemoteControlPannel(this, key);
		}
		Intent intent = new Intent(this, ShowMasterRCActivity.class);
		intent.putExtra("controlId", controlId + "");
		startActivity(intent);
		finish();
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
