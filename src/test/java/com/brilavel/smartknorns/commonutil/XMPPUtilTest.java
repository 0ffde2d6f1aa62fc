package com.brilavel.smartknorns.commonutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.event.XmppReloginEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import standin.Plug;
import standin.World;

@RunWith(RobolectricTestRunner.class)
public class XMPPUtilTest {

	private static World world;
	private final List<String> got = new ArrayList<String>();
	private final Context context = RuntimeEnvironment.getApplication();
	private XMPPUtil xmpp;

	@BeforeClass
	public static void startWorld() throws Exception {
		if (XMPPUtil.connection != null) {
			XMPPUtil.connection.disconnect(); // a login into an earlier test's world
		}
		world = World.start();
		world.accounts.sendCheckCode("13800000000");
		world.accounts.checkCode("13800000000", world.accounts.codeFor("13800000000"));
		world.accounts.register("13800000000", MD5Util.MD5("123456"), "13800000000", "0");
	}

	@AfterClass
	public static void stopWorld() {
		World.stop();
	}

	@Before
	public void logIn() throws Exception {
		LocalInfoUtil.saveValue(context, "userinfo", "username", "13800000000");
		LocalInfoUtil.saveValue(context, "userinfo", "userpwd", MD5Util.MD5("123456"));
		xmpp = XMPPUtil.getInstance(context);
		EventBus.getDefault().post(new XmppReloginEvent());
		for (int i = 0; i < 200 && !NetUtil.isNetConnect(); i++) {
			Thread.sleep(50);
		}
		assertTrue(NetUtil.isNetConnect());
		EventBus.getDefault().register(this, "XmppConnectionEvent", XmppConnectionEvent.class);
	}

	@After
	public void unregister() {
		EventBus.getDefault().unregister(this);
	}

	public void XmppConnectionEvent(XmppConnectionEvent event) {
		got.add(event.msg);
	}

	private String reply() throws InterruptedException {
		for (int i = 0; i < 200 && got.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got.get(0);
	}

	@Test
	public void chatToThePlugSwitchesItAndTheReplyComesAsEvent() throws Exception {
		Plug plug = world.plugs.find("28:d9:8a:00:00:02");
		plug.state = "close";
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
