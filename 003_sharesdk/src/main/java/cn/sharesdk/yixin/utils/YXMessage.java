package cn.sharesdk.yixin.utils;

import android.os.Bundle;

/** A message that the Yixin app sent back to the app: the extras of its callback intent. */
public class YXMessage {
	public final Bundle data;

	/**
	 * Kept as given; YixinHandlerActivity always passes a Bundle, never null.
	 */
	public YXMessage(Bundle data) {
		this.data = data;
	}
}
