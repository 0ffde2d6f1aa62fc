/*
 * Robolectric tests of the IR and RF remote screens. Before each test a user logs in, and a known
 * plug is taken from the world, marked open and stored. Remotes are then added through the remote
 * list's menu and the module's panel. Assertions read rows the screens write to the local FinalDb
 * (remotes, codes, shortcuts, scene records) and the plug's learned and sent command lists. Those
 * lists fill asynchronously, so Phone.await polls them. The helpers chain screens: openList builds
 * the intent the device tab would send, openPanel and add walk the menu, and recordForAScene
 * drives a record screen from the scene editor and relays its result back.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.component.ParamButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.MasterRemoteControlPannelDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.RemoteControlCodeModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneRecordModel;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.Function;

import standin.Plug;
import standin.World;

/**
 * The IR/RF remote jobs, against the stand-in world's IR plug (over XMPP) and IR-code library, started
 * from the remote list as the device tab opens it; the record screens from the scene editor.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	@Rule
	public final Phone phone = new Phone();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set fresh in logInWithThePlug before each test.
	 */
	private World world;
	private FinalDb db;
	private Plug plug;

	@Before
	public void logInWithThePlug() throws Exception {
		world = phone.world();
		phone.logIn("13900000010");
		// The plug is found by its MAC; openList later reads the stored device by that same MAC.
		plug = world.plugs.find("28:d9:8a:00:00:02");
		// The state is set before store so the stored device carries it.
		plug.state = "open";
		phone.store(plug);
		db = FinalDb.create(context);
	}

	/**
	 * Takes the last row findAll returns, which the tests treat as the remote just added; an empty
	 * table makes get(-1) throw.
	 */
	private RemoteControlModel lastRemote() {
		List<RemoteControlModel> remotes = db.findAll(RemoteControlModel.class);
		return remotes.get(remotes.size() - 1);
	}

	/** The remote list, opened as the device tab's IR/RF tile opens it. */
	/** The TV remote just added, with a code learned for its mute key (the plug keeps it). */
	private RemoteControlModel learnMute(TvControlActivity tv) {
		// Seeds both a code row and the plug's learned list, so the mute key counts as learned
		// without a learning round. Entries use the form port#dname#codeNo.
		RemoteControlModel remote = lastRemote();
		RemoteControlCodeModel code = new RemoteControlCodeModel();
		code.setRemoteControlId(remote.getId());
		code.setButtonId(key(tv, "mute").getBtnId());
		// A fixed code number lets tests build the exact emit command they expect, e.g.
		// 3031#emit#<dname>#1700000000.
		code.setCodeNo(1700000000);
		db.save(code);
		plug.learned.add("3031#" + remote.getDname() + "#1700000000");
		return remote;
	}

	private RemoteControlListActivity openList(String flag) {
		// Copies the stored device's password, direct flag and MAC into the extras; flag picks
		// "ir_module" or "rf_module".
		DeviceModel device = DeviceDao.getDeviceByMac(context, plug.mac);
		Intent intent = new Intent(context, RemoteControlListActivity.class).putExtra("pwd", device.getPassword())
				.putExtra("isDirect", device.getIsDirect()).putExtra("mac", device.getMac()).putExtra("flag", flag);
		return phone.open(RemoteControlListActivity.class, intent);
	}

	/** The list's add entry (its menu's first item) opens the module's panel. */
	private Activity openPanel(String flag) throws Exception {
		RemoteControlListActivity list = openList(flag);
		// The header's right button shows a popup whose edit item is the add entry.
		list.commonheaderrightbtn.performClick();
		list.pop.getContentView().findViewById(R.id.scene_control_menu_edit).performClick();
		// Any flag other than "ir_module" leads to the RF panel.
		Class<? extends Activity> panel = flag.equals("ir_module") ? RemoteControlPanelIRActivity.class : RemoteControlPanelRFActivity.class;
		return phone.openNext(panel);
	}

	/** Adds a remote with the panel's item, which opens the screen. */
	private <T extends Activity> T add(String flag, int item, Class<T> screen) throws Exception {
		Activity panel = openPanel(flag);
		// The clicked panel item adds the remote and starts the screen that is opened next.
		panel.findViewById(item).performClick();
		return phone.openNext(screen);
	}

	/** Records a remote's key for a scene: the scene editor's row opens the record screen, whose result it passes on. */
	private Intent recordForAScene(Function<Activity, View> key) throws Exception {
		// In "add" mode, the last row is the one the tests expect to be the remote they just
		// added.
		Activity editor = phone.open(AddSceneDeviceListActivity.class, new Intent().putExtra("operationType", "add"));
		ListView rows = (ListView) editor.findViewById(R.id.devicelist);
		rows.performItemClick(null, rows.getCount() - 1, 0);
		Intent next = shadowOf(editor).getNextStartedActivity();
		// Opens whatever record screen class the editor's intent names, cast to SuperBaseActivity
		// for its header button.
		SuperBaseActivity record = phone.open(Class.forName(next.getComponent().getClassName()).asSubclass(SuperBaseActivity.class), next);
		// Recording is toggled on, the key is pressed, and recording is toggled off.
		record.findViewById(R.id.recordButton).performClick();
		key.apply(record).performClick();
		record.findViewById(R.id.recordButton).performClick();
		// The header's right button sets the record screen's result; relaying it to the editor
		// makes the editor set its own result, which is returned.
		record.commonheaderrightbtn.performClick();
		shadowOf(editor).receiveResult(next, Activity.RESULT_OK, shadowOf(record).getResultIntent());
		return shadowOf(editor).getResultIntent();
	}

	/**
	 * Searches only the direct children of mainview for a matching tag, and fails the test when
	 * none matches.
	 */
	private static ParamButton key(Activity screen, String name) {
		ViewGroup keys = (ViewGroup) screen.findViewById(R.id.mainview);
		for (int i = 0; i < keys.getChildCount(); i++) {
			if (name.equals(keys.getChildAt(i).getTag())) {
				return (ParamButton) keys.getChildAt(i);
			}
		}
		throw new AssertionError("no key " + name);
	}

	@Test
	public void addATvRemoteLearnAKeyAndPressIt() throws Exception {
		TvControlActivity tv = add("ir_module", R.id.ir_tv, TvControlActivity.class);
		final RemoteControlModel remote = lastRemote();
		// A TV remote from the IR panel gets type 2 and port 3031.
		assertEquals(2, remote.getType());
		assertEquals(3031, remote.getPort());
		assertEquals("tvRemoteControl", ShortcutDao.getShortCutModelByControlId(context, remote.getId()).getShortcutType());

		// Pressing a key that has no code yet learns one: a code row and a matching entry in the
		// plug's learned list appear.
		key(tv, "power").performClick();
		await(() -> !db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=" + remote.getId()).isEmpty());
		RemoteControlCodeModel code = db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=" + remote.getId()).get(0);
		// Exactly one code row belongs to the power button.
		assertEquals(1, db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=" + remote.getId() + " and buttonId=" + key(tv, "power").getBtnId()).size());
		assertTrue(plug.learned.contains("3031#" + remote.getDname() + "#" + code.getCodeNo()));

		// A second press sends the learned code instead of learning again.
		key(tv, "power").performClick();
		await(() -> plug.sent.contains("3031#emit#" + remote.getDname() + "#" + code.getCodeNo()));
	}

	@Test
	public void eachRemoteInTheListOpensItsScreen() throws Exception {
		// Order matters: a remote of type i+1 must open screens[i].
		Class<?>[] screens = {AirControlActivity.class, TvControlActivity.class, CurtainControlActivity.class, ShowMasterRCActivity.class,
				TmallControlActivity.class, RadioControlActivity.class, MiControlActivity.class, AppleTvControlActivity.class,
				GarageControlActivity.class, GhControlActivity.class, McHistoryActivity.class, MagicControlActivity.class};
		for (int type = 1; type <= screens.length; type++) {
			// Adds twelve remotes directly on port 3035 without going through the panels, one for
			// each type from 1 to 12.
			RemoteControlPanelIRActivity.addRemote(context, plug.mac, 3035, type, "r_", "r" + type, R.drawable.home_tv, R.drawable.home_tv, "tvRemoteControl");
		}
		RemoteControlListActivity list = openList("rf_module");
		ListView rows = (ListView) list.findViewById(R.id.devicelist);
		for (int i = 0; i < screens.length; i++) {
			rows.performItemClick(null, i, i);
			// In a fresh database the i-th row's remote has id i+1.
			assertEquals("" + (i + 1), shadowOf(list).peekNextStartedActivity().getStringExtra("controlId"));
			phone.openNext(screens[i].asSubclass(Activity.class));
		}
	}

	@Test
	public void theAirConditionerFetchesItsBrandsCodesAndSendsThem() throws Exception {
		Activity panel = openPanel("ir_module");
		panel.findViewById(R.id.ir_air).performClick();
		// Picks the first brand in the dialog; the new remote's brand is asserted next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final RemoteControlModel air = lastRemote();
		assertEquals("gree", air.getBrand());
		assertEquals("airRemoteControl", ShortcutDao.getShortCutModelByControlId(context, air.getId()).getShortcutType());

		AirControlActivity screen = phone.openNext(AirControlActivity.class);
		// The screen fetches the brand's codes into the remote's status; it waits for that before
		// pressing keys.
		await(() -> db.findById(air.getId(), RemoteControlModel.class).getStatus().contains(",bbdi,"));
		screen.findViewById(R.id.openButton).performClick();
		// Each key press sends a library code through the plug with "emityun" on port 3031.
		await(() -> plug.sent.contains("3031#emityun#gree&YB0F2#bbdi"));
		screen.findViewById(R.id.addButton).performClick();
		await(() -> plug.sent.contains("3031#emityun#gree&YB0F2#bbbj"));

		// The air conditioner is on: the recorded power key turns it off, the library's "aaaa".
		Intent result = recordForAScene(record -> record.findViewById(R.id.openButton));
		// An air-conditioner step comes back as type "6" together with its remote's id.
		assertEquals("6", result.getStringExtra("type"));
		assertEquals("" + air.getId(), result.getStringExtra("controlId"));
		assertEquals("aaaa", result.getStringExtra("groupString"));
	}

	@Test
	public void deletingARemoteFromTheListTellsThePlugToForgetItsCodes() throws Exception {
		// The RF panel's curtain item gives a remote on port 3035.
		add("rf_module", R.id.image2, CurtainControlActivity.class);
		RemoteControlModel remote = lastRemote();
		assertEquals(3035, remote.getPort());
		// Seeds a learned code so the deletion has something to make the plug forget.
		plug.learned.add("3035#" + remote.getDname() + "#1700000000");

		ListView rows = (ListView) openList("rf_module").findViewById(R.id.devicelist);
		// Long-pressing row 0 and confirming deletes the remote, its row in the list and its
		// shortcut.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows.getAdapter().getCount());
		assertNull(db.findById(remote.getId(), RemoteControlModel.class));
		assertNull(ShortcutDao.getShortCutModelByControlId(context, remote.getId()));
		// The plug's forgetting happens asynchronously, so the test waits until no learned entry
		// names the remote.
		await(() -> plug.learned.stream().noneMatch(code -> code.contains(remote.getDname())));
	}

	@Test
	public void aNamedKeyRemoteSendsKeyNamesAndItsRecordingKeepsThem() throws Exception {
		MiControlActivity mi = add("ir_module", R.id.ir_mi, MiControlActivity.class);
		key(mi, "up").performClick();
		// This remote sends its key's name rather than a learned code number.
		await(() -> plug.sent.contains("3031#emityun#xiaomi_tv_up"));
		// A long click on a key is not handled and returns false.
		assertFalse(key(mi, "up").performLongClick());

		Intent result = recordForAScene(record -> key(record, "ok"));
		assertEquals("8", result.getStringExtra("type"));
		assertEquals("OK", result.getStringExtra("title"));
		// recordIdx lists three SceneRecord ids: the middle row holds the pressed key and the last
		// row is the "end" step.
		String[] ids = result.getStringExtra("recordIdx").split(",");
		assertEquals(3, ids.length);
		assertEquals("ok", db.findById(ids[1], SceneRecordModel.class).getButtonEname());
		assertEquals("end", db.findById(ids[2], SceneRecordModel.class).getButtonName());
	}

	@Test
	public void recordingALearnedKeyForASceneReturnsItsSteps() throws Exception {
		TvControlActivity tv = add("ir_module", R.id.ir_tv, TvControlActivity.class);
		RemoteControlModel remote = learnMute(tv);

		Intent result = recordForAScene(record -> key(record, "mute"));
		// A step on a learned TV key comes back as type "4" with the remote's id.
		assertEquals("4", result.getStringExtra("type"));
		assertEquals("" + remote.getId(), result.getStringExtra("controlId"));
		String[] ids = result.getStringExtra("recordIdx").split(",");
		assertEquals(key(tv, "mute").getBtnId(), db.findById(ids[1], SceneRecordModel.class).getButtonId());
		// Recording a learned key also sends its code through the plug.
		await(() -> plug.sent.contains("3031#emit#" + remote.getDname() + "#1700000000"));
	}

	@Test
	public void aRecordedLearnedKeyIsSentAgainOnPlay() throws Exception {
		RemoteControlModel remote = learnMute(add("ir_module", R.id.ir_tv, TvControlActivity.class));
		String emit = "3031#emit#" + remote.getDname() + "#1700000000";

		TvControlRecordActivity record = phone.open(TvControlRecordActivity.class, new Intent().putExtra("controlId", "" + remote.getId()));
		record.findViewById(R.id.recordButton).performClick();
		key(record, "mute").performClick();
		record.findViewById(R.id.recordButton).performClick();
		await(() -> plug.sent.contains(emit));
		// Clearing the sent list ensures the next await sees only what play sends.
		plug.sent.clear();
		record.findViewById(R.id.playButton).performClick();
		await(() -> plug.sent.contains(emit));
	}

	@Test
	public void aUniversalRemoteIsMadeFromTheKeysPlaced() throws Exception {
		// The RF panel's image4 item opens the universal-remote editor.
		MasterControlActivity editor = add("rf_module", R.id.image4, MasterControlActivity.class);
		ViewGroup icons = (ViewGroup) editor.findViewById(R.id.master_icons);
		// Places the 7th and 20th icons; the saved keys keep that order, so the second key's icon
		// is 20.
		icons.getChildAt(6).performClick();
		icons.getChildAt(19).performClick();
		editor.commonheaderrightbtn.performClick();
		RemoteControlModel remote = lastRemote();
		// Saving starts the next screen with the new remote's id as controlId.
		assertEquals("" + remote.getId(), shadowOf(editor).getNextStartedActivity().getStringExtra("controlId"));
		// A universal remote gets type 4 on the RF port 3035.
		assertEquals(4, remote.getType());
		assertEquals(3035, remote.getPort());
		assertEquals("universalRemoteControl", ShortcutDao.getShortCutModelByControlId(context, remote.getId()).getShortcutType());
		List<MasterRemoteControlPannelModel> keys = MasterRemoteControlPannelDao.getMasterRemoteControlPannelByCpid(context, remote.getId());
		assertEquals("上", keys.get(0).getTitle());
		assertEquals(20, keys.get(1).getIcon());
	}

	@Test
	public void theMagicButtonIsMadeWhenOpenedWithoutAnId() throws Exception {
		// Opened without a controlId, the screen creates the remote itself, with type 12.
		MagicControlActivity magic = add("rf_module", R.id.image6, MagicControlActivity.class);
		RemoteControlModel remote = lastRemote();
		assertEquals(12, remote.getType());
		assertEquals(3035, remote.getPort());
		assertEquals("magicRemoteControl", ShortcutDao.getShortCutModelByControlId(context, remote.getId()).getShortcutType());
		assertEquals("按钮", key(magic, "button").getText().toString());
	}
}
