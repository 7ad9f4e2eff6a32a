package cn.sharesdk.framework;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.SSOAuthorizer;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.SSOProcessor;

/** The base of a platform's API client: its authorize page and the web sign-in through it. */
public abstract class BaseApi {
	protected final Platform platform;
	private AuthorizeListener authorizeListener;

	public BaseApi(Platform platform) {
		this.platform = platform;
	}

	public Platform getPlatform() {
		return platform;
	}

	protected int getPlatformId() {
		return platform.getPlatformId();
	}

	public AuthorizeListener getAuthorizeListener() {
		return authorizeListener;
	}

	/** Shows the authorize page; its web client reports the sign-in to the listener. */
	protected void authorize(AuthorizeListener listener) {
		// Stored before the page is shown, so getAuthorizeListener returns this listener from then
		// on.
		authorizeListener = listener;
		AuthorizeContext page = new AuthorizeContext();
		page.setAuthorizeListener(listener);
		page.show(this);
	}

	/** Signs in through the platform's app, on a page that runs getSSOProcessor's processor. */
	protected void authorizeWithSSO(SSOListener listener) {
		// No intent is passed, so the shell Activity gets no extras.
		new SSOAuthorizer(this, listener).show(platform.getContext(), null);
	}

	/** The processor that signs in through the platform's app, or null where there is none. */
	public SSOProcessor getSSOProcessor(SSOAuthorizer authorizer) {
		// Platforms that sign in through their own app override this; returning null means there
		// is no such processor.
		return null;
	}

	/**
	 * The page the web sign-in opens.
	 */
	public abstract String getAuthorizeUrl();

	/**
	 * The address the web sign-in returns to.
	 */
	public abstract String getRedirectUri();

	public abstract AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext context);
}
