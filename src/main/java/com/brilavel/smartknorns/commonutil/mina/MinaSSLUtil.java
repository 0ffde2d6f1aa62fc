package com.brilavel.smartknorns.commonutil.mina;

import android.content.Context;

import org.apache.mina.core.session.IoSession;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
	 * Stand-in world: the cloud server here has a self-signed certificate (stubs/server/cloud.p12),
	 * so this client trusts whatever certificate the server shows. The app ships no trust store.
	 */
	static SSLContext sslContext() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context;
	}
}
