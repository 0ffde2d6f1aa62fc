/*
 * Formats the current time with a caller-given pattern and returns the epoch time in milliseconds.
 */
package com.brilavel.smartknorns.commonutil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * 按给定格式返回当前时间，如"yyyy-MM-dd-HH:mm:ss"
	 */
	public static String getNowDate(String format) {
		// A new SimpleDateFormat is made on each call because instances are not thread-safe. The
		// default locale and time zone are used.
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * 当前时间的毫秒数
	 */
	public static long getTimestamp() {
		return System.currentTimeMillis();
	}
}
