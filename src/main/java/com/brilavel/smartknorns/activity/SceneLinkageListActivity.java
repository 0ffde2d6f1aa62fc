/*
 * Shows the seven trigger kinds a scene can use and routes the user's pick. onCreate builds the
 * rows with getData, which also reads the launching extras, stores sceneId and seeds the
 * environment choice from the current dotype. Tapping the first row returns "manually" to the
 * caller and closes this screen. Every other row opens its own setup screen, started from
 * SceneDetailActivity.sceneDetailActivity with request code 1, so that activity receives the
 * result. The environment row first checks ShortcutDao and then either asks which condition to set
 * or shows an alert.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brilavel.smartknorns.adapter.LinkageAdapter;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.ChoiceOnClickListener;
import com.brilavel.smartknorns.commonutil.HMTitleUtil;
import com.brilavel.smartknorns.commonutil.LinkageUtil;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SceneLinkageListActivity extends RootActivity {

	private ListView scene_linkage_list;
	/**
	 * Holds the selected index of the environment dialog. getData seeds it, and the dialog's
	 * confirm handler reads it to choose the screen.
	 */
	private ChoiceOnClickListener chooseListener;
	private PopupWindow dialogPop;
	/**
	 * Filled by getData from the extras and copied into every Bundle sent onward.
	 */
	private String sceneId;
	/**
	 * Set in onCreate to the current instance; nothing in this class resets it.
	 */
	public static SceneLinkageListActivity sceneLinkageListActivity = null;
	
	@Override
    public void onResume() {
        super.onResume();   
        // A failure in the analytics call is printed instead of stopping onResume.
        try
		{
			MobclickAgent.onResume(this);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sceneLinkageListActivity=this;
		// Must exist before getData runs at the adapter step, because getData calls setWhich on
		// it.
		chooseListener = new ChoiceOnClickListener();
		setContentView(R.layout.scene_linkage_list);
		super.initCommonHeader();
		commonheadertitle.setText("设置触发条件");
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		scene_linkage_list = (ListView) findViewById(R.id.scene_linkage_list);
		// getData must run before any click, since it also sets sceneId and the preselected
		// environment index.
		LinkageAdapter la = new LinkageAdapter(this, getData());
		scene_linkage_list.setAdapter(la);
		scene_linkage_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index,
					long arg3) {

				// The position matches the order getData adds rows: 0 manual, 1 timer, 2 body, 3
				// environment, 4 door, 5 socket, 6 rf. For example, tapping the third row (index
				// 2) opens SceneLinkageSetActivity.
				Bundle bd = new Bundle();
				bd.putString("sceneId", sceneId);
				switch (index) {
				case 0:
					bd.putString("dotype", "manually");
					Intent intent = new Intent();
					intent.putExtras(bd);
					// Sends dotype "manually" and sceneId back to whatever started this activity
					// for a result.
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 1:
					// Requires SceneDetailActivity.sceneDetailActivity to be set. Because it
					// starts the activity, the result for request code 1 goes to it, and this list
					// stays open underneath.
					Intent it = new Intent(SceneDetailActivity.sceneDetailActivity,SceneLinkageTimerActivity.class);
					it.putExtras(bd);
					SceneDetailActivity.sceneDetailActivity.startActivityForResult(it, 1);
					break;
				case 2:
					Intent itnew = new Intent(SceneDetailActivity.sceneDetailActivity,SceneLinkageSetActivity.class);
					itnew.putExtras(bd);
					SceneDetailActivity.sceneDetailActivity.startActivityForResult(itnew, 1);
					break;
				case 3:
					// A non-empty result offers the environment dialog; null or empty shows an
					// alert instead.
					List<ShortCutModel> plugs = ShortcutDao.getShortDeviceList(SceneLinkageListActivity.this,1,"tp_");
					if(plugs!=null && plugs.size()>0){
						DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,int which) {
								Bundle bd = new Bundle();
								bd.putString("sceneId", sceneId);
								// Reads the choice listener instead of the which argument. The
								// values 0, 1 and 2 follow the order of deviceName (temperature,
								// humidity, light), and any other value opens nothing.
								if(chooseListener.getWhich()==0){
									Intent itTemp = new Intent(SceneDetailActivity.sceneDetailActivity,SceneLinkageTempSetActivity.class);
									itTemp.putExtras(bd);
									SceneDetailActivity.sceneDetailActivity.startActivityForResult(itTemp, 1);
								}else if(chooseListener.getWhich()==1){
									Intent itHum = new Intent(SceneDetailActivity.sceneDetailActivity,SceneLinkageHumSetActivity.class);
									itHum.putExtras(bd);
									SceneDetailActivity.sceneDetailActivity.startActivityForResult(itHum, 1);
								}else if(chooseListener.getWhich()==2){
									Intent itLum = new Intent(SceneDetailActivity.sceneDetailActivity,SceneLinkageLumSetActivity.class);
									itLum.putExtras(bd);
									SceneDetailActivity.sceneDetailActivity.startActivityForResult(itLum, 1);
								}
							}
						};
						String[] deviceName = { "温度条件" ,"湿度条件","光照条件"};
						// The last argument is the initial selection, which getData seeded. For
						// example, an incoming dotype "hum" gives 1, so the humidity option starts
						// selected.
						LinkageUtil.getBuilder(SceneLinkageListActivity.this,"选择环境插件",deviceName, btnListener,chooseListener,chooseListener.getWhich());
					}else{
						// Both alert buttons have empty handlers, so choosing either starts
						// nothing.
						DialogInterface.OnClickListener doOK = new DialogInterface.OnClickListener() {
				 			 @Override
				             public void onClick(DialogInterface dialog, int which) {
				 			 }
				 		};
				 		
				 		DialogInterface.OnClickListener doBuy = new DialogInterface.OnClickListener() {
			 			 @Override
			             public void onClick(DialogInterface arg0, int arg1) {

			 			 }
			 			 
			 		};
			 		
				 	AlertUtil.showDialog(SceneLinkageListActivity.this, "提示", "主界面未发现此设备。请查看或购买。", "好的","购买",doOK,doBuy);
					}
					break;
				case 4:
					Intent itMagnetometer = new Intent(SceneDetailActivity.sceneDetailActivity,SceneLinkageMagnetometerSetActivity.class);
					itMagnetometer.putExtras(bd);
					SceneDetailActivity.sceneDetailActivity.startActivityForResult(itMagnetometer, 1);
					break;
				case 5:
					Intent itDevice = new Intent(SceneDetailActivity.sceneDetailActivity,SceneLinkageDeviceActivity.class);
					itDevice.putExtras(bd);
					SceneDetailActivity.sceneDetailActivity.startActivityForResult(itDevice, 1);
					break;
				case 6:
					Intent itRf = new Intent(SceneDetailActivity.sceneDetailActivity,SceneLinkageRFActivity.class);
					itRf.putExtras(bd);
					SceneDetailActivity.sceneDetailActivity.startActivityForResult(itRf, 1);
					break;
				}
			}

		});
	}
	
	
	/**
	 * Builds one map per row in fixed order, each with title, img, linkageDetail, dotype and a
	 * string index from "1" to "7", one more than the click position. Extras must be present,
	 * because a missing bundle is dereferenced at once. Only the row whose dotype matches the
	 * incoming one gets its pressed icon. The timer, body and environment rows also show
	 * linkage_title in that case.
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		Bundle bd = new Bundle();
		// The extras replace the empty Bundle created on the line above.
		bd=this.getIntent().getExtras();
		String linkageTitle=bd.getString("linkage_title");
		String linkageDetail=bd.getString("linkage_detail");
		String dotype=bd.getString("dotype");
		sceneId = bd.getString("sceneId");
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();
		if ("manually".equals(dotype)) {
			map.put("title", "手动启动");
			map.put("img", R.drawable.linkage_list_manually_pressed);
		} else {
			map.put("title", "手动启动");
			map.put("img", R.drawable.linkage_list_manually);
		}
		map.put("linkageDetail","");
		// The manual row always carries "manually". Every other row carries the incoming dotype
		// unchanged, even when it names another trigger.
		map.put("dotype","manually");
		map.put("index", "1");
		list.add(map);

		map = new HashMap<String, Object>();
		if ("timer".equals(dotype)) {
			map.put("title", linkageTitle);
			map.put("img", R.drawable.linkage_list_clock_pressed);
		} else {
			map.put("title", "定时启动");
			map.put("img", R.drawable.linkage_list_clock);
		}
		// The timer row is the only one given linkage_detail; the others get an empty string.
		map.put("linkageDetail",linkageDetail);
		map.put("dotype",dotype);
		map.put("index", "2");
		list.add(map);
		
		map = new HashMap<String, Object>();
		if ("body".equals(dotype)) {
			map.put("title", linkageTitle);
			map.put("img", R.drawable.linkage_list_body_pressed);
		} else {
			map.put("title", "人体感应");
			map.put("img", R.drawable.linkage_list_body);
		}
		map.put("linkageDetail","");
		map.put("dotype",dotype);
		map.put("index", "3");
		list.add(map);
		
		map = new HashMap<String, Object>();
		// Temperature, humidity and light triggers share this single row, and the dialog tells
		// them apart.
		if ("hum".equals(dotype)||"lum".equals(dotype)||"temp".equals(dotype)) {
			map.put("title", linkageTitle);
			map.put("img", R.drawable.linkage_list_humiture_pressed);
		} else {
			map.put("title", "环境感应");
			map.put("img", R.drawable.linkage_list_humiture);
		}
		map.put("linkageDetail","");
		map.put("dotype",dotype);
		map.put("index", "4");
		list.add(map);
		
		// Preselect the environment condition matching the current trigger
		if ("temp".equals(dotype)) {
			chooseListener.setWhich(0);
		} else if ("hum".equals(dotype)) {
			chooseListener.setWhich(1);
		} else if ("lum".equals(dotype)) {
			chooseListener.setWhich(2);
		}
		
		map = new HashMap<String, Object>();
		// The door, socket and rf rows keep a fixed title whether matched or not; only the icon
		// changes.
		if ("magnetometer".equals(dotype)) {
			map.put("title", "门磁");
			map.put("img", R.drawable.scene_linkage_list_door_pressed);
		} else {
			map.put("title", "门磁");
			map.put("img", R.drawable.scene_linkage_list_door);
		}
		map.put("linkageDetail","");
		map.put("dotype",dotype);
		map.put("index", "5");
		list.add(map);
		
		map = new HashMap<String, Object>();
		if ("deviceState".equals(dotype)) {
			map.put("title", "插座");
			map.put("img", R.drawable.scene_linkage_list_device_pressed);
		} else {
			map.put("title", "插座");
			map.put("img", R.drawable.scene_linkage_list_device);
		}
		map.put("linkageDetail","");
		map.put("dotype",dotype);
		map.put("index", "6");
		list.add(map);

		map = new HashMap<String, Object>();
		if ("rf".equals(dotype)) {
			map.put("title", "魔力按钮");
			map.put("img", R.drawable.linkage_list_rf_pressed);
		} else {
			map.put("title", "魔力按钮");
			map.put("img", R.drawable.linkage_list_rf);
		}
		map.put("linkageDetail","");
		map.put("dotype",dotype);
		map.put("index", "7");
		list.add(map);
		
		return list;
	}

	/**
	 * Connection events from the base class are ignored on this screen.
	 */
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		
	}
	
	/**
	 * Intents passed to doReceive are ignored here.
	 */
	@Override
	public void doReceive(Intent intent){}

	@Override
	public void initHongMiHeader() {
		// Takes the title from the linkage_title string resource and passes null for the other two
		// arguments.
		HMTitleUtil.setTitle(getResources().getString(R.string.linkage_title), null, null,this);
	}
}
