/*
 * Stand-in for the Alipay app's share SDK (com.alipay.share.sdk.openapi), which no registry serves:
 * text content.
 */
package com.alipay.share.sdk.openapi;

public class APTextObject {
	public String text;
}
