package cn.sharesdk.evernote;

import cn.sharesdk.framework.authorize.AuthorizeContext;

import java.util.HashMap;

/**
 * The web client of EvernoteApi's sign-in: part 003's client reads the callback, and the verifier
 * is exchanged here through the EvernoteApi that asked for the request token.
 */
public class EvernoteAuthorizeWebViewClient extends EvernoteAuthorizeWebClient {

	public EvernoteAuthorizeWebViewClient(AuthorizeContext context) {
		super(context);
	}

	@Override
	protected HashMap<String, String> fetchAccessToken(String oauthVerifier) {
		// The platform of this sign-in picks the EvernoteApi, which must be the one that asked for
		// the request token.
		return EvernoteApi.getInstance(activity.getAuthorizeHelper().getPlatform()).requestAccessToken(oauthVerifier);
	}
}
