/*
 * Connects Evernote to the sharing framework: it loads the consumer key, secret and host type from
 * local or network developer info, then hands them to the shared EvernoteClient before authorizing
 * or sharing. Authorization stores the returned token, secret, expiry, user id and note store URLs
 * in db. Sharing gathers text, one image and any extra resources into a list and either opens the
 * installed app's note dialog or creates the note over the network, reporting through the platform
 * listener. Friend, follow, timeline and custom-protocol actions are not supported and return null
 * or report a cancel.
 */
package cn.sharesdk.evernote;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeListener;

import cn.sharesdk.framework.network.HttpRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Evernote extends Platform{

	public static final String NAME = Evernote.class.getSimpleName();
	private String consumerKey;
	private String consumerSecret;
	private String hostType;
	private boolean shareByAppClient;

	public Evernote(Context context) {
		super(context);
	}

	@Override
	protected void initDevInfo(String platformName) {
		consumerKey = getDevinfo("ConsumerKey");
		consumerSecret = getDevinfo("ConsumerSecret");
		hostType = getDevinfo("HostType");
		// 是否采用客户端分享的方式，如果true，有客户端时，会采用客户端分享的方式，如果false，就进行网络分享。默认为false
		shareByAppClient = "true".equals(getDevinfo("ShareByAppClient"));
	}

	public int getPlatformId() {
		return 12;
	}

	/** 获取平台名称 */
	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}

	/** 该平台是否有分享结果回调 */
	public boolean hasShareCallback() {
		return true;
	}

	/**
	 * Maps the network host code to a host name: empty or "0" gives "sandbox", "1" gives "china",
	 * "2" gives "product", and any other value is kept as given, so " 1 " is trimmed and becomes
	 * "china". EvernoteUrls recognizes only these three names.
	 */
	protected void setNetworkDevinfo() {
		String tempValue = getNetworkDevinfo("host_type", "HostType");
		if (TextUtils.isEmpty(tempValue) || "0".equals(tempValue.trim())) {
			hostType = "sandbox";
		} else if ("1".equals(tempValue.trim())) {
			hostType = "china";
		} else if ("2".equals(tempValue.trim())) {
			hostType = "product";
		} else {
			hostType = tempValue;
		}

		consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
		consumerSecret = getNetworkDevinfo("consumer_secret", "ConsumerSecret");
	}

	protected void doAuthorize(String[] permissions) {
		// The client must be prepared in this order before authorizing: restore the note store URL
		// from db, build the URLs for the host type, then set the consumer credentials.
		// checkAuthorize repeats the same three steps.
		EvernoteClient client = EvernoteClient.getInstance(this);
		client.loadNoteStoreUrl(db);
		client.initUrls(hostType);
		client.saveToken(consumerKey, consumerSecret);
		client.authorize(new AuthorizeListener() {
			public void onError(Throwable error) {
				if (listener != null) {
					listener.onError(Evernote.this, ACTION_AUTHORIZING, error);
				}
			}

			public void onComplete(Bundle value) {
				db.putToken(value.getString("token"));
				db.putTokenSecret(value.getString("secret"));
				// The callback gives an absolute time in milliseconds, which is stored as the time
				// left; for example now + 3600000 stores 3600000. A value of zero or less stores
				// no expiry.
				long expiresIn = value.getLong("expires");
				if (expiresIn > 0) {
					db.putExpiresIn(expiresIn - System.currentTimeMillis());
				}
				// The user id arrives as an int and is stored as its decimal string.
				db.putUserId(String.valueOf(value.getInt("userId")));
				db.put("notestoreUrl", value.getString("noteStoreUrl"));
				db.put("webApiUrlPrefix", value.getString("webApiUrlPrefix"));
				// Called only after every token field is in db.
				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Evernote.this, ACTION_AUTHORIZING);
				}
			}
		});
	}

	protected boolean checkAuthorize(int action, Object customInterface) {
		EvernoteClient client = EvernoteClient.getInstance(this);
		client.loadNoteStoreUrl(db);
		client.initUrls(hostType);
		client.saveToken(consumerKey, consumerSecret);
		if (action == ACTION_SHARE && shareByAppClient && client.isEvernoteInstalled()) {
			// 如果已经安装客户端，那么是否已经授权不需要判断
			return true;
		}

		// A valid stored token allows the action to go ahead at once.
		if (isValid()) {
			return true;
		}
		// Otherwise authorization starts and false tells the caller not to run the action now.
		innerAuthorize(action, customInterface);
		return false;
	}

	protected void userInfor(String account) {
		EvernoteClient client = EvernoteClient.getInstance(this);
		try {
			HashMap<String, Object> res = client.fetchUser(getContext(), account);
			// A null result is reported as an error carrying an empty Throwable, so the listener
			// still gets a callback.
			if (res == null) {
				if (listener != null) {
					listener.onError(this, ACTION_USER_INFOR, new Throwable());
				}
			} else {
				// 保存用户信息
				if (account == null) {
					db.put("nickname", String.valueOf(res.get("username")));
				}

				if (listener != null) {
					listener.onComplete(this, ACTION_USER_INFOR, res);
				}
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}

	public static class ShareParams extends Platform.ShareParams {

		@Deprecated
		public String notebook;

		@Deprecated
		public String stack;

		@Deprecated
		public String title;

		@Deprecated
		public boolean isPublic = true;

		@Deprecated
		EvernoteResource<?>[] resource;

		@Deprecated
		public String[] tags;

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void doShare(Platform.ShareParams params) {
		final EvernoteClient client = cn.sharesdk.evernote.EvernoteClient.getInstance(this);
		try {
			// Resources keep this order: the text first, then the image, then any extra resources
			// from the params.
			ArrayList<EvernoteResource<?>> resources = new ArrayList<EvernoteResource<?>>();

			String content = params.getText();
			if (content != null) {
				// The note text is replaced by the result of getShortLintk before it is added.
				String shortLintk = getShortLintk(content, true);
				EvernoteResource<String> textResource = new EvernoteResource<String>();
				textResource.content = shortLintk;
				resources.add(textResource);
			}

			String imagePath = params.getImagePath();
			String imgUrl = params.getImageUrl();
			String imgPath = null;
			// A local image path takes priority; the image URL is downloaded only when no path is
			// given, and its file is used only if it exists.
			if (!TextUtils.isEmpty(imagePath)) {
				imgPath = imagePath;
			} else if (!TextUtils.isEmpty(imgUrl)) {
				String path = HttpRequester.getInstance().downloadFile(getContext(), imgUrl);
				File file = new File(path);
				if (file.exists()) {
					imgPath = file.getAbsolutePath();
				}
			}

			// A local path is checked too, so a path to a missing file adds no image.
			if (!TextUtils.isEmpty(imgPath) && new File(imgPath).exists()) {
				EvernoteResource<File> imageResource = new EvernoteResource<File>();
				imageResource.content = new File(imgPath);
				resources.add(imageResource);
			}

			// Extra resources come from the params under "resource"; String contents are passed
			// through getShortLintk and rewrapped, and any other content is added unchanged.
			EvernoteResource<Object>[] sdkres = params.get("resource", EvernoteResource[].class);
			if (sdkres != null && sdkres.length > 0) {
				for (EvernoteResource<Object> res : sdkres) {
					if (res.content instanceof String) {
						EvernoteResource<String> linkResource = new EvernoteResource<String>();
						linkResource.content = getShortLintk(String.valueOf(res.content), true);
						resources.add(linkResource);
					} else {
						resources.add(res);
					}
				}
			}

			// Copied into final locals so the anonymous listener below can reuse them for its
			// fallback.
			final String stack = params.getStack();
			final String notebook = params.getNotebook();
			final String title = params.getTitle();
			final String[] tags = params.getTags();
			final boolean isPublic = params.isPublic();
			if (shareByAppClient && client.isEvernoteInstalled()) {
				PlatformActionListener clientListener = new PlatformActionListener() {
					// If the app dialog fails, the error is logged and the same note is created
					// over the network instead, then reported as a share result or share error.
					public void onError(Platform platform, int action, Throwable t) {
						cn.sharesdk.framework.utils.SdkLog.error(t);

						try {
							HashMap<String, Object> data = client.createNote(getContext(), stack, notebook, title, resources, tags, isPublic);
							data.put("ShareParams", params);
							if (Evernote.this.listener != null) {
								Evernote.this.listener.onComplete(platform, ACTION_SHARE, data);
							}
						} catch (Throwable t1) {
							if (Evernote.this.listener != null) {
								Evernote.this.listener.onError(platform, ACTION_SHARE, t1);
							}
						}

					}

					public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
						// The original ShareParams are attached to every share result, here and in
						// both network paths.
						res.put("ShareParams", params);
						if (Evernote.this.listener != null) {
							Evernote.this.listener.onComplete(platform, action, res);
						}
					}

					public void onCancel(Platform platform, int action) {
						if (Evernote.this.listener != null) {
							Evernote.this.listener.onCancel(platform, action);
						}
					}

				};
				client.showNoteDialog(getContext(), clientListener, stack, notebook, title, resources, tags, isPublic);
			} else {
				HashMap<String, Object> data = client.createNote(getContext(), stack, notebook, title, resources, tags, isPublic);
				data.put("ShareParams", params);
				if (listener != null) {
					listener.onComplete(this, ACTION_SHARE, data);
				}
			}

		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, t);
			}
		}
	}

	protected HashMap<String, Object> getFollowers(int count, int page, String cursor) {
		return null;
	}

	protected HashMap<String, Object> getFollowings(int count, int page, String cursor) {
		return null;
	}

	protected HashMap<String, Object> getBilaterals(int count, int page, String cursor) {
		return null;
	}

	protected void follow(String account) {
		if (listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}

	protected HashMap<String, Object> filterFriendshipInfo(int friendshipAction, HashMap<String, Object> r) {
		return null;
	}

	@SuppressWarnings("unchecked")
	protected cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent filterShareContent(Platform.ShareParams params, HashMap<String, Object> res) {
		cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent content = new cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent();
		String text = params.getText();
		content.text = text;
		// res may be null; in that case id stays unset.
		if (res != null) {
			content.id = String.valueOf(res.get("guid"));
		}
		content.imagePaths.add(params.getImagePath());
		HashMap<String, Object> callbackData = new HashMap<String, Object>();
		callbackData.put("notebook", params.getNotebook());
		callbackData.put("title", params.getTitle());
		callbackData.put("text", text);
		callbackData.put("images", content.images);
		content.extraData = callbackData;
		return content;
	}

	protected void timeline(int count, int page, String cursor) {
		if (listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	protected void getFriendList(int count, int page, String cursor) {
		if (listener != null) {
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}

	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params,
			HashMap<String, String> headers) {
		if (listener != null) {
			listener.onCancel(this, action);
		}
	}

}
