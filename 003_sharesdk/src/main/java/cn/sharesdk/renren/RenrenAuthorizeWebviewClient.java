/*
 * Watches the authorization web page and acts once navigation reaches the redirect URI: loading
 * stops, the activity is closed, and the URL parameters decide the outcome. An error of
 * access_denied or login_denied becomes listener.onCancel, and any other error becomes
 * listener.onError. With no error, completeLogin starts a background thread. That thread trades
 * the access token for session data through RenrenPlatform.fetchSessionKey and reports the merged
 * Bundle through listener.onComplete.
 */
package cn.sharesdk.renren;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;

/**
 * 扩展WebViewClient
 */
public class RenrenAuthorizeWebviewClient extends AuthorizeWebClient {

	public RenrenAuthorizeWebviewClient(AuthorizeContext authorizeContext) {
		super(authorizeContext);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			handleRedirectUrl(url);
			// Returning true stops the WebView from loading the redirect page itself.
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			handleRedirectUrl(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * Other errors become a Throwable whose message joins error_description, error and error_uri.
	 * For example, error=invalid_scope with neither of the other two present gives "msg: null
	 * (invalid_scope), uri: null".
	 */
	protected void handleRedirectUrl(String url) {
		Bundle values = R.urlToBundle(url);
		String error = values.getString("error");
		if (error == null) {
			completeLogin(values);
		} else {
			// With no listener, every error outcome is dropped silently.
			if (listener != null) {
				if (error.equalsIgnoreCase("access_denied")
						|| error.equalsIgnoreCase("login_denied")) {
					listener.onCancel();
				} else {
					String description = values.getString("error_description");
					String e_uri = values.getString("error_uri");
					String msg = "msg: " + description + " (" + error + "), uri: " + e_uri;
					Throwable e = new Throwable(msg);
					listener.onError(e);
				}
			}
		}
	}

	private void completeLogin(final Bundle bundle) {
		CookieSyncManager.getInstance().sync();
		String accessToken = bundle.getString("access_token");
		// A redirect that carries no access_token and no error returns here without notifying the
		// listener.
		if (accessToken == null) {
			return;
		}

		// The network call runs off the UI thread, so listener.onComplete and listener.onError are
		// invoked on this new thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				RenrenAuthorizeWebviewClient.this.exchangeTokens(bundle);
			}
		};
		thread.start();
	}

	private void exchangeTokens(Bundle values) {
		// Parses the session response and adds oauth_token, user_id, expires_in, session_key and
		// session_secret to the same Bundle. fetchSessionKey returns "{}" on failure, so
		// map.get("user") is null and user.get throws. That exception lands in the catch and
		// reaches onError.
		if (listener != null) {
			try {
				String token = values.getString("access_token");
				// getInstance returns the existing shared instance when there is one, so the
				// platform argument matters only on first creation.
				RenrenPlatform api = RenrenPlatform.getInstance(activity.getAuthorizeHelper().getPlatform());
				String json = api.fetchSessionKey(token);
				JsonMapper mapper = new JsonMapper();
				HashMap<String, Object> map = mapper.jsonToMap(json);
				values.putString("oauth_token", String.valueOf(map.get("oauth_token")));
				
				HashMap<String, Object> user = (HashMap<String, Object>) map.get("user");
				values.putString("user_id", String.valueOf(user.get("id")));
				
				HashMap<String, Object> renrenToken = (HashMap<String, Object>) map.get("renren_token");
				values.putString("expires_in", String.valueOf(renrenToken.get("expires_in")));
				values.putString("session_key", String.valueOf(renrenToken.get("session_key")));
				values.putString("session_secret", String.valueOf(renrenToken.get("session_secret")));
				
				listener.onComplete(values);
			} catch (Exception e) {
				listener.onError(e);
			}
		}
	}

}
