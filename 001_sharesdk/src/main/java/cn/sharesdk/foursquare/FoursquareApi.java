/*
 * Wraps an OAuth2 venue and check-in web API for the share framework. Authorization builds an
 * implicit-grant login URL and leaves the web-view handling to a platform-specific client; the
 * caller then stores the returned token through setAccessToken. Each request reads that shared
 * token field when the request is built, so the token must be set first. Each request also sends a
 * daily version stamp and parses the JSON reply into a map. Most requests check the reply's meta
 * code and reduce the map to a few fields or an "error" entry. The request methods catch every
 * failure and return null.
 */
package cn.sharesdk.foursquare;

import android.content.Context;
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
import cn.sharesdk.framework.utils.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FoursquareApi extends BaseApi {

	/**
	 * Created on the first getInstance call and then reused, so a platform passed on any later
	 * call is ignored.
	 */
	private static FoursquareApi instance;
	private String clientId;
	private String redirectUri;
	private String accessToken;
	private HttpRequester httpRequester;

	public static FoursquareApi getInstance(Platform platform) {
		if(instance == null) {
			instance = new FoursquareApi(platform);
		}
		return instance;
	}

	private FoursquareApi(Platform platform) {
		super(platform);
		httpRequester = HttpRequester.getInstance();
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	@Override
	public String getRedirectUri () {
		return redirectUri;
	}

	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient (AuthorizeContext webAct) {
		return new FourSquareAuthorizeWebView(webAct);
	} 

	/**
	 * Checks the permission first, so a missing INTERNET permission is reported through
	 * listener.onError instead of starting the web login.
	 */
	public void authorize(final AuthorizeListener listener) {
	 
	 	if(!hasInternetPermission(platform.getContext())){
	 		listener.onError(new Throwable("application does not have the permission to connect the internet"));
			return;
		}

	 	super.authorize(listener);
	} 

	private boolean hasInternetPermission(Context context) {
		// A result of 0 is PackageManager.PERMISSION_GRANTED.
		return 0 == context.checkCallingOrSelfPermission("android.permission.INTERNET");
	}

	@Override
	public String getAuthorizeUrl() { 
		// clientId and redirectUri are appended without encoding. If either was never set, string
		// concatenation writes the literal text "null" into the URL.
		StringBuffer sb = new StringBuffer();
		sb.append("https://foursquare.com") 
				.append("/oauth2/authenticate") 
				.append("?client_id=" + clientId)  
				.append("&response_type=token") 
				.append("&display=touch") 
				.append("&redirect_uri=" + redirectUri); 
		// The API event is logged each time the URL is built, before it is returned.
		ShareSDK.logApiEvent("/oauth2/authenticate", getPlatformId());
		return sb.toString();
	} 

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public HashMap<String, Object> getUser(String user_id) {

		try {
			// A null or empty id falls back to "self", which means the authorized user.
			if(TextUtils.isEmpty(user_id)){
				user_id = "self";
			}
			String url = "https://api.foursquare.com/v2/users/" + user_id;

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("oauth_token", this.accessToken));
			params.add(new KVPair<String>("v", getVersionDate()));

			// Both extra list arguments are null, so only the query params go out.
			String response = httpRequester.httpGet(url, params, (ArrayList<KVPair<String>>)null, (ArrayList<KVPair<String>>)null, "/v2/users/", getPlatformId());

			// An empty body returns null and is never handed to the JSON parser.
			if (response == null || response.length() <= 0) {
				return null;
			}
			JsonMapper hashon = new JsonMapper();

			return hashon.jsonToMap(response);
		} catch (Throwable t) {
			return null;
		}
	}

	public HashMap<String, Object> addVenue(String name, String ll, String description){
		try {
			String url = "https://api.foursquare.com/v2/venues/add";

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			// name and ll are always sent, even when null. description is only added when it is
			// non-empty.
			params.add(new KVPair<String>("name", name));

			if(!TextUtils.isEmpty(description)) {
				params.add(new KVPair<String>("description", description));
			}
			
			params.add(new KVPair<String>("ll", ll));
			params.add(new KVPair<String>("oauth_token", this.accessToken));
			params.add(new KVPair<String>("v", getVersionDate()));

			String response = httpRequester.httpPost(url, params, "/v2/venues/add", getPlatformId());
			if(TextUtils.isEmpty(response)){
				return null;
			}
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hs = hashon.jsonToMap(response);
			if (hs == null) {
				return null;
			}

			HashMap<String, Object> meta = (HashMap<String, Object>) hs.get("meta");
			SdkLog.info("get addVenue code == %s", String.valueOf(meta != null ? meta.get("code") : null));
			// Only a code whose string form is exactly "200" passes. A missing meta also counts as
			// an error.
			if(meta == null || !"200".equals(String.valueOf(meta.get("code")))) {
				hs.clear();
				// With no meta, the error value is "". With meta but no errorDetail,
				// String.valueOf of a null String gives "null".
				hs.put("error", String.valueOf(meta != null ? (String) meta.get("errorDetail") : ""));
				return hs;
			}

			HashMap<String, Object> resp = (HashMap<String, Object>) hs.get("response");
			// If response or venue is missing, the null dereference throws and the catch turns it
			// into a null result.
			HashMap<String, Object> venue = (HashMap<String, Object>) resp.get("venue");
			hs.clear();
			// hs is cleared and reused, so the caller sees only the new venue's id.
			hs.put("id", String.valueOf(venue.get("id")));
			return hs;

		}catch(Throwable t) {
			return null;
		}
	}

	public HashMap<String, Object> searchVenues(String ll){

		try{
			String url = "https://api.foursquare.com/v2/venues/search";

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("ll", ll));

			params.add(new KVPair<String>("oauth_token", this.accessToken));
			params.add(new KVPair<String>("v", getVersionDate()));

			String response = httpRequester.httpGet(url, params, "/v2/venues/search", getPlatformId());	

			if(TextUtils.isEmpty(response)) {
				return null;
			}

			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hs = hashon.jsonToMap(response);
			if (hs == null) {
				return null;
			}

			HashMap<String, Object> meta = (HashMap<String, Object>) hs.get("meta");
			SdkLog.info("get addVenue code == %s", String.valueOf(meta != null ? meta.get("code") : null));
			if(meta == null || !"200".equals(String.valueOf(meta.get("code")))) {
				hs.clear();
				hs.put("error", String.valueOf(meta != null ? (String) meta.get("errorDetail") : ""));
				return hs;
			}

			HashMap<String, Object> resp = (HashMap<String, Object>) hs.get("response");
			ArrayList<HashMap<String, Object>> venues = (ArrayList<HashMap<String, Object>>) resp.get("venues");
			// A missing venues key returns null. An empty list makes get(0) throw, which the catch
			// also turns into null.
			if(venues == null) {
				return null;
			}
			hs.clear();
			hs.put("id", String.valueOf(venues.get(0).get("id")));// use the first matching venue
			return hs;

		}catch (Throwable t) {
			return null;
		}
	}


	public HashMap<String, Object> addCheckIn(String venueId, String shout, String ll) {
		try {
			String url = "https://api.foursquare.com/v2/checkins/add";

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();

			params.add(new KVPair<String>("venueId", venueId));
			// shout and ll are sent even when null or empty. Only the reply is checked.
			params.add(new KVPair<String>("shout", shout));
			params.add(new KVPair<String>("ll", ll));
			params.add(new KVPair<String>("oauth_token", this.accessToken));
			params.add(new KVPair<String>("v", getVersionDate()));

			String response = httpRequester.httpPost(url, params, "/v2/checkins/add", getPlatformId());
			if(TextUtils.isEmpty(response)) {
				return null;
			}
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hs = hashon.jsonToMap(response);
			if (hs == null) {
				return null;
			}
			HashMap<String, Object> meta = (HashMap<String, Object>) hs.get("meta");
			SdkLog.info("get addCheckIn code == %s", String.valueOf(meta != null ? meta.get("code") : null));
			if(meta == null || !"200".equals(String.valueOf(meta.get("code")))) {
				hs.clear();
				hs.put("error", String.valueOf(meta != null ? (String) meta.get("errorDetail") : ""));
				return hs;
			}

			// resp is read before hs.clear(). Clearing only removes hs's entries, so resp keeps
			// its contents and can be stored back under "response".
			HashMap<String, Object> resp = (HashMap<String, Object>) hs.get("response");
			HashMap<String, Object> checkin = (HashMap<String, Object>) resp.get("checkin");
			hs.clear();
			hs.put("id", String.valueOf(checkin.get("id")));
			hs.put("response", resp);
			return hs;

		}catch(Throwable t){
			return null;
		}
	}

	
	public HashMap<String, Object> addPhoto(String file, String checkin_id) {
		try {
			String url = "https://api.foursquare.com/v2/photos/add";

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("checkinId", checkin_id));
			params.add(new KVPair<String>("oauth_token", this.accessToken));
			params.add(new KVPair<String>("v", getVersionDate()));
			// The file path travels as its own argument to httpPost, apart from the form params.
			KVPair<String> paramsaux = new KVPair<String>("file", file);

			String response = httpRequester.httpPost(url, params, paramsaux, null, "/v2/photos/add", getPlatformId());
			if(TextUtils.isEmpty(response)) {
				return null;
			}
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hs = hashon.jsonToMap(response);
			if (hs == null) {
				return null;
			}

			HashMap<String, Object> meta = (HashMap<String, Object>) hs.get("meta");
			SdkLog.info("get addPhoto code == %s", String.valueOf(meta != null ? meta.get("code") : null));
			if(meta == null || !"200".equals(String.valueOf(meta.get("code")))) {
				hs.clear();
				hs.put("error", String.valueOf(meta != null ? (String) meta.get("errorDetail") : ""));
				return hs;
			}

			HashMap<String, Object> resp = (HashMap<String, Object>) hs.get("response");
			HashMap<String, Object> photo = (HashMap<String,Object>) resp.get("photo");
			hs.clear();
			hs.put("id", String.valueOf(photo.get("id")));
			// The photo's id and url are copied out as strings next to the full response map.
			hs.put("url", String.valueOf(photo.get("url")));
			hs.put("response", resp);

			return hs;
		}catch(Throwable t){
			// Only this request logs the failure message before returning null.
			SdkLog.error(" add photo throw %s ==",  t.getMessage());
			return null;
		}
	}

	/**
	 * Yields an eight-digit year-month-day stamp in the device's default time zone. A new
	 * formatter is built on every call, so no formatter state is shared between threads.
	 */
	private String getVersionDate() {
	
		Date date = new Date();
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}

	public HashMap<String, Object> getFriends(String user_id, int limit, int offset) {
		try {

			// apiName serves both as the URL path and as the label for the request log.
			String apiName = "/v2/users/" + user_id + "/friends";
			String url = "https://api.foursquare.com" + apiName;

			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("oauth_token", this.accessToken));
			params.add(new KVPair<String>("v", getVersionDate()));
			params.add(new KVPair<String>("limit", String.valueOf(limit)));
			params.add(new KVPair<String>("offset", String.valueOf(offset)));
			
			// The response is not checked for emptiness here. An unparseable or empty reply is
			// instead caught by the map checks below.
			String response = httpRequester.httpGet(url, params, (ArrayList<KVPair<String>>)null, (ArrayList<KVPair<String>>)null, apiName, getPlatformId());
			
			
			JsonMapper hashon =  new JsonMapper();
			HashMap<String, Object> jo =   hashon.jsonToMap(response);
			
			// An empty map is treated like a missing one. Throwing here routes the error to the
			// shared catch, which logs it and returns null.
			if(jo == null || jo.size() <= 0){
				throw new Throwable("Response is empty");
			}

			HashMap<String, Object> meta = (HashMap<String,Object>)jo.get("meta");
			if(meta == null || meta.size() <= 0){
				// The raw response text becomes the exception message, so the log shows what the
				// server sent.
				throw new Throwable(response);	
			}
			
			// code stays 0 when parsing fails, so a non-numeric meta code also fails the 200 check
			// below.
			int code = 0;
			try{
				code = R.parseInt(String.valueOf(meta.get("code")));	
			}catch(Throwable t){
				SdkLog.error(t);
			}
			
			if(200 != code) {
				throw new Throwable(response);
			}
			
			// Unlike the other requests, the whole parsed reply is returned, including meta.
			return jo;
		}catch(Throwable t){
			SdkLog.error(t);
			return null;
		}

	}
	
}
