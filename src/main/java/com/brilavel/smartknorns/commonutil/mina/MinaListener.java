package com.brilavel.smartknorns.commonutil.mina;

/**
 * Receives the reply to a MinaUtil.sendMsg, on the main thread. The message is never null.
 */
public interface MinaListener {
	void receiveMsg(Object message);
}
