/*
 * Logs in, stores one plug from the World, and opens the powerline adapter's screen for it by its
 * mac extra. The test waits until the Wi-Fi switch reads on and the attached-device list holds two
 * entries, then reads the first entry's title. Tapping the switch must reach the adapter, seen as
 * the plug's brmode becoming close, and the switch must then read off.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.component.SwitchButton;
import com.tianmeng.smartplugcronus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Plug;

/** The powerline adapter's screen against the stand-in PLC: its Wi-Fi state, attached devices, Wi-Fi off. */
@RunWith(RobolectricTestRunner.class)
public class PlcMainActivityTest {

	@Rule
	public final Phone phone = new Phone();

	@Test
	public void showsTheAdaptersStateAndTurnsItsWifiOff() throws Exception {
		Plug plc = phone.world().plugs.find("28:d9:8a:00:00:06");
		phone.logIn("13800000011");
		phone.store(plc);
		PlcMainActivity screen = phone.open(PlcMainActivity.class, new Intent(phone.app, PlcMainActivity.class).putExtra("mac", plc.mac));
		SwitchButton wifi = screen.findViewById(R.id.plc_wifi_en);
		ListView devices = screen.findViewById(R.id.plc_device_list);
		// One poll covers the switch and the list together, because either may be filled in only
		// after the screen has opened.
		await(() -> wifi.getChecked() && devices.getAdapter() != null && devices.getAdapter().getCount() == 2);
		TextView first = devices.getAdapter().getView(0, null, devices).findViewById(R.id.scene_data_title);
		assertEquals("小K", first.getText().toString());
		wifi.performClick();
		// The change is judged at the plug itself, and only then is the switch checked.
		await(() -> plc.brmode.equals("close"));
		assertFalse(wifi.getChecked());
	}
}
