/*
 * Stand-in for the Alipay app's share SDK (com.alipay.share.sdk.openapi), which no registry serves:
 * the app's reply: 0 done, -2 cancelled, -3 failed, with its message and the request's transaction.
 */
package com.alipay.share.sdk.openapi;

public class BaseResp {
	public int errCode;
	public String errStr;
	public String transaction;
}
