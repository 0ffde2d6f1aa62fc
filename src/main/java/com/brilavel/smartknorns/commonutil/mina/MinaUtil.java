/*
 * Opens one MINA session per request on a background thread, using a connector for each port kind
 * that is built on first use and then shared by all requests. The message and the reply handler
 * ride on the session as attributes. The connector's IoHandler writes the message when the session
 * opens, passes the first line back to the handler and closes. Any close that still finds the
 * handler is treated as a time-out. Callers get both results through MinaHandler, which posts them
 * to the main thread.
 */
package com.brilavel.smartknorns.commonutil.mina;

import com.brilavel.smartknorns.commonutil.LogUtil;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

/**
 * Client of the cloud server's MINA ports. Each request opens its own session: one UTF-8 line
 * "command:payload" ending in "\n" goes out, one line comes back ("\n" or "\r\n"; lines up to
 * MAX_LINE characters, the user info carries a picture) and the session closes. No reply within
 * READ_TIMEOUT seconds, a close without a reply, or a failed connect tells the time-out listener.
 * sendMsgWithNoResponse writes and closes, and reports nothing. Sends return at once: name look-up
 * and connect run off the caller's thread.
 */
public class MinaUtil {

	public static final String HOST = "cloud.example";
	public static final int PORT = 9123;
	public static final int SSL_PORT = 9124;
	/**
	 * Milliseconds for the TCP connect, while READ_TIMEOUT below is in seconds, the unit MINA idle
	 * times use.
	 */
	public static final int CONNECT_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 10;
	/**
	 * 8 * 1024 * 1024 = 8,388,608, the longest line the codec encodes or decodes; a longer line
	 * raises a codec error, which exceptionCaught turns into a close.
	 */
	public static final int MAX_LINE = 8 * 1024 * 1024;

	/**
	 * MSG holds the line to write and HANDLER the MinaHandler waiting for a reply; HANDLER is
	 * absent when no reply is wanted.
	 */
	private static final AttributeKey MSG = new AttributeKey(MinaUtil.class, "msg");
	private static final AttributeKey HANDLER = new AttributeKey(MinaUtil.class, "handler");
	/**
	 * Built on first use by connector() and reused for every later request of that kind; both
	 * fields are read and written only under the class lock.
	 */
	private static NioSocketConnector plain;
	private static NioSocketConnector secure;

	public static void sendMsg(MinaHandler handler, String msg) {
		send(false, handler, msg, true);
	}

	public static void sendMsgWithNoResponse(MinaHandler handler, String msg) {
		send(false, handler, msg, false);
	}

	/**
	 * Package-private so MinaSSLUtil can send over TLS. With response false HANDLER is never set,
	 * so the session closes after the write and neither listener fires, not even on a failed
	 * connect.
	 */
	static void send(final boolean ssl, final MinaHandler handler, final String msg, final boolean response) {
		// A new thread per call, because constructing the InetSocketAddress resolves the host name
		// and connect setup can block.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ConnectFuture future = connector(ssl).connect(new InetSocketAddress(HOST, ssl ? SSL_PORT : PORT),
							new IoSessionInitializer<ConnectFuture>() {
								@Override
								public void initializeSession(IoSession session, ConnectFuture future) {
									// Set in the initializer so both attributes exist before
									// sessionOpened writes the message.
									session.setAttribute(MSG, msg);
									if (response) {
										session.setAttribute(HANDLER, handler);
									}
								}
							});
					// Only a failed connect is handled here; a connected session carries on in the
					// IoHandler.
					future.addListener(new IoFutureListener<ConnectFuture>() {
						@Override
						public void operationComplete(ConnectFuture future) {
							if (!future.isConnected()) {
								failed(future.getException());
							}
						}
					});
				} catch (Exception e) {
					// Covers failures before a future exists, such as building the TLS context or
					// the connector.
					failed(e);
				}
			}

			private void failed(Throwable e) {
				LogUtil.logMsg(null, "mina connect to " + HOST + " failed: " + e);
				if (response) {
					// A null session tells the listener that no session was ever opened.
					handler.timeOut(null);
				}
			}
		}, "mina-connect").start();
	}

	/**
	 * Synchronized so that two first sends at the same time cannot build two connectors of the
	 * same kind.
	 */
	private static synchronized NioSocketConnector connector(boolean ssl) throws Exception {
		NioSocketConnector connector = ssl ? secure : plain;
		if (connector == null) {
			connector = new NioSocketConnector();
			connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
			// A session that reads nothing for READ_TIMEOUT (10) seconds goes idle; sessionIdle
			// then closes it and sessionClosed reports the time-out.
			connector.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, READ_TIMEOUT);
			if (ssl) {
				// TLS comes first in the chain so the line codec works on decrypted bytes.
				SslFilter filter = new SslFilter(MinaSSLUtil.sslContext());
				filter.setUseClientMode(true);
				connector.getFilterChain().addLast("ssl", filter);
			}
			// The encoder ends lines with \n; the decoder accepts either \n or \r\n.
			TextLineCodecFactory codec = new TextLineCodecFactory(Charset.forName("UTF-8"),
					LineDelimiter.UNIX, LineDelimiter.AUTO);
			codec.setDecoderMaxLineLength(MAX_LINE);
			codec.setEncoderMaxLineLength(MAX_LINE);
			connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
			connector.setHandler(new IoHandlerAdapter() {
				@Override
				public void sessionOpened(IoSession session) {
					session.write(session.getAttribute(MSG));
					// No handler means no reply is wanted, so the session closes once the write is
					// flushed.
					if (!session.containsAttribute(HANDLER)) {
						session.closeOnFlush();
					}
				}

				@Override
				public void messageReceived(IoSession session, Object message) {
					// The handler is removed before the close so that sessionClosed does not also
					// report a time-out; a second line arriving before the close finds no handler.
					MinaHandler handler = (MinaHandler) session.removeAttribute(HANDLER);
					if (handler != null) {
						handler.receive(message.toString());
					}
					session.closeNow();
				}

				@Override
				public void sessionIdle(IoSession session, IdleStatus status) {
					session.closeNow();
				}

				@Override
				public void exceptionCaught(IoSession session, Throwable cause) {
					LogUtil.logMsg(null, "mina session " + session.getId() + ": " + cause);
					// The close leads to sessionClosed, so a failed session whose handler is still
					// set reports a time-out.
					session.closeNow();
				}

				@Override
				public void sessionClosed(IoSession session) {
					// The handler is still set here only when no reply arrived: after an idle
					// close, an error or a close by the server.
					MinaHandler handler = (MinaHandler) session.removeAttribute(HANDLER);
					if (handler != null) {
						handler.timeOut(session);
					}
				}
			});
			if (ssl) {
				secure = connector;
			} else {
				plain = connector;
			}
		}
		return connector;
	}
}
