package com.brilavel.smartknorns.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.BindFailRecordModel;
import com.brilavel.smartknorns.database.model.DeviceModel;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import standin.World;

@RunWith(RobolectricTestRunner.class)
public class BaseUdpBroadcastServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private World world;

	@Before
	public void start() throws Exception {
		world = World.start();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void stop() {
		app.sendBroadcast(new Intent("norvoro.udpbroadcast").putExtra("msgBody", "stopScan"));
		shadowOf(Looper.getMainLooper()).idle();
		World.stop();
	}

	/** Polls (up to 15 s), running the main looper, until the condition holds. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 300);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void heartbeatStoresThePlugsOnTheLanAndBindsTheK2ToTheUser() throws Exception {
		LocalInfoUtil.saveValue(app, "userinfo", "userid", "10001");
		Robolectric.buildService(BaseUdpBroadcastService.class).create();
		String k2 = "28:d9:8a:00:00:02";
		await(() -> world.binds.subs.containsKey(k2) && DeviceDao.getDeviceByMac(app, "00:15:61:00:00:01") != null);
		assertTrue(world.binds.subs.get(k2).contains("10001"));
		assertTrue(world.accounts.friends.get(NetUtil.getMacAddress(app).replace(':', '-').toLowerCase()).contains(k2));
		DeviceModel plug = DeviceDao.getDeviceByMac(app, k2);
		assertEquals(2, plug.getVersion());
		assertEquals("127.0.0.1", plug.getIp());
		assertEquals(1, DeviceDao.getDeviceByMac(app, "00:15:61:00:00:01").getVersion());
		// the cloud's sub_bind_resp clears the record kept in case the bind fails
		await(() -> FinalDb.create(app).findAll(BindFailRecordModel.class).isEmpty());
	}
}
