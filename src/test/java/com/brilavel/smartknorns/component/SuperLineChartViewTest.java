/*
 * parse splits the records between the third and the last % on #, and gives each record as its
 * hour plus the &-field at the given index; index 2 yields 55 and 60.
 */
package com.brilavel.smartknorns.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class SuperLineChartViewTest {

	@Test
	public void parsesHourAndTheChartsReadingOfEachRecordInOrder() {
		String reply = "wan_server%AA-BB%pwd%2016-05-12-08&26&55&3#2016-05-12-07&-2.5&60&1%tp_ack";
		assertEquals("[[8, 26], [7, -2.5]]", Arrays.deepToString(SuperLineChartView.parse(reply, 1)));
		assertEquals("[[8, 55], [7, 60]]", Arrays.deepToString(SuperLineChartView.parse(reply, 2)));
	}
}
