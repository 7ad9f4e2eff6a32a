/*
 * Wraps the microblog service's OAuth2 and REST endpoints for the platform class. getAuthorizeUrl
 * builds the implicit-grant login URL, and MicroBlogAuthorizeClient captures the token from the
 * redirect. The request methods then call fixed or caller-given URLs with an "OAuth2 <token>"
 * Authorization header and turn non-empty JSON bodies into maps. One shared instance holds appKey,
 * redirectUri and accessToken, so the setters must run before authorize or any request, because
 * each method reads these fields when it builds its URL or header. Request methods log and rethrow
 * any Throwable, and return null when the body is null or empty.
 */
package cn.sharesdk.sohu.microblog;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.network.HttpRequester;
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
import java.util.Set;

public class MicroBlogApiClient extends BaseApi {
	/**
	 * Created lazily on the first getInstance call and shared afterwards; later calls return it
	 * and ignore the platform they pass.
	 */
	private static MicroBlogApiClient instance;
	private HttpRequester netHelper;
	private String appKey;
	private String accessToken;
	private String redirectUri;

	public static MicroBlogApiClient getInstance(Platform platform) {
		if (instance == null) {
			instance = new MicroBlogApiClient(platform);
		}
		return instance;
	}

	private MicroBlogApiClient(Platform platform) {
		super(platform);
		this.netHelper = HttpRequester.getInstance();
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	@Override
	public String getRedirectUri() {
		return redirectUri;
	}

	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext authPage) {
		return new MicroBlogAuthorizeClient(authPage);
	}

	/**
	 * Checks the INTERNET permission before the framework's authorize flow starts; without it the
	 * listener gets onError and super.authorize is never called.
	 */
	public void authorize(AuthorizeListener listener) {
		boolean permit = hasInternetPermission(platform.getContext());
		if (!permit) {
			Throwable t = new Throwable("application does not have the permission to connect the internet");
			listener.onError(t);
			return;
		}
		super.authorize(listener);
	}

	/**
	 * 检测是否具有联网权限
	 */
	private boolean hasInternetPermission(Context context) {
		return PackageManager.PERMISSION_GRANTED ==
			context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET);
	}

	/**
	 * With response_type=token the token comes back in the redirect URL's fragment, which
	 * MicroBlogAuthorizeClient parses. appKey and redirectUri are appended as they are, so both
	 * must be set first, and each call also logs an API event for the path.
	 */
	@Override
	public String getAuthorizeUrl() {
		String api = "/oauth2/authorize";
		StringBuffer uri = new StringBuffer();
		uri.append(api);
		uri.append("?client_id=" + appKey);
		uri.append("&scope=basic");
		uri.append("&response_type=token");
		uri.append("&redirect_uri=" + redirectUri);
		uri.append("&display=mobile");
		ShareSDK.logApiEvent(api, getPlatformId());
		return "https://api.t.sohu.com" + uri.toString();
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public HashMap<String, Object> getSelfUserInfo() {
		try {
			String url = "https://api.t.sohu.com/users/show.json";
			ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
			headers.add(new KVPair<String>("Authorization", ("OAuth2 " + accessToken)));
			String res = netHelper.httpGet(url, null, headers, null, "/users/show.json", getPlatformId());
			if(res != null && res.length() > 0) {
				return new JsonMapper().jsonToMap(res);
			}
		}catch(Throwable t) {
			SdkLog.error(t);
			throw t;
		}
		return null;
	}

	/**
	 * Same as getSelfUserInfo, but the uid goes into the path: uid 42 gives /users/show/42.json,
	 * which is also the API name passed to httpGet.
	 */
	public HashMap<String, Object> getUserInfoById(String uid) {
		try {
			String api = "/users/show/" + uid + ".json";
			String url = "https://api.t.sohu.com" + api;
			ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
			headers.add(new KVPair<String>("Authorization", ("OAuth2 " + accessToken)));
			String res = netHelper.httpGet(url, null, headers, null, api, getPlatformId());
			if(res != null && res.length() > 0) {
				return new JsonMapper().jsonToMap(res);
			}
		}catch(Throwable t) {
			SdkLog.error(t);
			throw t;
		}
		return null;
	}

	public HashMap<String, Object> publishStatus(String text) {
		try {
			String url = "https://api.t.sohu.com/statuses/update.json";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			String content = UrlUtils.encode(text, "utf-8");
			params.add(new KVPair<String>("status", content));

			ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
			headers.add(new KVPair<String>("Authorization", ("OAuth2 " + accessToken)));
			// The cast to KVPair fixes which httpPost overload the null file argument binds to, so
			// the text is posted with no file part.
			String res = netHelper.httpPost(url, params, (KVPair) null, headers, "/statuses/update.json", getPlatformId());
			if(res != null && res.length() > 0) {
				return new JsonMapper().jsonToMap(res);
			}
		}catch(Throwable t) {
			SdkLog.error(t);
			throw t;
		}
		return null;
	}

	public HashMap<String, Object> publishStatusWithImage(String text, String imagePath) {
		try {
			String url = "https://api.t.sohu.com/statuses/upload.json";
			ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
			headers.add(new KVPair<String>("Authorization", ("OAuth2 " + accessToken)));

			// The pic pair carries the local image path and is passed to httpPost as the file
			// part, alongside the encoded status text.
			KVPair<String> file = new KVPair<String>("pic", imagePath);

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			String content = UrlUtils.encode(text, "utf-8");
			params.add(new KVPair<String>("status", content));
			
			String res = netHelper.httpPost(url, params, file, headers, "/statuses/upload.json", getPlatformId());
			if(res != null && res.length() > 0) {
				return new JsonMapper().jsonToMap(res);
			}	
		}catch(Throwable t) {
			SdkLog.error(t);
			throw t;
		}
		return null;
	}

	/**
	 * A null method returns null at once. A method other than GET or POST, compared
	 * case-insensitively, sends nothing and also returns null. Each parameter value goes through
	 * String.valueOf, so a null value is sent as the text "null", and is then URL-encoded as
	 * UTF-8.
	 */
	public HashMap<String, Object> doCustomRequest(String url, String method, HashMap<String, Object> params,
			HashMap<String, String> files) {
		if(method == null) {
			return null;
		}
	
		ArrayList<KVPair<String>> nameValuePairs = new ArrayList<KVPair<String>>();
		if(params != null && params.size() > 0) {
			Set<Map.Entry<String, Object>> entries = params.entrySet();
			for(Map.Entry<String, Object> entry : entries) {
				String value = String.valueOf(entry.getValue());
				KVPair<String> nvp = new KVPair<String>(entry.getKey(), UrlUtils.encode(value, "utf-8"));
				nameValuePairs.add(nvp);
			}
		}

		// 只有最后一项会作为 POST 的附加项
		KVPair<String> file = null;
		// The map holds the call's files (field name to path): the loop keeps
		// overwriting file, so only the last entry in HashMap iteration order is kept, and it is
		// sent as the POST's file part.
		if(files != null && files.size() > 0) {
			Set<Map.Entry<String, String>> entries = files.entrySet();
			for(Map.Entry<String, String> entry : entries) {
				KVPair<String> nvp = new KVPair<String>(entry.getKey(), entry.getValue());
				file = nvp;
			}
		}
		
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", ("OAuth2 " + accessToken)));
		String response = null;
		try {
			// GET sends the pairs and headers but ignores the file part. Each branch uses a new
			// HttpRequester rather than the shared netHelper, and passes no API name.
			if ("GET".equals(method.toUpperCase())) {
				HttpRequester requester = new HttpRequester();
				response = requester.httpGet(url, nameValuePairs, headers, null);
			} else if ("POST".equals(method.toUpperCase())) {
				HttpRequester requester = new HttpRequester();
				response = requester.httpPost(url, nameValuePairs, file, headers, null);
			}
		} catch (Throwable t) {
			SdkLog.error(t);
			throw t;
		}

		if(response != null && response.length() > 0) {
			return new JsonMapper().jsonToMap(response);
		}
		return null;
	}

}
