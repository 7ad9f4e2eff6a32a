/*
 * Stand-in for the Alipay app's share SDK (com.alipay.share.sdk.openapi), which no registry serves:
 * the request that sends a message to Alipay.
 */
package com.alipay.share.sdk.openapi;

public class SendMessageToZFB {
	public static class Req extends BaseReq {
		public APMediaMessage message;
	}
}
