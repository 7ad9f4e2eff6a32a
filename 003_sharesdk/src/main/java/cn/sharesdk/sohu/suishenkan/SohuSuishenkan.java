/*
 * Connects the Sohu Suishenkan bookmark service to the framework's Platform flow. It reads app
 * credentials from local or network dev info, authorizes through SohuApiClient, and turns API
 * replies into listener callbacks. Authorization stores the token, expiry and open_id in db and
 * primes the shared client. checkAuthorize re-primes the client from db when the stored session is
 * valid, or starts authorization otherwise. Sharing adds the given URL as a bookmark, and follow,
 * timeline and friend list are answered with onCancel. Each reply is judged by its numeric status
 * field, and a failing reply goes to onError as JSON text.
 */
package cn.sharesdk.sohu.suishenkan;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.SdkLog;

import java.util.HashMap;

public class SohuSuishenkan extends Platform{
    /**
     * Simple class name, used as the platform name and in log lines.
     */
    public static final String NAME = SohuSuishenkan.class.getSimpleName();

	/**
	 * The shared client from SohuApiClient.getInstance; this class pushes its credentials and
	 * token into it.
	 */
	private SohuApiClient apiClient;
	private String appKey;
	private String appSecret;
	private String redirectUri;

	public SohuSuishenkan(Context context) {
		super(context);
		apiClient = SohuApiClient.getInstance(this);
	}

	protected void initDevInfo(String platformName) {
		appKey = getDevinfo("AppKey");
		appSecret = getDevinfo("AppSecret");
		redirectUri = getDevinfo("RedirectUri");
	}
	

	public String getName() {
		return NAME;
	}

	
	public int getVersion() {
		return 1;
	}
	
	
	public int getPlatformId() {
		return 28;

	}
	
	protected void setNetworkDevinfo() {
		// Each network key is paired with the matching local key name: consumer_key with AppKey,
		// consumer_secret with AppSecret, callback_uri with RedirectUri.
		appKey     = getNetworkDevinfo("consumer_key", "AppKey");
		appSecret  = getNetworkDevinfo("consumer_secret", "AppSecret");
		redirectUri = getNetworkDevinfo("callback_uri", "RedirectUri");
	}	

	protected void doAuthorize(String[] permissions) {
		
		// Credentials and redirect must be on the client before authorize runs, since
		// getAuthorizeUrl reads them.
		apiClient.setAppCredentials(appKey, appSecret);
		apiClient.setRedirectUri(redirectUri);

		apiClient.authorize(new AuthorizeListener(){

			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(SohuSuishenkan.this, ACTION_AUTHORIZING, t);
				}
			}

			public void onComplete(Bundle values) {
				String token = values.getString("access_token");
				db.putToken(token);
				// Expiry falls back to 0 when expires_in is missing or not a number, so "abc"
				// stores 0; the parse error is swallowed.
				long expiout = 0l;
				try {
					expiout = Long.parseLong(values.getString("expires_in"));
				} catch (Throwable ignore) {}
				db.putExpiresIn(expiout);
				db.putUserId(values.getString("open_id"));

				// The token goes to the client as well as to db, so calls made right after
				// authorization carry it.
				apiClient.setAccessToken(token);

				afterRegister(ACTION_AUTHORIZING, null);
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(SohuSuishenkan.this, ACTION_AUTHORIZING);
				}
			}

		});
	}
	
	protected void doShare(Platform.ShareParams params) {
		String url  = params.getUrl();
		// A bookmark needs a URL; an empty or null URL is reported as a share error and no request
		// is sent.
		if(TextUtils.isEmpty(url)){
			if (listener != null){
				listener.onError(this, ACTION_SHARE,new Throwable("add bookmark url should not be empty or null!"));
			}
			return ;
		}
		
		// The share text becomes the bookmark title.
		String title = params.getText();
		HashMap<String, Object> result = apiClient.addBookmark(url,title);
		if (result != null && result.size() > 0) {

			// The reply must carry a status field; 60000 is the only value treated as success
			// here.
			int status = Integer.parseInt(result.get("status").toString());
			
			if(status != 60000){
				if (listener != null){
					String errStr = new JsonMapper().toJson(result);
					listener.onError(this, ACTION_SHARE,new Throwable(errStr));
				}
				return;
			}
			// The original params are added to the result so the listener gets them back.
			result.put("ShareParams", params);
			if (listener != null){
				listener.onComplete(this, ACTION_SHARE, result);
			}
			return;
			
		}else{
			if (listener != null){
				listener.onError(this, ACTION_SHARE,new Throwable("response is null"));
			}
			return ;
		}
		
	}
	
	protected boolean checkAuthorize(int action, Object extra) {

		// With a valid stored session the client is re-primed from db and true is returned;
		// otherwise authorization starts and false is returned.
		if (isValid()) {
			apiClient.setAppCredentials(appKey, appSecret);
			apiClient.setRedirectUri(redirectUri);
			String token = db.getToken();
			apiClient.setAccessToken(token);
			return true;
		}
		innerAuthorize(action, extra);
		return false;
	}
	
	protected void userInfor(String uid) {
		//the api does not take a uid, it is kept for further use
		HashMap<String, Object> result = null;
		// Only a null uid triggers a fetch; any non-null uid leaves result null and ends in the
		// "response is null" error.
		if (uid == null) {
			result = apiClient.fetchUserInfo();
		}

		if (result != null && result.size() > 0) {

			int status = Integer.parseInt(result.get("status").toString());

			// 30000 is the only status accepted as success for user info.
			if (status != 30000) {
				if (listener != null) {
					String errStr = new JsonMapper().toJson(result);
					listener.onError(this, ACTION_USER_INFOR, new Throwable(errStr));
				}
				return;
			}

			SdkLog.info("%s get user infor response %s", NAME, result);
			// user id is send when no uid is given
			if (uid == null) {
				// From here result is the inner data map, so the listener receives data rather
				// than the whole reply; data must hold home_url, icon, nick and open_id, or
				// toString throws.
				result =(HashMap<String, Object>)result.get("data");
				SdkLog.info("home_url", String.valueOf(result.get("home_url").toString()));
				SdkLog.info("icon", String.valueOf(result.get("icon").toString()));
				SdkLog.error("nick", String.valueOf(result.get("nick").toString()));
				db.putUserId(result.get("open_id").toString());
				db.put("snsUserUrl", result.get("home_url").toString());
				db.put("icon", result.get("icon").toString());
				db.put("nickname", result.get("nick").toString());
			}

			if (listener != null) {
				listener.onComplete(this, ACTION_USER_INFOR, result);
			}
		} else {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, new Throwable("response is null"));
			}

		}

	}
	
	protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams params, HashMap<String, Object> data) {
		ShareEvent.ShareContent content = new ShareEvent.ShareContent();
		
		content.text =params.getText();
		if (data != null) {
			// String.valueOf turns a missing id into the text "null".
			content.id = String.valueOf(data.get("id"));
			// An original_pic entry, when present and non-empty, becomes the single image URL.
			String url = (String) data.get("original_pic");
			
			if(url != null && url.length() > 0){
				content.imageUrls.add(url);
			}
			
			content.response = data;
		}
		
		return content;
	}
	
	protected void follow(String uid) {
		//can't support follow
		if(listener != null){
			// Not offered by this platform, so the listener gets onCancel rather than an error.
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}
	
	protected void timeline(int pageSize, int page, String account) {
		
		//can't support timeline
		if(listener != null){
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	
	protected void getFriendList(int cursor, int size, String cursorStr) {
		
		
		if(listener != null){
			// Friend lists are not offered either, so this also ends in onCancel.
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
		
	}

	
	protected void doCustomerProtocol(String url,String method, int action, HashMap<String, Object> params,HashMap<String, String> files) {
		
		HashMap<String, Object> result = null;
		
		try {
			
			// Failures thrown by request go to onError with the caller's action code.
			result = apiClient.request(url,method,params,files);
			
		} catch (Throwable t) {
			
			if (listener != null) {
				listener.onError(this, action, t);
			}
			
			return;
			
		}
		
		if (result != null && result.size() > 0) {
			
			int status = Integer.parseInt(result.get("status").toString());
			
			// Any of 40000, 60000 or 30000 counts as success, which covers the statuses that
			// sharing and user info accept; a reply with status 10000, for example, goes to
			// onError.
			if (status != 40000 && status != 60000 && status!=30000) {
				
				if (listener != null) {
					String errStr = new JsonMapper().toJson(result);
					listener.onError(this, action, new Throwable(errStr));
				}

				return;
				
			}
                                       
			
			if (listener != null) {
				listener.onComplete(this, action, result);
			}
			
			return;

		} else {
			if (listener != null) {
				
				listener.onError(this, action, new Throwable("response is null"));
				
			}
			
			return;
			
		}
		
	}
	
	/**
	 * Share params type for this platform, with an extra public url field.
	 */
	public static class ShareParams extends Platform.ShareParams {
		public String url;
	}
	
}
