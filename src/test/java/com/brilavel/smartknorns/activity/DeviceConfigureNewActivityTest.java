/*
 * Runs the add-a-plug set-up screen against the World the Phone rule starts, with
 * BaseUdpBroadcastService started before each screen opens. Wi-Fi is driven by hand through
 * Robolectric. join sets the WifiManager's connection info. await, on every poll of its condition,
 * first moves the phone onto the network the app enabled last. configured enters a password,
 * confirms, and follows the run through to the rename screen, checking the device row, the
 * shortcut, the owner's bind and the SSID handed to the plug. The other tests cover cancel, Wi-Fi
 * switched off, an empty SSID and a refused password.
 */
package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.service.BaseUdpBroadcastService;
import com.tianmeng.smartplugcronus.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import standin.World;

/** Adding a plug: the set-up screen as the device tab opens it, against the world's new plug. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigureNewActivityTest {

	/**
	 * The MAC the World's new plug reports; the device row, the shortcut, the bind and the rename
	 * extra are all checked against it.
	 */
	private static final String NEW_PLUG = "28:d9:8a:00:00:03";
	@Rule
	public final Phone phone = new Phone();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric's WifiManager: the tests set its connection info and read back the networks the
	 * screen added and enabled.
	 */
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private World world;

	@Before
	public void start() throws Exception {
		world = phone.world();
		// The user id saved here is what configured expects the cloud to record as the new plug's
		// owner.
		LocalInfoUtil.saveValue(app, "userinfo", "userid", "10001");
		// Wi-Fi is marked on before every test; the Wi-Fi-off test switches it off again only
		// after opening the screen.
		phone.onWifi();
	}

	/** The phone is on this Wi-Fi (the plug's hotspot gives 192.168.10.x). */
	private void join(String ssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Only the SSID 0K_SP3 gets an address in 192.168.10.x; every other SSID gets 192.168.1.5.
		shadowOf(info).setInetAddress(InetAddress.getByName(ssid.equals("0K_SP3") ? "192.168.10.2" : "192.168.1.5"));
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Polls, the phone joining the network the app enabled last. */
	private void await(Callable<Boolean> condition) throws Exception {
		Phone.await(() -> {
			// getLastEnabledNetwork stays null until the app enables a network, hence the null
			// check. After that, each poll moves the phone to that network unless it is already on
			// it, so the screen's switch to the hotspot and back takes effect.
			Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
			for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
				if (enabled != null && network.networkId == enabled.first && !network.SSID.equals(wifi.getConnectionInfo().getSSID())) {
					// A configuration keeps its SSID quoted while setSSID takes it bare, hence the
					// replace. getSSID returns it quoted again, which is the form the comparison
					// above matches.
					join(network.SSID.replace("\"", ""));
				}
			}
			// The condition runs after the switch, so it sees the phone on the network the app
			// asked for.
			return condition.call();
		});
	}

	private DeviceConfigureNewActivity open(String devicetype) {
		phone.service(BaseUdpBroadcastService.class, null);
		// as HomeDeviceFragment's "add" entries (and ConfigHelp pages) start it
		return phone.open(DeviceConfigureNewActivity.class, new Intent(app, DeviceConfigureNewActivity.class).putExtra("devicetype", devicetype));
	}

	private Intent configured(DeviceConfigureNewActivity a, String password) throws Exception {
		((TextView) a.findViewById(R.id.pwdet)).setText(password);
		a.findViewById(R.id.confirmbtn).performClick();
		// A one-element array lets the lambda keep the intent it found, because locals captured by
		// a lambda must be effectively final.
		Intent[] next = new Intent[1];
		// The next activity is taken from the application's shadow, and the same polls move the
		// phone between networks while the set-up runs.
		await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("配置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(UpdateTitleActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(NEW_PLUG, next[0].getStringExtra("title"));
		assertEquals("deviceInfo", next[0].getStringExtra("type"));
		assertTrue(a.isFinishing());
		// the new plug's row and its tile on the device tab; the owner's bind reached the cloud
		assertEquals("天梦魔盒", DeviceDao.getDeviceByMac(app, NEW_PLUG).getName());
		assertEquals("天梦魔盒", ShortcutDao.getDevicesShortcut(app, NEW_PLUG).getTitle());
		// The owner's bind and the plug leaving config mode must both hold at once, and they are
		// polled for after the rename intent was already seen.
		await(() -> "10001".equals(world.binds.owners.get(NEW_PLUG)) && !world.setup.plug.config);
		assertEquals("home", world.setup.ssid);
		return next[0];
	}

	@Test
	public void setUpOverThePlugsHotspotGivesItTheWifiThenTheFoundPlugIsNamed() throws Exception {
		// home is saved as a configured network and joined, so the screen shows it as the SSID and
		// the phone can be moved back to it after the hotspot.
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"home\"";
		wifi.addNetwork(home);
		join("home");
		DeviceConfigureNewActivity a = open("k1");
		assertEquals("home", ((TextView) a.findViewById(R.id.ssidtv)).getText().toString());
		Intent rename = configured(a, "secret12");
		assertEquals("secret12", world.setup.wifiPassword);
		// The phone ends on home again, moved there by await when the app re-enabled it.
		assertEquals("\"home\"", wifi.getConnectionInfo().getSSID());
		UpdateTitleActivity title = phone.open(UpdateTitleActivity.class, rename);
		assertEquals("配置成功，请修改名称", title.commonheadertitle.getText().toString());
		((TextView) title.findViewById(R.id.update_title_name)).setText("客厅台灯");
		title.commonheaderrightbtn.performClick();
		assertEquals("客厅台灯", DeviceDao.getDeviceByMac(app, NEW_PLUG).getName());
		assertEquals("客厅台灯", ShortcutDao.getDevicesShortcut(app, NEW_PLUG).getTitle());
	}

	@Test
	public void oneKeySetUpOfAMiniSendsTheWifiOverTheLan() throws Exception {
		join("home");
		configured(open("mini"), "");
		// An empty password field reaches the plug as the word none.
		assertEquals("none", world.setup.wifiPassword);
	}

	@Test
	public void cancelStopsTheSetUpAndTakesThePhoneBackToItsWifi() throws Exception {
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"home\"";
		wifi.addNetwork(home);
		join("home");
		DeviceConfigureNewActivity a = open("k1");
		((TextView) a.findViewById(R.id.pwdet)).setText("secret12");
		a.findViewById(R.id.confirmbtn).performClick();
		a.findViewById(R.id.cancelbtn).performClick();
		// away records across polls whether the phone ever reached the hotspot; |= keeps it true
		// once it was set.
		boolean[] away = new boolean[1];
		// The wait ends if the plug was given an SSID, which assertNull then fails, or once the
		// phone has been on the hotspot and is back on home.
		await(() -> world.setup.ssid != null
				|| (away[0] |= "\"0K_SP3\"".equals(wifi.getConnectionInfo().getSSID())) && "\"home\"".equals(wifi.getConnectionInfo().getSSID()));
		assertNull(world.setup.ssid);
	}

	@Test
	public void withTheWifiOffTheSetUpSaysSoAndStops() throws Exception {
		join("home");
		DeviceConfigureNewActivity a = open("k1");
		wifi.setWifiEnabled(false);
		((TextView) a.findViewById(R.id.pwdet)).setText("secret12");
		a.findViewById(R.id.confirmbtn).performClick();
		// Runs the main looper's pending work so the toast and the view changes exist before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请打开WIFI", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.confirmbtn).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.progressRound).getVisibility());
	}

	@Test
	public void emptyWifiNameOnlyRunsTheProgressAndAPercentInThePasswordIsRefused() throws Exception {
		DeviceConfigureNewActivity a = open("k1");
		assertEquals("", ((TextView) a.findViewById(R.id.ssidtv)).getText().toString());
		((TextView) a.findViewById(R.id.pwdet)).setText("50%");
		a.findViewById(R.id.confirmbtn).performClick();
		assertEquals("密码中不能包含中文并且不能包含特殊字符 %或者 '", ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.pwdet)).setText("secret12");
		a.findViewById(R.id.confirmbtn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.progressRound).getVisibility());
		// Gives the set-up a second of real time, then runs what it posted to the main looper. The
		// checks can then see that it showed no message and added no network.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// no message, and the plug's hotspot is never asked for
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		assertNull(world.setup.ssid);
		a.findViewById(R.id.cancelbtn).performClick();
		// Cancel alone restores the confirm button and hides the progress.
		assertEquals(View.VISIBLE, a.findViewById(R.id.confirmbtn).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.progressRound).getVisibility());
	}
}
