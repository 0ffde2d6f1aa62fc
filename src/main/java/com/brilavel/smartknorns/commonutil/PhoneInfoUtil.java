/*
 * Reformats NetUtil's Wi-Fi MAC into the lower-case, dash-separated form used in commands. An
 * unavailable MAC stays "".
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;

import java.util.Locale;

/**
 * 手机信息工具
 */
public class PhoneInfoUtil {

	/**
	 * 手机mac，命令中使用的形式："aa-bb-cc-dd-ee-ff"
	 */
	public static String getPhoneMac(Context context) {
		return NetUtil.getMacAddress(context).replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
	}
}
