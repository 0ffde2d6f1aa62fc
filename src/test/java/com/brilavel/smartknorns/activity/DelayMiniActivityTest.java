package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The mini plug's two-step delay as DelayMiniActivity reads it from the plug's 1023 entry. */
@RunWith(RobolectricTestRunner.class)
public class DelayMiniActivityTest {

	/** Set 30 s ago: closes after 10 min, opens after 40 min, repeats without end (9999). */
	@Test
	public void showsNextStepAndEditsItCloseFirst() {
		String set = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(System.currentTimeMillis() - 30000));
		Intent intent = new Intent().putExtra("mac", "28:d9:8a:00:00:03").putExtra("pwd", "nopassword")
				.putExtra("miniDelayStr", "alarm#1023#y#40#y#10#y#9999," + set + "#set#relay");
		DelayMiniActivity activity = Robolectric.buildActivity(DelayMiniActivity.class, intent).setup().get();
		assertEquals("00", ((TextView) activity.findViewById(R.id.hournum)).getText().toString());
		assertEquals("09", ((TextView) activity.findViewById(R.id.minnum)).getText().toString());

		activity.pop.getContentView().findViewById(R.id.scene_control_menu_edit).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddDelayMiniActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("40", edit.getStringExtra("delay_open_time_value"));
		assertEquals("10", edit.getStringExtra("delay_close_time_value"));
		assertFalse(edit.getBooleanExtra("isOpenUp", true));
		assertTrue(edit.getBooleanExtra("update", false));
		boolean[] repeat = new boolean[25];
		repeat[1] = true;
		assertArrayEquals(repeat, edit.getBooleanArrayExtra("delay_repeat_value"));
	}
}
