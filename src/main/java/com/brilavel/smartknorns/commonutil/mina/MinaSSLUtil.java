package com.brilavel.smartknorns.commonutil.mina;

import android.content.Context;

import org.apache.mina.core.session.IoSession;

import javax.net.ssl.SSLContext;

/**
 * Sends one JSON request over TLS to the cloud server's SSL_PORT, framed as MinaUtil frames its
 * lines, and hands the JSON reply line to doReceive on the main thread (callers update views and
 * send the next request from there). doReceive("") when the server cannot be reached, does not
 * answer within MinaUtil.READ_TIMEOUT seconds or closes without answering.
 */
public class MinaSSLUtil {

	/** The context is not needed: nothing is loaded from the app to trust the server. */
	public MinaSSLUtil(Context context) {
	}

	public void sendSSLMsg(String json, final MinaSSLReceiveListener listener) {
		MinaUtil.send(true, new MinaHandler(new MinaListener() {
			@Override
			public void receiveMsg(Object message) {
				listener.doReceive(message.toString());
			}
		}, new MinaResponseTimeOutListener() {
			@Override
			public void doWhenTimeOut(IoSession session) {
				listener.doReceive("");
			}
		}, false), json, true);
	}

	/**
	 * Trusts the certificates the platform trusts. Stand-in world: the runs point the trust store
	 * (javax.net.ssl.trustStore) at the cloud server's self-signed stubs/server/cloud.p12.
	 */
	static SSLContext sslContext() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		return context;
	}
}
