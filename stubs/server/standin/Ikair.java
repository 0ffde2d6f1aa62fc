package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the iKair air monitors' open API (http://api.ikair.example/v1/devices, as the app's
 * IkairUtil calls it): each iKair user, known by the access token the iKair sign-in gave, has
 * monitors, each with a title, an online flag and readings by sensor number (1 temperature,
 * 2 light, 3 humidity, 4 noise, 5 PM2.5, 7 formaldehyde, 8 living and 9 decoration pollution).
 * Answers: the user's monitors, one monitor's instant state ("s" 在线/离线), one sensor's value;
 * an unknown token or monitor gets 404. Tests add users with authorize().
 */
public class Ikair {

	public static final String PATH = "/v1/devices";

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

	private final Map<String, List<Monitor>> users = new ConcurrentHashMap<String, List<Monitor>>();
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

	/** The answer to GET <PATH>[/<id>/instant | /<id>/sensors/<n>] with the access_token, or null for 404. */
	public String answer(String path, String token) {
		List<Monitor> monitors = token == null ? null : users.get(token);
		String[] p = path.substring(PATH.length()).split("/");
		if (monitors == null) {
			return null;
		}
		if (p.length == 0) {
			JSONArray list = new JSONArray();
			for (Monitor m : monitors) {
				list.put(new JSONObject().put("device_id", m.id).put("title", m.title));
			}
			return list.toString();
		}
		for (Monitor m : monitors) {
			if (p.length > 2 && p[1].equals("" + m.id)) {
				if (p[2].equals("instant")) {
					return new JSONArray().put(new JSONObject().put("device_id", m.id).put("s", m.online ? "在线" : "离线")).toString();
				}
				Object value = p.length > 3 && p[2].equals("sensors") ? m.readings.get(p[3]) : null;
				return value == null ? null : new JSONObject().put("sensor", p[3]).put("value", value).toString();
			}
		}
		return null;
	}
}
