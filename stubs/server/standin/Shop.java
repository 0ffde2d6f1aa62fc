package standin;

import org.json.JSONArray;

/**
 * Stand-in for the vendor's points pages that the "me" tab uses (port 80 of the HTTP side):
 * - the points shop (积分商城), opened in the app's web screen:
 *   http://bonus.vendor.example/bonus.php?userid=<id>. It shows the user's points as the cloud's
 *   user table (Accounts) holds them; it sells nothing here;
 * - the text the tab's "share" row offers to share (credit.vendor.example …/Share/getShareContent):
 *   {"title","content"}.
 */
public class Shop {

	public static final String PATH = "/bonus.php";
	public static final String SHARE = "/KCredit/index.php/Home/Share/getShareContent";
	static final String SHARE_CONTENT = "{\"title\":\"智能插座\",\"content\":\"用手机控制家里的电器，一起来试试吧\"}";

	static String page(Accounts accounts, String userid) throws Exception {
		JSONArray user = accounts.userInfo(userid);
		String points = user.length() == 0 ? "0" : user.getJSONObject(0).getString("points");
		return "<html><head><meta charset=\"utf-8\"><title>积分商城</title></head><body><p>我的积分：" + points
				+ "</p><p>暂无可兑换的商品</p></body></html>";
	}
}
