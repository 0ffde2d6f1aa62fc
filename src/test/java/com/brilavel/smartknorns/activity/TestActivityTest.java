/*
 * Drives the door-sensor learn test screen against a plug added to the world with an RF module on
 * its USB port, at the mac and password the screen uses. The open button learns the door sensor's
 * open signal; the test waits for the screen's isWait flag to clear, then checks the plug recorded
 * the learned code and no toast appeared. The query button must then print the plug's status line
 * in showData.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.tianmeng.smartplugcronus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Plug;

/** The door-sensor learn test screen against a stand-in plug at the screen's fixed MAC and password. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	@Rule
	public final Phone phone = new Phone();

	@Test
	public void learnsTheDoorSensorsOpenSignalThenFindsThePlug() throws Exception {
		Plug bench = new Plug("28-d9-8a-00-42-9d", "password", "test bench", 2);
		bench.usb = "rf_module";
		phone.world().plugs.list.add(bench);
		phone.logIn("13800000017");
		phone.store(bench);
		TestActivity screen = phone.open(TestActivity.class, null);
		screen.findViewById(R.id.open).performClick();
		// isWait is read straight off the screen, so the wait ends as soon as the learn request
		// has finished.
		await(() -> !screen.isWait);
		assertTrue(bench.learned.contains("3035#dsens#on"));
		assertNull(ShadowToast.getLatestToast());
		screen.findViewById(R.id.query).performClick();
		TextView data = screen.findViewById(R.id.showData);
		await(() -> data.getText().toString().equals("28-d9-8a-00-42-9d&close&no&rf_module"));
	}
}
