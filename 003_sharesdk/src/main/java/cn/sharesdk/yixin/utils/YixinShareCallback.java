package cn.sharesdk.yixin.utils;

import android.content.Intent;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;
import java.util.UUID;

/**
 * One share handed to the Yixin app: the message it sends, under a transaction id, and the listener
 * that the app's answer (errCode 0 done, -2 cancelled, else errStr) reaches.
 */
public class YixinShareCallback {
	/**
	 * Shares handed to the app wait here under their transaction until the answer comes back.
	 * Every access locks the map itself. An entry leaves only when an answer with its transaction
	 * arrives.
	 */
	private static final HashMap<String, YixinShareCallback> waiting = new HashMap<String, YixinShareCallback>();
	private final Platform platform;
	/**
	 * Fixed per object, so calling toIntent twice registers the same key again rather than adding
	 * a second entry.
	 */
	private final String transaction = UUID.randomUUID().toString();
	private Platform.ShareParams params;
	private PlatformActionListener listener;

	public YixinShareCallback(Platform platform) {
		this.platform = platform;
	}

	public Platform getPlatform() {
		return platform;
	}

	public void setShare(Platform.ShareParams params, PlatformActionListener listener) {
		this.params = params;
		this.listener = listener;
	}

	/** The intent to the app's send Activity, for this app id; the share now waits for its answer. */
	Intent toIntent(String appId) {
		synchronized (waiting) {
			// Registered before the intent exists, so no answer can come back before the share is
			// waiting for it.
			waiting.put(transaction, this);
		}
		return new Intent("im.yixin.sdk.api.SEND").setPackage(YixinImpl.PACKAGE)
				.putExtra("_yxmessage_transaction", transaction).putExtra("appId", appId)
				.putExtra("scene", params.get("scene", Integer.class)).putExtra("text", params.getText())
				.putExtra("title", params.getTitle()).putExtra("url", params.getUrl())
				.putExtra("imagePath", params.getImagePath()).putExtra("imageUrl", params.getImageUrl());
	}

	/** Reports the app's answer to the share of its transaction, if one waits for it. */
	static void onResponse(Bundle answer) {
		YixinShareCallback share;
		synchronized (waiting) {
			// Removed rather than read, so a repeated answer finds nothing and reports nothing. An
			// answer without a transaction never matches, since keys are UUID strings.
			share = waiting.remove(answer.getString("_yxmessage_transaction"));
		}
		if (share == null || share.listener == null) {
			return;
		}
		// Bundle.getInt gives 0 when the key is absent, so an answer without errCode counts as
		// done.
		int errCode = answer.getInt("_yxmessage_errCode");
		if (errCode == 0) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("ShareParams", share.params);
			share.listener.onComplete(share.platform, Platform.ACTION_SHARE, res);
		} else if (errCode == -2) {
			share.listener.onCancel(share.platform, Platform.ACTION_SHARE);
		} else {
			share.listener.onError(share.platform, Platform.ACTION_SHARE, new Throwable(answer.getString("_yxmessage_errStr")));
		}
	}
}
