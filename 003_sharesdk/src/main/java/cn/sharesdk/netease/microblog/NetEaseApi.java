/*
 * Keeps one shared client for the microblog's OAuth2 API. The platform class sets the client id,
 * redirect URI and access token on it, then starts authorization or calls one of the REST methods.
 * Authorization sends the web view to a token-response URL, and NetEaseAuthorizeWebClient reads
 * the redirect that comes back. Each REST call puts the token in an "OAuth2" Authorization header,
 * sends the request through the shared HttpRequester and turns a JSON reply into a map. The header
 * is built from the field at call time, so setAccessToken must run before any REST call. Failures
 * are logged and returned as null rather than thrown.
 */
package cn.sharesdk.netease.microblog;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 网易微博 */
public class NetEaseApi extends BaseApi {
	/**
	 * The shared instance is created on the first getInstance call and never replaced, so the
	 * Platform given on any later call is not used.
	 */
	private static NetEaseApi instance;
	/**
	 * Used only as the event name logged when the authorize URL is built.
	 */
	private final String authorizePath = "oauth2/authorize";
	private String clientId;
	private String redirectUri;
	private String accessToken;
	private HttpRequester requester;
	
	private NetEaseApi(Platform platform) {
		super(platform);
		requester = HttpRequester.getInstance();
	}
	
	/**
	 * Creates the instance on the first call only; every later call returns that same object,
	 * whatever platform it passes.
	 */
	public static NetEaseApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new NetEaseApi(platform);
		}
		return instance;
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}
	
	@Override
	public String getRedirectUri() {
		return redirectUri;
	}
	
	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext authorizeContext) {
		return new NetEaseAuthorizeWebClient(authorizeContext);
	}
	
	/**
	 * A missing INTERNET permission is reported through the listener's onError and returns before
	 * super.authorize, so the base flow never starts.
	 */
	public void authorize(AuthorizeListener listener) {
		if (!hasInternetPermission(platform.getContext())) {
			Throwable t = new Throwable("application does not have the permission to connect the internet");
			listener.onError(t);
			return;
		}
		super.authorize(listener);
	}

	private boolean hasInternetPermission(Context context) {
		return PackageManager.PERMISSION_GRANTED ==
				context.checkCallingOrSelfPermission("android.permission.INTERNET");
	}
	
	/**
	 * Asks for response_type=token, so the token comes back in the fragment of the redirect URL,
	 * which NetEaseAuthorizeWebClient.handleRedirect splits. clientId and redirectUri are copied
	 * in as they stand, so they must be set before this runs. Each call also logs an API event.
	 */
	@Override
	public String getAuthorizeUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append("https://api.t.163.com/oauth2/authorize?");
		sb.append("&client_id="+clientId);
		sb.append("&redirect_uri="+redirectUri);
		sb.append("&response_type=token");
		sb.append("&display=mobile");
		ShareSDK.logApiEvent(authorizePath, getPlatformId());
		return sb.toString();
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	/**
	 * Fetches the profile of the account the current token belongs to; userInfor uses it when no
	 * user id is given. An empty reply or any exception gives null.
	 */
	public HashMap<String, Object> verifyCredentials() {
		try {
			String path = "https://api.t.163.com/account/verify_credentials.json";
			
			ArrayList<NameValuePair> headerList = new ArrayList<NameValuePair>();
			NameValuePair header = new NameValuePair("Authorization", "OAuth2 " + accessToken);
			headerList.add(header);
			String res = requester.httpGet(path, null, headerList, null, 
					"account/verify_credentials.json", getPlatformId());
			if (res != null && res.length() > 0) {
				return new JsonMapper().jsonToMap(res);
			}
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}
	
	/**
	 * Looks up a user by screen name and sends the token twice, in the header and as the
	 * access_token query parameter.
	 */
	public HashMap<String, Object> showUser(String userId) {
		try {
			String path = "https://api.t.163.com/users/show.json";
			
			ArrayList<NameValuePair> headerList = new ArrayList<NameValuePair>();
			NameValuePair header = new NameValuePair("Authorization", "OAuth2 " + accessToken);
			headerList.add(header);
			
			ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
			NameValuePair param = new NameValuePair("access_token", accessToken);
			paramList.add(param);
			NameValuePair param2 = new NameValuePair("screen_name", userId);
			paramList.add(param2);
			
			String res = requester.httpGet(path, paramList, headerList, null, 
					"users/show.json", getPlatformId());
			if (res != null && res.length() > 0) {
				return new JsonMapper().jsonToMap(res);
			}
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}	

	/**
	 * Posts the text as the status form parameter. An empty reply or any exception gives null.
	 */
	public HashMap<String, Object> updateStatus(String status) {
		try {
			String path = "https://api.t.163.com/statuses/update.json";
			
			ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
			NameValuePair param = new NameValuePair("status", status);
			paramList.add(param);
			
			ArrayList<NameValuePair> headerList = new ArrayList<NameValuePair>();
			NameValuePair header = new NameValuePair("Authorization", "OAuth2 " + accessToken);
			headerList.add(header);
			String res = requester.httpPost(path, paramList, (NameValuePair) null, headerList, 
					"statuses/update.json", getPlatformId());
			if (res != null && res.length() > 0) {
				return new JsonMapper().jsonToMap(res);
			}
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}
	
	/**
	 * Works in two steps. The image is posted as the "pic" file part and upload_image_url is read
	 * from the reply. Then updateStatus posts that URL, a space and the text, and its map is
	 * returned; for example, URL u and text "hi" posts "u hi". A reply without the key gives null
	 * and no status is posted.
	 */
	public HashMap<String, Object> uploadImage(String status, String imagePath) {
		try {
			String path = "https://api.t.163.com/statuses/upload.json";
			
			ArrayList<NameValuePair> headerList = new ArrayList<NameValuePair>();
			NameValuePair header = new NameValuePair("Authorization", "OAuth2 " + accessToken);
			headerList.add(header);
			NameValuePair param = new NameValuePair("pic", imagePath);
			String res = requester.httpPost(path, null, param, headerList, 
					"statuses/upload.json", getPlatformId());
			if (res != null && res.length() > 0) {
				HashMap<String, Object> map = new JsonMapper().jsonToMap(res);
				// A non-text value here throws ClassCastException, which the catch below logs
				// before returning null.
				String url = (String) map.get("upload_image_url");
				if (url == null) {
					return null;
				}
				return updateStatus(url + " " + status);
			}
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}

	/*******
	 * method:http访问类型
	 * url: 访问链接
	 * params: 参数
	 * files : 上传的文件
	 */
	protected HashMap<String, Object> requestApi(String url, String method,
			HashMap<String, Object> params,
			HashMap<String, String> files) {
		// A null method returns null before anything is sent.
		if (method == null) {
			return null;
		}
		// paramList stays null when there are no params. Otherwise each value is turned into text
		// with String.valueOf, so a null value is sent as "null".
		ArrayList<NameValuePair> paramList = null;
		if (params != null && params.size() > 0) {
			paramList = new ArrayList<NameValuePair>();
			for (Map.Entry<String, Object> p : params.entrySet()) {
				NameValuePair param = new NameValuePair(p.getKey(), String.valueOf(p.getValue()));
				paramList.add(param);
			}
		}
		
		// Only one file pair is sent: each entry overwrites the previous one, so with several
		// entries the one visited last is used.
		NameValuePair file = null;
		if (files != null && files.size() > 0) {
			for (Map.Entry<String, String> p : files.entrySet()) {
				file = new NameValuePair(p.getKey(), p.getValue());
			}
		}
		
		try {
			ArrayList<NameValuePair> headerList = new ArrayList<NameValuePair>();
			NameValuePair header = new NameValuePair("Authorization", "OAuth2 " + accessToken);
			headerList.add(header);
			
			String res = null;
			// The method is matched without regard to case. Any method other than GET or POST
			// sends nothing and hands a null res to jsonToMap.
			if ("GET".equals(method.toUpperCase())) {
				res = requester.httpGet(url, paramList, headerList, null);
			} else if ("POST".equals(method.toUpperCase())) {
				res = requester.httpPost(url, paramList, file, headerList, null);
			}
			// Unlike the fixed calls above, this does not test the reply for emptiness before
			// parsing it.
			return new JsonMapper().jsonToMap(res);
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}
}
