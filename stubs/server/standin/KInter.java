package standin;

import org.json.JSONObject;

/**
 * Stand-in for the cloud's HTTP interface the home-screen widget switches 2K plugs by
 * (http://cloud.example:8080/KOAuthDemeter/KInter/...): a POST of JSON {username, password (the
 * MD5 the app stores), device_mac, key (open|close), devicePwd} to operationSwitch switches the
 * plug's relay, to operatNightlight its night light, when the account's password is right and the
 * account may use the plug (Binds.mayUse). The plug answers it as any command; the reply is
 * {"result":"success","key":<the state the plug reports>}, else {"result":"fail"}.
 */
public class KInter {

	public static final int PORT = 8080;
	public static final String PATH = "/KOAuthDemeter/KInter/";

	private final Accounts accounts;
	private final Plugs plugs;
	private final Binds binds;

	public KInter(Accounts accounts, Plugs plugs, Binds binds) {
		this.accounts = accounts;
		this.plugs = plugs;
		this.binds = binds;
	}

	void register(Http http) {
		http.on(PORT, PATH + "operationSwitch", (query, body) -> answer(body, "relay"));
		http.on(PORT, PATH + "operatNightlight", (query, body) -> answer(body, "light"));
	}

	private String answer(String body, String kind) throws Exception {
		JSONObject p = new JSONObject(body);
		String user = p.getString("username");
		Plug plug = plugs.find(p.getString("device_mac"));
		String reply = null;
		if (plug != null && accounts.checkPassword(user, p.getString("password")) && binds.mayUse(user, plug.mac)) {
			reply = plug.execute("wan_phone%" + plug.mac + "%" + p.getString("devicePwd") + "%" + p.getString("key") + "%" + kind);
		}
		String[] f = reply == null ? new String[0] : reply.split("%", -1);
		if (f.length < 5 || f[3].equals("retry")) {
			World.log("KInter " + kind + " of " + p.getString("device_mac") + " for " + user + " refused");
			return "{\"result\":\"fail\"}";
		}
		return new JSONObject().put("result", "success").put("key", f[3]).toString();
	}
}
