/*
 * Connects the framework's platform hooks to the shared MicroBlogApiClient. The key and callback
 * URL come from initDevInfo or setNetworkDevinfo, and doAuthorize or checkAuthorize push them into
 * the client together with the token. After login the token, expiry and refresh token are kept in
 * db. Sharing, user info and custom requests turn the client's map into listener calls: an "error"
 * key becomes onError carrying the map as JSON, a null or empty map becomes onError "response is
 * null", and anything else goes to onComplete. Following, timelines and friend lists only report
 * onCancel.
 */
package cn.sharesdk.sohu.microblog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.SdkLog;

import java.util.HashMap;

/** 搜狐微博分享接口 */
public class SohuMicroBlog extends Platform {
	public static final String NAME = SohuMicroBlog.class.getSimpleName();

	/**
	 * Shared singleton, so every instance of this class uses the same client fields, key and
	 * token.
	 */
	private MicroBlogApiClient apiClient;

	private String apiKey;
	private String callbackUrl;
    

	public SohuMicroBlog(Context context) {
		super(context);

		apiClient = MicroBlogApiClient.getInstance(this);
	}

	@Override
    protected void initDevInfo(String platformName) {
		apiKey = getDevinfo("ApiKey");
		callbackUrl = getDevinfo("CallbackUrl");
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
	public int getPlatformId() {
		return 3;
	}

	@Override
	protected void setNetworkDevinfo() {
		apiKey = getNetworkDevinfo("consumer_key", "ApiKey");
		callbackUrl = getNetworkDevinfo("callback_uri", "CallbackUrl");
	}

	@Override
	protected void doAuthorize(String[] permissions) {
		// Key and callback must reach the client before authorize, because getAuthorizeUrl reads
		// them.
		apiClient.setAppKey(apiKey);
		apiClient.setRedirectUri(callbackUrl);
		apiClient.authorize(new AuthorizeListener() {
			@Override
			public void onError(Throwable t) {
				if(SohuMicroBlog.this.listener != null) {
					SohuMicroBlog.this.listener.onError(SohuMicroBlog.this, ACTION_AUTHORIZING, t);
				}
			}
			@Override
			public void onComplete(Bundle values) {
				// A missing or non-numeric expires_in makes parseLong throw, so the expiry is
				// stored as 0. A missing refresh_token makes getString return null, and that null
				// is passed to db.put as it is.
				String token = values.getString("access_token");
				db.putToken(token);
				long expiresIn = 0;
				try {
					expiresIn = Long.parseLong(values.getString("expires_in"));
				}catch(Throwable t){}
				db.putExpiresIn(expiresIn);				
				String refreshToken=values.getString("refresh_token");
				db.put("refresh_token", refreshToken);

				// The client token is set before afterRegister, so requests sent after login carry
				// the new header.
				apiClient.setAccessToken(token);
				afterRegister(ACTION_AUTHORIZING, null);
			}
			@Override
			public void onCancel() {
				if(SohuMicroBlog.this.listener != null) {
					SohuMicroBlog.this.listener.onCancel(SohuMicroBlog.this, ACTION_AUTHORIZING);
				}
			}
		});
	}

	@Override
    protected void doShare(final Platform.ShareParams shareParams) {
		//分享文本不能为空
		String text = shareParams.getText();
    	// TextUtils.isEmpty treats null and "" alike; both report an error and nothing is posted.
    	if (TextUtils.isEmpty(text)) {
			if(listener != null) {
				listener.onError(this, ACTION_SHARE, new Throwable("Share text should not be empty or null!"));
			}
			return;
		}
    	
		HashMap<String, Object> res = null;
		String imagePath = shareParams.getImagePath();
		if (TextUtils.isEmpty(imagePath)) {
			res = apiClient.publishStatus(text);
		} else {
			res = apiClient.publishStatusWithImage(text, imagePath);
		}

		// A null or empty map means the client got no body; a failure is thrown to the framework.
		if(res != null && res.size() > 0) {
			if(res.containsKey("error")) {
				if(listener != null) {
					String error = new JsonMapper().toJson(res);
					listener.onError(this, ACTION_SHARE, new Throwable(error));
				}
			} else {
				// The share params are added to the response map before onComplete, so the
				// listener receives them along with the server fields.
				res.put("ShareParams", shareParams);
				if(listener != null) {
					listener.onComplete(this, ACTION_SHARE, res);
				}
			}
		} else {
			if(listener != null) {
				listener.onError(this, ACTION_SHARE, new Throwable("response is null"));
			}
		}
	}

	@Override
	protected boolean checkAuthorize(int action, Object customObj) {
		// With valid stored credentials, key, callback and the db token are reloaded into the
		// shared client and true is returned. Otherwise authorization starts for the pending
		// action and false is returned.
		if(isValid()) {
			String token = null;
			apiClient.setAppKey(apiKey);
			apiClient.setRedirectUri(callbackUrl);
			token = db.getToken();
			apiClient.setAccessToken(token);
			return true;
		} else {
			innerAuthorize(action, customObj);
			return false;
		}
	}

	@Override
    protected void userInfor(String uid) {
		HashMap<String, Object> res = null;
		// A null uid fetches the token owner's profile, and only that case is saved to db.
		if(uid == null) {
			res = apiClient.getSelfUserInfo();
		} else {
			res = apiClient.getUserInfoById(uid);
		}
		if(res != null && res.size() > 0) {
			if(res.containsKey("error")) {
				if(listener != null) {
					String error = new JsonMapper().toJson(res);
					listener.onError(this, ACTION_USER_INFOR, new Throwable(error));
				}
			} else {
				SdkLog.info("%s get user infor response %s", NAME, res);
				if(uid == null) {
					db.putUserId(String.valueOf(res.get("id")));
					db.put("nickname", String.valueOf(res.get("screen_name")));
					db.put("icon", String.valueOf(res.get("profile_image_url")));
					// String.valueOf turns a missing field into the text "null". So secretType is
					// "1" only when verified reads "true", and a missing verified gives "0".
					db.put("secretType", "true".equals(String.valueOf(res.get("verified"))) ? "1" : "0");
					// Gender codes are swapped: "1" is stored as "0", "0" as "1", and anything
					// else, including a missing field read as "null", as "2".
					String gender = String.valueOf(res.get("gender"));
					if(gender.equals("1")) {
						db.put("gender", "0");
					} else if(gender.equals("0")) {
						db.put("gender", "1");
					} else {
						// 其他值视为未知性别
						db.put("gender", "2");
					}
					db.put("snsUserUrl", String.valueOf(res.get("url")));
					db.put("resume", String.valueOf(res.get("description")));
					db.put("followerCount", String.valueOf(res.get("followers_count")));
					db.put("favouriteCount", String.valueOf(res.get("friends_count")));
					db.put("shareCount", String.valueOf(res.get("statuses_count")));
					long created_at = R.parseTwitterDate(String.valueOf(res.get("created_at")));
					db.put("snsregat",String.valueOf(created_at));
				}
				if(listener != null) {
					listener.onComplete(this, ACTION_USER_INFOR, res);
				}
			}
		} else {
			if(listener != null) {
				listener.onError(this, ACTION_USER_INFOR, new Throwable("response is null"));
			}
		}
	}

	@Override
    protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams shareParams, HashMap<String,Object> res) {
		ShareEvent.ShareContent sc = new ShareEvent.ShareContent();
		sc.text = shareParams.getText();

		if (res != null) {
			sc.id = String.valueOf(res.get("id"));
			Object pic = res.get("original_pic");
			String imgUrl = pic == null ? null : String.valueOf(pic);
			if (imgUrl != null && imgUrl.length() > 0) {
				sc.imageUrls.add(imgUrl);
			}

			sc.response = res;
		}

		return sc;
	}

	@Override
    protected void follow(String uid) {
    	if (listener != null) {
    		listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}

	@Override
    protected void timeline(int count, int page, String uid) {
    	if (listener != null) {
    		listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	@Override
    protected void getFriendList(int count, int page, String cursor) {
    	if (listener != null) {
    		listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}

	@Override
    protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params,
    		HashMap<String, String> files) {
		// Unlike doShare, exceptions from the client are caught here and passed to onError with
		// the caller's action. A null result, which includes an unknown method, becomes "response
		// is null".
		HashMap<String, Object> r = null;
    	try {
			r = apiClient.doCustomRequest(url, method, params, files);
		} catch(Throwable t) {
			if (listener != null) {
	    		listener.onError(this, action, t);
			}
			return;
		}

		if(r != null && r.size() > 0) {
			if(r.containsKey("error")) {
				if(listener != null) {
					String error = new JsonMapper().toJson(r);
					listener.onError(this, action, new Throwable(error));
				}
			} else {
				if(listener != null) {
					listener.onComplete(this, action, r);
				}
			}
		} else {
			if(listener != null) {
				listener.onError(this, action, new Throwable("response is null"));
			}
		}
	}

	/** 分享参数  */
	public static class ShareParams extends Platform.ShareParams {}

}
