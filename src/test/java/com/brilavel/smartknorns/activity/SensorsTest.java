package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.event.XmppReloginEvent;
import com.tianmeng.smartplugcronus.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.Plug;
import standin.World;

/** The sensor screens against the stand-in world's sensors (the world's clock paused). */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

	private static World world;
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startWorld() throws Exception {
		if (XMPPUtil.connection != null) {
			XMPPUtil.connection.disconnect(); // a login into an earlier test's world
		}
		world = World.start();
		world.sensors.paused = true;
		world.accounts.sendCheckCode("13900000020");
		world.accounts.checkCode("13900000020", world.accounts.codeFor("13900000020"));
		world.accounts.register("13900000020", MD5Util.MD5("123456"), "13900000020", "0");
	}

	@AfterClass
	public static void stopWorld() {
		World.stop();
	}

	@Before
	public void logIn() throws Exception {
		LocalInfoUtil.saveValue(context, "userinfo", "username", "13900000020");
		LocalInfoUtil.saveValue(context, "userinfo", "userpwd", MD5Util.MD5("123456"));
		XMPPUtil.getInstance(context);
		EventBus.getDefault().post(new XmppReloginEvent());
		await(NetUtil::isNetConnect);
	}

	/** Polls (up to 10 s), running the main looper, until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 200);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void humitureShowsTheSensorsReadings() throws Exception {
		Plug study = world.plugs.find("28:d9:8a:00:00:21");
		study.sensors.temp = 31.6;
		study.sensors.hum = 45.2;
		study.sensors.lum = 3;
		ActivityController<HumitureActivity> controller = Robolectric.buildActivity(HumitureActivity.class,
				new Intent().putExtra("mac", study.mac).putExtra("pwd", study.password).putExtra("isDirect", 1)).setup();
		HumitureActivity screen = controller.get();
		await(() -> "31".equals(text(screen, R.id.humiture_temp)));
		assertEquals(context.getResources().getColor(R.color.red), ((TextView) screen.findViewById(R.id.humiture_temp)).getCurrentTextColor());
		assertEquals("45", text(screen, R.id.humiture_humidity));
		assertEquals(context.getString(R.string.lum4), text(screen, R.id.humiture_lum));

		screen.findViewById(R.id.humiture_hum_layout).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(HumitureHumActivity.class.getName(), next.getComponent().getClassName());
		HumitureHumActivity hum = Robolectric.buildActivity(HumitureHumActivity.class, next).create().get();
		assertEquals("45", text(hum, R.id.currenttemp));
		controller.pause().stop().destroy();
	}
}
