/*
 * Wraps Renren's OAuth 2.0 authorization and v2 REST calls for the sharing framework. One shared
 * instance holds the app key, secret, access token and requested scopes, and the authorization and
 * request methods read these fields. Authorization first tries single sign-on through the
 * installed client and falls back to the web flow. The web flow checks the keys and the INTERNET
 * permission before handing off to the base class. The API methods read accessToken when they run,
 * so setAccessToken must be called before them. Each sends the token as a Bearer header through
 * the shared HttpRequester and turns a non-empty response into a map, or returns null.
 */
package cn.sharesdk.renren;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 人人网微博接口的实现类 */
public class RenrenApi extends BaseApi {
	/**
	 * Used by both the web authorize URL (comma-joined) and the SSO processor (space-joined)
	 * whenever setScopes has not supplied a list.
	 */
	private static final String[] DEFAULT_SCOPES = { "read_user_blog", "read_user_photo", "read_user_status",
			"read_user_album", "read_user_comment", "read_user_share", "read_user_feed", "publish_blog",
			"publish_share", "send_notification", "photo_upload", "status_update", "create_album",
			"publish_comment", "publish_feed" };
	private static RenrenApi instance;

	private String apiKey;
	private String secretKey;
	/**
	 * Read when each API method runs, except getSessionKey, which takes its token as an argument
	 * instead.
	 */
	private String accessToken;
	private String[] scopes;
	/**
	 * Obtained once per instance, and every network call in this class goes through it.
	 */
	private HttpRequester httpRequester = HttpRequester.getInstance();

	/** 获取实例 */
	public static RenrenApi getInstance(Platform platform) {
		// Created only on the first call, so later calls return the same object whatever Platform
		// they pass.
		if (instance == null) {
			instance = new RenrenApi(platform);
		}
		return instance;
	}

	private RenrenApi(Platform platform) {
		super(platform);
	}

	/** 设置apiKey和密钥 */
	public void setKeys(String key, String secret) {
		apiKey = key;
		secretKey = secret;
	}

	/** 设置授权令牌 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/** 检查keys是否已设置，如果未设置，抛出异常 */
	public void checkKeys() {
		// doAuthorize catches this exception and passes it to the listener's onError instead of
		// letting it propagate.
		if (apiKey == null) {
			throw new NullPointerException("apiKey is null");
		}
		if (secretKey == null) {
			throw new NullPointerException("secretKey is null");
		}
	}

	/**
	 * The array is stored as given; passing null makes both authorize paths fall back to
	 * DEFAULT_SCOPES.
	 */
	public void setScopes(String[] scope) {
		scopes = scope;
	}

	/** 返回获取授权令牌的网址 */
	@Override
	public String getAuthorizeUrl() {
		StringBuilder url = new StringBuilder();
		// The path and query are built first and the host is prepended on return;
		// response_type=token asks for an access token directly rather than a code.
		url.append("/oauth/v2/wap/authorize").append('?');
		url.append("client_id=").append(apiKey).append('&');
		url.append("redirect_uri=").append(getRedirectUri()).append('&');
		url.append("response_type=").append("token").append('&');
		url.append("display=").append("touch").append('&');
		url.append("scope=");

		// For example, scopes {"status_update","photo_upload"} make the query end with
		// scope=status_update,photo_upload, with a comma before every item but the first.
		String[] scopes = this.scopes == null? DEFAULT_SCOPES: this.scopes;
    	for (int i = 0; i < scopes.length; i++) {
			if (i > 0) {
				url.append(',');
			}
			url.append(scopes[i]);
		}

		// The API path is logged as an event before the full URL is returned.
		ShareSDK.logApiEvent("/oauth/v2/wap/authorize", getPlatformId());
		return "https://graph.renren.com" + url.toString();
	}

	@Override
	public String getRedirectUri() {
		// The same value goes into the redirect_uri parameter that getAuthorizeUrl builds.
		return "http://graph.renren.com/oauth/login_success.html";
	}

	@Override
	public cn.sharesdk.framework.authorize.AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext activity) {
		return new RenrenAuthorizeWebviewClient(activity);
	}

	@Override
	public cn.sharesdk.framework.authorize.SSOProcessor getSSOProcessor(cn.sharesdk.framework.authorize.SSOAuthorizer sso) {
		// The SSO processor gets the same scopes joined by spaces, so
		// {"status_update","photo_upload"} becomes "status_update photo_upload"; index only
		// suppresses the separator before the first item.
		RenrenSsoProcessor p = new RenrenSsoProcessor(sso);
		p.setClientId(apiKey);
		String[] scopes = this.scopes == null? DEFAULT_SCOPES: this.scopes;
		int index = 0;
		StringBuilder sb = new StringBuilder();
		for (String scope : scopes) {
			if (index > 0) {
				sb.append(' ');
			}
			sb.append(scope);
			index++;
		}
		p.setScope(sb.toString());
		return p;
	}

	/** 开始授权的流程 */
	public void authorize(final AuthorizeListener listener, boolean noClient) {
		// Setting noClient skips the client login and goes straight to the web flow.
		if (noClient) {
			doAuthorize(listener);
		} else {
			// 第一步先尝试是否能够使用单点登录的方式，失败后改用网页授权
			authorizeWithSSO(new SSOListener() {
				@Override
				public void onComplete(Bundle values) {
					listener.onComplete(values);
				}

				@Override
				public void onFailed(Throwable t) {
					// Any SSO failure is logged and then retried through the web flow with the
					// same listener, while a cancel is passed on without a retry.
					SdkLog.error(t);
					doAuthorize(listener);
				}

				@Override
				public void onCancel() {
					listener.onCancel();
				}
			});
		}
	}

	/** 开始授权的流程 */
	private void doAuthorize(AuthorizeListener listener) {
		// 验证apiKeySecret
		try {
			// Keys are checked before the permission, so missing keys are reported through onError
			// and the permission is never queried.
			checkKeys();
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(t);
			}
			return;
		}

		// 检查是否可以使用internet
		if (PackageManager.PERMISSION_GRANTED != platform.getContext().checkCallingOrSelfPermission(
				"android.permission.INTERNET")) {
			if (listener != null) {
				listener.onError(new Throwable("application does not have the "
						+ "permission to connect the internet"));
			}
		} else {
			// Reached only when both keys are set and the INTERNET permission is granted.
			super.authorize(listener);
		}
	}

	/**
	 * 获取用户基本的信息
	 * @param userId 要查看的用户的ID
	 * @return JSON格式数据的Map
	 * */
	public HashMap<String, Object> getUserInfo(String userId) {
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		// The token travels twice, as this Bearer header and as the access_token query parameter.
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
		// 生成params
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("access_token", accessToken));
		params.add(new KVPair<String>("userId", userId));

		String method = "/v2/user/get";
		String url = "https://api.renren.com" + method;
		String result = httpRequester.httpGet(url, params, headers, null, method, getPlatformId());
		// A null or empty body gives null, so callers see the same result for no response and an
		// empty one.
		if (result != null && result.length() > 0) {
			return new JsonMapper().jsonToMap(result);
		}
		return null;
	}

	/**
	 * 分页获取用户的好友列表
	 * @param pageSize 分页大小
	 * @param pageNumber 要获取的页面
	 * @param userId 要查看的用户的ID，必须是数字，否则返回null
	 * @return 好友内容Map
	 */
	public HashMap<String, Object> getFriendList(int pageSize, int pageNumber, String userId) {
		try {
			// If R.parseLong throws for userId, null is returned before any request is built, as
			// the javadoc promises for non-numeric IDs.
			R.parseLong(userId);
		} catch (Throwable t) {
			return null;
		}

		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
		// 生成params
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("access_token", accessToken));
		params.add(new KVPair<String>("userId", userId));
		params.add(new KVPair<String>("pageSize", String.valueOf(pageSize)));
		params.add(new KVPair<String>("pageNumber", String.valueOf(pageNumber)));

		String method = "/v2/user/friend/list";
		String url = "https://api.renren.com" + method;
		String result = httpRequester.httpGet(url, params, headers, null, method, getPlatformId());
		if (result != null && result.length() > 0) {
			return new JsonMapper().jsonToMap(result);
		}

		return null;
	}

	/**
	 * 发送一个Feed到用户的首页上
	 * @param message 消息的内容
	 * @param title 消息的标题
	 * @param imageUrl 消息缩略图的链接
	 * @param description 消息的描述
	 * @param targetUrl 消息指向的链接
	 * @return 返回执行结果
	 */
	public HashMap<String, Object> putFeed(String message, String title, String imageUrl, String description,
			String targetUrl) {
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
		// 生成params
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("message", message));
		params.add(new KVPair<String>("title", title));
		params.add(new KVPair<String>("description", description));
		params.add(new KVPair<String>("targetUrl", targetUrl));
		// Only imageUrl is optional here; message, title, description and targetUrl are added even
		// when null.
		if (!TextUtils.isEmpty(imageUrl)) {
			params.add(new KVPair<String>("imageUrl", imageUrl));
		}

		String method = "/v2/feed/put";
		String url = "https://api.renren.com" + method;
		// The null file argument means no file part, unlike uploadPhoto, which passes one.
		String result = httpRequester.httpPost(url, params, null, headers, method, getPlatformId());
		if (result != null && result.length() > 0) {
			return new JsonMapper().jsonToMap(result);
		}

		return null;
	}

	/**
	 * 更新当前用户的状态
	 * @param message 更新的状态内容
	 * @return 返回执行结果
	 */
	public HashMap<String, Object> putStatus(String message) {
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
		// 生成params
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		// The status text is sent under the parameter name content.
		params.add(new KVPair<String>("content", message));

		String method = "/v2/status/put";
		String url = "https://api.renren.com" + method;
		String result = httpRequester.httpPost(url, params, null, headers, method, getPlatformId());

		if (result != null && result.length() > 0) {
			return new JsonMapper().jsonToMap(result);
		}

		return null;
	}

	/**
	 * 向当前用户的默认相册上传图片，图片通过名为file的参数提交
	 * 
	 * @param description 图片描述
	 * @param filePath 图片路径
	 * @return 返回执行结果
	 */
	public HashMap<String, Object> uploadPhoto(String description, String filePath) {
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
		// 生成params
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		// An empty or null description is left out, while the image travels separately as the file
		// part named file.
		if (!TextUtils.isEmpty(description)) {
			params.add(new KVPair<String>("description", description));
		}
		KVPair<String> file = new KVPair<String>("file", filePath);

		String method = "/v2/photo/upload";
		String url = "https://api.renren.com" + method;
		String result = httpRequester.httpPost(url, params, file, headers, method, getPlatformId());

		if (result != null && result.length() > 0) {
			return new JsonMapper().jsonToMap(result);
		}

		return null;
	}

	/**
	 * 转载指定的url到编辑者的首页
	 * @param comment 附带的评论，可为空
	 * @param shareUrl 要转载的网址
	 * @return 返回执行结果
	 */
	public HashMap<String, Object> shareUrl(String comment, String shareUrl) {
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
		// 生成params
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("url", shareUrl));
		// The comment is optional and added only when non-empty; the URL is always sent.
		if (!TextUtils.isEmpty(comment)) {
			params.add(new KVPair<String>("comment", comment));
		}

		String method = "/v2/share/url/put";
		String url = "https://api.renren.com" + method;
		String result = httpRequester.httpPost(url, params, null, headers, method, getPlatformId());
		if (result != null && result.length() > 0) {
			return new JsonMapper().jsonToMap(result);
		}

		return null;

	}

	/**
	 * 用当前用户通过OAuth2.0认证得到的token换取session_key
	 * 
	 * @param token 当前用户通过OAuth2.0 认证获取得到的token
	 * @return 返回的JSON字符串，请求失败时返回"{}"
	 */
	public String getSessionKey(String token) {
		// No Authorization header is built here; the token goes only as the oauth_token form
		// parameter.
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("oauth_token", token));

		String result = null;
		try {
			String method = "/renren_api/session_key";
			String uriBase = "https://graph.renren.com" + method;
			result = httpRequester.httpPost(uriBase, params, method, getPlatformId());
		} catch (Throwable t) {
			SdkLog.error(t);
		}

		// A thrown exception, a null body and an empty body all end as "{}", so this method never
		// returns null or an empty string.
		if (result == null || result.length() <= 0) {
			result = "{}";
		}

		return result;
	}

	/**
	 * 发起对一个API的请求
	 * @param apiUrl API所在的网址
	 * @param method 请求的方式
	 * @param args arg参数
	 * @param files 文件参数
	 * @return 返回执行结果
	 */
	public HashMap<String, Object> request(String apiUrl, String method, HashMap<String, Object> args,
			HashMap<String, String> files) {
		// Without a method there is no way to pick GET or POST, so nothing is sent.
		if (method == null) {
			return null;
		}

		// 生成headers
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Authorization", "Bearer " + accessToken));
		// 生成params
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		if (args != null && args.size() > 0) {
			Iterator<Map.Entry<String, Object>> iter = args.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				// Values are turned into text with String.valueOf, so a null value is sent as the
				// text null.
				params.add(new KVPair<String>(entry.getKey(), String.valueOf(entry.getValue())));
			}
		}
		// 生成一个文件参数
		KVPair<String> fkv = null;
		// Each pass overwrites fkv, so when the map holds several files only the last one in its
		// iteration order is uploaded.
		if (files != null && files.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = files.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				fkv = new KVPair<String>(entry.getKey(), entry.getValue());
			}
		}

		String result = null;
		ArrayList<KVPair<String>> timeout = null;
		try {
			// Matching ignores case, so "get" selects GET; any other method, such as "DELETE",
			// leaves result null and the method returns null.
			if ("GET".equals(method.toUpperCase())) {
				result = httpRequester.httpGet(apiUrl, params, headers, timeout);
			} else if ("POST".equals(method.toUpperCase())) {
				result = httpRequester.httpPost(apiUrl, params, fkv, headers, timeout);
			}
		} catch (Throwable t) {
			SdkLog.error(t);
		}

		if (result != null && result.length() > 0) {
			return new JsonMapper().jsonToMap(result);
		}

		return null;
	}

	/** 判断是否已安装人人网客户端。 */
	public boolean isClientInstalled() {
		// 手机客户端需要满足最低版本要求
		boolean installedPhone;
		try {
			PackageInfo pi = platform.getContext().getPackageManager()
					.getPackageInfo("com.renren.mobile.android", 0);
			// The phone client must have versionCode above 5090200 and a major versionName of at
			// least 5; for example "v5.9.2" gives 5 and passes, while "4.1.0" fails even with a
			// high versionCode.
			installedPhone = pi.versionCode > 5090200;
			if (R.parseInt(pi.versionName.split("[.]")[0].replace("v", "")) < 5) {
				installedPhone = false;
			}
		} catch (Throwable t) {
			// A missing package or a versionName that cannot be read both land here and count as
			// not installed.
			SdkLog.error(t);
			installedPhone = false;
		}

		// 平板客户端需要满足最低版本要求
		boolean installedPad;
		try {
			PackageInfo pi = platform.getContext().getPackageManager().getPackageInfo("com.renren.mobile.apad", 0);
			// The tablet client's threshold includes 3000000 itself, unlike the phone's strict
			// comparison, and its versionName is not checked.
			installedPad = pi.versionCode >= 3000000;
		} catch (Throwable t) {
			SdkLog.error(t);
			installedPad = false;
		}

		// Either client is enough for SSO to be attempted.
		return installedPhone || installedPad;
	}
}
