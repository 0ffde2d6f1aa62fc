/*
 * Keeps the scene's actions in details, the one list that is edited. Every change (loading,
 * inserting a picked action, removing on long press) is followed by showDetails, which rebuilds
 * the adapter's rows from it. Nothing is written until doSave, which deletes the scene's stored
 * actions and saves the list again, so leaving with the back button leaves the database untouched.
 * Request code 1 links selectAction to onActivityResult, and the picker hands operationType back
 * so the result knows where to insert.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilavel.smartknorns.adapter.AddSceneBehindListAdapter;
import com.brilavel.smartknorns.adapter.SceneDataAdapter;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.DateUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.database.dao.SceneDao;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 编辑场景的动作列表。SceneDetailActivity 以请求码3打开，场景已有动作时带 {actionType=edit, sceneId}。
 * "添加动作"（operationType add，接在最后）或点一行（operationType 为行号，插在该行前）打开
 * AddSceneDeviceListActivity 选一个动作：延时（type 1）、插座/报警器开关（2、3、14-17，带 mac、action）、
 * 遥控按键（4-13，带 controlId 和 groupString 或 recordIdx）；长按一行删除。
 * "完成"时还没有场景就先建一个（默认名称，保存场景时 SceneDetailActivity 再打开改名），
 * 动作按顺序存成该场景的 SceneDetailModel，返回 {sceneId}。第一次打开时先显示添加场景的引导（AddSceneGuildActivity）。
 */
public class AddSceneActivity extends RootActivity {

	private FinalDb db;
	/**
	 * Null or empty means the scene does not exist yet; doSave then creates it and fills this in.
	 */
	private String sceneId;
	/**
	 * Actions in play order; positions match the list rows one to one, which is why a row position
	 * is used directly as an insert or delete index.
	 */
	private List<SceneDetailModel> details = new ArrayList<SceneDetailModel>();
	/**
	 * Row maps for SceneDataAdapter with keys img and title, rebuilt from details by showDetails;
	 * a change made only here is lost on the next rebuild.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private SceneDataAdapter adapter;

	/**
	 * 系统的 API 级别（AddSceneDeviceListActivity 据此选用带秒的时间选择框）
	 */
	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_scene);
		initCommonHeader(getResources().getString(R.string.add_scene_title));
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commonheaderrightbtn.setText(getResources().getString(R.string.complete));
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave();
			}
		});

		db = FinalDb.create(this);
		sceneId = getIntent().getStringExtra("sceneId");
		// Stored actions are loaded only in edit mode; sceneId must then be a numeric string,
		// because it is parsed into the where clause, e.g. "7" gives sceneId=7.
		if ("edit".equals(getIntent().getStringExtra("actionType"))) {
			details.addAll(db.findAllByWhere(SceneDetailModel.class, "sceneId=" + Integer.parseInt(sceneId)));
		}

		ListView add_scene_list = (ListView) findViewById(R.id.add_scene_list);
		adapter = new SceneDataAdapter(this, list);
		add_scene_list.setAdapter(adapter);
		add_scene_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position travels as operationType so the new action is inserted before
				// this row; tapping row 2 of 4 puts the new action at index 2 and moves the old
				// one to 3.
				selectAction("" + position);
			}
		});
		add_scene_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertUtil.showDialog(AddSceneActivity.this, getResources().getString(R.string.title_alert),
						getResources().getString(R.string.add_scene_delete), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The position is the tapped row, and rows match details one to
								// one, so removing by index drops exactly that action before the
								// list is rebuilt.
								details.remove(position);
								showDetails();
							}
						});
				return true;
			}
		});
		findViewById(R.id.add_scene_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAction("add");
			}
		});
		showDetails();
		// 第一次添加场景时先显示操作引导（只显示一次）
		if (!"yes".equals(LocalInfoUtil.getValueFromSP(this, "initInfo", "addSceneGuild"))) {
			LocalInfoUtil.saveValue(this, "initInfo", "addSceneGuild", "yes");
			startActivity(new Intent(this, AddSceneGuildActivity.class));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page resume and pause are reported to the analytics agent for this activity.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void selectAction(String operationType) {
		Intent intent = new Intent(this, AddSceneDeviceListActivity.class);
		intent.putExtra("operationType", operationType);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed result from the action picker is used; a cancelled pick adds nothing.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			SceneDetailModel model = new SceneDetailModel();
			int type = Integer.parseInt(data.getStringExtra("type"));
			model.setType(type);
			model.setTitle(data.getStringExtra("title"));
			// The extras decide the kind: type 1 is a delay with hour, minute and second; any
			// result carrying mac is a switch action with an action code; anything else is a
			// remote key with controlId, groupString and recordIdx.
			if (type == 1) {
				model.setHour(Integer.parseInt(data.getStringExtra("hour")));
				model.setMinute(Integer.parseInt(data.getStringExtra("minute")));
				model.setSecond(Integer.parseInt(data.getStringExtra("second")));
			} else if (data.getStringExtra("mac") != null) {
				model.setMac(data.getStringExtra("mac"));
				model.setAction(Integer.parseInt(data.getStringExtra("action")));
			} else {
				model.setControlId(Integer.parseInt(data.getStringExtra("controlId")));
				model.setGroupString(data.getStringExtra("groupString"));
				model.setRecordIdx(data.getStringExtra("recordIdx"));
			}
			String operationType = data.getStringExtra("operationType");
			// "add" appends at the end; any other value is the tapped row index, and the action is
			// inserted there.
			if ("add".equals(operationType)) {
				details.add(model);
			} else {
				details.add(Integer.parseInt(operationType), model);
			}
			showDetails();
		}
	}

	private void showDetails() {
		list.clear();
		for (SceneDetailModel model : details) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The image is chosen from the action type through
			// AddSceneBehindListAdapter.getTypeImage; the title is shown as stored.
			map.put("img", AddSceneBehindListAdapter.getTypeImage(model.getType()));
			map.put("title", model.getTitle());
			list.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	private void doSave() {
		// A new scene gets the default name, image 1, status 1 and an orderNo equal to the current
		// scene count, so it comes after the existing ones; with 3 scenes it gets orderNo 3.
		if (sceneId == null || "".equals(sceneId)) {
			SceneModel scene = new SceneModel();
			scene.setSceneName(getResources().getString(R.string.scene_default_name));
			scene.setSceneImage(1);
			scene.setAddtime(DateUtil.getNowDate("yyyy-MM-dd HH:mm:ss"));
			scene.setStatus(1);
			scene.setOrderNo(SceneDao.getAllScene(this).size());
			db.save(scene);
			// The new id is read back as the highest id in the scene table, taken as the row just
			// saved.
			sceneId = "" + db.findAll(SceneModel.class, "id desc").get(0).getId();
		}
		// Old rows for the scene are deleted first, then every action is saved one by one in list
		// order with sceneId set and detailStatus 0; an empty list leaves the scene with no
		// actions.
		SceneDao.deleteSceneDetailBySceneId(this, "sceneId=" + Integer.parseInt(sceneId));
		for (SceneDetailModel model : details) {
			model.setSceneId(Integer.parseInt(sceneId));
			model.setDetailStatus(0);
			db.save(model);
		}
		Intent intent = new Intent();
		// The caller always receives sceneId, whether newly assigned or passed in.
		intent.putExtra("sceneId", sceneId);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The base class's event, broadcast and header hooks do nothing on this screen.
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
