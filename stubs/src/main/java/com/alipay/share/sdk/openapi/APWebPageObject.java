/*
 * Stand-in for the Alipay app's share SDK (com.alipay.share.sdk.openapi), which no registry serves:
 * web page content.
 */
package com.alipay.share.sdk.openapi;

public class APWebPageObject {
	public String webpageUrl;
}
