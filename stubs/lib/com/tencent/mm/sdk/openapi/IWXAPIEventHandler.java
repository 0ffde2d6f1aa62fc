package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat open SDK (libammsdk, com.tencent.mm.sdk.openapi; no registry serves
 * it): the receiver of WeChat's requests and answers.
 */
public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
