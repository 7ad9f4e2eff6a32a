/*
 * Signs and sends OAuth 1 calls for the service through one process-wide instance. setToken loads
 * the consumer pair and restoreToken the access pair. Each call then signs its URL and parameters,
 * builds an Authorization header from the signature, sends through HttpRequester and parses the
 * JSON body into a map. authorize shows AuthorizeHandler, whose web client later passes the typed
 * credentials to fetchAccessToken as an x_auth client_auth exchange. setToken must precede any
 * signing, and restoreToken must precede calls made as the user.
 */
package cn.sharesdk.instapaper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.utils.OAuthClient;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.utils.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InstapaperApi extends BaseApi {
	
	private OAuthClient requestHelper;
	private AuthorizeListener authorizeListener;
	private HttpRequester httpRequester;
	private static InstapaperApi instance;
	
	/**
	 * Created on the first call; later calls return the same object whatever platform they pass,
	 * so consumer and token state is shared by all callers.
	 */
	public static InstapaperApi getInstance(Platform platform) {
		if(instance == null)
			instance = new InstapaperApi(platform);
		return instance;
	}
	
	private InstapaperApi(Platform platform) {
		super(platform);
		requestHelper = new OAuthClient();
		httpRequester = HttpRequester.getInstance();
	}
	
	public void setToken(String clientId, String clientSecret) {
		// The OAuth client keeps the consumer pair with an empty callback and uses it to sign
		// every later request.
		requestHelper.setConsumerAndCallback(clientId, clientSecret, "");
	}
	
	public void restoreToken(String tokenString, String tokenSecretString) {
		requestHelper.setToken(tokenString, tokenSecretString);
	}
	
	public String getRedirectUri() {
		return "instapaper://none/";
	}
	
	public String getAuthorizeUrl() {
		// AuthorizeHandler compares incoming URLs with this value to decide when to show the local
		// login form.
		return "instapaper://auth/";
	}
	
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext activityHandler) {
		return new OAuthWebViewClient(activityHandler);
	}
	
	@Override
	public void authorize(AuthorizeListener listener) {
		// The listener is kept on the shared instance and also given to the handler before it is
		// shown.
		authorizeListener = listener;
		AuthorizeHandler handler = new AuthorizeHandler();
		handler.setAuthorizeListener(authorizeListener);
		handler.show(this);
	}
	
	public AuthorizeListener getAuthorizeListener() {
		return this.authorizeListener;
	}
	
	/**
	 * The result holds one key. On success, data holds the raw token body. On failure, status is
	 * set when the error message is a JSON object with a status field, and error otherwise; a null
	 * message becomes the text "null".
	 */
	public HashMap<String, String> fetchAccessToken(String username, String password) {
		HashMap<String, String> ret = new HashMap<String, String>();
		try {
			String url = "https://www.instapaper.com/api/1/oauth/access_token";
			String baseUrl = "/api/1/oauth/access_token";
			ArrayList<KVPair<String>> appendParams = new ArrayList<KVPair<String>>();
			appendParams.add(new KVPair<String>("x_auth_username", username));
			appendParams.add(new KVPair<String>("x_auth_password", password));
			appendParams.add(new KVPair<String>("x_auth_mode", "client_auth"));
			// The three x_auth fields are signed with the OAuth parameters and then posted as the
			// form body.
			ArrayList<KVPair<String>> oauthParams = requestHelper.signPost(url, appendParams);
			ArrayList<KVPair<String>> headers = requestHelper.buildAuthorizationHeader(oauthParams);
			String data = httpRequester.httpPost(url, appendParams, (KVPair) null, headers, baseUrl, getPlatformId());
			ret.put("data", data);
		} catch(Throwable t) {
			String msg = t.getMessage();
			// the server may report an error status as a JSON body
			if (msg != null && msg.startsWith("{\"") && msg.endsWith("}")) {
                JsonMapper json = new JsonMapper();
                HashMap<String, Object> map = json.jsonToMap(msg);
				if(map.containsKey("status")) {
					ret.put("status", String.valueOf(map.get("status")));
					return ret;
				}
	        }
			ret.put("error", "" + msg);
		}
		return ret;
	}
	
	public HashMap<String,Object> verifyCredentials(String account) {
		String url = "https://www.instapaper.com/api/1/account/verify_credentials";
		String baseUrl = "/api/1/account/verify_credentials";
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		ArrayList<KVPair<String>> oauthParams = requestHelper.signGet(url, params);
		ArrayList<KVPair<String>> headers = requestHelper.buildAuthorizationHeader(oauthParams);
		// The signature covers the URL with an empty parameter list; the account argument is not
		// part of the request.
		String data = httpRequester.httpGet(url, params, headers, null, baseUrl, getPlatformId());
		// A null or empty body yields null rather than an empty map.
		if(data != null && data.length() > 0) {
            JsonMapper json = new JsonMapper();
			return json.jsonToMap(data);
        }
		return null;
	}

	public HashMap<String, Object> addBookmark(String url, String title, String description) {
		String rawUrl = "https://www.instapaper.com/api/1/bookmarks/add";
		String baseUrl = "/api/1/bookmarks/add";
		ArrayList<KVPair<String>> appendParams = new ArrayList<KVPair<String>>();
		appendParams.add(new KVPair<String>("description", description));
		appendParams.add(new KVPair<String>("title", title));
		appendParams.add(new KVPair<String>("url", url));
		// description, title and url are signed and then posted as the form fields.
		ArrayList<KVPair<String>> oauthParams = requestHelper.signPost(rawUrl, appendParams);
		ArrayList<KVPair<String>> headers = requestHelper.buildAuthorizationHeader(oauthParams);
		String data = httpRequester.httpPost(rawUrl, appendParams, (KVPair) null, headers, baseUrl, getPlatformId());
		if(data != null && data.length() > 0) {
            JsonMapper json = new JsonMapper();
			return json.jsonToMap(data);
        }
		return null;
	}
	
	public HashMap<String, Object> request(String url, String method, HashMap<String, Object> params, HashMap<String, String> files) throws Throwable {
		if(method == null)
			return null;
		ArrayList<KVPair<String>> appendParams = new ArrayList<KVPair<String>>();
		if(params != null && params.size() > 0) {
			for(Map.Entry<String, Object> entry : params.entrySet()) {
				// Values are turned into strings, so a null value is sent as the text "null".
				appendParams.add(new KVPair<String>(entry.getKey(), String.valueOf(entry.getValue())));
			}
		}
		// only the last file entry is sent
		KVPair<String> fileParam = null;
		if(files != null && files.size() > 0) {
			for(Map.Entry<String, String> entry : files.entrySet()) { 
				fileParam = new KVPair<String>(entry.getKey(), entry.getValue());
			}
		}
		String response = null;
		// The method is matched ignoring case; any other method sends nothing, leaves response
		// null and returns null.
		if("GET".equals(method.toUpperCase())) {
			ArrayList<KVPair<String>> oauthParams = requestHelper.signGet(url, appendParams);
			ArrayList<KVPair<String>> headers = requestHelper.buildAuthorizationHeader(oauthParams);
			// A new HttpRequester is used here, called without the base URL and platform id that
			// the fixed endpoints pass.
			response = new HttpRequester().httpGet(url, appendParams, headers, null);
		} else if("POST".equals(method.toUpperCase())) {
			ArrayList<KVPair<String>> headers;
			if(files != null && files.size() > 0) {
				// multipart uploads are signed without the form parameters
				ArrayList<KVPair<String>> oauthParams = requestHelper.signPost(url, new ArrayList<KVPair<String>>());
				headers = requestHelper.buildAuthorizationHeader(oauthParams);
				headers.remove(1);
			} else {
				ArrayList<KVPair<String>> oauthParams = requestHelper.signPost(url, appendParams);
				headers = requestHelper.buildAuthorizationHeader(oauthParams);
			}
			response = new HttpRequester().httpPost(url, appendParams, fileParam, headers, null);
		} 
		if(response != null && response.length() > 0) {
            JsonMapper json = new JsonMapper();
			return json.jsonToMap(response);
        }
		return null;
	}

}
