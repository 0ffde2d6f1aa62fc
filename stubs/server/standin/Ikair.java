package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the iKair air monitors' open API (http://api.ikair.example:8181/v1/, as the app's
 * IkairUtil calls it): each iKair user, known by the access token the iKair sign-in gave, has
 * monitors, each with a title, an online flag and readings by sensor number (1 temperature,
 * 2 light, 3 humidity, 4 noise, 5 PM2.5, 7 formaldehyde, 8 living and 9 decoration pollution).
 * Answers: the user's monitors, one monitor's instant state ("s" 在线/离线), one sensor's value;
 * an unknown token, monitor or sensor is refused. Tests add users with authorize().
 */
public class Ikair {

	public static final int PORT = 8181;

	public static class Monitor {
		public final int id;
		public final String title;
		public volatile boolean online = true;
		public final Map<String, Object> readings = new ConcurrentHashMap<String, Object>();

		Monitor(int id, String title) {
			this.id = id;
			this.title = title;
			Object[] values = {24, 320, 45, 38, 35, null, 0.03, 12, 8};
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					readings.put("" + (i + 1), values[i]);
				}
			}
		}
	}

	public final Map<String, List<Monitor>> users = new ConcurrentHashMap<String, List<Monitor>>();
	private int ids = 1000;

	/** Signs a user in with one monitor per title given; returns the user's access token. */
	public synchronized String authorize(String... titles) {
		String token = UUID.randomUUID().toString().replace("-", "");
		List<Monitor> monitors = new CopyOnWriteArrayList<Monitor>();
		for (String title : titles) {
			monitors.add(new Monitor(++ids, title));
		}
		users.put(token, monitors);
		World.log("ikair user " + token + " with " + monitors.size() + " monitor(s)");
		return token;
	}

	void register(Http http) {
		http.on(PORT, "/v1/devices", this::devices);
		http.on(PORT, "/v1/instant", this::instant);
		http.on(PORT, "/v1/sensor", this::sensor);
	}

	/** GET /v1/devices: the user's monitors. */
	private String devices(Map<String, String> query, String body) throws Exception {
		JSONArray list = new JSONArray();
		for (Monitor m : monitors(query)) {
			list.put(new JSONObject().put("device_id", m.id).put("title", m.title));
		}
		return list.toString();
	}

	/** GET /v1/instant: one monitor's state. */
	private String instant(Map<String, String> query, String body) throws Exception {
		Monitor m = monitor(query);
		return new JSONArray().put(new JSONObject().put("device_id", m.id).put("s", m.online ? "在线" : "离线")).toString();
	}

	/** GET /v1/sensor: one sensor's reading. */
	private String sensor(Map<String, String> query, String body) throws Exception {
		Object value = monitor(query).readings.get(query.get("sensor"));
		if (value == null) {
			throw new IllegalArgumentException("no sensor " + query.get("sensor"));
		}
		return new JSONObject().put("sensor", query.get("sensor")).put("value", value).toString();
	}

	private List<Monitor> monitors(Map<String, String> query) {
		List<Monitor> monitors = users.get("" + query.get("access_token"));
		if (monitors == null) {
			throw new IllegalArgumentException("unknown access_token");
		}
		return monitors;
	}

	private Monitor monitor(Map<String, String> query) {
		for (Monitor m : monitors(query)) {
			if (("" + m.id).equals(query.get("device_id"))) {
				return m;
			}
		}
		throw new IllegalArgumentException("no monitor " + query.get("device_id"));
	}
}
