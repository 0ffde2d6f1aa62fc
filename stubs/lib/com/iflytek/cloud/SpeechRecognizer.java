package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the iFlytek SDK's cloud dictation recogniser (com.iflytek.cloud.SpeechRecognizer).
 * There is no microphone or iFlytek cloud here: what the user "says" is given by the run, as the
 * system property iflytek.heard (e.g. -Diflytek.heard=回家), read when listening starts. The
 * listener then gets, on the main thread as from the SDK, begin and end of speech and one last
 * result in the SDK's JSON result format ({"sn","ls","ws":[{"cw":[{"w":word,"sc"}]}…]}, a word per
 * character); with no text it gets error 10118 (no speech heard), as the SDK gives after silence.
 */
public class SpeechRecognizer {

	public static final String HEARD = "iflytek.heard";

	private final Handler handler = new Handler(Looper.getMainLooper());

	private SpeechRecognizer() {
	}

	/** initListener: the SDK's InitListener, which the app passes as null. */
	public static SpeechRecognizer createRecognizer(Context context, Object initListener) {
		return new SpeechRecognizer();
	}

	/** Engine, language, timeouts and audio path: no effect on the given text. */
	public boolean setParameter(String key, String value) {
		return true;
	}

	public int startListening(final RecognizerListener listener) {
		final String heard = System.getProperty(HEARD, "");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBeginOfSpeech();
				listener.onEndOfSpeech();
				if (heard.isEmpty()) {
					listener.onError(new SpeechError(10118, "您好像没有说话哦"));
				} else {
					listener.onResult(new RecognizerResult(result(heard)), true);
				}
			}
		});
		return 0;
	}

	/** Drops a result not yet delivered. */
	public void cancel() {
		handler.removeCallbacksAndMessages(null);
	}

	public boolean destroy() {
		cancel();
		return true;
	}

	private static String result(String heard) {
		try {
			JSONArray ws = new JSONArray();
			for (int i = 0; i < heard.length(); i++) {
				JSONObject cw = new JSONObject().put("sc", 0).put("w", heard.substring(i, i + 1));
				ws.put(new JSONObject().put("bg", 0).put("cw", new JSONArray().put(cw)));
			}
			return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0).put("ws", ws).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
