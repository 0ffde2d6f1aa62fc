package com.brilavel.smartknorns.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.activity.AddShortcutActivity;
import com.brilavel.smartknorns.activity.DeviceListAcitivty;
import com.brilavel.smartknorns.activity.DeviceMainActivity;
import com.brilavel.smartknorns.activity.SelectPlugActivity;
import com.brilavel.smartknorns.activity.UpdateTitleActivity;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.component.MipcaActivityCapture;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppReloginEvent;
import com.brilavel.smartknorns.service.BaseUdpBroadcastService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tianmeng.smartplugcronus.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.Plug;
import standin.World;

/** The home device tab (MainActivity's first tab) against the stand-in world's plugs. */
@RunWith(RobolectricTestRunner.class)
public class HomeDeviceFragmentTest {

	private static final String USER = "13900000020";
	private static final String K2 = "28:d9:8a:00:00:02";
	private static final String K1 = "00:15:61:00:00:01";
	private static World world;
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> main;
	private HomeDeviceFragment tab;

	@BeforeClass
	public static void startWorld() throws Exception {
		if (XMPPUtil.connection != null) {
			XMPPUtil.connection.disconnect(); // a login into an earlier test's world
		}
		world = World.start();
		world.accounts.sendCheckCode(USER);
		world.accounts.checkCode(USER, world.accounts.codeFor(USER));
		world.accounts.register(USER, MD5Util.MD5("123456"), USER, "0");
	}

	@AfterClass
	public static void stopWorld() {
		World.stop();
	}

	@Before
	public void logInOnWifi() throws Exception {
		for (Plug plug : world.plugs.list) {
			plug.online = true;
			plug.state = "close";
		}
		LocalInfoUtil.saveValue(app, "userinfo", "username", USER);
		LocalInfoUtil.saveValue(app, "userinfo", "userpwd", MD5Util.MD5("123456"));
		LocalInfoUtil.saveValue(app, "userinfo", "userid", world.accounts.byTelephone(USER).userid);
		XMPPUtil.getInstance(app);
		EventBus.getDefault().post(new XmppReloginEvent());
		await(NetUtil::isNetConnect);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void stopScan() {
		app.sendBroadcast(new Intent("norvoro.udpbroadcast").putExtra("msgBody", "stopScan"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls (up to 15 s), running the main looper as time goes by, until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 300);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Opens the main screen on the device tab. */
	private void openTab() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		tab = (HomeDeviceFragment) main.get().getSupportFragmentManager().findFragmentByTag("tab0");
	}

	/** The world's plugs as the phone stores them once found, each with its tile, and the tab. */
	private void home() throws Exception {
		for (Plug plug : world.plugs.list) {
			DeviceModel device = new DeviceModel();
			device.setMac(plug.mac);
			device.setPassword(plug.password);
			device.setName(plug.name);
			device.setVersion(plug.version);
			device.setIp("127.0.0.1");
			device.setPort("" + standin.Plugs.LAN_PORT);
			device.setStatus("close");
			device.setIsOnline(1);
			DeviceDao.saveDevice(app, device);
			ShortcutDao.addShortcutByDeviceMac(app, plug.mac);
		}
		openTab();
		// the friend list the tab asks for on resume adds the plugs' plug-in tiles
		await(() -> tiles().containsAll(Arrays.asList(K2 + " ir_module", K2 + " rf_module")));
	}

	private Map<String, Object> tile(int at) {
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

	private Intent started(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void listsThePlugsFoundOnTheLanOnceAddedFromTheMenu() throws Exception {
		openTab();
		Robolectric.buildService(BaseUdpBroadcastService.class, shadowOf(app).getNextStartedService()).create();
		await(() -> DeviceDao.getAllDevice(app).size() == world.plugs.list.size());
		for (int left = ShortcutDao.getNoShortcutDevice(app).size(); left > 0; left--) {
			add(R.id.add_search);
			Activity found = Robolectric.buildActivity(AddShortcutActivity.class, started(main.get())).setup().get();
			ListView list = (ListView) found.findViewById(R.id.lstv);
			assertEquals(left, list.getCount());
			list.performItemClick(null, 0, 0);
			assertTrue(found.isFinishing());
		}
		main.pause().resume();
		Set<String> shown = new HashSet<String>();
		for (Plug plug : world.plugs.list) {
			shown.add(plug.mac + " device");
			for (String module : plug.modules()) {
				shown.add(plug.mac + " " + module);
			}
		}
		await(() -> tiles().equals(shown));
	}

	@Test
	public void longPressSwitchesThePlugAndItsTileShowsIt() throws Exception {
		home();
		for (String mac : new String[] {K2, K1}) {
			Plug plug = world.plugs.find(mac);
			int at = position(mac, "device");
			tab.getIndexGridView().getOnItemLongClickListener().onItemLongClick(tab.getIndexGridView(), view(at), at, 0);
			await(() -> plug.state.equals("open") && "open".equals(tile(at).get("isOn")));
			ImageView badge = (ImageView) view(at).findViewById(R.id.item_badge);
			assertEquals(R.drawable.home_state_on, shadowOf(badge.getDrawable()).getCreatedFromResId());
			assertEquals("open", ShortcutDao.getDevicesShortcut(app, mac).getIsOn());
		}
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
			Intent screen = started(main.get());
			int version = type.equals("device") ? world.plugs.find(mac).version : 0;
			String kind = version == 6 ? "PlcMainActivity" : version == 7 ? "DeviceDetailMulActivity" : screens.get(type);
			assertEquals(type, "com.brilavel.smartknorns.activity." + kind, screen.getComponent().getClassName());
			assertEquals(mac, screen.hasExtra("devicemac") ? screen.getStringExtra("devicemac") : screen.getStringExtra("mac"));
			main.pause();
			if (kind.equals("DeviceMainActivity")) {
				Activity plugScreen = Robolectric.buildActivity(DeviceMainActivity.class, screen).setup().get();
				assertEquals(world.plugs.find(mac).name, ((TextView) plugScreen.findViewById(R.id.commonheadertitle)).getText().toString());
			}
			main.resume();
		}
	}

	@Test
	public void renameThroughUpdateTitleShowsTheNewName() throws Exception {
		home();
		// as the plug's screen (DeviceMainActivity) opens it from its menu
		Intent rename = new Intent(app, UpdateTitleActivity.class).putExtra("name", "living room 2K").putExtra("title", K2)
				.putExtra("type", "deviceInfo");
		main.pause();
		UpdateTitleActivity screen = Robolectric.buildActivity(UpdateTitleActivity.class, rename).setup().get();
		((EditText) screen.findViewById(R.id.update_title_name)).setText("客厅插座");
		screen.commonheaderrightbtn.performClick();
		assertTrue(screen.isFinishing());
		main.resume();
		int at = position(K2, "device");
		assertEquals("客厅插座", ((TextView) view(at).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void deletingAPlugInTheDeviceListRemovesItsRowAndTellsTheCloud() throws Exception {
		home();
		String phoneMac = NetUtil.getMacAddress(app).replaceAll(":", "-").toLowerCase();
		world.accounts.friends.put(phoneMac, new ArrayList<String>(Arrays.asList(K2, K1)));
		DeviceListAcitivty screen = Robolectric.buildActivity(DeviceListAcitivty.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) screen.findViewById(R.id.devicelist);
		int count = rows.getCount();
		View k1 = null;
		for (int i = 0; k1 == null; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			k1 = K1.equals(row.getContentDescription()) ? row : null;
		}
		rows.getOnItemLongClickListener().onItemLongClick(rows, k1, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> !world.accounts.friends.get(phoneMac).contains(K1));
		assertEquals(count - 1, rows.getCount());
		assertNull(DeviceDao.getDeviceByMac(app, K1));
		assertTrue(world.accounts.friends.get(phoneMac).contains(K2));
	}

	@Test
	public void aPlugThatDoesNotAnswerIsShownOffline() throws Exception {
		world.plugs.find(K2).online = false;
		home();
		int at = position(K2, "device");
		await(() -> "0".equals(tile(at).get("isOnline")));
		assertEquals(View.VISIBLE, view(at).findViewById(R.id.offlineoverlay).getVisibility());
		tap(at);
		await(() -> shadowOf(app).getLatestPopupWindow() != null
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
		Activity select = Robolectric.buildActivity(SelectPlugActivity.class, started(main.get())).setup().get();
		ListView plugs = (ListView) select.findViewById(R.id.lstv);
		assertEquals(2, plugs.getCount()); // the 2K plug's IR and RF modules
		int ir = ((Map<String, Object>) plugs.getItemAtPosition(0)).get("pluginName").equals("ir_module") ? 0 : 1;
		plugs.performItemClick(null, ir, 0);
		Intent panel = shadowOf(select).getNextStartedActivity();
		assertEquals("com.brilavel.smartknorns.activity.RemoteControlPanelIRActivity", panel.getComponent().getClassName());
		assertEquals(K2, panel.getStringExtra("mac"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scanningAQrCodeShowsWhatItSays() throws Exception {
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
			Intent scan = shadowOf(main.get()).getNextStartedActivityForResult().intent;
			Activity capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
			await(capture::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
			shadowOf(main.get()).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
			assertEquals("K2 28:d9:8a:00:00:02", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty(MipcaActivityCapture.PICTURE);
			file.delete();
		}
	}
}
