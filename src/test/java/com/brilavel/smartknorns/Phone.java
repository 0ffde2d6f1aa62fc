package com.brilavel.smartknorns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppReloginEvent;

import org.apache.mina.core.service.IoService;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.Plug;
import standin.World;

/**
 * The phone a test plays, as a JUnit rule. EventBus and the XMPPUtil login are process-wide and
 * outlive a test, so after each test it closes every screen and service the test opened through it
 * (their timers, threads and EventBus subscriptions would go on into later tests), stops the LAN
 * scan, unregisters what the app leaves on EventBus (ProtectService and HomeDiscoverFragment stay
 * after they end), drops the XMPP login and stops the stand-in world.
 */
public class Phone extends ExternalResource {

	public static final String PWD = "123456";
	public final Application app = RuntimeEnvironment.getApplication();
	private World world;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	/** Starts the stand-in world, after dropping a login of the XMPP singleton into an earlier one. */
	public World world() throws Exception {
		logOut();
		return world = World.start();
	}

	/** A new account of the world, stored as the login screen stores it (userid, username, userpwd). */
	public String account(String phone) {
		world.accounts.sendCheckCode(phone);
		world.accounts.checkCode(phone, world.accounts.codeFor(phone));
		String userid = world.accounts.register(phone, MD5Util.MD5(PWD), phone, "0");
		LocalInfoUtil.saveValue(app, "userinfo", "userid", userid);
		LocalInfoUtil.saveValue(app, "userinfo", "username", phone);
		LocalInfoUtil.saveValue(app, "userinfo", "userpwd", MD5Util.MD5(PWD));
		return userid;
	}

	/** A new account, logged in to the world's XMPP server as the app logs in after its login screen. */
	public String logIn(String phone) throws Exception {
		String userid = account(phone);
		connect();
		return userid;
	}

	/** Logs the XMPP singleton in with the stored account. */
	public void connect() throws Exception {
		XMPPUtil.getInstance(app);
		EventBus.getDefault().post(new XmppReloginEvent());
		await(() -> NetUtil.isNetConnect() && XMPPUtil.connection != null && XMPPUtil.connection.isAuthenticated());
	}

	/** The phone is on Wi-Fi. */
	public void onWifi() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * The world's plug as the app keeps it once found: its device row, its tile on the device tab,
	 * and its place on the phone's friend list in the cloud.
	 */
	public DeviceModel store(Plug plug) {
		world.accounts.friends.computeIfAbsent(NetUtil.getMacAddress(app).replace(':', '-').toLowerCase(), phone -> new ArrayList<String>())
				.add(plug.mac);
		DeviceModel device = new DeviceModel();
		device.setMac(plug.mac);
		device.setName(plug.name);
		device.setVersion(plug.version);
		device.setPassword(plug.password);
		device.setStatus(plug.state);
		device.setIsOnline(1);
		device.setIsAuth("y");
		device.setFlag("old");
		DeviceDao.saveDevice(app, device);
		ShortcutDao.addShortcutByDeviceMac(app, plug.mac);
		return DeviceDao.getDeviceByMac(app, plug.mac);
	}

	/** Opens a screen (created, started, resumed); it is closed after the test. */
	public <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen;
	}

	public <T extends Activity> T open(Class<T> type, Intent intent) {
		return screen(type, intent).get();
	}

	/** The next screen the app starts (from any thread, within the wait), opened. */
	public <T extends Activity> T openNext(Class<T> type) throws Exception {
		Intent intent = next();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** The intent of the next screen the app starts, waited for. */
	public Intent next() throws Exception {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Creates a service (and hands it the start, if one is given); it is destroyed after the test. */
	public <T extends Service> ServiceController<T> service(Class<T> type, Intent start) {
		ServiceController<T> service = Robolectric.buildService(type, start).create();
		if (start != null) {
			service.startCommand(0, 1);
		}
		services.add(service);
		return service;
	}

	/** Polls (up to 60 s) until the condition holds, running what the app posted to the main looper. */
	public static void await(Callable<Boolean> condition) throws Exception {
		await(condition, Duration.ZERO);
	}

	/** The same, with the main looper's clock going on as the real time does (for delayed posts). */
	public static void awaitRunning(Callable<Boolean> condition) throws Exception {
		await(condition, Duration.ofMillis(50));
	}

	private static void await(Callable<Boolean> condition, Duration step) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue("still waiting after 60 s", i < 1200);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(step);
		}
	}

	@Override
	protected void after() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<?> screen = screens.get(i);
			if (!screen.get().isDestroyed()) {
				quietly(screen::pause);
				quietly(screen::stop);
				quietly(screen::destroy);
			}
		}
		// the LAN discovery's heartbeat thread stops only on this broadcast, which its service must still be there to take
		app.sendBroadcast(new Intent("norvoro.udpbroadcast").putExtra("msgBody", "stopScan"));
		quietly(() -> shadowOf(Looper.getMainLooper()).idle());
		for (ServiceController<?> service : services) {
			quietly(service::destroy);
		}
		Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
		for (Object subscriber : new ArrayList<Object>(subscribers.keySet())) {
			if (!(subscriber instanceof XMPPUtil)) {
				EventBus.getDefault().unregister(subscriber);
			}
		}
		logOut();
		World.stop();
		// the cloud's requests still open are closed now: their time-outs reach the closed screens here, not in the next test
		quietly(() -> {
			for (int i = 0; i < 100 && (open("plain") > 0 || open("secure") > 0); i++) {
				Thread.sleep(50);
			}
			shadowOf(Looper.getMainLooper()).idle();
		});
	}

	private static int open(String connector) {
		IoService service = ReflectionHelpers.getStaticField(MinaUtil.class, connector);
		return service == null ? 0 : service.getManagedSessionCount();
	}

	private static void logOut() {
		if (XMPPUtil.connection != null) {
			XMPPUtil.connection.disconnect();
		}
	}

	private interface Step {
		void run() throws Exception;
	}

	private static void quietly(Step step) {
		try {
			step.run();
		} catch (Throwable e) {
			System.out.println("closing after the test: " + e);
		}
	}
}
