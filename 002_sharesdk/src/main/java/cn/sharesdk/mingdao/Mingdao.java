/*
 * Connects the Mingdao platform to the share framework and hands network and dialog work to the
 * MingdaoPlatform instance obtained for this platform. A successful authorization stores the
 * token, refresh token and expiry in db and gives the token to that instance. Before later
 * actions, checkAuthorize restores the same state from db, or starts authorization when db holds
 * no valid token. Sharing goes through a web share dialog that needs both a text and a URL. User
 * info is written into db only for the user's own profile, and friend lists, timelines, follow and
 * custom requests are reported as cancelled.
 */
package cn.sharesdk.mingdao;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.utils.R;

import java.io.File;
import java.util.HashMap;

/** 明道 */
public class Mingdao extends Platform {
	public static final String NAME = Mingdao.class.getSimpleName();

	/**
	 * Developer settings filled by initDevInfo or setNetworkDevinfo. They are pushed into
	 * MingdaoPlatform on each authorization and on each checkAuthorize that finds a valid token.
	 */
	private String appKey;
	private String appSecret;
	private String redirectUri;

	public Mingdao(Context context) {
		super(context);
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
	protected int getPlatformId() {
		return 41;
	}

	@Override
	public boolean isClientValid() {
		return MingdaoPlatform.getInstance(this).isMingdaoAppSupported();
	}

	@Override
	protected void doAuthorize(String[] permissions) {
		// The authorizer gets the current key, secret and redirect URI before authorize is called,
		// and the callback below reuses this reference to receive the token.
		final MingdaoPlatform authorizer = MingdaoPlatform.getInstance(this);
		authorizer.setAppKeyAndSecret(appKey, appSecret);
		authorizer.setRedirectUri(redirectUri);
		authorizer.authorize(new AuthorizeListener() {
			@Override
			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(Mingdao.this, Platform.ACTION_AUTHORIZING, t);
				}
			}

			@Override
			public void onComplete(Bundle values) {
				String accessToken = values.getString("access_token");
				String expiresIn = values.getString("expires_in");
				String refreshToken = values.getString("refresh_token");
				db.putToken(accessToken);
				// An empty token secret is stored, and the refresh token is kept in db under its
				// own key.
				db.putTokenSecret("");
				db.put("refresh_token", refreshToken);
				// If expires_in is missing or not a number and parsing throws, the stored expiry
				// stays 0.
				long expires = 0L;
				try {
					expires = R.parseLong(expiresIn);
				} catch (Throwable t) {
					SdkLog.error(t);
				}
				db.putExpiresIn(expires);

				// The raw expires_in string goes to the authorizer, the same string form that
				// checkAuthorize later builds from db.
				authorizer.setAccessToken(accessToken, expiresIn);
				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}

			@Override
			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Mingdao.this, Platform.ACTION_AUTHORIZING);
				}
			}
		}, isSSODisable());

	}

	@Override
	protected boolean checkAuthorize(int action, Object extra) {
		// With a valid stored token, the authorizer is primed from db and true is returned.
		// Otherwise innerAuthorize is called with the pending action and extra, and false is
		// returned.
		if (isValid()) {
			MingdaoPlatform authorizer = MingdaoPlatform.getInstance(this);
			authorizer.setAccessToken(db.getToken(), String.valueOf(db.getExpiresIn()));
			authorizer.setAppKeyAndSecret(appKey, appSecret);
			return true;
		}

		innerAuthorize(action, extra);
		return false;
	}

	@Override
	protected void doShare(final ShareParams shareParams) {
		// Every share from this platform is flagged as a web share. An empty text falls back to
		// the mingdao_share_content string resource when the app defines it. A missing URL fails
		// the share before any dialog is shown.
		shareParams.set("webShare", true);
		if (TextUtils.isEmpty(shareParams.getText())) {
			int rid_content = R.getStringRes(getContext(), "mingdao_share_content");
			if (rid_content > 0) {
				shareParams.setText(getContext().getString(rid_content));
			}
		}

		if (TextUtils.isEmpty(shareParams.getUrl())) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, new Throwable("url is needed"));
			}
		} else {
			shareWebContent(shareParams);
		}
	}

	private void shareWebContent(final ShareParams shareParams) {
		MingdaoPlatform authorizer = MingdaoPlatform.getInstance(this);
		String imgUrl = shareParams.getImageUrl();
		String imgPath = shareParams.getImagePath();
		// A local image is uploaded only when no image URL is given and the file exists. The
		// returned URL is written back into shareParams, so filterShareContent later reports it.
		if (TextUtils.isEmpty(imgUrl) && !TextUtils.isEmpty(imgPath)
				&& new File(imgPath).exists()) {
			imgUrl = uploadImageToFileServer(imgPath);
			shareParams.setImageUrl(imgUrl);
		}

		String url = shareParams.getUrl();
		String text = shareParams.getText();
		try {
			
			// A blank or whitespace-only text or URL is thrown as a Throwable and reported by the
			// catch below as a share error.
			if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
				throw new Throwable("text is needed");
			} else if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
				throw new Throwable("url is needed");
			}
			authorizer.showShareDialog(url, getShortLintk(text, false), imgUrl, new PlatformActionListener() {
				
				@Override
				public void onError(Platform platform, int action, Throwable t) {
					if (listener != null) {
						listener.onError(Mingdao.this, Platform.ACTION_SHARE, t);
					}
				}
				
				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
					// The dialog's result may be null, so an empty map is created to carry the
					// ShareParams to the listener.
					if (res == null) {
						res = new HashMap<String, Object>();
					}
					res.put("ShareParams", shareParams);
					if (listener != null) {
						listener.onComplete(Mingdao.this, Platform.ACTION_SHARE, res);
					}
				}
				
				@Override
				public void onCancel(Platform platform, int action) {
					if (listener != null) {
						listener.onCancel(Mingdao.this, Platform.ACTION_SHARE);
					}
				}
			});
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, t);
			}
		}
	}

	@Override
	protected void userInfor(String userId) {
		// A null userId means the signed-in user's own profile, and only then is the "user" entry
		// copied into db. A null or empty result is reported as an error.
		boolean ownProfile = userId == null;
		try {
			HashMap<String, Object> res = MingdaoPlatform.getInstance(this)
					.getUserDetail(userId);
			if (res == null || res.size() <= 0) {
				if (listener != null) {
					listener.onError(this, Platform.ACTION_USER_INFOR, new Throwable());
				}
				return;
			}

			if (ownProfile) {
				Object object = res.get("user");
				MingdaoPlatform.getInstance(this).fillUserInfo(object, db);
			}
			if (listener != null) {
				listener.onComplete(this, Platform.ACTION_USER_INFOR, res);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_USER_INFOR, t);
			}
		}
	}

	@Override
	protected void getFriendList(int count, int page, String cursor) {
		// Not supported on this platform, so it is reported as cancelled at once.
		if (listener != null) {
			listener.onCancel(this, Platform.ACTION_GETTING_FRIEND_LIST);
		}
	}

	@Override
	protected void timeline(int count, int page, String account) {
		if (listener != null) {
			listener.onCancel(this, Platform.ACTION_TIMELINE);
		}
	}

	@Override
	protected void follow(String account) {
		if (listener != null) {
			listener.onCancel(this, Platform.ACTION_FOLLOWING_USER);
		}
	}

	@Override
	protected void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> postParams, HashMap<String, String> fileParams) {
		if (listener != null) {
			listener.onCancel(this, action);
		}
	}

	@Override
	protected ShareEvent.ShareContent filterShareContent(ShareParams shareParams, HashMap<String, Object> result) {
		// The text is always recorded. The result id, image URL and raw response are added only
		// when a result exists.
		ShareEvent.ShareContent share = new ShareEvent.ShareContent();
		share.text = shareParams.getText();
		if (result != null) {
			share.id = result.containsKey("id") ? String.valueOf(result.get("id")) : null;
			String imgUrl = shareParams.getImageUrl();
			if (!TextUtils.isEmpty(imgUrl)) {
				share.imageUrls.add(imgUrl);
			}
			share.response = result;
		}

		return share;
	}

	@Override
	protected HashMap<String, Object> getFollowings(int count, int page, String account) {
		return null;
	}

	@Override
	protected HashMap<String, Object> getFollowers(int count, int page, String account) {
		return null;
	}

	@Override
	protected HashMap<String, Object> getBilaterals(int count, int page, String account) {
		return null;
	}

	@Override
	protected void initDevInfo(String platformName) {
		// Local configuration is read by its keys. setNetworkDevinfo passes each network field
		// name together with the same local key.
		appKey = getDevinfo("AppKey");
		appSecret = getDevinfo("AppSecret");
		redirectUri = getDevinfo("RedirectUri");
	}

	@Override
	protected void setNetworkDevinfo() {
		appKey = getNetworkDevinfo("app_key", "AppKey");
		appSecret = getNetworkDevinfo("app_secret", "AppSecret");
		redirectUri = getNetworkDevinfo("redirect_uri", "RedirectUri");

	}

	@Override
	protected HashMap<String, Object> filterFriendshipInfo(int type, HashMap<String, Object> rawFriend) {
		return null;
	}

	/** 是否可以直接使用分享结果 */
	@Override
	public boolean hasShareCallback() {
		return true;
	}

}
