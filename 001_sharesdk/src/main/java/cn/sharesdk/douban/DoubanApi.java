/*
 * Wraps Douban's OAuth 2 and REST endpoints for one platform. Callers first set the client id,
 * secret and redirect URI. getAuthorizeUrl then sends the user to the web consent page,
 * requestAccessToken trades the returned code for a token, and setAccessToken stores that token.
 * Every later request adds the stored token as a Bearer Authorization header, including user info,
 * status posts, follower lists and generic requests, so setAccessToken must run before them. A
 * single shared instance holds this state, and all traffic goes through the shared HttpRequester.
 */
package cn.sharesdk.douban;

import android.text.TextUtils;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.network.HttpRequester;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Douban开放平台的接口处理对象 */
public class DoubanApi extends BaseApi {
	/**
	 * Used when setScopes was never called or was given null; getAuthorizeUrl joins these with
	 * commas into the scope parameter.
	 */
	private static final String[] DEFAULT_SCOPES = {
		"shuo_basic_r",
		"shuo_basic_w",
		"community_advanced_doumail_r",
		"community_advanced_doumail_w",
		"douban_basic_common",
		"community_basic_note",
		"community_basic_photo",
		"book_basic_r",
		"movie_basic_r",
		"music_basic_r",
		"event_basic_r",
		"event_basic_w",
	};

	/**
	 * Created by the first getInstance call; later calls return this same object and ignore the
	 * platform they pass.
	 */
	private static DoubanApi instance;

	private HttpRequester httpHelper;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String[] scopes;
	/**
	 * Set by setAccessToken and read again each time a request builds its Bearer header, so a new
	 * token takes effect on the next call.
	 */
	private String accessToken;

	/** 取得Douban接口处理对象 */
	public static DoubanApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new DoubanApi(platform);
		}
		return instance;
	}
	
	private DoubanApi(Platform platform) {
		super(platform);
		httpHelper = HttpRequester.getInstance();
	}

	/** 设置客户端信息，在进行授权或接口调用之前必须设置 */
	public void setClientInfo(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/** 设置软件的回调页 */
	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	/** 返回回调页 */
	@Override
	public String getRedirectUri() {
		return redirectUri;
	}

	/** 设置权限集合 */
	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}

	/** 返回Web授权页面的地址 */
	@Override
	public String getAuthorizeUrl() {
		/*
		 * https://www.douban.com/service/auth2/auth?
		 * client_id=YOUR_API_KEY&
		 * redirect_uri=YOUR_CALLBACK&
		 * scope=SCOPES&
		 * response_type=code
		 */
		StringBuilder builder = new StringBuilder();
		builder.append("/service/auth2/auth").append('?');
		// Client id and redirect URI are appended exactly as stored, so setClientInfo and
		// setRedirectUri must run before this.
		builder.append("client_id=").append(clientId).append('&');
		builder.append("redirect_uri=").append(redirectUri).append('&');
		builder.append("scope=");
		// A null field falls back to DEFAULT_SCOPES, while an empty array gives an empty scope
		// value.
		String[] scopes = this.scopes == null? DEFAULT_SCOPES: this.scopes;
		for (int i = 0; i < scopes.length; i++) {
			// A comma goes before every item but the first, so {"a","b","c"} becomes scope=a,b,c
			// with no trailing comma.
			if (i > 0) {
				builder.append(',');
			} 
			builder.append(scopes[i]);
		}
		builder.append('&');
		builder.append("response_type=").append("code");
		// The event is logged under the path alone; the host is only prefixed in the return below.
		ShareSDK.logApiEvent("/service/auth2/auth", getPlatformId());
		return "https://www.douban.com" + builder.toString();
	}
	
	/** 取得Web授权对应的WebviewClient */
	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext webAct) {
		return new DoubanAuthorizeClient(webAct);
	}
	
	/** 执行授权 */
	public void authorize(AuthorizeListener listener) {
		super.authorize(listener);
	}

	/** 请求令牌 */
	public String requestAccessToken(String code) {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("client_id", this.clientId));
		params.add(new KVPair<String>("client_secret", this.clientSecret));
		params.add(new KVPair<String>("redirect_uri", this.redirectUri));
		// Standard authorization-code grant: the code from the redirect plus the client
		// credentials and the same redirect URI used in the authorize URL.
		params.add(new KVPair<String>("grant_type", "authorization_code"));
		params.add(new KVPair<String>("code", code));

		String res = httpHelper.httpPost("https://www.douban.com/service/auth2/token", params, "/service/auth2/token", getPlatformId());
		// A null or empty reply becomes "{}", so callers always receive JSON object text they can
		// parse.
		if (res == null || res.length() <= 0) {
			res = "{}";
		}
		return res;
	}
	
	/** 设置用户的令牌 */
	public void setAccessToken(String token) {
		accessToken = token;
	}
	
	/** 请求用户的信息
	 * @param uid 设为null，请求当前用户的信息 */
	public String requestUserInfo(String uid) {
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
		// A null uid asks for the current user, giving the path /v2/user/~me; otherwise the id is
		// used as given, e.g. /v2/user/123.
		String path = "/v2/user/" + (uid == null? "~me" : uid);
		String url = "https://api.douban.com" + path;
		return httpHelper.httpGet(url, null, headers, null, path, getPlatformId());
	}

	/** 发布一条新广播。 
	 * @param text 广播内容
	 * @param imagePath 图片路径，设为null表示不带图片 */
	public String publishStatus(String text, String imagePath) {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		// The client id travels as the source field next to the text.
		params.add(new KVPair<String>("source", clientId));
		params.add(new KVPair<String>("text", text));
		
		KVPair<String> image = null;
		// A null or empty path means no image part, so the post is text only.
		if (!TextUtils.isEmpty(imagePath)) {
			image = new KVPair<String>("image", imagePath);
		}
		
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
		return httpHelper.httpPost("https://api.douban.com/shuo/v2/statuses/",
                params, image, headers, null,
                "/shuo/v2/statuses/", getPlatformId());
	}
	
	/** 发出通用http请求 
	 * @param url 请求的url 
	 * @param method GET或POST
	 * @param params 请求参数
	 * @param files 需要上传的文件
	 */
	@SuppressWarnings("unchecked")
	public String httpRequest(String url, String method, HashMap<String, Object> params, HashMap<String, String> files) throws Throwable{
		// A missing method returns null at once; a method other than GET or POST in any letter
		// case also returns null, because res is never assigned.
		if (method == null) return null;
		ArrayList<KVPair<String>> kvpairs = null;
		// A null or empty map leaves kvpairs null; each value is turned into text with
		// String.valueOf, so a null value is sent as "null".
		if (params != null && params.size() > 0){
			kvpairs = new ArrayList<KVPair<String>>();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				KVPair<String> kvPair = new KVPair<String>(entry.getKey(), String.valueOf(entry.getValue()));
				kvpairs.add(kvPair);
			}
		}

		// 只保留最后一个文件
		KVPair<String> filePair = null;
		if (files != null && files.size() > 0) {
			// Each entry overwrites filePair, and HashMap iteration order is not defined, so with
			// several files which one is kept is not predictable.
			for (Map.Entry<String, String> entry : files.entrySet()) {
				filePair = new KVPair<String>(entry.getKey(), entry.getValue());
			}
		}
		
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));

		String res = null;
		
		ArrayList<KVPair<String>> networkParams = new ArrayList<KVPair<String>>();
		networkParams.add(new KVPair("http.useragent", System.getProperty("http.agent")));
		networkParams.add(new KVPair("http.protocol.content-charset", "utf-8"));
		networkParams.add(new KVPair("http.protocol.element-charset", "US-ASCII"));
		ArrayList<KVPair<String>> networkTimeOut = null;
		// Uppercasing lets "get" or "Post" match as well.
		if ("GET".equals(method.toUpperCase())) {
			res = httpHelper.httpGet(url, kvpairs, headers, networkTimeOut);
		}else if ("POST".equals(method.toUpperCase())) {
			res = httpHelper.httpPost(url, kvpairs, filePair, headers, networkTimeOut);
		}
		return res;
	}
	
	/** 
	 * 返回密友列表数据
	 * @param uid 用户的数字id，非数字时返回null
	 */
	public HashMap<String, Object> getFollowing(String uid) {
		// The uid must parse as a long; any throwable from R.parseLong makes the method return
		// null before any request is made.
		boolean numberId = true;
		try {
	    	R.parseLong(uid);
	    }catch(Throwable t){
	    	numberId = false;
	    }
	    
	    if (!numberId) return null;

		String api = "/shuo/v2/users/" + uid + "/following";
		// A null or empty reply gives null; otherwise the JSON body becomes a map.
		String result = requestApi(api);
		if (!TextUtils.isEmpty(result)) {
			return new JsonMapper().jsonToMap(result);
		}else {
			return null;
		}
	}

	/** 
	 * 返回与某人共同关注的用户数据
	 * 
	 * @param uid 用户的数字id，非数字时返回null
	 */
	public HashMap<String, Object> getFollowInCommon(String uid) {
		// Same numeric check and flow as getFollowing; only the path ends in follow_in_common.
		boolean numberId = true;
		try {
	    	R.parseLong(uid);
	    }catch(Throwable t){
	    	numberId = false;
	    }
	    
	    if (!numberId) return null;

		String api = "/shuo/v2/users/" + uid + "/follow_in_common";
		String result = requestApi(api);
		if (!TextUtils.isEmpty(result)) {
			return new JsonMapper().jsonToMap(result);
		}else {
			return null;
		}
	}

	/** 
	 * 返回特定用户的听众数据
	 * @param uid 用户的数字id，非数字时返回null
	 */
	public HashMap<String, Object> getFollowers(String uid) {
		// Same numeric check and flow as getFollowing; only the path ends in followers.
		boolean numberId = true;
		try {
	    	R.parseLong(uid);
	    }catch(Throwable t){
	    	numberId = false;
	    }
	    
	    if (!numberId) return null;

		String api = "/shuo/v2/users/" + uid + "/followers";
		String result = requestApi(api);
		if (!TextUtils.isEmpty(result)) {
			return new JsonMapper().jsonToMap(result);
		}else {
			return null;
		}
	}
	
	/** 请求一条api接口地址，该接口不需要提供客户端ID与密钥，但是需要令牌 */
	public String requestApi(String api) {
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
		// api is appended directly after the host, so it must start with '/', e.g.
		// "/shuo/v2/users/1/followers".
		String url = "https://api.douban.com" + api;
		return httpHelper.httpGet(url, null, headers, null, api, getPlatformId());
	}

}
