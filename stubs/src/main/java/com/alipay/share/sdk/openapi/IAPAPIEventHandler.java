/*
 * Stand-in for the Alipay app's share SDK (com.alipay.share.sdk.openapi), which no registry serves:
 * what receives the app's requests and replies.
 */
package com.alipay.share.sdk.openapi;

public interface IAPAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
