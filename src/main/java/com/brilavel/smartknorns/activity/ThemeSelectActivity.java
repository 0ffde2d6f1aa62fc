/*
 * Lets the user pick one of two icon themes. Tapping a theme's button hides that button and shows
 * its text label, shows the other theme's button, and saves theme_icon as 1 or 2 under "setinfo"
 * in LocalInfoUtil. On creation the stored value is read back and the same visibility is applied.
 * Any other stored value leaves the layout's own visibility. The header buttons and the home menu
 * item close the screen.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

public class ThemeSelectActivity extends SuperBaseActivity {

	RelativeLayout button1;
	RelativeLayout button2;
	
	private SuperProgressDialog myDialog ;
	
	@Override
	public void initHongMiHeader() {
		TextView titleText = (TextView) findViewById(R.id.hongmi_header_title);
		titleText.setText(getResources().getString(R.string.remoteControlList));
		titleText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageButton backBtn =(ImageButton) findViewById(R.id.hongmi_header_back);
		// Finishes on the first touch event of any kind, such as the press, and returning true
		// consumes it.
		backBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return true;
			}
		});
	}

	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_icon_select);
		
		initCommonHeader("主题选择");
		
		final TextView text1= (TextView)findViewById(R.id.theme1_text);
		final TextView text2= (TextView)findViewById(R.id.theme2_text);
		
		button1=(RelativeLayout)findViewById(R.id.theme1_button);
		// button2 is assigned only further down, but this listener reads it only on click, after
		// onCreate has set it.
		button1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				button1.setVisibility(View.GONE);
				text1.setVisibility(View.VISIBLE);
				
				button2.setVisibility(View.VISIBLE);
				text2.setVisibility(View.GONE);
				// Theme 1 is saved as the int 1; the matching branch in onCreate restores the same
				// visibility.
				LocalInfoUtil.saveValue(ThemeSelectActivity.this, "setinfo", "theme_icon", 1);
				Toast.makeText(ThemeSelectActivity.this, "已切换为主题1", Toast.LENGTH_SHORT).show();
			}
		});
		
		button2=(RelativeLayout)findViewById(R.id.theme2_button);
		button2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				button1.setVisibility(View.VISIBLE);
				text1.setVisibility(View.GONE);
				
				button2.setVisibility(View.GONE);
				text2.setVisibility(View.VISIBLE);
				LocalInfoUtil.saveValue(ThemeSelectActivity.this, "setinfo", "theme_icon", 2);
				
				Toast.makeText(ThemeSelectActivity.this, "已切换为主题2", Toast.LENGTH_SHORT).show();
			}
		});
		
		// Values other than 1 or 2 match neither branch below, so both buttons and labels keep
		// their layout visibility.
		int theme = LocalInfoUtil.getIntValueFromSP(this, "setinfo", "theme_icon");
		if(theme==1){
			button1.setVisibility(View.GONE);
			text1.setVisibility(View.VISIBLE);
			
			button2.setVisibility(View.VISIBLE);
			text2.setVisibility(View.GONE);
		}
		if(theme==2){
			button1.setVisibility(View.VISIBLE);
			text1.setVisibility(View.GONE);
			
			button2.setVisibility(View.GONE);
			text2.setVisibility(View.VISIBLE);
		}
	}
	
	
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Returns true for every item, so no menu selection is passed on, even though only home
    	// closes the screen.
    	if (item.getItemId() == android.R.id.home) {
    		finish();
    	}
		return true;
    }

	@Override
	public void initCommonHeader(final String title) {
		// After the base header setup, the left button gets the return image and finishes this
		// screen. The right button is hidden but keeps its space, since INVISIBLE is used rather
		// than GONE.
		super.initCommonHeader(title);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ThemeSelectActivity.this.finish();
			}
		});
		
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
	}
	
	

	@Override
	public void doReceive(Intent intentFrom) {
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		
	}
}
