package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's credit web pages that the app's web screen (WebActivity) shows,
 * http://credit.vendor.example (port 80, served by Http): the message page lists the cloud's
 * system messages (Accounts), newest first.
 */
public class Pages {

	public static final int PORT = 80;
	public static final String MESSAGES = "/KCredit/index.php/Home/Message/index";

	static String messages(Accounts accounts) throws Exception {
		JSONArray messages = accounts.messages();
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>消息中心</title></head><body>");
		for (int i = messages.length() - 1; i >= 0; i--) {
			JSONObject m = messages.getJSONObject(i);
			html.append("<h3>").append(esc(m.getString("messagetitle"))).append("</h3><p>").append(esc(m.getString("messagecontent")))
					.append("</p><small>").append(m.getString("addtime")).append("</small>");
		}
		return html.append("</body></html>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
