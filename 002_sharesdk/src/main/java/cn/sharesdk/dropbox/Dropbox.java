/*
 * Integrates Dropbox as a share platform: it loads app credentials, runs authorization through the
 * shared DropboxClient, stores the returned token in the platform database, and reports each
 * action's result to the listener. Authorization and every API call go through
 * DropboxClient.getInstance, which holds the keys and access token between calls. checkAuthorize
 * gates actions on a stored token and otherwise starts authorization. Sharing uploads one local
 * file, preferring an image over a document, and the upload result becomes the share callback
 * data.
 */
package cn.sharesdk.dropbox;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.network.HttpRequester;

import java.io.File;
import java.util.HashMap;

public class Dropbox extends Platform {
	/**
	 * Credentials loaded by initDevInfo or setNetworkDevinfo. They are copied into the shared
	 * DropboxClient before each authorization and before each stored-token check.
	 */
	private String appKey;
	private String appSecret;
	private String redirectUri;

	public Dropbox(Context context) {
		super(context);
	}

	@Override
	protected void initDevInfo(String platformName) {
		appKey = getDevinfo("AppKey");
		appSecret = getDevinfo("AppSecret");
		redirectUri = getDevinfo("RedirectUri");
	}

	public static final String NAME = Dropbox.class.getSimpleName();
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected int getPlatformId() {
		return 35;
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	protected void setNetworkDevinfo() {
		appKey = getNetworkDevinfo("app_key", "AppKey");
		appSecret = getNetworkDevinfo("app_secret", "AppSecret");
		redirectUri = getNetworkDevinfo("redirectUrl", "RedirectUri");
	}

	@Override
	protected void doAuthorize(String[] permissions) {
		// The client is a single shared instance. It is refreshed with this platform's current
		// keys on every authorization so that values from an earlier setup are not reused.
		final DropboxClient client = DropboxClient.getInstance(this);
		client.setOAuthKeys(appKey, appSecret, redirectUri);
		client.setClientId(appKey);
		client.setRedirectUri(redirectUri);
		client.setClientSecret(appSecret);
		// Passing true makes DropboxClient.authorize use the web flow directly, so the SSO path is
		// never taken from here.
		client.authorize(new AuthorizeListener() {
			@Override
			public void onError(Throwable e) {
				if (listener != null) {
					listener.onError(Dropbox.this, Platform.ACTION_AUTHORIZING, e);
				}
			}

			@Override
			public void onComplete(Bundle values) {
				SdkLog.info("doAuthorize success");
				// 保存access token信息
				String token = values.getString("access_token");
				// The token type goes into the token-secret slot. checkAuthorize treats the
				// session as present only when both this value and the token are non-null.
				String tokenSecret = values.getString("token_type");
				String uid = values.getString("uid");

				db.putToken(token);
				db.putTokenSecret(tokenSecret);
				db.putUserId(uid);

				// The token is also set on the client, because getUserInfo and the uploads read it
				// from there rather than from db.
				client.setAccessToken(token);

				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}

			@Override
			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Dropbox.this, Platform.ACTION_AUTHORIZING);
				}
			}
		}, true);
	}

	@Override
	protected boolean checkAuthorize(int action, Object extra) {
		if (isValid()) {
			//检查是否失效
			DropboxClient client = DropboxClient.getInstance(this);
			client.setOAuthKeys(appKey, appSecret, redirectUri);

			String token = db.getToken();
			String tokenSecret = db.getTokenSecret();

			// A stored token restores the client's access token without a network check, and the
			// pending action runs immediately.
			if (token != null && tokenSecret != null) {
				client.setAccessToken(token);
				return true;
			}
		}

		// In every other case, authorization is started for the pending action, and false tells
		// the caller not to run the action now.
		innerAuthorize(action, extra);
		return false;
	}

	@Override
	protected void follow(String account) {
		// Following, friend lists and timelines send no request. Each of them only reports a
		// cancel for its own action.
		if (listener != null) {
			this.listener.onCancel(this, Platform.ACTION_FOLLOWING_USER);
		}
	}

	@Override
	protected void getFriendList(int count, int page, String cursor) {
		if (listener != null) {
			this.listener.onCancel(this, Platform.ACTION_GETTING_FRIEND_LIST);
		}
	}

	@Override
	protected void timeline(int count, int page, String account) {
		if (listener != null) {
			this.listener.onCancel(this, Platform.ACTION_TIMELINE);
		}
	}

	@Override
	protected void userInfor(String account) {
		DropboxClient client = DropboxClient.getInstance(this);

		try {
			HashMap<String,Object> map = client.getUserInfo();

			if ((map != null) && (map.size() > 0)) {
				// String.valueOf turns a missing display_name into the text "null", which is
				// stored as the nickname.
				db.put("nickname", String.valueOf(map.get("display_name")));
				if (listener != null) {
					listener.onComplete(this, Platform.ACTION_USER_INFOR, map);
				}
			} else {
				if (listener != null) {
					this.listener.onError(this, Platform.ACTION_USER_INFOR, new Throwable("response is empty"));
				}
			}
		} catch (Throwable e) {
			if (listener != null) {
				this.listener.onError(this, Platform.ACTION_USER_INFOR, e);
			}
		}
	}

	@Override
	protected void doShare(Platform.ShareParams paramsToShare) {
		//基础分享
		try {
			DropboxClient client = DropboxClient.getInstance(this);
			String doc = paramsToShare.getFilePath();
			String imagePath = paramsToShare.getImagePath();
			String imageUrl = paramsToShare.getImageUrl();
			HashMap<String,Object> resultMap;

			// An explicit image path wins over an image URL. The URL is downloaded only when no
			// path is given, and a failed download leaves imagePath empty.
			if ( TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(imageUrl)) {
				String p = HttpRequester.getInstance().downloadFile(getContext(), imageUrl);
				File newfile = new File(p);

				if (newfile.exists()) {
					imagePath = newfile.getAbsolutePath();
				}
			}

			// uploadShareFile checks for the image first. If both paths point to existing files,
			// only the image is uploaded; if neither does, it throws and the catch below reports
			// the error.
			resultMap = client.uploadShareFile(doc, imagePath);

			if (resultMap != null && resultMap.size() > 0) {
				// The original params are added to the response so the share callback can see what
				// was sent.
				resultMap.put("ShareParams", paramsToShare);

				if (listener != null) {
					listener.onComplete(this, Platform.ACTION_SHARE, resultMap);
				}
			} else {
				if (listener != null) {
					listener.onError(this, Platform.ACTION_SHARE, new Throwable("response is empty"));
				}
			}
		} catch (Throwable e) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, e);
			}
		}
	}


	@Override
	protected HashMap<String, Object> getBilaterals(int count, int page,
													String account) {
		// The relation queries return no data, and filterFriendshipInfo does the same.
		return null;
	}

	@Override
	protected HashMap<String, Object> getFollowers(int count, int page,
												   String account) {
		return null;
	}

	@Override
	protected HashMap<String, Object> getFollowings(int count, int page,
													String account) {
		return null;
	}

	@Override
	public boolean hasShareCallback() {
		return true;
	}


	@Override
	protected HashMap<String, Object> filterFriendshipInfo(int action,
														   HashMap<String, Object> relationList) {
		return null;
	}

	@Override
	protected void doCustomerProtocol(String url, String method, int action,
									  HashMap<String, Object> params, HashMap<String, String> fileParams) {
		// Custom protocol calls are not executed and only report a cancel for the given action.
		if (this.listener != null) {
			this.listener.onCancel(this, action);
		}
	}

	@Override
	protected cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent filterShareContent(
			Platform.ShareParams sp, HashMap<String, Object> res) {
		cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent data = new cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent();

		String imagePath = sp.getImagePath();

		if (imagePath != null) {
			data.imagePaths.add(imagePath);
		}

		if (res != null) {
			// The upload response's rev becomes the share id. If the key is absent, the id is the
			// text "null".
			data.id = String.valueOf(res.get("rev"));
		}

		data.response = res;
		return data;
	}

	public static class ShareParams extends Platform.ShareParams {
		@Deprecated
		public String filePath;
	}
}
