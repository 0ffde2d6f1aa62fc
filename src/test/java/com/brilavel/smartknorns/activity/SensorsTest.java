/*
 * Drives the sensor screens through Robolectric against the World, whose sensor feed is paused in
 * setup so a reading changes only when a test writes it. Each test sets values on a plug's sensors
 * field or calls a world.sensors helper, opens a screen through the Phone rule, and polls with
 * await until the screen or the world shows the change. Setup logs one account in and stores every
 * plug of the world on the phone, so screens opened by mac find their plug. The tests cover
 * humiture readings and their history charts, paged motion history, the door sensor's push switch,
 * the gas buzzer, a points-paid alert service and the auto power-off rule.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.component.AutoListView;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.tianmeng.smartplugcronus.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.tsz.afinal.FinalDb;

import standin.Plug;
import standin.Sensors;
import standin.World;

/** The sensor screens against the stand-in world's sensors (the world's clock paused). */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

	/**
	 * JUnit builds a new test instance, and so a new Phone rule, for each test method, so no world
	 * or stored data carries over between tests.
	 */
	@Rule
	public final Phone phone = new Phone();
	private final Context context = RuntimeEnvironment.getApplication();
	private World world;
	private String userid;

	@Before
	public void logIn() throws Exception {
		world = phone.world();
		world.sensors.paused = true;
		// The user id is kept for the points check in the alert-service test.
		userid = phone.logIn("13900000020");
		// Storing every plug lets each screen below find its plug row by mac alone.
		for (Plug plug : world.plugs.list) {
			phone.store(plug);
		}
	}

	/**
	 * Screens fill their texts after background replies, so callers read this inside await rather
	 * than once.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void humitureShowsTheSensorsReadings() throws Exception {
		Plug study = world.plugs.find("28:d9:8a:00:00:21");
		study.sensors.temp = 31.6;
		study.sensors.hum = 45.2;
		study.sensors.lum = 3;
		// phone.screen hands back the controller instead of the activity so the lifecycle can be
		// driven by hand at the end of the test.
		ActivityController<HumitureActivity> controller = phone.screen(HumitureActivity.class,
				new Intent().putExtra("mac", study.mac).putExtra("pwd", study.password).putExtra("isDirect", 1));
		HumitureActivity screen = controller.get();
		// The expected texts show the fraction dropped, not rounded: 31.6 gives "31", not "32",
		// and 45.2 gives "45".
		await(() -> "31".equals(text(screen, R.id.humiture_temp)));
		assertEquals(context.getResources().getColor(R.color.red), ((TextView) screen.findViewById(R.id.humiture_temp)).getCurrentTextColor());
		assertEquals("45", text(screen, R.id.humiture_humidity));
		assertEquals(context.getString(R.string.lum4), text(screen, R.id.humiture_lum));

		// each row opens its history screen, whose 720dp chart is laid out at its width (a SurfaceView in a HorizontalScrollView got 0)
		int[] rows = {R.id.humiture_temp_layout, R.id.humiture_hum_layout, R.id.humiture_lum_layout};
		// histories and now run parallel to rows by index: row i opens histories[i], whose current
		// reading must equal now[i].
		Class<?>[] histories = {HumitureTempActivity.class, HumitureHumActivity.class, HumitureLumActivity.class};
		String[] now = {"31", "45", "3"};
		for (int i = 0; i < rows.length; i++) {
			screen.findViewById(rows[i]).performClick();
			Activity history = phone.openNext((Class<Activity>) histories[i]);
			assertEquals(now[i], text(history, R.id.currenttemp));
			// The chart width is read only after the latest dialog has closed.
			await(() -> !ShadowDialog.getLatestDialog().isShowing());
			// 720dp in pixels is 720 times the display density, rounded: a density of 1.0 gives
			// 720, 1.5 gives 1080.
			assertEquals(Math.round(720 * context.getResources().getDisplayMetrics().density), history.findViewById(R.id.temp_chat).getWidth());
		}
		// back from a history screen, the readings go on being polled
		controller.pause().stop().restart().resume();
		// Writing 20.4 only after the pause, stop, restart, resume round trip checks that polling
		// resumes; it must show as "20".
		study.sensors.temp = 20.4;
		await(() -> "20".equals(text(screen, R.id.humiture_temp)));
	}

	@Test
	public void motionHistoryComesAPageAtATime() throws Exception {
		Plug study = world.plugs.find("28:d9:8a:00:00:21");
		study.sensors.motions.clear();
		// PAGE + 3 motions fill the first page and leave three for the second load.
		for (int i = 0; i < Sensors.PAGE + 3; i++) {
			world.sensors.motion(study);
		}
		BodyInductionActivity screen = phone.open(BodyInductionActivity.class,
				new Intent().putExtra("mac", study.mac).putExtra("pwd", study.password));
		AutoListView list = (AutoListView) screen.findViewById(R.id.lstv);
		await(() -> list.getCount() == Sensors.PAGE + 2); // with the refresh header and the load footer
		// List position 0 is the refresh header, so the first motion sits at position 1.
		assertEquals(study.sensors.motions.get(0), list.getItemAtPosition(1));
		// A real 480 by 5000 size gives the rows and the load footer on-screen positions before
		// the idle scroll event is sent.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 5000);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After the second load all PAGE + 3 motions are listed, plus header and footer: PAGE + 5
		// positions.
		await(() -> list.getCount() == Sensors.PAGE + 5);
		// The last motion, index PAGE + 2, sits one position later because of the header.
		assertEquals(study.sensors.motions.get(Sensors.PAGE + 2), list.getItemAtPosition(Sensors.PAGE + 3));
	}

	@Test
	public void doorSensorShowsItsStateAndTheCloudKeepsItsPushSwitch() throws Exception {
		Plug living = world.plugs.find("28:d9:8a:00:00:02");
		world.sensors.door(living, Sensors.DOOR, true);
		// The screen shows only the hour and minute of the two times in this entry, joined by a
		// dash, as asserted below.
		living.sensors.pushTimer.put("door", "2016-01-01-08:00:00#2016-01-01-18:00:00#0");
		RemoteControlModel door = new RemoteControlModel();
		door.setMac(living.mac);
		door.setPort(3035);
		door.setType(11);
		door.setHistory(Sensors.DOOR);
		door.setName("前门");
		door.setModel(1);
		FinalDb.create(context).save(door);
		// Re-reading the row picks up the id the database gave it, which the screen takes as a
		// string extra.
		door = FinalDb.create(context).findAll(RemoteControlModel.class).get(0);
		McHistoryActivity screen = phone.open(McHistoryActivity.class, new Intent().putExtra("controlId", "" + door.getId()));
		// Waiting for the dialog to close too keeps the switch click from landing while the screen
		// is still loading.
		await(() -> "门开了".equals(text(screen, R.id.currentStatusText)) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("08:00-18:00", text(screen, R.id.body_timer));
		SwitchButton push = (SwitchButton) screen.findViewById(R.id.body_push_en);
		push.performClick();
		// Each click flips the push flag kept under "mc" on the plug; the dialog must close before
		// the switch state is checked.
		await(() -> "open".equals(living.sensors.push.get("mc")) && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(push.getChecked());
		push.performClick();
		await(() -> "close".equals(living.sensors.push.get("mc")));
	}

	@Test
	public void gasAlarmShowsAndTheBuzzerIsSilenced() throws Exception {
		Plug kitchen = world.plugs.find("28:d9:8a:00:00:22");
		world.sensors.gas(kitchen, 2);
		YgHistoryActivity screen = phone.open(YgHistoryActivity.class, new Intent().putExtra("mac", kitchen.mac));
		await(() -> "状态异常".equals(text(screen, R.id.statusText)));
		// The gas reading set above has turned the plug's buzzer on before the close tap.
		assertTrue(kitchen.sensors.buzzer);
		screen.findViewById(R.id.close_layout).performClick();
		await(() -> !kitchen.sensors.buzzer);
	}

	@Test
	public void phoneCallAlertsStayUnpaidWithoutPoints() throws Exception {
		McAdvanceSettingActivity settings = phone.open(McAdvanceSettingActivity.class, null);
		// The account starts without the service, shown as not activated.
		await(() -> "未开通".equals(text(settings, R.id.text4)));
		settings.findViewById(R.id.commonheaderrightbtn).performClick();
		McOpenServiceActivity open = phone.open(McOpenServiceActivity.class, shadowOf(settings).getNextStartedActivity());
		open.findViewById(R.id.openButton).performClick();
		// Opening the service with no points fails with a not-enough-points toast, and the balance
		// stays the string "0".
		await(() -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", world.accounts.user(userid).points);
	}

	@Test
	public void autoPowerOffRuleIsKeptOnThePlugAndListed() throws Exception {
		Plug living = world.plugs.find("28:d9:8a:00:00:02");
		// The same intent opens both the rule screen and, later, its detail screen.
		Intent intent = new Intent().putExtra("deviceMac", living.mac).putExtra("devicePwd", living.password);
		AutoBlackOutActivity screen = phone.open(AutoBlackOutActivity.class, intent);
		((EditText) screen.findViewById(R.id.low_power)).setText("5");
		((EditText) screen.findViewById(R.id.delay_time)).setText("10");
		screen.findViewById(R.id.commonheaderrightbtn).performClick();
		await(screen::isFinishing);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		String rule = living.linkages.values().iterator().next();
		// The 10 minutes typed in become delay600 in the rule, 10 times 60 seconds, and 5 is the
		// power threshold; only the prefix is fixed, and the rule itself is the failure message.
		assertTrue(rule, rule.startsWith(living.mac + "#" + living.password + "#13#5#none#none#set%%" + living.mac + "%" + living.password + "%close%relay%delay600%delay"));
		AutoBlackoutDetailActivity detail = phone.open(AutoBlackoutDetailActivity.class, intent);
		// The detail screen reads the rule back as 5w, 10 minutes and the switch on.
		assertEquals("5w", text(detail, R.id.auto_power));
		assertEquals("10分钟", text(detail, R.id.auto_timer));
		assertTrue(((SwitchButton) detail.findViewById(R.id.auto_switch)).getChecked());
	}
}
