/*
 * Shows a small alert screen whose text comes from the "img" extra. The extra "more" button is
 * wired up only when "type" equals "showMore"; for any other value, including a missing one, the
 * button is removed from the layout.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilavel.smartknorns.commonutil.DataUtil;
import com.tianmeng.smartplugcronus.R;

/**
 * 对话框样式的提示界面，供后台服务（充电保护）弹出提示：extra "img" 是提示文字，
 * "type" 为 showMore 时多一个"查看详情"按钮，打开 extra "url"；notShowMore 只有"确定"。
 */
public class ShowDialogActivity extends Activity implements View.OnClickListener {

	private Button show_dialog_more;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_dialog);
		setTitle(R.string.title_alert);
		TextView show_dialog_msg = (TextView) findViewById(R.id.show_dialog_msg);
		show_dialog_msg.setText(getIntent().getStringExtra("img"));
		findViewById(R.id.show_dialog_ok).setOnClickListener(this);
		show_dialog_more = (Button) findViewById(R.id.show_dialog_more);
		// The url is read only in the showMore branch, so it stays null when the button is hidden
		// and can never be clicked.
		if ("showMore".equals(getIntent().getStringExtra("type"))) {
			url = getIntent().getStringExtra("url");
			show_dialog_more.setOnClickListener(this);
		} else {
			show_dialog_more.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons end the screen; the more button first opens the stored url through
		// DataUtil.openWeb and then falls through to finish().
		if (v.getId() == R.id.show_dialog_more) {
			DataUtil.openWeb(this, url);
		}
		finish();
	}
}
