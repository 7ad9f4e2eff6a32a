package cn.sharesdk.yixin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

/**
 * Talks to the Yixin app (package im.yixin) by intents: a share goes to its send Activity, and the
 * app answers the share's callback through the app's YixinHandlerActivity. Moments need the app's
 * version TIMELINE_VERSION or newer.
 */
public class YixinImpl {
	public static final String PACKAGE = "im.yixin";
	public static final int TIMELINE_VERSION = 2;
	private static YixinImpl instance;
	private Context context;
	private String appId;

	public static synchronized YixinImpl getInstance() {
		if (instance == null) {
			instance = new YixinImpl();
		}
		return instance;
	}

	/** The app's context and its Yixin app id, which every share carries. */
	public void register(Context context, String appId) {
		// Must run before the other methods, which use context and appId as they are.
		this.context = context;
		this.appId = appId;
	}

	public boolean isClientInstalled() {
		return packageInfo() != null;
	}

	public boolean isTimelineSupported() {
		PackageInfo info = packageInfo();
		// A versionCode of 1 can't share to moments; 2 or more can.
		return info != null && info.versionCode >= TIMELINE_VERSION;
	}

	private PackageInfo packageInfo() {
		// Any failure, chiefly NameNotFoundException, counts as the app not being installed.
		try {
			return context.getPackageManager().getPackageInfo(PACKAGE, 0);
		} catch (Throwable t) {
			return null;
		}
	}

	/** Hands the share to the app; its answer reaches the callback's listener. */
	public void share(YixinShareCallback callback) {
		// FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
		Intent intent = callback.toIntent(appId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Hands the share to the app and reports it done at once, without waiting for the app's answer. */
	public void share(YixinShareCallback callback, Platform.ShareParams params, PlatformActionListener listener) {
		share(callback);
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("ShareParams", params);
		// Reported done as soon as the intent is sent, even if the app then fails or the user
		// cancels.
		listener.onComplete(callback.getPlatform(), Platform.ACTION_SHARE, res);
	}

	/** The share parameters of Yixin: scene 0 is a chat, 1 moments. */
	public static class ShareParams extends Platform.ShareParams {
		public int scene;
	}
}
