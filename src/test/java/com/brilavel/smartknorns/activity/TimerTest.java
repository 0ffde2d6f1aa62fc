/*
 * Drives the plug timer and delay screens under Robolectric and checks what reaches the plug. Each
 * test opens a plug's detail screen through openFromDetail, taps through to the timer list, editor
 * or delay screen, then reads the strings in the Plug's timers list. No real time passes:
 * world.alarms.advance moves the World's clock. Reading plug.state 2 s before and 1 s after the
 * due moment shows the switch happens then and not earlier.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brilavel.smartknorns.Phone;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.Alarms;
import standin.Plug;
import standin.World;

/** Timers and the delay, from the plug's detail screen, against the stand-in plugs and their clock. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	@Rule
	public final Phone phone = new Phone();
	private final Context context = RuntimeEnvironment.getApplication();
	private World world;

	@Before
	public void startWorld() throws Exception {
		// Each plug of the World is stored on the phone before any test; the screens below are
		// then opened by its MAC alone.
		world = phone.world();
		for (Plug plug : world.plugs.list) {
			phone.store(plug);
		}
	}

	/** The plug's detail screen once it has the plug's timers; a tap on button opens the next screen. */
	private Intent openFromDetail(Plug plug, int button) throws Exception {
		// timeList is static, so a value left by an earlier test would let the await below pass
		// before this screen has fetched the plug's timers. Clearing it makes the wait real.
		DeviceDetailActivity.timeList = null;
		Intent intent = new Intent(context, DeviceDetailActivity.class).putExtra("mac", plug.mac);
		DeviceDetailActivity detail = phone.open(DeviceDetailActivity.class, intent);
		await(() -> DeviceDetailActivity.timeList != null);
		detail.findViewById(button).performClick();
		// Only the started screen's intent is returned. Callers open it with phone.open, or with
		// phone.screen when they must restart it.
		return shadowOf(detail).getNextStartedActivity();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void aTimerAddedOnA2KPlugIsListedStoredAndSwitchesThePlug() throws Exception {
		phone.logIn("13800000011");
		Plug k2 = world.plugs.find("28:d9:8a:00:00:02");

		ActivityController<TimerActivity> timers = phone.screen(TimerActivity.class, openFromDetail(k2, R.id.timelistBtn));
		timers.get().commonheaderrightbtn.performClick();
		TimerSetActivity set = phone.open(TimerSetActivity.class, shadowOf(timers.get()).getNextStartedActivity());
		// The list is paused and stopped, as it would be behind the editor, so that restart below
		// can run it through onRestart before the list is read again.
		timers.pause().stop();
		set.findViewById(R.id.open_layout).performClick();
		TimePicker picker = (TimePicker) set.findViewById(R.id.tpPicker);
		picker.setCurrentHour(7);
		picker.setCurrentMinute(30);
		set.findViewById(R.id.timerset_set_ok).performClick();
		set.findViewById(R.id.close_timer_switch).performClick();
		// Repeat days 1 and 3 are stored as 2,4 and listed as 周一,三. This is the same numbering as
		// Calendar, where MONDAY is 2 and WEDNESDAY is 4.
		set.findViewById(R.id.timer_repeat_date_1).performClick();
		set.findViewById(R.id.timer_repeat_date_3).performClick();
		set.commonheaderrightbtn.performClick();
		await(set::isFinishing);
		assertEquals(1, k2.timers.size());
		// The stored string itself is the failure message. The pattern fixes the open time
		// 07:30:00, repeat days 2,4 and the closing set#relay, and leaves the id and dates free.
		assertTrue(k2.timers.get(0), k2.timers.get(0).matches("alarm#\\d+#y#[-\\d]+-07:30:00#y#[-:\\d]+#n#2,4#set#relay"));

		timers.restart();
		ListView list = (ListView) timers.get().findViewById(R.id.timerlist);
		// A Robolectric ListView has no child views until populateItems builds them from the
		// adapter; without it getChildCount is 0.
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		assertEquals("07:30", text(list.getChildAt(0), R.id.open_realtime));
		assertEquals("重复:周一,三", text(list.getChildAt(0), R.id.repeat_date));

		// Finds the next due moment: 07:30:00 today on the World's clock, moved on a day at a time
		// while it is not in the future or not on a Monday or Wednesday (&& binds before ||). From
		// a Tuesday at 08:00, today's 07:30 is past, so one step gives Wednesday 07:30.
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(Alarms.now());
		due.set(Calendar.HOUR_OF_DAY, 7);
		due.set(Calendar.MINUTE, 30);
		due.set(Calendar.SECOND, 0);
		while (due.getTimeInMillis() <= Alarms.now() || due.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY
				&& due.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
			due.add(Calendar.DATE, 1);
		}
		// Stops 2 s short of the due moment, where the plug must still be closed; the next 3000 ms
		// cross it by 1 s.
		world.alarms.advance(due.getTimeInMillis() - Alarms.now() - 2000);
		assertEquals("close", k2.state);
		world.alarms.advance(3000);
		assertEquals("open", k2.state);
	}

	@Test
	public void aTimerDeletedFromTheListLeavesThe1KPlug() throws Exception {
		Plug k1 = world.plugs.find("00:15:61:00:00:01");
		// The timer is put on the plug before the detail screen opens, so it is among the timers
		// that screen fetches.
		k1.timers.add("alarm#5#y#2030-01-01-08:00:00#y#2030-01-01-09:00:00#y#0#set");
		TimerActivity timers = phone.open(TimerActivity.class, openFromDetail(k1, R.id.timelistBtn));
		ListView list = (ListView) timers.findViewById(R.id.timerlist);
		shadowOf(list).populateItems();
		assertEquals("08:00", text(list.getChildAt(0), R.id.open_realtime));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> timers.findViewById(R.id.timer_none).getVisibility() == View.VISIBLE);
		assertTrue(k1.timers.isEmpty());
	}

	@Test
	public void aOneMinuteDelaySwitchesThe1KPlugOnWhenItRunsOut() throws Exception {
		Plug k1 = world.plugs.find("00:15:61:00:00:01");
		AddDelayTaskActivity add = phone.open(AddDelayTaskActivity.class, openFromDetail(k1, R.id.delayBtn));
		add.commonheaderrightbtn.performClick();
		assertEquals("延时时间不能为0", ShadowToast.getTextOfLatestToast());

		View more = add.findViewById(R.id.min_rightarrow);
		more.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		await(() -> !"00".equals(text(add.getWindow().getDecorView(), R.id.minnum)));
		more.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// A step posted before the lift may still be pending. Sleeping and idling the main looper
		// lets it run, so the value read next is final; the count is read, not assumed to be 1.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		int minutes = Integer.parseInt(text(add.getWindow().getDecorView(), R.id.minnum));
		add.commonheaderrightbtn.performClick();
		await(add::isFinishing);
		// The delay lands on the plug as a timer string: field 1 is 1023, field 3 is its end time
		// in the timer date format and field 5 is the minutes.
		String[] delay = k1.timers.get(0).split("#");
		assertEquals("1023", delay[1]);
		assertEquals("" + minutes, delay[5]);

		long end = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").parse(delay[3]).getTime();
		world.alarms.advance(end - Alarms.now() - 2000);
		assertEquals("close", k1.state);
		world.alarms.advance(3000);
		assertEquals("open", k1.state);
		assertTrue(k1.timers.isEmpty());
	}
}
