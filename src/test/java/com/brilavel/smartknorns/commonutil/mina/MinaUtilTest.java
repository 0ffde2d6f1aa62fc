/*
 * Binds a local MINA acceptor on MinaUtil's plain or SSL port and sends through MinaUtil or
 * MinaSSLUtil. Each test checks that an answer, timeout or failed exchange reaches its callback on
 * the main looper. stop disposes the acceptor after each test so the next one can bind the same
 * port. got is synchronized because IO threads and the main thread both add to it.
 */
package com.brilavel.smartknorns.commonutil.mina;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brilavel.smartknorns.commonutil.EncryptUtil;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class MinaUtilTest {

	private final List<String> got = Collections.synchronizedList(new ArrayList<String>());
	private NioSocketAcceptor acceptor;

	/** Answers a plain line "cmd:payload" with the decoded payload, an SSL line with itself; plus "%ack". */
	private void listen(int port, final SSLContext ssl) throws Exception {
		acceptor = new NioSocketAcceptor();
		if (ssl != null) {
			acceptor.getFilterChain().addLast("ssl", new SslFilter(ssl));
		}
		// Lines are UTF-8, written with \n and read with any line end. The decoder limit is raised
		// to MinaUtil.MAX_LINE because MINA's default of 1024 bytes is too small for the long
		// request below: 600 repetitions of a two-character word come to over 3600 UTF-8 bytes
		// before encoding.
		TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8, LineDelimiter.UNIX, LineDelimiter.AUTO);
		codec.setDecoderMaxLineLength(MinaUtil.MAX_LINE);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.setReuseAddress(true);
		acceptor.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				String line = message.toString();
				// A plain line is cmd:payload, and the part after the first colon is decoded with
				// EncryptUtil, so queryMc:<encoded> comes back as the payload plus %ack. Over SSL
				// the line is echoed as it is.
				session.write((ssl != null ? line : EncryptUtil.decode(line.substring(line.indexOf(':') + 1))) + "%ack");
			}
		});
		acceptor.bind(new InetSocketAddress("127.0.0.1", port));
	}

	@After
	public void stop() {
		if (acceptor != null) {
			acceptor.dispose(true);
		}
	}

	private String onMain(Object message) {
		// Tags each callback with the thread it ran on, so the asserts also prove delivery on the
		// main looper.
		return (Looper.myLooper() == Looper.getMainLooper() ? "main:" : "other:") + message;
	}

	@Test
	public void replyReachesReceiveMsgOnMainLooper() throws Exception {
		listen(MinaUtil.PORT, null);
		StringBuilder payload = new StringBuilder("wan_phone%");
		for (int i = 0; i < 600; i++) {
			payload.append("插座");
		}
		MinaUtil.sendMsg(new MinaHandler(m -> got.add(onMain(m)), s -> got.add("timeout")),
				"queryMc:" + EncryptUtil.minaEncode(payload.toString()));
		await(() -> !got.isEmpty());
		assertEquals(Collections.singletonList("main:" + payload + "%ack"), got);
	}

	@Test
	public void unreachableServerTimesOutOnlyRequestsThatWaitForAReply() throws Exception {
		// No acceptor is bound here, so both sends fail to connect, and only the sendMsg handler
		// may report a timeout. The sleep and idle give any timeout from the no-response send time
		// to arrive before the list is compared.
		MinaUtil.sendMsgWithNoResponse(new MinaHandler(m -> got.add("reply"), s -> got.add("noResponse timeout")), "saveFriends:x");
		MinaUtil.sendMsg(new MinaHandler(m -> got.add("reply"), s -> got.add(onMain("timeout"))), "subBind:x");
		await(() -> !got.isEmpty());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("main:timeout"), got);
	}

	/** A TLS server context with the key pair in a PKCS12 file whose password is "standin". */
	private static SSLContext serverSsl(String p12) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are given; the null trust managers and random source take the JSSE
		// defaults.
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	@Test
	public void sslReplyReachesDoReceive() throws Exception {
		listen(MinaUtil.SSL_PORT, serverSsl("stubs/server/cloud.p12"));
		new MinaSSLUtil(null).sendSSLMsg("{\"method\":\"getMessage\"}", m -> got.add(onMain(m)));
		await(() -> !got.isEmpty());
		assertEquals(Collections.singletonList("main:{\"method\":\"getMessage\"}%ack"), got);
	}

	@Test
	public void anSslServerWithACertificateTheAppDoesNotTrustGetsNoRequest() throws Exception {
		File other = new File("target/other-server.p12");
		// keytool refuses an alias the keystore already holds, so the file from an earlier run is
		// deleted first. Exit code 0 shows the fresh self-signed RSA pair was written.
		other.delete();
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "other",
				"-keyalg", "RSA", "-dname", "CN=other", "-storetype", "PKCS12", "-keystore", other.getPath(),
				"-storepass", "standin").inheritIO().start().waitFor());
		listen(MinaUtil.SSL_PORT, serverSsl(other.getPath()));
		new MinaSSLUtil(null).sendSSLMsg("{\"method\":\"getMessage\"}", m -> got.add(onMain(m)));
		await(() -> !got.isEmpty());
		// The failed exchange still reaches the callback, as an empty message on the main looper.
		assertEquals(Collections.singletonList("main:"), got);
	}
}
