/*
 * Stand-in for the Alipay app's share SDK (com.alipay.share.sdk.openapi), which no registry serves:
 * the API of the Alipay app, made by APAPIFactory.
 */
package com.alipay.share.sdk.openapi;

import android.content.Intent;

public interface IAPApi {
	boolean isZFBAppInstalled();

	/** Whether the installed app takes shares. */
	boolean isZFBSupportAPI();

	/** Hands the request to the app. */
	boolean sendReq(BaseReq req);

	/** Hands the app's reply, which reached the app's handler Activity, to the handler. */
	boolean handleIntent(Intent intent, IAPAPIEventHandler handler);
}
