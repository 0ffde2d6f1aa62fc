/*
 * Builds one button per stored key row of the remote and sends each tapped key at once; while the
 * record flag is on, each tap also appends a step to recordList. The record button toggles that
 * flag. Each start clears the list, and each toggle adds a begin or end marker step that carries
 * the record button's own id. Play is enabled only after a recording ends. It reposts the steps on
 * the shared Handler by their offsets from the first step and re-clicks the matching buttons. That
 * sends the keys again but records nothing, because the flag is then off.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.component.ParamButton;
import com.brilavel.smartknorns.database.dao.MasterRemoteControlPannelDao;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneRecordModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 录制按键名遥控器(小米盒子、苹果电视、歌华机顶盒)的场景动作，AddSceneDeviceListActivity以
 * startActivityForResult打开(controlId)。
 *
 * Recording goes as in ShowMasterRCRecordActivity, over the remote's keys (its
 * MasterRemoteControlPannelModel rows): the record button starts ("begin") and ends ("end") a
 * recording, each key pressed is sent and, while recording, kept with its time; play presses them
 * again with their gaps. Complete saves the steps as SceneRecordModel rows with the key name in
 * buttonEname, which the scene replay (HomeSceneFragment) sends as <prefix><buttonEname>, and
 * returns title, controlId and recordIdx (the rows' ids, comma-joined).
 */
public class NamedKeyRecordActivity extends SuperBaseActivity implements OnClickListener {

	private final List<SceneRecordModel> recordList = new ArrayList<SceneRecordModel>();
	private final Handler handler = new Handler();
	private FinalDb db;
	private RemoteControlModel controlModel;
	private FrameLayout mainView;
	private boolean isRecord = false;
	private ImageButton recordButton;
	private ImageButton playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showmasterrc_pannel_record);
		db = FinalDb.create(this);
		// The controlId extra is a decimal string rather than an int extra, so it is parsed before
		// the lookup.
		controlModel = db.findById(Integer.parseInt(getIntent().getStringExtra("controlId")), RemoteControlModel.class);
		initCommonHeader(controlModel.getName());
		mainView = (FrameLayout) findViewById(R.id.mainview);
		// This activity is the one click listener for every key button, so taps reach onClick
		// below.
		for (MasterRemoteControlPannelModel row : MasterRemoteControlPannelDao.getMasterRemoteControlPannelByCpid(this, controlModel.getId())) {
			ParamButton key = KeyPanelActivity.createKey(this, row);
			key.setOnClickListener(this);
			mainView.addView(key);
		}
		recordButton = (ImageButton) findViewById(R.id.recordButton);
		playButton = (ImageButton) findViewById(R.id.playButton);
		recordButton.setBackgroundResource(R.drawable.air_record_on);
		// Play stays off until a recording has ended, so play() always finds at least the begin
		// marker in recordList.
		playButton.setEnabled(false);
		recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new start drops the previous steps; the begin/end markers get no buttonEname,
				// which complete() uses to leave them out of the title.
				isRecord = !isRecord;
				if (isRecord) {
					recordList.clear();
				}
				addRecord(recordButton.getId(), isRecord ? "begin" : "end", null);
				recordButton.setBackgroundResource(isRecord ? R.drawable.air_record_stop : R.drawable.air_record_on);
				playButton.setBackgroundResource(isRecord ? R.drawable.air_record_play_off : R.drawable.air_record_play_on);
				playButton.setEnabled(!isRecord);
				Toast.makeText(NamedKeyRecordActivity.this, isRecord ? R.string.record_started : R.string.record_ended, Toast.LENGTH_SHORT)
						.show();
			}
		});
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons stay disabled until the end marker's step runs in play(), so a
				// replay cannot overlap a new recording or another replay.
				recordButton.setEnabled(false);
				playButton.setEnabled(false);
				Toast.makeText(NamedKeyRecordActivity.this, R.string.play_started, Toast.LENGTH_SHORT).show();
				play();
			}
		});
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
				complete();
			}
		});
	}

	@Override
	public void onClick(View v) {
		ParamButton key = (ParamButton) v;
		KeyPanelActivity.send(this, controlModel, "operate#3031#emityun#" + KeyPanelActivity.prefix(controlModel.getType()) + key.getTag());
		if (isRecord) {
			// A step keeps the key's id, its shown label as buttonName and its tag as buttonEname,
			// the part that is sent after the prefix.
			addRecord(key.getBtnId(), key.getContentDescription().toString(), key.getTag().toString());
		}
	}

	private void addRecord(int buttonId, String buttonName, String buttonEname) {
		SceneRecordModel recordModel = new SceneRecordModel();
		recordModel.setControlId(controlModel.getId());
		recordModel.setButtonId(buttonId);
		recordModel.setButtonName(buttonName);
		recordModel.setButtonEname(buttonEname);
		// Press times in milliseconds become play() delays, e.g. steps stamped 1000, 1800 and 3000
		// replay at 0, 800 and 2000 ms.
		recordModel.setPressTime(new Date().getTime());
		recordList.add(recordModel);
	}

	/** Presses the recorded keys again, each after its gap from the step before. */
	private void play() {
		// Delays are offsets from the first step, the begin marker, so the replay keeps the
		// recorded gaps but starts at once.
		long begin = recordList.get(0).getPressTime();
		for (final SceneRecordModel recordModel : recordList) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The end marker is the last step added, so the buttons come back only after
					// every key step has been posted and run.
					if (recordModel.getButtonName().equals("end")) {
						recordButton.setEnabled(true);
						playButton.setEnabled(true);
						Toast.makeText(NamedKeyRecordActivity.this, R.string.play_ended, Toast.LENGTH_SHORT).show();
					}
					// Steps find their buttons by btnId, so every button carrying that id is
					// clicked.
					for (int i = 0; i < mainView.getChildCount(); i++) {
						ParamButton key = (ParamButton) mainView.getChildAt(i);
						if (key.getBtnId() == recordModel.getButtonId()) {
							key.performClick();
						}
					}
				}
			}, recordModel.getPressTime() - begin);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops pending replay steps so none run and click views after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void complete() {
		// Only key steps have a buttonEname, and their labels form the title, e.g. keys Power then
		// OK give "Power + OK".
		List<String> names = new ArrayList<String>();
		for (SceneRecordModel recordModel : recordList) {
			if (recordModel.getButtonEname() != null) {
				names.add(recordModel.getButtonName());
			}
		}
		// Without any key press the result would carry no action, so the user is asked to record
		// first and nothing is saved.
		if (names.isEmpty()) {
			Toast.makeText(this, R.string.record_first, Toast.LENGTH_SHORT).show();
			return;
		}
		// Markers are saved too, so recordIdx lists their ids along with the key steps' ids.
		for (SceneRecordModel recordModel : recordList) {
			db.save(recordModel);
		}
		// The rows just saved are the last ones, as ShowMasterRCRecordActivity.getRecordIdx takes them.
		List<SceneRecordModel> saved = db.findAll(SceneRecordModel.class);
		List<String> ids = new ArrayList<String>();
		// With 3 steps and 20 rows in the table, subList(17, 20) picks the 18th to 20th rows.
		for (SceneRecordModel recordModel : saved.subList(saved.size() - recordList.size(), saved.size())) {
			ids.add("" + recordModel.getId());
		}
		// The caller gets the joined title, the controlId string as received and the ids
		// comma-joined, e.g. "41,42,43".
		Intent i = new Intent();
		i.putExtra("title", TextUtils.join(" + ", names));
		i.putExtra("controlId", getIntent().getStringExtra("controlId"));
		i.putExtra("recordIdx", TextUtils.join(",", ids));
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	/**
	 * The base class's connection, broadcast and header hooks are left empty; this screen acts
	 * only on its own buttons.
	 */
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
