/*
 * Shares a web page link. A lazily created singleton holds a WeChat API registered under the app
 * id and sends page messages to a chat or to the timeline. Weibo sharing only opens the Weibo
 * share URL through DataUtil.openWeb.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tianmeng.smartplugcronus.R;

/**
 * 分享网页：微信好友/朋友圈经微信SDK，微博打开微博的网页分享页
 */
public class ShareUtil {

	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	private static ShareUtil instance;
	private final IWXAPI api;

	private ShareUtil(Context context) {
		// The application context is used so the singleton does not hold on to an activity.
		api = WXAPIFactory.createWXAPI(context.getApplicationContext(), WX_APP_ID);
		api.registerApp(WX_APP_ID);
	}

	public static synchronized ShareUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ShareUtil(context);
		}
		return instance;
	}

	/**
	 * 分享网页到微信：timeline为true发朋友圈，否则发给好友
	 */
	public void shareWeChatWeb(Context context, String url, String title, String content, boolean timeline) {
		WXWebpageObject page = new WXWebpageObject();
		page.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(page);
		msg.title = title;
		msg.description = content;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The timestamp makes each request's transaction id distinct.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// A false return from sendReq only shows the share_no_wechat toast; nothing is retried.
		if (!api.sendReq(req)) {
			Toast.makeText(context, R.string.share_no_wechat, Toast.LENGTH_SHORT).show();
		}
	}

	public void shareWebWeibo(Context context, String url, String title, String content) {
		// Title and content are joined with a space, and both query values are URI-encoded.
		DataUtil.openWeb(context, "http://service.weibo.com/share/share.php?url=" + Uri.encode(url) + "&title=" + Uri.encode(title + " " + content));
	}
}
