package standin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in of the cloud's record of who may use which plug: the owner of a plug (mainBind, sent
 * when the owner's phone has set it up), its sub users (subBind, sent when a phone finds it on its
 * LAN; addDevUserAuth, the owner sharing it with a phone number), the accounts an owner authorised
 * over all his plugs (addUserAuth). mayUse is the one check of a user's right to a plug (Xmpp's
 * chats to a plug, Plugs' getAuthState, KInter). Requests over Cloud's plain port
 * ("wan_phone%…%<cmd>_req", answered "wan_server%…%<cmd>_resp", each list where the app reads it):
 * subBind / mainBind "wan_phone%<deviceMac>%<userid>%sub_bind_req|main_bind_req" (answer
 * …%<deviceMac>%<userid>%…);
 * addUserAuth "<phoneMac>&<userid>&<phone>#<other phone>&<other userid>", deleteUserAuth
 * "<phoneMac>&<userid>&<other userid>", getUserAuthList (answer …%<userid>%<tel&userid#…>%…),
 * getOppoUserAuthList (…%<userid>%<tel&userid&phoneMac#…>%…), getDevicesPassword
 * "<userid>&<owner's phoneMac>" (…%<mac&pwd#…>%getDevPassword_resp, the owner's plugs);
 * addDevUserAuth "<userid>#<phone>%<deviceMac>#<version>" (…%none%… for a phone with no account),
 * getAuthDevList "<deviceMac>" (…%<owner tel#sub tel#…>%…, or …%none%… with no owner),
 * deleteDevAuth "<phone>#<deviceMac>".
 */
public class Binds {

	/** device MAC -> userid of its owner. */
	public final Map<String, String> owners = new ConcurrentHashMap<String, String>();
	/** device MAC -> userids bound as sub users. */
	public final Map<String, Set<String>> subs = new ConcurrentHashMap<String, Set<String>>();
	/** "<owner userid>&<userid>" -> the owner's phone MAC: users authorised over all the owner's plugs. */
	public final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Accounts accounts;

	public Binds(Cloud cloud, final Accounts accounts, final Plugs plugs) {
		this.accounts = accounts;
		cloud.commands.put("subBind", request -> {
			String[] f = request.split("%", -1);
			if (!f[2].equals(owners.get(f[1]))) {
				subs.computeIfAbsent(f[1], mac -> new CopyOnWriteArraySet<String>()).add(f[2]);
			}
			return "wan_server%" + f[1] + "%" + f[2] + "%sub_bind_resp";
		});
		cloud.commands.put("mainBind", request -> {
			String[] f = request.split("%", -1);
			owners.put(f[1], f[2]);
			if (subs.containsKey(f[1])) {
				subs.get(f[1]).remove(f[2]);
			}
			Plug plug = plugs.find(f[1]);
			if (plug != null) {
				plug.config = false;
			}
			World.log("plug " + f[1] + " is owned by user " + f[2]);
			return "wan_server%" + f[1] + "%" + f[2] + "%main_bind_resp";
		});
		cloud.commands.put("addUserAuth", request -> {
			String[] f = request.split("%")[1].split("#");
			String[] me = f[0].split("&", -1), other = f[1].split("&", -1);
			if (accounts.find(other[1]) != null) {
				users.put(me[1] + "&" + other[1], me[0]);
				World.log("user " + me[1] + " authorised user " + other[1]);
			}
			return "wan_server%" + me[1] + "%" + other[1] + "%addUserAuth_resp";
		});
		cloud.commands.put("deleteUserAuth", request -> {
			String[] f = request.split("%")[1].split("&", -1);
			users.remove(f[1] + "&" + f[2]);
			return "wan_server%" + f[1] + "%" + f[2] + "%deleteUserAuth_resp";
		});
		cloud.commands.put("getUserAuthList", request -> {
			String me = request.split("%")[1];
			StringBuilder list = new StringBuilder();
			for (String key : users.keySet()) {
				String[] k = key.split("&");
				if (k[0].equals(me)) {
					list.append(telephone(k[1])).append('&').append(k[1]).append('#');
				}
			}
			return "wan_server%" + me + "%" + list + "%getUserAuthList_resp";
		});
		cloud.commands.put("getOppoUserAuthList", request -> {
			String me = request.split("%")[1];
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, String> e : users.entrySet()) {
				String[] k = e.getKey().split("&");
				if (k[1].equals(me)) {
					list.append(telephone(k[0])).append('&').append(k[0]).append('&').append(e.getValue()).append('#');
				}
			}
			return "wan_server%" + me + "%" + list + "%getOppoUserAuthList_resp";
		});
		cloud.commands.put("getDevicesPassword", request -> {
			String[] f = request.split("%")[1].split("&", -1);
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, String> e : users.entrySet()) {
				String[] k = e.getKey().split("&");
				if (k[1].equals(f[0]) && e.getValue().equals(f[1])) {
					for (Map.Entry<String, String> own : owners.entrySet()) {
						Plug plug = plugs.find(own.getKey());
						if (own.getValue().equals(k[0]) && plug != null) {
							list.append(plug.mac).append('&').append(plug.password).append('#');
						}
					}
				}
			}
			return "wan_server%" + list + "%getDevPassword_resp";
		});
		cloud.commands.put("addDevUserAuth", request -> {
			String[] f = request.split("%");
			Accounts.User user = accounts.byTelephone(f[1].split("#", -1)[1]);
			String mac = f[2].split("#")[0];
			if (user == null) {
				return "wan_server%none%addDevUserAuth_resp";
			}
			if (!user.userid.equals(owners.get(mac))) {
				subs.computeIfAbsent(mac, m -> new CopyOnWriteArraySet<String>()).add(user.userid);
			}
			World.log("plug " + mac + " shared with user " + user.userid);
			return "wan_server%" + mac + "%" + user.telephone + "%addDevUserAuth_resp";
		});
		cloud.commands.put("getAuthDevList", request -> {
			String mac = request.split("%")[1];
			if (!owners.containsKey(mac)) {
				return "wan_server%none%getAuthDevList_resp";
			}
			StringBuilder list = new StringBuilder(telephone(owners.get(mac)));
			for (String userid : subs.getOrDefault(mac, Collections.<String>emptySet())) {
				if (accounts.find(userid) != null) {
					list.append('#').append(telephone(userid));
				}
			}
			return "wan_server%" + list + "%getAuthDevList_resp";
		});
		cloud.commands.put("deleteDevAuth", request -> {
			String[] f = request.split("%")[1].split("#", -1);
			Accounts.User user = accounts.byTelephone(f[0]);
			if (user != null && subs.containsKey(f[1])) {
				subs.get(f[1]).remove(user.userid);
			}
			return "wan_server%" + f[1] + "%deleteDevAuth_resp";
		});
	}

	/**
	 * Whether this user (userid or telephone) may use the plug: a plug nobody owns yet anyone may;
	 * an owned one its owner, its sub users and the users its owner authorised.
	 */
	public boolean mayUse(String user, String mac) {
		String owner = owners.get(mac);
		Accounts.User u = accounts.find(user);
		String userid = u == null ? user : u.userid;
		return owner == null || owner.equals(userid) || subs.getOrDefault(mac, Collections.<String>emptySet()).contains(userid)
				|| users.containsKey(owner + "&" + userid);
	}

	private String telephone(String userid) {
		Accounts.User user = accounts.find(userid);
		return user == null ? "" : user.telephone;
	}
}
