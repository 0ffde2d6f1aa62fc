package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat open SDK (libammsdk, com.tencent.mm.sdk.openapi; no registry serves
 * it): a request the app sends to WeChat.
 */
public abstract class BaseReq {

	public String transaction;
}
