package com.brilavel.smartknorns.commonutil.mina;

import org.apache.mina.core.session.IoSession;

/**
 * Told, on the main thread, that a MinaUtil.sendMsg got no reply: the server did not answer in
 * MinaUtil.READ_TIMEOUT seconds, closed without answering, or could not be reached (session null).
 */
public interface MinaResponseTimeOutListener {
	void doWhenTimeOut(IoSession session);
}
