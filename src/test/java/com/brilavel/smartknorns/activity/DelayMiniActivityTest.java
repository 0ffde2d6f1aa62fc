package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.tianmeng.smartplugcronus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The mini plug's two-step delay as DelayMiniActivity reads it from the plug's 1023 entry. */
@RunWith(RobolectricTestRunner.class)
public class DelayMiniActivityTest {

	@Rule
	public final Phone phone = new Phone();

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Set 30 s ago: closes after 10 min, opens after 40 min, repeats without end (9999). */
	@Test
	public void showsNextStepAndEditsItCloseFirst() throws Exception {
		String set = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(System.currentTimeMillis() - 30000));
		Intent intent = new Intent().putExtra("mac", "28:d9:8a:00:00:03").putExtra("pwd", "nopassword")
				.putExtra("miniDelayStr", "alarm#1023#y#40#y#10#y#9999," + set + "#set#relay");
		DelayMiniActivity activity = phone.open(DelayMiniActivity.class, intent);
		assertEquals("00", text(activity, R.id.hournum));
		assertEquals("09", text(activity, R.id.minnum));

		activity.pop.getContentView().findViewById(R.id.scene_control_menu_edit).performClick();
		AddDelayMiniActivity edit = phone.openNext(AddDelayMiniActivity.class);
		// close first: the top row is the 10 minutes to closing, then the 30 more to opening
		assertEquals("关闭", text(edit, R.id.delay_mini_opentxt));
		assertEquals("10分钟", text(edit, R.id.delay_open_time));
		assertEquals("30分钟", text(edit, R.id.delay_close_time));
		assertEquals("无限", text(edit, R.id.delay_repeat));
	}
}
