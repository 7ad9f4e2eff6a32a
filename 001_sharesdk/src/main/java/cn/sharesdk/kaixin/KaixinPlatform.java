/*
 * Wraps the Kaixin OAuth 2 API through one shared instance. The caller sets the client id, the
 * redirect URI and optionally scopes, which getAuthorizeUrl turns into an implicit-grant authorize
 * address. Once setAccessToken stores the token, every data call sends it as the access_token
 * parameter. Each call builds a parameter list, goes through the shared HTTP requester and parses
 * the JSON reply into a map. The named calls catch any Throwable, log it and return null, as they
 * also do on an empty reply.
 */
package cn.sharesdk.kaixin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 开心平台的接口实现*/
public class KaixinPlatform extends BaseApi {
	/**
	 * Scopes requested when setScopes was never called or was given null.
	 */
	private static final String[] DEFAULT_SCOPES = new String[] {
		"basic", "user_birthday", "user_blood", "user_marriage",
		"user_intro", "user_education", "user_career",
		"friends_birthday", "friends_blood", "friends_marriage",
		"friends_intro", "friends_education", "friends_career",
		"create_records", "user_records"
	};
	private static final String URLAPILIST = "https://api.kaixin001.com";
	private HttpRequester httpClient;
	private static KaixinPlatform instance;
	private String clientId;
	private String redirectUri;
	/**
	 * Sent as access_token by every call below; it is null until setAccessToken runs.
	 */
	private String accessToken;
	private String[] scopes;
	
	/**
	 * Lazily creates one instance; later calls return it and ignore their platform argument.
	 */
	public static KaixinPlatform getInstance(Platform platform) {
		if (instance == null) {
			instance = new KaixinPlatform(platform);
		}
		return instance;
	}
	
	private KaixinPlatform(Platform platform) {
		super(platform);
		httpClient = HttpRequester.getInstance();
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
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext webAct) {
		return new KaiXinWebViewClient(webAct);
	}
	
	/**
	 * Without the INTERNET permission the listener gets onError and the base authorization flow
	 * never starts.
	 */
	public void authorize(AuthorizeListener listener) {
		if (!hasInternetPermission(platform.getContext())) {
			listener.onError(new Throwable("application does not have the permission to connect the internet"));
			return;
		}
		super.authorize(listener);
	}
	
	private boolean hasInternetPermission(Context context) {
		// checkCallingOrSelfPermission grants when either the calling process or this app holds
		// the permission.
		int res = context.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
		if (PackageManager.PERMISSION_GRANTED == res) {
			return true;
		}
		return false;
	}
	
	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}
	
	/**
	 * Builds an implicit-grant address (response_type=token) from clientId, redirectUri and the
	 * scopes, and logs its path as an API event before returning.
	 */
	@Override
	public String getAuthorizeUrl() {
		final String urlAuthorize = "/oauth2/authorize";
		StringBuffer uri = new StringBuffer();
		uri.append(urlAuthorize);
		uri.append("?client_id=").append(clientId);
		uri.append("&response_type=token");
		uri.append("&redirect_uri=").append(redirectUri);

		// Scopes are joined with single spaces, so {"basic", "user_records"} gives "&scope=basic
		// user_records"; values are appended as given.
		final String[] scopes = this.scopes == null ? DEFAULT_SCOPES : this.scopes;
		uri.append("&scope=");
		int i = 0;
		for (String scope : scopes) {
			if (i > 0) {
				uri.append(' ');
			}
			uri.append(scope);
			i++;
		}
		
		uri.append("&oauth_client=1");
		ShareSDK.logApiEvent(urlAuthorize, getPlatformId());
		// Only the path and query were built above, so the API host is prefixed here.
		return URLAPILIST + uri.toString();
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public HashMap<String, Object> getCurrentUser() {
		try {
			String url = URLAPILIST + "/users/me.json";
			ArrayList<KVPair> params = new ArrayList<KVPair>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("fields", "uid,name,gender,hometown," +
					"city,status,logo120,logo50,birthday,blood,marriage,trainwith," +
					"interest,favbook,favmovie,favtv,idol,motto,wishlist,intro," +
					"education,schooltype,school,class,year,career,company,dept," +
					"beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online"));

			// Strips the host, leaving "/users/me.json", which goes to the requester together with
			// the platform id.
			String cur = url.substring(URLAPILIST.length());
			String json = httpClient.httpGet(url, params, null, null, cur, getPlatformId());
			if (json != null && json.length() > 0) {
				JsonMapper hashon = new JsonMapper();
				HashMap<String, Object> user = hashon.jsonToMap(json);
				return user;
			}
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		
		return null;
	}

    /**
     * Same field list as getCurrentUser, but for the user named in the uids parameter.
     */
    public HashMap<String, Object> getUserInfo(String uid) {
        try {
            String url = URLAPILIST + "/users/show.json";
            ArrayList<KVPair> params = new ArrayList<KVPair>();
            params.add(new KVPair<String>("access_token", accessToken));
            params.add(new KVPair<String>("uids", uid));
            params.add(new KVPair<String>("fields", "uid,name,gender,hometown," +
                    "city,status,logo120,logo50,birthday,blood,marriage,trainwith," +
                    "interest,favbook,favmovie,favtv,idol,motto,wishlist,intro," +
                    "education,schooltype,school,class,year,career,company,dept," +
                    "beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online"));

            String cur = url.substring(URLAPILIST.length());
            String json = httpClient.httpGet(url, params, null, null, cur, getPlatformId());
            if (json != null && json.length() > 0) {
                JsonMapper hashon = new JsonMapper();
                HashMap<String, Object> user = hashon.jsonToMap(json);
                return user;
            }
        } catch(Throwable t) {
            SdkLog.error(t);
        }

        return null;
    }

	/**
	 * A non-empty photopic is passed in the requester's separate pair argument and takes
	 * precedence over photoUri. Otherwise photoUri is sent as a picurl param, and with both empty
	 * only the text is posted.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> addRecord(String text, String photopic,
			String photoUri) {
		try {
			String url = URLAPILIST + "/records/add.json";
			ArrayList<KVPair> params = new ArrayList<KVPair>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("content", text));
			
			KVPair client = null;
			if (!TextUtils.isEmpty(photopic)) {
				client = new KVPair<String>("pic", photopic);
			} else if (!TextUtils.isEmpty(photoUri)) {
				params.add(new KVPair<String>("picurl", photoUri));
			}
			String json = httpClient.httpPost(url, params, client, null, "/records/add.json", getPlatformId());
			if (json != null && json.length() > 0) {
				JsonMapper hashon = new JsonMapper();
				HashMap<String, Object> idMap = hashon.jsonToMap(json);
				// When the post reply holds "rid", the result is the map fetched by getRecord.
				// Otherwise the method returns null.
				if (idMap.containsKey("rid")) {
					return getRecord(String.valueOf(idMap.get("rid")));
				}
			}
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}

	/**
	 * Requests the user's records with num=1 and category=1 and returns the parsed reply.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getRecord(String rid) {
		try {
			String url = URLAPILIST + "/records/me.json";
			ArrayList<KVPair> params = new ArrayList<KVPair>();
			params.add(new KVPair<String>("access_token", accessToken));
			params.add(new KVPair<String>("num", "1"));
			params.add(new KVPair<String>("category", "1"));
			
			String cur = url.substring(URLAPILIST.length());
			String json = httpClient.httpGet(url, params, null, null, cur, getPlatformId());
			if (json != null && json.length() > 0) {
				JsonMapper hashon = new JsonMapper();
				HashMap<String, Object> recordMap = hashon.jsonToMap(json);
				return recordMap;
			}
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getFriends(int num, int page, String fields) {
		try {
			String url = URLAPILIST + "/friends/me.json";
			ArrayList<KVPair> params = new ArrayList<KVPair>();
			params.add(new KVPair<String>("access_token", accessToken));
			// num and page are sent unchanged as the num and start params.
			params.add(new KVPair<String>("num", String.valueOf(num)));
			params.add(new KVPair<String>("start", String.valueOf(page)));
			params.add(new KVPair<String>("fields", "uid,name,gender,hometown," +
					"city,status,logo120,logo50,birthday,blood,marriage,trainwith," +
					"interest,favbook,favmovie,favtv,idol,motto,wishlist,intro," +
					"education,schooltype,school,class,year,career,company,dept," +
					"beginyear,beginmonth,endyear,endmonth,isStar,pinyin,online"));
			
			String cur = url.substring(URLAPILIST.length());
			String json = httpClient.httpGet(url, params, null, null, cur, getPlatformId());
			if (json != null && json.length() > 0) {
				JsonMapper hashon = new JsonMapper();
				HashMap<String, Object> friendsMap = hashon.jsonToMap(json);
				return friendsMap;
			}
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}

	/**
	 * Params become string pairs and access_token is always appended. The type matches GET or POST
	 * ignoring case. The single header pair is passed only on POST. Unlike the named calls, this
	 * one parses the reply without first checking it for emptiness.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> sendRequest(String url, String type,
			HashMap<String, Object> params, HashMap<String, String> headers) {
		if (type == null) {
			return null;
		}
		
		ArrayList<KVPair> reqParams = null;
		if (params != null && params.size() > 0) {
			reqParams = new ArrayList<KVPair>();
			for (Map.Entry<String, Object> p : params.entrySet()) {
				KVPair kv = new KVPair(p.getKey(), String.valueOf(p.getValue()));
				reqParams.add(kv);
			}
		}
		// Ensures a list exists even with no params, so access_token can still be added.
		if (reqParams == null) {
			reqParams = new ArrayList<KVPair>();
		}
		reqParams.add(new KVPair<String>("access_token", accessToken));
		
		KVPair reqHeader = null;
		if (headers != null && headers.size() > 0) {
			// Each entry overwrites the last, so with several headers the one kept depends on
			// HashMap iteration order.
			for (Map.Entry<String, String> p : headers.entrySet()) {
				KVPair kv = new KVPair(p.getKey(), p.getValue());
				reqHeader = kv;
			}
		}
		
		try {
			String res = null;
			ArrayList<KVPair> time = null;
			if ("GET".equals(type.toUpperCase())) {
				res =  httpClient.httpGet(url, reqParams, null, time);
			} else if ("POST".equals(type.toUpperCase())) {
				res = httpClient.httpPost(url, reqParams, reqHeader, null, time);
			}
			
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hashMap = hashon.jsonToMap(res);
			return hashMap;
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}

}
