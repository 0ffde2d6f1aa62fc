package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the iFlytek speech SDK's entry point (com.iflytek.cloud.SpeechUtility): the app
 * registers its appid with it before creating a recogniser. Nothing to set up here.
 */
public class SpeechUtility {

	private SpeechUtility() {
	}

	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
