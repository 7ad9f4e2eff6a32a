/*
 * Connects the Sohu bookmarking service to the platform framework through the shared SohuApi.
 * doAuthorize passes the app credentials to the api and, on success, stores the token, expiry and
 * open id in db. checkAuthorize either reloads a valid stored token into the api or starts
 * authorization. Sharing adds a bookmark, and user info fetches the profile. Both read the integer
 * "status" from the reply map and treat any other value as an error, sent to the listener as the
 * map's JSON. Social actions it does not support report cancel or return null.
 */
package cn.sharesdk.sohu.suishenkan;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;

/**
 * 搜狐随身看平台接口的实现类，实现了搜狐随身看平台的授权、添加书签分享以及用户资料获取等。<br>
 * <b>与搜狐随身看接口的交互，可参考{@link SohuApi}。</b>
 * <p>
 * 在进行分享操作时，如果分享参数检测不通过，将会回调错误，操作码为：9。
 * </p>
 */
public class SohuSuishenkan extends Platform {
	/** 静态常量：标示平台的名字 */
	public static final String NAME = SohuSuishenkan.class.getSimpleName();

	/**
	 * The api is a process-wide singleton, so every instance of this class shares its credentials
	 * and token.
	 */
	private SohuApi api;
	private String appKey;
	private String appSecret;
	private String redirectUri;

	/** 创建一个SohuSuishenkan实例 **/
	public SohuSuishenkan(Context context) {
		super(context);
		api = SohuApi.getInstance(this);
	}

	/**
	 * The name argument is not used; all three values are read by fixed keys.
	 */
	protected void initDevInfo(String name) {
		appKey = getDevinfo("AppKey");
		appSecret = getDevinfo("AppSecret");
		redirectUri = getDevinfo("RedirectUri");
	}

	/** 获取平台的名字 */
	public String getName() {
		return NAME;
	}
	
	/** 获取平台的版本 **/
	public int getVersion() {
	    return 1;
	}

	/** 获取平台ID */
	public int getPlatformId() {
		return 28;
	}

	protected void setNetworkDevinfo() {
		// Fills the same three fields as initDevInfo from the network dev-info keys.
		appKey = getNetworkDevinfo("consumer_key", "AppKey");
		appSecret = getNetworkDevinfo("consumer_secret", "AppSecret");
		redirectUri = getNetworkDevinfo("callback_uri", "RedirectUri");
	}

	/**
	 * 
	 *  授权
	 */
	protected void doAuthorize(String[] permissions) {
		// Set before authorize because getAuthorizeUrl reads these values to build the page URL.
		api.setAppKeyAndSecret(this.appKey, this.appSecret);
		api.setRedirectUri(redirectUri);
		api.authorize(new AuthorizeListener() {

			public void onError(Throwable e) {
				if (listener != null) {
					listener.onError(SohuSuishenkan.this, ACTION_AUTHORIZING, e);
				}
			}

			// Receives the Bundle built by SohuAuthorizeClient.handleRedirect, whose keys are the
			// fragment's parameter names.
			public void onComplete(Bundle values) {
				String token = values.getString("access_token");
				db.putToken(token);
				// If expires_in is absent or parsing throws, 0 is stored.
				long expiresIn = 0;
				try {
					String temp = values.getString("expires_in");
					expiresIn = R.parseLong(temp);
				} catch (Throwable t) {}
				db.putExpiresIn(expiresIn);
				String openId = values.getString("open_id");
				db.putUserId(openId);
				// Also set on the api so calls made next use the token without reading db.
				api.setAccessToken(token);
				afterRegister(ACTION_AUTHORIZING, null);
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(SohuSuishenkan.this, ACTION_AUTHORIZING);
				}
			}
		});
	}

	/**
	 * 通过请求API完成相应的操作<br>
	 * <p>
	 * {@link ShareParams#setUrl(String)}<br>
     * {@link ShareParams#setText(String)}
	 */
	protected void doShare(Platform.ShareParams sp) {
		String url = sp.getUrl();
        // An empty url is rejected before any request; the listener gets an error.
        if(android.text.TextUtils.isEmpty(url)) {
            if(listener != null) {
	            Throwable t = new Throwable("add bookmark url should not be empty or null!");
	            listener.onError(SohuSuishenkan.this, ACTION_SHARE, t);
	        }
            return;
        }

		String content = sp.getText();
		
		HashMap<String,Object> result = api.addBookmark(url, content);
		if(result!=null&&result.size()>0){
			// Stays 0 if "status" is missing or cannot be parsed (the error is logged), and 0 is
			// reported as an error. For example, {"status":60000,...} counts as success.
			int status=0;
			try {
				status = R.parseInt(result.get("status").toString());
			} catch(Throwable t) {
			    SdkLog.error(t);
			}
			if(status!=60000){
				if(listener!=null){
					JsonMapper hashon=new JsonMapper();
					String errorMsg=hashon.toJson(result);
					listener.onError(SohuSuishenkan.this, ACTION_SHARE, new Throwable(errorMsg));
				}
			}else{
				// Puts the share params into the result so the listener receives them with the
				// response.
				result.put("ShareParams", sp);
				if(listener!=null){
					listener.onComplete(SohuSuishenkan.this, ACTION_SHARE, result);
				}
			}
		}else{
			if(listener!=null){
				listener.onError(SohuSuishenkan.this, ACTION_SHARE, new Throwable("response is null"));
			}
		}

	}

	/**
	 * 检测授权信息，如果授权有效，将授权信息设置到接口对象中；否则进行授权
	 * @param action    要执行的操作
	 * @param extras    附加参数 
	 * @return 如果授权有效，则返回true<br>
	 *         否则发起授权并返回false<br>
	 */
	protected boolean checkAuthorize(int action, Object extras) {
		// The api gets a token only here or after doAuthorize, so a valid stored token must be
		// copied in before any call.
		if (isValid()) {
			api.setAppKeyAndSecret(this.appKey, this.appSecret);
			api.setRedirectUri(redirectUri);
			String token = db.getToken();
			api.setAccessToken(token);
			return true;
		} else {
			// Returning false tells the caller not to go on; authorization has been started
			// instead.
			innerAuthorize(action, extras);
			return false;
		}
	}

	/**
	 * 获取用户资料<br>
	 * 如果userId为null，则获取当前授权用户的资料并保存到数据库
	 * @param userId 用户标识
	 */
	protected void userInfor(String userId) {
		HashMap<String,Object> result = null;
		// Only a null userId sends a request; any other value leaves result null and ends in the
		// "response is null" error.
		if(userId==null){
			result = api.getUserInfo();
		}
		if(result!=null&&result.size()>0){
			int status=0;
			try {
				status = R.parseInt(result.get("status").toString());
			} catch(Throwable t) {
			    SdkLog.error(t);
			}
			if(status!=30000){
				if(listener!=null){
					JsonMapper hashon=new JsonMapper();
					String errorMsg=hashon.toJson(result);
					listener.onError(SohuSuishenkan.this, ACTION_USER_INFOR, new Throwable(errorMsg));
				}
			}else{
			    SdkLog.info("%s get user infor response %s", NAME, result);
				if(userId==null){
					// On success the "data" sub-map replaces result, so the listener gets the
					// profile fields rather than the outer reply.
					HashMap<String,Object> data=(HashMap<String, Object>) result.get("data");
					result = data;
					SdkLog.info("home_url", String.valueOf(data.get("home_url").toString()));
					SdkLog.info("icon", String.valueOf(data.get("icon").toString()));
					SdkLog.info("nick", String.valueOf(data.get("nick").toString()));
					
					// Saves open_id, home_url, icon and nick from the profile into db.
					db.putUserId(data.get("open_id").toString());
					db.put("snsUserUrl",data.get("home_url").toString());
					db.put("icon", data.get("icon").toString());
					db.put("nickname", data.get("nick").toString());
				}
				if(listener!=null){
					listener.onComplete(SohuSuishenkan.this, ACTION_USER_INFOR, result);
				}
				
			}
		}else{
			if(listener!=null){
				listener.onError(SohuSuishenkan.this, ACTION_USER_INFOR, new Throwable("response is null"));
			}
		}
		
	}

	/**
	 * 添加收藏。
	 * @param sp 分享参数
	 * @param data 分享接口返回的数据
	 * @return 用于统计的分享内容
	 */
	protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams sp,
			HashMap<String, Object> data) {
		ShareEvent.ShareContent content = new ShareEvent.ShareContent();
		// The url is always added, even when it is null.
		content.urls.add(sp.getUrl());
		if (!TextUtils.isEmpty(sp.getText())) {
			content.text = sp.getText();
		}
		if (data != null) {
			// String.valueOf gives the text "null" when the reply has no id.
			content.id = String.valueOf(data.get("id"));
			content.response = data;
		}
		return content;
	}
	
	/** 不支持，直接回调取消。 */
	protected void follow(String account) {
		// These unsupported actions report cancel rather than an error.
		if (listener != null) {
			listener.onCancel(SohuSuishenkan.this, ACTION_FOLLOWING_USER);
		}
	}
	/** 不支持，直接回调取消。 */
	protected void timeline(int count, int page, String account) {
		if (listener != null) {
			listener.onCancel(SohuSuishenkan.this, ACTION_TIMELINE);
		}
	}
	/** 不支持，直接回调取消。 */
	protected void getFriendList(int count, int page, String account) {
		if (listener != null) {
			listener.onCancel(SohuSuishenkan.this, ACTION_GETTING_FRIEND_LIST);
		}
	}
	/** 不支持，返回null。 */
	protected HashMap<String, Object> getFollowings(int count, int page,
			String userId) {
		return null;
	}
	/** 不支持，返回null。 */
	protected HashMap<String, Object> getFollowers(int count, int cursor,
			String userId) {
		return null;
	}
	/** 不支持，返回null。 */
	protected HashMap<String, Object> getBilaterals(int count, int cursor,
			String userId) {
		return null;
	}
	/** 不支持，返回null。 */
	protected HashMap<String, Object> filterFriendshipInfo(int flag,
			HashMap<String, Object> result) {
		return null;
	}

	/** 执行自定义的API请求 */
	protected void doCustomerProtocol(String url, String method, int actionType,
			HashMap<String, Object> params,
			HashMap<String, String> filePathes) {
		HashMap<String,Object> result = null;
		try{
			// Errors that customRequest lets through are reported with the caller's action type.
			result=api.customRequest(url,method,params,filePathes);
		} catch(Throwable t) {
			if(listener!=null){
				listener.onError(SohuSuishenkan.this, actionType, t);
			}
			return;
		}
		if(result!=null&&result.size()>0){
			int status=0;
			try {
				status = R.parseInt(result.get("status").toString());
			} catch(Throwable t) {
			    SdkLog.error(t);
			}
			// Any of 30000, 40000 or 60000 counts as success, since the URL can name any endpoint.
			if(status!=30000&&status!=40000&&status!=60000){
				if(listener!=null){
					JsonMapper hashon=new JsonMapper();
					String errorMsg=hashon.toJson(result);
					listener.onError(SohuSuishenkan.this, actionType, new Throwable(errorMsg));
				}
			}else{
				if(listener!=null){
					listener.onComplete(SohuSuishenkan.this, actionType, result);
				}
			}
		}else{
			if(listener!=null){
				listener.onError(SohuSuishenkan.this, actionType, new Throwable("response is null"));
			}
		}
	}

	/** 分享操作有回调 */
	public boolean hasShareCallback() {
		return true;
	}
	
	/**
	 * Adds a deprecated public url field; doShare reads sp.getUrl() instead.
	 */
	public static class ShareParams extends Platform.ShareParams {
        /** 分享的链接参数 **/
        @Deprecated
        public String url;
    }

}
