package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat open SDK (libammsdk, com.tencent.mm.sdk.openapi; no registry serves
 * it): WeChat's answer to a request, with the SDK's error codes.
 */
public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
}
