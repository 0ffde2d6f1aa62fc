/*
 * Collects taps on the nine grid points into input, and each point counts once, because a selected
 * point ignores further taps. The header's complete button runs done, which clears the grid and
 * the input before it decides anything. It then rejects a pattern of fewer than four points, keeps
 * the first entry, or compares the entry with it. A mismatch starts over from the first entry, and
 * a match is saved before the screen closes.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

/**
 * 设置手势密码：依次点九宫格的点(tag为1-9)后点“完成”，再点一遍相同的点确认。
 * 点序号连成的字符串存为KSmartLoginInfo/gesture，hasPwd置true；之后自动登录时由GestureVerifyActivity校验。
 */
public class GestureEditActivity extends RootActivity implements View.OnClickListener {

	private ViewGroup grid;
	private TextView tip;
	/**
	 * Tags appended in tap order; tapping 1, 5, 9, 6 gives "1596", one character per point.
	 */
	private String input = "";
	/** 第一遍的手势，确认前为null */
	private String first;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_pannel);
		initCommonHeader(getString(R.string.gesture_title));
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commonheaderrightbtn.setText(R.string.complete);
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		tip = (TextView) findViewById(R.id.gesture_tip);
		tip.setText(R.string.gesture_edit_tip);
		grid = (ViewGroup) findViewById(R.id.gesture_grid);
		for (int i = 1; i <= 9; i++) {
			grid.findViewWithTag("" + i).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.isSelected()) {
			return;
		}
		v.setSelected(true);
		input += v.getTag();
	}

	private void done() {
		String gesture = input;
		input = "";
		for (int i = 1; i <= 9; i++) {
			grid.findViewWithTag("" + i).setSelected(false);
		}
		// Checked before the comparison, so a short second entry keeps first and the user can
		// retry the confirmation.
		if (gesture.length() < 4) {
			Toast.makeText(this, R.string.gesture_edit_short, Toast.LENGTH_SHORT).show();
		} else if (first == null) {
			first = gesture;
			tip.setText(R.string.gesture_edit_again);
		} else if (!first.equals(gesture)) {
			first = null;
			tip.setText(R.string.gesture_edit_tip);
			Toast.makeText(this, R.string.gesture_edit_differ, Toast.LENGTH_SHORT).show();
		} else {
			// commit writes synchronously, so the pattern is stored before the screen closes.
			getSharedPreferences("KSmartLoginInfo", MODE_PRIVATE).edit().putString("gesture", gesture).putBoolean("hasPwd", true).commit();
			Toast.makeText(this, R.string.gesture_edit_done, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * The base class's event, broadcast and header hooks do nothing on this screen.
	 */
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent) {
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void initHongMiHeader() {
	}
}
