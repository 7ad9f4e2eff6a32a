package cn.sharesdk.framework;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;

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
		authorizeListener = listener;
		AuthorizeContext.show(this);
	}

	public abstract String getAuthorizeUrl();

	public abstract String getRedirectUri();

	public abstract AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext context);
}
