/*
 * Sends HTTP requests to Douban's OAuth and API hosts for the Douban platform, as a lazily created
 * singleton that holds the app keys, redirect URI, scopes and access token. Douban sets the keys
 * and redirect URI before authorize. getAuthorizeUrl builds the login page address, and
 * DoubanWebClient later calls requestAccessToken with the returned code. setAccessToken must run
 * before the API methods, because each one puts accessToken into a Bearer Authorization header.
 * The API requests share the same three HTTP properties and go through the shared HttpRequester.
 */
package cn.sharesdk.douban;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.BaseApi;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 豆瓣 api 客户端
 */
public class DoubanClient extends BaseApi {
	// 默认授权范围
	private static final String[] defaultScopes = {"shuo_basic_r", "shuo_basic_w",
																"community_advanced_doumail_r",
																"community_advanced_doumail_w",
																"douban_basic_common",
																"community_basic_note",
																"community_basic_photo",
																"book_basic_r",
																"movie_basic_r", "music_basic_r",
																"event_basic_r", "event_basic_w"};
	/**
	 * clientId is sent as client_id during OAuth and also as the "source" form field in
	 * postStatus.
	 */
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	/**
	 * accessToken is set only through setAccessToken and read by every API call.
	 */
	private String accessToken;
	
	/**
	 * Creation is lazy and unsynchronized. The first Platform passed is the one bound, and the
	 * argument is ignored once the instance exists.
	 */
	private static DoubanClient instance;
	private HttpRequester http;
	private String[] scopes;
	
	public static DoubanClient getInstance(Platform douban) {
		if (instance == null) {
			instance = new DoubanClient(douban);
		}
		return instance;
	}
	
	private DoubanClient(Platform douban) {
		super(douban);
		http = HttpRequester.getInstance();
	}
	
	public void setClientKeys(String id, String secret) {
		clientId = id;
		clientSecret = secret;
	}
	
	public void setRedirectUri(String uri) {
		redirectUri = uri;
	}
	
	@Override
	public String getRedirectUri() {
		return redirectUri;
	}
	
	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}
	
	@Override
	public String getAuthorizeUrl() {
		StringBuilder builder = new StringBuilder();
		String url = "/service/auth2/auth";
		
		builder.append(url).append('?');
		builder.append("client_id=").append(clientId).append('&');
		builder.append("redirect_uri=").append(redirectUri).append('&');
		builder.append("scope=");
		String[] scopes = this.scopes;
		// Null scopes use defaultScopes. An empty array leaves the scope value empty.
		if (scopes == null) {
			scopes = defaultScopes;
		}
		for(int i = 0; i < scopes.length; i++) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append(scopes[i]);
		}
		builder.append('&');
		builder.append("response_type=").append("code");
		
		// The path is logged with the platform id before the URL is returned.
		ShareSDK.logApiEvent(url, getPlatformId());
		return "https://www.douban.com" + builder.toString();
	}
	
	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext webAct) {
		// DoubanWebClient watches the WebView for the redirect that carries the authorization
		// code.
		return new DoubanWebClient(webAct);
	}

	public void authorize(final AuthorizeListener l) {
		super.authorize(l);
	}
	
	/**
	 * A null or empty reply becomes "{}", so the caller always gets a JSON string to parse.
	 */
	public String requestAccessToken(String code) {
		// 步骤2：通过Authorization Code获取Access Token
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("client_id", clientId));
		params.add(new KVPair<String>("client_secret", clientSecret));
		params.add(new KVPair<String>("redirect_uri", redirectUri));
		// This is the authorization_code grant. The same redirect_uri as in the authorize URL is
		// sent.
		params.add(new KVPair<String>("grant_type", "authorization_code"));
		params.add(new KVPair<String>("code", code));
		String url = "/service/auth2/token";
		String domain = "https://www.douban.com";
		String response = http.httpPost(domain + url, params, url, getPlatformId());
		
		if (response != null && response.length() > 0) {
			return response;
		}
		return "{}";
	}
	
	public void setAccessToken(String token) {
		this.accessToken = token;
	}
	
	public String getUserInfo(String uid) {
		// Each API call builds the same Bearer header and the same three HTTP properties. Only the
		// URL differs.
		ArrayList<KVPair<String>> headerList = new ArrayList<KVPair<String>>();
		headerList.add(new KVPair<String>("Authorization", "Bearer " + accessToken));

		ArrayList<KVPair<String>> propertyList = new ArrayList<KVPair<String>>();
		propertyList.add(new KVPair<String>("http.useragent", System.getProperty("http.agent")));
		propertyList.add(new KVPair<String>("http.protocol.content-charset", "utf-8"));
		propertyList.add(new KVPair<String>("http.protocol.element-charset", "US-ASCII"));
		
		// A null uid requests "/v2/user/~me". Otherwise the uid is appended as it is, for example
		// "/v2/user/123".
		String path = "/v2/user/" + (uid == null ? "~me" : uid);
		String url = "https://api.douban.com" + path;
		String resp = http.httpGet(url, null, headerList, propertyList, path, getPlatformId());
		return resp;
	}
	
	/**
	 * The image is a local file path uploaded as the "image" part. It is sent
	 * only when non-empty, with source and text as form fields.
	 */
	public String postStatus(String text, String imagePath) {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		// The app key is sent as "source" next to the status text.
		KVPair<String> source = new KVPair<String>("source", clientId);
		params.add(source);
		params.add(new KVPair<String>("text", text));
		
		KVPair<String> image = null;
		if (!TextUtils.isEmpty(imagePath)) {
			image = new KVPair<String>("image", imagePath);
		}
		
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));

		ArrayList<KVPair<String>> properties = new ArrayList<KVPair<String>>();
		properties.add(new KVPair<String>("http.useragent", System.getProperty("http.agent")));
		properties.add(new KVPair<String>("http.protocol.content-charset", "utf-8"));
		properties.add(new KVPair<String>("http.protocol.element-charset", "US-ASCII"));
		// The trailing slash is kept both here and in the logged path.
		String url = "https://api.douban.com/shuo/v2/statuses/";
		String resp = http.httpPost(url, params, image, headers, properties, "/shuo/v2/statuses/", getPlatformId());
		return resp;
	}
	
	/** 发送自定义协议 */
	public String doRequest(String url, String method, HashMap<String, Object> paras, HashMap<String, String> files) throws Throwable {
		// A null method gives null with no request. Each parameter value goes through
		// String.valueOf, and a null or empty map sends no parameters.
		if (method == null) {
			return null;
		}
		ArrayList<KVPair<String>> parameters = null;
		if (paras != null && paras.size() > 0) {
			parameters = new ArrayList<KVPair<String>>();
			for (Map.Entry<String, Object> ent : paras.entrySet()) {
				parameters.add(new KVPair<String>(ent.getKey(), String.valueOf(ent.getValue())));
			}
		}
		
		KVPair<String> image = null;
		// Only one file is sent: each entry overwrites image, so the entry iterated last wins.
		if (files != null && files.size() > 0) {
			for (Map.Entry<String, String> ent : files.entrySet()) {
				image = new KVPair<String>(ent.getKey(), ent.getValue());
			}
		}
		
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));

		ArrayList<KVPair<String>> properties = new ArrayList<KVPair<String>>();
		properties.add(new KVPair<String>("http.useragent", System.getProperty("http.agent")));
		properties.add(new KVPair<String>("http.protocol.content-charset", "utf-8"));
		properties.add(new KVPair<String>("http.protocol.element-charset", "US-ASCII"));
		String resp = null;
		// The method is matched case-insensitively. Verbs other than GET and POST leave resp null.
		// These overloads take no path or platform id.
		if ("GET".equals(method.toUpperCase())) {
			resp = http.httpGet(url, parameters, headers, properties);
		} else if ("POST".equals(method.toUpperCase())) {
			resp = http.httpPost(url, parameters, image, headers, properties);
		}
		return resp;
	}
	
	public HashMap<String, Object> getFollowing(String uid) {
		// The uid must parse as a long. If that call throws, null is returned without a request,
		// so a screen name such as "abc" yields null.
		boolean isNum = true;
		try {
			R.parseLong(uid);
		} catch(Throwable t) {
			isNum = false;
		}
		
		if (!isNum) {
			return null;
		}
		
		String url = "/shuo/v2/users/" + uid + "/following" ;
		String resp = requestApi(url);
		// An empty or null reply gives null instead of a map.
		if (!TextUtils.isEmpty(resp)) {
			return new JsonMapper().jsonToMap(resp);
		}
		return null;
	}
	
	/**
	 * Follows the same numeric check and empty-reply rule as getFollowing, for the
	 * follow_in_common endpoint.
	 */
	public HashMap<String, Object> getFollowInCommon(String uid) {
		boolean isNum = true;
		try {
			R.parseLong(uid);
		} catch(Throwable t) {
			isNum = false;
		}
		
		if (!isNum) {
			return null;
		}
		
		String url = "/shuo/v2/users/" + uid + "/follow_in_common" ;
		String resp = requestApi(url);
		if (!TextUtils.isEmpty(resp)) {
			return new JsonMapper().jsonToMap(resp);
		}
		return null;
	}
	
	/**
	 * Follows the same numeric check and empty-reply rule, for the followers endpoint.
	 */
	public HashMap<String, Object> getFollowers(String uid) {
		boolean isNum = true;
		try {
			R.parseLong(uid);
		} catch(Throwable t) {
			isNum = false;
		}
		
		if (!isNum) {
			return null;
		}
		
		String url = "/shuo/v2/users/" + uid + "/followers" ;
		String resp = requestApi(url);
		if (!TextUtils.isEmpty(resp)) {
			return new JsonMapper().jsonToMap(resp);
		}
		return null;
	}
	
	public String requestApi(String subUrl) {
		ArrayList<KVPair<String>> headerList = new ArrayList<KVPair<String>>();
		headerList.add(new KVPair<String>("Authorization", "Bearer " + accessToken));

		ArrayList<KVPair<String>> propertyList = new ArrayList<KVPair<String>>();
		propertyList.add(new KVPair<String>("http.useragent", System.getProperty("http.agent")));
		propertyList.add(new KVPair<String>("http.protocol.content-charset", "utf-8"));
		propertyList.add(new KVPair<String>("http.protocol.element-charset", "US-ASCII"));
		
		String path = subUrl;
		String url = "https://api.douban.com" + path;
		String resp = http.httpGet(url, null, headerList, propertyList, path, getPlatformId());
		return resp;
	}
	
}
