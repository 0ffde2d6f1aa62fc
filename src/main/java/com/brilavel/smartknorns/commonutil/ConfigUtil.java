/*
 * Reads this app's version code and name from PackageManager, returning -1 or "" after logging if
 * the lookup fails.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 软件版本信息
 */
public class ConfigUtil {

	/**
	 * Looks up the app's own package with flags 0. Failures are left to the callers to catch.
	 */
	private static PackageInfo getPackageInfo(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	/**
	 * 版本号(versionCode)，取不到时返回-1
	 */
	public static int getVerCode(Context context) {
		// Returns -1 instead of throwing, so callers must treat -1 as unknown before comparing
		// versions.
		try {
			return getPackageInfo(context).versionCode;
		} catch (Exception e) {
			LogUtil.logMsg(context, "getVerCode: " + e);
			return -1;
		}
	}

	/**
	 * 版本名(versionName)，取不到时返回""
	 */
	public static String getVerName(Context context) {
		try {
			return getPackageInfo(context).versionName;
		} catch (Exception e) {
			LogUtil.logMsg(context, "getVerName: " + e);
			return "";
		}
	}
}
