package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.database.dao.LinkageDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import standin.Plug;
import standin.World;

/** A scene's linkage: set on the screens, kept by the stand-in plug, fired on its time point or when the temperature crosses it; pushed, dropped. */
@RunWith(RobolectricTestRunner.class)
public class SceneLinkageTest {

	@Rule
	public final Phone phone = new Phone();
	private final Context context = RuntimeEnvironment.getApplication();
	private World world;
	private Plug sensor;
	private Plug lamp;
	private int sceneId;
	private SceneDetailActivity detail;

	/** A scene that opens the living room plug, shown on its screen. */
	@Before
	public void startWorld() throws Exception {
		world = phone.world();
		world.sensors.paused = true;
		sensor = world.plugs.find("28:d9:8a:00:00:21"); // study 2K, with the humiture
		lamp = world.plugs.find("28:d9:8a:00:00:02");
		lamp.state = "close";
		phone.store(lamp);
		FinalDb db = FinalDb.create(context);
		SceneModel scene = new SceneModel();
		scene.setSceneName("开灯");
		db.save(scene);
		sceneId = db.findAll(SceneModel.class).get(0).getId();
		SceneDetailModel step = new SceneDetailModel();
		step.setSceneId(sceneId);
		step.setType(3);
		step.setMac(lamp.mac);
		db.save(step);
		detail = phone.open(SceneDetailActivity.class, new Intent().putExtra("type", "update")
				.putExtra("sceneId", "" + sceneId).putExtra("dotype", "manually"));
	}

	/** A humiture sensor's tile on the device tab, for the plug with this mac. */
	private void humitureTile(String mac, String title) {
		ShortCutModel tp = new ShortCutModel();
		tp.setDeviceMac(mac);
		tp.setTitle(title);
		tp.setShortcutType("tp_module");
		tp.setPluginType("tp_");
		tp.setIsOnline(1);
		ShortcutDao.saveShortcut(context, tp);
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the trigger list and picks row index: the screen it starts (and the list screen). */
	private Intent trigger(int index) {
		detail.findViewById(R.id.scene_linkage).performClick();
		SceneLinkageListActivity triggers = phone.open(SceneLinkageListActivity.class, shadowOf(detail).getNextStartedActivity());
		((ListView) triggers.findViewById(R.id.scene_linkage_list)).performItemClick(null, index, index);
		return shadowOf(detail).getNextStartedActivity();
	}

	/** Hands the trigger screen's result to the scene screen and saves the scene there. */
	private void save(Intent set, Activity screen) throws Exception {
		shadowOf(detail).receiveResult(set, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		detail.findViewById(R.id.commonheaderrightbtn).performClick();
		await(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aTimePointLinkageSwitchesThePlugOnTheWorldsClock() throws Exception {
		Intent set = trigger(1); // 定时启动, now + 2 min once
		SceneLinkageTimerActivity timer = phone.open(SceneLinkageTimerActivity.class, set);
		timer.findViewById(R.id.commonheaderrightbtn).performClick();
		save(set, timer);
		assertTrue(lamp.linkages.values().iterator().next().contains("#17#"));
		world.alarms.advance(3 * 60000);
		await(() -> lamp.state.equals("open"));
	}

	@Test
	public void aTemperatureLinkageSwitchesThePlugWhenTheReadingCrossesIt() throws Exception {
		sensor.sensors.temp = 18;
		phone.store(sensor);
		humitureTile(sensor.mac, sensor.name);
		trigger(3); // 环境感应
		ok(); // 温度条件
		Intent set = shadowOf(detail).getNextStartedActivity();
		SceneLinkageTempSetActivity temp = phone.open(SceneLinkageTempSetActivity.class, set);
		temp.findViewById(R.id.linkage_body_layout).performClick();
		ok(); // the study plug
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok).performClick(); // 大于20°C
		temp.findViewById(R.id.commonheaderrightbtn).performClick();
		save(set, temp);
		assertEquals("y", LinkageDao.getLinkageBySearch(context, "sceneId='" + sceneId + "'").getHasTemp());

		detail.findViewById(R.id.scene_linkage_push_msg).performClick(); // push its firings
		await(() -> "y".equals(LinkageDao.getLinkageBySearch(context, "sceneId='" + sceneId + "'").getNeedPush()));

		sensor.sensors.temp = 25;
		await(() -> lamp.state.equals("open"));

		// back to 手动启动, later: the plug drops the rule
		detail = phone.open(SceneDetailActivity.class, new Intent().putExtra("type", "update")
				.putExtra("sceneId", "" + sceneId).putExtra("dotype", "temp"));
		detail.findViewById(R.id.scene_linkage).performClick();
		Intent list = shadowOf(detail).getNextStartedActivity();
		SceneLinkageListActivity triggers = phone.open(SceneLinkageListActivity.class, list);
		((ListView) triggers.findViewById(R.id.scene_linkage_list)).performItemClick(null, 0, 0);
		save(list, triggers);
		await(() -> LinkageDao.getLinkageBySearch(context, "sceneId='" + sceneId + "'") == null);
		assertTrue(sensor.linkages.isEmpty());
	}

	/** A sensor tile whose plug the phone no longer keeps is left out of the chooser without a gap. */
	@Test
	public void theSensorChooserListsOnlyThePlugsItCanPick() throws Exception {
		humitureTile("28:d9:8a:00:00:99", "gone");
		phone.store(sensor);
		humitureTile(sensor.mac, sensor.name);
		SceneLinkageTempSetActivity temp = phone.open(SceneLinkageTempSetActivity.class, new Intent().putExtra("sceneId", "" + sceneId));
		temp.findViewById(R.id.linkage_body_layout).performClick();
		ListAdapter names = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals(1, names.getCount());
		assertEquals(sensor.name, names.getItem(0));
	}

	/** A tile left without its plug's row does not stop the plug-state picker. */
	@Test
	public void thePlugStatePickerSkipsATileWithoutItsPlug() throws Exception {
		ShortCutModel gone = new ShortCutModel();
		gone.setDeviceMac("28:d9:8a:00:00:99");
		gone.setTitle("gone");
		gone.setShortcutType("device");
		gone.setIsOnline(1);
		ShortcutDao.saveShortcut(context, gone);
		SceneLinkageDeviceActivity state = phone.open(SceneLinkageDeviceActivity.class, new Intent().putExtra("sceneId", "" + sceneId));
		state.findViewById(R.id.linkage_body_layout).performClick();
		assertEquals(lamp.name, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
	}

	/** Back after an edit asks whether to save, and the screen waits for the answer. */
	@Test
	public void backAfterAnEditAsksAndStays() throws Exception {
		SceneLinkageTempSetActivity temp = phone.open(SceneLinkageTempSetActivity.class, new Intent().putExtra("sceneId", "" + sceneId));
		temp.findViewById(R.id.timer_repeat_date_1).performClick();
		temp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		temp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(temp.isFinishing());
	}
}
