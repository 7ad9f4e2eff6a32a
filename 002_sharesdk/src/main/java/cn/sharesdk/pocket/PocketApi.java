/*
 * Talks to Pocket's HTTP API with a two-step token exchange, then saves items. getAuthorizeUrl
 * posts the consumer key and redirect URI and keeps the returned code as requestToken. It then
 * builds the mobile authorize page URL from that code. After the redirect, PocketWebClient (made
 * by getAuthorizeWebviewClient) calls requestAccessToken, which posts the consumer key and that
 * code and returns the raw body. addItem posts a link using the token stored in the platform db.
 * One lazily created instance holds consumerKey and requestToken, so setConsumerKey must come
 * first and getAuthorizeUrl must run before requestAccessToken.
 */
package cn.sharesdk.pocket;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.BaseApi;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;

/** Pocket API */
public class PocketApi extends BaseApi {
	/**
	 * Created on the first getInstance call; later calls return it and ignore their platform
	 * argument.
	 */
	private static PocketApi instance;
	/** 用于调用HTTP的Pocket API（此处调用HTTP请求服务器获取用户token等,不是授权登录） */
	private final HttpRequester apiClient = HttpRequester.getInstance();
	/** 平台在使用时请自行设置 ConsumerKey */
	private String consumerKey;
	/** PocketApi Request token */
	private String requestToken;
	
	public static PocketApi getInstance(Platform platform) {
		if (PocketApi.instance == null) {
			PocketApi.instance = new PocketApi(platform);
		}
		return PocketApi.instance;
	}
	
	public PocketApi(Platform platform) {
		super(platform);
	}
	
	public cn.sharesdk.framework.authorize.AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext activityWrapper) {
		return new PocketWebClient(activityWrapper);
	}
	/** 获取认证的URL,并用于显示 */
	public String getAuthorizeUrl() {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>(2);
		params.add(new KVPair<String>("consumer_key", consumerKey));
		params.add(new KVPair<String>("redirect_uri", getRedirectUri()));
		try {
			// A body such as "code=abc" sets requestToken to "abc". A null body makes trim throw,
			// which is caught below, and the method returns null.
			String rst = this.apiClient.httpPost("https://getpocket.com/v3/oauth/request", params, "/v3/oauth/request", getPlatformId()).trim();
			// "code="
			if (rst.startsWith("code=")) {
				// 认证成功
				requestToken = rst.substring("code=".length());
				// Pocket授权地址
				return "https://getpocket.com/auth/authorize?mobile=1&request_token=" + requestToken + "&redirect_uri=" + getRedirectUri();
			} else {
				// Any other body is only logged, and null is returned as no page URL.
				cn.sharesdk.framework.utils.SdkLog.info("response incorrect: %s", rst);
			}
		} catch(Throwable t) {
			cn.sharesdk.framework.utils.SdkLog.error(t);
		}
		return null;
	}
	
	/**
	 * The same value is sent in the request-token post and put into the authorize page URL.
	 */
	public String getRedirectUri() {
		return "http://share.example/pocket";
	}
	
	/** 用于设置ConsumeKey */
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}
	
	public void authorize(AuthorizeListener l) {
		super.authorize(l);
	}
	
	/** 访问Pocket验证码，得到Poscket Token */
	public String requestAccessToken() {
		String url = "https://getpocket.com/v3/oauth/authorize";
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("consumer_key", consumerKey));
		params.add(new KVPair<String>("code", requestToken));

		try {
			// The raw body is returned unparsed; PocketWebClient splits it into key=value pairs.
			// On an exception it returns null.
			String rst = this.apiClient.httpPost(url, params, "/v3/oauth/authorize", getPlatformId());
			return rst;
		} catch (Throwable t) {
			cn.sharesdk.framework.utils.SdkLog.error(t);
		}
		return null;
	}

	/** 添加一个文章到Pocket列表 */
	public HashMap<String, Object> addItem(String title, String url, String tags) {
		String urlStr = "https://getpocket.com/v3/add";
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("title", title));
		params.add(new KVPair<String>("url", url));
		params.add(new KVPair<String>("tags", tags));
		params.add(new KVPair<String>("consumer_key", consumerKey));
		// The token is the one Pocket.doAuthorize stored after sign-in.
		params.add(new KVPair<String>("access_token", platform.getDb().getToken()));
		try {
			String json = this.apiClient.httpPost(urlStr, params, null, null, "/v3/add", getPlatformId());
			// A non-empty body is parsed into a map. An empty body or an exception gives null,
			// which Pocket.doShare reports as "response is null".
			if (json != null && json.length() > 0) {
				return new JsonMapper().jsonToMap(json);
			}
		} catch (Throwable t) {
			cn.sharesdk.framework.utils.SdkLog.error(t);
		}
		return null;
	}

}
