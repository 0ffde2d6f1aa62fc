package com.brilavel.smartknorns.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.activity.AddSceneActivity;
import com.brilavel.smartknorns.activity.SceneDetailActivity;
import com.brilavel.smartknorns.activity.SceneLinkageListActivity;
import com.brilavel.smartknorns.activity.UpdateTitleActivity;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.SceneDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.event.XmppReloginEvent;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.Plug;
import standin.World;

/** The scene tab's jobs (list, create, run, rename, delete), against the stand-in world's plugs. */
@RunWith(RobolectricTestRunner.class)
public class HomeSceneFragmentTest {

	private static World world;
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> main;
	private HomeSceneFragment tab;

	@BeforeClass
	public static void startWorld() throws Exception {
		if (XMPPUtil.connection != null) {
			XMPPUtil.connection.disconnect(); // a login into an earlier test's world
		}
		world = World.start();
		world.accounts.sendCheckCode("13900000020");
		world.accounts.checkCode("13900000020", world.accounts.codeFor("13900000020"));
		world.accounts.register("13900000020", MD5Util.MD5("123456"), "13900000020", "0");
	}

	@AfterClass
	public static void stopWorld() {
		World.stop();
	}

	/** Logged in, both plugs known, the scene tab open. */
	@Before
	public void openTheSceneTab() throws Exception {
		LocalInfoUtil.saveValue(context, "userinfo", "username", "13900000020");
		LocalInfoUtil.saveValue(context, "userinfo", "userpwd", MD5Util.MD5("123456"));
		XMPPUtil.getInstance(context);
		EventBus.getDefault().post(new XmppReloginEvent());
		await(NetUtil::isNetConnect);
		for (Plug plug : world.plugs.list) {
			plug.state = "close";
			DeviceModel device = new DeviceModel();
			device.setMac(plug.mac);
			device.setPassword(plug.password);
			device.setName(plug.name);
			device.setVersion(plug.version);
			device.setIsAuth("y");
			device.setIsOnline(1);
			DeviceDao.saveDevice(context, device);
		}
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tab_scene).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tab = (HomeSceneFragment) main.get().getSupportFragmentManager().findFragmentByTag("tab1");
	}

	/** Polls (up to 10 s), running the main looper, until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 200);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private int addScene(String name) {
		SceneModel scene = new SceneModel();
		scene.setSceneName(name);
		scene.setSceneImage(2);
		FinalDb db = FinalDb.create(context);
		db.save(scene);
		main.pause().resume();
		return db.findAll(SceneModel.class, "id desc").get(0).getId();
	}

	/** Long-presses the scene's row and picks the menu item. */
	private void menu(int row, int item) {
		shadowOf(tab.scene_list).populateItems();
		View view = tab.scene_list.getChildAt(row);
		tab.scene_list.getOnItemLongClickListener().onItemLongClick(tab.scene_list, view, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void createASceneWithTwoPlugStepsAndRunIt() throws Exception {
		tab.commonheaderleftbtn.performClick();
		SceneDetailActivity detail = launch(SceneDetailActivity.class, shadowOf(main.get()).getNextStartedActivity());
		detail.findViewById(R.id.scene_action).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivity();
		AddSceneActivity actions = launch(AddSceneActivity.class, edit);
		shadowOf(actions).getNextStartedActivity(); // the guide, shown the first time
		actions.findViewById(R.id.add_scene_add).performClick();
		Intent pick = shadowOf(actions).getNextStartedActivity().putExtra("action", "0");
		shadowOf(actions).receiveResult(pick, Activity.RESULT_OK, new Intent(pick).putExtra("type", "3")
				.putExtra("title", "living room 2K 打开").putExtra("mac", "28:d9:8a:00:00:02"));
		shadowOf(actions).receiveResult(pick, Activity.RESULT_OK, new Intent(pick).putExtra("type", "2")
				.putExtra("title", "bedroom 1K 打开").putExtra("mac", "00:15:61:00:00:01"));
		actions.findViewById(R.id.commonheaderrightbtn).performClick();
		shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadowOf(actions).getResultIntent());
		detail.findViewById(R.id.scene_linkage).performClick();
		Intent trigger = shadowOf(detail).getNextStartedActivity();
		SceneLinkageListActivity triggers = launch(SceneLinkageListActivity.class, trigger);
		ListView rows = (ListView) triggers.findViewById(R.id.scene_linkage_list);
		rows.performItemClick(null, 0, 0); // 手动启动
		shadowOf(detail).receiveResult(trigger, Activity.RESULT_OK, shadowOf(triggers).getResultIntent());
		detail.findViewById(R.id.commonheaderrightbtn).performClick();
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

		main.pause().resume();
		assertEquals(1, tab.scene_list.getAdapter().getCount());
		menu(0, 0); // 手动执行
		await(() -> "执行完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("open", world.plugs.find("28:d9:8a:00:00:02").state);
		assertEquals("open", world.plugs.find("00:15:61:00:00:01").state);
		for (SceneDetailModel step : FinalDb.create(context).findAll(SceneDetailModel.class)) {
			assertEquals(2, step.getDetailStatus());
		}
	}

	@Test
	public void aStepWhosePlugDoesNotAnswerIsMarkedFailed() throws Exception {
		SceneDetailModel step = new SceneDetailModel();
		step.setSceneId(addScene("回家"));
		step.setType(3);
		step.setMac("28:d9:8a:00:00:02");
		FinalDb.create(context).save(step);
		world.plugs.find(step.getMac()).online = false;
		try {
			menu(0, 0);
			await(() -> "执行完成".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			world.plugs.find(step.getMac()).online = true;
		}
		assertEquals(3, FinalDb.create(context).findAll(SceneDetailModel.class).get(0).getDetailStatus());
	}

	@Test
	public void moveASceneDown() throws Exception {
		addScene("回家");
		addScene("离家");
		menu(0, 3); // 移动场景
		tab.scene_list.moveItem(0, 1);
		tab.commonheaderleftbtn.performClick(); // 完成
		main.pause().resume();
		assertEquals("离家", tab.dataSourceList.get(0).get("scene_title"));
		tab.commonheaderleftbtn.performClick(); // + again
		assertEquals(SceneDetailActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void renameThenDeleteAScene() throws Exception {
		int id = addScene("回家");
		menu(0, 1); // 修改名称
		UpdateTitleActivity rename = launch(UpdateTitleActivity.class, shadowOf(main.get()).getNextStartedActivity());
		((TextView) rename.findViewById(R.id.update_title_name)).setText("离家");
		rename.findViewById(R.id.commonheaderrightbtn).performClick();
		main.pause().resume();
		assertEquals("离家", tab.dataSourceList.get(0).get("scene_title"));

		menu(0, 2); // 删除场景
		assertEquals(null, SceneDao.getSceneById(context, id));
		assertEquals(0, tab.scene_list.getAdapter().getCount());
	}

	@Test
	public void anEmptySceneNameIsRefused() throws Exception {
		int id = addScene("回家");
		menu(0, 1);
		UpdateTitleActivity rename = launch(UpdateTitleActivity.class, shadowOf(main.get()).getNextStartedActivity());
		((TextView) rename.findViewById(R.id.update_title_name)).setText(" ");
		rename.findViewById(R.id.commonheaderrightbtn).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("回家", SceneDao.getSceneById(context, id).getSceneName());
	}
}
