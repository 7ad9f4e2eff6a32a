/*
 * Captures the Mingdao authorization redirect in the WebView and exchanges its code for an access
 * token. shouldOverrideUrlLoading loads every URL itself until one contains redirectUri and a code
 * parameter. It then hides and stops the view, closes the activity and runs handleRedirect on a
 * new thread. handleRedirect reads an error or a code from the query, and fetchAccessToken
 * requests the token through MingdaoPlatform and passes a Bundle with access_token, expires_in and
 * refresh_token to the listener.
 */
package cn.sharesdk.mingdao;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;

public class MingdaoWebAuthHelper extends AuthorizeWebClient {
	private boolean redirectHandled;

	public MingdaoWebAuthHelper(AuthorizeContext authPage) {
		super(authPage);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {

		// Because the match also needs "code=", a redirect that carries only error parameters does
		// not take this branch.
		if (!TextUtils.isEmpty(redirectUri) && url.contains(redirectUri)
				&& url.contains("code=")
				&& url.split("code").length > 1) {
			view.setVisibility(View.INVISIBLE);
			view.stopLoading();
			activity.finish();
			// fetchAccessToken makes a network call, so the whole redirect handling runs off the
			// UI thread.
			new Thread() {
				@Override
				public void run() {
					try {
						handleRedirect(url);
					} catch (Exception e) {
						SdkLog.error(e);
					}
				}
			}.start();
			return true;
		} else {
			// Returning true after loadUrl keeps every other navigation inside this WebView.
			view.loadUrl(url);
			return true;
		}
	}

	protected void handleRedirect(String url) {
		if (redirectHandled) {
			return;
		}
		redirectHandled = true;
		// the query carries the authorization code, so only the address part is logged
		SdkLog.debug("url:" + url.split("\\?")[0]);
		Bundle values = R.urlToBundle(url);
		// fetch error information from url
		String error = values.getString("error");
		String errorCode = values.getString("error_code");

		// With no listener, nothing is reported and no token is fetched.
		if (listener != null) {
			if (error == null && errorCode == null) {
				// get authorize code
				String code = values.getString("code");
				// check authorize code
				if (TextUtils.isEmpty(code)) {
					listener.onError(new Throwable("Authorize code is empty"));
					return;
				}
				fetchAccessToken(activity.getAuthorizeHelper().getPlatform(), code);
			} else {
				// access_denied counts as the user cancelling. Other errors become, for example,
				// "invalid_request (100)" from error=invalid_request&error_code=100, with 0 in
				// place of a code that fails to parse.
				if ("access_denied".equals(error)) {
					listener.onCancel();
				} else {
					int ec = 0;
					try {
						ec = R.parseInt(errorCode);
					} catch (Throwable t) {
						SdkLog.error(t);
					}
					String msg = error + " (" + ec + ")";
					listener.onError(new Throwable(msg));
				}
			}
		}
	}

	private void fetchAccessToken(Platform p, String code) {
		MingdaoPlatform authorizer = MingdaoPlatform.getInstance(p);
		String json = null;
		try {
			json = authorizer.getAccessToken(p.getContext(), code);
		} catch (Throwable e) {
			listener.onError(e);
			return;
		}
		if (json == null) {
			listener.onError(new Throwable("Authorize token is empty"));
		} else {
			HashMap<String, Object> map = new JsonMapper().jsonToMap(json);
			// A response carrying error_code is passed on whole as the error message. Otherwise
			// any missing field becomes the text "null" through String.valueOf.
			if (map.containsKey("error_code")) {
				listener.onError(new Throwable(json));
			} else {
				Bundle values = new Bundle();
				values.putString("access_token", String.valueOf(map.get("access_token")));
				values.putString("expires_in", String.valueOf(map.get("expires_in")));
				values.putString("refresh_token", String.valueOf(map.get("refresh_token")));
				listener.onComplete(values);
			}
		}
	}
}
