package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in of the cloud's record of who may use which plug (sharing builds on it): the owner of a
 * plug (mainBind, sent when the owner's phone has set it up) and its sub users (subBind, sent when a
 * phone finds it on its LAN), with each phone's plug friends (saveFriends, into Accounts.friends).
 * Requests over Cloud's plain port: saveFriends "<phoneMac>_<deviceMac>" (no answer),
 * subBind / mainBind "wan_phone%<deviceMac>%<userid>%sub_bind_req|main_bind_req", answered
 * "wan_server%<deviceMac>%<userid>%sub_bind_resp|main_bind_resp".
 */
public class Binds {

	/** device MAC -> userid of its owner. */
	public final Map<String, String> owners = new ConcurrentHashMap<String, String>();
	/** device MAC -> userids bound as sub users. */
	public final Map<String, Set<String>> subs = new ConcurrentHashMap<String, Set<String>>();

	public Binds(Cloud cloud, final Accounts accounts, final Plugs plugs) {
		cloud.commands.put("saveFriends", request -> {
			int cut = request.indexOf('_');
			synchronized (accounts) {
				List<String> macs = accounts.friends.get(request.substring(0, cut));
				macs = macs == null ? new ArrayList<String>() : new ArrayList<String>(macs);
				if (!macs.contains(request.substring(cut + 1))) {
					macs.add(request.substring(cut + 1));
				}
				accounts.friends.put(request.substring(0, cut), macs);
			}
			return null;
		});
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
	}
}
