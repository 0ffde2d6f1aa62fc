/*
 * Sends a global broadcast whose extras are the map's entries, each converted to a String.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * 发应用内广播：map里每一项作为字符串extra，action由调用者给
 */
public class BroadcastUtil {

	public static void postMsgToService(Context context, Map<String, Object> map, String action) {
		Intent intent = new Intent(action);
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// String.valueOf turns a null value into "null", and receivers must read every value
			// with getStringExtra.
			intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
		}
		context.sendBroadcast(intent);
	}
}
