/*
 * Sends the Foursquare v2 HTTP calls for user profile, venue, check-in and photo, and builds the
 * web login URL. One process-wide instance keeps the client id, redirect URL and access token,
 * which FourSquare sets before use. Each request sends the token as oauth_token and today's date
 * as v and parses the JSON reply. Venue, check-in and photo calls boil the reply down to a small
 * map: 'id' plus a few fields when meta.code is 200, or only 'error' with meta.errorDetail
 * otherwise. An empty reply, an unparsable one or any exception yields null.
 */
package cn.sharesdk.foursquare;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.network.NameValuePair;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.SdkLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FourSquareApi extends BaseApi {    
    
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static FourSquareApi instance;
    
    private String accessToken;
    private String clientId;
    private String redirectUrl;
    private HttpRequester httpRequester;
    
    /**
     * The first call creates the instance with its platform; later calls return that instance and
     * ignore their argument.
     */
    public static FourSquareApi getInstance(Platform platform) {
        if(instance == null) {
            instance = new FourSquareApi(platform);
        }
        return instance;
    }
    
    private FourSquareApi(Platform platform) {
        super(platform);
        httpRequester = HttpRequester.getInstance();
    }
    
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
    
    /**
     * Returns the redirect URL last set by setRedirectUrl, or null before any call.
     */
    @Override
    public String getRedirectUri() {
        return this.redirectUrl;
    }
    
    @Override
    public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext ctx) {
        // A new client for each login; it reads the token out of the redirect URL and reports to
        // the listener.
        FourSquareAuthorizeClient client = new FourSquareAuthorizeClient(ctx);
        return client;
    }
    
    public void authorize(AuthorizeListener l) {
        Context context = platform.getContext();
        // Login needs network access, so without the INTERNET permission the listener gets an
        // error and no login starts.
        boolean result = hasInternetPermission(context);
        if(!result) {
            l.onError(new Throwable("application does not have the permission to connect the internet"));
            return;
        }
        super.authorize(l);
    }
    
    private boolean hasInternetPermission(Context context) {
        // checkCallingOrSelfPermission returns 0, PackageManager.PERMISSION_GRANTED, when the
        // permission is held.
        boolean isHasPermission = 0 == context.checkCallingOrSelfPermission("android.permission.INTERNET") ? true : false;
        return isHasPermission;
    }
    
    @Override
    public String getAuthorizeUrl() {
        StringBuffer sb = new StringBuffer();
        sb.append("https://foursquare.com");
        sb.append("/oauth2/authenticate");
        sb.append("?client_id=" + clientId);
        sb.append("&response_type=token");
        sb.append("&display=touch");
        sb.append("&redirect_uri=" + redirectUrl);
        // The call is logged under the endpoint path and platform id before the URL is returned.
        ShareSDK.logApiEvent("/oauth2/authenticate", getPlatformId());
        return sb.toString();
    }
    
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
    
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getUserInfo(String uid) {
        // An empty or null uid becomes 'self', the user the token belongs to.
        if(TextUtils.isEmpty(uid)) {
            uid = "self";
        }
        try {
            String url = "https://api.foursquare.com/v2/users/" + uid;
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("oauth_token", accessToken));
            params.add(new NameValuePair("v", getCurrentDate()));

            // Unlike the other calls, the parsed reply is returned whole and FourSquare checks
            // meta.code itself; any exception gives null.
            String resp = httpRequester.httpGet(url, params, null, null, "/v2/users/", getPlatformId());

            if (resp != null && resp.length() > 0) {
                JsonMapper mapper = new JsonMapper();
                return mapper.jsonToMap(resp);
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * 添加地点
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> addVenue(String venueName, String geolat, String description) {
        try {
            String url = "https://api.foursquare.com/v2/venues/add";
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("name", venueName));
            // Description is optional and is sent only when non-empty.
            if (!TextUtils.isEmpty(description)) {
                params.add(new NameValuePair("description", description));
            }
            // ll carries 'lat,lng' as built by FourSquare, e.g. '51.5,-0.12'.
            params.add(new NameValuePair("ll", geolat));
            params.add(new NameValuePair("oauth_token", accessToken));
            params.add(new NameValuePair("v", getCurrentDate()));
            
            String resp = httpRequester.httpPost(url, params,"/v2/venues/add", getPlatformId());
            
            if (TextUtils.isEmpty(resp)) {
                return null;
            }
            
            JsonMapper mapper = new JsonMapper();
            HashMap<String, Object> result = mapper.jsonToMap(resp);
            
            if (result == null) {
                return null;
            }

            HashMap<String, Object> metaMap = (HashMap<String, Object>) result.get("meta");
            SdkLog.info("get addVenue code == %s", String.valueOf(metaMap.get("code")));
            // On meta.code 200 the map is cleared and keeps only the new venue's id, as a string.
            if (metaMap != null && "200".equals(String.valueOf(metaMap.get("code")) )) {
                HashMap<String, Object> responseMap = (HashMap<String, Object>) result.get("response");
                HashMap<String, Object> venueMap = (HashMap<String, Object>) responseMap.get("venue");
                result.clear();
                result.put("id", String.valueOf(venueMap.get("id")));
            } else {
                result.clear();
                // Otherwise only 'error' remains, set to meta.errorDetail or to the empty string
                // when meta is absent; callers treat the presence of the key as failure.
                result.put("error", String.valueOf(metaMap != null ? (String) metaMap.get("errorDetail") : ""));
                return result;
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * 按经纬度搜索已存在的地点，返回第一个地点的id
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> searchVenues(String geolat) {
        
        try {
            String url = "https://api.foursquare.com/v2/venues/search";
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("ll", geolat));
            params.add(new NameValuePair("oauth_token", accessToken));
            params.add(new NameValuePair("v", getCurrentDate()));
            
            String resp = httpRequester.httpGet(url, params, "/v2/venues/search", getPlatformId());
            
            if (TextUtils.isEmpty(resp)) {
                return null;
            }
            
            JsonMapper mapper = new JsonMapper();
            HashMap<String, Object> result = mapper.jsonToMap(resp);
            
            if (result == null) {
                return null;
            }

            HashMap<String, Object> metaMap = (HashMap<String, Object>) result.get("meta");
            SdkLog.info("get addVenue code == %s", String.valueOf(metaMap.get("code")));
            if (metaMap != null && "200".equals(String.valueOf(metaMap.get("code")) )) {
                HashMap<String, Object> responseMap = (HashMap<String, Object>) result.get("response");
                // A missing venues list gives null, which FourSquare handles like any failed
                // lookup.
                ArrayList<HashMap<String, Object> > venues= (ArrayList<HashMap<String, Object> > ) responseMap.get("venues");
                if (venues == null) {
                    return null;
                }
                
                result.clear();
                // Only the first venue in the list is used, so the check-in goes to whichever
                // venue the service lists first.
                result.put("id", String.valueOf((venues.get(0).get("id"))));
            } else {
                result.clear();
                result.put("error", String.valueOf(metaMap != null ? (String) metaMap.get("errorDetail") : ""));
                return result;
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * 在指定地点签到
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> addCheckin(String venueId, String postText, String geolat ) {
        try {
            String url = "https://api.foursquare.com/v2/checkins/add";
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("venueId", venueId));
            // The post text goes out as the check-in's shout.
            params.add(new NameValuePair("shout", postText));
            params.add(new NameValuePair("ll", geolat));
            params.add(new NameValuePair("oauth_token", accessToken));
            params.add(new NameValuePair("v", getCurrentDate()));
            
            String resp = httpRequester.httpPost(url, params, "/v2/checkins/add", getPlatformId());
            
            if (TextUtils.isEmpty(resp)) {
                return null;
            }
            
            JsonMapper mapper = new JsonMapper();
            HashMap<String, Object> result = mapper.jsonToMap(resp);
            
            if (result == null) {
                return null;
            }
            
            HashMap<String, Object> metaMap = (HashMap<String, Object>) result.get("meta");
            SdkLog.info("get addCheckIn code == %s", String.valueOf(metaMap.get("code")));
            if (metaMap != null && "200".equals(String.valueOf(metaMap.get("code")) )) {
                HashMap<String, Object> responseMap = (HashMap<String, Object>) result.get("response");
                HashMap<String, Object> checkinMap = (HashMap<String, Object>) responseMap.get("checkin");
                result.clear();
                result.put("id", String.valueOf(checkinMap.get("id")));
                // Besides the id, the whole response object is kept so filterShareContent can copy
                // it into the share record.
                result.put("response", responseMap);
            } else {
                result.clear();
                result.put("error", String.valueOf(metaMap != null ? (String) metaMap.get("errorDetail") : ""));
                return result;
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * 添加图片到签到
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> addPhoto(String imagePath, String checkId) {
        try {

            String url = "https://api.foursquare.com/v2/photos/add";
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("checkinId", checkId));
            params.add(new NameValuePair("oauth_token", accessToken));
            params.add(new NameValuePair("v", getCurrentDate()));
            // The image path goes in its own 'file' pair, separate from the form parameters.
            NameValuePair imagePair = new NameValuePair("file", imagePath);
            
            String resp = httpRequester.httpPost(url, params, imagePair, null, "/v2/photos/add", getPlatformId());
            
            if (TextUtils.isEmpty(resp)) {
                return null;
            }
            
            JsonMapper mapper = new JsonMapper();
            HashMap<String, Object> result = mapper.jsonToMap(resp);
            
            if (result == null) {
                return null;
            }

            HashMap<String, Object> metaMap = (HashMap<String, Object>) result.get("meta");
            SdkLog.info("get addPhoto code == %s", String.valueOf(metaMap.get("code")));
            if (metaMap != null && "200".equals(String.valueOf(metaMap.get("code")))) {
                HashMap<String, Object> responseMap = (HashMap<String, Object>) result.get("response");
                HashMap<String, Object> photoMap = (HashMap<String, Object>) responseMap.get("photo");
                result.clear();
                result.put("id", String.valueOf(photoMap.get("id")));
                // Photo results add 'url', which filterShareContent records as the shared image
                // URL.
                result.put("url", String.valueOf(photoMap.get("url")));
                result.put("response", responseMap);
            } else {
                result.clear();
                result.put("error", String.valueOf(metaMap != null ? (String) metaMap.get("errorDetail") : ""));
                return result;
            }
            return result;
        } catch (Throwable t) {
            // Unlike the other calls, a thrown error is logged before null is returned.
            SdkLog.error(" add photo throw %s ==", t.getMessage());
            return null;
        }
    }
    
    /**
     * 按指定格式返回时间格式
     */
    private String getCurrentDate() {
        // v is the device's current date as eight digits, year then month then day, zero padded,
        // in the default time zone.
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        return formatter.format(date);
    }

}
