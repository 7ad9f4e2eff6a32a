/*
 * Intercepts the LinkedIn OAuth redirect inside the authorization WebView and turns it into an
 * access token. Whichever WebView callback first sees a URL beginning with redirectUri stops the
 * page, closes the authorization activity and passes the URL to handleRedirect. On a background
 * thread, handleRedirect checks the URL for an error, for a state equal to the one held by
 * LinkedinTokenExchanger, and for a code. exchangeCodeForToken then trades that code for a token
 * and reports the result through the inherited listener.
 */
package cn.sharesdk.linkedin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;

public class LinkedinWebAuthHelper extends AuthorizeWebClient {
	/**
	 * Set on the first redirect seen. shouldOverrideUrlLoading and onPageStarted can both fire for
	 * the same URL, and this flag keeps the code from being used twice.
	 */
	private boolean redirectHandled;

	public LinkedinWebAuthHelper(AuthorizeContext authPage) {
		super(authPage);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * Returns at once after the first call. Parsing and the token request run on a new thread so
	 * the network call stays off the WebView's UI thread. A throwable raised there is only logged,
	 * so in that case the listener hears nothing.
	 */
	protected void handleRedirect(final String url) {
		if (redirectHandled) {
			return;
		}

		redirectHandled = true;
		new Thread() {
			@Override
			public void run() {
				try {
					Bundle values = R.urlToBundle(url);
					if (values == null) {
						if (listener != null) {
							listener.onError(new Throwable());
						}
						return;
					}
					// For example, error=a&error_description=b in the redirect gives the message
					// "a: b".
					if (values.containsKey("error")) {
						if (listener != null) {
							String error = values.getString("error");
							String errorDes = values.getString("error_description");
							String msg = error + ": " + errorDes;
							listener.onError(new Throwable(msg));
						}
						return;
					}
					if (!values.containsKey("state")) {
						if (listener != null) {
							listener.onError(new Throwable("The state does not match, the request may be a result of CSRF and has be rejected"));
						}
						return;
					}
					
					// A missing or differing state rejects the redirect, so only a response
					// carrying the exchanger's own state reaches the code exchange.
					LinkedinTokenExchanger exchanger = LinkedinTokenExchanger.getInstance(activity.getAuthorizeHelper().getPlatform());
					if (!exchanger.getState().equals(values.getString("state"))) {
						if (listener != null) {
							listener.onError(new Throwable("The state does not match, the request may be a result of CSRF and has be rejected"));
						}
						return;
					}
					if (!values.containsKey("code")) {
						if (listener != null) {
							listener.onError(new Throwable());
						}
						return;
					}
					String code = values.getString("code");
					exchangeCodeForToken(code, exchanger);
				} catch (Throwable t) {
					SdkLog.error(t);
				}
			}
		}.start();
	}
	
	private void exchangeCodeForToken(String code, LinkedinTokenExchanger exchanger) {
		try {
			String json = exchanger.requestToken(code);
			if (json == null || json.length() <= 0) {
				if (listener != null) {
					listener.onError(new Throwable());
				}
				return;
			}
			HashMap<String, Object> map = new JsonMapper().jsonToMap(json);
			if (map == null) {
				if (listener != null) {
					listener.onError(new Throwable());
				}
				return;
			}
			if (!map.containsKey("access_token")) {
				if (listener != null) {
					listener.onError(new Throwable());
				}
				return;
			}
			Bundle result = new Bundle();
			// String.valueOf turns an absent expires_in into the text "null" rather than leaving
			// the key out.
			result.putString("access_token", String.valueOf(map.get("access_token")));
			result.putString("expires_in", String.valueOf(map.get("expires_in")));
			if (listener != null) {
				listener.onComplete(result);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(t);
			}
		}
	}
}
