package cn.sharesdk.linkedin;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.network.KVPair;

import java.util.ArrayList;
import java.util.UUID;

/**
 * LinkedIn's OAuth 2 sign-in: the authorize page with a fresh state, and the exchange of the code
 * that the redirect carries for the access token.
 */
public class LinkedinTokenExchanger extends BaseApi {
	private static LinkedinTokenExchanger instance;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String state;

	/**
	 * The first platform given is kept; later calls return the same instance.
	 */
	public static LinkedinTokenExchanger getInstance(Platform platform) {
		if (instance == null) {
			instance = new LinkedinTokenExchanger(platform);
		}
		return instance;
	}

	private LinkedinTokenExchanger(Platform platform) {
		super(platform);
	}

	public void setAppKey(String clientId, String clientSecret, String redirectUri) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	/** The state of the latest authorize page, which its redirect must carry back. */
	public String getState() {
		return state;
	}

	/** Shows the authorize page; LinkedinWebAuthHelper reads its redirect. */
	@Override
	public void authorize(AuthorizeListener listener) {
		super.authorize(listener);
	}

	@Override
	public String getAuthorizeUrl() {
		// Each call makes a new random state, so a redirect from an earlier page no longer matches
		// getState.
		state = UUID.randomUUID().toString();
		return "https://www.linkedin.com/uas/oauth2/authorization?response_type=code&client_id=" + clientId
				+ "&state=" + state + "&redirect_uri=" + redirectUri;
	}

	/** The JSON reply of the token request for this code. */
	public String requestToken(String code) {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("grant_type", "authorization_code"));
		params.add(new KVPair<String>("code", code));
		// This must be the redirect URI that the authorize page was given.
		params.add(new KVPair<String>("redirect_uri", redirectUri));
		params.add(new KVPair<String>("client_id", clientId));
		params.add(new KVPair<String>("client_secret", clientSecret));
		return HttpRequester.getInstance().httpPost("https://www.linkedin.com/uas/oauth2/accessToken", params,
				"/uas/oauth2/accessToken", getPlatformId());
	}

	@Override
	public String getRedirectUri() {
		return redirectUri;
	}

	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext context) {
		return new LinkedinWebAuthHelper(context);
	}
}
