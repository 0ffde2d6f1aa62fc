package standin;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in of the cloud server's two MINA ports, as the app's commonutil.mina client speaks to them:
 * one UTF-8 line each way per session. Plain (9123): "command:payload", the payload Base64 of the
 * request text; the reply is one line, or none. SSL (9124): a JSON object {"method", "params"|"data"}
 * and a JSON reply. The answers come from the parts of the world that register a command or method.
 */
public class Cloud implements World.Part {

	public static final int PORT = 9123;
	public static final int SSL_PORT = 9124;

	/** Answers the decoded text of a plain request; null sends no reply. */
	public interface Command {
		String answer(String request) throws Exception;
	}

	/** Answers an SSL request; the result (a JSONObject or JSONArray) is sent as one line. */
	public interface Method {
		Object answer(JSONObject request) throws Exception;
	}

	public final Map<String, Command> commands = new ConcurrentHashMap<String, Command>();
	public final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();
	private NioSocketAcceptor plain;
	private NioSocketAcceptor secure;

	@Override
	public void start() throws Exception {
		plain = listen(PORT, null);
		secure = listen(SSL_PORT, sslContext());
		World.log("cloud listening on " + PORT + " (plain) and " + SSL_PORT + " (SSL)");
	}

	@Override
	public void stop() {
		plain.dispose(true);
		secure.dispose(true);
	}

	/** EncryptUtil's encoding, which plain requests and some replies and XMPP bodies use: Base64 of the UTF-8. */
	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The text of EncryptUtil's encoding; IllegalArgumentException when it is no Base64. */
	public static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
	}

	/** The "res" object most SSL replies carry, echoing the method as the callers expect. */
	public static JSONObject res(String method, Object code) throws Exception {
		return new JSONObject().put("res", new JSONObject().put("method", method).put("code", code));
	}

	private String answer(boolean ssl, String line) throws Exception {
		if (ssl) {
			JSONObject request = new JSONObject(line);
			Method method = methods.get(request.optString("method"));
			World.log("ssl " + request.optString("method") + (method == null ? " (unknown)" : ""));
			return method == null ? null : String.valueOf(method.answer(request));
		}
		int colon = line.indexOf(':');
		String name = colon < 0 ? line : line.substring(0, colon);
		String request = colon < 0 ? "" : decode(line.substring(colon + 1));
		Command command = commands.get(name);
		World.log(name + ": " + request + (command == null ? " (unknown)" : ""));
		return command == null ? null : command.answer(request);
	}

	private NioSocketAcceptor listen(int port, SSLContext ssl) throws Exception {
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		if (ssl != null) {
			acceptor.getFilterChain().addLast("ssl", new SslFilter(ssl));
		}
		TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8, LineDelimiter.UNIX, LineDelimiter.AUTO);
		codec.setDecoderMaxLineLength(8 * 1024 * 1024);
		codec.setEncoderMaxLineLength(8 * 1024 * 1024);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.setReuseAddress(true);
		final boolean isSsl = ssl != null;
		acceptor.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) throws Exception {
				String reply = answer(isSsl, message.toString());
				if (reply != null) {
					session.write(reply);
				}
			}

			@Override
			public void exceptionCaught(IoSession session, Throwable cause) {
				World.log("cloud error: " + cause);
				session.closeNow();
			}
		});
		acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		return acceptor;
	}

	/** The key pair in stubs/server/cloud.p12 (self-signed, password "standin"). */
	private static SSLContext sslContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.dir", "stubs/server") + "/cloud.p12")) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}
}
