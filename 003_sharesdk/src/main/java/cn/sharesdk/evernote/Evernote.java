/*
 * Adapts Evernote to the share framework's Platform contract: developer keys and a host type come
 * from local dev info or from network dev info. Before authorizing, checking or fetching a user,
 * the shared EvernoteClient instance is set up with the saved note-store URL, the host URLs and
 * the keys. Authorization results are written into db, so later checks can pass without
 * authorizing again. Sharing gathers text, an image file and extra resources into one list, then
 * creates a note either through the installed Evernote app's dialog or directly through the
 * client. Results are reported to listener when one is set.
 */
package cn.sharesdk.evernote;

import android.content.Context;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent.ShareContent;
import cn.sharesdk.framework.utils.SdkLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Evernote平台实现类。
 * <ul>
 * <li>网址：http://evernote.com/</li>
 * </ul>
 * <p>
 * 支持字段如下：
 * <ul>
 * <li><a href="Platform.ShareParams.html#setText-java.lang.String">settext</a></li>
 * <li><a href="Platform.ShareParams.html#setImagePath-java.lang.String">imagepath</a></li>
 * <li><a href="Platform.ShareParams.html#setTitle-java.lang.String">title</a></li>
 * <li><a href="Evernote.ShareParams.html#setStack-java.lang.String">stack</a></li>
 * <li><a href="Evernote.ShareParams.html#resource">resource</a></li>
 * <li><a href="Evernote.ShareParams.html#setNotebook-java.lang.String">notebook</a></li>
 * <li><a href="Evernote.ShareParams.html#setTags-java.lang.String[]">tags</a></li>
 * <li><a href="Evernote.ShareParams.html#isPublic--">ispublic</a></li>
 * </ul>
 **/
public class Evernote extends Platform {

	/** 平台自定义的网络分享参数类 */
	public static class ShareParams extends Platform.ShareParams{
		/** 栈名称 */
		public String stack;
		/** 资源文件对象 */
		EvernoteResource<?>[] resource;
		/** 笔记本名 */
		public String notebook;
		/** 标题 */
		public String title;
		/** 标签数组 */
		public String[] tags;
		/** 是否公开笔记 */
		public boolean isPublic = true;
	}
	
	/** 平台名称描述 */
	public static final String NAME = Evernote.class.getSimpleName();

	/**
	 * Filled by initDevInfo or setNetworkDevinfo, then handed to the client each time
	 * authorization is started or checked.
	 */
	private String consumerKey;
	private String consumerSecret;
	private String hostType;
	/** 是否优先使用evernote客户端分享 */
	private boolean shareByAppClient;

	/** 构造用来处理印象笔记业务请求 */
	public Evernote(Context context) {
		super(context);
	}

	/**
	 * shareByAppClient is true only for the exact string "true", so any other value or a missing
	 * setting leaves sharing on the direct client path.
	 */
	protected void initDevInfo(String platformName) {
		consumerKey = getDevinfo("ConsumerKey");
		consumerSecret = getDevinfo("ConsumerSecret");
		hostType = getDevinfo("HostType");
		shareByAppClient = "true".equals(getDevinfo("ShareByAppClient"));
	}

	public int getPlatformId() {
		return 12;
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}

	protected void setNetworkDevinfo() {
		// Maps the network host setting after trimming: "1" gives china, "2" or " 2 " gives
		// product, and anything else, such as "0", falls back to sandbox.
		String host = getNetworkDevinfo("host_type", "HostType");
		if ("1".equals(host.trim())) {
			hostType = "china";
		} else if ("2".equals(host.trim())) {
			hostType = "product";
		} else {
			hostType = "sandbox";
		}
		consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
		consumerSecret = getNetworkDevinfo("consumer_secret", "ConsumerSecret");
	}

	protected void doAuthorize(String[] permissions) {
		// The client is a shared instance, so it is loaded with the saved note-store URL, the host
		// URLs and the keys before authorize uses it.
		EvernoteClient client = EvernoteClient.getInstance(this);
		client.loadNoteStoreUrl(db);
		client.initUrls(hostType);
		client.saveToken(consumerKey, consumerSecret);

		client.authorize(new AuthorizeListener() {
			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(Evernote.this, Platform.ACTION_AUTHORIZING, t);
				}
			}

			public void onComplete(Bundle values) {
				db.putToken(values.getString("token"));
				db.putTokenSecret(values.getString("secret"));
				// expires is treated as an absolute time in milliseconds and stored as the time
				// left: an expiry 3,600,000 ms after now stores 3600000, while zero or a negative
				// value leaves the stored expiry unchanged.
				long expiresIn = values.getLong("expires");
				if (expiresIn > 0) {
					db.putExpiresIn(expiresIn - System.currentTimeMillis());
				}
				db.putUserId(String.valueOf(values.getInt("userId")));
				// The note-store URL and web API prefix are saved alongside the token before
				// afterRegister finishes the authorizing action.
				db.put("notestoreUrl", values.getString("noteStoreUrl"));
				db.put("webApiUrlPrefix", values.getString("webApiUrlPrefix"));
				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Evernote.this, Platform.ACTION_AUTHORIZING);
				}
			}
		});
	}
	
	protected boolean checkAuthorize(int action, Object customObj) {
		EvernoteClient client = EvernoteClient.getInstance(this);
		client.loadNoteStoreUrl(db);
		client.initUrls(hostType);
		client.saveToken(consumerKey, consumerSecret);
		// When app sharing is enabled and Evernote is installed, a share goes ahead without a
		// token. Otherwise a valid token is needed, and an invalid one starts authorization and
		// returns false, so the action does not run now.
		if (action == Platform.ACTION_SHARE && shareByAppClient 
				&& client.isEvernoteInstalled()) {
			return true;
		}
		if (isValid()) {
			return true;
		} else {
			innerAuthorize(action, customObj);
			return false;
		}
	}

	protected void userInfor(String userId) {
		EvernoteClient client = EvernoteClient.getInstance(this);
		try {
			// A null result is reported as an error carrying an empty Throwable; when userId is
			// null, the fetched username is also saved as the nickname in db.
			HashMap<String, Object> res = client.fetchUser(getContext(), userId);
			if (res == null) {
				if (listener != null) {
					listener.onError(this, Platform.ACTION_USER_INFOR, new Throwable());
				}
			} else {
				if (userId == null) {
					db.put("nickname", String.valueOf(res.get("username")));
				}
				if (listener != null) {
					listener.onComplete(this, Platform.ACTION_USER_INFOR, res);
				}
			}
		} catch(Throwable e) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_USER_INFOR, e);
			}
		}
	}

	protected void timeline(int count, int page, String userId) {
		// Timeline, friend list, following and custom protocol requests do nothing except report a
		// cancel for their action.
		if (listener != null) {
			listener.onCancel(this, Platform.ACTION_TIMELINE);
		}
	}

	protected void getFriendList(int cursor, int size, String order) {
		if (listener != null) {
			listener.onCancel(this, Platform.ACTION_GETTING_FRIEND_LIST);
		}
	}

	protected void follow(String account) {
		if (listener != null) {
			listener.onCancel(this, Platform.ACTION_FOLLOWING_USER);
		}
	}

	protected void doShare(Platform.ShareParams params) {
		final EvernoteClient client = cn.sharesdk.evernote.EvernoteClient.getInstance(this);
		try {
			// Resources are collected in order: the text, then the image file, then any extra
			// resources from the params; the note is created from this list.
			final ArrayList<EvernoteResource<?>> resources= new ArrayList<EvernoteResource<?>>();
			String text = params.getText();
			if(text != null){
				EvernoteResource evernoteRes = new EvernoteResource();
				//判断当文本中存在有效链接时,将链接缩短；对原始文本不做操作
				evernoteRes.content = getShortLintk(text, true);
				resources.add(evernoteRes);
			}
			String imgPath = params.getImagePath();
			// An image path that points to a missing file is skipped, and the share goes on
			// without it.
			if (imgPath != null) {
				File file = new File(imgPath);
				if (file != null && file.exists()) {
					EvernoteResource imageRes = new EvernoteResource();
					imageRes.content = file;
					resources.add(imageRes);
				}
			}

			EvernoteResource[] r = params.get("resource", EvernoteResource[].class);
			if (r != null && r.length > 0) {
				for (EvernoteResource res : r) {
					// Extra string resources get the same link shortening as the main text and are
					// wrapped in a new EvernoteResource, so the caller's object is left unchanged;
					// other contents are added as given.
					if(res.content instanceof String){
						EvernoteResource evernoteRes = new EvernoteResource();
						evernoteRes.content = getShortLintk(String.valueOf(res.content), true);
						resources.add(evernoteRes);
					}else {
						resources.add(res);
					}
				}
			}
			final String stack = params.getStack();
			final String notebook = params.getNotebook();
			final String title = params.getTitle();
			final String[] tags = params.getTags();
			final boolean isPublic = params.isPublic();
			final Platform.ShareParams shareParams = params;
			// With app sharing enabled and the app installed, the note is offered through the
			// client's dialog; the listener below forwards its results after attaching the
			// original params under ShareParams.
			if (shareByAppClient && client.isEvernoteInstalled()) {
				PlatformActionListener l = new PlatformActionListener() {
					// A dialog error is logged, then the note is created directly through the
					// client, so a failed app share can still complete; that result is reported as
					// ACTION_SHARE.
					public void onError(Platform platform, int action, Throwable t) {
						SdkLog.error(t);
						try {
							HashMap<String, Object> res = client.createNote(getContext(), stack, notebook,
									title, resources, tags, isPublic);
							res.put("ShareParams", shareParams);
							if (listener != null) {
								listener.onComplete(platform, Platform.ACTION_SHARE, res);
							}
						} catch (Throwable e) {
							if (listener != null) {
								listener.onError(platform, Platform.ACTION_SHARE, e);
							}
						}
					}
					public void onComplete(Platform platform, int action,
							HashMap<String, Object> res) {
						res.put("ShareParams", shareParams);
						if (listener != null) {
							listener.onComplete(platform, action, res);
						}

					}
					public void onCancel(Platform platform, int action) {
						if (listener != null) {
							listener.onCancel(platform, action);
						}
					}
				};
				client.showNoteDialog(getContext(), l, stack, notebook, title, resources, tags, isPublic);
			} else {
				// An exception from this call, or from building the resources above, ends in the
				// outer catch and is reported as a share error.
				HashMap<String, Object> res = client.createNote(getContext(), stack, notebook, title, resources, tags, isPublic);
				res.put("ShareParams", shareParams);
				if (listener != null) {
					listener.onComplete(this, Platform.ACTION_SHARE, res);
				}
			}
		} catch (Throwable e) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, e);
			}
		}
	}

	protected void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> headers) {
		if (listener != null) {
			listener.onCancel(this, action);
		}
	}

	protected ShareContent filterShareContent(Platform.ShareParams params, HashMap<String, Object> res) {
		ShareContent content = new ShareContent();
		String text = params.getText();
		content.text = text;
		if(res != null){
			// id comes from the result's guid; when res is null, id is left unset, and a missing
			// guid becomes the string "null".
			content.id = String.valueOf(res.get("guid"));
		}
		content.imagePaths.add(params.getImagePath());
		HashMap<String, Object> extraMap = new HashMap<String, Object>();
		extraMap.put("notebook", params.getNotebook());
		extraMap.put("title", params.getTitle());
		extraMap.put("text", text);
		// images is taken from content itself, so the response map holds the same list object that
		// content has.
		extraMap.put("images", content.images);
		content.response = extraMap;
		return content;
	}

}
