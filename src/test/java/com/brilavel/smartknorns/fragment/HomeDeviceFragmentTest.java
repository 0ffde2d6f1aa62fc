package com.brilavel.smartknorns.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.activity.AddShortcutActivity;
import com.brilavel.smartknorns.activity.DeviceListAcitivty;
import com.brilavel.smartknorns.activity.DeviceMainActivity;
import com.brilavel.smartknorns.activity.IkairActivity;
import com.brilavel.smartknorns.activity.SelectPlugActivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.component.MipcaActivityCapture;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.service.BaseUdpBroadcastService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tianmeng.smartplugcronus.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.Ikair;
import standin.Plug;
import standin.World;

/** The home device tab (MainActivity's first tab) against the stand-in world's plugs. */
@RunWith(RobolectricTestRunner.class)
public class HomeDeviceFragmentTest {

	private static final String K2 = "28:d9:8a:00:00:02";
	private static final String K1 = "00:15:61:00:00:01";
	@Rule
	public final Phone phone = new Phone();
	private final Application app = RuntimeEnvironment.getApplication();
	private World world;
	private ActivityController<MainActivity> main;
	private HomeDeviceFragment tab;

	@Before
	public void logInOnWifi() throws Exception {
		world = phone.world();
		phone.logIn("13900000020");
		phone.onWifi();
	}

	/** Opens the main screen on the device tab. */
	private void openTab() {
		main = phone.screen(MainActivity.class, null);
		tab = (HomeDeviceFragment) main.get().getSupportFragmentManager().findFragmentByTag("tab0");
	}

	/** The world's plugs as the phone stores them once found, each with its tile, and the tab. */
	private void home() throws Exception {
		for (Plug plug : world.plugs.list) {
			DeviceModel device = phone.store(plug);
			device.setIp("127.0.0.1");
			device.setPort("" + standin.Plugs.LAN_PORT);
			DeviceDao.updateDevice(app, device);
		}
		openTab();
		// the friend list the tab asks for on resume adds the plugs' plug-in tiles
		Phone.awaitRunning(() -> tiles().containsAll(Arrays.asList(K2 + " ir_module", K2 + " rf_module")));
	}

	private Map<String, Object> tile(int at) {
		// Adapter items are maps; the tests read deviceMac, shortcutType, isOn and isOnline from
		// them.
		return (Map<String, Object>) tab.getIndexGridView().getAdapter().getItem(at);
	}

	/** "<deviceMac> <shortcutType>" of every tile. */
	private Set<String> tiles() {
		Set<String> tiles = new HashSet<String>();
		for (int i = 0; i < tab.getIndexGridView().getCount(); i++) {
			tiles.add(tile(i).get("deviceMac") + " " + tile(i).get("shortcutType"));
		}
		return tiles;
	}

	private int position(String mac, String type) {
		for (int i = 0; i < tab.getIndexGridView().getCount(); i++) {
			if (tile(i).get("deviceMac").equals(mac) && tile(i).get("shortcutType").equals(type)) {
				return i;
			}
		}
		throw new AssertionError("no tile " + mac + " " + type);
	}

	private View view(int at) {
		// setSelection and an idle make the grid lay out the row holding position at. getChildAt
		// counts only children on screen, so the index is shifted by the first visible position:
		// position 12 with 9 first visible is child 3.
		tab.getIndexGridView().setSelection(at);
		shadowOf(Looper.getMainLooper()).idle();
		return tab.getIndexGridView().getChildAt(at - tab.getIndexGridView().getFirstVisiblePosition());
	}

	private void tap(int at) {
		tab.getIndexGridView().performItemClick(view(at), at, 0);
	}

	/** The header "+" and an item of the add menu it opens. */
	private void add(int item) {
		tab.commonheaderleftbtn.performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		menu.getContentView().findViewById(item).performClick();
	}

	@Test
	public void listsThePlugsFoundOnTheLanOnceAddedFromTheMenu() throws Exception {
		openTab();
		// Opening the tab starts BaseUdpBroadcastService. Running it through phone.service fills
		// the device table, and the wait lasts until every World plug is stored.
		phone.service(BaseUdpBroadcastService.class, shadowOf(app).getNextStartedService());
		Phone.awaitRunning(() -> DeviceDao.getAllDevice(app).size() == world.plugs.list.size());
		// Each round adds one plug through the search item. The found list must have as many rows
		// as plugs still without a shortcut; the first is picked, the screen finishes, and the
		// next round expects one fewer.
		for (int left = ShortcutDao.getNoShortcutDevice(app).size(); left > 0; left--) {
			add(R.id.add_search);
			Activity found = phone.open(AddShortcutActivity.class, phone.next());
			ListView list = (ListView) found.findViewById(R.id.lstv);
			assertEquals(left, list.getCount());
			list.performItemClick(null, 0, 0);
			assertTrue(found.isFinishing());
		}
		// Pausing and resuming lets the tab pick up the tiles just added.
		main.pause().resume();
		// The expected tiles are one device tile per plug plus one per plug-in module it reports.
		Set<String> shown = new HashSet<String>();
		for (Plug plug : world.plugs.list) {
			shown.add(plug.mac + " device");
			for (String module : plug.modules()) {
				shown.add(plug.mac + " " + module);
			}
		}
		Phone.awaitRunning(() -> tiles().equals(shown));
	}

	@Test
	public void theMainScreenShowsOneTabAtATime() throws Exception {
		openTab();
		// realtabcontent must hold exactly one fragment view after each switch: the scene tab's
		// view after tab_scene, then the device tab's own view again.
		ViewGroup content = (ViewGroup) main.get().findViewById(R.id.realtabcontent);
		assertEquals(1, content.getChildCount());
		main.get().findViewById(R.id.tab_scene).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, content.getChildCount());
		assertSame(main.get().getSupportFragmentManager().findFragmentByTag("tab1").getView(), content.getChildAt(0));
		main.get().findViewById(R.id.tab_device).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, content.getChildCount());
		assertSame(tab.getView(), content.getChildAt(0));
	}

	@Test
	public void anIkairTileOpensTheMonitorOnlyWhenItIsOnline() throws Exception {
		// The World issues a token for two monitors, and it is stored as access_token in the
		// ikairinfo preferences before the add-more item asks for Ikair tiles. The second monitor
		// is marked offline first.
		String token = world.ikair.authorize("客厅", "卧室");
		app.getSharedPreferences("ikairinfo", Context.MODE_PRIVATE).edit().putString("access_token", token).commit();
		Ikair.Monitor online = world.ikair.users.get(token).get(0);
		world.ikair.users.get(token).get(1).online = false;
		openTab();
		add(R.id.add_more);
		Phone.awaitRunning(() -> tiles().contains(online.id + " ikair"));
		// A tap on the offline monitor's tile only shows an alert. A tap on the online one opens
		// IkairActivity with the readings the World serves.
		tap(position("" + world.ikair.users.get(token).get(1).id, "ikair"));
		Phone.awaitRunning(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Ikair已经离线", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tap(position("" + online.id, "ikair"));
		IkairActivity screen = phone.openNext(IkairActivity.class);
		Phone.await(() -> "24".equals(((TextView) screen.findViewById(R.id.ikair_temp)).getText().toString()));
		assertEquals("35", ((TextView) screen.findViewById(R.id.ikair_pm)).getText().toString());
		assertEquals("0.03", ((TextView) screen.findViewById(R.id.ikair_formaldehyde)).getText().toString());
	}

	@Test
	public void longPressSwitchesThePlugAndItsTileShowsIt() throws Exception {
		home();
		for (String mac : new String[] {K2, K1}) {
			Plug plug = world.plugs.find(mac);
			int at = position(mac, "device");
			// A long press on a device tile switches its plug on, and the wait covers both the
			// plug's state and the tile's isOn field. at is new each round, so the lambda keeps
			// this plug's position.
			tab.getIndexGridView().getOnItemLongClickListener().onItemLongClick(tab.getIndexGridView(), view(at), at, 0);
			Phone.awaitRunning(() -> plug.state.equals("open") && "open".equals(tile(at).get("isOn")));
			ImageView badge = (ImageView) view(at).findViewById(R.id.item_badge);
			// The badge must be drawn from home_state_on, and the shortcut row in the database
			// must also say open.
			assertEquals(R.drawable.home_state_on, shadowOf(badge.getDrawable()).getCreatedFromResId());
			assertEquals("open", ShortcutDao.getDevicesShortcut(app, mac).getIsOn());
		}
	}

	@Test
	public void afterALongPressATapOnAPlugGoneOfflineStillSaysSo() throws Exception {
		home();
		Plug k1 = world.plugs.find(K1);
		int at = position(K1, "device");
		tab.getIndexGridView().getOnItemLongClickListener().onItemLongClick(tab.getIndexGridView(), view(at), at, 0);
		Phone.awaitRunning(() -> k1.state.equals("open") && "open".equals(tile(at).get("isOn")));
		// K2 goes offline only after K1 was switched by a long press. A tap on K2 must still bring
		// up the offline popup.
		world.plugs.find(K2).online = false;
		tap(position(K2, "device"));
		Phone.awaitRunning(() -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_title) != null);
		TextView title = (TextView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_title);
		assertEquals("设备已离线", title.getText().toString());
	}

	@Test
	public void eachTileOpensTheScreenOfItsKind() throws Exception {
		home();
		Map<String, String> screens = new HashMap<String, String>();
		screens.put("device", "DeviceMainActivity");
		screens.put("ir_module", "RemoteControlPanelIRActivity");
		screens.put("rf_module", "RemoteControlPanelRFActivity");
		screens.put("vd_module", "VideoActivity");
		screens.put("tp_module", "HumitureActivity");
		screens.put("rt_module", "BodyInductionActivity");
		screens.put("yg_module", "YgHistoryActivity");
		for (int at = 0; at < tab.getIndexGridView().getCount(); at++) {
			String type = tile(at).get("shortcutType").toString();
			String mac = tile(at).get("deviceMac").toString();
			tap(at);
			Intent screen = phone.next();
			// Module tiles take their screen from the map, while device tiles go by the plug's
			// version first: 6 opens PlcMainActivity, 7 opens DeviceDetailMulActivity, and
			// anything else opens DeviceMainActivity. The MAC travels as devicemac or mac
			// depending on the screen.
			int version = type.equals("device") ? world.plugs.find(mac).version : 0;
			String kind = version == 6 ? "PlcMainActivity" : version == 7 ? "DeviceDetailMulActivity" : screens.get(type);
			assertEquals(type, "com.brilavel.smartknorns.activity." + kind, screen.getComponent().getClassName());
			assertEquals(mac, screen.hasExtra("devicemac") ? screen.getStringExtra("devicemac") : screen.getStringExtra("mac"));
			main.pause();
			if (kind.equals("DeviceMainActivity")) {
				Plug plug = world.plugs.find(mac);
				Activity plugScreen = phone.open(DeviceMainActivity.class, screen);
				assertEquals(plug.name, ((TextView) plugScreen.findViewById(R.id.commonheadertitle)).getText().toString());
				// the window screen shows the plug's motor and (but on a 1K plug, which it does not ask) its version, and opens it
				TextView state = (TextView) plugScreen.findViewById(R.id.device_state);
				// softV is private and read by reflection; the plug's firmware must start with its
				// value followed by a dash.
				Phone.awaitRunning(() -> "状态：关".equals(state.getText().toString())
						&& (version == 1 || plug.firmware.startsWith(ReflectionHelpers.getField(plugScreen, "softV") + "-")));
				plugScreen.findViewById(R.id.device_open).performClick();
				Phone.awaitRunning(() -> "running".equals(plug.window));
			}
			main.resume();
		}
	}

	@Test
	public void deletingAPlugInTheDeviceListRemovesItsRowAndTellsTheCloud() throws Exception {
		home();
		// The account's friend list is keyed by the phone's MAC with colons turned to dashes and
		// lower-cased.
		String phoneMac = NetUtil.getMacAddress(app).replaceAll(":", "-").toLowerCase();
		world.accounts.friends.put(phoneMac, new ArrayList<String>(Arrays.asList(K2, K1)));
		DeviceListAcitivty screen = phone.open(DeviceListAcitivty.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) screen.findViewById(R.id.devicelist);
		int count = rows.getCount();
		View k1 = null;
		// Rows are built straight from the adapter, and K1's row is found by its content
		// description, which holds the plug's MAC.
		for (int i = 0; k1 == null; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			k1 = K1.equals(row.getContentDescription()) ? row : null;
		}
		rows.getOnItemLongClickListener().onItemLongClick(rows, k1, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait covers the account side until the friend list loses K1. After it, the row count
		// must be one less, K1 must be gone from the database and K2 must still be a friend.
		Phone.awaitRunning(() -> !world.accounts.friends.get(phoneMac).contains(K1));
		assertEquals(count - 1, rows.getCount());
		assertNull(DeviceDao.getDeviceByMac(app, K1));
		assertTrue(world.accounts.friends.get(phoneMac).contains(K2));
	}

	@Test
	public void aPlugWithNoStoredPasswordOrPortOpensFromTheDeviceList() throws Exception {
		DeviceModel device = phone.store(world.plugs.find(K2));
		device.setPassword(null);
		DeviceDao.updateDevice(app, device);
		DeviceListAcitivty screen = phone.open(DeviceListAcitivty.class, null);
		ListView rows = (ListView) screen.findViewById(R.id.devicelist);
		rows.performItemClick(null, 0, 0);
		assertEquals(DeviceMainActivity.class.getName(), phone.next().getComponent().getClassName());
	}

	@Test
	public void aPlugThatDoesNotAnswerIsShownOffline() throws Exception {
		// K2 is offline before home runs, so its tile must show isOnline 0 and the offline
		// overlay. A tap then shows only the popup and starts no screen.
		world.plugs.find(K2).online = false;
		home();
		int at = position(K2, "device");
		Phone.awaitRunning(() -> "0".equals(tile(at).get("isOnline")));
		assertEquals(View.VISIBLE, view(at).findViewById(R.id.offlineoverlay).getVisibility());
		tap(at);
		Phone.awaitRunning(() -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().isShowing()
				&& shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_title) != null);
		TextView title = (TextView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_title);
		assertEquals("设备已离线", title.getText().toString());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void addingARemotePicksThePlugAndOpensItsPanel() throws Exception {
		home();
		add(R.id.add_yk);
		Activity select = phone.open(SelectPlugActivity.class, phone.next());
		ListView plugs = (ListView) select.findViewById(R.id.lstv);
		assertEquals(2, plugs.getCount()); // the 2K plug's IR and RF modules
		// The two module rows have no fixed order, so the IR row is found by pluginName before it
		// is clicked.
		int ir = ((Map<String, Object>) plugs.getItemAtPosition(0)).get("pluginName").equals("ir_module") ? 0 : 1;
		plugs.performItemClick(null, ir, 0);
		Intent panel = shadowOf(select).getNextStartedActivity();
		assertEquals("com.brilavel.smartknorns.activity.RemoteControlPanelIRActivity", panel.getComponent().getClassName());
		assertEquals(K2, panel.getStringExtra("mac"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scanningAQrCodeShowsWhatItSays() throws Exception {
		// The QR text is drawn one pixel per matrix cell into a 240 by 240 bitmap and written as a
		// PNG to a temp file. That path is handed to MipcaActivityCapture through its PICTURE
		// system property.
		BitMatrix code = new QRCodeWriter().encode("K2 28:d9:8a:00:00:02", BarcodeFormat.QR_CODE, 240, 240);
		Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 240; x++) {
			for (int y = 0; y < 240; y++) {
				picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		File file = File.createTempFile("qrcode", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.setProperty(MipcaActivityCapture.PICTURE, file.getPath());
		try {
			openTab();
			add(R.id.add_erwm);
			// The add menu's QR item starts the capture screen for a result. Once it finishes with
			// RESULT_OK, its result intent is fed back to the main screen, which shows the decoded
			// text in a toast.
			Intent scan = shadowOf(main.get()).getNextStartedActivityForResult().intent;
			Activity capture = phone.open(MipcaActivityCapture.class, scan);
			Phone.awaitRunning(capture::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
			shadowOf(main.get()).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
			assertEquals("K2 28:d9:8a:00:00:02", ShadowToast.getTextOfLatestToast());
		} finally {
			// The property and the file are removed even on failure, so later tests do not read
			// the picture.
			System.clearProperty(MipcaActivityCapture.PICTURE);
			file.delete();
		}
	}
}
