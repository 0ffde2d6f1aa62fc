package standin;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the app's update server, http://update.example (port 80, served by Http):
 * - /ver.json: the released app's version, {"verCode", "verName"} as Gson reads it into the app's
 *   UpdateAppModel (from verCode and verName below);
 * - /norvoro.apk: the released package. It is the app's own package as the build makes it
 *   (target/resources.ap_: its manifest, so its package name, and its resources), unsigned; the
 *   app's UpdateAppService installs it only if it is signed like the app.
 */
public class Updates {

	public volatile int verCode = 4;
	public volatile String verName = "1.0.3";

	void register(Http http) {
		http.on(80, "/ver.json", (query, body) -> "{\"verCode\":\"" + verCode + "\",\"verName\":\"" + verName + "\"}");
		http.on(80, "/norvoro.apk", (query, body) -> Files.readAllBytes(Paths.get(System.getProperty("standin.apk", "target/resources.ap_"))));
	}
}
