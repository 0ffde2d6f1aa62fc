/*
 * setChecked changes the state without calling the listener, while each tap flips the state and
 * calls it. Starting from checked, two taps report false then true and leave the switch checked.
 */
package com.brilavel.smartknorns.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwitchButtonTest {

	@Test
	public void tapTogglesAndNotifiesButSetCheckedDoesNot() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwitchButton sb = new SwitchButton(activity, null);
		activity.setContentView(sb);
		final List<Boolean> heard = new ArrayList<Boolean>();
		sb.setOnChangedListener(new SwitchButton.OnChangedListener() {
			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
				heard.add(checkState);
			}
		});
		sb.setChecked(true);
		assertEquals(0, heard.size());
		tap(sb);
		tap(sb);
		assertEquals("[false, true]", heard.toString());
		assertEquals(true, sb.getChecked());
	}

	/**
	 * A down and an up at the same point 10 ms apart make one tap. Idling the main looper runs
	 * anything the switch posted before the caller asserts.
	 */
	private void tap(SwitchButton sb) {
		sb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
