/*
 * Connects the framework's platform lifecycle to Douban through the shared DoubanApi singleton.
 * Developer keys are read into fields from local or network config. Those keys are handed to the
 * singleton before authorizing, and again in checkAuthorize together with the stored token when
 * the session is valid. Authorization results are written to db and the token is set on the api.
 * Share, user info and custom requests call the api, parse the JSON reply, and report an error for
 * a missing map or a "code" key. Otherwise they report completion. Follow, timeline and friend
 * list report a cancel at once.
 */
package cn.sharesdk.douban;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;

public class Douban extends Platform {

	/**
	 * The simple class name, "Douban", returned by getName as the platform name.
	 */
	public static final String NAME = Douban.class.getSimpleName();
	private String apiKey;
	private String secret;
	private String redirectUri;

	public Douban(Context context) {
		super(context);
	}
	
	@Override
	protected void initDevInfo(String platformName) {
		// Local developer config is looked up under the keys ApiKey, Secret and RedirectUri.
		apiKey = getDevinfo("ApiKey");
		secret = getDevinfo("Secret");
		redirectUri = getDevinfo("RedirectUri");
	}
	
	@Override
	public int getPlatformId() {
		return 5;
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
        // Overwrites the same three fields, using the snake_case network names, each paired with
        // the matching local key name.
        apiKey = getNetworkDevinfo("api_key", "ApiKey");
        secret = getNetworkDevinfo("secret", "Secret");
        redirectUri = getNetworkDevinfo("redirect_uri", "RedirectUri");
	}
	
	@Override
	protected void doAuthorize(String[] permissions) {
		// The api is a process-wide singleton, so the client info and scopes set here stay in
		// effect for later calls.
		final DoubanApi api = DoubanApi.getInstance(this);
		api.setClientInfo(apiKey, secret);
		api.setRedirectUri(redirectUri);
		api.setScopes(permissions);
		api.startAuthorize(new AuthorizeListener() {
			@Override
			public void onComplete(Bundle accessToken) {
				String token = accessToken.getString("access_token");
				// Integer.parseInt throws NumberFormatException if expires_in is absent or not a
				// whole number, and it does so before anything is stored in db.
				int expires = Integer.parseInt(accessToken.getString("expires_in"));
				String uid = accessToken.getString("douban_user_id");
				String refreshToken = accessToken.getString("refresh_token");
				db.putToken(token);
				db.putExpiresIn(expires);
				db.putUserId(uid);
				db.put("refresh_token", refreshToken);
				// Setting the token here lets requests made right after authorizing carry the
				// Bearer header.
				api.setAccessToken(token);
				afterRegister(ACTION_AUTHORIZING, null);
			}
			
			@Override
			public void onError(Throwable t) {
				if(listener != null) {
					listener.onError(Douban.this, ACTION_AUTHORIZING, t);
				}
			}

			@Override
			public void onCancel() {
				if(listener != null) {
					listener.onCancel(Douban.this, ACTION_AUTHORIZING);
				}
			}
		});
	}

	@Override
	protected boolean checkAuthorize(int action, Object customizeObject) {
		// Without a valid session, authorization is started for the pending action and its object,
		// and false tells the caller not to proceed now.
		if(!isValid()) {
			innerAuthorize(action, customizeObject);
			return false;
		}
		
		DoubanApi api = DoubanApi.getInstance(this);
		api.setClientInfo(apiKey, secret);
		api.setRedirectUri(redirectUri);
		// The token comes from db rather than from memory, so a token restored from storage is
		// what gets sent.
		api.setAccessToken(db.getToken());
		return true;
	}

	@Override
	protected void doShare(Platform.ShareParams params) {
		DoubanApi api = DoubanApi.getInstance(this);
		try {
			// The text goes through getShortLintk before it is posted as the status text; the
			// image path may be null, in which case no image part is sent.
			String uri = getShortLintk(params.getText(), false);
			String res = api.postStatus(uri, params.getImagePath());
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> resultMap = (HashMap<String, Object>) new JsonMapper().jsonToMap(res);
		    if(resultMap == null) {
		    	if(listener != null) {
		    		listener.onError(this, ACTION_SHARE, new Throwable(" response is null"));
		    	}
		    	return;
		    }
		    
		    // Douban error replies are recognized by a "code" key; the raw response string becomes
		    // the error message.
		    if(resultMap.containsKey("code")) {
		    	if(listener != null) {
		    		listener.onError(this, ACTION_SHARE, new Throwable(res));
		    	}
		    	return;
		    }
		    
		    // The original params are added to the reply map so the listener receives both
		    // together.
		    resultMap.put("ShareParams", params);
			if(listener != null) {
				listener.onComplete(this, ACTION_SHARE, resultMap);
			}	    
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(this, ACTION_SHARE, t);
			}
		}
	}
	
	@Override
	protected void follow(final String account) {
		// This action is not implemented for Douban: a cancel is reported without any network
		// call.
		if(listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}		
	}
	
	@Override
	protected void timeline(final int count, final int page, final String account)  {
		if(listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}	
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void userInfor(final String userId) {
		try {
			DoubanApi api = DoubanApi.getInstance(this);
			// A null userId makes the api request the "~me" profile, which belongs to the
			// authorized user.
			String res = api.requestUserInfo(userId);
		    HashMap<String, Object> resultMap = (HashMap<String, Object>) new JsonMapper().jsonToMap(res);
			if(resultMap == null) {
				if(listener != null) {
					listener.onError(this, ACTION_USER_INFOR, new Throwable(" response is null"));
				}
				return;
			}
		    
		    if(resultMap.containsKey("code")) {
		    	if(listener != null) {
		    		listener.onError(this, ACTION_USER_INFOR, new Throwable(res));
		    	}
		    	return;
		    }
	    
			// Profile fields are cached in db only for the user's own profile. For other users the
			// map is just passed to the listener.
			if(userId == null) {
				// String.valueOf turns a missing key into the text "null", which is what gets
				// stored.
				db.put("nickname", String.valueOf(resultMap.get("name")));
				db.put("snsUserUrl", String.valueOf(resultMap.get("alt")));
				
				// A missing or empty large_avatar falls back to avatar, then to small_avatar.
				String icon = (String) resultMap.get("large_avatar");
				if(TextUtils.isEmpty(icon)) {
					icon = (String) resultMap.get("avatar");
					if(TextUtils.isEmpty(icon)) {
						icon = (String) resultMap.get("small_avatar");
					}
				}	
				
				// If none of the three avatar keys has a value, any icon already in db is left
				// unchanged.
				if(!TextUtils.isEmpty(icon)) {
					db.put("icon", icon);
				}
				
				db.put("resume", String.valueOf(resultMap.get("desc")));
				String date0 = String.valueOf(resultMap.get("created"));
				// The created value is converted with R.strToDate and stored as that result's
				// String.valueOf form.
				String registAt = String.valueOf(R.strToDate(date0));
				db.put("snsregat", registAt);
			}
			if(listener != null) {
				listener.onComplete(this, ACTION_USER_INFOR, resultMap);
			}
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}


	@Override
	protected void getFriendList(int count, int page, String cursor) {
		if(listener != null) {
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}	
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doCustomerProtocol(String urlStr, String method, int action,
		HashMap<String, Object> params, HashMap<String, String> assists) {
		try {
			DoubanApi api = DoubanApi.getInstance(this);
			String res = api.request(urlStr, method, params, assists);

	    	HashMap<String, Object> result = (HashMap<String, Object>) new JsonMapper().jsonToMap(res);
			// Unlike share and user info, this method also treats an empty map as a failed
			// response.
			if(result == null || result.size() <= 0) {
		    	if(listener != null) {
		    		listener.onError(this, action, new Throwable(" response is null"));
		    	}
		    	return;
		    }
		    
		    if(result.containsKey("code")) {
		    	if(listener != null) {
		    		listener.onError(this, action, new Throwable(res));
		    	}
		    	return;
		    }else{
				if(listener != null) {
					listener.onComplete(this, action, result);
				}
			}
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(this, action, t);
			}
		}
	}
	
	@Override
	protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams s, HashMap<String,Object> res) {
		ShareEvent.ShareContent sc = new ShareEvent.ShareContent();
		sc.text = s.getText();
		if(res != null) {
			sc.id = String.valueOf(res.get("id"));
			ArrayList<HashMap<String,Object>> resources = (ArrayList<HashMap<String,Object>>)res.get("attachments");
			if(resources != null && resources.size() > 0) {
				HashMap<String, Object> media = resources.get(0);
				if(media != null) {
					ArrayList<HashMap<String,Object>> mediaList = (ArrayList<HashMap<String,Object>>)media.get("media");
					if(mediaList != null && mediaList.size() > 0) {
						HashMap<String, Object> m0 = mediaList.get(0);
						if(m0 != null) {
							sc.imageUrls.add(String.valueOf(m0.get("src")));
						}
					}
					
				}
			}
			sc.response = res;
		}
		return sc;
	}
	
	/** 豆瓣的ShareParams */
	public static class ShareParams extends cn.sharesdk.framework.Platform.ShareParams {
		
	}
}
