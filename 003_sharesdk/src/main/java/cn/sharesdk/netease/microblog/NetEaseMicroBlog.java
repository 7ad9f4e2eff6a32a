/*
 * Plugs the microblog into the Platform framework. Developer keys come from local or network dev
 * info, authorization runs through the shared NetEaseApi, and the token, expiry and refresh token
 * are stored in db. Share, user-info and custom-protocol calls go through NetEaseApi and treat the
 * reply the same way. A non-empty map with error_code or error is an error, any other non-empty
 * map is a success, and null or empty is reported as "response is null". Follow, timeline and
 * friend-list actions are reported as cancelled.
 */
package cn.sharesdk.netease.microblog;

import android.content.Context;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.SdkLog;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 网易微博 */
public class NetEaseMicroBlog extends Platform {
	public static final String NAME = NetEaseMicroBlog.class.getSimpleName();
	private String consumerKey;
	private String redirectUri;
	
	public NetEaseMicroBlog(Context context) {
		super(context);
	}
	
	public static class ShareParams extends Platform.ShareParams {}

	@Override
	protected void initDevInfo(String platformName) {
		// Local dev info; setNetworkDevinfo overwrites these same two fields with values from the
		// network settings.
		consumerKey = getDevinfo("ConsumerKey");
		redirectUri = getDevinfo("RedirectUri");
	}
	
	@Override
	public int getPlatformId() {
		return 4;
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
		consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
		redirectUri = getNetworkDevinfo("redirect_uri", "RedirectUri");
	}

	@Override
	protected void doAuthorize(String[] permissions) {
		// The client id and redirect URI are pushed onto the shared API on every call, because it
		// keeps whatever an earlier call left there.
		final NetEaseApi api = NetEaseApi.getInstance(this);
		api.setClientId(consumerKey);
		api.setRedirectUri(redirectUri);
		api.authorize(new AuthorizeListener() {
			@Override
			public void onError(Throwable throwable) {
				if (NetEaseMicroBlog.this.listener != null) {
					NetEaseMicroBlog.this.listener.onError(NetEaseMicroBlog.this, 
							ACTION_AUTHORIZING, throwable);
				}
			}
			
			@Override
			public void onComplete(Bundle values) {
				String token = values.getString("access_token");
				db.putToken(token);
				
				// Defaults to 0 when expires_in is missing or not a number: "3600" stores 3600,
				// while null stores 0.
				long expires_in = 0;
				try {
					expires_in = Long.parseLong(values.getString("expires_in"));
				} catch(Throwable t) {}
				db.putExpiresIn(expires_in);
				
				String refresh_token = values.getString("refresh_token");
				db.put("refresh_token", refresh_token);
				
				// Primes the shared API right away, so calls in this session carry the new token.
				api.setAccessToken(token);
				afterRegister(ACTION_AUTHORIZING, null);
			}
			
			@Override
			public void onCancel() {
				if (NetEaseMicroBlog.this.listener != null) {
					NetEaseMicroBlog.this.listener.onCancel(NetEaseMicroBlog.this, 
							ACTION_AUTHORIZING);
				}
			}
		});
	}
	
	@Override
	protected boolean checkAuthorize(int action, Object extra) {
		// With a valid stored token, loads the shared API from db and returns true. Otherwise it
		// starts authorization for the pending action and extra, and returns false.
		if (isValid()) {
			NetEaseApi api = NetEaseApi.getInstance(this);
			api.setClientId(consumerKey);
			api.setRedirectUri(redirectUri);
			api.setAccessToken(db.getToken());
			return true;
		} else {
			innerAuthorize(action, extra);
			return false;
		}
	}
	
	@Override
	protected void doShare(Platform.ShareParams params) {
		NetEaseApi api = NetEaseApi.getInstance(this);
		HashMap<String, Object> res = null;
		String text = params.getText();
		String imagePath = params.getImagePath();
		// The text after getShortLintk is what gets posted, both with and without an image.
		String linkUrl = getShortLintk(text, false);
		// No image posts the status alone; with an image, uploadImage uploads the image first and
		// then posts the status with its URL in front.
		if (imagePath == null) {
			res = api.updateStatus(linkUrl);
		} else {
			res = api.uploadImage(linkUrl, imagePath);
		}
		
		if (res != null && res.size() > 0) {
			if (res.containsKey("error_code") || res.containsKey("error")) {
				if (listener != null) {
					String errorJson = new JsonMapper().toJson(res);
					listener.onError(this, ACTION_SHARE, new Throwable(errorJson));
				}
			} else {
				// A successful reply also carries the params under "ShareParams" before it reaches
				// the listener.
				res.put("ShareParams", params);
				if (listener != null) {
					listener.onComplete(this, ACTION_SHARE, res);
				}
			}
		} else if (listener != null) {
			listener.onError(this, ACTION_SHARE, new Throwable("response is null"));
		}
	}

	@Override
	protected void follow(String account) {
		if(listener !=null)
			listener.onCancel(this,ACTION_FOLLOWING_USER);
	}

	@Override
	protected void timeline(int count, int pageSize, String account) {
		if(listener !=null)
			listener.onCancel(this,ACTION_TIMELINE);
	}
	
	
	@Override
	protected void userInfor(String userId) {
		NetEaseApi api = NetEaseApi.getInstance(this);
		HashMap<String, Object> res = null;
		// A null userId asks for the token owner's own profile, and only that case is cached in db
		// below.
		if (userId == null) {
			res = api.verifyCredentials();
		}else{
			res = api.showUser(userId);
		}
		if (res != null && res.size() > 0) {
			if (res.containsKey("error_code") || res.containsKey("error")) {
				if (listener != null) {
					String errorJson = new JsonMapper().toJson(res);
					listener.onError(this, ACTION_USER_INFOR, new Throwable(errorJson));
				}
			} else {
				SdkLog.info("%s get user infor response %s", NAME, res);
				if (userId==null){
					// Every field is stored as text through String.valueOf, so a missing key is
					// stored as "null".
					db.putUserId(String.valueOf(res.get("id")));
					db.put("nickname", String.valueOf(res.get("name")));
					db.put("icon", String.valueOf(res.get("profile_image_url")));
					
					String verify = String.valueOf(res.get("verified"));
					// A verified value of "true" stores "1"; anything else, missing included,
					// stores "0".
					db.put("secretType", ("true".equals(verify)) ? "1" : "0");
					// A gender of "1" is stored as "0"; any other value, missing included, is
					// stored as "1".
					if (String.valueOf(res.get("gender")).equals("1")) {
						db.put("gender", "0");
					} else {
						db.put("gender", "1");
					}
					String weibo = "http://t.163.com/" + String.valueOf(res.get("name"));
					db.put("snsUserUrl", weibo);
					db.put("resume", String.valueOf(res.get("description")));
					db.put("followerCount", String.valueOf(res.get("followers_count")));
					db.put("favouriteCount", String.valueOf(res.get("friends_count")));
					db.put("shareCount", String.valueOf(res.get("statuses_count")));
					
					// The number returned for created_at is stored as text under snsregat.
					long reg = R.parseTwitterDate(String.valueOf(res.get("created_at")));
					db.put("snsregat", String.valueOf(reg));
				}
				if (listener != null) {
					listener.onComplete(this, ACTION_USER_INFOR, res);
				}
			}
		} else if (listener != null) {
			listener.onError(this, ACTION_USER_INFOR, new Throwable("response is null"));
		}
	}

	@Override
	protected void getFriendList(int count, int pageSize, String account){
		if(listener !=null)
			listener.onCancel(this,ACTION_GETTING_FRIEND_LIST);
	}

	@Override
	protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams params, HashMap<String, Object> res) {
		ShareEvent.ShareContent rs = new ShareEvent.ShareContent();
		rs.text = params.getText();
		if (res != null) {
			rs.id = String.valueOf(res.get("id"));
			
			String text = String.valueOf(res.get("text"));
			if (text != null && text.indexOf("126.fm") != -1) {
				// Matches 4 to 10 letters or digits after the prefix. Only the first match is
				// added to urls.
				String regex = "http://126.fm/[0-9a-zA-Z]{4,10}";
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(text);
				boolean result = m.find();
				if(result){
					rs.urls.add(m.group(0));
				}
			}
			rs.response = res;
		}
		return rs;
	}

	@Override
	protected void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> entity) {
		NetEaseApi api = NetEaseApi.getInstance(this);
		// Forwards the caller's url, method, params and entity map to requestApi; the entity map
		// supplies the file part for POST.
		HashMap<String, Object> res = api.requestApi(url, method, params, entity);
		if (res != null && res.size() > 0) {
			if (res.containsKey("error_code") || res.containsKey("error")) {
				if (listener != null) {
					String errorJson = new JsonMapper().toJson(res);
					listener.onError(this, action, new Throwable(errorJson));
				}
			} else {
				if (listener != null) {
					listener.onComplete(this, action, res);
				}
			}
		} else if (listener != null) {
			listener.onError(this, action, new Throwable("response is null"));
		}
	}
}
