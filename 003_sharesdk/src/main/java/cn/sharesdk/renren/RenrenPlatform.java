/*
 * Holds the app keys, scope list and access token, and turns them into authorization requests and
 * API calls. authorize either tries single sign-on through RenrenSsoProcessor, falling back to the
 * web page when it fails, or goes straight to the web flow. The web flow first checks the keys and
 * the INTERNET permission, then relies on getAuthorizeUrl, getRedirectUri and
 * RenrenAuthorizeWebviewClient. getInstance creates one shared instance, and setKeys, setScopes
 * and setAccessToken must run before the methods that read those fields. The API methods send the
 * token as a Bearer header and return the JSON response parsed into a map, or null.
 */
package cn.sharesdk.renren;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.network.NameValuePair;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.SSOAuthorizer;
import cn.sharesdk.framework.authorize.SSOProcessor;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.SdkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// 人人网
public class RenrenPlatform extends BaseApi {

	/** 人人申请的应用ID */
	private String apiKey;

	/** 人人申请的应用密钥<br> */
	private String secretKey;

	/**
	 * Sent as a Bearer header by getUserInfo, publishFeed, uploadPhoto and request. A null value
	 * produces the literal header "Bearer null".
	 */
	private String accessToken;

	/** 用户申请授权页面时所用的权限列表 */
	private static final String[] defaultScopes = {
		"read_user_blog",
		"read_user_photo",
		"read_user_status",
		"read_user_album",
		"read_user_comment",
		"read_user_share",
		"read_user_feed",
		"publish_blog",
		"publish_share",
		"send_notification",
		"photo_upload",
		"status_update",
		"create_album",
		"publish_comment",
		"publish_feed"
	};
	/**
	 * When null, getAuthorizeUrl and getSSOProcessor fall back to defaultScopes.
	 */
	private String[] scopes;

	/**
	 * Shared by every caller; it is created once in getInstance and never reset here.
	 */
	private static RenrenPlatform instance;
	private HttpRequester helper;

	@SuppressWarnings("unchecked")
	public static RenrenPlatform getInstance(Platform plat) {
		if (instance == null) {
			instance = new RenrenPlatform(plat);
		}
		return instance;
	}

	private RenrenPlatform(Platform plat) {
		super(plat);
		helper = HttpRequester.getInstance();
	}

	/**
	 * 设置应用ID和密钥。
	 * 
	 * @param apiKey 应用ID信息
	 * @param secretKey 应用密钥信息
	 */
	public void setKeys(String apiKey, String secretKey) {
		this.apiKey = apiKey;
		this.secretKey = secretKey;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void validateKeys() {
		// Only null is checked, so empty strings pass. The NullPointerException is caught by
		// startAuthorize and forwarded to listener.onError.
		if (apiKey == null) {
			throw new NullPointerException("apiKey is null");
		} else if (secretKey == null) {
			throw new NullPointerException("secretKey is null");
		}
	}

	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}

	@Override
	public String getAuthorizeUrl() {
		StringBuilder builder = new StringBuilder();
		String actionUrl = "/oauth/v2/wap/authorize";
		builder.append(actionUrl).append('?');
		builder.append("client_id=").append(apiKey).append('&');
		builder.append("redirect_uri=").append(getRedirectUri()).append('&');
		builder.append("response_type=").append("token").append('&');
		builder.append("display=").append("touch").append('&');
		builder.append("scope=");
		String[] arr = scopes == null ? defaultScopes : scopes;
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append(arr[i]);
		}
		// The event is logged with the path only, without the host.
		ShareSDK.logApiEvent(actionUrl, getPlatformId());
		return "https://graph.renren.com" + builder.toString();
	}

	@Override
	public String getRedirectUri() {
		return "http://graph.renren.com/oauth/login_success.html";
	}

	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext core) {
		return new RenrenAuthorizeWebviewClient(core);
	}

	@Override
	public SSOProcessor getSSOProcessor(SSOAuthorizer core) {
		RenrenSsoProcessor ssoProcessor = new RenrenSsoProcessor(core);
		ssoProcessor.setClientId(apiKey);
		String[] arr = scopes == null ? defaultScopes : scopes;
		StringBuilder scopes = new StringBuilder();
		for (int i = 0, size = arr.length; i < size; i++) {
			if (i > 0) {
				scopes.append(' ');
			}
			scopes.append(arr[i]);
		}
		ssoProcessor.setScope(scopes.toString());
		return ssoProcessor;
	}

	public void authorize(final AuthorizeListener listener, boolean disableSSO) {
		// When SSO is tried, a failure is logged and falls back to the web page, while success and
		// cancel are passed straight to the caller's listener.
		if (disableSSO) {
			startAuthorize(listener);
		} else {
			authorizeWithSSO(new SSOListener() {

				@Override
				public void onFailed(Throwable t) {
					SdkLog.error(t);
					startAuthorize(listener);
				}

				@Override
				public void onComplete(Bundle values) {
					listener.onComplete(values);
				}

				@Override
				public void onCancel() {
					listener.onCancel();
				}

			});
		}
	}

	/**
	 * 使用Web授权页执行认证操作。
	 * 
	 * @param listener
	 *            处理授权结果的接口
	 */
	private void startAuthorize(AuthorizeListener listener) {
		try {
			validateKeys();
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(t);
			}
			return;
		}

		// checkCallingOrSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held;
		// any other value stops before the web page opens.
		if (0 != platform.getContext().checkCallingOrSelfPermission(
				"android.permission.INTERNET")) {
			if (listener != null) {
				listener.onError(new Throwable("application does not have the permission to connect the internet"));
			}
			return;
		}
		// Calls the inherited one-argument authorize, not the two-argument method above.
		authorize(listener);
	}

	/**
	 * 获取用户信息
	 */
	public HashMap<String, Object> getUserInfo(String uid) {
		// The token goes both in the header and as the access_token parameter. An empty or null
		// response yields null rather than an empty map.
		String actionUrl = "/v2/user/get";

		// params
		ArrayList<NameValuePair> headerPairList = new ArrayList<NameValuePair>();
		// OAuth 信息  Authorization: Bearer %token%
		headerPairList.add(new NameValuePair("Authorization", "Bearer " + accessToken));

		ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
		pairList.add(new NameValuePair("access_token", accessToken));
		pairList.add(new NameValuePair("userId", uid));

		String url = "https://api.renren.com" + actionUrl;
		@SuppressWarnings("unchecked")
		String result = helper.httpGet(url, pairList, headerPairList, null, actionUrl, getPlatformId());
		if (result != null && result.length() > 0) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> res = new JsonMapper().jsonToMap(result);
			return res;
		} else {
			return null;
		}
	}

	/**
	 * 用户分享
	 */
	public HashMap<String, Object> publishFeed(String message, String title, String imgUrl,
			String desc, String link) {
		String actionUrl = "/v2/feed/put";

		// params
		ArrayList<NameValuePair> headerPairList = new ArrayList<NameValuePair>();
		// OAuth 信息  Authorization: Bearer %token%
		headerPairList.add(new NameValuePair("Authorization", "Bearer " + accessToken));

		//必填项目
		ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
		// These four are added even when null; only imageUrl is skipped when it is empty or null.
		pairList.add(new NameValuePair("message", message));
		pairList.add(new NameValuePair("title", title));
		pairList.add(new NameValuePair("description", desc));
		pairList.add(new NameValuePair("targetUrl", link));

		//可缺项
		if (!TextUtils.isEmpty(imgUrl)) {
			pairList.add(new NameValuePair("imageUrl", imgUrl));
		}

		String url = "https://api.renren.com" + actionUrl;
		@SuppressWarnings("unchecked")
		String result = helper.httpPost(url, pairList, (NameValuePair)null,
				headerPairList, actionUrl, getPlatformId());
		if (result != null && result.length() > 0) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> res = new JsonMapper().jsonToMap(result);
			return res;
		} else {
			return null;
		}
	}

	/**
	 * 上传一张图片至用户相册
	 */
	public HashMap<String, Object> uploadPhoto(String desc, String filePath) {
		String actionUrl = "/v2/photo/upload";

		// params
		ArrayList<NameValuePair> headerPairList = new ArrayList<NameValuePair>();
		// OAuth 信息  Authorization: Bearer %token%
		headerPairList.add(new NameValuePair("Authorization", "Bearer " + accessToken));

		ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
		if (!TextUtils.isEmpty(desc)) {
			pairList.add(new NameValuePair("description", desc));
		}
		// The path is sent as the single file pair; an empty desc just omits description.
		NameValuePair filePair = new NameValuePair("file", filePath);

		String url = "https://api.renren.com" + actionUrl;
		@SuppressWarnings("unchecked")
		String result = helper.httpPost(url, pairList, filePair, headerPairList, actionUrl, getPlatformId());
		if (result != null && result.length() > 0) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> res = new JsonMapper()
					.jsonToMap(result);
			return res;
		} else {
			return null;
		}
	}

	/**
	 * session key
	 */
	public String fetchSessionKey(String oauthToken) {
		// Any exception is logged and swallowed. A failed or empty response returns "{}" rather
		// than null, so the caller always has JSON text to parse.
		String result = null;
		String url = "https://graph.renren.com/renren_api/session_key";

		@SuppressWarnings("unchecked")
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("oauth_token", oauthToken));
		try {
			// Uses the overload without headers, so the token travels only as the oauth_token
			// parameter.
			result = helper.httpGet(url, nvps, "/renren_api/session_key", getPlatformId());
		} catch (Throwable t) {
			SdkLog.error(t);
		}
		if (result != null && result.length() > 0) {
			return result;
		} else {
			return "{}";
		}
	}

	/**
	 * request 接口调用
	 */
	public HashMap<String, Object> request(String url, String method,
			HashMap<String, Object> params, HashMap<String, String> uploadParams) {
		// A null method returns null.
		if (method == null) {
			return null;
		}

		// params
		ArrayList<NameValuePair> headerPairList = new ArrayList<NameValuePair>();
		// OAuth 信息  Authorization: Bearer %token%
		headerPairList.add(new NameValuePair("Authorization", "Bearer " + accessToken));
		ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();

		if (params != null && params.size() > 0) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Values pass through String.valueOf, so a null value is sent as the text "null".
				pairList.add(new NameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
			}
		}

		// Post
		NameValuePair filePair = null;
		if (uploadParams != null && uploadParams.size() > 0) {
			for (Map.Entry<String, String> entry : uploadParams.entrySet()) {
				filePair = new NameValuePair(entry.getKey(), entry.getValue());
			}
		}

		@SuppressWarnings("unchecked")
		String result = null;
		try {
			// method is matched case-insensitively. Any method other than GET or POST leaves
			// result null, as does a failed call, and both make the method return null.
			if ("GET".equals(method.toUpperCase())) {
				result = helper.httpGet(url, pairList, headerPairList, null);
			} else if ("POST".equals(method.toUpperCase())) {
				result = helper.httpPost(url, pairList, filePair, headerPairList, null);
			}
		} catch (Throwable t) {
			SdkLog.error(t);
		}

		if (result != null && result.length() > 0) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> res = new JsonMapper().jsonToMap(result);
			return res;
		} else {
			return null;
		}
	}

}
