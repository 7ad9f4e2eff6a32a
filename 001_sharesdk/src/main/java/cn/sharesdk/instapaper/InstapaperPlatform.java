/*
 * Wraps the Instapaper API through one shared instance that pairs an OAuth client, which signs
 * each request, with the shared HTTP requester that sends it. saveOAuthToken and saveOAuthSecret
 * load the signing client's keys, and every signed call below uses whatever keys they last stored.
 * fetchAccessToken trades a username and password for a token. The other calls return the JSON
 * reply parsed into a map, or null when the body is empty.
 */
package cn.sharesdk.instapaper;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.OAuthClient;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Instapaper平台的接口实现*/
public class InstapaperPlatform extends BaseApi {
	/**
	 * Holds the consumer and token pairs set through the two save methods and produces the OAuth
	 * headers for every request below.
	 */
	private OAuthClient requester;
	private HttpRequester httpRequester;
	private static InstapaperPlatform instance;
	private AuthorizeListener authorizeListener;
	
	/**
	 * Lazily creates one instance; later calls return it and ignore the platform they pass.
	 */
	public static InstapaperPlatform getInstance(Platform platform) {
		if (instance == null) {
			instance = new InstapaperPlatform(platform);
		}
		return instance;
	}
	
	private InstapaperPlatform(Platform platform) {
		super(platform);
		requester = new OAuthClient();
		httpRequester = HttpRequester.getInstance();
	}
	
	/**
	 * Stores the pair as the consumer key and secret, with an empty callback, on the signing
	 * client.
	 */
	public void saveOAuthToken(String token, String tokenSecret) {
		requester.setConsumerAndCallback(token, tokenSecret, "");
	}
	
	/**
	 * Stores the pair as the access token and secret used in later signatures.
	 */
	public void saveOAuthSecret(String oauth_token, String oauth_token_secret) {
		requester.setToken(oauth_token, oauth_token_secret);
	}
	
	@Override
	public String getRedirectUri() {
		return "instapaper://none/";
	}

	@Override
	public String getAuthorizeUrl() {
		return "instapaper://auth/";
	}

	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext webAct) {
		return new OAuthWebViewClient(webAct);
	}

	/** Shows the login page; the listener is kept so getAuthorizeListener can return it. */
	@Override
	public void authorize(AuthorizeListener listener) {
		authorizeListener = listener;
		AuthorizeHandler authorizer = new AuthorizeHandler();
		authorizer.setAuthorizeListener(authorizeListener);
		authorizer.show(this);
	}
	
	@Override
	public AuthorizeListener getAuthorizeListener() {
		return authorizeListener;
	}
	
	/**
	 * Signed xAuth POST (x_auth_mode client_auth) with the credentials sent as body params. On
	 * success the map holds only "data", the raw reply. On failure, a message shaped like a JSON
	 * object with a "status" key yields just that status as text. Any other failure yields
	 * "error", where a null message becomes the text "null".
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, String> fetchAccessToken(String username, String password) {
		HashMap<String, String> res = new HashMap<String, String>();
		try {
			String url = "https://www.instapaper.com/api/1/oauth/access_token";
			ArrayList<KVPair> params = new ArrayList<KVPair>();
			params.add(new KVPair("x_auth_username", username));
			params.add(new KVPair("x_auth_password", password));
			params.add(new KVPair("x_auth_mode", "client_auth"));
		
			ArrayList<KVPair> authHeaders = requester.signPost(url, params);
			ArrayList<KVPair> reqHeaders = requester.buildAuthorizationHeader(authHeaders);
			String helperRes = httpRequester.httpPost(url, params, null, reqHeaders, "/api/1/oauth/access_token", getPlatformId());
			
			res.put("data", helperRes);
		} catch(Throwable t) {
			String msg = t.getMessage();
			if (msg != null && msg.startsWith("{\"") && msg.endsWith("}")) {
				JsonMapper hashon = new JsonMapper();
				HashMap<String, Object> hashMsg = hashon.jsonToMap(msg);
				if (hashMsg.containsKey("status")) {
					res.put("status", String.valueOf(hashMsg.get("status")));
					return res;
				}
			}
			res.put("error", msg + "");
		}
		return res;
	}
	
	/**
	 * Signed GET with no parameters; there is no catch, so request exceptions reach the caller.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> verifyCredentials(String data) {
		String url = "https://www.instapaper.com/api/1/account/verify_credentials";
		ArrayList<KVPair> params = new ArrayList<KVPair>();
		
		ArrayList<KVPair> authHeaders = requester.signGet(url, params);
		ArrayList<KVPair> reqHeaders = requester.buildAuthorizationHeader(authHeaders);
		String helperRes = httpRequester.httpGet(url, params, reqHeaders, null, "/api/1/account/verify_credentials", getPlatformId());
		
		if (helperRes != null && helperRes.length() > 0) {
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hashMap = hashon.jsonToMap(helperRes);
			return hashMap;
		}
		
		return null;
	}
	
	/**
	 * The same params list is signed and then sent, so the signature covers exactly the posted
	 * description, title and url.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> addBookmark(String url, String title, String description) {
		String addUrl = "https://www.instapaper.com/api/1/bookmarks/add";
		ArrayList<KVPair> params = new ArrayList<KVPair>();
		params.add(new KVPair("description", description));
		params.add(new KVPair("title", title));
		params.add(new KVPair("url", url));
		
		ArrayList<KVPair> authHeaders = requester.signPost(addUrl, params);
		ArrayList<KVPair> reqHeaders = requester.buildAuthorizationHeader(authHeaders);
		
		String helperRes = httpRequester.httpPost(addUrl, params, null, reqHeaders, "/api/1/bookmarks/add", getPlatformId());
		
		if (helperRes != null && helperRes.length() > 0) {
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hashMap = hashon.jsonToMap(helperRes);
			return hashMap;
		}
		
		return null;
	}
	
	/**
	 * Params become string pairs via String.valueOf, and the type is matched against GET or POST
	 * ignoring case. A null or other type gives null. Each branch uses a fresh HttpRequester
	 * rather than the shared one.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> sendRequest(String url, String type,
			HashMap<String, Object> params, HashMap<String, String> headers) throws Throwable {
		if (type == null) {
			return null;
		}
		
		ArrayList<KVPair> reqParams = new ArrayList<KVPair>();
		if (params != null && params.size() > 0) {
			for (Map.Entry<String, Object> p : params.entrySet()) {
				KVPair kv = new KVPair(p.getKey(), String.valueOf(p.getValue()));
				reqParams.add(kv);
			}
		}
		
		KVPair reqHeader = null;
		if (headers != null && headers.size() > 0) {
			// Each entry overwrites the last, so with several headers the one kept depends on
			// HashMap iteration order.
			for (Map.Entry<String, String> p : headers.entrySet()) {
				KVPair kv = new KVPair(p.getKey(), p.getValue());
				reqHeader = kv;
			}
		}
		
		String res = null;
		ArrayList<KVPair> time = null;
		if ("GET".equals(type.toUpperCase())) {
			ArrayList<KVPair> sendHeaders = requester.signGet(url, reqParams);
			ArrayList<KVPair> reqHeaders = requester.buildAuthorizationHeader(sendHeaders);
			HttpRequester network = new HttpRequester();
			res = network.httpGet(url, reqParams, reqHeaders, time);
		} else if ("POST".equals(type.toUpperCase())) {
			ArrayList<KVPair> reqHeaders = null;
			// With custom headers the signature covers an empty parameter list, and the entry at
			// index 1 of the built headers is dropped; without them the request params are signed.
			if (headers != null && headers.size() > 0) {
				ArrayList<KVPair> kvs = new ArrayList<KVPair>();
				ArrayList<KVPair> sendHeaders = requester.signPost(url, kvs);
				reqHeaders = requester.buildAuthorizationHeader(sendHeaders);
				reqHeaders.remove(1);
			} else {
				ArrayList<KVPair> sendHeaders = requester.signPost(url, reqParams);
				reqHeaders = requester.buildAuthorizationHeader(sendHeaders);
			}
			HttpRequester network = new HttpRequester();
			res = network.httpPost(url, reqParams, reqHeader, reqHeaders, time);
		}
		
		if (res != null && res.length() > 0) {
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hashMap = hashon.jsonToMap(res);
			return hashMap;
		}
		return null;
	}

}
