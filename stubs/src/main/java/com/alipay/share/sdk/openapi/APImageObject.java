/*
 * Stand-in for the Alipay app's share SDK (com.alipay.share.sdk.openapi), which no registry serves:
 * image content: a URL, a local path, or the bytes of a bitmap.
 */
package com.alipay.share.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class APImageObject {
	public String imageUrl;
	public String imagePath;
	public byte[] imageData;

	public APImageObject() {
	}

	public APImageObject(Bitmap bitmap) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		imageData = png.toByteArray();
	}
}
