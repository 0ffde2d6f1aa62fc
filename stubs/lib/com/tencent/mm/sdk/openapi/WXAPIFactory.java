package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the WeChat open SDK (libammsdk, com.tencent.mm.sdk.openapi; no registry serves
 * it). There is no WeChat app on this phone: a request goes nowhere, it is logged, and sendReq
 * answers false as the SDK does when WeChat is missing.
 */
public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				Log.v("WXAPI", "registerApp " + id);
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req send = (SendMessageToWX.Req) req;
					String url = send.message.mediaObject instanceof WXWebpageObject ? ((WXWebpageObject) send.message.mediaObject).webpageUrl : "";
					Log.v("WXAPI", "share to " + (send.scene == SendMessageToWX.Req.WXSceneTimeline ? "timeline" : "session") + " (no WeChat here): "
							+ send.message.title + " / " + send.message.description + " " + url);
				}
				return false;
			}
		};
	}
}
