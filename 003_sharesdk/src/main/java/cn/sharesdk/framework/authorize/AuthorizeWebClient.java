package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

/** The web client of the authorize page: a platform's subclass reads the redirect that ends the sign-in. */
public class AuthorizeWebClient extends WebViewClient {
	protected AuthorizeContext activity;
	protected String redirectUri;
	protected AuthorizeListener listener;

	public AuthorizeWebClient(AuthorizeContext context) {
		activity = context;
		// Needs show(BaseApi) to have set the helper. A later change of redirect URI or listener
		// is not seen here.
		redirectUri = context.getAuthorizeHelper().getRedirectUri();
		listener = context.getAuthorizeHelper().getAuthorizeListener();
	}
}
