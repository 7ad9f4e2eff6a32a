/*
 * Performs single sign-on through the Android account authenticator of the installed Renren app.
 * start picks an account type from the installed phone and tablet app versions. It then uses the
 * first existing account of that type, or asks AccountManager to add one first. addAccount sends a
 * JSON auth request with the client id, scope and device info. storeTokenBundle rewrites the
 * result into access_token, expires, user_id, mac_key, mac_algorithm and scope before
 * listener.onComplete. setClientId and setScope must be called before start, as
 * RenrenPlatform.getSSOProcessor does.
 */
package cn.sharesdk.renren;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.sharesdk.framework.authorize.SSOAuthorizer;
import cn.sharesdk.framework.authorize.SSOProcessor;
import cn.sharesdk.framework.utils.DeviceHelper;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.SdkLog;

import java.util.HashMap;

public class RenrenSsoProcessor extends SSOProcessor {
	private String clientId;
	private String scope;

	public RenrenSsoProcessor(SSOAuthorizer authorizeCore) {
		super(authorizeCore);
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	@Override
	public void start() {
		final String accountType = resolveAccountType();
		// Null means neither app qualifies. The context is closed, and onFailed lets
		// RenrenPlatform fall back to the web flow.
		if (accountType == null) {
			authorizeContext.finish();
			if (listener != null) {
				listener.onFailed(new Throwable("You may not have installed Renren client"));
			}
			return;
		}

		// 执行sso
		Activity activity = (Activity) authorizeContext.getContext();
		final AccountManager accountManager = AccountManager.get(activity);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		// A no-argument Handler binds to the calling thread, so the AccountManager callbacks run
		// there; that thread needs a Looper.
		final Handler handler = new Handler();
		if (accounts.length == 0) {
			accountManager.addAccount(accountType, null, null, null,
					activity, new AccountManagerCallback<Bundle>() {
				public void run(AccountManagerFuture<Bundle> result) {
					Bundle bundle;
					try {
						bundle = result.getResult();
					} catch (OperationCanceledException e) {
						authorizeContext.finish();
						if (listener != null) {
							listener.onCancel();
						}
						return;
					} catch (Throwable e) {
						authorizeContext.finish();
						if (listener != null) {
							listener.onFailed(e);
						}
						return;
					}

					// Only a non-null result goes on to the second addAccount call, which makes
					// the token request for the newly added account.
					if (bundle != null) {
						String authAccount = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
						Account account = new Account(authAccount, accountType);
						addAccount(accountManager, account, accountType, handler);
					}
				}
			},
					handler);
		} else {
			// When several accounts exist, only the first is used.
			Account account = accounts[0];
			addAccount(accountManager, account, accountType, handler);
		}
	}

	// 检测当前人人的版本能否使用sso授权
	private String resolveAccountType() {
		// 判断手机版appp是否允许SSO登录
		boolean acceptPhoneApp = true;
		try {
			@SuppressWarnings("unchecked")
			PackageInfo packageInfo = authorizeContext.getContext().getPackageManager().getPackageInfo("com.renren.mobile.android", 0);
			// The phone app needs a version code above 5090200 and a major version of at least 5
			// parsed from versionName. For example, "v6.2.1" splits to "v6", loses the "v" and
			// gives 6. A missing package or an unparsable name lands in the catch and rejects the
			// phone app.
			acceptPhoneApp = packageInfo.versionCode <= 5090200 ? false : true;
			int curVersionNum = Integer.parseInt(packageInfo.versionName.split("[.]")[0].replace("v", ""));
			if (curVersionNum < 5) { // 小于V5，不走sso授权
				acceptPhoneApp = false;
			}
		} catch(Throwable t) {
			SdkLog.error(t);
			acceptPhoneApp = false;
		}

		// 判断平板版appp是否允许SSO登录
		boolean acceptPadApp = true;
		try {
			PackageInfo packageInfo = authorizeContext.getContext().getPackageManager()
					.getPackageInfo("com.renren.mobile.apad", 0);
			// The tablet app needs a version code of 3000000 or more; a missing package rejects it
			// in the catch.
			acceptPadApp = packageInfo.versionCode <  3000000 ? false : true;
		} catch(Throwable t) {
			SdkLog.error(t);
			acceptPadApp = false;
		}

		if (!acceptPhoneApp && !acceptPadApp) {
			return null;
		} else if (acceptPhoneApp && !acceptPadApp) {
			// 只有手机应用接收
			return "com.renren.renren_account_manager";
		} else if (!acceptPhoneApp && acceptPadApp) {
			// 只有平板应用接收
			return "com.renren.renren_account_manager_for_hd";
		} else {
			// 手机和平板应用都接收
			DisplayMetrics dm = authorizeContext.getContext().getResources().getDisplayMetrics();
			// wPixels is pixels per inch (density times 160), and screenSize is the diagonal in
			// pixels, so the test compares the diagonal with 5 inches. For example, density 2
			// gives 320, and a 1080x1920 screen gives about 2203 px against 1600.
			double wPixels = dm.density * 160;
			double sWidth = R.getScreenWidth(authorizeContext.getContext());
			double sHeight = R.getScreenHeight(authorizeContext.getContext());
			double screenSize = Math.sqrt(sWidth * sWidth + sHeight * sHeight);
			if (screenSize > 5 * wPixels) {
				return "com.renren.renren_account_manager_for_hd";
			} else {
				return "com.renren.renren_account_manager_for_hd";
			}
		}
	}

	private void addAccount(final AccountManager accountManager,
			Account account, final String accountType, Handler handler) {
		// The JSON built here is passed as the authTokenType argument of
		// AccountManager.addAccount; scope is left out when empty.
		HashMap<String, Object> authInfoMap = new HashMap<String, Object>();
		authInfoMap.put("package_name", authorizeContext.getContext().getPackageName());
		authInfoMap.put("client_id", clientId);
		authInfoMap.put("token_type", "bearer");
		authInfoMap.put("client_info", buildClientInfo());
		if (!TextUtils.isEmpty(scope)) {
			authInfoMap.put("scope", scope);
		}
		String authInfo = new JsonMapper().toJson(authInfoMap);

		Bundle options = new Bundle();
		// The account goes under key_for_fix_4_0_bug_account. storeTokenBundle reads
		// key_for_fix_4_0_bug_token when KEY_AUTHTOKEN is absent.
		options.putString("API_VERSION", "2.0");
		options.putBoolean("key_for_fix_4_0_bug", true);
		options.putParcelable("key_for_fix_4_0_bug_account", account);

		accountManager.addAccount(accountType, authInfo, null, options,
				(Activity) authorizeContext.getContext(), new AccountManagerCallback<Bundle>() {
			public void run(AccountManagerFuture<Bundle> result) {
				// The context is closed first, whatever the outcome of this callback.
				authorizeContext.finish();

				Bundle bundle;
				try {
					bundle = result.getResult();
				} catch (OperationCanceledException e) {
					if (listener != null) {
						listener.onCancel();
					}
					return;
				} catch (Throwable e) {
					if (listener != null) {
						listener.onFailed(e);
					}
					return;
				}

				if (bundle != null) {
					// The bundle is rewritten in place, so the listener receives the parsed fields
					// rather than the raw authenticator result.
					RenrenSsoProcessor.this.storeTokenBundle(accountManager, bundle, accountType);
					if (listener != null) {
						listener.onComplete(bundle);
					}
				}
			}
		}, handler);
	}

	/**
	 * The device id fills both uniqid and mac. screen is width x height, for example "1080x1920".
	 */
	private String buildClientInfo() {
		HashMap<String, Object> clientInfoMap = new HashMap<String, Object>();
		clientInfoMap.put("model", Build.MODEL);
		DeviceHelper di = new DeviceHelper(authorizeContext.getContext());
		String device_id = di.getDeviceId();

		clientInfoMap.put("uniqid", device_id);
		clientInfoMap.put("os", "android_" + Build.VERSION.RELEASE);
		clientInfoMap.put("screen", R.getScreenWidth(authorizeContext.getContext()) + "x" + R.getScreenHeight(authorizeContext.getContext()));
		clientInfoMap.put("from", 9600201);
		clientInfoMap.put("sdkkey", "01023000");
		clientInfoMap.put("mac", device_id);
		clientInfoMap.put("other", di.getDeviceInfo() + authorizeContext.getContext().getPackageName());
		clientInfoMap.put("version", "2.0");
		return new JsonMapper().toJson(clientInfoMap);
	}

	private void storeTokenBundle(AccountManager am, Bundle result, String accountType) {
		String authDataJson = result.getString(AccountManager.KEY_AUTHTOKEN);
		if (authDataJson == null) {
			authDataJson = result.getString("key_for_fix_4_0_bug_token");
		}

		// 清除AccountManager中的token
		am.invalidateAuthToken(accountType, authDataJson);

		HashMap<String, Object> authDataMap = new JsonMapper()
				.jsonToMap(authDataJson);
		// clear() drops every authenticator key, so only the fields put below remain.
		result.clear();
		String accessToken = String.valueOf(authDataMap.get("access_token"));
		result.putString("access_token", accessToken);
		result.putString("expires", String.valueOf(authDataMap.get("expires")));
		// user_id is the text after the last dash, so "abc-123" gives "123". With no dash, or a
		// dash as the last character, it is skipped.
		int dash = accessToken.lastIndexOf('-');
		if (dash > -1 && dash < accessToken.length() - 1) {
			result.putString("user_id", accessToken.substring(dash + 1));
		}
		// Missing entries become the text "null" through String.valueOf.
		result.putString("mac_key", String.valueOf(authDataMap.get("mac_key")));
		result.putString("mac_algorithm", String.valueOf(authDataMap
				.get("mac_algorithm")));
		result.putString("scope", String.valueOf(authDataMap.get("scope")));
	}
}
