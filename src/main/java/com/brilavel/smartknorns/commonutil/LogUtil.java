/*
 * Logs at debug level, tagged with the simple class name of the given context, or "smartplug" when
 * the context is null; a null message prints as "null".
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.util.Log;

/**
 * 日志工具：以调用者的类名为标签输出调试日志
 */
public class LogUtil {

	public static void logMsg(Context context, String msg) {
		String tag = context == null ? "smartplug" : context.getClass().getSimpleName();
		Log.d(tag, "" + msg);
	}
}
