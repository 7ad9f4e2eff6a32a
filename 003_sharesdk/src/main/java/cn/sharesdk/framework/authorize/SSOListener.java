package cn.sharesdk.framework.authorize;

import android.os.Bundle;

/** Receives the end of a sign-in through the platform's app: the token values, a failure or the user's cancel. */
public interface SSOListener {
	void onComplete(Bundle values);

	/**
	 * Also reports a platform that has no sign-in through its app.
	 */
	void onFailed(Throwable t);

	void onCancel();
}
