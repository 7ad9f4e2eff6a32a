/*
 * Connects the Pocket service to the sharing framework, handling sign-in and saving a link with
 * its title and tags. doAuthorize gives the shared PocketApi instance the consumer key and starts
 * its sign-in flow. On success it stores the access token and username in db, then calls
 * afterRegister. checkAuthorize lets an action go ahead only when the platform is valid and a
 * token is stored; otherwise it starts sign-in. doShare posts through the same instance and
 * reports the result to listener. Follow, timeline, user info, friend list and custom protocol
 * actions report a cancel, and the friendship queries return null.
 */
package cn.sharesdk.pocket;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;

import cn.sharesdk.framework.utils.JsonMapper;

import java.util.HashMap;

/** 平台定制类 */
public class Pocket extends Platform {
	public static final String NAME = Pocket.class.getSimpleName();
	
	/**
	 * Filled from local dev info by initDevInfo, or replaced by setNetworkDevinfo from the
	 * consumer_key/ConsumerKey lookup; it is copied into PocketApi before any request that needs
	 * it.
	 */
	private String consumerKey;

	public Pocket(Context context) {
		super(context);
	}

	protected void initDevInfo(String platform) {
		consumerKey = getDevinfo("ConsumerKey");
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}
	
	protected int getPlatformId() {
		return 26;
	}

	protected void setNetworkDevinfo() {
		consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
	}

	/**
	 * The consumer key must be set on the shared instance before authorize, because the
	 * request-token and access-token posts read it from there.
	 */
	protected void doAuthorize(String[] permissions) {
		PocketApi api = PocketApi.getInstance(this);
		api.setConsumerKey(consumerKey);
		api.authorize(new AuthorizeListener() {
			public void onComplete(Bundle values) {
				// These keys come from the access-token response body, which PocketWebClient
				// splits into a Bundle.
				String token = values.getString("access_token");
				String name = values.getString("username");
				db.putToken(token);
				db.put("nickname", name);
				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}
			
			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(Pocket.this, Platform.ACTION_AUTHORIZING, t);
				}
			}
			
			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Pocket.this, Platform.ACTION_AUTHORIZING);
				}
			}
		});
	}
	
	/** 检测是否需要显示授权 */
	protected boolean checkAuthorize(int action, Object object) {
		// Setting the key here also prepares the shared instance for doShare, which calls addItem
		// without setting it again.
		if (isValid()) {
			PocketApi api = PocketApi.getInstance(this);
			api.setConsumerKey(consumerKey);
			// A stored token counts as authorized; no expiry is checked here.
			if (!TextUtils.isEmpty(db.getToken())) {
				// 有效期内，并且token存在，不认为过期
				return true;
			}
		}
		// Starts sign-in for the pending action; false tells the caller not to run it yet.
		innerAuthorize(action, object);
		return false;
	}
	
	protected void doShare(Platform.ShareParams params) {
		// tags:	用逗号分隔字符串
		PocketApi api = PocketApi.getInstance(this);
		String title = params.getTitle();
		String url = params.getUrl();
		String[] tags = params.getTags();
		// Without a url nothing is sent and the listener gets an error.
		if (TextUtils.isEmpty(url)) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE,
						new Throwable("The param of url is necessary"));
			}
			return;
		}
		
		HashMap<String, Object> result = null;
		try {
			StringBuilder tagSb = new StringBuilder();
			// Joins the tags with commas, so {"a","b"} gives "a,b"; null or empty tags give "",
			// which is still sent.
			if (tags != null && tags.length > 0) {
				for (String tag : tags) {
					if (tagSb.length() > 0) {
						tagSb.append(',');
					}
					tagSb.append(tag);
				}
			}
			// addItem returns null on an exception or an empty body; exceptions thrown while
			// building the tags are reported as share errors.
			result = api.addItem(title, url, tagSb.toString());
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, t);
			}
			return;
		}
		if (result == null) {
			// 请求失败或没有返回内容
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, new Throwable("response is null"));
			}
		} else if (result.containsKey("status") && String.valueOf(result.get("status")).equals("1")) {
			// 分享成功
			result.put("ShareParams", params);
			// The status is compared through String.valueOf, so any value whose text is exactly
			// "1" counts as success; the original params travel back inside the result map.
			if (listener != null) {
				listener.onComplete(this, Platform.ACTION_SHARE, result);
			}
		} else {
			// 分享失败
			if(listener != null) {
				// For any other status, the whole response map is serialized to JSON and used as
				// the error message.
				String error = new JsonMapper().toJson(result);
				listener.onError(this, Platform.ACTION_SHARE, new Throwable(error));
			}
		}
	}
	
	/**
	 * Pocket has no follow action, so this only reports a cancel; timeline, userInfor and
	 * getFriendList below do the same.
	 */
	protected void follow(String user) {
		if (listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}
	
	protected HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> rawFriendship) {
		// Friendship data is not supported, so this and the three listing methods below return
		// null.
		return null;
	}
	
	protected HashMap<String, Object> getFollowings(int count, int page, String account) {
		return null;
	}
	
	protected HashMap<String, Object> getFollowers(int count, int page, String account) {
		return null;
	}
	
	protected HashMap<String, Object> getBilaterals(int count, int page, String account) {
		return null;
	}
	
	protected void timeline(int count, int page, String account) {
		if (listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}
	
	protected void userInfor(String userId){
		if (listener != null) {
			listener.onCancel(this, ACTION_USER_INFOR);
		}
	}
	
	protected void getFriendList(int count, int page, String cursor) {
		if (listener != null) {
			listener.onCancel(this, Platform.ACTION_GETTING_FRIEND_LIST);
		}
	}

	protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams params, HashMap<String, Object> res) {
		// Only the url and a non-empty title are recorded for the share statistics.
		ShareEvent.ShareContent content = new ShareEvent.ShareContent();
		content.urls.add(params.getUrl());
		if (!TextUtils.isEmpty(params.getTitle())) {
			content.text = params.getTitle();
		}
		return content;
	}
	
	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params,
			HashMap<String, String> fileParams) {
		// 不提供Pocket的customer代码
		if (listener != null) {
			listener.onCancel(this, action);
		}
	}
	
	public boolean hasShareCallback() {
		// true because doShare always ends in an onComplete or onError call when a listener is
		// set.
		return true;
	}
	
	public static class ShareParams extends Platform.ShareParams {
		
	}

}
