package com.iflytek.cloud;

import android.os.Bundle;

/** Stand-in for the iFlytek SDK's recogniser callbacks, as the app implements them. */
public interface RecognizerListener {

	void onVolumeChanged(int volume);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(RecognizerResult results, boolean isLast);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	void onError(SpeechError error);
}
