/*
 * Reads and writes single values in a named private SharedPreferences file, which is fetched again
 * on every call. Missing keys read as "" for strings, 0 for ints and true for booleans.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置工具：按文件名和键读写SharedPreferences，读不到的字符串返回""
 */
public class LocalInfoUtil {

	private static SharedPreferences getSP(Context context, String fileName) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public static String getValueFromSP(Context context, String fileName, String key) {
		return getSP(context, fileName).getString(key, "");
	}

	public static int getIntValueFromSP(Context context, String fileName, String key) {
		return getSP(context, fileName).getInt(key, 0);
	}

	public static boolean getBooleanValueFromSP(Context context, String fileName, String key) {
		// Because missing booleans default to true, a flag that was never written counts as on.
		return getSP(context, fileName).getBoolean(key, true);
	}

	public static void saveValue(Context context, String fileName, String key, String value) {
		// commit writes synchronously, so the value is stored on disk when this returns.
		getSP(context, fileName).edit().putString(key, value).commit();
	}

	public static void saveValue(Context context, String fileName, String key, int value) {
		getSP(context, fileName).edit().putInt(key, value).commit();
	}

	public static void saveValue(Context context, String fileName, String key, boolean value) {
		getSP(context, fileName).edit().putBoolean(key, value).commit();
	}

	public static void clearValues(Context context, String fileName) {
		// Removes every key in that file.
		getSP(context, fileName).edit().clear().commit();
	}
}
