/*
 * Runs Smart1Thread against the World's plugs and checks the single Message it posts to a
 * main-looper Handler: arg1 111, the plug's reply in obj, and the plug's new state. When the
 * phone's Wi-Fi SSID is the plug's hotspot, the reply comes back as lan_device. The other plug
 * answers as wan_device after a confirm step through the relay.
 */
package com.brilavel.smartknorns.commonutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.brilavel.smartknorns.Phone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import standin.Plug;
import standin.Relay;
import standin.World;

@RunWith(RobolectricTestRunner.class)
public class Smart1ThreadTest {

	@Rule
	public final Phone phone = new Phone();
	private World world;
	private final List<Message> got = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The Looper recycles a message once handleMessage returns, so a copy is kept; storing
			// msg itself would leave an emptied object in the list.
			got.add(Message.obtain(msg));
		}
	};

	@Before
	public void startWorld() throws Exception {
		world = phone.world();
	}

	private Message reply() throws Exception {
		// Waits for the first posted message and returns it; any later ones are not looked at.
		Phone.await(() -> !got.isEmpty());
		return got.get(0);
	}

	@Test
	public void lanOpenOnThePlugsHotspotSwitchesIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("0K_SP3_000002");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		Plug plug = world.plugs.find("28:d9:8a:00:00:02");
		plug.state = "close";
		new Smart1Thread("wan_phone%28:d9:8a:00:00:02%nopassword%open%relay", "", "", handler, Relay.PORT, true, context).start();
		Message msg = reply();
		assertEquals(111, msg.arg1);
		assertEquals("lan_device%28:d9:8a:00:00:02%nopassword%open%rack", msg.obj);
		assertEquals("open", plug.state);
	}

	@Test
	public void oldPlugClosesThroughTheRelayAfterTheConfirmStep() throws Exception {
		Plug plug = world.plugs.find("00:15:61:00:00:01");
		plug.state = "open";
		String head = "wan_phone%00:15:61:00:00:01%nopassword%";
		new Smart1Thread(head + "close%request", head + "confirm#", "%request", handler, Relay.PORT, false,
				RuntimeEnvironment.getApplication()).start();
		Message msg = reply();
		assertEquals(111, msg.arg1);
		assertEquals("wan_device%00:15:61:00:00:01%nopassword%close%rack", msg.obj);
		assertEquals("close", plug.state);
	}
}
