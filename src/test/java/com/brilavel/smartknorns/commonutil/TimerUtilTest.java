/*
 * Plain JUnit checks of TimerUtil's date helpers, which produce and read yyyy-MM-dd-HH:mm:ss
 * strings in the same form as the plugs' timers.
 */
package com.brilavel.smartknorns.commonutil;

import static org.junit.Assert.assertEquals;

import com.brilavel.smartknorns.database.model.TimerModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class TimerUtilTest {
	private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

	@Test
	public void timesBeforeNowOrBeforeTheOnTimeRollToTheNextDay() {
		Calendar cal = Calendar.getInstance();
		// From 22:00:05 on the last day of a year, 08:30 falls on the next day and in the next
		// year. The seconds 05 carry over into the result.
		cal.set(2024, Calendar.DECEMBER, 31, 22, 0, 5);
		assertEquals("2025-01-01-08:30:05", TimerUtil.getAddTime(1, "08:30", cal));

		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() + 86400000L);
		// "00:00" is never after the current time, so a one-time point goes to tomorrow
		assertEquals(tomorrow + "-00:00:00", TimerUtil.getDate(0, "00:00", false));
		// a window 23:00-00:30 closes the day after it opens
		String on = TimerUtil.getDateForLinkage(0, "23:00", false);
		assertEquals(tomorrow + "-00:30:00", TimerUtil.getDateForLinkageAfter(0, "00:30", false, on));
	}

	@Test
	public void minTimeIsTheNextEnabledSwitchingAcrossTimers() {
		// Of these entries only timer 3 (daily, next due at now+30 min) and timer 4 (now+1 h) are
		// taken, and the earlier one wins. Entry 1 is past. The entry with n after its id and the
		// 1023 entry are passed over although due in 10 min. The null entry must not stop the
		// search.
		long now = System.currentTimeMillis();
		String soon = fmt.format(now + 600000L);
		String next = fmt.format(now + 1800000L);
		String[] timers = {
				"alarm#1#y#" + fmt.format(now - 86400000L) + "#y#" + fmt.format(now - 3600000L) + "#y#nnnnnnn#",
				"alarm#2#n#" + soon + "#y#" + soon + "#y#nnnnnnn#",
				"alarm#1023#y#" + soon + "#y#" + soon + "#y#nnnnnnn#",
				// daily, first set yesterday: its next run is today (or tomorrow) at the same time
				"alarm#3#y#" + fmt.format(now + 1800000L - 86400000L) + "#y#" + fmt.format(now + 7200000L) + "#n#yyyyyyy#",
				"alarm#4#y#" + fmt.format(now + 3600000L) + "#y#" + fmt.format(now + 7200000L) + "#y#nnnnnnn#",
				null};
		TimerModel tm = TimerUtil.getMinTime(timers);
		assertEquals(next + "-y", tm.getDataTime());
		assertEquals(next.substring(11, 16), tm.getTime());
		assertEquals("开启", tm.getState());
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now + 1800000L);
		assertEquals(new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"}[c.get(Calendar.DAY_OF_WEEK) - 1], tm.getWeek());
	}
}
