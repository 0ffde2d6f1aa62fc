package com.brilavel.smartknorns.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brilavel.smartknorns.database.model.DeviceModel;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDaoTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void saveFindUpdateDeleteByMac() {
		DeviceModel dm = new DeviceModel();
		dm.setMac("AA:BB:CC:DD:EE:01");
		dm.setName("客厅插座");
		dm.setVersion(2);
		dm.setTime(1700000000123L);
		DeviceDao.saveDevice(context, dm);

		DeviceModel stored = DeviceDao.getDeviceByMac(context, "AA:BB:CC:DD:EE:01");
		assertEquals("客厅插座", stored.getName());
		assertEquals(2, stored.getVersion());
		assertEquals(1700000000123L, stored.getTime());

		stored.setName("卧室's");
		DeviceDao.updateDevice(context, stored);
		// SettingActivity looks rows up by an id held as text.
		DeviceModel byTextId = FinalDb.create(context).findById(String.valueOf(stored.getId()), DeviceModel.class);
		assertEquals("卧室's", byTextId.getName());

		DeviceDao.deleteDeviceByMac(context, "AA:BB:CC:DD:EE:01");
		assertNull(DeviceDao.getDeviceByMac(context, "AA:BB:CC:DD:EE:01"));
	}
}
