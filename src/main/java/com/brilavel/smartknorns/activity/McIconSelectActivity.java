/*
 * Lets the user set whether a sensor record is mounted on a door or a window. onCreate loads the
 * record by the "id" extra and highlights the stored choice. Each image tap swaps the highlight
 * and writes model 1 (door) or 2 (window) to the database through FinalDb. The history screen
 * reads this value again to pick its status images.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalDb;

public class McIconSelectActivity extends SuperBaseActivity {
	RemoteControlModel controlModel;
	ImageView doorImageView;
	ImageView windowImageView;
	
	FinalDb db;

	@Override
	public void initCommonHeader(String string) {
		super.initCommonHeader(string);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		//返回按钮点击
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();				
			}
		});

		// The right header button is hidden; only back is offered.
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mc_icon_select);
		
		db = FinalDb.create(this, false);
		
		doorImageView = (ImageView) findViewById(R.id.mc_door);
		windowImageView = (ImageView) findViewById(R.id.mc_window);
		
		// Callers must pass the record id as an int in the extras, as the history screen's
		// placement menu item does; without extras this throws.
		int rid = this.getIntent().getExtras().getInt("id");
		controlModel = RemoteControlDao.getControlById(this, rid);
		
		initCommonHeader("摆放位置");
		
		// Any model other than 1, including an unset value, highlights the window.
		if(controlModel.getModel() == 1){
			doorImageView.setBackgroundResource(R.drawable.mc_door_press);
			windowImageView.setBackgroundResource(R.drawable.mc_window_normal);
		} else {
			doorImageView.setBackgroundResource(R.drawable.mc_door_normal);
			windowImageView.setBackgroundResource(R.drawable.mc_window_press);
		}
		
		doorImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doorImageView.setBackgroundResource(R.drawable.mc_door_press);
				windowImageView.setBackgroundResource(R.drawable.mc_window_normal);
				controlModel.setModel(1);
				// Saved on every tap with no confirm step, so leaving the screen keeps the last
				// choice.
				db.update(controlModel);
			}
		});
		
		windowImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doorImageView.setBackgroundResource(R.drawable.mc_door_normal);
				windowImageView.setBackgroundResource(R.drawable.mc_window_press);
				controlModel.setModel(2);
				db.update(controlModel);
			}
		});
		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Reports the pause to the analytics agent after the base class handles it.
		MobclickAgent.onPause(this);		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//根据资源标识判断点击菜单项
	    if(item.getItemId() == android.R.id.home){
			finish();			
		}

		return true;
	}
	
	
	
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		
	}

	@Override
	public void doReceive(Intent intent) {
		
	}
	
	
	/**
     * hongmi header点击事件
     */
 	public void initHongMiHeader(){
 		//title
 		TextView header_title = (TextView) findViewById(R.id.hongmi_header_title);
 		//设置标题
 		header_title.setText(getResources().getString(R.string.remoteControlList));
 		header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				finish();
			}
		});
 		
 		ImageButton backbtn = (ImageButton) findViewById(R.id.hongmi_header_back);
 		// Any touch event, not only a finished tap, closes the screen, and returning true consumes
 		// it.
 		backbtn.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {		
				finish();
				return true;
			}
		});


 	}
	

	
}
