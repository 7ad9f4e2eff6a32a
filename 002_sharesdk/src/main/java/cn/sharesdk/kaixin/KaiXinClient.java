/*
 * Wraps the KaiXin HTTP API in one process-wide instance that holds the app key, redirect URI,
 * scopes and access token set by the platform class. Authorization goes through authorize, which
 * checks the INTERNET permission before handing off to BaseApi, and through getAuthorizeUrl, which
 * builds the token request from the stored fields. Each API method sends the stored access token
 * and turns a non-empty JSON body into a map. It returns null when the body is empty or any step
 * throws, and logs the error. Because the fields are shared, callers must set them before issuing
 * a request.
 */
package cn.sharesdk.kaixin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 开心开放平台的Client */
public class KaiXinClient extends BaseApi {
	/**
	 * Used when setScopes was never called or was given null; the entries are joined with spaces
	 * into the scope parameter.
	 */
	private static final String[] defaultScopes = new String[] { "basic", "user_birthday", "user_blood", "user_marriage",
			"user_intro", "user_education", "user_career", "friends_birthday", "friends_blood", "friends_marriage",
			"friends_intro", "friends_education", "friends_career",
			"create_records",
			"user_records" };
	private HttpRequester httpHelper = HttpRequester.getInstance();
	private String appKey;
	private String redirectUri;
	private String accessToken;
	private String[] scopes;

	private static KaiXinClient instance;

	/**
	 * The Platform passed on later calls is ignored; the instance keeps the one from the first
	 * call.
	 */
	public static KaiXinClient getInstance(Platform plat) {
		if (instance == null) {
			instance = new KaiXinClient(plat);
		}
		return instance;
	}

	private KaiXinClient(Platform plat) {
		super(plat);
	}

	/**
	 * 设置应用程序的ID
	 * 
	 * @param clientID
	 *            ClientID，在发布平台上注册时提供
	 */
	public void setAppKey(String clientID) {
		this.appKey = clientID;
	}

	/**
	 * 设置回调的地址
	 */
	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	/**
	 * 获取回调的地址
	 * */
	public String getRedirectUri() {
		return redirectUri;
	}

	/**
	 * 获取网页授权Client
	 */
	public cn.sharesdk.framework.authorize.AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext registerPage) {
		// Returns a new KaiXinWebViewClient bound to the given authorize page on every call.
		return new KaiXinWebViewClient(registerPage);
	}

	/**
	 * 开始授权的触发方法
	 * 
	 * @param listener
	 *            授权结果的监听
	 */
	public void authorize(AuthorizeListener listener) {
		// 验证INTERNET权限
		if (!hasInternetPermission(platform.getContext())) {
			// A missing INTERNET permission is reported to listener.onError, and BaseApi.authorize
			// is not reached.
			listener.onError(new Throwable("application does not have the permission to connect the internet"));
			return;
		}
		super.authorize(listener);
	}

	/** 判断应用程序是否有INTERNET权限 */
	private boolean hasInternetPermission(Context context) {
		int result = context.checkCallingOrSelfPermission("android.permission.INTERNET");
		return PackageManager.PERMISSION_GRANTED == result;
	}

	public void setScopes(String[] permissions) {
		scopes = permissions;
	}

	public String getAuthorizeUrl() {
		// Builds an implicit-grant URL (response_type=token) from appKey, redirectUri and the
		// scopes joined by single spaces; scopes basic and create_records give scope=basic
		// create_records. An API event for the authorize path is logged each time the URL is
		// built.
		StringBuffer url = new StringBuffer();
		url.append("/oauth2/authorize");
		url.append("?client_id=" + appKey);
		url.append("&response_type=token");
		url.append("&redirect_uri=" + redirectUri);
		String[] scopeList = scopes == null ? defaultScopes : scopes;
		int i = 0;
		url.append("&scope=");
		for (String scope : scopeList) {
			if (i > 0) {
				url.append(' ');
			}
			url.append(scope);
			i++;
		}
		url.append("&oauth_client=1");

		ShareSDK.logApiEvent("/oauth2/authorize", getPlatformId());
		return "https://api.kaixin001.com" + url.toString();
	}

	/** 设置授权后获取到的TOKEN，这是必须调用的方法之一 */
	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	/** 获取用户登录的基本资料 */
	public HashMap<String, Object> getUserInfo() {
		HashMap<String, Object> netResult = null;
		try {
			// GET with the stored token and a fixed field list; KaiXin.userInfor reads uid, name,
			// logo120, gender, intro, birthday, education and career from the returned map.
			String url = "https://api.kaixin001.com/users/me.json";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", this.accessToken));
			params.add(new KVPair<String>("fields",
					"uid,name,gender,hometown,city,status,logo120,logo50,birthday,blood,marriage,trainwith,interest,favbook,favmovie,favtv,idol,motto,wishlist,intro,education,schooltype,school,class,year,career,company,dept,beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online"));
			String netResult_str = this.httpHelper.httpGet(url, params, (ArrayList) null,
					(ArrayList) null, "/users/me.json", getPlatformId());
			if (netResult_str != null && netResult_str.length() > 0) {
				JsonMapper hashon = new JsonMapper();
				netResult = hashon.jsonToMap(netResult_str);
			}
		} catch (Throwable e) {
			SdkLog.error(e);
		}
		return netResult;
	}

	/**
	 * 获取别的用户登录的基本资料
	 * 
	 * @param uid
	 *            用户ID
	 */
	public HashMap<String, Object> getUserInfoById(String uid) {
		HashMap<String, Object> netResult = null;
		try {
			// Same request as getUserInfo but against users/show.json, with the uids parameter set
			// to the given id.
			String url = "https://api.kaixin001.com/users/show.json";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", this.accessToken));
			params.add(new KVPair<String>("uids", uid));
			params.add(new KVPair<String>("fields",
					"uid,name,gender,hometown,city,status,logo120,logo50,birthday,blood,marriage,trainwith,interest,favbook,favmovie,favtv,idol,motto,wishlist,intro,education,schooltype,school,class,year,career,company,dept,beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online"));

			String netResult_str = this.httpHelper.httpGet(url, params, (ArrayList) null,
					(ArrayList) null, "/users/show.json", getPlatformId());

			if (netResult_str != null && netResult_str.length() > 0) {
				JsonMapper hashon = new JsonMapper();
				netResult = hashon.jsonToMap(netResult_str);
			}
		} catch (Throwable e) {
			SdkLog.error(e);
		}
		return netResult;
	}

	/**
	 * 添加一条新鲜事
	 * 
	 * @param content
	 *            新鲜事描述信息
	 * @param imagePath
	 *            添加图片的本地路径
	 * @param imageUrl
	 *            添加图片的网络路径，仅在没有本地路径时使用
	 */
	public HashMap<String, Object> addRecord(String content, String imagePath, String imageUrl) {
		HashMap<String, Object> netResult = null;
		try {
			// Posts the record and, when the reply carries rid, replaces the result with
			// getRecord's reply, so callers get the newest record list rather than the post reply.
			// A reply without rid returns null, and so does an empty body.
			String url = "https://api.kaixin001.com/records/add.json";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", this.accessToken));
			params.add(new KVPair<String>("content", content));

			KVPair<String> imageFile = null;
			if (!TextUtils.isEmpty(imagePath)) {
				// The local file is sent as the pic part; picurl is only added when there is no
				// local path.
				imageFile = new KVPair<String>("pic", imagePath);// image
			} else {
				if (!TextUtils.isEmpty(imageUrl)) {
					params.add(new KVPair<String>("picurl", imageUrl));
				}
			}

			String netResult_str = this.httpHelper
					.httpPost(url, params, imageFile, null, "/records/add.json",
							getPlatformId());

			if (netResult_str != null && netResult_str.length() > 0) {
				JsonMapper hashon = new JsonMapper();
				netResult = hashon.jsonToMap(netResult_str);
				if (!netResult.containsKey("rid")) {
					return null;
				}
				String rid = String.valueOf(netResult.get("rid"));
				netResult = this.getRecord(rid);
			}

		} catch (Throwable e) {
			SdkLog.error(e);
		}
		return netResult;
	}

	/**
	 * 获取当前用户最新的一条新鲜事
	 * 
	 * @param rid
	 *            新鲜事ID（请求中不使用）
	 */
	private HashMap<String, Object> getRecord(String rid) {
		HashMap<String, Object> netResult = null;
		try {
			// Asks for one record (num 1) of category 1; the result is the map whose data list
			// KaiXin.filterShareContent reads.
			String url = "https://api.kaixin001.com/records/me.json";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", this.accessToken));
			params.add(new KVPair<String>("num", "1"));
			params.add(new KVPair<String>("category", "1"));

			String netResult_str = this.httpHelper.httpGet(url, params, (ArrayList) null,
					(ArrayList) null, "/records/me.json", getPlatformId());

			if (netResult_str != null && netResult_str.length() > 0) {
				JsonMapper hashon = new JsonMapper();
				netResult = hashon.jsonToMap(netResult_str);
			}
		} catch (Throwable e) {
			SdkLog.error(e);
		}
		return netResult;
	}

	/**
	 * 获取当前用户的好友
	 *
	 */
	public HashMap<String, Object> getFriends(int count, int page, String uid) {
		HashMap<String, Object> netResult = null;
		try {
			// The page argument is sent as the start offset, not as a page number, so callers pass
			// count*page or a cursor; num caps how many friends come back.
			String url = "https://api.kaixin001.com/friends/me.json";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", this.accessToken));
			params.add(new KVPair<String>("num", String.valueOf(count)));
			params.add(new KVPair<String>("start", String.valueOf(page)));
			params.add(new KVPair<String>("fields",
					"uid,name,gender,hometown,city,status,logo120,logo50,birthday,blood,marriage,trainwith,interest,favbook,favmovie,favtv,idol,motto,wishlist,intro,education,schooltype,school,class,year,career,company,dept,beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online"));

			String netResult_str = this.httpHelper.httpGet(url, params, (ArrayList) null,
					(ArrayList) null, "/friends/me.json", getPlatformId());

			if (netResult_str != null && netResult_str.length() > 0) {
				JsonMapper hashon = new JsonMapper();
				netResult = hashon.jsonToMap(netResult_str);
			}
		} catch (Throwable t) {
			SdkLog.error(t);
		}
		return netResult;
	}

	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> request(String url, String method, HashMap<String, Object> params,
			HashMap<String, String> files) {
		// Turns a generic call into a GET or POST: each param value is converted with
		// String.valueOf, the stored token is appended after them, and at most one file is
		// attached. A null method returns null before any work.
		if (null == method) {
			return null;
		}
		ArrayList<KVPair<String>> httpParams = new ArrayList<KVPair<String>>();
		if (null != params && params.size() > 0) {
			Iterator<Map.Entry<String, Object>> itr = params.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Object> entry = itr.next();
				httpParams.add(new KVPair<String>(entry.getKey(), String.valueOf(entry.getValue())));
			}
		}
		httpParams.add(new KVPair<String>("access_token", this.accessToken));
		// file
		KVPair<String> file = null;
		if (null != files && files.size() > 0) {
			// Each entry overwrites file, so with several entries only the one iterated last is
			// sent.
			Iterator<Map.Entry<String, String>> itr = files.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> entry = itr.next();
				file = new KVPair<String>(entry.getKey(), entry.getValue());
			}
		}

		try {
			String netResult = null;
			// The method is matched case-insensitively via toUpperCase; these are the shorter
			// httpGet and httpPost overloads, without the API path and platform id that the named
			// methods pass.
			if ("GET".equals(method.toUpperCase())) {
				netResult = this.httpHelper.httpGet(url, httpParams, null, null);
			} else if ("POST".equals(method.toUpperCase())) {
				netResult = this.httpHelper.httpPost(url, httpParams, file, null, null);
			}
			return (HashMap<String, Object>) new JsonMapper().jsonToMap(netResult);
		} catch (Throwable e) {
			// Any failure, including JSON conversion, is logged and null is returned.
			SdkLog.error(e);
		}
		return null;
	}

}
