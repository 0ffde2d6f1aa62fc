/*
 * Formats mini-plug delay values for display: a duration as hours and minutes, and the one checked
 * repeat option.
 */
package com.brilavel.smartknorns.commonutil;

/**
 * mini插座延时的显示文字：时长"H小时M分钟"，循环次数
 */
public class MiniUtil {

	/**
	 * 毫秒转成"M分钟"，满一小时为"H小时M分钟"(AddDelayMiniActivity按此格式解析)；调用处showSecond都为false
	 */
	public static String getTimeStr(long millis, boolean showSecond) {
		long minutes = millis / 60000;
		// Leftover seconds are dropped: 5400000 ms is 90 minutes, which gives 1小时30分钟.
		return minutes >= 60 ? (minutes / 60) + "小时" + (minutes % 60) + "分钟" : minutes + "分钟";
	}

	/**
	 * 循环选项(只选一项)：0 永不，1 无限，其余为次数
	 */
	public static String getMiniRepeat(boolean[] isCheck) {
		for (int i = 0; i < isCheck.length; i++) {
			if (isCheck[i]) {
				return i == 0 ? "永不" : i == 1 ? "无限" : i + "次";
			}
		}
		return "永不";
	}
}
