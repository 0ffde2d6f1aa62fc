package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app's update server, http://update.example (HTTP, port 80):
 * - /ver.json: the released app's version, {"verCode", "verName"} as Gson reads it into the app's
 *   UpdateAppModel (from verCode and verName below);
 * - /norvoro.apk: the released package. It is the app's own package as the build makes it
 *   (target/resources.ap_: its manifest, so its package name, and its resources), unsigned; the
 *   app's UpdateAppService installs it only if it is signed like the app.
 */
public class Updates implements World.Part {

	public static final int PORT = 80;
	public volatile int verCode = 4;
	public volatile String verName = "1.0.3";
	private HttpServer server;

	private byte[] verJson() {
		return ("{\"verCode\":\"" + verCode + "\",\"verName\":\"" + verName + "\"}").getBytes(StandardCharsets.UTF_8);
	}

	private byte[] apk() throws Exception {
		Path apk = Paths.get(System.getProperty("standin.apk", "target/resources.ap_"));
		return Files.exists(apk) ? Files.readAllBytes(apk) : null;
	}

	@Override
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::serve);
		server.start();
		World.log("update server on " + PORT + " (HTTP)");
	}

	@Override
	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/ver.json") ? verJson() : path.equals("/norvoro.apk") ? apk() : null;
			World.log("http " + path + (body == null ? " (none)" : ""));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			World.log("http: " + e);
		} finally {
			exchange.close();
		}
	}
}
