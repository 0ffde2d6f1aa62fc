/*
 * Runs BaseUdpBroadcastService on Wi-Fi against the world's LAN plugs. The first test saves a user
 * id, starts the service, and waits for two things: a sub-bind entry for the plug ending 02 and a
 * stored device for the plug ending 01. It then checks the bind, the friend list keyed by the
 * phone's MAC, and the stored versions and IP. The second test destroys the service, empties the
 * device table and waits past one cycle to show that nothing is stored again.
 */
package com.brilavel.smartknorns.service;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.BindFailRecordModel;
import com.brilavel.smartknorns.database.model.DeviceModel;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.World;

@RunWith(RobolectricTestRunner.class)
public class BaseUdpBroadcastServiceTest {

	@Rule
	public final Phone phone = new Phone();
	private final Application app = RuntimeEnvironment.getApplication();
	private World world;

	@Before
	public void start() throws Exception {
		world = phone.world();
		phone.onWifi();
	}

	@Test
	public void heartbeatStoresThePlugsOnTheLanAndBindsTheK2ToTheUser() throws Exception {
		// The user id is saved before the service starts, and the bind checked below must carry
		// this id.
		LocalInfoUtil.saveValue(app, "userinfo", "userid", "10001");
		phone.service(BaseUdpBroadcastService.class, null);
		String k2 = "28:d9:8a:00:00:02";
		await(() -> world.binds.subs.containsKey(k2) && DeviceDao.getDeviceByMac(app, "00:15:61:00:00:01") != null);
		assertTrue(world.binds.subs.get(k2).contains("10001"));
		// The friend list is keyed by the phone's MAC with colons turned to hyphens and
		// lowercased, so "AA:BB" becomes "aa-bb".
		assertTrue(world.accounts.friends.get(NetUtil.getMacAddress(app).replace(':', '-').toLowerCase()).contains(k2));
		DeviceModel plug = DeviceDao.getDeviceByMac(app, k2);
		assertEquals(2, plug.getVersion());
		assertEquals("127.0.0.1", plug.getIp());
		assertEquals(1, DeviceDao.getDeviceByMac(app, "00:15:61:00:00:01").getVersion());
		// the cloud's sub_bind_resp clears the record kept in case the bind fails
		await(() -> FinalDb.create(app).findAll(BindFailRecordModel.class).isEmpty());
	}

	@Test
	public void aStoppedServiceFindsNoMorePlugs() throws Exception {
		ServiceController<BaseUdpBroadcastService> service = phone.service(BaseUdpBroadcastService.class, null);
		await(() -> DeviceDao.getDeviceByMac(app, "00:15:61:00:00:01") != null);
		service.destroy();
		FinalDb.create(app).deleteAll(DeviceModel.class);
		// Sleeping one full configSleepTime plus a second leaves room for a broadcast cycle that
		// would refill the table.
		Thread.sleep(BaseUdpBroadcastService.configSleepTime + 1000);
		assertTrue(FinalDb.create(app).findAll(DeviceModel.class).isEmpty());
	}
}
