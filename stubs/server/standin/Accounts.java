package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the cloud server's account side: the user table (register, login, user info,
 * password and nickname), the registration check codes (issued here and printed to the console
 * instead of sent by SMS or mail), the system messages and each phone's friend list (the plugs it
 * has, which the phone sets with synchroFriends, adds to with saveFriends when it finds a plug on
 * its LAN and takes from with deleteFriends).
 * Answers over Cloud's plain and SSL ports; getUserId gives the userid of a telephone
 * ({"datalist":{"userid"}}, no datalist when no account has it).
 */
public class Accounts {

	/** A second code for the same number within this many ms is refused with "too much". */
	static final long RESEND_MS = 30000;

	public static class User {
		public String userid, telephone, password, nickname, sex = "0", birthday = "", points = "0";
	}

	private final Map<String, User> users = new HashMap<String, User>();
	/** telephone (or e-mail) -> the last check code issued, and when. */
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Long> codeTimes = new HashMap<String, Long>();
	private final Set<String> verified = new HashSet<String>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** phone MAC -> the device MACs of its friend list. */
	public final Map<String, List<String>> friends = new ConcurrentHashMap<String, List<String>>();
	private final Random random = new Random();
	private int nextUserid = 10001;

	public Accounts(Cloud cloud) {
		addMessage("系统公告", "欢迎使用智能插座，设备、场景都可以在手机上控制。", "1", "");
		addMessage("服务升级", "云服务将于周日凌晨2点至4点升级，期间远程控制可能中断。", "1", "");
		for (String command : new String[] {"synchroFriends", "saveFriends", "deleteFriends"}) {
			cloud.commands.put(command, request -> friends(command, request));
		}
		cloud.methods.put("sendcheckcode", request -> Cloud.res("sendcheckcode", sendCheckCode(body(request).getString("telephone"))));
		cloud.methods.put("checkcode", request -> {
			JSONObject p = body(request);
			return Cloud.res("checkcode", checkCode(p.getString("telephone"), p.getString("checkcode")));
		});
		cloud.methods.put("register", request -> {
			JSONObject p = body(request);
			return Cloud.res("register", register(p.getString("telephone"), p.getString("password"), p.optString("nickname"), p.optString("sex", "0")));
		});
		cloud.methods.put("doLogin", request -> {
			JSONObject p = body(request);
			return Cloud.res("doLogin", login(p.getString("mobilenum"), p.getString("password")));
		});
		cloud.methods.put("getUserInfo", request -> Cloud.res("getUserInfo", "success").put("datalist", userInfo(body(request).getString("userid"))));
		cloud.methods.put("updatePwd", request -> {
			JSONObject p = body(request);
			return Cloud.res("updatePwd", update(p.getString("userid"), p.getString("pwd"), null));
		});
		cloud.methods.put("updateNickname", request -> {
			JSONObject p = body(request);
			return Cloud.res("updateNickname", update(p.getString("userid"), null, p.getString("nickname")));
		});
		cloud.methods.put("getUserId", request -> {
			User user = byTelephone(body(request).getString("telephone"));
			return user == null ? Cloud.res("getUserId", "fail")
					: Cloud.res("getUserId", "success").put("datalist", new JSONObject().put("userid", user.userid));
		});
		cloud.methods.put("getMessage", request -> messages());
	}

	/** The request's "params", or its "data" (an object, or an object as a string). */
	static JSONObject body(JSONObject request) throws Exception {
		Object body = request.has("params") ? request.get("params") : request.get("data");
		return body instanceof JSONObject ? (JSONObject) body : new JSONObject(body.toString());
	}

	/**
	 * A change of a phone's friend list, "<phoneMac>_<macs>" (no answer): synchroFriends sets the
	 * list to the comma-separated MACs, saveFriends adds the one MAC, deleteFriends takes it out.
	 */
	private synchronized String friends(String command, String request) {
		int cut = request.indexOf('_');
		String phone = request.substring(0, cut);
		String macs = request.substring(cut + 1);
		List<String> list = new ArrayList<String>(friends.getOrDefault(phone, new ArrayList<String>()));
		if (command.equals("synchroFriends")) {
			list = macs.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(macs.split(",")));
		} else if (command.equals("deleteFriends")) {
			list.remove(macs);
		} else if (!list.contains(macs)) {
			list.add(macs);
		}
		friends.put(phone, list);
		return null;
	}

	public synchronized String sendCheckCode(String telephone) {
		if (byTelephone(telephone) != null) {
			return "exist";
		}
		Long last = codeTimes.get(telephone);
		if (last != null && System.currentTimeMillis() - last < RESEND_MS) {
			return "too much";
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(telephone, code);
		codeTimes.put(telephone, System.currentTimeMillis());
		verified.remove(telephone);
		World.log("check code for " + telephone + ": " + code);
		return "success";
	}

	public synchronized String checkCode(String telephone, String code) {
		if (byTelephone(telephone) != null) {
			return "exist";
		}
		if (!code.equals(codes.get(telephone))) {
			return "fail";
		}
		verified.add(telephone);
		return "success";
	}

	/** A phone number must have passed checkcode; an e-mail address goes on once a code was sent. */
	public synchronized String register(String telephone, String password, String nickname, String sex) {
		if (byTelephone(telephone) != null) {
			return "exist";
		}
		if (!verified.contains(telephone) && !(telephone.contains("@") && codes.containsKey(telephone))) {
			return "fail";
		}
		User user = new User();
		user.userid = "" + nextUserid++;
		user.telephone = telephone;
		user.password = password;
		user.nickname = nickname.isEmpty() ? telephone : nickname;
		user.sex = sex;
		users.put(user.userid, user);
		codes.remove(telephone);
		verified.remove(telephone);
		World.log("registered " + telephone + " as user " + user.userid);
		return user.userid;
	}

	synchronized String login(String telephone, String password) {
		User user = byTelephone(telephone);
		boolean ok = user != null && user.password.equals(password);
		World.log("login " + telephone + (ok ? " ok" : " refused"));
		return ok ? user.userid : "fail";
	}

	synchronized JSONArray userInfo(String userid) throws Exception {
		JSONArray list = new JSONArray();
		User user = users.get(userid);
		if (user != null) {
			list.put(new JSONObject().put("userid", user.userid).put("nickname", user.nickname).put("sex", user.sex)
					.put("birthday", user.birthday).put("points", user.points));
		}
		return list;
	}

	/** Sets the password and/or the nickname; the reply code is "fail", or the nickname / "success". */
	synchronized String update(String userid, String password, String nickname) {
		User user = users.get(userid);
		if (user == null) {
			return "fail";
		}
		if (password != null) {
			user.password = password;
		}
		if (nickname != null) {
			user.nickname = nickname;
		}
		World.log("user " + userid + (password != null ? " changed password" : " is now called " + nickname));
		return nickname != null ? nickname : "success";
	}

	public synchronized void addMessage(String title, String content, String type, String weburl) {
		try {
			messages.add(new JSONObject().put("id", "" + (messages.size() + 1)).put("messagetitle", title)
					.put("messagecontent", content).put("messagetype", type).put("weburl", weburl)
					.put("addtime", Alarms.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized JSONArray messages() {
		return new JSONArray(messages);
	}

	/** The user with this telephone (phone number or e-mail), or null. */
	public synchronized User byTelephone(String telephone) {
		for (User user : users.values()) {
			if (user.telephone.equals(telephone)) {
				return user;
			}
		}
		return null;
	}

	/** The user with this userid, or null. */
	public synchronized User user(String userid) {
		return users.get(userid);
	}

	/** The last check code issued for this telephone, or null. */
	public synchronized String codeFor(String telephone) {
		return codes.get(telephone);
	}

	/** The user with this userid or telephone, or null. */
	public synchronized User find(String username) {
		return users.containsKey(username) ? users.get(username) : byTelephone(username);
	}

	/** Does this user (telephone or userid) have this password MD5? (XMPP login, KInter) */
	public synchronized boolean checkPassword(String username, String md5) {
		User user = find(username);
		return user != null && user.password.equals(md5);
	}
}
