/*
 * Hosts a sign-in through the platform's app: onCreate asks the BaseApi for its SSOProcessor and
 * starts it, and the page then forwards activity results and new intents to that processor.
 */
package cn.sharesdk.framework.authorize;

import android.content.Intent;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.FakeActivity;

/** The page of a sign-in through the platform's app: it runs the API client's SSO processor. */
public class SSOAuthorizer extends FakeActivity {
	private final BaseApi helper;
	private final SSOListener listener;
	private SSOProcessor processor;

	public SSOAuthorizer(BaseApi helper, SSOListener listener) {
		this.helper = helper;
		this.listener = listener;
	}

	public SSOListener getSSOListener() {
		return listener;
	}

	@Override
	public void onCreate() {
		processor = helper.getSSOProcessor(this);
		// Without a processor the page closes and the listener gets onFailed naming the platform.
		if (processor == null) {
			finish();
			listener.onFailed(new Throwable(helper.getPlatform().getName() + " has no sign-in through its app"));
			return;
		}
		processor.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// processor is null before onCreate or when none was given, so such callbacks are dropped.
		if (processor != null) {
			processor.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (processor != null) {
			processor.onNewIntent(intent);
		}
	}
}
