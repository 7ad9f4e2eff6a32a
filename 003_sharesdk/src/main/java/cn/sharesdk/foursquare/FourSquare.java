/*
 * Connects the Foursquare platform to the share framework: it loads the client id and redirect
 * URL, gives them with the saved token to the shared FourSquareApi, and turns API results into
 * listener callbacks. Authorizing runs the web login through the api and stores the returned token
 * in db. A share first creates a venue at the given coordinates, falls back to the first venue
 * found there, checks in at it, and then attaches an image to the check-in when one is given. User
 * info for the current user is copied into db fields; following, timeline and friend list requests
 * are answered with a cancel.
 */
package cn.sharesdk.foursquare;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.SdkLog;

import java.util.HashMap;

/**
 * 此类封装了Foursquare SDK调用<br>
 * 功能列表:<br>
 * 1、认证授权功能<br>
 * 2、添加地点Venue<br>
 * 3、搜索已存在地点Venue<br>
 * 4、添加签到信息和图片
 */
public class FourSquare extends Platform {    
    /** Foursquare平台名称 */
    public static final String NAME = FourSquare.class.getSimpleName();   
    /** Foursquare的SDK的封装对象 */
    private FourSquareApi api;
    /**
     * Loaded by initDevInfo or setNetworkDevinfo and copied into the api before each login or
     * authorized request, because the api object is shared by every FourSquare instance.
     */
    private String clientId;
    private String redirectUrl;
    
    public FourSquare(Context context) {
        super(context);
        // getInstance creates the api only once per process; every later FourSquare gets that same
        // object, still bound to the platform that was passed first.
        api = FourSquareApi.getInstance(this);
    }

    @Override
    protected void initDevInfo(String platformName) {
        clientId = getDevinfo("ClientID");
        redirectUrl = getDevinfo("RedirectUrl");
    }

    /** Foursquare平台名称 */
    @Override
    public String getName() {
        return NAME;
    }

    /** 获取sdk版本 */
    @Override
    public int getVersion() {
        return 1;
    }

    /** 获取平台的id */
    @Override
    public int getPlatformId() {
        return 13;
    }
    
    /** 检查授权 */
    @Override
    protected boolean checkAuthorize(int action, Object customerObj) {
        // When isValid reports true, the stored credentials and the saved token are pushed into
        // the shared api and true is returned; otherwise innerAuthorize is started with the same
        // action and object and false is returned.
        if(isValid()) {
            api.setClientId(clientId);
            api.setRedirectUrl(redirectUrl);
            String token = db.getToken();
            api.setAccessToken(token);
            return true;
        } else {
            innerAuthorize(action, customerObj);
            return false;
        }
    }
    
    /** 执行授权 */
    @Override
    protected void doAuthorize(String[] permissions) {
        // The id and redirect URL are set again here because getAuthorizeUrl reads both from the
        // shared api when it builds the login URL.
        api.setClientId(clientId);
        api.setRedirectUrl(redirectUrl);
        api.authorize(new AuthorizeListener() {
            @Override
            public void onError(Throwable t) {
                if(listener != null) {
                    listener.onError(FourSquare.this, ACTION_AUTHORIZING, t);
                }
            }
            
            @Override
            public void onComplete(Bundle values) {
                // The token comes from the Bundle that FourSquareAuthorizeClient builds from the
                // redirect fragment; it is saved to db so later checkAuthorize calls can reload
                // it, and set on the api for the requests that follow.
                String token = values.getString("access_token");
                db.putToken(token);
                api.setAccessToken(token);
                afterRegister(ACTION_AUTHORIZING, null);
            }
            
            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel(FourSquare.this, ACTION_AUTHORIZING);
                }
            }
        });
    }
    
    
    /** 服务器下发配置 */
    @Override
    protected void setNetworkDevinfo() {
        // Server config uses the keys client_id and redirect_uri; each call pairs one with the
        // local key name used in initDevInfo.
        clientId = getNetworkDevinfo("client_id", "ClientID");
        redirectUrl = getNetworkDevinfo("redirect_uri", "RedirectUrl");
    }
    
    /**
     * 1、添加地点Venue，失败时按经纬度搜索已存在的地点
     * 2、使用地点的venueId签到，有图片时再把图片添加到签到
     */
    @Override
    protected void doShare(Platform.ShareParams sp) {
        try {
            // insertVenue ends up holding whichever result is current: the venue, then the
            // check-in, then the photo if adding it worked; that map is what onComplete receives.
            HashMap<String, Object> insertVenue = null;
            HashMap<String, Object> checkIn = null;
            HashMap<String, Object> addPhoto = null;
            String venueName = sp.getVenueName();
            float latitude = sp.getLatitude();
            float longitude = sp.getLongitude();
            // A share needs a venue name and both coordinates set (not zero). Otherwise action 9
            // fails and no request is sent. Coordinates go out as "lat,lng", so 39.9 and 116.4
            // become "39.9,116.4".
            if (TextUtils.isEmpty(venueName) || latitude == 0 || longitude == 0) {
                if (listener != null) {
                    Throwable throwable = new Throwable("venueName or latitude or longtitude is empty or null!");
                    listener.onError(FourSquare.this, ACTION_SHARE, throwable);
                }
                return ;
            }
            // The check above has already returned for zero coordinates, so addVenue is always
            // tried here.
            if (latitude != 0 && longitude != 0) {
                String venueDescription = sp.getVenueDescription();
                insertVenue = api.addVenue(venueName, latitude + "," + longitude, venueDescription);
            }
            // Only a null from addVenue, meaning no usable reply or an exception, leads to the
            // search; a result holding 'error' skips it and is reported below.
            if (insertVenue == null) {
                insertVenue = api.searchVenues(latitude + "," + longitude);
            }
            // The error message is the failing map rendered by JsonMapper, or an empty string when
            // both calls gave null.
            if (insertVenue == null || insertVenue.containsKey("error")) {
                if (listener != null) {
                    String string = "";
                    if (insertVenue != null) {
                        JsonMapper mapper = new JsonMapper();
                        string = mapper.toJson(insertVenue);
                    }
                    listener.onError(FourSquare.this, ACTION_SHARE, new Throwable(string));
                }
                return ;
            }
            
            // On success addVenue and searchVenues both leave a map whose only key is 'id'.
            String venueId = String.valueOf(insertVenue.get("id"));
            if (!TextUtils.isEmpty(venueId)) {
                // The share text passes through getShortLintk before it becomes the check-in
                // shout.
                String shortLintk = getShortLintk(sp.getText(), false);
                checkIn = api.addCheckin(venueId, shortLintk, latitude + "," + longitude);
            } else {
                checkIn = insertVenue;
            }
            
            if (checkIn == null || checkIn.containsKey("error")) {
                if (listener != null) {
                    String string = "";
                    if (checkIn != null) {
                        JsonMapper mapper = new JsonMapper();
                        string = mapper.toJson(checkIn);
                    }
                    listener.onError(FourSquare.this, ACTION_SHARE, new Throwable(string));
                }
                return ;
            }
            // addCheckin stores the check-in id under 'id'; a photo is attached to that check-in.
            String checkId = String.valueOf(checkIn.get("id"));
            insertVenue = checkIn;
            String photo = sp.getImagePath();
            if (!TextUtils.isEmpty(photo) && !TextUtils.isEmpty(checkId)) {
                addPhoto = api.addPhoto(photo, checkId);
            }
            // A failed or skipped photo upload does not fail the share: the check-in map is then
            // reported as the result.
            if (addPhoto != null && !addPhoto.containsKey("error")) {
                insertVenue = addPhoto;
            }
            // The share params travel in the result map under the key 'ShareParams'.
            insertVenue.put("ShareParams", sp);
            if (listener != null) {
                listener.onComplete(this, ACTION_SHARE, insertVenue);
            }
        } catch (Throwable t) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, t);
            }
        }
    }
    
    /** 过滤分享内容 */
    @Override
    protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams s, HashMap<String, Object> customerCallbackData) {
        // Reads keys that addCheckin and addPhoto put in their result maps: 'id' for the check-in
        // or photo, 'url' only from a photo, and 'response' holding the raw response object.
        ShareEvent.ShareContent content = new ShareEvent.ShareContent();
        content.text = s.getText();
        if (customerCallbackData != null) {
            // 返回的签到或图片id
            content.id = String.valueOf(customerCallbackData.get("id"));
            // add photo 返回数据
            if (customerCallbackData.containsKey("url")) {
                content.imageUrls.add(String.valueOf(customerCallbackData.get("url")));
            }
            
            content.response = (HashMap<String, Object>) customerCallbackData.get("response");
        }
        
        return content;
    }
    
    /** 发送请求获取用户信息 */
    @Override
    protected void userInfor(String uid) {
        // An empty uid asks the api for 'self', the authorized user; only in that case are the
        // profile fields saved to db.
        HashMap<String, Object> userInfor = null;
        userInfor = api.getUserInfo(uid);

        if ( userInfor == null) {
            if (listener != null) {
                listener.onError(this, ACTION_USER_INFOR, new Throwable(" response is null"));
            }
            return ;
        }

        // A reply counts as success only when meta.code renders as '200'; any other reply,
        // including one without meta, is sent as JSON in the error.
        HashMap<String, Object> metaMap = (HashMap<String, Object>) userInfor.get("meta");
        SdkLog.info("get userInfo code == %s", String.valueOf(metaMap != null ? metaMap.get("code") : null));
        if (metaMap != null && "200".equals(String.valueOf(metaMap.get("code")) )) {
            SdkLog.info("%s get user infor response %s", NAME, userInfor);
            // 当前授权用户的信息保存到db
            if (TextUtils.isEmpty(uid)) {
                HashMap<String, Object> responseMap = (HashMap<String, Object>) userInfor.get("response");
                HashMap<String, Object> userMap = (HashMap<String, Object>) responseMap.get("user");
                // For the current user the callback gets just the user object instead of the full
                // reply.
                userInfor = userMap;
                SdkLog.info("user id == %s", String.valueOf(userMap.get("id")));
                SdkLog.info("user firstName == %s", String.valueOf(userMap.get("firstName")));

                db.putUserId(String.valueOf(userMap.get("id")));
                db.put("nickname", String.valueOf(userMap.get("firstName")));

                HashMap<String, Object> photoMap = (HashMap<String, Object>) userMap.get("photo");
                // The icon URL joins prefix, a fixed 100x100 size and suffix; prefix P and suffix
                // /a.jpg give P100x100/a.jpg.
                String icon = String.valueOf(photoMap.get("prefix")) + "100x100" + String.valueOf(photoMap.get("suffix"));
                db.put("icon", icon);

                // Gender is stored as a code: 'male' is 0, 'female' is 1, and anything else,
                // including a missing field rendered as 'null', is 2.
                String gender = String.valueOf(userMap.get("gender"));
                if (gender.equals("male")) {
                    db.put("gender", "0");
                } else if (gender.equals("female")) {
                    db.put("gender", "1");
                } else {
                    db.put("gender", "2");
                }

                // followerCount takes following.count, favouriteCount takes friends.count and
                // shareCount takes checkins.count.
                HashMap<String, Object> followingMap = (HashMap<String, Object>) userMap.get("following");
                db.put("followerCount", String.valueOf(followingMap.get("count")));

                HashMap<String, Object> friendsMap = (HashMap<String, Object>) userMap.get("friends");
                db.put("favouriteCount", String.valueOf(friendsMap.get("count")));

                HashMap<String, Object> checkinsMap = (HashMap<String, Object>) userMap.get("checkins");
                db.put("shareCount", String.valueOf(checkinsMap.get("count")));
            }
            if (listener != null) {
                listener.onComplete(this, ACTION_USER_INFOR, userInfor);
            }
        } else {
            if (listener != null) {
                JsonMapper mapper = new JsonMapper();
                String string = mapper.toJson(userInfor);
                listener.onError(this, ACTION_USER_INFOR, new Throwable(string));
            }
        }
    }
    
    /** 关注好友功能，不支持 */
    @Override
    protected void follow(String uid) {
        // Following is not offered for this platform, so the listener gets a cancel rather than an
        // error.
        if (listener != null) {
            listener.onCancel(this, ACTION_FOLLOWING_USER); 
        }
    }

    /** 获取用户timeline消息，不支持 */
    @Override
    protected void timeline(int count, int page, String uid) {
        if (listener != null) {
            listener.onCancel(this, ACTION_TIMELINE);
        }
    }

    /** 自定义的请求 */
    @Override
    protected void doCustomerProtocol(String url, String method, int actionId, HashMap<String, Object> params, HashMap<String, String> files) {

    }

    /** 获取好友列表，不支持 */
    @Override
    protected void getFriendList(int count, int page, String cursor) {
        if (listener != null) {
            listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
        }
    }
    
    /**
     * Venue fields a share on this platform needs: doShare fails unless the name is non-empty and
     * both coordinates are non-zero, while a null or empty description is left out of the venue
     * request.
     */
    public static class ShareParams extends Platform.ShareParams {
    	
        /** 地点名称 */
        public String venueName;
        
        /** 地点描述(非必须, 可以null) */
        public String venueDescription;
        
        /** 经纬度 */
        public float latitude;
        
        /** 经纬度 */
        public float longitude;

    }

}
