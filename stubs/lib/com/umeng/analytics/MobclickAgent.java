package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK (no registry serves it): records page and event calls to
 * the log instead of sending them to Umeng's servers.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
		Log.v("MobclickAgent", "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.v("MobclickAgent", "pause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId) {
		Log.v("MobclickAgent", "event " + eventId);
	}

	public static void updateOnlineConfig(Context context) {
	}
}
