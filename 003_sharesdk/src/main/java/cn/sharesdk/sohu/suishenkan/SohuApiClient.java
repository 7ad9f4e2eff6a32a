/*
 * Wraps the Sohu open API for one platform: it builds the OAuth2 authorize URL, supplies the web
 * client that catches the redirect, and sends GET and POST calls carrying the access token,
 * turning JSON replies into maps. App key, secret, redirect URI and token live on one shared
 * instance. So setAppCredentials and setRedirectUri must run before getAuthorizeUrl, and
 * setAccessToken must run before fetchUserInfo, addBookmark or request. fetchUserInfo and
 * addBookmark log any failure and return null, while request logs a failure and passes it on to
 * its caller.
 */
package cn.sharesdk.sohu.suishenkan;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.network.NameValuePair;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.SdkLog;
import cn.sharesdk.framework.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 搜狐随身看接口调用类 */
public class SohuApiClient extends BaseApi{

	/**
	 * Shared by every caller and created on the first getInstance call.
	 */
	private static SohuApiClient instance;
	private HttpRequester httpClient;
	private String appKey;
	private String appSecret;
	private String redirectUri;
	/**
	 * Sent as the access_token parameter on each API call; it stays null until setAccessToken
	 * runs.
	 */
	private String accessToken;

	/** 返回实例 */
	public static SohuApiClient getInstance(Platform platform) {
		// Not synchronized; later calls return the first instance, whatever platform they pass.
		if (instance == null) {
			instance = new SohuApiClient(platform);
		}
		return instance;
	}

	private SohuApiClient(Platform platform) {
		super(platform);
		httpClient = HttpRequester.getInstance();
	}

	public void setAppCredentials(String appKey, String appSecret) {
		
		this.appKey = appKey;
		this.appSecret = appSecret;
		
	}

	public void setRedirectUri(String redirectUri) {
		
		this.redirectUri = redirectUri;
		
	}
	
	public String getRedirectUri() {
		return redirectUri;
	}

	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext authorize) {
		return new SohuWebViewClient(authorize);
	}

	public void authorize(AuthorizeListener listener) {
		// Checked before the base authorize flow opens any page, so a missing permission is
		// reported at once through the listener.
		if (!hasInternetPermission(platform.getContext())) {
			listener.onError(new Throwable("application does not have the permission to connect the internet"));
			return;
		}

		super.authorize(listener);
	}

	private boolean hasInternetPermission(Context context) {
		// checkCallingOrSelfPermission grants if either the calling process or this app holds the
		// permission.
		int permission = context.checkCallingOrSelfPermission("android.permission.INTERNET");
		return PackageManager.PERMISSION_GRANTED == permission;
	}

	public String getAuthorizeUrl() {

			// The path comes first, then the query parameters in fixed order; the scopes are
			// joined with '|', and response_type=token asks for the token in the redirect
			// fragment.
			StringBuffer url = new StringBuffer();
			url.append("/oauth2/authorize");
			url.append("?client_id=" + appKey);
			url.append("&client_secret=" + appSecret);
			url.append("&redirect_uri=" + redirectUri);
			url.append("&response_type=token");
			url.append("&scope=open_bookmark_write|open_bookmark_read|open_content_read|open_content_write");
			
			// The authorize call is logged as an API event under the platform id before the URL is
			// returned.
			ShareSDK.logApiEvent("/oauth2/authorize", getPlatformId());
			
			return "https://api.sohu.com" + url.toString();

	}

	/** 设置accessToken */
	public void setAccessToken(String accessToken) {
		
		this.accessToken = accessToken;
		
	}
	
	/**获取用户基本信息*/
	public HashMap<String, Object> fetchUserInfo() {
		try {
			String url = "https://api.sohu.com/rest/i/prv/1/user/get-basic-info";
			
			ArrayList<NameValuePair> ext = new ArrayList<NameValuePair>();
			ext.add(new NameValuePair("access_token", accessToken));
			
			// The token travels as a query parameter; an empty or null reply falls through to
			// return null, as does any thrown error once it is logged.
			String ret = httpClient.httpGet(url, ext, (ArrayList) null, (ArrayList) null, "/rest/i/prv/1/user/get-basic-info", getPlatformId());
		
			if (ret != null && ret.length() > 0) {
				return new JsonMapper().jsonToMap(ret);
			}

		} catch (Throwable t) {
			SdkLog.error(t);
		}

		return null;
	}
	
	/**添加书签**/
	public HashMap<String, Object> addBookmark(String url, String title){
		try {
			String url1 = "https://api.sohu.com/rest/k/prv/1/bookmark/add";
			
			ArrayList<NameValuePair> ext = new ArrayList<NameValuePair>();
			// Only the url value is UTF-8 encoded here; the title is added as given.
			ext.add(new NameValuePair("url", UrlUtils.encode(url, "utf-8")));
			ext.add(new NameValuePair("title", title));
			ext.add(new NameValuePair("access_token", accessToken));
		
			String ret = httpClient.httpPost(url1, ext, (NameValuePair) null, (ArrayList) null, "/rest/k/prv/1/bookmark/add", getPlatformId());
		
			if (ret != null && ret.length() > 0) {
				return new JsonMapper().jsonToMap(ret);
			}

		} catch (Throwable t) {
			SdkLog.error(t);
		}

		return null;
	}
	
	/**搜狐开放接口协议请求**/
	public HashMap<String, Object> request(String url,String method, HashMap<String, Object> ext,HashMap<String, String> file) {
		
		// A null method returns null before any request is made; any method other than GET or
		// POST, ignoring case, leaves ret null and also yields null.
		if(method == null)
		{
			return null;
		}
		
		ArrayList<NameValuePair> data= new ArrayList<NameValuePair>();
		if (ext != null && ext.size() > 0) {
			for (Map.Entry<String, Object> e :ext.entrySet()) {
				// Every value is turned to text and UTF-8 encoded, so the Integer 5 becomes "5"
				// and a null value becomes the text "null".
				String value = String.valueOf(e.getValue());
				data.add(new NameValuePair(e.getKey(), UrlUtils.encode(value, "utf-8")));
			}
		}
		
		String ret = null;
		
		// Added after the caller's entries, so the token is always last; a caller key also named
		// access_token is sent alongside it, not replaced.
		data.add(new NameValuePair("access_token", accessToken));
		
		try {

			if ("GET".equals(method.toUpperCase())) {
				 // Uses a fresh HttpRequester rather than the shared httpClient.
				 ret=new HttpRequester().httpGet(url , data, null, null);
			} else if ("POST".equals(method.toUpperCase())) {
			     ret= new HttpRequester().httpPost(url, data,  null, null, null);
			}
			

		} catch (Throwable t) {

			// A failed request is logged and thrown on to the caller, which reports it.
			SdkLog.error(t);
			throw t;

		}
		
		if (ret != null && ret.length() > 0) {
			return new JsonMapper().jsonToMap(ret);
		}
		
		return null;
		
	}

}
