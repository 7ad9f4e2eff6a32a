package cn.sharesdk.flickr;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.OAuthClient;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.SdkLog;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Flickr's OAuth 1 sign-in: a request token for the app's consumer key, the authorize page for it,
 * and the access token for the verifier that the callback carries.
 */
public class FlickrApi extends BaseApi {
	private static final String OAUTH_URL = "https://www.flickr.com/services/oauth/";
	private static FlickrApi instance;
	private final OAuthClient signer = new OAuthClient();

	/**
	 * The first platform given is kept; later calls return the same instance.
	 */
	public static FlickrApi create(Platform platform) {
		if (instance == null) {
			instance = new FlickrApi(platform);
		}
		return instance;
	}

	private FlickrApi(Platform platform) {
		super(platform);
	}

	public void setAppKey(String consumerKey, String consumerSecret, String redirectUri) {
		signer.setConsumerAndCallback(consumerKey, consumerSecret, redirectUri);
	}

	/** Shows the authorize page; FlickrAuthorizeWebView reads its callback. */
	@Override
	public void authorize(AuthorizeListener listener) {
		super.authorize(listener);
	}

	/** Asks for a request token, and answers the authorize page's URL for it. */
	@Override
	public String getAuthorizeUrl() {
		// Any earlier token is cleared so that the request-token call is signed with the consumer
		// key alone.
		signer.setToken(null, null);
		Bundle token = R.decodeUrl(post("request_token", new KVPair<String>("oauth_callback", getRedirectUri())));
		// A refused request gives an empty reply, so there is no token and the URL is null.
		if (token.getString("oauth_token") == null) {
			return null;
		}
		// The request token must stay in the signer, because fetchAccessToken signs the verifier
		// with it.
		signer.setToken(token.getString("oauth_token"), token.getString("oauth_token_secret"));
		return OAUTH_URL + "authorize?perms=write&oauth_token=" + token.getString("oauth_token");
	}

	/** The form-encoded reply of the access token request for this verifier, empty when refused. */
	public String fetchAccessToken(String verifier) {
		return post("access_token", new KVPair<String>("oauth_verifier", verifier));
	}

	/** The reply to this step's signed request; a refused one is logged and answered empty. */
	private String post(String step, KVPair<String> param) {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(param);
		ArrayList<KVPair<String>> headers = signer.buildAuthorizationHeader(signer.signPost(OAUTH_URL + step, params));
		try {
			return HttpRequester.getInstance().httpPost(OAUTH_URL + step, params, null, headers, "/services/oauth/" + step, getPlatformId());
		} catch (Throwable t) {
			SdkLog.error(t);
			return "";
		}
	}

	@Override
	public String getRedirectUri() {
		return signer.getConfig().callback;
	}

	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext context) {
		return new FlickrAuthorizeWebView(context);
	}
}
