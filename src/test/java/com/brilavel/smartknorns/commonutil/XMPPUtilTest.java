/*
 * Sends commands through XMPPUtil.sendEncodeMessage after logging in and checks where each reply
 * lands. A plug's reply arrives as an XmppConnectionEvent on EventBus, and a service address's
 * answer arrives in the given MinaHandler. With isNetConnect false, a lan_device reply comes from
 * the plug at the model's IP. Replies arrive on other threads, hence the CopyOnWriteArrayList.
 */
package com.brilavel.smartknorns.commonutil;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import standin.Plug;
import standin.World;

@RunWith(RobolectricTestRunner.class)
public class XMPPUtilTest {

	@Rule
	public final Phone phone = new Phone();
	private final List<String> got = new CopyOnWriteArrayList<String>();
	private final Context context = RuntimeEnvironment.getApplication();
	private World world;
	private XMPPUtil xmpp;

	@Before
	public void logIn() throws Exception {
		world = phone.world();
		phone.logIn("13800000000");
		xmpp = XMPPUtil.getInstance(context);
		// The string names the handler method below. EventBus finds XmppConnectionEvent by that
		// name, so renaming one side stops delivery.
		EventBus.getDefault().register(this, "XmppConnectionEvent", XmppConnectionEvent.class);
	}

	public void XmppConnectionEvent(XmppConnectionEvent event) {
		got.add(event.msg);
	}

	private String reply() throws Exception {
		Phone.await(() -> !got.isEmpty());
		return got.get(0);
	}

	@Test
	public void chatToThePlugSwitchesItAndTheReplyComesAsEvent() throws Exception {
		Plug plug = world.plugs.find("28:d9:8a:00:00:02");
		plug.state = "close";
		// The command carries the phone's id in the MAC field, yet the reply names the plug's own
		// MAC.
		xmpp.sendEncodeMessage("28:d9:8a:00:00:02@plug.example", "wan_phone%aa-bb-cc-dd-ee-ff%nopassword%open%relay",
				context, null, "aa-bb-cc-dd-ee-ff", null, "", null);
		assertEquals("wan_device%28:d9:8a:00:00:02%nopassword%open%rack", reply());
		assertEquals("open", plug.state);
	}

	@Test
	public void serviceRequestGoesOverMinaAndIsAnsweredFromThePlug() throws Exception {
		world.plugs.find("28:d9:8a:00:00:02").state = "open";
		xmpp.sendEncodeMessage("xx@getDeviceStatus.iot-service.example", "wan_phone%28:d9:8a:00:00:02%nopassword%check%relay",
				context, null, "", null, "getDeviceStatus", new MinaHandler(m -> got.add("mina:" + m), s -> got.add("timeout")));
		assertEquals("mina:wan_device%28:d9:8a:00:00:02%nopassword%open%rack", reply());
	}

	@Test
	public void withoutTheCloudTheCommandGoesToThePlugOverTheLan() throws Exception {
		Plug plug = world.plugs.find("28:d9:8a:00:00:02");
		plug.state = "open";
		DeviceModel model = new DeviceModel();
		model.setMac(plug.mac);
		model.setIp("127.0.0.1");
		// isNetConnect is static, so the finally block turns it back on; left false, later tests
		// would also take the LAN path.
		XMPPUtil.isNetConnect = false;
		try {
			xmpp.sendEncodeMessage("28:d9:8a:00:00:02@plugserver.example", "wan_phone%aa-bb-cc-dd-ee-ff%nopassword%close%relay",
					context, null, "aa-bb-cc-dd-ee-ff", model, "", null);
			assertEquals("lan_device%28:d9:8a:00:00:02%nopassword%close%rack", reply());
		} finally {
			XMPPUtil.isNetConnect = true;
		}
		assertEquals("close", plug.state);
	}
}
