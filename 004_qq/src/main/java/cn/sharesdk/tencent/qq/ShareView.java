package cn.sharesdk.tencent.qq;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.net.URLEncoder;

/**
 * A button that shares to QQ: a click runs the share on an ActionThread, which hands it to the QQ
 * app by an intent; the app's reply comes back to the app's scheme, where ResultReceiver reports it
 * to the listener.
 */
public class ShareView extends Button {
	private Platform platform;
	private String appId;
	private Platform.ShareParams params;
	private PlatformActionListener listener;

	public ShareView(Context context) {
		super(context);
		setText("QQ");
		setOnClickListener(new ShareClickListener(this));
	}

	/** What a click shares, for the app of this QQ app id; the reply reaches the listener. */
	public void setShare(Platform platform, String appId, Platform.ShareParams params, PlatformActionListener listener) {
		this.platform = platform;
		this.appId = appId;
		this.params = params;
		this.listener = listener;
	}

	/** Hands the share to the QQ app, asking it to reply to the scheme "tencent" + app id. */
	void share() {
		try {
			// Set before the intent is sent, so a reply reaching ResultReceiver already finds this
			// scheme and listener.
			ResultReceiver.setScheme("tencent" + appId);
			ResultReceiver.setPlatformListener(platform, listener);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://share/to_fri?src_type=app&version=1"
					+ "&share_id=" + encode(appId) + "&title=" + encode(params.getTitle())
					+ "&description=" + encode(params.getText()) + "&url=" + encode(params.getUrl())
					+ "&image_url=" + encode(params.getImageUrl()) + "&callback_type=scheme"
					+ "&callback_name=" + encode("tencent" + appId)));
			// Only the QQ package may take the intent, even if other apps handle mqqapi.
			intent.setPackage("com.tencent.mobileqq");
			// Needed because the context may not be an Activity, as in the tests, which pass the
			// Application.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Checked first, so a missing app reaches the listener with a plain message.
			if (intent.resolveActivity(getContext().getPackageManager()) == null) {
				throw new Throwable("the QQ app is not installed");
			}
			getContext().startActivity(intent);
		} catch (Throwable t) {
			// Failures go only to the listener; with none set they are dropped.
			if (listener != null) {
				listener.onError(platform, Platform.ACTION_SHARE, t);
			}
		}
	}

	private static String encode(String value) throws Exception {
		// A null value becomes empty, so a share without a title sends "&title=".
		return value == null ? "" : URLEncoder.encode(value, "utf-8");
	}
}
