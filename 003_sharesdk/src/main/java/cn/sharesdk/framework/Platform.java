package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.SdkLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * One sharing platform. The public methods run an action on a thread of its own; when no session
 * is valid, checkAuthorize starts the sign-in through innerAuthorize and the action waits until
 * the platform calls afterRegister. Every result reaches the listener with its action code.
 */
public abstract class Platform {
	/**
	 * Codes that tell the listener which action a result belongs to; customerProtocol may pass any
	 * other code.
	 */
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	public static final int ACTION_FOLLOWING_USER = 6;
	public static final int ACTION_TIMELINE = 7;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;
	public static final int ACTION_BILATERALS = 10;
	public static final int ACTION_FOLLOWERS = 11;
	/** What a share of a platform that takes one kind of content at a time sends: ShareParams' "shareType". */
	public static final int SHARE_TEXT = 1;
	public static final int SHARE_IMAGE = 2;
	public static final int SHARE_WEBPAGE = 4;

	protected final Context context;
	protected final PlatformDb db;
	/**
	 * May be null; results are then dropped.
	 */
	private PlatformActionListener appListener;
	/** Hands every result to the app's listener; a share's result is first made into its record. */
	protected final PlatformActionListener listener = new PlatformActionListener() {
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			// Only a share result whose map carries its ShareParams is logged; the map reaches the
			// app unchanged.
			if (action == ACTION_SHARE && res != null && res.get("ShareParams") instanceof ShareParams) {
				ShareEvent.ShareContent content = filterShareContent((ShareParams) res.get("ShareParams"), res);
				SdkLog.info("%s shared: %s", getName(), content);
			}
			if (appListener != null) {
				appListener.onComplete(platform, action, res);
			}
		}

		public void onError(Platform platform, int action, Throwable t) {
			if (appListener != null) {
				appListener.onError(platform, action, t);
			}
		}

		public void onCancel(Platform platform, int action) {
			if (appListener != null) {
				appListener.onCancel(platform, action);
			}
		}
	};
	/**
	 * 0 means no action waits for a sign-in.
	 */
	private int waitingAction;
	private Object waitingExtra;

	public Platform(Context context) {
		// The application context is kept, so the platform holds no Activity.
		this.context = context.getApplicationContext();
		// getName and getVersion are called from this constructor, before a subclass's own fields
		// are set, so they must not rely on those fields.
		db = new PlatformDb(this.context, getName(), getVersion());
		initDevInfo(getName());
		setNetworkDevinfo();
	}

	public Context getContext() {
		return context;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		appListener = listener;
	}

	public boolean isValid() {
		return db.isValid();
	}

	/** Signs the user in, asking for these permissions (null for the platform's defaults). */
	public void authorize(final String[] permissions) {
		// The sign-in itself is the waiting action, so afterRegister ends it with an
		// ACTION_AUTHORIZING completion that has a null map.
		waitingAction = ACTION_AUTHORIZING;
		waitingExtra = null;
		new Thread() {
			public void run() {
				doAuthorize(permissions);
			}
		}.start();
	}

	public void share(ShareParams params) {
		start(ACTION_SHARE, params);
	}

	/** Reads the profile of the user with this id or name, or of the signed-in user for null. */
	public void showUser(String account) {
		start(ACTION_USER_INFOR, account);
	}

	public void followFriend(String account) {
		start(ACTION_FOLLOWING_USER, account);
	}

	public void getTimeLine(String account, int count, int page) {
		// Packed as count, page, account; runAction unpacks them in that order.
		start(ACTION_TIMELINE, new Object[] {count, page, account});
	}

	public void listFriend(int count, int page, String cursor) {
		start(ACTION_GETTING_FRIEND_LIST, new Object[] {count, page, cursor});
	}

	/** Lists the followings of this account (null: the signed-in user's), as action 2. */
	public void listFollowings(int count, int page, String account) {
		// Wrapped in Friendships so runAction tells this apart from listFriend, which uses the
		// same action code 2.
		start(ACTION_GETTING_FRIEND_LIST, new Friendships(count, page, account));
	}

	/** Lists the bilateral friends of this account (null: the signed-in user's), as action 10. */
	public void listBilaterals(int count, int page, String account) {
		start(ACTION_BILATERALS, new Friendships(count, page, account));
	}

	/** Lists the followers of this account (null: the signed-in user's), as action 11. */
	public void listFollowers(int count, int page, String account) {
		start(ACTION_FOLLOWERS, new Friendships(count, page, account));
	}

	/** Calls the platform's API at this URL; the result reaches the listener with the given action. */
	public void customerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> assists) {
		// Four elements: runAction takes any 4-element array as a custom request, whatever the
		// action code.
		start(action, new Object[] {url, method, params, assists});
	}

	private void start(final int action, final Object extra) {
		new Thread() {
			public void run() {
				// When checkAuthorize returns false, nothing more runs on this thread.
				if (checkAuthorize(action, extra)) {
					try {
						runAction(action, extra);
					} catch (Throwable t) {
						// Any failure of the action reaches the listener under the same action
						// code.
						listener.onError(Platform.this, action, t);
					}
				}
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	private void runAction(int action, Object extra) {
		Object[] args = extra instanceof Object[] ? (Object[]) extra : null;
		if (extra instanceof Friendships) {
			Friendships f = (Friendships) extra;
			// Every action other than 11 and 10 reads followings, which is how listFollowings'
			// code 2 lands here.
			HashMap<String, Object> res = action == ACTION_FOLLOWERS ? getFollowers(f.count, f.page, f.account)
					: action == ACTION_BILATERALS ? getBilaterals(f.count, f.page, f.account)
					: getFollowings(f.count, f.page, f.account);
			if (res != null) {
				listener.onComplete(this, action, res);
			} else {
				// The default friendship methods return null, so a platform without them reports
				// an error.
				listener.onError(this, action, new Throwable("no friendships"));
			}
		} else if (args != null && args.length == 4) {
			doCustomerProtocol((String) args[0], (String) args[1], action,
					(HashMap<String, Object>) args[2], (HashMap<String, String>) args[3]);
		} else if (action == ACTION_AUTHORIZING) {
			listener.onComplete(this, ACTION_AUTHORIZING, null);
		} else if (action == ACTION_SHARE) {
			doShare((ShareParams) extra);
		} else if (action == ACTION_USER_INFOR) {
			userInfor((String) extra);
		} else if (action == ACTION_FOLLOWING_USER) {
			follow((String) extra);
		} else if (action == ACTION_TIMELINE) {
			// args is set here because timeline always packs a 3-element array.
			timeline((Integer) args[0], (Integer) args[1], (String) args[2]);
		} else if (action == ACTION_GETTING_FRIEND_LIST) {
			getFriendList((Integer) args[0], (Integer) args[1], (String) args[2]);
		}
	}

	/** Starts the sign-in; the action waits until afterRegister. */
	protected void innerAuthorize(int action, Object extra) {
		// Kept so afterRegister can run this action once the sign-in succeeds.
		waitingAction = action;
		waitingExtra = extra;
		doAuthorize(null);
	}

	/**
	 * Called by the platform after a good sign-in: runs the action that waited for it, after the
	 * platform has readied its API client for the new session in checkAuthorize.
	 */
	protected void afterRegister(int action, Object extra) {
		// A waiting action takes precedence over the arguments given here; when none waits, the
		// given action runs.
		final int waiting = waitingAction == 0 ? action : waitingAction;
		final Object waitingArgs = waitingAction == 0 ? extra : waitingExtra;
		// Cleared before starting, so a second afterRegister does not run the same action again.
		waitingAction = 0;
		waitingExtra = null;
		// Runs on a new thread and passes through checkAuthorize again.
		start(waiting, waitingArgs);
	}

	/** Whether sign-in skips the platform's app; the framework always tries the app first. */
	protected boolean isSSODisable() {
		return false;
	}

	protected String getDevinfo(String key) {
		return ShareSDK.getDevinfo(context, getName(), key);
	}

	/** The key of another platform, by its name, from the app's settings file. */
	protected String getDevinfo(String platformName, String key) {
		return ShareSDK.getDevinfo(context, platformName, key);
	}

	/** Gives the platform named "to" the keys of the one named "from". */
	protected void copyDevinfo(String from, String to) {
		ShareSDK.copyDevinfo(context, from, to);
	}

	/** No settings server can be had, so the keys come from the app's settings file. */
	protected String getNetworkDevinfo(String networkKey, String key) {
		// networkKey is not used; only the app's settings file is read.
		return getDevinfo(key);
	}

	/** Another platform's server settings, by its id: no settings server can be had, so there are none. */
	protected String getNetworkDevinfo(int platformId, String networkKey, String key) {
		return null;
	}

	/** Copies one platform's server settings to another's: there are none to copy, as above. */
	protected void copyNetworkDevinfo(int fromPlatformId, int toPlatformId) {
	}

	/** No short-link service can be had, so the text is sent as it is. */
	public String getShortLintk(String text, boolean force) {
		// force has no effect.
		return text;
	}

	/** Whether the platform's app, which some platforms share or sign in through, is installed. */
	public boolean isClientValid() {
		return false;
	}

	/**
	 * The URL of this local image for a share that takes only URLs: no file server of the framework
	 * can be had, so the image is handed on as its file URL.
	 */
	protected String uploadImageToFileServer(String imagePath) {
		return Uri.fromFile(new File(imagePath)).toString();
	}

	public abstract String getName();

	public abstract int getVersion();

	protected abstract int getPlatformId();

	protected abstract void initDevInfo(String platformName);

	protected abstract void setNetworkDevinfo();

	protected abstract boolean checkAuthorize(int action, Object extra);

	protected abstract void doAuthorize(String[] permissions);

	protected abstract void doShare(ShareParams params);

	protected abstract void userInfor(String account);

	protected abstract void follow(String account);

	protected abstract void timeline(int count, int page, String account);

	protected abstract void getFriendList(int count, int page, String cursor);

	protected abstract void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> assists);

	protected abstract ShareEvent.ShareContent filterShareContent(ShareParams params, HashMap<String, Object> res);

	/** The followings of an account as a friendship list, or null where the platform has none. */
	protected HashMap<String, Object> getFollowings(int count, int page, String account) {
		return null;
	}

	protected HashMap<String, Object> getFollowers(int count, int page, String account) {
		return null;
	}

	protected HashMap<String, Object> getBilaterals(int count, int page, String account) {
		return null;
	}

	/** The platform's friendship reply of this action made into the framework's list, or null. */
	protected HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> res) {
		return null;
	}

	/** Whether a share reports its result to the listener. */
	public boolean hasShareCallback() {
		return false;
	}

	/** The arguments of a friendship list. */
	private static class Friendships {
		final int count;
		final int page;
		final String account;

		Friendships(int count, int page, String account) {
			this.count = count;
			this.page = page;
			this.account = account;
		}
	}

	/**
	 * What to share. A value comes from its setter or, when none was set, from the field of that
	 * name in the platform's own ShareParams subclass.
	 */
	public static class ShareParams {
		/**
		 * Values set here take precedence over the fields of a subclass.
		 */
		private final HashMap<String, Object> values = new HashMap<String, Object>();

		@SuppressWarnings("unchecked")
		private <T> T value(String name, T empty) {
			Object value = values.get(name);
			// Searches from the runtime class up to ShareParams, not including it. A null field
			// counts as unset, so the search goes on to the superclass.
			for (Class<?> type = getClass(); value == null && type != ShareParams.class; type = type.getSuperclass()) {
				try {
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					// setAccessible lets private fields of the subclass be read.
					value = field.get(this);
				} catch (Throwable t) {
					// no such field in this class of parameters
				}
			}
			// The cast is unchecked: a value of another type fails with ClassCastException where
			// the caller uses it, for example a String under "isPublic".
			return value == null ? empty : (T) value;
		}

		/** Sets the value of this name, for a platform that reads it by name. */
		public void set(String name, Object value) {
			values.put(name, value);
		}

		/** The value of this name, of this type. */
		public <T> T get(String name, Class<T> type) {
			// A value of another type throws ClassCastException here; null passes.
			return type.cast(value(name, null));
		}

		public String getText() {
			return value("text", null);
		}

		public void setText(String text) {
			values.put("text", text);
		}

		/** The local path of the image to share. */
		public String getImagePath() {
			return value("imagePath", null);
		}

		public void setImagePath(String imagePath) {
			values.put("imagePath", imagePath);
		}

		public void setImageUrl(String imageUrl) {
			values.put("imageUrl", imageUrl);
		}

		/** The local path of the file to share. */
		public String getFilePath() {
			return value("filePath", null);
		}

		/** The image to share as a bitmap. */
		public Bitmap getImageData() {
			return value("imageData", null);
		}

		public String getImageUrl() {
			return value("imageUrl", null);
		}

		public String getTitle() {
			return value("title", null);
		}

		public String getTitleUrl() {
			return value("titleUrl", null);
		}

		public String getComment() {
			return value("comment", null);
		}

		public String getStack() {
			return value("stack", null);
		}

		public String getNotebook() {
			return value("notebook", null);
		}

		public String[] getTags() {
			return value("tags", null);
		}

		public boolean isPublic() {
			return value("isPublic", false);
		}

		/** SHARE_TEXT, SHARE_IMAGE or SHARE_WEBPAGE; 0 where none was set. */
		public int getShareType() {
			return value("shareType", 0);
		}

		/** The chat address a message is sent to. */
		public String getAddress() {
			return value("address", null);
		}

		public String getUrl() {
			return value("url", null);
		}

		public String getVenueName() {
			return value("venueName", null);
		}

		public String getVenueDescription() {
			return value("venueDescription", null);
		}

		public float getLatitude() {
			return value("latitude", 0f);
		}

		public float getLongitude() {
			return value("longitude", 0f);
		}
	}
}
