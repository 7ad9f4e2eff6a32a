/*
 * WebView client for the Youdao login page that watches for the redirect URI, closes the activity,
 * reads oauth_token and oauth_verifier from the redirect, and exchanges them for an access token
 * on a background thread through the shared YoudaoApi, reporting the outcome to the listener.
 */
package cn.sharesdk.youdao;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.R;

public class YoudaoAuthorizeClient extends AuthorizeWebClient {
	/**
	 * Set on the first redirect so later callbacks do nothing.
	 */
	private boolean finish;

	public YoudaoAuthorizeClient(AuthorizeContext context) {
		super(context);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url.startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
			return true;
		}
		
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	protected void handleRedirect(String url) {
		// Both onPageStarted and shouldOverrideUrlLoading can see the same redirect; this flag
		// keeps the listener from being called twice.
		if (finish) {
			return;
		}
		finish = true;
		Bundle values = R.urlToBundle(url);
		if (values.containsKey("error")) {
			String error = values.getString("error");
			String message = values.getString("message");
			String errorMessage = error + ":" + message;
			if (listener != null) {
				listener.onError(new Throwable(errorMessage));
			}
		} else {
			/** 获取 oauth_token(调用oauth/access_token) */
			final String oauthToken = values.getString("oauth_token");
			final String oauthVerifier = values.getString("oauth_verifier");
			// The token exchange is a network call, which Android does not allow on the main
			// thread.
			new Thread() {
				@Override
				public void run() {
					YoudaoApi api = YoudaoApi.getInstance(activity.getAuthorizeHelper().getPlatform());
					try {
						String result = api.requestAccessToken(oauthToken, oauthVerifier);
						notifyResult(result);
					} catch(Throwable t) {
						if (listener != null) {
							listener.onError(t);
						}
					}
				}
			}.start();
		}
	}
	
	private void notifyResult(String result) {
		// An "error" key sends "error:message" to onError; any other reply goes to onComplete as
		// the decoded bundle.
		Bundle values = R.decodeUrl(result);
		if (values.containsKey("error")) {
			String error = values.getString("error");
			String message = values.getString("message");
			String errorMessage = error + ":" + message;

			if (listener != null) {
				listener.onError(new Throwable(errorMessage));
			}
		} else {
			if (listener != null) {
				listener.onComplete(values);	
			}
		}
	}
}
