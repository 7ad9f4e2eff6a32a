package cn.sharesdk.yixin.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Activity that the Yixin app calls back: it reports the answer to the share that waits for it,
 * hands the callback intent's message to onReceiveMessageFromYX, then closes.
 */
public class YixinHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Lets a later getIntent return this callback instead of the first one.
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		// No intent, or no extras, gives an empty Bundle, so neither callback sees null.
		Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
		// The waiting share hears first, then the subclass hook.
		YixinShareCallback.onResponse(extras);
		onReceiveMessageFromYX(new YXMessage(extras));
		finish();
	}

	/** The message that the Yixin app sent. */
	public void onReceiveMessageFromYX(YXMessage msg) {
	}
}
