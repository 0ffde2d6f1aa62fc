/*
 * Shows a guide layout with a partly transparent background and closes it when that layout is
 * tapped.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.tianmeng.smartplugcronus.R;

public class AddSceneGuildActivity  extends Activity {
	
	private RelativeLayout mainLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addscene_guild);
		mainLayout = (RelativeLayout)findViewById(R.id.mainbg);
		mainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Drawable d = mainLayout.getBackground();
		// An alpha of 230 out of 255 leaves the background about 90% opaque.
		d.setAlpha(230);
		mainLayout.setBackgroundDrawable(d);		
	}
}
