/*
 * Stand-in for the Alipay app's share SDK (com.alipay.share.sdk.openapi), which no registry serves:
 * a request to the app, under its transaction.
 */
package com.alipay.share.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
