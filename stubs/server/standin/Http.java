package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud's HTTP servers (the IR-code library on 9090 and whatever other parts add):
 * every *.example HTTP host resolves to this machine (stubs/hosts), so one JDK HttpServer per port
 * answers for all of them, by path, from the handlers other parts register with on() before the
 * world starts. A handler gets the decoded query parameters and the request body and returns the
 * response text (200, UTF-8) or bytes; an unknown path gets 404.
 */
public class Http implements World.Part {

	public interface Handler {
		/** The response: text (sent as UTF-8) or bytes. */
		Object answer(Map<String, String> query, String body) throws Exception;
	}

	private final Map<Integer, Map<String, Handler>> ports = new TreeMap<Integer, Map<String, Handler>>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	public void on(int port, String path, Handler handler) {
		ports.computeIfAbsent(port, k -> new ConcurrentHashMap<String, Handler>()).put(path, handler);
	}

	@Override
	public void start() throws Exception {
		for (Map.Entry<Integer, Map<String, Handler>> port : ports.entrySet()) {
			Map<String, Handler> paths = port.getValue();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port.getKey()), 0);
			server.createContext("/", exchange -> serve(paths, exchange));
			server.start();
			servers.add(server);
			World.log("http on " + port.getKey() + ": " + paths.keySet());
		}
	}

	@Override
	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	private void serve(Map<String, Handler> paths, HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			Handler handler = paths.get(path);
			byte[] reply = new byte[0];
			boolean html = false;
			if (handler != null) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Object answer = handler.answer(query(exchange.getRequestURI().getRawQuery()), body);
				reply = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
				html = answer.toString().startsWith("<html>");
			}
			World.log("http " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
					+ (handler == null ? "404" : reply.length + " bytes"));
			exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "text/plain") + "; charset=UTF-8");
			exchange.sendResponseHeaders(handler == null ? 404 : 200, reply.length == 0 ? -1 : reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		} catch (Exception e) {
			World.log("http: " + e);
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				query.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}
}
