package cn.sharesdk.framework.authorize;

import android.os.Bundle;

/** Receives the end of a sign-in: the token values, an error or the user's cancel. */
public interface AuthorizeListener {
	/**
	 * The values the platform's web client read from the redirect.
	 */
	void onComplete(Bundle values);

	void onError(Throwable t);

	void onCancel();
}
