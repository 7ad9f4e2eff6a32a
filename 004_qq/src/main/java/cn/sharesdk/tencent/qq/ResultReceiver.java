/*
 * Receives the URI sent back after a QQ or Qzone share, turns its query into a Bundle and reports
 * the outcome to a statically stored listener as a share action. setScheme and setPlatformListener
 * must run before this activity starts, since onCreate reads the static fields they set.
 */
package cn.sharesdk.tencent.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.SdkLog;

import java.util.HashMap;

public class ResultReceiver extends Activity {
	private static String scheme;
	private static Platform platform;
	private static PlatformActionListener listener;

	public static void setScheme(String scheme) {
		ResultReceiver.scheme = scheme;
	}

	public static void setPlatformListener(Platform platform,
			PlatformActionListener listener) {
		ResultReceiver.platform = platform;
		ResultReceiver.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Intent intent = getIntent();
			String iScheme = intent.getScheme();
			// Finishing up front closes the activity whatever the URI holds; finish does not stop
			// the rest of onCreate.
			finish();

			// A null scheme field makes startsWith throw, which the catch below only logs.
			if (iScheme != null && iScheme.startsWith(scheme)) {
				String dataString = intent.getDataString();
				Bundle bundle = R.urlToBundle(dataString);
				// String.valueOf turns a missing key into "null", so a URI without result reaches
				// the cancel branch.
				String result = String.valueOf(bundle.get("result"));
				String action = String.valueOf(bundle.get("action"));
				// Other actions produce no callback.
				if ("shareToQQ".equals(action) || "shareToQzone".equals(action)) {
					if ("complete".equals(result)) {
						if (listener != null) {
							String response = String.valueOf(bundle.get("response"));
							HashMap<String, Object> res = new JsonMapper().jsonToMap(response);
							listener.onComplete(platform, Platform.ACTION_SHARE, res);
						}
					} else if ("error".equals(result)) {
						if (listener != null) {
							String errCode = String.valueOf(bundle.get("response"));
							// The response text becomes the Throwable message.
							Throwable res = new Throwable(errCode);
							listener.onError(platform, Platform.ACTION_SHARE, res);
						}
					} else {
						// cancel
						if (listener != null) {
							listener.onCancel(platform, Platform.ACTION_SHARE);
						}
					}
				}

				finish();
			}
		} catch (Throwable t) {
			SdkLog.error(t);
		}

	}

}
