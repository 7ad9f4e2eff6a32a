/*
 * Stand-in for the Renren app on the device, under Robolectric: installing it puts its package in
 * the package manager and the user's account in the account manager. When a sign-in then asks the
 * account manager to add that account, the app approves, as its own authenticator does, with the
 * token JSON of a token that the Renren stand-in service issued.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

public class RenrenApp {
	private static final Account ACCOUNT = new Account("standin@renren", "com.renren.renren_account_manager");

	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.renren.mobile.android";
		info.versionCode = 5090201;
		info.versionName = "5.9.2";
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(AccountManager.get(app)).addAuthenticator(ACCOUNT.type);
		shadowOf(AccountManager.get(app)).addAccount(ACCOUNT);
	}

	/** Approves the account request that a sign-in left pending, and lets its answer reach the caller. */
	public static void approve() throws Exception {
		Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
		pending.setAccessible(true);
		Object future = pending.get(null);
		if (future == null) {
			throw new AssertionError("no sign-in asked the account manager for the Renren account");
		}
		Field result = future.getClass().getDeclaredField("resultBundle");
		result.setAccessible(true);
		String token = StandIn.service(RenrenService.class).appToken("7000001");
		((Bundle) result.get(future)).putString(AccountManager.KEY_AUTHTOKEN, new JSONObject().put("access_token", token)
				.put("expires", 2592000).put("mac_key", "key-" + token).put("mac_algorithm", "hmac-sha-1")
				.put("scope", "publish_feed").toString());
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(ACCOUNT);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
