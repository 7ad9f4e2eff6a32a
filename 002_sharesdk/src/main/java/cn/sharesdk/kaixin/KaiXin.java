/*
 * Connects the KaiXin open platform to the shared Platform contract. It loads the app key and
 * redirect URI, runs OAuth through one shared KaiXinClient, and turns API replies into listener
 * callbacks and stored user data. Before requests, checkAuthorize or doAuthorize copy appKey,
 * redirectUri and the saved token into the client, because the client is a singleton whose fields
 * each request reads. Replies arrive as maps: a null map or one with an "error" key goes to
 * listener.onError, and anything else goes to onComplete. Profile and friend replies are flattened
 * into db entries or user maps, with birthdays, schools and careers rebuilt into numbers and JSON
 * strings.
 */
package cn.sharesdk.kaixin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开心网的平台实现类
 */
public class KaiXin extends Platform {
	/**
	 * Simple class name; getName returns it and the user-info log line prints it.
	 */
	public static final String NAME = KaiXin.class.getSimpleName();
	/**
	 * The three separators are single characters matched inside birthday strings from profile
	 * replies; userInfor and filterFriendshipInfo use them to cut out year, month and day.
	 */
	private static final String YEAR_SEPARATOR = String.valueOf('\u5E74');
	private static final String MONTH_SEPARATOR = String.valueOf('\u6708');
	private static final String DAY_SEPARATOR = String.valueOf('\u540E');
	/**
	 * Filled either by initDevInfo from local dev info or by setNetworkDevinfo from network keys,
	 * and copied into the client before each authorize or authorized request.
	 */
	private String appKey;
	private String redirectUri;
	private KaiXinClient client;

	public KaiXin(Context context) {
		super(context);
		// getInstance returns the first client ever created, so later KaiXin objects reuse it and
		// overwrite its key, URI and token.
		client = KaiXinClient.getInstance(this);
	}

	/** 初始化开发信息 */
	protected void initDevInfo(String name) {
		appKey = getDevinfo("AppKey");
		redirectUri = getDevinfo("RedirectUri");
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}

	public int getPlatformId() {
		return 8;
	}

	/** 设置网络请求所需的基础数据 */
	protected void setNetworkDevinfo() {
		// Reads the network-delivered values under api_key and redirect_uri, replacing whatever
		// initDevInfo had assigned.
		appKey = getNetworkDevinfo("api_key", "AppKey");
		redirectUri = getNetworkDevinfo("redirect_uri", "RedirectUri");
	}

	protected void doAuthorize(String[] permissions) {
		// The client needs key, URI and scopes before authorize, since its getAuthorizeUrl builds
		// the request from them; null permissions make it fall back to its default scopes.
		client.setAppKey(appKey);
		client.setRedirectUri(redirectUri);
		client.setScopes(permissions);
		client.authorize(new AuthorizeListener() {

			public void onError(Throwable e) {
				if (listener != null) {
					listener.onError(KaiXin.this, ACTION_AUTHORIZING, e);
				}
			}

			// Stores token, expiry and refresh token in db, then sets the token on the client so
			// requests made right after authorizing carry it, and only then calls afterRegister.
			public void onComplete(Bundle values) {
				// 获取token
				String token = values.getString("access_token");
				db.putToken(token);

				// 获取expiresIn
				String expiresIn = values.getString("expires_in");
				// A missing or unconvertible expires_in leaves time at 0, and 0 is what gets
				// stored.
				long time = 0;
				try {
					time = R.parseLong(expiresIn);
				} catch (Throwable t) {
				}
				db.putExpiresIn(time);
				// 获取refresh_token
				String refresh = values.getString("refresh_token");
				db.put("refresh_token", refresh);
				client.setAccessToken(token);

				afterRegister(ACTION_AUTHORIZING, null);
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(KaiXin.this, ACTION_AUTHORIZING);
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	protected void doShare(Platform.ShareParams params) {
		String content = params.getText();
		HashMap<String, Object> resp = null;
		if (TextUtils.isEmpty(content)) {
			if (listener != null) {
				Throwable t = new Throwable("Share text should not be empty or null!");
				listener.onError(this, ACTION_SHARE, t);
			}
		} else {
			content = getShortLintk(content, false);
			String imagePath = params.getImagePath();
			String imageUrl = params.getImageUrl();
			// A non-empty imagePath wins over imageUrl; the client only sends the URL when no path
			// is given.
			resp = client.addRecord(content, imagePath, imageUrl);
			if (resp == null) {
				if (listener != null) {
					listener.onError(this, ACTION_SHARE, new Throwable(" response is null"));
				}
				return;
			}
			if (resp.containsKey("error")) {
				if (listener != null) {
					JsonMapper hashon = new JsonMapper();
					String json = hashon.toJson(resp);
					Throwable t = new Throwable(json);
					listener.onError(this, ACTION_SHARE, t);
				}
				return;
			} else {
				// Attaching the params lets the completion handler see what was shared next to the
				// record data that filterShareContent reads.
				resp.put("ShareParams", params);
				if (listener != null) {
					listener.onComplete(this, ACTION_SHARE, resp);
				}
				return;
			}
		}
	}

	public static class ShareParams extends cn.sharesdk.framework.Platform.ShareParams {
		/** 网络的图片路径 */
		@Deprecated
		public String imageUrl;
	}

	@SuppressWarnings("unchecked")
	protected boolean checkAuthorize(int action, Object customerObj) {
		if (isValid()) {
			client.setAppKey(appKey);
			client.setRedirectUri(redirectUri);
			String token = db.getToken();
			client.setAccessToken(token);
			return true;
		} else {
			innerAuthorize(action, customerObj);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	protected void userInfor(String userId) {
		HashMap<String, Object> resp = null;
		JsonMapper hashon = new JsonMapper();
		if (userId == null) {
			resp = client.getUserInfo();
		} else {
			resp = client.getUserInfoById(userId);
		}
		if (resp == null) {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, new Throwable(" response is null"));
			}
			return;
		}
		if (resp.containsKey("error")) {
			if (listener != null) {
				String json = hashon.toJson(resp);
				Throwable t = new Throwable(json);
				listener.onError(this, ACTION_USER_INFOR, t);
			}
			return;
		}
		SdkLog.info("%s get user infor response %s", NAME, resp);
		if (userId == null) {
			db.putUserId(String.valueOf(resp.get("uid")));
			db.put("nickname", String.valueOf(resp.get("name")));
			db.put("icon", String.valueOf(resp.get("logo120")));
			db.put("gender", String.valueOf(resp.get("gender")));
			// Profile URL is built from uid; since String.valueOf is used, a missing uid puts the
			// text null into the URL.
			String userUrl = "http://www.kaixin001.com/home/?uid=" + String.valueOf(resp.get("uid"));
			db.put("snsUserUrl", userUrl);
			db.put("resume", String.valueOf(resp.get("intro")));

			try {
				long birthday = 0;
				// Two formats are parsed. With DAY_SEPARATOR, the text before it gets a 19 prefix
				// as the year: "80"+DAY_SEPARATOR+"3"+MONTH_SEPARATOR+"15"+one more char gives
				// "1980-3-15 00:00:00". With YEAR_SEPARATOR, the text before it is the full year.
				// In both cases the rest is split on MONTH_SEPARATOR and the last character of the
				// day part is dropped. With neither separator, birthday stays 0 and 0 is stored;
				// an exception skips the store.
				String birthdayStr = String.valueOf(resp.get("birthday"));
				if (birthdayStr.contains(DAY_SEPARATOR)) {
					String year = "19" + birthdayStr.substring(0, birthdayStr.indexOf(DAY_SEPARATOR));
					String monPlusDay = birthdayStr.substring(birthdayStr.indexOf(DAY_SEPARATOR) + 1);
					String[] mPd = monPlusDay.split(MONTH_SEPARATOR);
					String month = mPd[0];
					String day = mPd[1].substring(0, mPd[1].length() - 1);
					birthday = R.strToDate(year + "-" + month + "-" + day + " 00:00:00");
				} else if (birthdayStr.contains(YEAR_SEPARATOR)) {
					String year = birthdayStr.substring(0, birthdayStr.indexOf(YEAR_SEPARATOR));
					String monPlusDay = birthdayStr.substring(birthdayStr.indexOf(YEAR_SEPARATOR) + 1);
					String[] mPd = monPlusDay.split(MONTH_SEPARATOR);
					String month = mPd[0];
					String day = mPd[1].substring(0, mPd[1].length() - 1);
					birthday = R.strToDate(year + "-" + month + "-" + day + " 00:00:00");
				}
				db.put("birthday", String.valueOf(birthday));
			} catch (Throwable t) {
				SdkLog.error(t);
			}

			try {
				// Each school becomes a JSON object with school_type and background fixed at 0; a
				// year that is not an integer is stored as 0. The array is saved only when at
				// least one entry was built.
				ArrayList<HashMap<String, Object>> educationList = (ArrayList<HashMap<String, Object>>) resp
						.get("education");
				JSONArray edu = new JSONArray();
				if (educationList != null) {
					for (int i = 0; i < educationList.size(); i++) {
						JSONObject obj = new JSONObject();
						obj.put("school_type", 0);
						obj.put("school", String.valueOf(educationList.get(i).get("school")));
						obj.put("classes", String.valueOf(educationList.get(i).get("class")));
						obj.put("background", 0);
						try {
							obj.put("year", Integer.parseInt(String.valueOf(educationList.get(i).get("year"))));
						} catch (Throwable e) {
							obj.put("year", 0);
						}
						edu.put(obj);
					}
					if (edu.length() > 0) {
						db.put("educationJSONArrayStr", edu.toString());
					}
				}
			} catch (Throwable t) {
				SdkLog.error(t);
			}

			try {
				JSONArray work = new JSONArray();
				ArrayList<HashMap<String, Object>> workList = (ArrayList<HashMap<String, Object>>) resp.get("career");
				if (workList != null) {
					for (int i = 0; i < workList.size(); i++) {
						JSONObject obj = new JSONObject();
						obj.put("company", String.valueOf(workList.get(i).get("company")));
						obj.put("dept", String.valueOf(workList.get(i).get("dept")));
						// Start and end dates are year and month text joined and then converted.
						// Beginyear 2010 with beginmonth 05 gives 201005; an empty month becomes
						// 00, giving 201000. If the conversion throws, 0 is stored.
						String beginmonth = String.valueOf(workList.get(i).get("beginmonth"));
						if (TextUtils.isEmpty(beginmonth)) {
							beginmonth = "00";
						}
						String s = String.valueOf(workList.get(i).get("beginyear")) + beginmonth;
						try {
							obj.put("start_date", R.parseInt(s));
						} catch (Throwable e) {
							obj.put("start_date", 0);
						}
						String endmonth = String.valueOf(workList.get(i).get("endmonth"));
						if (TextUtils.isEmpty(endmonth)) {
							endmonth = "00";
						}
						String e = String.valueOf(workList.get(i).get("endyear")) + endmonth;
						try {
							obj.put("end_date", R.parseInt(e));
						} catch (Throwable et) {
							obj.put("end_date", 0);
						}
						work.put(obj);
					}
					if (work.length() > 0) {
						db.put("workJSONArrayStr", work.toString());
					}
				}
			} catch (Throwable t) {
				SdkLog.error(t);
			}
		}
		// onComplete receives the raw reply in both branches, not the values written to db.
		if (listener != null) {
			listener.onComplete(this, ACTION_USER_INFOR, resp);
		}
	}

	@Override
	protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams params, HashMap<String, Object> result) {
		ShareEvent.ShareContent content = new ShareEvent.ShareContent();
		content.text = params.getText();

		if (result != null) {
			ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("data");
			if (list != null) {
				content.id = String.valueOf(list.get(0).get("rid"));

				HashMap<String, Object> main = (HashMap<String, Object>) list.get(0).get("main");
				ArrayList<HashMap<String, Object>> pics = (ArrayList<HashMap<String, Object>>) main.get("pics");
				if (pics.size() > 0 && pics.get(0) != null && pics.get(0).get("src") != null) {
					content.imageUrls.add(String.valueOf(pics.get(0).get("src")));
				}
				content.response = list.get(0);
			}
		}

		return content;
	}

	protected void follow(String uid) {
		// No KaiXin request backs following or timeline here; both only report a cancel to the
		// listener.
		if (listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}

	protected void timeline(int count, int page, String uid) {
		if (listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	@SuppressWarnings("unchecked")
	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params,
			HashMap<String, String> files) {
		// Passes an arbitrary API call through client.request. A null or empty map counts as
		// failure, and either an error or an error_code key marks an error reply.
		JsonMapper hashon = new JsonMapper();
		String json = null;
		HashMap<String, Object> resp = client.request(url, method, params, files);
		if (resp != null && resp.size() > 0) {
			if (resp.containsKey("error") || resp.containsKey("error_code")) {
				json = hashon.toJson(resp);
				if (listener != null) {
					listener.onError(this, action, new Throwable(json));
				}
				return;
			}
			if (listener != null) {
				listener.onComplete(this, action, resp);
			}
		} else {
			if (listener != null) {
				listener.onError(this, action, new Throwable("response is null"));
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void getFriendList(int count, int page, String userId) {
		HashMap<String, Object> resp = null;
		try {
			// The page is turned into a start offset of count*page, so count 20 and page 2 ask for
			// friends from offset 40; any exception is forwarded to onError.
			resp = client.getFriends(count, count * page, userId);
			if (resp == null) {
				if (listener != null) {
					listener.onError(this, ACTION_GETTING_FRIEND_LIST, new Throwable(" response is null"));
				}
				return;
			}
			if (resp.containsKey("error")) {
				if (listener != null) {
					JsonMapper hashon = new JsonMapper();
					String json = hashon.toJson(resp);
					Throwable t = new Throwable(json);
					listener.onError(this, ACTION_GETTING_FRIEND_LIST, t);
				}
				return;
			}

			if (listener != null) {
				listener.onComplete(this, ACTION_GETTING_FRIEND_LIST, resp);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_GETTING_FRIEND_LIST, t);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected HashMap<String, Object> getFollowings(int count, int cursor, String uid) {
		try {
			// Unlike getFriendList, cursor is passed straight through as the start offset.
			// Failures return null; on success current_cursor is added so filterFriendshipInfo can
			// compute the next cursor.
			HashMap<String, Object> data = client.getFriends(count, cursor, uid);
			if (data == null) {
				return null;
			}

			if (data.containsKey("error")) {
				return null;
			}
			data.put("current_cursor", cursor);
			return filterFriendshipInfo(ACTION_GETTING_FRIEND_LIST, data);
		} catch (Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}

	@Override
	protected HashMap<String, Object> getFollowers(int count, int cursor, String uid) {
		// Always null; of the three relation queries only getFollowings issues a request.
		return null;
	}

	@Override
	protected HashMap<String, Object> getBilaterals(int count, int cursor, String uid) {
		return null;
	}

	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> data) {
		// Maps a friends/me.json reply into the framework's friendship shape: type FOLLOWING,
		// platform id, own uid, one map per non-null friend, and a nextCursor. Returns null when
		// total is 0, when users is missing, or when no user map was built. current_cursor must be
		// an Integer, as placed by getFollowings.
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("type", "FOLLOWING");
		res.put("snsplat", this.getPlatformId());
		res.put("snsuid", db.getUserId());
		int cursor = (Integer) data.get("current_cursor");
		int total = Integer.valueOf(String.valueOf(data.get("total")));
		if (total == 0) {
			return null;
		}
		Object objectTmp = data.get("users");
		if (objectTmp == null)
			return null;
		ArrayList<HashMap<String, Object>> userList = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> friends = (ArrayList<HashMap<String, Object>>) objectTmp;
		if (friends.size() > 0) {
			for (HashMap<String, Object> friend : friends) {
				if (friend == null) {
					continue;
				}
				HashMap<String, Object> user = new HashMap<String, Object>();
				user.put("snsuid", String.valueOf(friend.get("uid")));
				user.put("nickname", String.valueOf(friend.get("name")));
				user.put("icon", String.valueOf(friend.get("logo120")));
				user.put("gender", String.valueOf(friend.get("gender")));

				String userUrl = "http://www.kaixin001.com/home/?uid=" + String.valueOf(friend.get("uid"));
				user.put("snsUserUrl", userUrl);
				user.put("resume", String.valueOf(friend.get("intro")));
				try {
					long birthday = 0;
					// Same two formats as in userInfor; here the value is stored only when the
					// source string is not empty.
					String birthdayStr = String.valueOf(friend.get("birthday"));
					if (birthdayStr.contains(DAY_SEPARATOR)) {
						String year = "19" + birthdayStr.substring(0, birthdayStr.indexOf(DAY_SEPARATOR));
						String monPlusDay = birthdayStr.substring(birthdayStr.indexOf(DAY_SEPARATOR) + 1);
						String[] mPd = monPlusDay.split(MONTH_SEPARATOR);
						String month = mPd[0];
						String day = mPd[1].substring(0, mPd[1].length() - 1);
						birthday = R.strToDate(year + "-" + month + "-" + day + " 00:00:00");
					} else if (birthdayStr.contains(YEAR_SEPARATOR)) {
						String year = birthdayStr.substring(0, birthdayStr.indexOf(YEAR_SEPARATOR));
						String monPlusDay = birthdayStr.substring(birthdayStr.indexOf(YEAR_SEPARATOR) + 1);
						String[] mPd = monPlusDay.split(MONTH_SEPARATOR);
						String month = mPd[0];
						String day = mPd[1].substring(0, mPd[1].length() - 1);
						birthday = R.strToDate(year + "-" + month + "-" + day + " 00:00:00");
					}
					if (!TextUtils.isEmpty(birthdayStr)) {
						user.put("birthday", String.valueOf(birthday));
					}
				} catch (Throwable t) {
					SdkLog.error(t);
				}

				try {
					ArrayList<HashMap<String, Object>> educationList = (ArrayList<HashMap<String, Object>>) friend
							.get("education");
					JSONArray edu = new JSONArray();
					if (educationList != null) {
						for (int i = 0; i < educationList.size(); i++) {
							JSONObject obj = new JSONObject();
							obj.put("school_type", 0);
							obj.put("school", String.valueOf(educationList.get(i).get("school")));
							obj.put("classes", String.valueOf(educationList.get(i).get("class")));
							obj.put("background", 0);
							try {
								// A year that is not an Integer object falls back to 0.
								obj.put("year", (Integer) educationList.get(i).get("year"));
							} catch (Throwable e) {
								obj.put("year", 0);
							}
							edu.put(obj);
						}
						if (edu.length() > 0) {
							user.put("educationJSONArrayStr", edu.toString());
						}
					}
				} catch (Throwable t) {
					SdkLog.error(t);
				}

				try {
					JSONArray work = new JSONArray();
					ArrayList<HashMap<String, Object>> workList = (ArrayList<HashMap<String, Object>>) friend
							.get("career");
					if (workList != null) {
						for (int i = 0; i < workList.size(); i++) {
							JSONObject obj = new JSONObject();
							obj.put("company", String.valueOf(workList.get(i).get("company")));
							obj.put("dept", String.valueOf(workList.get(i).get("dept")));
							String beginmonth = String.valueOf(workList.get(i).get("beginmonth"));
							if (TextUtils.isEmpty(beginmonth)) {
								beginmonth = "00";
							}
							String s = String.valueOf(workList.get(i).get("beginyear")) + beginmonth;
							try {
								obj.put("start_date", R.parseInt(s));
							} catch (Throwable e) {
								obj.put("start_date", 0);
							}
							String endmonth = String.valueOf(workList.get(i).get("endmonth"));
							if (TextUtils.isEmpty(endmonth)) {
								endmonth = "00";
							}
							String e = String.valueOf(workList.get(i).get("endyear")) + endmonth;
							try {
								obj.put("end_date", R.parseInt(e));
							} catch (Throwable et) {
								obj.put("end_date", 0);
							}
							work.put(obj);
						}
						if (work.length() > 0) {
							user.put("workJSONArrayStr", work.toString());
						}
					}
				} catch (Throwable t) {
					SdkLog.error(t);
				}
				userList.add(user);
			}
		}

		// nextCursor is the new offset plus a flag that turns true once total is reached: cursor 0
		// with 20 users and total 50 gives 20_false, and cursor 40 with 10 users gives 50_true.
		if (userList != null && userList.size() > 0) {
			cursor += userList.size();
			String next_cursor = (cursor >= total ? total + "_true" : cursor + "_false");
			res.put("nextCursor", next_cursor);
			res.put("list", userList);
			return res;
		}

		return null;
	}

	public boolean hasShareCallback() {
		return true;
	}
}
