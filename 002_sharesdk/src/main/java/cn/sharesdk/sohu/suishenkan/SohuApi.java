/*
 * Talks to the Sohu REST API for the platform: it builds the OAuth2 authorize URL and runs the
 * user-info, add-bookmark and free-form GET/POST requests. Each request adds the stored access
 * token and turns a non-empty JSON reply into a map. One shared instance holds the app key,
 * secret, redirect URI and token. The platform must call setAppKeyAndSecret and setRedirectUri
 * before authorize so the URL is complete, and setAccessToken before any API call. getUserInfo and
 * addBookmark log any failure and return null; customRequest does not catch errors raised outside
 * its network call.
 */
package cn.sharesdk.sohu.suishenkan;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.UrlUtils;
import cn.sharesdk.framework.utils.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 搜狐随身看平台接口的实现类，实现了搜狐随身看平台的授权和用户信息的获取。 
 *
 * 授权完成后回调的数据中包含：
    	access_token 授权后返回的接口调用凭证<br>
		expires_in 从授权到过期的秒数<br>
		open_id 用户在搜狐的唯一标识<br>

 */
public class SohuApi extends BaseApi { 
	/**
	 * Stays null until the platform calls setAccessToken, either after authorization completes or
	 * after a valid stored token is found.
	 */
	private String accessToken;
	private String appKey;
	private String appSecret;
	private String redirectUri;
	private HttpRequester httpRequester = HttpRequester.getInstance();
	/**
	 * Created on first use; the Platform given to that first getInstance call is the one kept.
	 */
	private static SohuApi instance;
	
	/**
	 * Later calls return the existing instance and ignore their platform argument.
	 */
	public static SohuApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new SohuApi(platform);
		}
		return instance;
	}

	private SohuApi(Platform platform) {
		super(platform);
	}

	public void setAppKeyAndSecret(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getRedirectUri() {
	    return redirectUri;
	}

	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext
	        activityBridge) {
		return new SohuAuthorizeClient(activityBridge);
	}

	public void authorize(AuthorizeListener listener) {
		// Checked before delegating so the listener gets an error instead of a page that cannot
		// load.
		if (!hasInternetPermission(platform.getContext())) {
			listener.onError(new Throwable(
					"application does not have the permission to connect the internet"));
			return;
		}
		super.authorize(listener);
	}

	private boolean hasInternetPermission(Context context) {
		return (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.INTERNET"));
	}

	public String getAuthorizeUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append("/oauth2/authorize");
		sb.append("?client_id=" + appKey);
		sb.append("&client_secret=" + appSecret);
		sb.append("&redirect_uri=" + redirectUri);
		sb.append("&response_type=token");
		sb.append("&scope=open_bookmark_write|open_bookmark_read|open_content_read|open_content_write");
		// Records the call for statistics, tagged with the platform id, each time the URL is
		// built.
		ShareSDK.logApiEvent("/oauth2/authorize", getPlatformId());
		return "https://api.sohu.com" + sb.toString();
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public HashMap<String, Object> getUserInfo() {
		try {
			String path = "https://api.sohu.com/rest/i/prv/1/user/get-basic-info";

			ArrayList<KVPair<String>> urlParams = new ArrayList<KVPair<String>>();
			urlParams.add(new KVPair<String>("access_token", accessToken));

			String jsonString = httpRequester.httpGet(path, urlParams, (ArrayList) null, (ArrayList) null,
					"/rest/i/prv/1/user/get-basic-info", getPlatformId());
			// A null or empty body falls through to return null, the same result as a thrown
			// error.
			if (jsonString != null && jsonString.length() > 0) {
				JsonMapper hs = new JsonMapper();
				HashMap<String, Object> hashMap = hs.jsonToMap(jsonString);
				return hashMap;
			}
		} catch (Throwable t) {
		    SdkLog.error(t);
		}
		return null;
	}

	/**
	 * 添加书签
	 * @param url 书签地址
	 * @param title 书签标题
	 * @return 接口返回的数据，失败时为null
	 */
	public HashMap<String,Object> addBookmark(String url,String title){

		// Never assigned, so the method returns either the parsed map from inside the try or null.
		HashMap<String,Object> addBookmark = null;
		try {
		    String path = "https://api.sohu.com/rest/k/prv/1/bookmark/add";
		    ArrayList<KVPair<String>> urlParams = new ArrayList<KVPair<String>>();
	
		    // Only the url is URL-encoded as UTF-8; the title is sent as given.
		    urlParams.add(new KVPair<String>("url", UrlUtils.encode(url, "utf-8")));
		    urlParams.add(new KVPair<String>("title",title));
	
		    urlParams.add(new KVPair<String>("access_token", accessToken));
		    String jsonString = httpRequester.httpPost(path, urlParams, (KVPair) null, (ArrayList) null,
		    		"/rest/k/prv/1/bookmark/add", getPlatformId());
	
		    if (jsonString != null && jsonString.length() > 0) {
		    	JsonMapper hs = new JsonMapper();
		    	HashMap<String, Object> hashMap = hs.jsonToMap(jsonString);
		    	return hashMap;
	
		    }
		} catch (Throwable t) {
		    SdkLog.error(t);
		}
		return addBookmark;

	}

	/**
	 * Returns null when method is null or is neither GET nor POST (compared case-insensitively),
	 * because jsonString then stays null.
	 */
	public HashMap<String, Object> customRequest(String url, String method,
			HashMap<String,Object> params,HashMap<String,String> filePathes) throws Throwable {
		if(method==null){
			return null;
		}
		HttpRequester networkHelper = new HttpRequester();
    	ArrayList<KVPair<String>> paramsList = new ArrayList<KVPair<String>>();
        if (params != null && params.size() > 0) {
        	for (Map.Entry<String, Object> entry : params.entrySet()) {
        		// A null value becomes the text "null" before UTF-8 URL encoding.
        		String value = String.valueOf(entry.getValue());
        		paramsList.add(new KVPair<String>(entry.getKey(), UrlUtils.encode(value, "utf-8")));
        	}
		}
        // Added after the caller's parameters, so a caller-supplied access_token key is sent
        // alongside this one.
        paramsList.add(new KVPair<String>("access_token", accessToken));
        String jsonString = null;
        try {
        	if("GET".equals(method.toUpperCase())){
        		jsonString = networkHelper.httpGet(url, paramsList, null, null);
        	}else if("POST".equals(method.toUpperCase())){
        		jsonString = networkHelper.httpPost(url, paramsList, null, null, null);
        	}
        } catch (Throwable t) {
            SdkLog.error(t);
        }
        if (jsonString != null && jsonString.length() > 0) {
            JsonMapper hs = new JsonMapper();
            HashMap<String, Object> hashMap = hs.jsonToMap(jsonString);
            return hashMap;
        }
        return null;
	}
}
