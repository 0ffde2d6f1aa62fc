package standin;

import org.json.JSONArray;

/**
 * Stand-in for the vendor's points shop page (积分商城) that the "me" tab opens in the app's web
 * screen: http://bonus.vendor.example/bonus.php?userid=<id> (port 80 of the HTTP side). It shows
 * the user's points as the cloud's user table (Accounts) holds them; it sells nothing here.
 */
public class Shop {

	public static final String PATH = "/bonus.php";

	static String page(Accounts accounts, String userid) throws Exception {
		JSONArray user = accounts.userInfo(userid);
		String points = user.length() == 0 ? "0" : user.getJSONObject(0).getString("points");
		return "<html><head><meta charset=\"utf-8\"><title>积分商城</title></head><body><p>我的积分：" + points
				+ "</p><p>暂无可兑换的商品</p></body></html>";
	}
}
