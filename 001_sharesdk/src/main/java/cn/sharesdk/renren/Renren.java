/*
 * Connects the Renren social network to the shared Platform framework, covering authorization,
 * sharing, user profiles and friend lists. The app key and secret come from local or network dev
 * info. Only doAuthorize and checkAuthorize pass these keys and the access token to RenrenApi; the
 * other calls use the instance as they find it. Service replies come back as nested HashMaps. User
 * info and friend entries are flattened into flat string fields, either stored in db or returned
 * as maps. Every outcome goes to the shared listener when one is set.
 */
package cn.sharesdk.renren;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;

import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人人网的接口实现类
 */
public class Renren extends Platform {
	/**
	 * Single-character markers used only when parsing birthday text. afterMark introduces the
	 * decade form, yearMark ends a full year, and monthMark separates the month from the day.
	 */
	private static final String afterMark = String.valueOf((char) 0x540e);
	private static final String yearMark = String.valueOf((char) 0x5e74);
	private static final String monthMark = String.valueOf((char) 0x6708);
    /**
     * Simple class name, returned by getName.
     */
    public static final String NAME = Renren.class.getSimpleName();
    
    /**
     * Filled by initDevInfo or setNetworkDevinfo and handed to RenrenApi in doAuthorize and
     * checkAuthorize.
     */
    private String appKey;
    private String secretKey;
    
    public Renren(Context context) {
		super(context);
	}

    @Override
    protected void initDevInfo(String platform) {
        appKey = getDevinfo("ApiKey");
        secretKey = getDevinfo("SecretKey");
    }
    
    @Override
	public int getPlatformId() {
		// Fixed platform id, also written as "snsplat" in filterFriendshipInfo.
		return 7;
	}
    
	@Override
	public String getName() {
		return NAME;
	}

    @Override
    public int getVersion() {
        return 2;
    }
    
    @Override
    protected void setNetworkDevinfo() {
    	// Replaces both keys with network-supplied values, naming the network field and the
    	// matching local key for each.
    	appKey = getNetworkDevinfo("app_key", "ApiKey");
    	secretKey = getNetworkDevinfo("secret_key", "SecretKey");
    }

    @Override
    public boolean hasShareCallback() {
        // The share result is reported through the listener by doShare.
        return true;
    }

    @Override
    public boolean isClientValid() {
        return RenrenApi.getInstance(this).isClientInstalled();
    }

    @Override
    protected void doAuthorize(String[] permissions) {
        // Keys and scopes must be set on the API before authorize runs so the request carries
        // them.
        RenrenApi api = RenrenApi.getInstance(this);
        api.setKeys(appKey, secretKey);
        api.setScopes(permissions);
        api.authorize(new AuthorizeListener() {
            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onError(Renren.this, ACTION_AUTHORIZING, e);
                }
            }

            @Override
            public void onComplete(Bundle values) {
                // On success the token, expiry, user id and oauth_token are stored in db for later
                // sessions.
                String accessToken = values.getString("access_token");
                db.putToken(accessToken);
                // A missing or unparsable expires_in falls back to 0, because the parse failure is
                // swallowed.
                long expiresIn = 0;
                try {
                    expiresIn = R.parseLong(values.getString("expires_in"));
                } catch(Throwable t) {}
				db.putExpiresIn(expiresIn);
                String userId = values.getString("user_id");
				db.putUserId(userId);
                String oauth_token = values.getString("oauth_token");
				db.put("oauth_token", oauth_token);

                // The API also gets the new token directly, then afterRegister is called with
                // ACTION_AUTHORIZING and no extra.
                api.setAccessToken(accessToken);
                afterRegister(ACTION_AUTHORIZING, null);
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel(Renren.this, ACTION_AUTHORIZING);
                }
            }
        }, isSSODisable());
    }

    @Override
    protected boolean checkAuthorize(int action, Object extra) {
        // When the stored session is valid, the API is primed with the keys and the stored token
        // and true lets the caller proceed. Otherwise innerAuthorize is started with the same
        // action and extra, and false is returned.
        if (isValid()) {
            RenrenApi api = RenrenApi.getInstance(this);
            api.setKeys(appKey, secretKey);
            api.setAccessToken(db.getToken());

            return true;
        }

        innerAuthorize(action, extra);
        return false;
    }
    
    @Override
    protected void doShare(Platform.ShareParams shareParams) {
        RenrenApi api = RenrenApi.getInstance(this);
        HashMap<String, Object> map = null;
        String imagePath = shareParams.getImagePath();
        String imageUrl = shareParams.getImageUrl();
        try {
        	// The share text goes through getShortLintk with false before use.
        	String text = getShortLintk(shareParams.getText(), false);
        	String name = shareParams.getComment();
        	String caption = shareParams.getTitle();
        	String link = shareParams.getTitleUrl();
        	String shareUrl = shareParams.getUrl();
            // The branches are tried in order. A feed post needs text, comment, title and titleUrl
            // all non-empty. Failing that, url is shared as a link, then imageUrl is shared as a
            // link, then a local imagePath is uploaded with text as its caption. Otherwise a plain
            // status is posted. For example, only text plus imagePath leads to uploadPhoto, and
            // text plus both image fields shares the imageUrl instead.
            if(!TextUtils.isEmpty(text) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(caption) && !TextUtils.isEmpty(link)) {
            	map = api.putFeed(name, caption, imageUrl, text, link);
            } else if(!TextUtils.isEmpty(shareUrl)) {
            	map = api.shareUrl(name, shareUrl);
            } else if (!TextUtils.isEmpty(imageUrl)) {
            	map = api.shareUrl(name, imageUrl);
            } else if (!TextUtils.isEmpty(imagePath)) {
            	map = api.uploadPhoto(text, imagePath);
            } else {
            	map = api.putStatus(text);
            }
    	}catch(Throwable t) {
    		if (listener != null) {
                listener.onError(this, ACTION_SHARE, t);
    		}
    		return;
    	}

    	// A null reply is reported with an empty Throwable.
    	if(map == null) {
        	if (listener != null) {
                listener.onError(this, ACTION_SHARE, new Throwable());
        	}
        	return;
    	}

    	// Either error key marks a service failure. The whole reply is serialized to JSON and used
    	// as the error message.
    	if(map.containsKey("error_code") || map.containsKey("error")) {
        	if (listener != null) {
        		String json = new JsonMapper().toJson(map);
            	Throwable t = new Throwable(json);
                listener.onError(this, ACTION_SHARE, t);
        	}
        	return;
    	}

    	// The original params are added to the result so the listener receives them with the
    	// reply.
    	map.put("ShareParams", shareParams);
		if(listener != null){
			listener.onComplete(this, ACTION_SHARE, map);
		}

    }

    @Override
    protected void follow(String uid) {
    	// Following is not supported here, so the request is reported as cancelled.
    	if(listener != null) {
    		listener.onCancel(this, ACTION_FOLLOWING_USER);
    	}
    }
    
    @Override
    protected void timeline(int count, int pageNo, String account) {
    	// Timelines are not supported here either, so the request is reported as cancelled.
    	if(listener != null) {
    		listener.onCancel(this, ACTION_TIMELINE);
    	}
    }

    @Override
    protected void userInfor(String uid) {
    	// An empty uid means the current account is being queried. Only in that case is the
    	// profile copied into db.
    	boolean snsUserInfo = false;
    	if(TextUtils.isEmpty(uid)) {
    		snsUserInfo = true;
    		uid = db.getUserId();
    	}
    	// A null id, which happens when no user id is stored yet, is reported as an error.
    	if(uid == null || uid.length() < 0) {
    		if(listener != null) {
    			listener.onError(this, ACTION_USER_INFOR, new RuntimeException("renren id is null"));
    		}
    		return;
    	}
    	RenrenApi api = RenrenApi.getInstance(this);
    	try{
    		HashMap<String, Object> hashMap = api.getUserInfo(uid);
    		// A null or empty reply is reported with an empty Throwable.
    		if(hashMap == null || hashMap.size() <= 0) {
    			if(listener != null) {
    				listener.onError(this, ACTION_USER_INFOR, new Throwable());
        		}
    			return;
    		}
    		// Only the "error" key is checked here. The reply is serialized to JSON as the
    		// message.
    		if(hashMap.containsKey("error")) {
    			if(listener != null) {
    				String jsonStr = new JsonMapper().toJson(hashMap);
                	Throwable throwable = new Throwable(jsonStr);
    				listener.onError(this, ACTION_USER_INFOR, throwable);
        		}
    			return;
    		}
    		HashMap<String, Object> userInfo = null;
    		// The profile sits under "response". Without that key userInfo stays null, nothing is
    		// stored, and the listener later receives null.
    		if(hashMap.containsKey("response")) {
    			userInfo = (HashMap<String, Object>) hashMap.get("response");
    		}
    		if(snsUserInfo && userInfo != null) {
    			// String.valueOf turns missing name or star values into the text "null".
    			db.put("nickname", String.valueOf(userInfo.get("name")));
    			db.put("secretType", String.valueOf(userInfo.get("star")));
    			ArrayList<HashMap<String, Object>> avatarList = null;
    			if(userInfo.containsKey("avatar")) {
    				avatarList = (ArrayList<HashMap<String, Object>>) userInfo.get("avatar");
    			}
    			if(avatarList != null && avatarList.size() > 0) {
    				try{
    					// The first avatar whose size is LARGE supplies the icon. A malformed list
    					// is logged at debug level and leaves icon unset.
    					for(HashMap<String, Object> currentAvatar: avatarList) {
    						if("LARGE".equals(String.valueOf(currentAvatar.get("size")))) {
    							db.put("icon", String.valueOf(currentAvatar.get("url")));
    							break;
    						}
    					}
    				}catch(Throwable t) {
    					cn.sharesdk.framework.utils.SdkLog.debug(t);
    				}
    			}
    			
    			HashMap<String, Object> basicInformation = (HashMap<String, Object>) userInfo.get("basicInformation");
    			
    			if(basicInformation != null) {
    				// Gender is stored as "0" for MALE and "1" for anything else, including a
    				// missing value.
    				String sex = String.valueOf(basicInformation.get("sex"));
        			if("MALE".equals(sex)) {
        				db.put("gender", "0"); 
        			} else {
        				db.put("gender", "1"); 
        			}
        			try {
        				long birthday = 0;
        				String birthdayStr = String.valueOf(basicInformation.get("birthday"));
        				// Birthday text comes in three forms: decade with afterMark, full year
        				// with yearMark, or anything else handed to R.dateStrToLong.
        				if(birthdayStr.contains(afterMark)) {
        					// In the afterMark form the text before the marker is a two-digit decade,
        					// of the 2000s once that has begun, else of the 1900s.
        					int decade = R.parseInt(birthdayStr.substring(0, birthdayStr.indexOf(afterMark)));
        					// The year is chosen by comparing against the current year. Decade 90
        					// gives 2090, which is later than the current year, so 1900 + 90 =
        					// 1990 is used.
        					String year = String.valueOf((2000 + decade <= Calendar.getInstance().get(Calendar.YEAR) ? 2000 : 1900) + decade);
        					String other = birthdayStr.substring(birthdayStr.indexOf(afterMark) + 1);
        					// The text after the marker is split on monthMark. others[0] is the
        					// month and others[1] is the day with its last character dropped. For
        					// example, "3", monthMark, "15" and a trailing character yield month
        					// "3" and day "15".
        					String[] others = other.split(monthMark);
        					String month = others[0];
        					String day = others[1].substring(0, others[1].length() - 1);
        					// The parts are joined as year-month-day with midnight time, then
        					// converted by R.strToDate.
        					birthday = R.strToDate(year + "-" + month + "-" + day + " 00:00:00");
        				} else if(birthdayStr.contains(yearMark)) {
        					// The full-year form uses everything before yearMark as the year, and
        					// the rest is split the same way.
        					String year = birthdayStr.substring(0, birthdayStr.indexOf(yearMark));
        					String other = birthdayStr.substring(birthdayStr.indexOf(yearMark) + 1);
        					String[] others = other.split(monthMark);
        					String month = others[0];
        					String day = others[1].substring(0, others[1].length() - 1);
        					birthday = R.strToDate(year + "-" + month + "-" + day + " 00:00:00");
        				} else if(!TextUtils.isEmpty(birthdayStr)) {
        					birthday = R.dateStrToLong(birthdayStr);
        				}
        				// The parsed value is stored as a string only for non-empty text. Any
        				// parse failure is logged and leaves birthday unset.
        				if(!TextUtils.isEmpty(birthdayStr)) {
        					db.put("birthday", String.valueOf(birthday));
        				}
        			}catch(Throwable t) {
        				cn.sharesdk.framework.utils.SdkLog.error(t);
        			}
    			}
    			String renrenAccount = String.valueOf(userInfo.get("id"));
    			// The profile link is built from the account id.
    			String snsUserUrl = "http://www.renren.com/" + renrenAccount;
    			db.put("snsUserUrl", snsUserUrl); 
        		ArrayList<HashMap<String, Object>> educationArray = (ArrayList<HashMap<String, Object>>) userInfo.get("education");
        		// Each education entry becomes a JSON object with school_type 0, school, classes,
        		// a background code and a year.
        		JSONArray educationJSONArray = new JSONArray();
        		if(educationArray != null) {
        			for(int i = 0; i < educationArray.size(); i++) {
        				JSONObject jsonObject = new JSONObject();
        				try {
        					//school_type
	            			jsonObject.put("school_type", 0); 
	        				//school
	            			jsonObject.put("school", String.valueOf(educationArray.get(i).get("name"))); 
							//classes
	            			jsonObject.put("classes", String.valueOf(educationArray.get(i).get("department"))); 
            				
							//background
	            			try {
		            			int background = 0;
		            			String backgroundStr = String.valueOf(educationArray.get(i).get("educationBackground"));
		            			// Background codes are COLLEGE 4, HIGHSCHOOL 3, JUNIOR 2 and
		            			// PRIMARY 1. Anything else stays 0.
		            			if("COLLEGE".equals(backgroundStr)) {
		    						background = 4;
		    					} else if("PRIMARY".equals(backgroundStr)) {
		    						background = 1;
		    					} else if("HIGHSCHOOL".equals(backgroundStr)) {
		    						background = 3;
		    					} else if("JUNIOR".equals(backgroundStr)) {
		    						background = 2;
		    					}
		            			jsonObject.put("background", background); 
	            			} catch (Throwable t) {
	            				cn.sharesdk.framework.utils.SdkLog.error(t);
	            				jsonObject.put("background", 0); 
	            			}
	            			
	            			//year
	            			try {
	            				// A year that cannot be parsed is stored as 0.
	            				jsonObject.put("year", R.parseInt(String.valueOf(educationArray.get(i).get("year")))); 
	            			} catch (Throwable t) {
	            				cn.sharesdk.framework.utils.SdkLog.error(t);
	            				jsonObject.put("year", 0); 
	            			}
        				} catch (JSONException e) {
        					cn.sharesdk.framework.utils.SdkLog.error(e);
						}
        				// The object is appended even if a JSONException cut it short, so the
        				// array keeps one element per entry.
        				educationJSONArray.put(jsonObject);
        			}
        			// Education data is stored as JSON text, and only when an education list was
        			// present.
        			db.put("educationJSONArrayStr", educationJSONArray.toString()); 
        		}
        		
        		JSONArray workJSONArray = new JSONArray();
        		ArrayList<HashMap<String, Object>> workArray = (ArrayList<HashMap<String, Object>>) userInfo.get("work");
        		if(workArray != null) {
        			for(int i = 0; i < workArray.size(); i++) {
        				JSONObject jsonObject = new JSONObject();
        				try {
        					//company
        					jsonObject.put("company", String.valueOf(workArray.get(i).get("name"))); 
	        				//dept
        					jsonObject.put("dept", ""); 
        					//start_date
        					try {
	        					// The work time is multiplied by 100, so "2008" becomes 200800. A
	        					// parse failure stores 0.
	        					jsonObject.put("start_date", R.parseInt(String.valueOf(workArray.get(i).get("time"))) * 100); 
							} catch (Throwable t) {
								cn.sharesdk.framework.utils.SdkLog.error(t);
								jsonObject.put("start_date", 0); 
							}
	        				
	        				// Industry and job are read from the profile rather than from the work
	        				// entry, so every work item gets the same values.
	        				HashMap<String, Object> industry = (HashMap<String, Object>) userInfo.get("industry");
	        				if(industry != null && industry.containsKey("industryCategory")) {
	        					jsonObject.put("industry", String.valueOf(industry.get("industryCategory"))); 
	        				}
	        				
	        				HashMap<String, Object> job = (HashMap<String, Object>) userInfo.get("job");
	        				if(job != null && job.containsKey("jobCategory")) {
		        				jsonObject.put("position", String.valueOf(job.get("jobCategory"))); 
	        				}
        				} catch (JSONException e) {
        					cn.sharesdk.framework.utils.SdkLog.error(e);
						}
        				workJSONArray.put(jsonObject); 
        			}
        			// Work data is stored as JSON text, and only when a work list was present.
        			db.put("workJSONArrayStr", workJSONArray.toString()); 
        		}
    		}
    		
    		if(listener != null) {
    			// The listener receives the response map, which may be null, whether or not
    			// anything was stored.
    			listener.onComplete(this, ACTION_USER_INFOR, userInfo);
    		}
    	}catch(Throwable t) {
    		// Unexpected failures, including failed casts of the nested maps, are reported as
    		// errors.
    		if(listener != null) {
    			listener.onError(this, ACTION_USER_INFOR, t);
    		}
    	}
    }

	@Override
	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params, HashMap<String, String> filePathes) {
		RenrenApi api = RenrenApi.getInstance(this);
		// The raw request goes through RenrenApi, and nothing here catches its exceptions. A
		// non-empty reply without error_code completes, one with error_code is serialized as the
		// error, and a null or empty reply gives an empty Throwable.
		HashMap<String, Object> paramsMap = api.request(url, method, params, filePathes);
		if(paramsMap != null && paramsMap.size() > 0) {
			if(paramsMap.containsKey("error_code")) {
				if(listener != null) {
		    		String json = new JsonMapper().toJson(paramsMap);
		        	Throwable throwable = new Throwable(json);
					listener.onError(this, action, throwable);
	    		}
			} else {
				if (listener != null) {
					listener.onComplete(this, action, paramsMap);
				}
			}
		} else {
			if(listener != null) {
		        listener.onError(this, action, new Throwable());
			}
		}
	}

	@Override
	protected cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent filterShareContent(Platform.ShareParams shareParams,
			HashMap<String, Object> shareParamsMap) {
		// Builds the statistics record for a share from the params and the share reply.
		cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent content = new cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent();
		String text = shareParams.getText();
		content.text = text;
		String imageUrl = shareParams.getImageUrl();
		if (imageUrl != null) {
			content.imageUrls.add(imageUrl);
		}
		String linkUrl = shareParams.getTitleUrl();
		if (linkUrl != null) {
			content.urls.add(linkUrl);
		}

		if (shareParamsMap != null) {
			// String.valueOf stores "null" when the reply has no post_id.
			String postId = String.valueOf(shareParamsMap.get("post_id"));
			content.id = postId;
		}
		// The response fields mirror the params: title becomes name, titleUrl becomes url, comment
		// becomes message, text becomes description, and the image is included. caption is
		// explicitly null.
		HashMap<String, Object> postData = new HashMap<String, Object>();
		String caption = shareParams.getTitle();
		postData.put("name", caption);
		postData.put("url", linkUrl);
		String comment = shareParams.getComment();
		postData.put("message", comment);
		postData.put("description", text);
		postData.put("image", imageUrl);
		postData.put("caption", null);
		content.response = postData;
		return content;
	}

	@Override
	protected void getFriendList(int count, int pageNo, String cursor) {
		// The cursor is treated as the account id, with the stored user id as a fallback.
		String renrenAccount = cursor;
		if(TextUtils.isEmpty(renrenAccount)) {
			renrenAccount = db.getUserId();
		}
		if(TextUtils.isEmpty(renrenAccount)) {
			if(listener != null) {
				listener.onError(Renren.this, ACTION_GETTING_FRIEND_LIST, new RuntimeException("Doban account id is null"));
			}
			return;
		}
		RenrenApi api = RenrenApi.getInstance(this);
		try {
			// The page is passed as pageNo + 1, so pageNo 0 requests page 1.
			HashMap<String, Object> hashMap = api.getFriendList(count, pageNo + 1, renrenAccount);
			if(hashMap == null || hashMap.size() <= 0) {
				if(listener != null) {
					listener.onError(this, ACTION_GETTING_FRIEND_LIST, new Throwable());
				}
				return;
			}
			// An error_code reply is serialized to JSON as the error message.
			if(hashMap.containsKey("error_code")) {
				if(listener != null) {
					String json = new JsonMapper().toJson(hashMap);
		        	Throwable throwable = new Throwable(json);
					listener.onError(Renren.this, ACTION_GETTING_FRIEND_LIST, throwable);
				}
				return;
			}
			if (listener != null) {
				listener.onComplete(Renren.this, ACTION_GETTING_FRIEND_LIST, hashMap);
			}
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(Renren.this, ACTION_GETTING_FRIEND_LIST, t);
			}
		}
	}

	@Override
	protected HashMap<String, Object> getFollowings(int count, int page, String uid) {
		// Makes the same friend request as getFriendList but returns the filtered map instead of
		// calling the listener. Any failure, including a missing account, yields null.
		String renrenAccount = uid;
		if(TextUtils.isEmpty(renrenAccount)) {
			renrenAccount = db.getUserId();
		}
		if(TextUtils.isEmpty(renrenAccount)) {
			return null;
		}
		RenrenApi api = RenrenApi.getInstance(this);
		try {
			HashMap<String, Object> hashMap = api.getFriendList(count, page + 1, renrenAccount);
			if(hashMap == null || hashMap.size() <= 0) {
				return null;
			}
			if(hashMap.containsKey("error_code")) {
				return null;
			}
			// These two entries are required by filterFriendshipInfo, which unboxes them as
			// Integer.
			hashMap.put("page_count", count);
			hashMap.put("current_cursor", page);
			return filterFriendshipInfo(ACTION_GETTING_FRIEND_LIST, hashMap);
		} catch(Throwable t) {
		}
		return null;
	}

	@Override
	protected HashMap<String, Object> getFollowers(int count, int cursor, String uid) {
		// Follower lists are not provided here, so null is always returned.
		return null;
	}

	@Override
	protected HashMap<String, Object> getBilaterals(int count, int cursor, String uid) {
		// Bilateral lists are not provided here, so null is always returned.
		return null;
	}

	@Override
	protected HashMap<String, Object> filterFriendshipInfo(int action,
			HashMap<String, Object> hashMap) {
		// The header fields describe whose followings these are, on this platform.
		HashMap<String, Object> listMap = new HashMap<String, Object>();
		listMap.put("type", "FOLLOWING");
		listMap.put("snsplat", getPlatformId());
		listMap.put("snsuid", db.getUserId());
		
		// Both keys must be present, as set by getFollowings, or unboxing throws a
		// NullPointerException.
		int currentCursor = (Integer) hashMap.get("current_cursor");
		int pageCount = (Integer) hashMap.get("page_count");
		Object object = hashMap.get("response");
		// A reply without a response, or with an empty friend list, yields null.
		if(object == null) {
			return null;
		}
		ArrayList<HashMap<String, Object>> friendArray = null;
		ArrayList<HashMap<String, Object>> resultArray = new ArrayList<HashMap<String, Object>>();
		friendArray = (ArrayList<HashMap<String, Object>>) object;
		if(friendArray.size() <= 0) {
			return null;
		}
		for(int i = 0; i < friendArray.size(); i++) {
    		HashMap<String, Object> userInfo = friendArray.get(i);
    		// Null entries are skipped rather than added as empty maps.
    		if(userInfo == null) {
    			continue;
    		}
    		HashMap<String, Object> userMap = new HashMap<String, Object>();
    		// Each friend is mapped with the same rules userInfor uses for db, but into a separate
    		// userMap.
    		String renrenAccount = String.valueOf(userInfo.get("id"));
			userMap.put("snsuid", renrenAccount);
			userMap.put("nickname", String.valueOf(userInfo.get("name"))); 
			userMap.put("secretType", String.valueOf(userInfo.get("star"))); 
			ArrayList<HashMap<String, Object>> avatarList = null;
			if(userInfo.containsKey("avatar")) {
				avatarList = (ArrayList<HashMap<String, Object>>) userInfo.get("avatar");
			}
			if(avatarList != null && avatarList.size() > 0) {
				try{
					for(HashMap<String, Object> currentAvatar: avatarList) {
						if("LARGE".equals(String.valueOf(currentAvatar.get("size")))) {
							userMap.put("icon", String.valueOf(currentAvatar.get("url"))); 
							break;
						}
					}
				}catch(Throwable t) {
					cn.sharesdk.framework.utils.SdkLog.debug(t);
				}
			}
			
			HashMap<String, Object> basicInformation = (HashMap<String, Object>) userInfo.get("basicInformation");
			
			if(basicInformation != null) {
				String sex = String.valueOf(basicInformation.get("sex"));
    			if("MALE".equals(sex)) {
    				userMap.put("gender", "0"); 
    			} else {
    				userMap.put("gender", "1"); 
    			}
    			try {
    				long birthday = 0;
    				String birthdayStr = String.valueOf(basicInformation.get("birthday"));
    				if(birthdayStr.contains(afterMark)) {
    					int decade = R.parseInt(birthdayStr.substring(0, birthdayStr.indexOf(afterMark)));
    					String year = String.valueOf((2000 + decade <= Calendar.getInstance().get(Calendar.YEAR) ? 2000 : 1900) + decade);
    					String other = birthdayStr.substring(birthdayStr.indexOf(afterMark) + 1);
    					String[] others = other.split(monthMark);
    					String month = others[0];
    					String day = others[1].substring(0, others[1].length() - 1);
    					birthday = R.strToDate(year + "-" + month + "-" + day + " 00:00:00");
    				} else if(birthdayStr.contains(yearMark)) {
    					String year = birthdayStr.substring(0, birthdayStr.indexOf(yearMark));
    					String other = birthdayStr.substring(birthdayStr.indexOf(yearMark) + 1);
    					String[] others = other.split(monthMark);
    					String month = others[0];
    					String day = others[1].substring(0, others[1].length() - 1);
    					birthday = R.strToDate(year + "-" + month + "-" + day + " 00:00:00");
    				} else if(!TextUtils.isEmpty(birthdayStr)) {
    					birthday = R.dateStrToLong(birthdayStr);
    				}
    				if(!TextUtils.isEmpty(birthdayStr)) {
    					userMap.put("birthday", String.valueOf(birthday));
    				}
    			}catch(Throwable t) {
    				cn.sharesdk.framework.utils.SdkLog.error(t);
    			}
			}
			// The profile link is built from the friend's account id.
			userMap.put("snsUserUrl", "http://www.renren.com/" + String.valueOf(userInfo.get("id"))); 
    		ArrayList<HashMap<String, Object>> educationArray = (ArrayList<HashMap<String, Object>>) userInfo.get("education");
    		if(educationArray != null) {
    			// Education entries are built as in userInfor: school_type 0, background codes 1
    			// to 4, and 0 for an unparsable year.
    			JSONArray educationJSONArray = new JSONArray();
    			for(int j = 0; j < educationArray.size(); j++) {
    				JSONObject jsonObject = new JSONObject();
    				try {
    					//school_type
            			jsonObject.put("school_type", 0); 
        				//school
            			jsonObject.put("school", String.valueOf(educationArray.get(j).get("name"))); 
						//classes
            			jsonObject.put("classes", String.valueOf(educationArray.get(j).get("department"))); 
        				
						//background
            			try {
	            			int background = 0;
	            			String backgroundStr = String.valueOf(educationArray.get(j).get("educationBackground"));
	            			if("COLLEGE".equals(backgroundStr)) {
	    						background = 4;
	    					} else if("PRIMARY".equals(backgroundStr)) {
	    						background = 1;
	    					} else if("HIGHSCHOOL".equals(backgroundStr)) {
	    						background = 3;
	    					} else if("JUNIOR".equals(backgroundStr)) {
	    						background = 2;
	    					}
	            			jsonObject.put("background", background); 
            			} catch (Throwable t) {
            				cn.sharesdk.framework.utils.SdkLog.error(t);
            				jsonObject.put("background", 0); 
            			}
            			
            			//year
            			try {
            				jsonObject.put("year", R.parseInt(String.valueOf(educationArray.get(j).get("year")))); 
            			} catch (Throwable t) {
            				cn.sharesdk.framework.utils.SdkLog.error(t);
            				jsonObject.put("year", 0); 
            			}
    				} catch (JSONException e) {
    					cn.sharesdk.framework.utils.SdkLog.error(e);
					}
    				educationJSONArray.put(jsonObject);
    			}
    			userMap.put("educationJSONArrayStr", educationJSONArray.toString()); 
    		}
    		
    		
    		// Work entries are built as in userInfor, including start_date multiplied by 100 and
    		// profile-level industry and job.
    		ArrayList<HashMap<String, Object>> workArray = (ArrayList<HashMap<String, Object>>) userInfo.get("work");
    		if(workArray != null) {
    			JSONArray workJSONArray = new JSONArray();
    			for(int j = 0; j < workArray.size(); j++) {
    				JSONObject jsonObject = new JSONObject();
    				try {
    					//company
    					jsonObject.put("company", String.valueOf(workArray.get(j).get("name"))); 
        				//dept
    					jsonObject.put("dept", ""); 
    					//start_date
    					try {
        					jsonObject.put("start_date", R.parseInt(String.valueOf(workArray.get(j).get("time"))) * 100); 
						} catch (Throwable t) {
							cn.sharesdk.framework.utils.SdkLog.error(t);
							jsonObject.put("start_date", 0); 
						}
        				
        				HashMap<String, Object> industry = (HashMap<String, Object>) userInfo.get("industry");
        				if(industry != null && industry.containsKey("industryCategory")) {
        					jsonObject.put("industry", String.valueOf(industry.get("industryCategory"))); 
        				}
        				
        				HashMap<String, Object> job = (HashMap<String, Object>) userInfo.get("job");
        				if(job != null && job.containsKey("jobCategory")) {
	        				jsonObject.put("position", String.valueOf(job.get("jobCategory"))); 
        				}
    				} catch (JSONException e) {
    					cn.sharesdk.framework.utils.SdkLog.error(e);
					}
    				workJSONArray.put(jsonObject); 
    			}
    			userMap.put("workJSONArrayStr", workJSONArray.toString()); 
    		}
    		resultArray.add(userMap);
		}
		// If no entries survive, null is returned instead of an empty list.
		if(resultArray == null || resultArray.size() <= 0) {
			return null;
		} else {
			// The cursor string is built from page size and result count. If a full page came
			// back (as many entries as requested), it becomes the next page number plus "_false",
			// otherwise the current page plus "_true". With count 20 and page 2, 20 entries give
			// "3_false" and 15 entries give "2_true".
			listMap.put("nextCursor", pageCount <= resultArray.size() ? (currentCursor + 1) + "_false" : currentCursor + "_true");
			listMap.put("list", resultArray);
		}
		return listMap;
	}

	/**
	 * Subclass that adds deprecated public fields for title, titleUrl, imageUrl and comment.
	 * doShare and filterShareContent read these values through the Platform.ShareParams getters.
	 */
	public static class ShareParams extends Platform.ShareParams {
		/** 要分享的Title */
		@Deprecated
		public String title;
		/** 要分享的链接 */
		@Deprecated
		public String titleUrl;
		/** 要分享的图片 */
		@Deprecated
		public String imageUrl;
		/** 要分享的评论 */
		@Deprecated
		public String comment;
	}

}
