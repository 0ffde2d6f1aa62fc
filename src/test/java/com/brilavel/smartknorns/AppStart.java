package com.brilavel.smartknorns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.activity.LoginActivity;
import com.brilavel.smartknorns.activity.LoginOrRegistActivity;
import com.brilavel.smartknorns.activity.RegisterStep1Activity;
import com.brilavel.smartknorns.activity.RegisterStep2Activity;
import com.brilavel.smartknorns.activity.RegisterStep3Activity;
import com.brilavel.smartknorns.activity.SplashActivity;
import com.brilavel.smartknorns.component.IndexGridView;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.fragment.HomeDeviceFragment;
import com.tianmeng.smartplugcronus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command: plays the phone. Launches the launcher activity, SplashActivity, runs the main
 * looper in real time, and opens each screen the app starts, printing its name and writing a PNG
 * of it to target/screens/. The phone is on Wi-Fi, and the services the app starts are created and
 * started as the phone would. It stops at LoginOrRegist, unless given a user to play:
 * -Dapp.user=PHONE -Dapp.pwd=PWD logs in (the stand-in world must be running); with
 * -Dapp.register=true it registers that user first, reading the check code from the world's console
 * log, target/world.log. Logged in, it stays on the device tab while the LAN discovery finds the
 * plugs, adds each found plug to the tab from the "+" menu (搜索局域网设备) as a user would, and prints
 * the tab's tiles. Run: mvn -q test -Dtest=AppStart [-Dapp.user=... -Dapp.pwd=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	private final String user = System.getProperty("app.user");
	private final String pwd = System.getProperty("app.pwd", "");
	private final boolean register = Boolean.getBoolean("app.register");
	private final File worldLog = new File("target/world.log");
	private long logStart;
	private int count;
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
		while (screen != null) {
			Activity activity = screen.get();
			if (activity instanceof LoginOrRegistActivity) {
				if (user == null) {
					shot(activity);
					return;
				}
				click(activity, register ? R.id.regist_btn : R.id.login_btn);
			} else if (activity instanceof RegisterStep1Activity) {
				logStart = worldLog.length();
				click(type(activity, R.id.mobilenum, user), R.id.fetchauthcodebtn);
			} else if (activity instanceof RegisterStep2Activity) {
				click(type(activity, R.id.mobilenum, checkCode()), R.id.nextstep);
			} else if (activity instanceof RegisterStep3Activity) {
				click(type(type(activity, R.id.mobilenum, pwd), R.id.confirmpwd, pwd), R.id.finishbtn);
			} else if (activity instanceof LoginActivity) {
				click(type(type(activity, R.id.mobilenum, user), R.id.pwd, pwd), R.id.dologin);
			} else if (activity instanceof MainActivity) {
				deviceTab(screen);
				return;
			} else {
				shot(activity);
			}
			screen = next(screen);
		}
	}

	/** Waits on the device tab for the plugs on the LAN, puts each found one on the tab, prints the tiles. */
	private void deviceTab(ActivityController<? extends Activity> main) throws Exception {
		run(50);
		for (DeviceModel plug : DeviceDao.getAllDevice(app)) {
			System.out.println("found on the LAN: " + plug.getMac() + " version " + plug.getVersion() + " at " + plug.getIp());
		}
		HomeDeviceFragment tab = (HomeDeviceFragment) ((MainActivity) main.get()).getSupportFragmentManager().findFragmentByTag("tab0");
		while (!ShortcutDao.getNoShortcutDevice(app).isEmpty()) {
			click(main.get(), R.id.commonheaderleftbtn);
			shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.add_search).performClick();
			ActivityController<? extends Activity> add = next(main);
			shot(add.get());
			((ListView) add.get().findViewById(R.id.lstv)).performItemClick(null, 0, 0);
			add.pause().stop().destroy();
			main.restart().resume();
		}
		run(30);
		IndexGridView grid = tab.getIndexGridView();
		for (int i = 0; i < grid.getCount(); i++) {
			Map<?, ?> tile = (Map<?, ?>) grid.getItemAtPosition(i);
			System.out.println("tile " + tile.get("item_text") + " (" + tile.get("shortcutType") + " " + tile.get("deviceMac") + ") "
					+ ("0".equals(tile.get("isOnline")) ? "offline" : !tile.get("shortcutType").equals("device") ? "" : "open".equals(tile.get("isOn")) ? "on" : "off"));
		}
		shot(main.get());
	}

	/** Runs the phone for n tenths of a second. */
	private void run(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			services();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Creates and starts each service the app has started. */
	private void services() throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String type = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			System.out.println("service " + type.substring(type.lastIndexOf('.') + 1));
			Robolectric.buildService(Class.forName(type).asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	/** Runs the phone until the app starts another screen (30 s at most) and opens it. */
	private ActivityController<? extends Activity> next(ActivityController<? extends Activity> current) throws Exception {
		for (int i = 0; i < 300; i++) {
			services();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				current.pause().stop();
				if (current.get().isFinishing()) {
					current.destroy();
				}
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				return Robolectric.buildActivity(type, intent).setup();
			}
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println("no further screen; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		return null;
	}

	private Activity type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
		return activity;
	}

	private void click(Activity activity, int id) throws Exception {
		shot(activity);
		activity.findViewById(id).performClick();
	}

	/** The code the world printed for this user after step 1 ("check code for PHONE: CODE"). */
	private String checkCode() throws Exception {
		Pattern line = Pattern.compile("check code for " + Pattern.quote(user) + ": (\\d+)");
		String code = null;
		for (int i = 0; i < 100 && code == null; i++) {
			byte[] log = worldLog.exists() ? Files.readAllBytes(worldLog.toPath()) : new byte[0];
			int from = (int) Math.min(logStart, log.length);
			Matcher m = line.matcher(new String(log, from, log.length - from, "UTF-8"));
			if (m.find()) {
				code = m.group(1);
			}
			Thread.sleep(100);
		}
		System.out.println("check code " + code);
		return code;
	}

	/** Prints the screen's name and draws its window into target/screens/NN-Name.png. */
	private void shot(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		String name = String.format("%02d-%s", ++count, activity.getClass().getSimpleName());
		System.out.println("screen " + name);
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
