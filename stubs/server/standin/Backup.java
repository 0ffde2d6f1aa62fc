package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the cloud server's account backup, as the settings screen's upload and download
 * chains use it (SSL, one request a step): each user's devices, home-screen shortcuts, remotes,
 * scenes and linkage rules are kept as uploaded (an upload replaces that kind) and given back on
 * download; and the linkage push flags (plain "saveIsLinkageNeedPush:", Base64 both ways).
 */
public class Backup {

	/** userid -> kind ("devices", "shortcuts", "remotes", "scenes", "linkages") -> the uploaded list. */
	private final Map<String, Map<String, JSONArray>> users = new ConcurrentHashMap<String, Map<String, JSONArray>>();
	/** linkage number -> "y" or "n", as saveIsLinkageNeedPush last set it. */
	public final Map<String, String> pushes = new ConcurrentHashMap<String, String>();

	public Backup(Cloud cloud) {
		cloud.methods.put("uploadDevice", request -> upload(request, "userId", "deviceInfo", "devices", "saveDevice"));
		cloud.methods.put("uploadShortcutDevice", request -> upload(request, "userId", "deviceInfo", "shortcuts", "saveShortcutDevice"));
		cloud.methods.put("uploadRemoteControl", request -> upload(request, "userid", "data", "remotes", "uploadRemoteControl"));
		cloud.methods.put("uploadScene", request -> upload(request, "userid", "data", "scenes", "uploadScene"));
		cloud.methods.put("uploadLinkage", request -> upload(request, "userid", "data", "linkages", "uploadLinkage"));
		cloud.methods.put("downDevice", request -> Cloud.res("downDevice", "success").put("datalist", kind(request, "devices")));
		cloud.methods.put("downShortcutDevice", request -> Cloud.res("downShortcutDevice", "success").put("datalist", kind(request, "shortcuts")));
		cloud.methods.put("downloadRemoteControl", request -> Cloud.res("downloadRemoteControl", "success").put("datalist", kind(request, "remotes")));
		cloud.methods.put("downloadScene", request -> Cloud.res("downloadScene", "success").put("datalist", kind(request, "scenes")));
		cloud.methods.put("downLinkage", request -> Cloud.res("downLinkage", "success").put("datalist", linkages(kind(request, "linkages"))));
		cloud.commands.put("saveIsLinkageNeedPush", this::push);
	}

	private JSONObject upload(JSONObject request, String useridKey, String listKey, String kind, String replyMethod) throws Exception {
		JSONObject data = Accounts.body(request);
		String userid = data.getString(useridKey);
		JSONArray list = data.getJSONArray(listKey);
		users.computeIfAbsent(userid, k -> new ConcurrentHashMap<String, JSONArray>()).put(kind, list);
		World.log("backup of user " + userid + ": " + list.length() + " " + kind);
		return Cloud.res(replyMethod, "success");
	}

	private JSONArray kind(JSONObject request, String kind) throws Exception {
		Map<String, JSONArray> backup = users.get(Accounts.body(request).getString("userid"));
		JSONArray list = backup == null ? null : backup.get(kind);
		return list == null ? new JSONArray() : list;
	}

	/**
	 * The download form of the uploaded rules: {"linkages":[...], "linkageDetails":[...]}, each row
	 * numbered here, its scene as "sceneId" (uploaded as "sceneid"), the details apart.
	 */
	private static JSONObject linkages(JSONArray uploaded) throws Exception {
		JSONArray linkages = new JSONArray();
		JSONArray details = new JSONArray();
		for (int i = 0; i < uploaded.length(); i++) {
			JSONObject linkage = new JSONObject(uploaded.getJSONObject(i).toString());
			String sceneId = linkage.optString("sceneid");
			JSONArray rows = (JSONArray) linkage.remove("details");
			linkage.remove("sceneid");
			linkages.put(linkage.put("id", "" + (i + 1)).put("sceneId", sceneId));
			for (int j = 0; rows != null && j < rows.length(); j++) {
				details.put(rows.getJSONObject(j).put("id", "" + (details.length() + 1)).put("sceneId", sceneId));
			}
		}
		return new JSONObject().put("linkages", linkages).put("linkageDetails", details);
	}

	/** "wan%<linkageNum>%<y|n>%<sceneName>%<phoneMac>%linkage_needPush"; the ack gives the stored flag. */
	private String push(String request) {
		String[] f = request.split("%");
		String reply = "fail";
		if (f.length == 6 && "linkage_needPush".equals(f[5])) {
			pushes.put(f[1], f[2]);
			reply = "wan%" + f[1] + "%" + f[2] + "%linkage_push_ack";
		}
		return Cloud.encode(reply);
	}
}
