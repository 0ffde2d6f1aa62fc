package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat open SDK (libammsdk, com.tencent.mm.sdk.openapi; no registry serves
 * it): the app's handle on WeChat, made by WXAPIFactory.
 */
public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
