/*
 * Stand-in for the Alipay app's share SDK (com.alipay.share.sdk.openapi), which no registry serves:
 * makes the API that talks to the Alipay app (package com.eg.android.AlipayGphone) by intents:
 * a request goes to the app's share Activity (action com.alipay.share.sdk.SEND) as extras, and the
 * app's reply comes back to the app's handler Activity with errCode, errStr and transaction.
 */
package com.alipay.share.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class APAPIFactory {
	static final String PACKAGE = "com.eg.android.AlipayGphone";
	static final String ACTION = "com.alipay.share.sdk.SEND";

	public static IAPApi createZFBApi(final Context context, final String appId, boolean checkSignature) {
		return new IAPApi() {
			public boolean isZFBAppInstalled() {
				try {
					return context.getPackageManager().getPackageInfo(PACKAGE, 0) != null;
				} catch (Exception e) {
					return false;
				}
			}

			public boolean isZFBSupportAPI() {
				return context.getPackageManager().resolveActivity(new Intent(ACTION).setPackage(PACKAGE), 0) != null;
			}

			public boolean sendReq(BaseReq req) {
				APMediaMessage message = ((SendMessageToZFB.Req) req).message;
				Bundle content = new Bundle();
				Object object = message.mediaObject;
				if (object instanceof APTextObject) {
					content.putString("text", ((APTextObject) object).text);
				} else if (object instanceof APWebPageObject) {
					content.putString("webpageUrl", ((APWebPageObject) object).webpageUrl);
				} else if (object instanceof APImageObject) {
					content.putString("imageUrl", ((APImageObject) object).imageUrl);
					content.putString("imagePath", ((APImageObject) object).imagePath);
					content.putByteArray("imageData", ((APImageObject) object).imageData);
				}
				Intent intent = new Intent(ACTION).setPackage(PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtras(content).putExtra("appId", appId).putExtra("callerPackage", context.getPackageName())
						.putExtra("transaction", req.transaction).putExtra("title", message.title)
						.putExtra("description", message.description).putExtra("thumbUrl", message.thumbUrl)
						.putExtra("thumbData", message.thumbData);
				context.startActivity(intent);
				return true;
			}

			public boolean handleIntent(Intent intent, IAPAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("errCode")) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("errCode", 0);
				resp.errStr = intent.getStringExtra("errStr");
				resp.transaction = intent.getStringExtra("transaction");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
