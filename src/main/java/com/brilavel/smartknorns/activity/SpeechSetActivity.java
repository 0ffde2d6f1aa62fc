/*
 * Lists every scene as "speech name(scene name)" and lets a long press rename the speech linked to
 * that scene. getData reads the scenes in DAO order and creates a default speech record, named
 * after the scene, for any scene that lacks one or has an empty name. The rename dialog looks up
 * the scene again at the pressed position and writes the new name. It then rebuilds the list,
 * which relies on SceneDao.getAllScene returning scenes in the same order both times.
 */
package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.database.dao.SceneDao;
import com.brilavel.smartknorns.database.dao.SpeechDao;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.SpeechModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.List;

public class SpeechSetActivity extends SuperBaseActivity {
	private ListView speech_list;
	private List<String> datast;
	private ArrayAdapter<String> adapter;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Only the home button closes the screen, but every item is reported as handled.
		if (id == android.R.id.home) {
			finish();
		}
		return true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speech_set);
		
		speech_list = (ListView) findViewById(R.id.speech_list);
		
		// Calling getData also saves default speech records, so opening the screen may write to
		// the database.
		datast = getData();
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, datast);
		speech_list.setAdapter(adapter);
		

		
		
		speech_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,final int position,
					long id) {
				final EditText inputServer = new EditText(SpeechSetActivity.this);
				inputServer.setFocusable(true);
				AlertDialog.Builder builder = new AlertDialog.Builder(SpeechSetActivity.this);
				builder.setTitle("修改名称").setView(inputServer).setNegativeButton(
						"取消", null);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String inputName = inputServer.getText().toString();
								// The position comes from the scene-ordered list built by getData,
								// so the speech is looked up through the scene at that position.
								SceneModel scene = SceneDao.getAllScene(SpeechSetActivity.this).get(position);
								SpeechModel speech = SpeechDao.getSpeechByrelationId(SpeechSetActivity.this, scene.getId()+"");
								// An empty input is stored as is; getData then treats that record
								// as missing and resets it to the scene name.
								speech.setSpeechName(inputName);
								SpeechDao.updateSpeech(SpeechSetActivity.this,speech);
								
								// A new adapter is built from fresh data rather than notifying the
								// old one, so the list shows the saved name.
								datast = getData();
								adapter = new ArrayAdapter<String>(SpeechSetActivity.this,
										android.R.layout.simple_expandable_list_item_1,
										datast);
								speech_list.setAdapter(adapter);
								
							}
						});
				builder.show();
				return false;
			}
		});

	}
	private List<String> getData() {
		List<SceneModel> scenes = SceneDao.getAllScene(this);
		List<String> data = new ArrayList<String>();
		SpeechModel speech = new SpeechModel();
		for (int i = 0; i < scenes.size(); i++) {
			speech = SpeechDao.getSpeechByrelationId(this, scenes.get(i).getId()+"");
			// A missing speech or an empty name is replaced by a type "1" record named after the
			// scene. Scene "Hall" then shows "Hall(Hall)"; with speech "Lights" it shows
			// "Lights(Hall)".
			if(speech==null||speech.getSpeechName()==null||"".equals(speech.getSpeechName())){
				speech = new SpeechModel();
				speech.setRelationId(scenes.get(i).getId()+"");
				speech.setSpeechName(scenes.get(i).getSceneName());
				speech.setSpeechType("1");
				SpeechDao.saveSpeech(this, speech);
				data.add(scenes.get(i).getSceneName()+"("+scenes.get(i).getSceneName()+")");
			}else{
				data.add(speech.getSpeechName()+"("+scenes.get(i).getSceneName()+")");
			}
			
		}
		return data;
	}
	@Override
	public void initHongMiHeader() {

	}
	@Override
	public void doReceive(Intent intent) {
		
	}



	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		
	}
}
