/*
 * Connects the framework's Platform actions to Foursquare through a shared FoursquareApi instance,
 * into which client id, redirect URI and the stored access token are pushed before each authorized
 * action. A share runs as a chain of calls: it creates a venue at the given coordinates, falls
 * back to searching nearby venues, checks in there, and optionally attaches a photo to the
 * check-in. The outcome reaches the listener as a result map or an error. User info for the own
 * account is cached field by field in db. Followings are reshaped into a list with a paging
 * cursor, and several actions report cancel or null instead of calling the service.
 */
package cn.sharesdk.foursquare;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.utils.JsonMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FourSquare extends Platform {
	public static final String NAME = FourSquare.class.getSimpleName();
	private String clientId;
	private String redirectUrl;
	private FoursquareApi api;

	public FourSquare(Context context) {
		super(context);
		// One api object serves every action; its client id, redirect URI and token are only set
		// in checkAuthorize and doAuthorize, so those must run before any api call.
		api = FoursquareApi.getInstance(this);
	}

	/**
	 * Dev info read here from local config feeds checkAuthorize and doAuthorize; setNetworkDevinfo
	 * below overwrites the same two fields.
	 */
	protected void initDevInfo(String platformName) {
		clientId = getDevinfo("ClientID");
		redirectUrl = getDevinfo("RedirectUrl");
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}

	public int getPlatformId() {
		return 13;
	}

	public boolean hasShareCallback() {
		return true;
	}

	/**
	 * When valid, re-applies the credentials and the stored token to the api and returns true so
	 * the action runs now; otherwise starts authorization and returns false so the caller does not
	 * run it yet.
	 */
	protected boolean checkAuthorize(int action, Object extra) {
		if (isValid()) {
			api.setClientId(clientId);
			api.setRedirectUri(redirectUrl);
			String token = db.getToken();
			api.setAccessToken(token);
			return true;
		} else {
			innerAuthorize(action, extra);
			return false;
		}
	}

	protected void doAuthorize(String[] permissions) {
		api.setClientId(clientId);
		api.setRedirectUri(redirectUrl);
		
		api.authorize(new AuthorizeListener() {
			public void onError(Throwable e) {
				if (listener != null) {
					listener.onError(FourSquare.this, Platform.ACTION_AUTHORIZING, e);
				}
			}

			// The token goes into db and the api before afterRegister, so a later checkAuthorize
			// finds it already stored.
			public void onComplete(Bundle values) {
				String token = values.getString("access_token");
				db.putToken(token);
				api.setAccessToken(token);
				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(FourSquare.this, Platform.ACTION_AUTHORIZING);
				}
			}
		});
		
	}

	/**
	 * Same two fields as initDevInfo, looked up through getNetworkDevinfo with both the network
	 * key name and the local key name.
	 */
	protected void setNetworkDevinfo() {
		clientId = getNetworkDevinfo("client_id", "ClientID");
		redirectUrl = getNetworkDevinfo("redirect_uri", "RedirectUrl");
	}

    protected void doShare(Platform.ShareParams shareParams) {
    	try {
			String venueName = null , venueDescription = null , ll = null;
			HashMap<String, Object> createVenuesResponse = null;
			venueName = shareParams.getVenueName();
			float latitude = shareParams.getLatitude();
			float longitude = shareParams.getLongitude();
			// Coordinates left at zero are not set, and the share is rejected.
			if(TextUtils.isEmpty(venueName) || latitude == 0 || longitude == 0){
				if (listener != null) {
					Throwable t = new Throwable("venueName or latitude or longtitude is empty or null!");
					listener.onError(this, Platform.ACTION_SHARE, t);
				}
				return;
			}
			// 新建地点
			if(latitude != 0 && longitude != 0){
    			// Coordinates are sent as "lat,lng" text, for example 31.2f and 121.5f give
    			// "31.2,121.5"; the same string is rebuilt for the search and the check-in.
    			ll = latitude + "," + longitude;
    			venueDescription = shareParams.getVenueDescription();
    			createVenuesResponse = api.addVenue(venueName, ll, venueDescription);
			}
			
			// 如果新建成功，返回的respones里包含新建的地点信息；如果新建地点失败，获取你周围的地点服务
			if(createVenuesResponse == null){
				ll = latitude + "," + longitude;
				createVenuesResponse = api.searchVenues(ll);
			}
			// 获取地点错误
			if(createVenuesResponse == null || createVenuesResponse.containsKey("error")){
				if (listener != null) {
	                String res = "";
	                if(createVenuesResponse != null){
		                JsonMapper hashon = new JsonMapper();
		                res = hashon.toJson(createVenuesResponse);
	                }
	                listener.onError(this, Platform.ACTION_SHARE, new Throwable(res));
	            }
				return;
			}
			
			String venuesId = String.valueOf(createVenuesResponse.get("id"));
			HashMap<String, Object> shareResponse = null;

			// 添加签到
			String shout = null;
			String text = shareParams.getText();
			if(!TextUtils.isEmpty(venuesId)){
				// The share text passes through getShortLintk before it is sent as the check-in
				// shout.
				shout = getShortLintk(text, false);
				ll = latitude + "," + longitude;
				shareResponse = api.addCheckIn(venuesId, shout, ll);
			}
			// 添加签到错误返回宿主app
			if(shareResponse == null || shareResponse.containsKey("error")){
			    if (listener != null) {
	                String res = "";
	                if(shareResponse != null){
		                JsonMapper hashon = new JsonMapper();
		                res = hashon.toJson(shareResponse);
	                }
	                listener.onError(this, Platform.ACTION_SHARE, new Throwable(res));
	            }
				return;
			}

			String checkinId = String.valueOf(shareResponse.get("id"));
			// Starting from the check-in response means a skipped or failed photo upload still
			// completes with the check-in result.
			HashMap<String, Object> pictureResponse = shareResponse;
			// 添加图片，图片为可选项
			String imagePath = shareParams.getImagePath();
			String imageUrl  = shareParams.getImageUrl();
			// A remote image is used only when no local path is given; it is downloaded, and its
			// path is kept only if the file exists.
			if(TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(imageUrl)){
				String path = HttpRequester.getInstance().downloadFile(getContext(), imageUrl);
				File iconFile = new File(path);
				if (iconFile.exists()) {
					imagePath = iconFile.getAbsolutePath();
				}
			}
			if(!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(checkinId)){
		    	pictureResponse = api.addPhoto(imagePath, checkinId);
		    }
			if(pictureResponse == null || pictureResponse.containsKey("error")){
				pictureResponse = shareResponse;
			}
			// The share parameters travel inside the result map handed to onComplete, next to the
			// service fields.
			pictureResponse.put("ShareParams", shareParams);
			if (listener != null) {
				listener.onComplete(this, Platform.ACTION_SHARE, pictureResponse);
            }
			
    	} catch (Throwable t) {
    		// Any throwable from the chain, including a failed download or a cast, is reported as
    		// a share error rather than thrown.
    		if (listener != null)
            {
                listener.onError(this, Platform.ACTION_SHARE, t);
            }
    	}
    }

    /**
     * Builds share statistics from the result map: the top-level "id", an optional "url" as image,
     * and the nested "response" map.
     */
    protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams shareParams, HashMap<String, Object> results) {
    	ShareEvent.ShareContent shareContent = new ShareEvent.ShareContent();
    	shareContent.text = shareParams.getText();
    	if (results != null) {
    		shareContent.id = String.valueOf(results.get("id")); //消息 id
    		if(results.containsKey("url"))
    		{
    			shareContent.imageUrls.add(String.valueOf(results.get("url")));
    		}
    		shareContent.response = (HashMap<String, Object>) results.get("response");
    	}
        return shareContent;
    }

    /**
     * Success requires meta.code to read "200". With an empty userId the own account is meant: res
     * is narrowed to response.user, its fields are cached in db, and that narrowed map goes to
     * onComplete; for another user the full response is passed on unchanged.
     */
    protected void userInfor(String userId) {
    	HashMap<String, Object> res = api.getUser(userId);
    	if(res == null){
    		if(listener != null){
    	        listener.onError(this, Platform.ACTION_USER_INFOR, new Throwable(" response is null"));
    		}
    		return;
    	}
    	HashMap<String, Object> meta = (HashMap<String, Object>) res.get("meta");
    	SdkLog.info("get userInfo code == %s", String.valueOf(meta != null ? meta.get("code") : null));
    	if( meta != null && "200".equals(String.valueOf(meta.get("code"))) ){
    		SdkLog.info("%s get user infor response %s", NAME, res);
    		if(TextUtils.isEmpty(userId)){
    			HashMap<String, Object> user = (HashMap<String, Object>) ((HashMap<String, Object>) res.get("response")).get("user");
    			res = user;
    			SdkLog.info("user id == %s", String.valueOf(user.get("id")));
        		SdkLog.info("user firstName == %s", String.valueOf(user.get("firstName")));
        		db.putUserId(String.valueOf(user.get("id")));
        		db.put("nickname", String.valueOf(user.get("firstName")));
        		
        		HashMap<String, Object> avatar = (HashMap<String, Object>) user.get("photo");
        		if(avatar != null){
        			// The avatar URL is prefix + "100x100" + suffix, for example prefix "p/" and
        			// suffix ".jpg" give "p/100x100.jpg".
        			String icon = String.valueOf(avatar.get("prefix")) + "100x100" + String.valueOf(avatar.get("suffix"));
	        		db.put("icon", icon);
        		}
        		String gender = String.valueOf(user.get("gender"));// 性别：male、female 或其他
        		// Gender is stored as a code: "0" for male, "1" for female, "2" for any other
        		// value, including a missing one, which reads "null".
        		if( gender.equals("male")){
        			db.put("gender", "0");
        		}else if( gender.equals("female")){
        			db.put("gender", "1");
        		}else{
        			db.put("gender", "2");
        		}
        		
        		HashMap<String, Object> following = (HashMap<String, Object>) user.get("following");
        		if(following != null){
        			// The following count is stored as followerCount, friends as favouriteCount
        			// and check-ins as shareCount; filterFriendshipInfo uses the same mapping.
        			db.put("followerCount", String.valueOf(following.get("count")));
        		}
        		
        		HashMap<String, Object> friends = (HashMap<String, Object>) user.get("friends");
        		if(friends != null){
        			db.put("favouriteCount", String.valueOf(friends.get("count")));
        		}
        		
        		HashMap<String, Object> checkins = (HashMap<String, Object>) user.get("checkins");
        		if(checkins != null){
        			db.put("shareCount", String.valueOf(checkins.get("count")));
        		}
        		
    		}
    		if (listener != null) {
                listener.onComplete(this, Platform.ACTION_USER_INFOR, res);
            }
    	}else {
    		// A missing meta or any other code reports the whole response as JSON in the error.
    		if (listener != null) {
				JsonMapper hashon = new JsonMapper();
				String error = hashon.toJson(res);
                listener.onError(this, Platform.ACTION_USER_INFOR, new Throwable(error));
            }
    	}
    }

    /**
     * Follow, timeline and friend-list requests are answered with onCancel rather than an error.
     */
    protected void follow(String userId) {
    	// 暂不支持
    	if (listener != null) {
            listener.onCancel(this, Platform.ACTION_FOLLOWING_USER);
        }
    }

    protected void timeline(int count, int page, String userId) {
    	// 暂不支持
    	if (listener != null) {
            listener.onCancel(this, Platform.ACTION_TIMELINE);
        }
    }

    protected void getFriendList(int count, int page, String cursor) {
    	// 暂不支持
    	if (listener != null) {
            listener.onCancel(this, Platform.ACTION_GETTING_FRIEND_LIST);
        }
    }

    protected void doCustomerProtocol(String url, String method, int customerAction, HashMap<String, Object> values,
    		HashMap<String, String> filePathes) {
    }

    /**
     * The user is taken from the argument, else the stored user id, else the stored user name;
     * with none, null is returned without a request.
     */
    protected HashMap<String, Object> getFollowings(int count, int page, String userId) {
    	if(TextUtils.isEmpty(userId)){
    		userId = db.getUserId();
    	}
    	if(TextUtils.isEmpty(userId)){
    		userId = db.getUserName();
        }
    	if(TextUtils.isEmpty(userId)){
    		return null;
        }
        try{
        	HashMap<String, Object> followings = null;
    	    int limit = count;
            int offset = page;
			// count goes to the api as the limit and page as the offset, so page here counts
			// items, not pages.
			followings = api.getFriends(userId, limit, offset);
    	    if (followings == null) {
        		return null;
        	}
        	followings = (HashMap<String, Object>) followings.get("response");
        	if (followings == null) {
        		return null;
        	}
        	followings = (HashMap<String, Object>) followings.get("friends");
        	if (followings == null) {
        		return null;
        	}
        	// The request's limit and offset are stored in the friends map because
        	// filterFriendshipInfo reads them back to build the cursor.
        	followings.put("current_limit", count);
        	followings.put("current_offset", page);
        	followings = filterFriendshipInfo( Platform.ACTION_GETTING_FRIEND_LIST, followings);
        	return followings;
    	} catch (Throwable t) {
			// Failures are only logged; callers see null just as for an empty or missing response.
			SdkLog.error(t);
		}
    	return null;
    }

    protected HashMap<String, Object> getFollowers(int count, int pageOrCursor, String userId) {
    	// 暂不支持
    	return null;
    }

    protected HashMap<String, Object> getBilaterals(int count, int pageOrCursor, String userId) {
    	// 暂不支持
    	return null;
    }

    /**
     * Returns null when the reported count is zero, items is missing, or no non-null entry
     * remains; otherwise a map tagged FOLLOWING with the platform id, own snsuid, the entry list
     * and nextCursor.
     */
    protected HashMap<String, Object> filterFriendshipInfo (int actionType, HashMap<String, Object> res){
    	HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("type", "FOLLOWING");
		result.put("snsplat", getPlatformId());
    	String userId = db.getUserId();
    	result.put("snsuid", userId);
    	
    	
    	// These parses rely on getFollowings having put current_limit and current_offset; the cast
    	// below expects items to be a list of maps.
    	int limit = Integer.parseInt(String.valueOf(res.get("current_limit")));
    	int offset = Integer.parseInt(String.valueOf(res.get("current_offset")));
    	int count = Integer.parseInt(String.valueOf(res.get("count")));
    	if(count == 0){
    		return null;
    	}
    	Object items =res.get("items");
    	if(items == null){
    		return null;
    	}
        ArrayList<Object> list = new ArrayList<Object>();
        ArrayList<HashMap<String, Object>> ids = (ArrayList<HashMap<String, Object>>) items;
        if (ids.size() > 0) {
        	for (HashMap<String, Object> friend : ids) {
        		if (friend == null) {
        			continue;
        		}
        		HashMap<String, Object> data = new HashMap<String, Object>();
        		data.put("snsuid", String.valueOf(friend.get("id")));
        		data.put("nickname", String.valueOf(friend.get("firstName")));

        		HashMap<String, Object> avatar = (HashMap<String, Object>) friend.get("photo");
        		if(avatar != null){
        			String icon = String.valueOf(avatar.get("prefix")) + "100x100" + String.valueOf(avatar.get("suffix"));
        			data.put("icon", icon);
        		}
        		String gender = String.valueOf(friend.get("gender"));// 性别：male、female 或其他
        		if( gender.equals("male")){
        			data.put("gender", "0");
        		}else if( gender.equals("female")){
        			data.put("gender", "1");
        		}else{
        			data.put("gender", "2");
        		}

        		HashMap<String, Object> following = (HashMap<String, Object>) friend.get("following");
        		if(following != null){
        			data.put("followerCount", String.valueOf(following.get("count")));
        		}
        		
        		HashMap<String, Object> friends = (HashMap<String, Object>) friend.get("friends");
        		if(friends != null){
        			data.put("favouriteCount", String.valueOf(friends.get("count")));
        		}
        		
        		HashMap<String, Object> checkins = (HashMap<String, Object>) friend.get("checkins");
        		if(checkins != null){
        			data.put("shareCount", String.valueOf(checkins.get("count")));
        		}
        		
        		list.add(data);
			}
			
		}
        if(list == null || list.size() <= 0){
        	return null;
        }
		  
		 // nextCursor is offset plus entries kept, suffixed "_true" when the limit covers them:
		 // offset 20, limit 10 and 10 entries give "30_true"; offset 0, limit 5 and 8 entries give
		 // "8_false".
		 int nextCursor = offset + list.size();
		 if(limit >= list.size()){
			 result.put("nextCursor", nextCursor + "_true");
		 }else{
			 result.put("nextCursor", nextCursor + "_false");
		 }
		  
    	result.put("list", list);
    	return result;
    }

	
	/**
	 * Public venue fields kept only for compatibility; doShare reads venue data through the
	 * getters.
	 */
	public static class ShareParams extends Platform.ShareParams {
		@Deprecated
		public String venueName;
		@Deprecated
		public float latitude;
		@Deprecated
		public float longitude;
		@Deprecated
		public String venueDescription;
	}
	
}
