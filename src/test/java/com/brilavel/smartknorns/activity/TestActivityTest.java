package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.event.XmppReloginEvent;
import com.tianmeng.smartplugcronus.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.Plug;
import standin.World;

/** The door-sensor learn test screen against a stand-in plug at the screen's fixed MAC and password. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	@After
	public void stopWorld() {
		World.stop();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 300);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void learnsTheDoorSensorsOpenSignalThenFindsThePlug() throws Exception {
		if (XMPPUtil.connection != null) {
			XMPPUtil.connection.disconnect();
		}
		World world = World.start();
		Plug bench = new Plug("28-d9-8a-00-42-9d", "password", "test bench", 2);
		bench.usb = "rf_module";
		world.plugs.list.add(bench);
		Context context = RuntimeEnvironment.getApplication();
		world.accounts.sendCheckCode("13800000017");
		world.accounts.checkCode("13800000017", world.accounts.codeFor("13800000017"));
		world.accounts.register("13800000017", MD5Util.MD5("123456"), "13800000017", "0");
		LocalInfoUtil.saveValue(context, "userinfo", "username", "13800000017");
		LocalInfoUtil.saveValue(context, "userinfo", "userpwd", MD5Util.MD5("123456"));
		XMPPUtil.getInstance(context);
		EventBus.getDefault().post(new XmppReloginEvent());
		await(NetUtil::isNetConnect);
		TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
		screen.findViewById(R.id.open).performClick();
		await(() -> !screen.isWait);
		assertTrue(bench.learned.contains("3035#dsens#on"));
		assertNull(ShadowToast.getLatestToast());
		screen.findViewById(R.id.query).performClick();
		TextView data = screen.findViewById(R.id.showData);
		await(() -> data.getText().toString().equals("28-d9-8a-00-42-9d&close&no&rf_module"));
	}
}
