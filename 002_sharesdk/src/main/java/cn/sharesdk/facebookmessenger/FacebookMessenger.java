/*
 * Connects a Messenger platform to the SDK's Platform base class and hands each action to the
 * shared MessengerApi instance. Authorization feeds the consumer key, redirect URL and permissions
 * into that instance, then writes the returned token and lifetime to db and back into the
 * instance. Sharing, user info, friend lists and custom requests each report their result through
 * listener, and every report is skipped when listener is null. Following and timeline report a
 * cancel, and the friendship queries return null.
 */
package cn.sharesdk.facebookmessenger;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FacebookMessenger extends Platform {
    public static final String NAME = FacebookMessenger.class.getSimpleName();
    
	/**
	 * Set by initDevInfo or setNetworkDevinfo and copied into MessengerApi before authorizing or
	 * checking authorization.
	 */
	private String consumerKey;
	/**
	 * Only doAuthorize passes this on; checkAuthorize sets the consumer key alone.
	 */
	private String redirectUrl;

	public FacebookMessenger(Context context) {
		super(context);
	}
	
	@Override
	protected void initDevInfo(String name) {
		consumerKey = getDevinfo("ConsumerKey");
		redirectUrl = getDevinfo("RedirectUrl");
	}
	
	@Override
	public int getPlatformId() {
		return 46;
	}

	@Override
    public String getName() {
		return NAME;
	}
	
	@Override
	public int getVersion() {
		return 1;
	}
	
	@Override
	protected void setNetworkDevinfo() {
        consumerKey = getNetworkDevinfo("api_key", "ConsumerKey");
        redirectUrl = getNetworkDevinfo("redirect_uri", "RedirectUrl");
    }
	
	@Override
	protected void doAuthorize(String[] permissions) {
		MessengerApi api = MessengerApi.getInstance(this);
		api.setConsumerKey(consumerKey);
		api.setRedirectUrl(redirectUrl);
		api.setPermissions(permissions);
		// The callbacks run after the authorization attempt ends, and isSSODisable() is passed
		// along with them.
		api.authorize(new AuthorizeListener() {
			@Override
			public void onError(Throwable e) {
                if (listener != null) {
                    listener.onError(FacebookMessenger.this, ACTION_AUTHORIZING, e);
                }
			}
			
			@Override
			public void onComplete(Bundle values) {
                String token = values.getString("oauth_token");
                // Bundle.getInt gives 0 for a missing key, so 0 means "oauth_token_expires" was
                // absent and "expires_in" is tried instead.
                int expiresIn = values.getInt("oauth_token_expires");
                if(expiresIn == 0){
                        // String.valueOf turns a missing "expires_in" into the text "null" rather
                        // than throwing here.
                        String expiresInStr = String.valueOf(values.get("expires_in"));
                        try{
                                expiresIn = R.parseInt(expiresInStr);
                        }catch(Throwable t){
                                SdkLog.error(t);
                                // If the conversion throws, the lifetime stays 0.
                                expiresIn = 0;
                        }
                }
                // Falls back to "access_token" when "oauth_token" is missing or empty.
                if (TextUtils.isEmpty(token)) {
                	token = values.getString("access_token");
                }
                db.putToken(token);
                db.putExpiresIn(expiresIn);

                // The same token and lifetime go to MessengerApi as a string, so later calls in
                // this session use them.
                api.setToken(token, String.valueOf(expiresIn));
                afterRegister(ACTION_AUTHORIZING, null);
			}
			
			@Override
			public void onCancel() {
                if (listener != null) {
                    listener.onCancel(FacebookMessenger.this, ACTION_AUTHORIZING);
                }
			}
		}, isSSODisable());
	}
	
	@Override
	protected boolean checkAuthorize(int action, Object customInterface) {
		// Returns true only when isValid() holds, db has a non-null token and MessengerApi reports
		// it authorized. Every other path starts innerAuthorize and returns false.
		if (isValid()) {
			MessengerApi api = MessengerApi.getInstance(this);
			api.setConsumerKey(consumerKey);
			String token = db.getToken();
			String expiresIn = String.valueOf(db.getExpiresIn());
			if (token != null) {
				api.setToken(token, expiresIn);
				if (api.isAuthorized()) {
					return true;
				}
			}
		}
		innerAuthorize(action, customInterface);
		return false;		
	}
	
	@Override
	protected void doShare(Platform.ShareParams sp) {
		MessengerApi api = MessengerApi.getInstance(this);
		try {
			// The text passed through getShortLintk is the message body that is sent.
			String shortUrl = getShortLintk(sp.getText(), false);
			String address = sp.getAddress();
			// An empty or null address ends the share with an error, and no message is sent.
			if( TextUtils.isEmpty(address)){
			    if (listener != null) {
                    listener.onError(this, ACTION_SHARE, new Throwable("Please specify a chat user, address format e.g.: -12345666@chat.facebook.com"));
			    }
                return;
			}
			HashMap<String, Object> res = api.sendMessage(address, shortUrl);
			if (listener != null) {
			    // ShareParams is added to the response only when a listener will receive it.
			    res.put("ShareParams", sp);
				listener.onComplete(this, ACTION_SHARE, res);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, t);
			}
		}
	}

	@Override
	protected void userInfor(String uid) {
		MessengerApi api = MessengerApi.getInstance(this);
		try {
			HashMap<String, Object> res = api.getUserInfo(uid);
			// A null or empty response is reported as the error "response is null".
			if(res == null || res.size() <= 0) {
				if (listener != null) {
					listener.onError(this, ACTION_USER_INFOR, new Throwable("response is null"));
				}
				return;
			}
			// Either error key turns the whole response, serialized to JSON, into the error
			// message.
			if(res.containsKey("error_code") || res.containsKey("error")){
				if (listener != null) {
					JsonMapper hashon = new JsonMapper();
					String json = hashon.toJson(res);
					listener.onError(this, ACTION_USER_INFOR, new Throwable(json));
				}
				return;
			}
			// The profile fields go to db only when uid is null. A lookup by an explicit uid just
			// forwards the response.
			if (uid == null) {
				db.putUserId(String.valueOf(res.get("id")));
				// String.valueOf stores a missing field as the text "null" rather than skipping
				// it.
				db.put("nickname", String.valueOf(res.get("name")));
				// Any gender other than exactly "male", including a missing one, is stored as "1".
				db.put("gender", "male".equals(String.valueOf(res.get("gender"))) ? "0" : "1");
				HashMap<String, Object> picture = (HashMap<String, Object>) res.get("picture");
				if(picture != null){
					HashMap<String, Object> data = (HashMap<String, Object>) picture.get("data");
					if(data != null){
						db.put("icon", String.valueOf(data.get("url")));
					}
				}
				// birthday comes as MM/dd/yyyy
				try{
					// Splitting "MM/dd/yyyy" on "/" gives [MM, dd, yyyy], so index 2 is the year
					// and index 0 the month. The month has 1 subtracted because Calendar months
					// start at 0.
					String birthday = String.valueOf(res.get("birthday"));
					String[] date = birthday.split("/");
					// Fields not set here (time of day) keep the current moment's values, so the
					// stored milliseconds carry today's time.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, R.parseInt(date[2]));
					cal.set(Calendar.MONTH, R.parseInt(date[0])-1);
					cal.set(Calendar.DAY_OF_MONTH, R.parseInt(date[1]));
					db.put("birthday", String.valueOf(cal.getTimeInMillis()));
				}catch(Throwable t){
					SdkLog.error(t);
				}
				// Only the exact text "true" for "verified" gives "1".
				db.put("secretType", "true".equals(String.valueOf(res.get("verified"))) ? "1" : "0");
				db.put("snsUserUrl", String.valueOf(res.get("link")));
				db.put("resume", String.valueOf(res.get("link")));
				ArrayList<HashMap<String, Object>> educationArr = (ArrayList<HashMap<String, Object>>) res.get("education");
				if(educationArr != null){
					ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					for(HashMap<String, Object> edu : educationArr){
						HashMap<String, Object> eduMap = new HashMap<String, Object>();
						// Every entry gets school_type 0 and background 0, whatever the response
						// holds.
						eduMap.put("school_type", 0);
						HashMap<String, Object> school = (HashMap<String, Object>) edu.get("school");
						if(school != null){
							eduMap.put("school", String.valueOf(school.get("name")));
						}
						try{
							// The year is read from the "name" of a nested "year" map. If that map
							// is absent or its name fails to convert, the entry simply has no
							// "year" key.
							HashMap<String, Object> year = (HashMap<String, Object>) edu.get("year");
							eduMap.put("year", R.parseInt(String.valueOf(year.get("name"))));
						}catch(Throwable t){
							SdkLog.error(t);
						}
						eduMap.put("background", 0);
						list.add(eduMap);
					}
					HashMap<String, Object> educationMap = new HashMap<String, Object>();
					educationMap.put("list", list);
					JsonMapper hashon = new JsonMapper();
					String json = hashon.toJson(educationMap);
					// keep only the JSON array, without the {"list": wrapper
					db.put("educationJSONArrayStr", json.substring("{\"list\":".length(), json.length()-1));
				}
				ArrayList<HashMap<String, Object>> workArr = (ArrayList<HashMap<String, Object>>) res.get("work");
				if(workArr != null){
					ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					for(HashMap<String, Object> work : workArr){
						HashMap<String, Object> workMap = new HashMap<String, Object>();
						HashMap<String, Object> employer = (HashMap<String, Object>) work.get("employer");
						if(employer != null){
							workMap.put("company", String.valueOf(employer.get("name")));
						}
						HashMap<String, Object> position = (HashMap<String, Object>) work.get("position");
						if(position != null){
							workMap.put("position", String.valueOf(position.get("name")));
						}
						try{
							// A date like "2015-03" splits into 2015 and 03. If those convert to
							// 2015 and 3, the stored value is 2015*100+3 = 201503.
							String[] date = String.valueOf(work.get("start_date")).split("-");
							workMap.put("start_date", R.parseInt(date[0])*100+R.parseInt(date[1]));
						}catch(Throwable t){
							// A start date that is missing or malformed leaves the key absent.
							SdkLog.error(t);
						}
						try{
							String[] date = String.valueOf(work.get("end_date")).split("-");
							workMap.put("end_date", R.parseInt(date[0])*100+R.parseInt(date[1]));
						}catch(Throwable t){
							SdkLog.error(t);
							// A missing or malformed end date becomes 0, unlike the start date, so
							// the key is always present.
							workMap.put("end_date", 0);
						}
						list.add(workMap);
					}
					HashMap<String, Object> workMap = new HashMap<String, Object>();
					workMap.put("list", list);
					JsonMapper hashon = new JsonMapper();
					String json = hashon.toJson(workMap);
					// The same wrapper cut as for education leaves only the JSON array of jobs.
					db.put("workJSONArrayStr", json.substring("{\"list\":".length(), json.length()-1));
				}
			}
			// The raw response reaches the listener, not the values mapped into db.
			if (listener != null) {
				listener.onComplete(this, ACTION_USER_INFOR, res);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}
	
	@Override
	protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams sp, HashMap<String, Object> res) {
		ShareEvent.ShareContent content = new ShareEvent.ShareContent();
		// Only the text of the share is kept for the share event, and the response is not used.
		content.text = sp.getText();
		return content;
	}

	/**
	 * Following is not supported, so the call ends with a cancel.
	 */
	@Override
	protected void follow(String uid) {
		if (listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}

	@Override
	protected void timeline(int count, int page, String account) {
		if (listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}
	
	@Override
	protected void getFriendList(int count, int page, String account){
		MessengerApi api = MessengerApi.getInstance(this);
		try {
			// The response goes to the listener unchecked, without the empty or error-key checks
			// used elsewhere.
			HashMap<String, Object> res = api.getFriendList(count, page, account);
			if (listener != null) {
				listener.onComplete(this, ACTION_GETTING_FRIEND_LIST, res);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_GETTING_FRIEND_LIST, t);
			}
		}
	}
	
	@Override
	protected void doCustomerProtocol(String url, String method, int actionFlag, 
			HashMap<String, Object> params, HashMap<String, String> filePathes){
		MessengerApi api = MessengerApi.getInstance(this);
		try {
			// Uses the same empty-response and error-key checks as userInfor, reported under the
			// caller's actionFlag.
			HashMap<String, Object> res = api.request(url, method, params, filePathes);
			if(res == null || res.size() <= 0) {
				if (listener != null) {
					listener.onError(this, actionFlag, new Throwable("response is null"));
				}
				return;
			}
			if(res.containsKey("error_code") || res.containsKey("error")){
				if (listener != null) {
					JsonMapper hashon = new JsonMapper();
					String json = hashon.toJson(res);
					listener.onError(this, actionFlag, new Throwable(json));
				}
				return;
			}
			if (listener != null) {
				listener.onComplete(this, actionFlag, res);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, actionFlag, t);
			}
		}
	}

	@Override
	protected HashMap<String, Object> getFollowings(int count, int page, String account) {
		return null;
	}

	@Override
	protected HashMap<String, Object> getFollowers(int count, int cursor, String account) {
		return null;
	}

	@Override
	protected HashMap<String, Object> getBilaterals(int count, int cursor, String account) {
		return null;
	}

	@Override
	protected HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> res) {
		return null;
	}
	
	@Override
	public boolean hasShareCallback() {
		return true;
	}
	
	public static class ShareParams extends Platform.ShareParams {
        
    }
}
