package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** The signed-in user's token and profile values of one platform, kept in SharedPreferences. */
public class PlatformDb {
	private final SharedPreferences prefs;

	public PlatformDb(Context context, String platformName, int version) {
		// One file per platform name and version, so a new version starts with no session.
		prefs = context.getSharedPreferences("platform_db_" + platformName + "_" + version, Context.MODE_PRIVATE);
	}

	public void put(String key, String value) {
		// commit writes synchronously before returning.
		prefs.edit().putString(key, value).commit();
	}

	public String get(String key) {
		return prefs.getString(key, null);
	}

	public void putToken(String token) {
		put("token", token);
	}

	public String getToken() {
		return get("token");
	}

	public void putTokenSecret(String tokenSecret) {
		put("tokenSecret", tokenSecret);
	}

	public String getTokenSecret() {
		return get("tokenSecret");
	}

	public void putUserId(String userId) {
		put("userID", userId);
	}

	public String getUserId() {
		return get("userID");
	}

	/** The signed-in user's name, as the user info kept it. */
	public String getUserName() {
		// Read from the "nickname" key, which no method of this class writes; null until a
		// platform puts it.
		return get("nickname");
	}

	/** Keeps the lifetime in seconds and the time it runs out; 0 means the token does not expire. */
	public void putExpiresIn(long expiresIn) {
		// For example, expiresIn 7200 at time T ms stores expiresTime T + 7,200,000.
		prefs.edit().putLong("expiresIn", expiresIn)
				.putLong("expiresTime", System.currentTimeMillis() + expiresIn * 1000L).commit();
	}

	/** The session's lifetime as the sign-in gave it. */
	public long getExpiresIn() {
		return prefs.getLong("expiresIn", 0);
	}

	public boolean isValid() {
		if (TextUtils.isEmpty(getToken())) {
			return false;
		}
		// A missing or empty token is never valid. An expiresIn of 0, or none stored, means no
		// expiry; otherwise the session is valid until expiresTime.
		return prefs.getLong("expiresIn", 0) == 0 || prefs.getLong("expiresTime", 0) > System.currentTimeMillis();
	}
}
