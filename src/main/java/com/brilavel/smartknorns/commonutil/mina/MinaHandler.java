package com.brilavel.smartknorns.commonutil.mina;

import android.os.Handler;
import android.os.Looper;

import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;

import org.apache.mina.core.session.IoSession;

/**
 * mina用的handler: ties the MINA threads to the main thread. The reply to each request sent with
 * it, or its time-out, is posted to a Handler on the main looper and handed to the listeners there;
 * an exception a listener throws is logged and dropped. A handler may serve several requests at
 * once: each request has its own session. The no-argument handler listens to nothing.
 *
 * Replies (Q2/Q3 of the protocol map): the cloud server answers in plain %-text, except the
 * requests sent Base64Util-encoded, whose answer is Base64 too. decode true (the default) runs a
 * reply through EncryptUtil.decode, which leaves plain %-text as it is; false hands over the raw
 * line, for the callers that Base64Util-decode the reply themselves.
 */
public class MinaHandler {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final MinaListener listener;
	private final MinaResponseTimeOutListener timeOutListener;
	private final boolean decode;

	public MinaHandler() {
		this(null, null);
	}

	public MinaHandler(MinaListener listener, MinaResponseTimeOutListener timeOutListener) {
		this(listener, timeOutListener, true);
	}

	public MinaHandler(MinaListener listener, MinaResponseTimeOutListener timeOutListener, boolean decode) {
		this.listener = listener;
		this.timeOutListener = timeOutListener;
		this.decode = decode;
	}

	void receive(final String reply) {
		if (listener == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.receiveMsg(decode ? EncryptUtil.decode(reply) : reply);
				} catch (Exception e) {
					LogUtil.logMsg(null, "mina receiveMsg failed: " + e);
				}
			}
		});
	}

	void timeOut(final IoSession session) {
		if (timeOutListener == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					timeOutListener.doWhenTimeOut(session);
				} catch (Exception e) {
					LogUtil.logMsg(null, "mina doWhenTimeOut failed: " + e);
				}
			}
		});
	}
}
