/*
 * Stand-in for the Alipay app's share SDK (com.alipay.share.sdk.openapi), which no registry serves:
 * a message: its title, description, thumbnail and content object.
 */
package com.alipay.share.sdk.openapi;

public class APMediaMessage {
	public String title;
	public String description;
	public String thumbUrl;
	public byte[] thumbData;
	/** An APTextObject, APImageObject or APWebPageObject. */
	public Object mediaObject;
}
