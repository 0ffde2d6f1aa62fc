/*
 * Drives the scene tab of the main screen under Robolectric. The phone rule supplies a World of
 * plugs. The setup logs in, stores every plug, opens MainActivity, clicks the scene tab and
 * fetches the fragment by the tag "tab1". Tests either build a scene through the detail, action
 * and trigger screens, or write SceneModel and SceneDetailModel rows straight into FinalDb and
 * reload the tab. When a test builds a scene through the screens, it opens each started Intent as
 * the next activity and feeds that activity's result back to the one that started it. The
 * long-press helper then runs, renames, moves or deletes a row, and the tests check the result
 * through toasts, plug states and each step's detail status.
 */
package com.brilavel.smartknorns.fragment;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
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
import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.activity.AddSceneActivity;
import com.brilavel.smartknorns.activity.SceneDetailActivity;
import com.brilavel.smartknorns.activity.SceneLinkageListActivity;
import com.brilavel.smartknorns.activity.UpdateTitleActivity;
import com.brilavel.smartknorns.database.dao.SceneDao;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.SceneRecordModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Plug;
import standin.World;

/** The scene tab's jobs (list, create, run, rename, delete), against the stand-in world's plugs. */
@RunWith(RobolectricTestRunner.class)
public class HomeSceneFragmentTest {

	@Rule
	public final Phone phone = new Phone();
	/**
	 * Every FinalDb.create call in these tests uses this application context, so rows the tests
	 * write and rows they read back share one database.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private World world;
	private ActivityController<MainActivity> main;
	private HomeSceneFragment tab;

	/** Logged in, the plugs known, the scene tab open. */
	@Before
	public void openTheSceneTab() throws Exception {
		world = phone.world();
		phone.logIn("13900000020");
		for (Plug plug : world.plugs.list) {
			phone.store(plug);
		}
		main = phone.screen(MainActivity.class, null);
		main.get().findViewById(R.id.tab_scene).performClick();
		// Idling lets the fragment change started by the click finish before the lookup; without
		// it findFragmentByTag could still return null.
		shadowOf(Looper.getMainLooper()).idle();
		tab = (HomeSceneFragment) main.get().getSupportFragmentManager().findFragmentByTag("tab1");
	}

	/**
	 * Saves a scene with image 2 straight to the database and returns the largest id, read first
	 * because rows are sorted by id descending.
	 */
	private int addScene(String name) {
		SceneModel scene = new SceneModel();
		scene.setSceneName(name);
		scene.setSceneImage(2);
		FinalDb db = FinalDb.create(context);
		db.save(scene);
		// Pausing and resuming the activity is how the tab reloads rows written behind its back;
		// the tests use the same cycle after every direct write.
		main.pause().resume();
		return db.findAll(SceneModel.class, "id desc").get(0).getId();
	}

	/** Long-presses the scene's row and picks the menu item. */
	private void menu(int row, int item) {
		// Robolectric runs no layout pass, so populateItems has the ListView create its child
		// views; otherwise getChildAt would return null.
		shadowOf(tab.scene_list).populateItems();
		View view = tab.scene_list.getChildAt(row);
		// Calls the long-click listener directly, passing the row as both position and id.
		tab.scene_list.getOnItemLongClickListener().onItemLongClick(tab.scene_list, view, row, row);
		// Item indexes follow the tests below: 0 runs the scene, 1 renames it, 2 deletes it and 3
		// starts moving.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the dialog posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createASceneWithTwoPlugStepsAndRunIt() throws Exception {
		// In normal mode the header's left button starts SceneDetailActivity, which is opened from
		// the intent main started.
		tab.commonheaderleftbtn.performClick();
		SceneDetailActivity detail = phone.open(SceneDetailActivity.class, shadowOf(main.get()).getNextStartedActivity());
		detail.findViewById(R.id.scene_action).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivity();
		AddSceneActivity actions = phone.open(AddSceneActivity.class, edit);
		shadowOf(actions).getNextStartedActivity(); // the guide, shown the first time
		actions.findViewById(R.id.add_scene_add).performClick();
		// The pick request gets action "0". Two results are then delivered to that same request,
		// each adding one plug step: type 3 for the mac ending 02 and type 2 for the mac ending
		// 01.
		Intent pick = shadowOf(actions).getNextStartedActivity().putExtra("action", "0");
		shadowOf(actions).receiveResult(pick, Activity.RESULT_OK, new Intent(pick).putExtra("type", "3")
				.putExtra("title", "living room 2K 打开").putExtra("mac", "28:d9:8a:00:00:02"));
		shadowOf(actions).receiveResult(pick, Activity.RESULT_OK, new Intent(pick).putExtra("type", "2")
				.putExtra("title", "bedroom 1K 打开").putExtra("mac", "00:15:61:00:00:01"));
		// The right header button finishes the action screen. Its result intent is handed to the
		// detail screen as the reply to the edit request.
		actions.findViewById(R.id.commonheaderrightbtn).performClick();
		shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadowOf(actions).getResultIntent());
		detail.findViewById(R.id.scene_linkage).performClick();
		Intent trigger = shadowOf(detail).getNextStartedActivity();
		SceneLinkageListActivity triggers = phone.open(SceneLinkageListActivity.class, trigger);
		ListView rows = (ListView) triggers.findViewById(R.id.scene_linkage_list);
		rows.performItemClick(null, 0, 0); // 手动启动
		shadowOf(detail).receiveResult(trigger, Activity.RESULT_OK, shadowOf(triggers).getResultIntent());
		detail.findViewById(R.id.commonheaderrightbtn).performClick();
		// This toast is the only sign the scene was saved before the list reloads.
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

		main.pause().resume();
		assertEquals(1, tab.scene_list.getAdapter().getCount());
		menu(0, 0); // 手动执行
		// The run finishes off the main thread, so the test polls for the completion toast.
		await(() -> "执行完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("open", world.plugs.find("28:d9:8a:00:00:02").state);
		assertEquals("open", world.plugs.find("00:15:61:00:00:01").state);
		// Status 2 marks an answered step; the next test shows 1 for a step still waiting and 3
		// for one that failed.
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
		// The offline plug never replies, so its step can only time out.
		world.plugs.find(step.getMac()).online = false;
		menu(0, 0);
		// while it waits, a late reply from another plug does not answer for it
		await(() -> FinalDb.create(context).findAll(SceneDetailModel.class).get(0).getDetailStatus() == 1);
		// The pause lets the run reach its wait before the reply for a different mac is posted.
		// That mac shares the step's prefix, but the step must still end at 3.
		Thread.sleep(500);
		EventBus.getDefault().post(new XmppConnectionEvent("wan_device%28:d9:8a:00:00:21%pw%open%rack"));
		await(() -> "执行完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, FinalDb.create(context).findAll(SceneDetailModel.class).get(0).getDetailStatus());
	}

	/** Remote steps whose plug the phone no longer keeps fail, and the scene still runs to its end. */
	@Test
	public void remoteStepsOfARemovedPlugDoNotStopTheScene() throws Exception {
		FinalDb db = FinalDb.create(context);
		int sceneId = addScene("观影");
		SceneDetailModel air = new SceneDetailModel();
		air.setSceneId(sceneId);
		// Both steps point at remotes on a mac that setup never stored. The type 6 step carries
		// group "1". The type 7 step names its key by the SceneRecordModel id as a string.
		air.setType(6);
		air.setControlId(remote(db, 1));
		air.setGroupString("1");
		db.save(air);
		SceneRecordModel key = new SceneRecordModel();
		key.setButtonName("开关");
		key.setButtonEname("power");
		db.save(key);
		SceneDetailModel tv = new SceneDetailModel();
		tv.setSceneId(sceneId);
		tv.setType(7);
		tv.setControlId(remote(db, 7));
		tv.setRecordIdx("" + db.findAll(SceneRecordModel.class).get(0).getId());
		db.save(tv);
		menu(0, 0);
		await(() -> "执行完成".equals(ShadowToast.getTextOfLatestToast()));
		// Only the first saved step is checked. The completion toast shows the run still reached
		// its end after that step failed.
		assertEquals(3, db.findAll(SceneDetailModel.class).get(0).getDetailStatus());
	}

	/** A remote of the given type on a plug that is not in the phone's list; its id. */
	private int remote(FinalDb db, int type) {
		RemoteControlModel remote = new RemoteControlModel();
		remote.setType(type);
		// No plug with this mac is stored by the phone.
		remote.setMac("28:d9:8a:00:00:99");
		remote.setName("remote " + type);
		db.save(remote);
		return db.findAll(RemoteControlModel.class, "id desc").get(0).getId();
	}

	@Test
	public void moveASceneDown() throws Exception {
		addScene("回家");
		addScene("离家");
		menu(0, 3); // 移动场景
		// In move mode, moving row 0 to position 1 puts the first scene second.
		tab.scene_list.moveItem(0, 1);
		// The left button ends move mode here, and the order is read back after the reload.
		tab.commonheaderleftbtn.performClick(); // 完成
		main.pause().resume();
		assertEquals("离家", tab.dataSourceList.get(0).get("scene_title"));
		// Once move mode is over, the same button starts SceneDetailActivity again.
		tab.commonheaderleftbtn.performClick(); // + again
		assertEquals(SceneDetailActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void renameThenDeleteAScene() throws Exception {
		int id = addScene("回家");
		menu(0, 1); // 修改名称
		UpdateTitleActivity rename = phone.open(UpdateTitleActivity.class, shadowOf(main.get()).getNextStartedActivity());
		((TextView) rename.findViewById(R.id.update_title_name)).setText(" ");
		rename.findViewById(R.id.commonheaderrightbtn).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("回家", SceneDao.getSceneById(context, id).getSceneName());
		((TextView) rename.findViewById(R.id.update_title_name)).setText("离家");
		rename.findViewById(R.id.commonheaderrightbtn).performClick();
		main.pause().resume();
		assertEquals("离家", tab.dataSourceList.get(0).get("scene_title"));

		// Deleting removes the row from the database and from the adapter, leaving 0 rows.
		menu(0, 2); // 删除场景
		assertEquals(null, SceneDao.getSceneById(context, id));
		assertEquals(0, tab.scene_list.getAdapter().getCount());
	}
}
