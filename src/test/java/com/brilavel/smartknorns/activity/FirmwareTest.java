/*
 * Covers the firmware screens against a World with three stored plugs, one of them a mini this
 * class adds. openList opens the list, waits for its adapter and lays out its rows. The tests then
 * tap rows, press update on the detail screen and poll the World's Plug objects until their
 * firmware field changes. The local-image tests write k2.bin to external storage and save a home
 * network. They rely on joinLastEnabled to move the phone onto whichever network the app enables,
 * and that is how the update's switch to the plug's access point is followed.
 */
package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertArrayEquals;
import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.tianmeng.smartplugcronus.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import standin.Plug;
import standin.World;

/** Firmware jobs: the version list, an update from the cloud, a local image over the plug's AP. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

	@Rule
	public final Phone phone = new Phone();
	private final Context context = RuntimeEnvironment.getApplication();
	private World world;
	private Plug mini;

	@Before
	public void startWorld() throws Exception {
		world = phone.world();
		// A version 3 plug that the list test expects to show sv1.0.6-0 with sv1.0.8 offered.
		mini = new Plug("28:d9:8a:00:00:04", "nopassword", "desk mini", 3);
		world.plugs.list.add(mini);
		// These three go into the phone's storage before any screen opens. The list test expects
		// two rows from them: the K2 row first and the mini second.
		for (Plug plug : Arrays.asList(world.plugs.find("28:d9:8a:00:00:02"), world.plugs.find("00:15:61:00:00:01"), mini)) {
			phone.store(plug);
		}
	}

	/** The firmware list as the settings screen opens it, once its rows are there. */
	private ListView openList() throws Exception {
		Intent intent = new Intent();
		intent.setClass(context, UpdateFirewaresActivity.class);
		UpdateFirewaresActivity screen = phone.open(UpdateFirewaresActivity.class, intent);
		ListView list = (ListView) screen.findViewById(R.id.firewarelist);
		// The adapter appears only after the screen has loaded, so the wait comes before
		// populateItems. populateItems makes the ListView create its child rows so that getChildAt
		// works.
		await(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsWhichPlugsHaveANewerVersion() throws Exception {
		ListView list = openList();
		assertEquals(2, list.getChildCount());
		View k2 = list.getChildAt(0);
		View newer = list.getChildAt(1);
		assertEquals("living room 2K", text(k2, R.id.fireware_title));
		assertEquals("最新版本", text(k2, R.id.fireware_isnewest));
		assertEquals(View.GONE, k2.findViewById(R.id.fireware_red_point).getVisibility());
		assertEquals("desk mini", text(newer, R.id.fireware_title));
		assertEquals("sv1.0.6-0", text(newer, R.id.fireware_old));
		assertEquals("sv1.0.8", text(newer, R.id.fireware_new));
		assertEquals(View.VISIBLE, newer.findViewById(R.id.fireware_red_point).getVisibility());
	}

	@Test
	public void updatingAProOrAMiniFromTheCloudMakesThePlugRunTheNewVersion() throws Exception {
		Plug pro = new Plug("28:d9:8a:00:00:05", "nopassword", "desk pro", 5);
		world.plugs.list.add(pro);
		phone.store(pro);
		phone.logIn("13800000009");

		ListView list = openList();
		// the pro plug's screen polls no progress: the plug flashes the image by the world's clock
		list.performItemClick(list.getChildAt(2), 2, 2);
		phone.open(UpdateFirewareDetailActivity.class, phone.next()).findViewById(R.id.fireware_update_btn).performClick();
		await(() -> "SW_VER6.0.2".equals(pro.firmware));
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The started intent is checked for its firewaretype before the detail screen is opened
		// with it.
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("mini_w", detail.getStringExtra("firewaretype"));
		UpdateFirewareDetailActivity screen = phone.open(UpdateFirewareDetailActivity.class, detail);
		screen.findViewById(R.id.fireware_update_btn).performClick();
		// The mini's update counts as finished once the progress dialog reaches its restart
		// message; the plug's firmware is then read directly.
		await(() -> "设备重启中...".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertEquals("sv1.0.8", mini.firmware);
		// A fresh list is opened so its rows are built from the plugs' new versions, and both
		// updated rows must read as newest.
		ListView updated = openList();
		assertEquals("最新版本", text(updated.getChildAt(1), R.id.fireware_isnewest));
		assertEquals("最新版本", text(updated.getChildAt(2), R.id.fireware_isnewest));
	}

	@Test
	public void a2KOnSixPointZeroTakesTheCloudUpdateWithoutTheScreenFailingOnItsReply() throws Exception {
		Plug k2 = world.plugs.find("28:d9:8a:00:00:02");
		// Put on 6.0.0 so the cloud has 6.0.1 to offer. The test passes once the plug reports
		// 6.0.1 and the dialog shows the update_new string.
		k2.firmware = "SW_VER6.0.0-0";
		phone.logIn("13800000010");

		ListView list = openList();
		list.performItemClick(list.getChildAt(0), 0, 0);
		UpdateFirewareDetailActivity screen = phone.open(UpdateFirewareDetailActivity.class, phone.next());
		screen.findViewById(R.id.fireware_update_btn).performClick();
		await(() -> "SW_VER6.0.1".equals(k2.firmware));
		assertEquals(context.getString(R.string.update_new), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	/** On the phone's home Wi-Fi, the firmware screen sends a local image (k2.bin); the Wi-Fi. */
	private WifiManager updateFromLocalImage(byte[] image) throws Exception {
		// The image goes to external storage under the name the firmware screen sends, k2.bin.
		Files.write(new File(Environment.getExternalStorageDirectory(), "k2.bin").toPath(), image);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"home\"";
		// The new network's id is enabled at once, so joinLastEnabled below finds home as the last
		// enabled network and puts the phone on it before the screen opens.
		wifi.enableNetwork(wifi.addNetwork(home), true);
		phone.onWifi();
		joinLastEnabled(wifi);

		UpdateFirewareActivity screen = phone.open(UpdateFirewareActivity.class, null);
		screen.findViewById(R.id.update_firmware_btn).performClick();
		return wifi;
	}

	@Test
	public void aLocalImageIsSentWholeToThePlugOnItsAccessPoint() throws Exception {
		byte[] image = new byte[3000];
		// The fixed seed gives the same 3000 bytes on every run, and the whole array must reach
		// the plug unchanged.
		new Random(7).nextBytes(image);
		WifiManager wifi = updateFromLocalImage(image);
		// Each poll re-joins the last enabled network, following the app onto the plug's access
		// point, until a toast appears. joinLastEnabled returning true leaves the toast as the
		// only condition.
		await(() -> joinLastEnabled(wifi) && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(image, world.setup.plug.image);
	}

	@Test
	public void aPlugAccessPointOutOfRangeEndsTheUpdateAsFailed() throws Exception {
		// Unlike the test above, the polling here never follows the app's enabled network, so the
		// phone does not reach the plug's access point and the update must end with the failure
		// toast.
		updateFromLocalImage(new byte[3000]);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("更新失败", ShadowToast.getTextOfLatestToast());
	}

	/** The phone's Wi-Fi joins the network the app enabled last (the host has no radio) and gets an address. */
	private static boolean joinLastEnabled(WifiManager wifi) {
		Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
		for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
			// Only the configuration whose id matches the last enabled one becomes the connection.
			// Callers enable a network first, because last is read without a null check.
			if (network.networkId == last.first) {
				WifiInfo info = ShadowWifiInfo.newInstance();
				shadowOf(info).setSSID(network.SSID.replace("\"", ""));
				// Every network joined this way gets the loopback address.
				shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
				shadowOf(wifi).setConnectionInfo(info);
			}
		}
		// Returns true regardless, so the call can sit inside an await condition purely for its
		// side effect.
		return true;
	}
}
