/*
 * Tests LinkageUtil's static helpers against the app's Robolectric database. store saves a linkage
 * detail row as a scene screen would, inserting when no row has that linkageId yet and updating
 * otherwise. The tests then read slot numbers, condition texts, time windows, delete commands and
 * the linkage summary back out. Rows stay for the rest of the test, so each check sees every row
 * stored before it.
 */
package com.brilavel.smartknorns.commonutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.LinkageDetailDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.LinkageDetailModel;
import com.brilavel.smartknorns.database.model.LinkageModel;
import com.brilavel.smartknorns.database.model.LinkageTempModel;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkageUtilTest {
	private static final String MAC = "28:d9:8a:00:00:01";
	private final Context context = RuntimeEnvironment.getApplication();
	private final LinkageUtil lu = new LinkageUtil();

	/** What SceneDetailActivity stores for each "set" condition once the plug answers linkage_ack. */
	private void store(String trig, String sceneId, String value, String repeat) {
		boolean stored = !LinkageDetailDao.getLinkageBySearch(context, "linkageId='" + sceneId + "'").isEmpty();
		LinkageDetailModel ldm = LinkageUtil.setLinkageDetailModel(context, trig, sceneId, MAC, value, repeat);
		// A second store under the same scene id updates instead of adding. That is why trig 11
		// and trig 2 for scene 7 end up as one row below.
		if (!stored) {
			LinkageDetailDao.saveLinkage(context, ldm);
		} else {
			LinkageDetailDao.updateLinkage(context, ldm);
		}
	}

	@Test
	public void trigNumGivesAFreeSlotOfItsKindOrNone() {
		// Trig slots are counted per MAC. Once trigs 0, 1 and 16 are stored, the query (2, true,
		// true) gives none while (2, true, false) still gives 2. The same query for another MAC
		// gives 0 again, and kind 0 gives 17 or 11 depending on the second flag.
		assertEquals("0", LinkageUtil.getTrigNum(context, 2, true, true, MAC));
		store("0", "1", "30", "none");
		store("1", "2", "35", "none");
		store("16", "3", "2030-01-01-08:00:00", "0");
		// the temperature screens show 联动触发温度条件已到上限 on "none"
		assertEquals("none", LinkageUtil.getTrigNum(context, 2, true, true, MAC));
		assertEquals("2", LinkageUtil.getTrigNum(context, 2, true, false, MAC));
		assertEquals("0", LinkageUtil.getTrigNum(context, 2, true, true, "28:d9:8a:00:00:02"));
		assertEquals("17", LinkageUtil.getTrigNum(context, 0, true, true, MAC));
		assertEquals("11", LinkageUtil.getTrigNum(context, 0, false, true, MAC));
	}

	@Test
	public void temperatureRuleWithWindowIsStoredShownAndDeleted() {
		DeviceModel dm = new DeviceModel();
		dm.setMac(MAC);
		dm.setPassword("pw");
		// The device's password is stored so that getDeleteConditions, which is given no password,
		// can put pw into each command.
		DeviceDao.saveDevice(context, dm);
		LinkageTempModel ltm = LinkageUtil.setLinkageTemp(new LinkageTempModel(), "2", "-5", "none", "none", "set");
		assertEquals(MAC + "#pw#2#-5#none#none#set", lu.getLinkageChange(ltm, MAC, "pw"));

		store("11", "7", "2030-01-01-23:00:00,2030-01-02-00:30:00", "1,3");
		store("2", "7", "-5", "none");
		List<LinkageDetailModel> rows = LinkageDetailDao.getLinkageBySearch(context, "linkageId='7'");
		assertEquals(1, rows.size());
		assertEquals("小于-5°C", LinkageUtil.getLinkageTempInfo(rows).getResult());
		LinkageTempModel window = LinkageUtil.getLinkageTimer(rows);
		assertEquals("00:30", LinkageUtil.getTimer(window.getResult().split(",")[1]));
		assertEquals("1,3", window.getRepart());
		assertEquals(MAC, LinkageUtil.getMac(rows.get(0).getMac(), ":temp"));
		assertEquals("-5", LinkageUtil.getData(rows.get(0).getTemp3(), "up_temp"));

		// Builds one %-led unset command per condition of the row, temperature first and then the
		// window, each with its values set to none.
		assertEquals("%" + MAC + "#pw#2#none#none#none#unset%" + MAC + "#pw#11#none#none#none#unset",
				LinkageUtil.getDeleteConditions(context, rows));

		LinkageModel lm = LinkageUtil.setLinkageModel(context, Arrays.asList("11", "2"), "7", "123456#save");
		assertEquals("123456", lm.getLinkageNum());
		assertEquals("y", lm.getHasTemp());
		assertEquals("n", lm.getHasHum());
		assertFalse(LinkageUtil.isNullLinkageInfo(lm));
	}
}
