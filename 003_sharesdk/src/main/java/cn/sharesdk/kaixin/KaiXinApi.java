/*
 * Sends the HTTP calls for the KaiXin platform. One shared instance holds the client id, redirect
 * URI, token and scopes that KaiXin sets, builds the OAuth2 token-type authorize URL, and makes
 * profile, record and custom requests through HttpRequester. Each request carries access_token,
 * and JsonMapper turns the JSON reply into a map. Failures are logged and returned as null, which
 * KaiXin reports through onError. The setters must run before authorize or any request, because
 * requests read these fields as they are at call time.
 */
package cn.sharesdk.kaixin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.SdkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 开心网接口管理类 */
public class KaiXinApi extends BaseApi {
	/**
	 * Used when setScopes was given null. The entries are joined with spaces into the scope
	 * parameter.
	 */
	private static final String[] DEFAULT_SCOPES = new String[] {"basic",
																 "user_birthday", "user_blood", "user_marriage", "user_intro", "user_education", "user_career", 
																 "friends_birthday", "friends_blood", "friends_marriage", "friends_intro", "friends_education", "friends_career",
																 "create_records", "user_records"};
	/**
	 * Created by the first getInstance call and bound to that call's platform. Later calls return
	 * the same object, whatever platform they pass.
	 */
	private static KaiXinApi instance;
	private HttpRequester httpClient;
	private String clientId;
	private String redirectUri;
	private String accessToken;
	private String[] scopes;

	public static KaiXinApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new KaiXinApi(platform);
		}
		return instance;
	}

	private KaiXinApi(Platform platform) {
		super(platform);
		httpClient = HttpRequester.getInstance();
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}
	
	public String getRedirectUri() {
		return redirectUri;
	}
	
	/**
	 * Returns a KaiXinWebViewClient, which watches page loads for the redirect URI.
	 */
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext ctx) {
		return new KaiXinWebViewClient(ctx);
	}
	
	/**
	 * Reports an error straight to the listener, without opening the web flow, when the app lacks
	 * the INTERNET permission.
	 */
	public void authorize(AuthorizeListener authListener) {
		if (!hasInternetPermission(platform.getContext())) {
			Throwable t = new Throwable("application does not have the permission to connect the internet");
			authListener.onError(t);
		} else {
			super.authorize(authListener);
		}
	}

	private boolean hasInternetPermission(Context context) {
		int checkResult = context.checkCallingOrSelfPermission("android.permission.INTERNET");
		return PackageManager.PERMISSION_GRANTED == checkResult;
	}
	
	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}
	
	/**
	 * Example: client id abc, redirect URI r and scopes {basic, user_intro} give the path
	 * /oauth2/authorize?client_id=abc&response_type=token&redirect_uri=r&scope=basic
	 * user_intro&oauth_client=1 on the API host. Values are appended as they are.
	 */
	public String getAuthorizeUrl() {
		StringBuffer url = new StringBuffer();
		url.append("/oauth2/authorize");
		url.append("?client_id=").append(clientId);
		url.append("&response_type=token");
		url.append("&redirect_uri=" + redirectUri);
		// Counts the scopes already appended, so a space goes only between scopes and never before
		// the first one.
		int i = 0;
		
		String[] permissions;
		if(scopes != null) {
			permissions = scopes;
		} else {
			permissions = DEFAULT_SCOPES;
		}
		url.append("&scope=");
		for (String permission: permissions) {
			if (i > 0) {
				url.append(' ');
			}
			url.append(permission);
			i++;
		}
		url.append("&oauth_client=1");
		ShareSDK.logApiEvent("/oauth2/authorize", getPlatformId());
		return "https://api.kaixin001.com" + url.toString();
	}
	
	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * Asks for a fixed list of fields, which includes the education and career subfields that
	 * KaiXin.userInfor reads.
	 */
	public HashMap<String, Object> getSelfUserInfo() {
		try {
			String url = "https://api.kaixin001.com/users/me.json";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", accessToken));
			String fields = "uid,name,gender,hometown,city,status,logo120,logo50," +
							"birthday,blood,marriage,trainwith,interest,favbook,favmovie,favtv,idol,motto,wishlist,intro," +
							"education,schooltype,school,class,year,career,company,dept,beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online";
			params.add(new KVPair<String>("fields", fields));
			String response = httpClient.httpGet(url, params, (ArrayList) null, (ArrayList) null, "/users/me.json", getPlatformId());
			if (response != null && response.length() > 0) {
				JsonMapper mapper = new JsonMapper();
				return mapper.jsonToMap(response);
			}
		} catch (Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}

	/**
	 * Same field list as getSelfUserInfo, but for the ids in uids.
	 */
	public HashMap<String, Object> getUserInfo(String userId) {
		try {
			String url = "https://api.kaixin001.com/users/show.json";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("uids", userId));
			String fields = "uid,name,gender,hometown,city,status,logo120,logo50," +
					"birthday,blood,marriage,trainwith,interest,favbook,favmovie,favtv,idol,motto,wishlist,intro," +
					"education,schooltype,school,class,year,career,company,dept,beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online";
			params.add(new KVPair<String>("fields", fields));
			String response = httpClient.httpGet(url, params, (ArrayList) null, (ArrayList) null, "/users/show.json", getPlatformId());
			if (response != null && response.length() > 0) {
				JsonMapper mapper = new JsonMapper();
				return mapper.jsonToMap(response);
			}
		} catch (Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}

	/**
	 * A non-empty imagePath is sent as the pic pair to httpPost. imageUrl is added as picurl only
	 * when there is no imagePath.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> addRecord(String content, String imagePath, String imageUrl) {
		try {
			String url = "https://api.kaixin001.com/records/add.json";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("content", content));
			KVPair<String> picParams = null;
			if(!TextUtils.isEmpty(imagePath)){
				picParams = new KVPair<String>("pic", imagePath);
			}else if(!TextUtils.isEmpty(imageUrl)){
				params.add(new KVPair<String>("picurl", imageUrl));
			}
			
			String response = httpClient.httpPost(url, params, picParams, null, "/records/add.json", getPlatformId());
			if (response != null && response.length() > 0) {
				JsonMapper mapper = new JsonMapper();
				HashMap<String, Object> result = mapper.jsonToMap(response);
				// With no rid in the reply, null is returned, and doShare reports it as an error.
				if(!result.containsKey("rid")){
					return null;
				}else{
					// The caller gets the getRecord result, not the reply to the post.
					return getRecord(String.valueOf(result.get("rid")));
				}
			}
		} catch (Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}
	
	/**
	 * Asks records/me.json for a single record (num=1). filterShareContent expects the reply to
	 * hold a data list whose first entry has rid and main.pics.
	 */
	private HashMap<String, Object> getRecord(String rid){
		try {
			String url = "https://api.kaixin001.com/records/me.json";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("num", "1"));
			params.add(new KVPair<String>("category", "1"));
			String response = httpClient.httpGet(url, params, (ArrayList) null, (ArrayList) null, "/records/me.json", getPlatformId());
			if (response != null && response.length() > 0) {
				JsonMapper mapper = new JsonMapper();
				return mapper.jsonToMap(response);
			}
		} catch (Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}

	/**
	 * A null method returns null. Fields are sent as String.valueOf pairs, and access_token is
	 * always appended after them. A method other than GET or POST, in any letter case, sends
	 * nothing and passes null to jsonToMap.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> customRequest(String url, String method, 
			HashMap<String, Object> fields, HashMap<String, String> headers) {
		if(method == null){
			return null;
		}
		ArrayList<KVPair<String>> params =null;
		if(fields!=null && fields.size()>0){
			params= new ArrayList<KVPair<String>>();
			for(Map.Entry<String, Object> entry:fields.entrySet()){
				params.add(new KVPair<String>(entry.getKey(), String.valueOf(entry.getValue())));
			}
		}
		if(params == null){
			params = new ArrayList<KVPair<String>>();
		}
		params.add(new KVPair<String>("access_token", accessToken));
		KVPair<String> header = null;
		if(headers!=null&& headers.size()>0){
			for(Map.Entry<String, String> entry: headers.entrySet()){
				header = new KVPair<String>(entry.getKey(), entry.getValue());
			}
		}
		
		try {
			String result = null;
			// Upper-casing the method lets "get" and "Get" match as well.
			if("GET".equals(method.toUpperCase())){
				result = httpClient.httpGet(url, params, null, null);
			}else if("POST".equals(method.toUpperCase())){
				result = httpClient.httpPost(url, params, header, null , null);
			}
			JsonMapper mapper = new JsonMapper();
			return mapper.jsonToMap(result);
		} catch (Throwable t) {
			SdkLog.error(t);
		}
		
		return null;
	}
}
