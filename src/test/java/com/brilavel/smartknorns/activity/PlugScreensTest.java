/*
 * Exercises the plug control screens against the World's plugs after a login. Each action is
 * checked twice: on the screen, by polling drawables, texts, toasts and dialogs, and on the Plug
 * object, by fields such as relays, light, brmode or firmware. Helpers open screens as other
 * screens start them, tap header menu entries through the latest popup, and read which drawable
 * resource a view shows. ProtectService holds static state, so logIn clears isProtect before every
 * test.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.component.RoundProgressView;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.service.ProtectService;
import com.tianmeng.smartplugcronus.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import standin.Plug;
import standin.World;

/** The plug screens against the stand-in plugs, started as the device tab and the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlugScreensTest {

	@Rule
	public final Phone phone = new Phone();
	private final Context context = RuntimeEnvironment.getApplication();
	private World world;
	/**
	 * The two plugs most tests use; each test stores the ones it opens with phone.store.
	 */
	private Plug k2, strip;

	@Before
	public void logIn() throws Exception {
		world = phone.world();
		k2 = world.plugs.find("28:d9:8a:00:00:02");
		strip = world.plugs.find("28:d9:8a:00:00:07");
		phone.logIn("13800000017");
		// isProtect is static, so a value left by an earlier test would otherwise change what the
		// protect button does.
		ProtectService.isProtect = false;
	}

	private static Intent extras(String mac, String isOpen) {
		// isOpen is the state handed to the screen; the strip takes one entry per channel, for
		// example close1,close2,close3.
		return new Intent().putExtra("mac", mac).putExtra("isOpen", isOpen).putExtra("pwd", "nopassword");
	}

	/** The strip's screen (as the device tab opens a version 7 plug), then channel n's detail (its set icon). */
	private DeviceDetailActivity openChannel(int n) throws Exception {
		DeviceDetailMulActivity mul = phone.open(DeviceDetailMulActivity.class, extras(strip.mac, "close1,close2,close3"));
		// n selects from a 1-based table, so n = 2 taps mul_device2_set.
		mul.findViewById(new int[] {R.id.mul_device1_set, R.id.mul_device2_set, R.id.mul_device3_set}[n - 1]).performClick();
		return phone.openNext(DeviceDetailActivity.class);
	}

	/** A menu entry of the screen's header menu, tapped. */
	private static void menu(Activity screen, int id) {
		screen.findViewById(R.id.commonheaderrightbtn).performClick();
		// The popup is the latest one the application shows, so the entry is looked up in whatever
		// menu the header button has just opened.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	private static int art(Drawable drawable) {
		// Gives the resource a drawable was loaded from, so screen states are compared by resource
		// id.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static int top(View view) {
		// Index 1 of getCompoundDrawables is the top drawable, where these buttons show their
		// state.
		return art(((TextView) view).getCompoundDrawables()[1]);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void stripScreenSwitchesOneRelayAndOneUsbPort() throws Exception {
		phone.store(strip);
		DeviceDetailMulActivity mul = phone.open(DeviceDetailMulActivity.class, extras(strip.mac, "close1,close2,close3"));
		View relay2 = mul.findViewById(R.id.mul_device2_state_img);
		View usb1 = mul.findViewById(R.id.usb_state1_img);
		// All three relays and the first USB port start off. The wait lets the screen's first
		// status arrive before anything is tapped.
		await(() -> art(relay2.getBackground()) == R.drawable.device_mul_off && art(usb1.getBackground()) == R.drawable.device_mul_usb_off);
		relay2.performClick();
		await(() -> art(relay2.getBackground()) == R.drawable.device_mul_on);
		usb1.performClick();
		await(() -> art(usb1.getBackground()) == R.drawable.device_mul_usb_on);
		// Only the tapped relay and the tapped port are on in the plug, so each tap switched
		// exactly one output.
		assertTrue(strip.relays[1] && strip.usbs[0]);
		assertFalse(strip.relays[0] || strip.relays[2] || strip.usbs[1]);
	}

	@Test
	public void aStripChannelThatGetsNoAnswerTakesTapsAgainAfterTheTimeout() throws Exception {
		phone.store(strip);
		// With the plug offline no reply comes, so the tapped channel stays disabled until the
		// screen's time-out releases it.
		strip.online = false;
		DeviceDetailMulActivity mul = phone.open(DeviceDetailMulActivity.class, extras(strip.mac, "close1,close2,close3"));
		View relay2 = mul.findViewById(R.id.mul_device2_state_img);
		relay2.performClick();
		assertFalse(relay2.isClickable());
		// The channel must be tappable again and still show off.
		Phone.awaitRunning(() -> relay2.isClickable() && art(relay2.getBackground()) == R.drawable.device_mul_off);
	}

	@Test
	public void channelDetailShowsThePlugsNextTimerAndSwitchesTheStrip() throws Exception {
		phone.store(strip);
		// Tomorrow's date, so the timer's 08:00 start is still ahead whatever time the test runs.
		String at = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));
		strip.timers.add("alarm#5#y#" + at + "-08:00:00#y#" + at + "-09:00:00#n#0#set#relay");
		DeviceDetailActivity detail = openChannel(2);
		// Channel 2's detail shows the plug's next timer, so its info line ends with the 08:00
		// start.
		await(() -> text(detail, R.id.state_info_one).endsWith("08:00开启"));
		View button = detail.findViewById(R.id.device_btn);
		button.performClick();
		await(() -> art(button.getBackground()) == R.drawable.device_on_btn);
		// The detail button switched every relay, not only channel 2: all three are on afterwards.
		assertTrue(strip.relays[0] && strip.relays[1] && strip.relays[2]);
	}

	@Test
	public void renameFromTheChannelDetailStoresTheName() throws Exception {
		phone.store(strip);
		DeviceDetailActivity detail = openChannel(1);
		// The menu is used only after the info line has settled to empty.
		await(() -> text(detail, R.id.state_info_one).isEmpty());
		menu(detail, R.id.scene_control_menu_edit);
		UpdateTitleActivity rename = phone.openNext(UpdateTitleActivity.class);
		((EditText) rename.findViewById(R.id.update_title_name)).setText("hall sockets");
		rename.findViewById(R.id.commonheaderrightbtn).performClick();
		// Both the device row and its shortcut must carry the new name.
		assertEquals("hall sockets", DeviceDao.getDeviceByMac(context, strip.mac).getName());
		assertEquals("hall sockets", ShortcutDao.getDevicesShortcut(context, strip.mac).getTitle());
	}

	@Test
	public void detailShowsTheDelayAndSwitchesTheWifiAndTheNightLight() throws Exception {
		// 30 minutes 30 seconds ahead, that is 1830 s, which the screen must show as 30 minutes.
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30 * 60 + 30);
		// A delay timer whose end is the instant computed above.
		k2.timers.add("alarm#1023#y#30#n#" + new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(end)) + "#y#0#set#relay");
		phone.store(k2);
		DeviceDetailActivity detail = phone.open(DeviceDetailActivity.class, extras(k2.mac, "close"));
		await(() -> "延时:30 分钟后关闭".equals(text(detail, R.id.state_info_one)));
		View wifi = detail.findViewById(R.id.device_wifi);
		// The Wi-Fi button starts pressed, and one tap must set the plug's brmode to close.
		await(() -> top(wifi) == R.drawable.device_wifi_pressed);
		wifi.performClick();
		await(() -> top(wifi) == R.drawable.device_wifi);
		assertEquals("close", k2.brmode);
		// The progress message starts with the Wi-Fi-updating string followed by the close text.
		assertTrue(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
				.startsWith(context.getString(R.string.wifiuping) + context.getString(R.string.timerlist_close_text)));
		View light = detail.findViewById(R.id.device_slight);
		// The night light switches on a long press, not a click.
		light.performLongClick();
		await(() -> top(light) == R.drawable.device_slight_pressed);
		assertEquals("open", k2.light);
	}

	@Test
	public void infoShowsTheReportedVersionsAndSwitchesUsbPower() throws Exception {
		// Reported as SW_VER6.0.1-0, but the info screen must show it without the -0 suffix.
		k2.firmware = "SW_VER6.0.1-0";
		phone.store(k2);
		DeviceDetailActivity detail = phone.open(DeviceDetailActivity.class, extras(k2.mac, "close"));
		await(() -> text(detail, R.id.state_info_one).isEmpty());
		// The menu is tapped only after the screen's private softV field has been filled in from
		// the plug.
		await(() -> !"".equals(ReflectionHelpers.getField(detail, "softV")));
		menu(detail, R.id.scene_control_menu_update);
		DeviceDetailInfoActivity info = phone.openNext(DeviceDetailInfoActivity.class);
		assertEquals("2.0", text(info, R.id.ddinfo_hardV));
		assertEquals("SW_VER6.0.1", text(info, R.id.ddinfo_softV));
		assertEquals("USB开关", text(info, R.id.ddinfo_set_text));
		SwitchButton usb = (SwitchButton) info.findViewById(R.id.ddinfo_set_btn);
		// The USB switch starts on. Tapping it must set the plug's usbSwitch to close and leave
		// the switch off.
		await(usb::getChecked);
		usb.performClick();
		await(() -> "close".equals(k2.usbSwitch) && !usb.getChecked());
		info.findViewById(R.id.update_yc).performClick();
		// With the plug already on the newest image, the update check must end in the
		// no-new-version toast.
		await(() -> context.getString(R.string.update_nonew_version).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void infoSwitchesTheMinisBlueLightAndTimesOutOnAnImageItCannotFetch() throws Exception {
		Plug mini = new Plug("28:d9:8a:00:00:05", "nopassword", "desk mini", 3);
		// The blue light starts on and the firmware on sv1.0.6-0, so the update offer must name
		// 1.0.8.
		mini.blue = "open";
		mini.firmware = "sv1.0.6-0";
		world.plugs.list.add(mini);
		phone.store(mini);
		DeviceMainActivity main = phone.open(DeviceMainActivity.class, extras(mini.mac, "close"));
		await(() -> !"".equals(ReflectionHelpers.getField(main, "softV")));
		menu(main, R.id.scene_control_menu_update);
		DeviceDetailInfoActivity info = phone.openNext(DeviceDetailInfoActivity.class);
		SwitchButton blue = (SwitchButton) info.findViewById(R.id.ddinfo_set_btn);
		await(blue::getChecked);
		blue.performClick();
		await(() -> "close".equals(mini.blue) && !blue.getChecked());
		info.findViewById(R.id.update_yc).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && alert().contains("1.0.8"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the offer must end in the time-out toast with the plug's firmware unchanged.
		await(() -> "请求超时".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("sv1.0.6-0", mini.firmware);
	}

	@Test
	public void nightLightScreenSwitchesThePlugsLight() throws Exception {
		phone.store(k2);
		Intent intent = extras(k2.mac, null).putExtra("fastFlag", "ok").putExtra("isDirect", false)
				.putExtra("light_state_isOpen", false);
		NightLightActivity screen = phone.open(NightLightActivity.class, intent);
		View button = screen.findViewById(R.id.night_light_btn);
		button.performClick();
		// Each tap is waited out until the button is clickable again, so the second tap is not
		// made while the first is pending.
		await(() -> art(button.getBackground()) == R.drawable.night_light_on && button.isClickable());
		assertEquals("open", k2.light);
		button.performClick();
		await(() -> art(button.getBackground()) == R.drawable.night_light_off && button.isClickable());
		assertEquals("close", k2.light);
	}

	@Test
	public void chartShowsThePlugsReadingsAndClearsTheDay() throws Exception {
		// A reading of 1200 held for the 30 minutes the World's clock is advanced gives 1200 × 0.5
		// / 1000 = 0.6, the figure the chart must show.
		k2.power = 1200;
		k2.state = "open";
		k2.tick();
		world.alarms.advance(TimeUnit.MINUTES.toMillis(30));
		phone.store(k2);
		Intent intent = extras(k2.mac, null).putExtra("isDirect", false);
		// Kept as a controller so the screen can later be taken through pause, stop, restart and
		// resume.
		ActivityController<ElectricityChartActivity> controller = phone.screen(ElectricityChartActivity.class, intent);
		ElectricityChartActivity chart = controller.get();
		RoundProgressView ring = (RoundProgressView) chart.findViewById(R.id.now_power);
		// progress is a private field of the ring view, read by reflection; it must equal the
		// plug's current reading.
		await(() -> (Float) ReflectionHelpers.getField(ring, "progress") == 1200f);
		// A full-width space followed by the current month counted from 1, since Calendar.MONTH
		// starts at 0.
		assertEquals("　" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "月", text(chart, R.id.now_month));
		assertEquals("0.6", text(chart, R.id.currenttemp));
		chart.findViewById(R.id.day_tab).performClick();
		await(() -> "1200.0".equals(text(chart, R.id.power_max)));
		assertEquals("0.0", text(chart, R.id.power_min));
		chart.findViewById(R.id.power_clean).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要将当日记录清零吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "当日所有数据已清零".equals(ShadowToast.getTextOfLatestToast()));
		// After the clear, the day's minimum must come back as 1200.0, the current reading.
		await(() -> "1200.0".equals(text(chart, R.id.power_min)));
		// back from another screen, the current power goes on being polled
		controller.pause().stop().restart().resume();
		k2.power = 800;
		await(() -> (Float) ReflectionHelpers.getField(ring, "progress") == 800f);
	}

	@Test
	public void windowOpenerOpensAndSetsItsForce() throws Exception {
		phone.store(k2);
		DeviceMainActivity main = phone.open(DeviceMainActivity.class, extras(k2.mac, "close"));
		// The state text must move from off, through running, to open. A tap while running and a
		// tap once open are each refused with a toast.
		await(() -> "状态：关".equals(text(main, R.id.device_state)));
		menu(main, R.id.device_share);
		DeviceSetActivity set = phone.openNext(DeviceSetActivity.class);
		// The high setting must be confirmed by an alert and recorded on the plug as force high.
		set.findViewById(R.id.device_set_high).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "设置成功".equals(alert()));
		assertEquals("high", k2.force);
		main.findViewById(R.id.device_open).performClick();
		await(() -> "状态：运行中".equals(text(main, R.id.device_state)));
		main.findViewById(R.id.device_open).performClick();
		assertEquals("设备运行中,请稍候再试...", ShadowToast.getTextOfLatestToast());
		await(() -> "状态：开".equals(text(main, R.id.device_state)));
		main.findViewById(R.id.device_open).performClick();
		assertEquals("设备已在打开状态", ShadowToast.getTextOfLatestToast());
		assertEquals("open", k2.window);
	}

	@Test
	public void chargeProtectionSwitchesOffAtItsTimeOrWhenFull() throws Exception {
		k2.state = "open";
		phone.store(k2);
		DeviceDetailActivity detail = phone.open(DeviceDetailActivity.class, extras(k2.mac, "open"));
		detail.findViewById(R.id.device_protect).performClick();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		phone.service(ProtectService.class, start);
		// Level 60 with status 2, which is BatteryManager's charging status.
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60).putExtra("status", 2));
		// The service must put one 1025 timer on the plug. Advancing the World's clock 161 minutes
		// must then leave the plug off.
		await(() -> k2.timers.size() == 1 && k2.timers.get(0).startsWith("alarm#1025#y#160#n#"));
		world.alarms.advance(TimeUnit.MINUTES.toMillis(161));
		assertEquals("close", k2.state);
		k2.state = "open"; // switched on again at the plug
		// Level 100 with status 5, which is BatteryManager's full status. The plug must go off,
		// its timer must be removed and protection must end.
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 100).putExtra("status", 5));
		await(() -> "close".equals(k2.state) && k2.timers.isEmpty() && !ProtectService.isProtect);
	}

	@Test
	public void chargeProtectionShowsAMinisGuideOnce() throws Exception {
		// A version 4 plug: the protect button must first show the guide, with devicetype blank.
		Plug mini = new Plug("28:d9:8a:00:00:05", "nopassword", "desk mini", 4);
		world.plugs.list.add(mini);
		phone.store(mini);
		DeviceDetailActivity detail = phone.open(DeviceDetailActivity.class, extras(mini.mac, "close"));
		detail.findViewById(R.id.device_protect).performClick();
		ProtectChargeGuildActivity guide = phone.openNext(ProtectChargeGuildActivity.class);
		assertEquals("blank", guide.getIntent().getStringExtra("devicetype"));
		guide.findViewById(R.id.mainbg).performClick();
		assertTrue(guide.isFinishing());
		// The second tap must skip the guide and start the service for this plug.
		detail.findViewById(R.id.device_protect).performClick();
		assertEquals(mini.mac, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("mac"));
		ProtectService.isProtect = false;
	}

	@Test
	public void detailChecksPasswordProtectionFirmwareAndDirectMode() throws Exception {
		phone.store(k2);
		k2.firmware = "SW_VER5.8.0-0"; // older than the screens' minimum, SW_VER5.9.9
		DeviceModel device = DeviceDao.getDeviceByMac(context, k2.mac);
		// A stored password of reset must make the screen show its reset toast when it opens.
		device.setPassword("reset");
		DeviceDao.updateDevice(context, device);
		phone.open(DeviceDetailActivity.class, extras(k2.mac, "close"));
		await(() -> "插座被重置".equals(ShadowToast.getTextOfLatestToast()));
		device.setPassword("nopassword");
		DeviceDao.updateDevice(context, device);
		DeviceDetailActivity detail = phone.open(DeviceDetailActivity.class, extras(k2.mac, "close"));
		// Protection is marked as running for the strip, so protecting this plug must first ask
		// whether to continue.
		ProtectService.isProtect = true;
		ProtectService.dev_mac = strip.mac;
		detail.findViewById(R.id.device_protect).performClick();
		assertTrue(alert().endsWith("是否继续？"));
		ProtectService.isProtect = false;
		await(() -> !"".equals(ReflectionHelpers.getField(detail, "softV")));
		// Below the required firmware, both restart and the info screen's switch must answer with
		// the upgrade alert instead of acting.
		menu(detail, R.id.device_restart);
		assertEquals("请先将K2固件升级到SW_VER5.9.9或以上", alert());
		menu(detail, R.id.scene_control_menu_update);
		DeviceDetailInfoActivity info = phone.openNext(DeviceDetailInfoActivity.class);
		await(() -> ReflectionHelpers.getField(info, "setState") != null);
		info.findViewById(R.id.ddinfo_set_btn).performClick();
		assertEquals("请先将K2固件升级到SW_VER5.9.9或以上", alert());
		// With XMPP disconnected and the device marked direct at a local IP, the next screen opens
		// in direct mode. There the Wi-Fi button must answer with the ddinfo_direct_unuse alert.
		XMPPUtil.connection.disconnect();
		device.setIsDirect(1);
		device.setIp("127.0.0.1");
		DeviceDao.updateDevice(context, device);
		DeviceDetailActivity direct = phone.open(DeviceDetailActivity.class, extras(k2.mac, "close"));
		await(() -> text(direct, R.id.state_info_one).isEmpty());
		direct.findViewById(R.id.device_wifi).performClick();
		assertEquals(context.getString(R.string.ddinfo_direct_unuse), alert());
	}

	@Test
	public void anUnpluggedPlugGetsEachScreensWaitAndTimeoutMessages() throws Exception {
		phone.store(k2);
		phone.store(strip);
		// Both plugs are offline, so every action below starts a wait that gets no answer.
		k2.online = false;
		strip.online = false;
		DeviceDetailActivity detail = openChannel(1);
		menu(detail, R.id.scene_control_menu_edit);
		assertEquals(context.getString(R.string.ddinfo_get_wait), alert());
		detail.findViewById(R.id.device_btn).performClick();
		detail.findViewById(R.id.device_slight).performLongClick();
		DeviceDetailMulActivity mul = phone.open(DeviceDetailMulActivity.class, extras(strip.mac, "close1,close2,close3"));
		mul.findViewById(R.id.mul_device1_state_img).performClick();
		Intent intent = extras(k2.mac, null).putExtra("fastFlag", "ok").putExtra("light_state_isOpen", false);
		NightLightActivity light = phone.open(NightLightActivity.class, intent);
		light.findViewById(R.id.night_light_btn).performClick();
		light.findViewById(R.id.night_light_layout).performClick();
		assertEquals(context.getString(R.string.ddinfo_get), ShadowToast.getTextOfLatestToast());
		DeviceMainActivity main = phone.open(DeviceMainActivity.class, extras(k2.mac, "close"));
		menu(main, R.id.device_share);
		assertEquals(context.getString(R.string.ddinfo_get_wait), alert());
		// The versions are passed as extras because the offline plug will not report them.
		intent = extras(k2.mac, null).putExtra("hardV", "2.0").putExtra("softV", "1.0.6-0").putExtra("ddinfo_name", k2.name);
		DeviceDetailInfoActivity info = phone.open(DeviceDetailInfoActivity.class, intent);
		info.findViewById(R.id.ddinfo_set_btn).performClick();
		assertEquals(context.getString(R.string.ddinfo_get_wait), alert());
		k2.online = true; // the strip stays away: its screens' status polls would take back a switch's wait
		// each wait ends with the time-out message (12 s) and the screens take taps again
		Phone.awaitRunning(() -> ShadowToast.showedToast(context.getString(R.string.timeout))
				&& detail.findViewById(R.id.device_btn).isClickable()
				&& detail.findViewById(R.id.device_open_loading).getVisibility() == View.GONE
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())
				&& mul.findViewById(R.id.mul_device1_state_img).isClickable() && light.findViewById(R.id.night_light_btn).isClickable());
	}
}
