package cn.sharesdk.douban;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.network.NameValuePair;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DoubanApi extends BaseApi {
	private static final String BASE_API = "https://www.douban.com";
	private static final String OAUTH2_AUTHORIZE = "/service/auth2/auth";
	private static final String OAUTH2_ACCESS_TOKEN = "/service/auth2/token";
	private static final String TWEET_API_URL =  "/shuo/v2/statuses/";
	private static final String USER_API_URL = "/v2/user/";
	/**
	 * Used when no scopes have been set; joined with commas in the authorize URL.
	 */
	private static final String[] DEFAULT_SCOPES = new String[] {
		"shuo_basic_r", "shuo_basic_w",
		"community_advanced_doumail_r", "community_advanced_doumail_w",
		"douban_basic_common", "community_basic_note", "community_basic_photo",
		"book_basic_r", "movie_basic_r", "music_basic_r",
		"event_basic_r", "event_basic_w",
	};
	/**
	 * Created by the first getInstance call. Later calls return it and ignore the platform they
	 * pass.
	 */
	private static DoubanApi instance;
	private HttpRequester requestHelper;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String accessToken;
	private String[] scopes;
	
	public static DoubanApi getInstance(Platform platform) {
		if(instance == null) {
			instance = new DoubanApi(platform);
		}
		return instance;
	}
	
	private DoubanApi(Platform platform) {
		super(platform);
		requestHelper = HttpRequester.getInstance();
	}
	
	public void setClientInfo(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}
	
	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}
	
	@Override
	public String getRedirectUri(){
		return this.redirectUri;
	}
	
	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}
	
	@Override
	public String getAuthorizeUrl() {
		StringBuilder b = new StringBuilder();
		b.append(OAUTH2_AUTHORIZE).append('?');
		b.append("client_id=").append(clientId).append('&');
		b.append("redirect_uri=").append(redirectUri).append('&');
		b.append("scope=");
		String[] ss = scopes;
		if(ss == null) {
			ss = DEFAULT_SCOPES;
		}
		for(int i = 0; i < ss.length; i++) {
			if(i > 0) b.append(',');
			b.append(ss[i]);
		}
		b.append('&');
		b.append("response_type=").append("code");
		// The authorize call is logged before the URL is returned.
		ShareSDK.logApiEvent(OAUTH2_AUTHORIZE, getPlatformId());
		return BASE_API + b.toString();
	}

	/**
	 * 获得显示授权页面的 WebviewClient
	 */
	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext context) {
		return new DoubanAuthorizeClient(context);
	}
	
	/** 开始执行授权操作 */
	public void startAuthorize(AuthorizeListener listener) {
		authorize(listener);
	}
	
	/**
	 * 请求AccessToken，在authorize的过程中，内部已调用，因此可不处理，只在获取新的token时使用
	 * @param code 验证码
	 * @return 返回access token
	 */
	public String requestAccessToken(String code) {
		// Posts the authorization_code grant form to the token endpoint.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("client_id", clientId));
		params.add(new NameValuePair("client_secret", clientSecret));
		params.add(new NameValuePair("redirect_uri", redirectUri));
		params.add(new NameValuePair("grant_type", "authorization_code"));
		params.add(new NameValuePair("code", code));
		String url = BASE_API + OAUTH2_ACCESS_TOKEN;
		String req = OAUTH2_ACCESS_TOKEN;
		String res = requestHelper.httpPost(url, params, req, getPlatformId());
		// A null or empty reply becomes "{}", so the caller gets a JSON object with no
		// access_token instead of null.
		if(res == null || res.length() <= 0) {
			res = "{}";
		}
		return res;
	}
	
	public void setAccessToken(final String accessToken) {
		// Used in the Bearer header of all three request methods; if it was never set, the header
		// reads "Bearer null".
		this.accessToken = accessToken;
	}

	public String requestUserInfo(String userId) {
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new NameValuePair("Authorization", "Bearer " + accessToken));
		
		ArrayList<NameValuePair> callProperties = new ArrayList<NameValuePair>();
		// The http.agent system property serves as the user agent. The same three call properties
		// are built in each request method.
		callProperties.add(new NameValuePair("http.useragent", System.getProperty("http.agent")));
		callProperties.add(new NameValuePair("http.protocol.content-charset", "utf-8"));
		callProperties.add(new NameValuePair("http.protocol.element-charset", "US-ASCII"));
		
		String req = USER_API_URL + (userId == null ? "~me" : userId);
		String url = "https://api.douban.com" + req;
		return requestHelper.httpGet(url, null, headers, callProperties, req, getPlatformId());
	}
	
	public String postStatus(String text, String imagePath) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The client id is sent as the source field alongside the status text.
		params.add(new NameValuePair("source", clientId));
		params.add(new NameValuePair("text", text));

		NameValuePair image = null;
		// An image part is attached only when a path is given.
		if(imagePath != null) {
			image = new NameValuePair("image", imagePath);
		}
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new NameValuePair("Authorization", "Bearer " + accessToken));

		ArrayList<NameValuePair> callProperties = new ArrayList<NameValuePair>();
		callProperties.add(new NameValuePair("http.useragent", System.getProperty("http.agent")));
		callProperties.add(new NameValuePair("http.protocol.content-charset", "utf-8"));
		callProperties.add(new NameValuePair("http.protocol.element-charset", "US-ASCII"));
		
		String url = "https://api.douban.com" + TWEET_API_URL;
		String req = TWEET_API_URL;
		return requestHelper.httpPost(url, params, image, headers, callProperties, req, getPlatformId());
	}
	
	public String request(String url, String method, HashMap<String,Object> params, HashMap<String,String> files) {
		String res = null;
		// A null method returns null without making a network call.
		if(method == null){
			return res;
		}
		
		ArrayList<NameValuePair> p = null;
		if(params != null && params.size() > 0) {
			p = new ArrayList<NameValuePair>();
			for(Map.Entry<String,Object> ent : params.entrySet()) {
				String name = ent.getKey();
				// Each value is converted with String.valueOf, so a null value is sent as the text
				// "null".
				String value = String.valueOf(ent.getValue());
				p.add(new NameValuePair(name,value));
			}
		}
		
		// only the last entry of files is sent as the file part
		NameValuePair image = null;
		if(files != null && files.size() > 0) {
			for(Map.Entry<String,String> ent : files.entrySet()) {
				String name = ent.getKey();
				String value = ent.getValue();
				image = new NameValuePair(name, value);
			}
		}
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new NameValuePair("Authorization", "Bearer " + accessToken));

		ArrayList<NameValuePair> callProperties = new ArrayList<NameValuePair>();
		callProperties.add(new NameValuePair("http.useragent", System.getProperty("http.agent")));
		callProperties.add(new NameValuePair("http.protocol.content-charset", "utf-8"));
		callProperties.add(new NameValuePair("http.protocol.element-charset", "US-ASCII"));
		
		// The method is matched case-insensitively. Any method other than GET or POST leaves res
		// null.
		if("GET".equals(method.toUpperCase())) {
			res = requestHelper.httpGet(url, p, headers, callProperties);
		}else if("POST".equals(method.toUpperCase())) {
			res = requestHelper.httpPost(url, p, image, headers, callProperties);
		}
		return res;
	}

}
