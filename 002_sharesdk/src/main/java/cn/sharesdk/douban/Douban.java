/*
 * Connects ShareSDK's generic Platform calls to the Douban API: it loads the app key, secret and
 * redirect URI, and forwards authorization, sharing, profile, custom-request and friendship calls
 * to the DoubanClient singleton. The singleton is shared state. doAuthorize or checkAuthorize must
 * load keys and the access token into it before the other methods use it, because those methods
 * fetch the instance without configuring it. Every JSON reply goes through JsonMapper and then one
 * rule: a null map is an error, a map holding a "code" key is an API error, and anything else is a
 * success. Results, errors and cancellations go to the inherited listener only when it is
 * non-null.
 */
package cn.sharesdk.douban;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 豆瓣微博 平台对象。
 */
public class Douban extends Platform {
	/**
	 * getName returns this value, which is the simple class name "Douban".
	 */
	public static final String NAME = Douban.class.getSimpleName();
	
	/**
	 * These three values are filled by initDevInfo or setNetworkDevinfo. They are copied into
	 * DoubanClient on each doAuthorize and on each successful checkAuthorize, where apiKey becomes
	 * the client_id.
	 */
	private String apiKey;
	private String secret;
	private String redirectUri;
	
	public Douban(Context context) {
		super(context);
	}
	
	/** 初始化开发者信息 */
	@Override
	protected void initDevInfo(String platformName) {
		// The local dev-info keys read here are "ApiKey", "Secret" and "RedirectUri", the same
		// names passed as second arguments in setNetworkDevinfo.
		apiKey = getDevinfo("ApiKey");
		secret = getDevinfo("Secret");
		redirectUri = getDevinfo("RedirectUri");
	}
	
	@Override
	public int getPlatformId() {
		return 5;
	}
	
	/** 获取平台名称 */
	@Override
	public String getName() {
		return NAME;
	}
	
	/** 获取版本号 */
	@Override
	public int getVersion() {
		return 1;
	}
	
	@Override
	protected void setNetworkDevinfo() {
		// The network names are snake_case, each paired with the local key that initDevInfo reads.
		apiKey = getNetworkDevinfo("api_key", "ApiKey");
		secret = getNetworkDevinfo("secret", "Secret");
		redirectUri = getNetworkDevinfo("redirect_uri", "RedirectUri");
	}
	
	@Override
	protected void doAuthorize(String scopes[]) {
		// The client is process-wide, so these setters overwrite values left by any earlier call.
		// They must run before authorize, because getAuthorizeUrl and requestAccessToken read
		// them. Passing null scopes makes the client fall back to its default scope list.
		final DoubanClient client = DoubanClient.getInstance(this);
		client.setClientKeys(apiKey, secret);
		client.setRedirectUri(redirectUri);
		client.setScopes(scopes);
		client.authorize(new AuthorizeListener() {
			
			@Override
			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(Douban.this, ACTION_AUTHORIZING, t);
				}
			}

			@Override
			public void onComplete(Bundle values) {
				// The Bundle comes from DoubanWebClient.handleTokenResponse, which turned every
				// JSON value into a String. A key that is absent comes back as null.
				String token = values.getString("access_token");
				int expiresIn = 0;
				// If parsing expires_in throws, the error is only logged and expiresIn stays 0, so
				// authorization still completes.
				try {
					expiresIn = R.parseInt(values.getString("expires_in"));
				} catch(Throwable t) {
					SdkLog.error(t);
				}
				String userId = values.getString("douban_user_id");
				String refreshToken = values.getString("refresh_token");
				
				db.putToken(token);
				db.putExpiresIn(expiresIn);
				db.putUserId(userId);
				db.put("refresh_token", refreshToken); //非属性字段，直接存
				// The token is also pushed into the shared client, so API calls made later in this
				// session send it as the Bearer header.
				client.setAccessToken(token);
				
				// afterRegister runs only on success. Errors and cancellations go straight to the
				// listener with ACTION_AUTHORIZING.
				afterRegister(ACTION_AUTHORIZING, null);
			}

			@Override
			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Douban.this, ACTION_AUTHORIZING);
				}
			}
			
		});
	}
	
	@Override
	protected boolean checkAuthorize(int action, Object extra) {
		// When the saved authorization is valid, the shared client is reconfigured from the stored
		// token, which matters after a restart. The method returns true so the caller proceeds.
		// Otherwise it starts authorization with the pending action and extra and returns false.
		if (isValid()) {
			DoubanClient client = DoubanClient.getInstance(this);
			client.setClientKeys(apiKey, secret);
			client.setRedirectUri(redirectUri);
			client.setAccessToken(db.getToken());
			return true;
		} else {
			innerAuthorize(action, extra);
			return false;
		}
	}
	
	@Override
	protected void doShare(Platform.ShareParams shareParams) {
		DoubanClient client = DoubanClient.getInstance(this);
		try {
			String text = shareParams.getText();
			// The text passes through getShortLintk with false before posting.
			text = getShortLintk(text, false);
			String imageLocalPath = shareParams.getImagePath();
			String imageUrl = shareParams.getImageUrl();
			// A local path takes priority. The image URL is downloaded only when no local path is
			// given. If the downloaded file does not exist, imageLocalPath stays empty and
			// postStatus sends text only.
			if (TextUtils.isEmpty(imageLocalPath) && !TextUtils.isEmpty(imageUrl)) {
				String tmpPath = HttpRequester.getInstance().downloadFile(getContext(), imageUrl);
				File file = new File(tmpPath);
				if (file.exists()) {
					imageLocalPath = file.getAbsolutePath();
				}
			}
			String response = client.postStatus(text, imageLocalPath);
			HashMap<String, Object> result = new JsonMapper().jsonToMap(response);
			// This three-way response check is repeated in userInfor and doCustomerProtocol. On an
			// error the raw response text becomes the Throwable message.
			if (result == null) {
				if (listener != null) {
					listener.onError(this, ACTION_SHARE, new Throwable(" response is null"));
				}
				return;
			} else if (result.containsKey("code")) {
				if (listener != null) {
					listener.onError(this, ACTION_SHARE, new Throwable( response));
				} 
				return;
			}
			// 给回调加上ShareParams参数
			result.put("ShareParams", shareParams);
			if (listener != null) {
				listener.onComplete(this, ACTION_SHARE, result);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, t);
			}
		}
	}
	
	@Override
	protected void follow(String uid) {
		// Following is not supported here, so the call is reported as cancelled. timeline does the
		// same.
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
	protected void userInfor(String uid) {
		try {
			DoubanClient client = DoubanClient.getInstance(this);
			// A null uid asks for the signed-in user's own profile ("~me").
			String response = client.getUserInfo(uid);
			HashMap<String, Object> res = new JsonMapper().jsonToMap(response);
			if (res == null) {
	         if (listener != null) {
	         	listener.onError(this, ACTION_USER_INFOR, new Throwable( " response is null"));
	         }			
	         return;
	      } else if (res.containsKey("code")) {
         	if (listener != null) {
         		listener.onError(this, ACTION_USER_INFOR, new Throwable( response));
         	}
         	return;
			}
			
			// Profile fields are written with db.put only for the own profile, that is, when uid
			// is null. String.valueOf turns a missing name or alt into the text "null". The icon
			// is taken from large_avatar, then avatar, then small_avatar, and is left unset when
			// all three are empty.
			if (uid == null) {
				db.put("nickname", String.valueOf(res.get("name")));
				db.put("snsUserUrl", String.valueOf(res.get("alt")));
				String icon = (String) res.get("large_avatar");
				if (TextUtils.isEmpty(icon)) {
					icon = (String) res.get("avatar");
					if (TextUtils.isEmpty(icon)) {
						icon = (String) res.get("small_avatar");
					}
				}
				if (!TextUtils.isEmpty(icon)) {
					db.put("icon", icon);
				}
				db.put("resume", (String) res.get("desc"));				
				String created = String.valueOf(res.get("created"));
				// The "created" string is converted through R.strToDate and stored as text under
				// "snsregat".
				String stime = String.valueOf(R.strToDate(created));
				db.put("snsregat", stime);
			}
         if (listener != null) {
         	// The listener gets the full parsed map whether or not uid was null.
         	listener.onComplete(this, ACTION_USER_INFOR, res);
         }
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}
	
	/** 执行用户的SNS协议 */
	@Override
	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params, HashMap<String, String> files) {
		try {
			DoubanClient client = DoubanClient.getInstance(this);
			// doRequest returns null when method is null or is neither GET nor POST.
			String response = client.doRequest(url, method, params, files);
			HashMap<String, Object> res = new JsonMapper().jsonToMap(response);
			// Unlike share and userInfor, an empty map is also treated as a null response here.
			if (res == null || res.size() <= 0) {
	         if (listener != null) {
	         	listener.onError(this, action, new Throwable( " response is null"));
	         }			
	         return;
	      } else if (res.containsKey("code")) {
         	if (listener != null) {
         		listener.onError(this, action, new Throwable( response));
         	}
         	return;
			}
         if (listener != null) {
         	listener.onComplete(this, action, res);
         }
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, action, t);
			}
		}
	}
	
	@Override
	protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams shareParams, HashMap<String, Object> res) {
		// Only the text is set when res is null. Otherwise the id comes from res "id", and one
		// image URL comes from attachments[0].media[0].src. For example, attachments
		// [{media:[{src:"u"}]}] adds "u" to imageUrls. Later attachments and media entries are
		// ignored.
		ShareEvent.ShareContent shareInfo = new ShareEvent.ShareContent();
		shareInfo.text = shareParams.getText();
		if (res != null) {
			shareInfo.id = String.valueOf(res.get("id"));
			ArrayList<HashMap<String, Object>> attachments = (ArrayList<HashMap<String, Object>>) res.get("attachments");
			if (attachments != null && attachments.size() > 0) {
				HashMap<String, Object> imageAtt = attachments.get(0);
				if (imageAtt != null) {
					ArrayList<HashMap<String, Object>> medias = (ArrayList<HashMap<String, Object>>) imageAtt.get("media");
			   	if (medias != null && medias.size() > 0) {
			   		HashMap<String, Object> image = medias.get(0);
			   		if (image != null) {
			   			shareInfo.imageUrls.add(String.valueOf(image.get("src")));
			   		}
			   	}
				}
			}
			
			shareInfo.response = res;
		}
		return shareInfo;
	}
	
	/** 获取好友列表 ，未实现*/
	@Override
	protected void getFriendList(int count, int page, String cursor) {
		// 未实现
		if (listener != null) {
			// The friend list is not implemented, so this only reports a cancel.
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}
	
	@Override
	protected HashMap<String, Object> getFollowings(int count, int page, String account) {
		// count and page are ignored. Only the action code picks the endpoint in
		// requestFriendships.
		return requestFriendships(account, ACTION_GETTING_FRIEND_LIST);
	}
	
	@Override
	protected HashMap<String, Object> getFollowers(int count, int page, String account) {
		return requestFriendships(account, ACTION_FOLLOWERS);
	}
	
	@Override
	protected HashMap<String, Object> getBilaterals(int count, int page, String account) {
		return requestFriendships(account, ACTION_BILATERALS);
	}
	
	private HashMap<String, Object> requestFriendships(String account, int action) {
		// An empty account falls back to the stored user id. If that is also empty, null is
		// returned without any request.
		if (TextUtils.isEmpty(account)) {
			account = db.getUserId();
		}
		if (TextUtils.isEmpty(account)) {
			return null;
		}
		
		DoubanClient client = DoubanClient.getInstance(this);
		try {
			HashMap<String, Object> friendships = null;
			// ACTION_GETTING_FRIEND_LIST maps to following, ACTION_FOLLOWERS maps to followers,
			// and any other action maps to follow_in_common.
			if (ACTION_GETTING_FRIEND_LIST == action) {
				friendships = client.getFollowing(account);
			} else if(ACTION_FOLLOWERS == action){
				friendships = client.getFollowers(account);
			}  else {
				friendships = client.getFollowInCommon(account);
			}
			
			if (friendships == null) {
				return null;
			}
			return filterFriendshipInfo(action, friendships);
		} catch(Throwable t) {
			// Failures are logged and give null. The listener is not called.
			SdkLog.error(t);
		}
		return null;
	}
	
	@Override
	protected HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> friendships) {
		HashMap<String, Object> ret = new HashMap<String, Object>();
         
		// The action picks the "type" tag. An action outside these three gives null.
		switch (action) {
		case ACTION_GETTING_FRIEND_LIST:
			ret.put("type", "FOLLOWING");
			break;
		case ACTION_FOLLOWERS:
			ret.put("type", "FOLLOWERS");
			break;
		case ACTION_BILATERALS:
			ret.put("type", "FRIENDS");
			break;
		default:
			return null;
		}
		ret.put("snsplat", getPlatformId());
		ret.put("snsuid", db.getUserId());
		// Users are read from the "fakelist" key. A missing or empty list gives null.
		Object usersList = friendships.get("fakelist");
		if (usersList == null) {
			return null;
		}
		ArrayList<HashMap<String, Object>> list = new  ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> users = (ArrayList<HashMap<String, Object>>) usersList;
		if (users.size() <= 0) {
			return null;
		}
		
		for (HashMap<String, Object> user : users) {
			// Null entries are skipped. If every entry is null, the list stays empty and null is
			// returned below.
			if (user == null) {
				continue;
			}
			HashMap<String, Object> friend = new  HashMap<String, Object>();
			friend.put("snsuid", String.valueOf(user.get("id")));
			friend.put("nickname", String.valueOf(user.get("screen_name")));
			friend.put("snsUserUrl", String.valueOf(user.get("url")));
			// This fallback order is large_avatar, then icon_avatar, then small_avatar, which
			// differs from the avatar key that userInfor reads.
			String icon = (String) user.get("large_avatar");
			if (TextUtils.isEmpty(icon)) {
				icon = (String) user.get("icon_avatar");
				if (TextUtils.isEmpty(icon)) {
					icon = (String) user.get("small_avatar");
				}
			}
			if (!TextUtils.isEmpty(icon)) {
				friend.put("icon", icon);
			}
			friend.put("resume", String.valueOf(user.get("description")));				
			String created = String.valueOf(user.get("created_at"));
			String stime = String.valueOf(R.strToDate(created));
			friend.put("snsregat", stime);
			list.add(friend);
		}
		if (list == null || list.size() <= 0) {
			return null;
		}
		// nextCursor is always the fixed "0_true", because one request returns the whole list and
		// no paging is done.
		ret.put("nextCursor", "0_true");
		ret.put("list", list);
		return ret;
	}
	
	/** 判断当前平台是否有分享功能的回调 */
	@Override
	public boolean hasShareCallback() {
		// Returns true, so a share counts as having a callback.
		return true;
	}
	
	/**
	 * Adds nothing to Platform.ShareParams. It exists so callers can name Douban.ShareParams.
	 */
	public static class ShareParams extends Platform.ShareParams {
		
	}
	
}
