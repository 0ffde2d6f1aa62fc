package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppReloginEvent;
import com.tianmeng.smartplugcronus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.Plug;
import standin.World;

/** Firmware jobs: the version list, an update from the cloud, a local image over the plug's AP. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private World world;
	private Plug mini;

	@Before
	public void startWorld() throws Exception {
		world = World.start();
		mini = new Plug("28:d9:8a:00:00:04", "nopassword", "desk mini", 3);
		world.plugs.list.add(mini);
		for (Plug plug : Arrays.asList(world.plugs.find("28:d9:8a:00:00:02"), world.plugs.find("00:15:61:00:00:01"), mini)) {
			DeviceModel device = new DeviceModel();
			device.setMac(plug.mac);
			device.setName(plug.name);
			device.setVersion(plug.version);
			device.setPassword(plug.password);
			DeviceDao.saveDevice(context, device);
		}
	}

	@After
	public void stopWorld() {
		World.stop();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 400);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The firmware list as the settings screen opens it, once its rows are there. */
	private ListView openList() throws Exception {
		Intent intent = new Intent();
		intent.setClass(context, UpdateFirewaresActivity.class);
		UpdateFirewaresActivity screen = Robolectric.buildActivity(UpdateFirewaresActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.firewarelist);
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
	public void updatingAMiniFromTheCloudMakesThePlugReportTheNewVersion() throws Exception {
		world.accounts.sendCheckCode("13800000009");
		world.accounts.checkCode("13800000009", world.accounts.codeFor("13800000009"));
		world.accounts.register("13800000009", MD5Util.MD5("123456"), "13800000009", "0");
		LocalInfoUtil.saveValue(context, "userinfo", "username", "13800000009");
		LocalInfoUtil.saveValue(context, "userinfo", "userpwd", MD5Util.MD5("123456"));
		XMPPUtil.getInstance(context);
		EventBus.getDefault().post(new XmppReloginEvent());
		await(NetUtil::isNetConnect);

		ListView list = openList();
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("mini_w", detail.getStringExtra("firewaretype"));
		UpdateFirewareDetailActivity screen = Robolectric.buildActivity(UpdateFirewareDetailActivity.class, detail).setup().get();
		screen.findViewById(R.id.fireware_update_btn).performClick();
		await(() -> "设备重启中...".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertEquals("sv1.0.8", mini.firmware);
		assertEquals("最新版本", text(openList().getChildAt(1), R.id.fireware_isnewest));
	}

	@Test
	public void aLocalImageIsSentWholeToThePlugOnItsAccessPoint() throws Exception {
		byte[] image = new byte[3000];
		new Random(7).nextBytes(image);
		Files.write(new File(Environment.getExternalStorageDirectory(), "k2.bin").toPath(), image);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"home\"";
		wifi.enableNetwork(wifi.addNetwork(home), true);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		joinLastEnabled(wifi);

		UpdateFirewareActivity screen = Robolectric.buildActivity(UpdateFirewareActivity.class).setup().get();
		screen.findViewById(R.id.update_firmware_btn).performClick();
		await(() -> joinLastEnabled(wifi) && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(image, world.setup.plug.image);
	}

	/** The phone's Wi-Fi joins the network the app enabled last (the host has no radio). */
	private static boolean joinLastEnabled(WifiManager wifi) {
		Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
		for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
			if (network.networkId == last.first) {
				WifiInfo info = ShadowWifiInfo.newInstance();
				shadowOf(info).setSSID(network.SSID.replace("\"", ""));
				shadowOf(wifi).setConnectionInfo(info);
			}
		}
		return true;
	}
}
