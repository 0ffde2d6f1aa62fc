/*
 * Builds a list of tasks that can be inserted into a scene and returns the user's choice to the
 * caller as a result Intent. The entries are a delay entry, switch devices that have a shortcut,
 * gas-sensor plugins, and remote controls with an enabled shortcut. getList fills behindList from
 * FinalDb and ShortcutDao and tags each row Map with an integer "type", and the item click handler
 * branches on that value. Type 1 opens a time picker, switch types open a single-choice dialog,
 * and remote-control types start a record activity; onActivityResult then copies that activity's
 * reply into this activity's result. The caller's "operationType" extra is echoed back unchanged
 * in each result Intent.
 */
package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.adapter.AddSceneBehindListAdapter;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.ChoiceOnClickListener;
import com.brilavel.smartknorns.commonutil.MyTimePickerDialog;
import com.brilavel.smartknorns.commonutil.TimePicker;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

public class AddSceneDeviceListActivity extends SuperBaseActivity {

	/**
	 * Created in onCreate before getList runs, because getList queries it.
	 */
	private FinalDb db = null;
	private AddSceneBehindListAdapter behindAdapter;
	/**
	 * Rows shown in the list; the adapter receives this same instance, so a click position indexes
	 * directly into it. getList appends without clearing, so it is meant to run once per activity.
	 */
	private List<Map<String, Object>> behindList = new ArrayList<Map<String, Object>>();

	@Override
	public void onResume() {
		super.onResume();
		// Analytics failures are printed and swallowed so that resuming the activity does not
		// fail.
		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void initCommonHeader(String title){
		super.initCommonHeader(title);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AddSceneDeviceListActivity.this.finish();
			}
		});
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_scene_devicelist);
		initCommonHeader("插入任务");
		// Must come before getList below, which reads devices and remote controls through db.
		db = FinalDb.create(this);
		ListView listView = (ListView) findViewById(R.id.devicelist);

		behindAdapter = new AddSceneBehindListAdapter(this, getList());
		listView.setAdapter(behindAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked position, valid here because the adapter was built from
				// behindList itself.
				Map<String, Object> map = behindList.get(arg2);
				// Row types are stored as autoboxed Integers, so equals(1) compares against
				// Integer 1.
				if (map.get("type").equals(1)) {
					// On API 11 and above a custom picker that also offers seconds is used; older
					// versions use the platform picker and report seconds as "0".
					if(AddSceneActivity.getAndroidSDKVersion() >= 11){
						// Starts at 0 h 5 min 0 s in 24-hour mode.
						MyTimePickerDialog mTimePicker = new MyTimePickerDialog(
								new ContextThemeWrapper(
										AddSceneDeviceListActivity.this,
										R.style.NiceAlertDialog),
										new MyTimePickerDialog.OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker view,
											int hourOfDay, int minute, int seconds) {
										// Only non-zero units are appended; for example 0 h 5 min
										// 30 s gives "5" plus the minute string plus "30" plus the
										// second string. If all three are zero the title is just
										// the delay string.
										String time = "";
										if (hourOfDay != 0) {
											time = time
													+ hourOfDay
													+ getResources().getString(
															R.string.hour);
										}
										if (minute != 0) {
											time = time
													+ minute
													+ getResources()
															.getString(
																	R.string.minute);
										}
										if (seconds != 0) {
											time = time
													+ seconds
													+ getResources().getString(
															R.string.second);
										}
										Intent i = new Intent();
										String type = getIntent().getStringExtra(
												"operationType");
										i.putExtra("operationType", type);
										i.putExtra("title", getResources()
												.getString(R.string.delay)
												+ time);
										// The result carries type "1" plus hour, minute and second
										// as decimal strings.
										i.putExtra("type", "1");
										i.putExtra("hour", "" + hourOfDay);
										i.putExtra("minute", "" + minute);
										i.putExtra("second", ""
												+ seconds);
										setResult(RESULT_OK, i);
										finish();
									}
								}, 0, 5, 0, true);
						mTimePicker.show();
					}else{
						// Starts at 0:05 in 24-hour mode; this branch has no seconds field.
						TimePickerDialog time = new TimePickerDialog(
								new ContextThemeWrapper(
										AddSceneDeviceListActivity.this,
										R.style.NiceAlertDialog),
								new TimePickerDialog.OnTimeSetListener() {

									@Override
									public void onTimeSet(android.widget.TimePicker view,
											int hourOfDay, int minute) {
										Map<String, Object> m = new HashMap<String, Object>();
										String time = "";
										if (hourOfDay != 0) {
											time = time
													+ hourOfDay
													+ getResources().getString(
															R.string.hour);
										}
										if (minute != 0) {
											time = time
													+ minute
													+ getResources()
															.getString(
																	R.string.minute);
										}
										Intent i = new Intent();
										String type = getIntent().getStringExtra(
												"operationType");
										i.putExtra("operationType", type);
										i.putExtra("title", getResources()
												.getString(R.string.delay)
												+ time);
										i.putExtra("type", "1");
										i.putExtra("hour", "" + hourOfDay);
										i.putExtra("minute", "" + minute);
										i.putExtra("second", "0");
										setResult(RESULT_OK, i);
										finish();
									}
								}, 0, 5, true);
						time.setTitle(getResources().getString(R.string.pleaseSelectDelayTime));
						time.show();
					}
				}
				// Switch-style rows: types 2, 3, 14, 15 and 17 come from device versions and type
				// 16 comes from gas-sensor plugins.
				if (map.get("type").equals(2) || map.get("type").equals(3) || map.get("type").equals(14) || map.get("type").equals(15)
						|| map.get("type").equals(16) || map.get("type").equals(17)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(
									AddSceneDeviceListActivity.this,
									R.style.NiceAlertDialog));

					builder.setTitle(getResources().getString(R.string.pleaseSelectTask));
					// Records the selected index, which the OK handler reads back through
					// getWhich.
					ChoiceOnClickListener chooseListener = new ChoiceOnClickListener();
					
					// Types 3 and 17 share one option array, 16 uses another, and 2, 14 and 15 use
					// the default; item 0 is pre-checked.
					if(map.get("type").equals(3) || map.get("type").equals(17)){
						builder.setSingleChoiceItems(R.array.openOrClose2, 0, chooseListener);
					}else if(map.get("type").equals(16)){
						builder.setSingleChoiceItems(R.array.openOrClose3, 0, chooseListener);
					}else{
						builder.setSingleChoiceItems(R.array.openOrClose, 0, chooseListener);						
					}

					DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							Intent i = new Intent();
							String type = getIntent().getStringExtra(
									"operationType");
							i.putExtra("operationType", type);
							// The title is the row title, a space, then the label for the chosen
							// index. The action is that index as a decimal string.
							i.putExtra("title", map.get("title")
									+ " " + intToString(chooseListener.getWhich()));
							i.putExtra("action", "" + chooseListener.getWhich());
							i.putExtra("type", map.get("type").toString());
							// The mac, isNew and status keys are set only on device and gas-sensor
							// rows, which are the only rows that reach this dialog.
							i.putExtra("mac", map.get("mac").toString());
							i.putExtra("isNew", map.get("isNew").toString());
							i.putExtra("status", map.get("status").toString());
							i.putExtra("deviceName", map.get("title").toString());
							setResult(RESULT_OK, i);
							finish();
							dialogInterface.dismiss();
						}

						// Index 0 and 1 map to open and close, using fixed alarm texts for type 16
						// instead. Index 2 and 3 map to the lamp strings, and any other index
						// gives an empty string.
						private String intToString(int swich){
							String result = "";
							switch(swich){
							case 0:
								if(map.get("type").equals(16)){
									result = "报警开";
								}else{
									result = getResources().getString(R.string.open);
								}								
								break;
							case 1:
								if(map.get("type").equals(16)){
									result = "报警关";
								}else{
									result = getResources().getString(R.string.close);
								}								
								break;
							case 2:
								result = getResources().getString(R.string.lampOpen);
								break;
							case 3:
								result = getResources().getString(R.string.lampClose);
								break;
							}
							return result;
						}
					};
					builder.setPositiveButton(getResources().getString(R.string.ok), btnListener);
					builder.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					Dialog dialog = builder.create();
					dialog.show();
				}
				// Each remote-control type starts its record activity with a request code equal to
				// the row type, so onActivityResult can recover the type from requestCode.
				// controlId holds the model id, converted with toString.
				if(map.get("type").equals(6)){
					Intent i = new Intent(
							AddSceneDeviceListActivity.this,
							AirControlRecordActivity.class);
					i.putExtra("controlId", map.get("controlId").toString());
					AddSceneDeviceListActivity.this.startActivityForResult(i, 6);
				}
				if(map.get("type").equals(4)){
					Intent i = new Intent(
							AddSceneDeviceListActivity.this,
							TvControlRecordActivity.class);
					i.putExtra("controlId", map.get("controlId").toString());
					AddSceneDeviceListActivity.this.startActivityForResult(i, 4);
				}
				if(map.get("type").equals(11)){
					Intent i = new Intent(
							AddSceneDeviceListActivity.this,
							CurtainControlRecordActivity.class);
					i.putExtra("controlId", map.get("controlId").toString());
					AddSceneDeviceListActivity.this.startActivityForResult(i, 11);
				}
				// Only one branch can match because each row has a single type value.
				if(map.get("type").equals(10)){
					Intent i = new Intent(
							AddSceneDeviceListActivity.this,
							ShowMasterRCRecordActivity.class);
					i.putExtra("controlId", map.get("controlId").toString());
					AddSceneDeviceListActivity.this.startActivityForResult(i, 10);
				}else if(map.get("type").equals(5)){
					Intent i = new Intent(
							AddSceneDeviceListActivity.this,
							TmallControlRecordActivity.class);
					i.putExtra("controlId", map.get("controlId").toString());
					AddSceneDeviceListActivity.this.startActivityForResult(i, 5);
				}else if(map.get("type").equals(7)){
					Intent i = new Intent(
							AddSceneDeviceListActivity.this,
							RadioControlRecordActivity.class);
					i.putExtra("controlId", map.get("controlId").toString());
					AddSceneDeviceListActivity.this.startActivityForResult(i, 7);
				}else if(map.get("type").equals(8)){
					Intent i = new Intent(
							AddSceneDeviceListActivity.this,
							MiControlRecordActivity.class);
					i.putExtra("controlId", map.get("controlId").toString());
					AddSceneDeviceListActivity.this.startActivityForResult(i, 8);
				}else if(map.get("type").equals(9)){
					Intent i = new Intent(
							AddSceneDeviceListActivity.this,
							AppleTvControlRecordActivity.class);
					i.putExtra("controlId", map.get("controlId").toString());
					AddSceneDeviceListActivity.this.startActivityForResult(i, 9);
				}else if(map.get("type").equals(12)){
					Intent i = new Intent(
							AddSceneDeviceListActivity.this,
							GarageControlRecordActivity.class);
					i.putExtra("controlId", map.get("controlId").toString());
					AddSceneDeviceListActivity.this.startActivityForResult(i, 12);
				}else if(map.get("type").equals(13)){
					Intent i = new Intent(
							AddSceneDeviceListActivity.this,
							GhControlRecordActivity.class);
					i.putExtra("controlId", map.get("controlId").toString());
					AddSceneDeviceListActivity.this.startActivityForResult(i, 13);
				}			
			}
		});

	}

	/**
	 * Rows are added in this order: the delay entry, then devices, then gas-sensor plugins, then
	 * remote controls.
	 */
	public List<Map<String, Object>> getList() {

		Map<String, Object> map = new HashMap<String, Object>();

		map.put("type", 1);
		map.put("title", "延时功能");
		behindList.add(map);

		// Versions 3 and 4 are fetched in one query; the mapping below still gives them different
		// row types.
		List<DeviceModel> devicelist1 = db.findAllByWhere(DeviceModel.class, "version=1");
		List<DeviceModel> devicelist2 = db.findAllByWhere(DeviceModel.class, "version=2");
		List<DeviceModel> devicelist3 = db.findAllByWhere(DeviceModel.class, "version=3 or version=4");
		List<DeviceModel> devicelistk2Pro = db.findAllByWhere(DeviceModel.class, "version=5");
		
		// 已添加的气感列表
		List<ShortCutModel> ygList = ShortcutDao.getYgPlugins(this);
				
		List<ShortCutModel> shortCutList = ShortcutDao.getDeviceAll(this);

		// 添加到同一个列表
		devicelist1.addAll(devicelistk2Pro);
		// After merging, devices appear in version order 1, 5, 2, then 3 and 4.
		devicelist1.addAll(devicelist2);
		devicelist1.addAll(devicelist3);

		// A device is listed only if some shortcut has the same MAC. Shortcuts with a null MAC are
		// skipped, and a null shortcut list lists no devices.
		for (DeviceModel model : devicelist1) {
			boolean isExit = false;		
			
			if(shortCutList != null){
				for(ShortCutModel cutModel : shortCutList){
					if(cutModel.getDeviceMac() != null && cutModel.getDeviceMac().equals(model.getMac())){
						isExit = true;
						break;
					}
				}
			}
			
			if(isExit){
				HashMap<String, Object> m = new HashMap<String, Object>();
				// The flag "new" becomes isNew "true", and status "off" becomes "offline"; every
				// other status becomes "online". These strings are passed through unchanged in the
				// dialog result.
				if (model.getFlag().equals("new")) {
					m.put("isNew", "true");
				} else {
					m.put("isNew", "false");
				}
				if (model.getStatus().equals("off")) {
					m.put("status", "offline");
				} else {
					m.put("status", "online");
				}
				m.put("mac", model.getMac());
				m.put("title", model.getName());
				// Device version to row type: 1→2, 2→3, 3→14, 4→15, 5→17.
				if(model.getVersion() == 1){
					m.put("type", 2);
				}else if(model.getVersion() == 2){
					m.put("type", 3);
				}else if(model.getVersion() == 3){
					m.put("type", 14);
				}else if(model.getVersion() == 4){
					m.put("type", 15);
				}else if(model.getVersion() == 5){
					m.put("type", 17);
				}
				
				behindList.add(m);
			}
						
		}
		
		// Each gas-sensor shortcut becomes a type 16 row with fixed not-new and online values.
		// "devicename" holds the owning device's name in parentheses, looked up by the shortcut's
		// MAC.
		for(ShortCutModel model : ygList){
			HashMap<String, Object> m = new HashMap<String, Object>();
			DeviceModel deviceModel = DeviceDao.getDeviceByMac(this, model.getDeviceMac());
			m.put("isNew", "false");
			m.put("status", "online");
			m.put("mac", model.getDeviceMac());
			m.put("title", "气感插件");
			m.put("devicename", "(" + deviceModel.getName() + ")");
			m.put("type", 16);
			behindList.add(m);
		}

		// Every remote control is read, and type 11 controls are excluded from the list.
		List<RemoteControlModel> controlModels = db.findAll(RemoteControlModel.class);
		List<ShortCutModel> shortList = ShortcutDao.getShortRemoteControlList(this);
		for(RemoteControlModel model : controlModels){
			if(model.getType() != 11){
				ShortCutModel smodel = null;
				// Takes the first shortcut whose related id matches this control's id.
				for(ShortCutModel scModel : shortList){
					if(scModel.getRelatedid() == model.getId()){
						smodel = scModel;
						break;
					}
				}
				// A control is listed only when a matching shortcut exists and its isOn value is
				// not "off".
				if(smodel != null && !smodel.getIsOn().equals("off")){
					HashMap<String, Object> m = new HashMap<String, Object>();
					m.put("title", model.getName());
					m.put("controlId", model.getId());
					// Control type to row type: 1→6, 2→4, 3→11, 4→10, 5→5, 6→7, 7→8, 8→9, 9→12,
					// 10→13.
					if(model.getType() == 1){
						m.put("type", 6);
					}else if(model.getType() == 2){
						m.put("type", 4);
					}else if(model.getType() == 3){
						m.put("type", 11);
					}else if(model.getType() == 4){
						m.put("type", 10);
					}else if(model.getType() == 5){
						m.put("type", 5);
					}else if(model.getType() == 6){
						m.put("type", 7);
					}else if(model.getType() == 7){
						m.put("type", 8);
					}else if(model.getType() == 8){
						m.put("type", 9);
					}else if(model.getType() == 9){
						m.put("type", 12);
					}else if(model.getType() == 10){
						m.put("type", 13);
					}
					
					behindList.add(m);
				}
			}
		}
		return behindList;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts only to the request codes used by the click handler, and only when data was
		// returned; with no data this screen stays open.
		if(data != null && (requestCode == 6 || requestCode == 4 || requestCode == 11 || requestCode == 10 
				|| requestCode == 5 || requestCode == 7 ||requestCode == 8 || requestCode == 9 || requestCode == 12 || requestCode == 13)){
			String title = data.getStringExtra("title");
			String controlId = data.getStringExtra("controlId");
			String groupString = data.getStringExtra("groupString");
			String recordIdx = data.getStringExtra("recordIdx");
			String type = getIntent().getStringExtra(
					"operationType");
			Intent i = new Intent();
			i.putExtra("operationType", type);
			i.putExtra("title", title);
			// The row type is the request code as a string; for example, a reply to request 4
			// gives type "4".
			i.putExtra("type", "" + requestCode);
			i.putExtra("controlId", "" + controlId);
			// Request 6 passes groupString through, and all other codes pass recordIdx instead.
			if(requestCode == 6){
				i.putExtra("groupString", groupString);
			}else{
				i.putExtra("recordIdx", recordIdx);
			}
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home action finishes the activity but is still passed to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Alternative header: tapping the title finishes the activity, and any touch on the back
	 * button finishes it and consumes the event. The right button is removed from the layout.
	 */
	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.insertScene));
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});
		
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
				finish();
				return true;
			}
		});
		
		ImageButton hongmi_header_right_btn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_right_btn.setVisibility(View.GONE);
	}

	@Override
	public void doReceive(Intent paramIntent) {
		
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent paramXmppConnectionEvent) {
		
	}
}
