/*
 * Loads the stored pattern once in onCreate and checks every tap against it. Nothing is compared
 * until the input has as many characters as the pattern, and then the whole input is compared at
 * once. A match opens the main screen and closes this one. A mismatch shows a toast and clears the
 * grid for another try.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

/**
 * 手势密码验证：依次点九宫格的点(tag为1-9)，与KSmartLoginInfo/gesture比较。
 * gesture为点序号连成的字符串，由GestureEditActivity保存。一致则进入主界面；
 * 点满同样个数仍不一致则提示并重来。
 */
public class GestureVerifyActivity extends RootActivity implements View.OnClickListener {

	private String gesture;
	private String input = "";
	private ViewGroup grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_pannel);
		initCommonHeader(getString(R.string.gesture_title));
		// Both header buttons are hidden; the grid is this screen's only control.
		commonheaderleftbtn.setVisibility(View.INVISIBLE);
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		gesture = LocalInfoUtil.getValueFromSP(this, "KSmartLoginInfo", "gesture");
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
		// Example: a stored "1596" needs four distinct points; after "159" the method returns and
		// waits.
		if (input.length() < gesture.length()) {
			return;
		}
		if (input.equals(gesture)) {
			startActivity(new Intent(this, MainActivity.class));
			// Finishing keeps this screen from reappearing when the user goes back from the main
			// screen.
			finish();
			return;
		}
		Toast.makeText(this, R.string.gesture_wrong, Toast.LENGTH_SHORT).show();
		input = "";
		for (int i = 1; i <= 9; i++) {
			grid.findViewWithTag("" + i).setSelected(false);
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
