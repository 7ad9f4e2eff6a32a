/*
 * Launches a prepared share Intent from a FakeActivity and then closes at once. setCallback and
 * setIntent must be called before the activity is shown, because onCreate reads both of them. A
 * missing intent or a failed launch is reported to the listener as an error.
 */
package cn.sharesdk.pinterest;

import android.content.Intent;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class PinterestShareActivity extends FakeActivity {
	private Platform platform;
	private PlatformActionListener listener;
	private Intent intent;

	public void setCallback(Platform p, PlatformActionListener l) {
		this.platform = p;
		this.listener = l;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void onCreate() {
		if (intent == null) {
			if (listener != null) {
				listener.onError(platform,
						Platform.ACTION_SHARE,
						new Throwable("Share Intent is Empty"));
			}
			finish();
			return;
		}

		try {
			startActivity(intent);
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(platform, Platform.ACTION_SHARE, t);
			}
		}

		// finish runs whether or not startActivity threw, so the fake activity never stays open.
		finish();
	}
}
