package cn.sharesdk.framework.authorize;

import android.content.Intent;

/** Signs in through the platform's app, from the page that the SSOAuthorizer shows, and reports to its listener. */
public abstract class SSOProcessor {
	protected final SSOAuthorizer authorizeContext;
	protected final SSOListener listener;

	public SSOProcessor(SSOAuthorizer authorizer) {
		authorizeContext = authorizer;
		// Read once, at construction, so the authorizer must hold its listener before
		// getSSOProcessor runs.
		listener = authorizer.getSSOListener();
	}

	/**
	 * Called from the authorizer's onCreate, once the processor exists.
	 */
	public abstract void start();

	/** The app's result, for the request that the processor started. */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** The app's reply, sent back to the page. */
	protected void onNewIntent(Intent data) {
	}
}
