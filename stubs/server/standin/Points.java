package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's points (积分) web side that the "me" tab opens (port 80 of the HTTP side):
 * - the points shop, http://bonus.vendor.example/bonus.php?userid=<id>, shown in the app's web
 *   screen: the user's points as the cloud's user table (Accounts) holds them; it sells nothing here;
 * - the message page, http://credit.vendor.example/KCredit/index.php/Home/Message/index: the cloud's
 *   system messages (Accounts), newest first;
 * - the text the tab's "share" row offers to share, …/KCredit/index.php/Home/Share/getShareContent,
 *   and the points page's share (WebActivity), …/Points/index.php/Home/Share/getShareContent:
 *   {"title","content"} from shareTitle and shareContent, the share text the cloud holds.
 */
public class Points {

	public static final int PORT = 80;

	public volatile String shareTitle = "智能插座";
	public volatile String shareContent = "用手机控制家里的电器，一起来试试吧";
	private final Accounts accounts;

	public Points(Accounts accounts) {
		this.accounts = accounts;
	}

	void register(Http http) {
		http.on(PORT, "/bonus.php", (query, body) -> shop(query.get("userid")));
		http.on(PORT, "/KCredit/index.php/Home/Message/index", (query, body) -> messages());
		for (String share : new String[] {"/KCredit", "/Points"}) {
			http.on(PORT, share + "/index.php/Home/Share/getShareContent",
					(query, body) -> new JSONObject().put("title", shareTitle).put("content", shareContent).toString());
		}
	}

	private String shop(String userid) {
		Accounts.User user = accounts.user(userid);
		return page("积分商城", "<p>我的积分：" + (user == null ? "0" : user.points) + "</p><p>暂无可兑换的商品</p>");
	}

	private String messages() throws Exception {
		JSONArray messages = accounts.messages();
		StringBuilder html = new StringBuilder();
		for (int i = messages.length() - 1; i >= 0; i--) {
			JSONObject m = messages.getJSONObject(i);
			html.append("<h3>").append(Xmpp.esc(m.getString("messagetitle"))).append("</h3><p>").append(Xmpp.esc(m.getString("messagecontent")))
					.append("</p><small>").append(m.getString("addtime")).append("</small>");
		}
		return page("消息中心", html);
	}

	private static String page(String title, CharSequence body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}
}
