package com.brilavel.smartknorns.commonutil.mina;

/**
 * Receives the JSON reply to a MinaSSLUtil.sendSSLMsg on the main thread; "" when there was none.
 */
public interface MinaSSLReceiveListener {
	void doReceive(String message);
}
