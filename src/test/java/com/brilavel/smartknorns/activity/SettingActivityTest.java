/*
 * Checks that the settings screen's cloud upload followed by download brings back every local
 * table it backs up. The test saves a plug, a remote with one panel button and one learned code,
 * the remote's shortcut, a scene with one step and a linkage with one timer condition, all tied
 * together by fixed ids. After the upload all nine tables are emptied, so whatever the download
 * finds must come from the world's backup. Each step goes through confirm: tap the row, accept the
 * dialog, wait for the closing toast.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.LinkageDetailModel;
import com.brilavel.smartknorns.database.model.LinkageModel;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.RemoteControlCodeModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.google.gson.Gson;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import standin.World;

/** The settings screen's cloud backup, against the stand-in world's cloud. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Rule
	public final Phone phone = new Phone();
	private final Context context = RuntimeEnvironment.getApplication();

	/** Taps a row, confirms, and waits for the chain's last toast. */
	private static void confirm(SettingActivity screen, int row, String done) throws Exception {
		// The row tap only opens a confirmation dialog; nothing runs until its positive button is
		// pressed.
		screen.findViewById(row).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the final toast is awaited, so toasts shown along the way do not end the wait
		// early.
		await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void uploadThenDownloadRestoresDevicesRemotesScenesAndLinkages() throws Exception {
		World world = phone.world();
		phone.account("13900000001");
		FinalDb db = FinalDb.create(context);
		phone.store(world.plugs.find("28:d9:8a:00:00:02"));
		// saveWithId keeps ids 7 and 40, which the panel's cpid and the code's remoteControlId and
		// buttonId point at; a plain save would give new ids and break those links.
		db.saveWithId(new Gson().fromJson("{id:7,name:'电视遥控器'}", RemoteControlModel.class));
		db.saveWithId(new Gson().fromJson("{id:40,cpid:7,tag:'power'}", MasterRemoteControlPannelModel.class));
		db.save(new Gson().fromJson("{remoteControlId:7,buttonId:40,codeNo:1700000000}", RemoteControlCodeModel.class));
		db.save(new Gson().fromJson("{relatedid:7,shortcutType:'tvRemoteControl'}", ShortCutModel.class));
		// Scene id 3 is fixed for the same reason: the step refers to it as a number, the linkage
		// and its condition as the string "3".
		db.saveWithId(new Gson().fromJson("{id:3,sceneName:'回家'}", SceneModel.class));
		SceneDetailModel step = new SceneDetailModel();
		step.setSceneId(3);
		step.setType(3);
		step.setMac("28:d9:8a:00:00:02");
		db.save(step);
		LinkageModel linkage = new LinkageModel();
		linkage.setSceneId("3");
		linkage.setLinkageNum("5");
		linkage.setHasTimer("y");
		linkage.setNeedPush("y");
		db.save(linkage);
		LinkageDetailModel condition = new LinkageDetailModel();
		condition.setLinkageId("3");
		condition.setMac("28-d9-8a-00-00-02");
		condition.setTimer1("08:00");
		db.save(condition);

		SettingActivity screen = phone.open(SettingActivity.class, null);
		confirm(screen, R.id.set_upload_layout, "上传完成");
		// Emptying all nine tables, the device and shortcut rows included, means every assertion
		// below can only pass through the download.
		for (Class<?> table : new Class<?>[] { DeviceModel.class, ShortCutModel.class, RemoteControlModel.class, MasterRemoteControlPannelModel.class,
				RemoteControlCodeModel.class, SceneModel.class,
				SceneDetailModel.class, LinkageModel.class, LinkageDetailModel.class }) {
			db.deleteAll(table);
		}
		confirm(screen, R.id.set_download_layout, "下载完成");

		// The name comes from the world's plug as stored on the phone, not from anything saved in
		// this test.
		assertEquals("living room 2K", DeviceDao.getDeviceByMac(context, "28:d9:8a:00:00:02").getName());
		assertEquals("28:d9:8a:00:00:02", ShortcutDao.getDeviceAll(context).get(0).getDeviceMac());
		assertEquals("电视遥控器", db.findById(7, RemoteControlModel.class).getName());
		assertEquals("power", db.findById(40, MasterRemoteControlPannelModel.class).getTag());
		assertEquals(1, db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=7 and buttonId=40").size());
		assertEquals("tvRemoteControl", ShortcutDao.getShortCutModelByControlId(context, 7).getShortcutType());
		// Two shortcuts come back: the stored plug's and the remote's.
		assertEquals(2, db.findAll(ShortCutModel.class).size());
		assertEquals("回家", db.findById(3, SceneModel.class).getSceneName());
		assertEquals("28:d9:8a:00:00:02", db.findAllByWhere(SceneDetailModel.class, "sceneId=3").get(0).getMac());
		assertEquals("5", db.findAllByWhere(LinkageModel.class, "sceneId='3'").get(0).getLinkageNum());
		assertEquals("08:00", db.findAllByWhere(LinkageDetailModel.class, "linkageId='3'").get(0).getTimer1());
		// The linkage's push flag is awaited on the backup, keyed by its linkage number 5, since
		// it may arrive after the toast.
		await(() -> "y".equals(world.backup.pushes.get("5")));
	}
}
