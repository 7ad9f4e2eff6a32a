/*
 * Binds the service to the shared platform framework. The consumer pair comes from local or
 * network dev info. checkAuthorize either restores a stored token pair into the shared
 * InstapaperApi or starts authorization, and doAuthorize stores the pair the login flow returns.
 * Sharing adds a bookmark, user info reads credential verification into db, and custom protocol
 * calls go through the generic signed request; each reports completion or error to the listener.
 * Follow, timeline and friend-list actions are reported as cancelled, and friendship, follower and
 * bilateral lookups return null.
 */
package cn.sharesdk.instapaper;

import android.content.Context;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;

import cn.sharesdk.framework.utils.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Instapaper extends Platform {
	private String consumerKey;
	private String consumerSecret;
	
	public static final String NAME = Instapaper.class.getSimpleName();
	
	public Instapaper(Context context) {
		super(context);
	}

	protected void initDevInfo(String platformName) {
		// Both values are handed to the API's setToken before any signed call, so they must be
		// loaded first.
		consumerKey = getDevinfo("ConsumerKey");
		consumerSecret = getDevinfo("ConsumerSecret");
	}

	public int getPlatformId() {
		return 25;
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}

	protected void setNetworkDevinfo() {
		// The same consumer pair is read from network dev info, under the snake_case key and the
		// local key name.
		consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
		consumerSecret= getNetworkDevinfo("consumer_secret", "ConsumerSecret");
	}

	/**
	 * Returns true only when the platform is valid and both token and secret are stored, leaving
	 * the API holding the consumer pair plus the restored token. In every other case it starts
	 * authorization with the same action and flag and returns false.
	 */
	protected boolean checkAuthorize(int action, Object customFlag) {
		if (isValid()) {
			InstapaperApi api = InstapaperApi.getInstance(this);
			api.setToken(consumerKey, consumerSecret);
			String tokenString = db.getToken();
			String tokenSecretString = db.getTokenSecret();
			if (tokenString != null && tokenSecretString != null) {
				api.restoreToken(tokenString, tokenSecretString);
				return true;
			}
		}
		innerAuthorize(action, customFlag);
		return false;
	}

	protected void doAuthorize(String[] permissions) {
		final InstapaperApi api = InstapaperApi.getInstance(this);
		// The consumer pair must be set before authorize so the access-token exchange can be
		// signed.
		api.setToken(consumerKey, consumerSecret);
		api.authorize(new AuthorizeListener() {
			public void onComplete(Bundle values) {
				String tokenString = values.getString("oauth_token");
				String tokenSecretString = values.getString("oauth_token_secret");
				// The pair is persisted for later checkAuthorize calls and loaded into the API for
				// the current session before afterRegister continues the pending action.
				db.putToken(tokenString);
				db.putTokenSecret(tokenSecretString);
				api.restoreToken(tokenString, tokenSecretString);
				afterRegister(ACTION_AUTHORIZING, null);
			}

			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(Instapaper.this, ACTION_AUTHORIZING, t);
				}
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Instapaper.this, ACTION_AUTHORIZING);
				}
			}
		});
	}

	public boolean hasShareCallback() {
		return true;
	}

	/**
	 * The share is reported as action 9: its success, a throw of the call, or a response that is
	 * null or not a bookmark list.
	 */
	protected void doShare(Platform.ShareParams sp) {
		InstapaperApi api = InstapaperApi.getInstance(this);
		// The text passes through getShortLintk with false before it is sent as the bookmark
		// description.
		String text = getShortLintk(sp.getText(), false);
		HashMap<String, Object> r;
		try {
			r = api.addBookmark(sp.getUrl(), sp.getTitle(), text);
		} catch(Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, t);
			}
			return;
		}
		if (r == null) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, new Throwable("response is null"));
			}
			return;
		}
		// A successful add is recognised by the fakelist key; any other parsed body reaches the
		// listener as its JSON text inside the error.
		if (!r.containsKey("fakelist")) {
			if (listener != null) {
				String format = new cn.sharesdk.framework.utils.JsonMapper().toJson(r);
				listener.onError(this, ACTION_SHARE, new Throwable(format));
			}
			return;
		}
		// The share params are added to the result map so the completion listener receives them
		// with the response.
		r.put("ShareParams", sp);
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, r);
		}
	}

	protected void userInfor(String userId) {
		InstapaperApi api = InstapaperApi.getInstance(this);
		try {
			HashMap<String,Object> r = api.verifyCredentials(userId);
			// An empty map is treated the same as no response.
			if(r == null || r.size() <= 0) {
				if(listener != null) {
					listener.onError(this, ACTION_USER_INFOR, new Throwable("response is null"));
				}
				return;
			}
			// the first entry holds a list whose first element is the user
			Map<String,Object> user=null;
			Iterator<Map.Entry<String,Object>> iter = r.entrySet().iterator();
			// The first entry in iteration order is used. If its value is not a list, or the list
			// is empty, the cast or get throws, and the catch reports it as an error.
			Map.Entry<String,Object> entry = iter.next();
			user = ((ArrayList<HashMap<String,Object>>)entry.getValue()).get(0);
			// String.valueOf turns a missing username or user_id into the text "null", which is
			// then stored.
			db.put("nickname", String.valueOf(user.get("username")));
			db.putUserId(String.valueOf(user.get("user_id")));
			
			if(listener != null){
				listener.onComplete(this, ACTION_USER_INFOR, r);
			}
		}catch(Throwable t) {
			if(listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}

	protected void follow(String userId) {
		if (listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}

	protected HashMap<String, Object> filterFriendshipInfo(int actionType, HashMap<String, Object> rawFriendships) {
		return null;
	}

	/**
	 * Builds share statistics from the text and URL, with the id and raw map added only when
	 * res is given.
	 */
	protected cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent filterShareContent(Platform.ShareParams sp, HashMap<String, Object> res) {
		cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent content = new cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent();
		content.text = sp.getText();
		content.urls.add(sp.getUrl());

		if (res != null) {
			// A response without an id stores the text "null".
			content.id = String.valueOf(res.get("id"));
			content.response = res;
		}
		return content;
	}

	protected HashMap<String, Object> getFollowers(int count, int cursor, String userId) {
		return null;
	}

	protected HashMap<String, Object> getFollowings(int count, int cursor, String userId) {
		return null;
	}

	protected HashMap<String, Object> getBilaterals(int count, int cursor, String userId) {
		return null;
	}

	protected void timeline(int count, int pageno, String userId) {
		if (listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	protected void getFriendList(int count, int cursor, String userId) {
		if (listener != null) {
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}

	protected void doCustomerProtocol(String url, String method, int actionType, HashMap<String, Object> params, HashMap<String, String> files) {
		InstapaperApi api = InstapaperApi.getInstance(this);
		try {
			// A null method, a method other than GET or POST, or an empty body all return null
			// here and end in the response-is-null error.
			HashMap<String,Object> ret = api.request(url, method, params, files);
			if(ret == null || ret.size() <= 0) {
				if(listener != null) {
					listener.onError(this, actionType, new Throwable("response is null"));
				}
				return;
			}
			// A parsed body with error_code or error counts as a failure even though the HTTP call
			// returned.
			if(ret.containsKey("error_code") || ret.containsKey("error")){
				if(listener != null) {
				    String s = new JsonMapper().toJson(ret);
					listener.onError(this, actionType, new Throwable(s));
				}
				return;
			}
			if(listener != null){
				listener.onComplete(this, actionType, ret);
			}
		} catch(Throwable t) {
			if(listener != null) {
				listener.onError(this, actionType, t);
			}
		}
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
