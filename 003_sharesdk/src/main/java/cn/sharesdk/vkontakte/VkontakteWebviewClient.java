package cn.sharesdk.vkontakte;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.R;

/**
 * The web client of VK's sign-in page: the redirect to the redirect URI carries the token in its
 * fragment, or the error, which is a cancel when the user declined.
 */
public class VkontakteWebviewClient extends AuthorizeWebClient {

	public VkontakteWebviewClient(AuthorizeContext context) {
		super(context);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Only the redirect is caught; other URLs load in the view as usual.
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
		// The same check runs here for loads that don't pass through shouldOverrideUrlLoading.
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	protected void handleRedirect(String url) {
		if (listener == null) {
			return;
		}
		Bundle values = R.urlToBundle(url);
		String error = values.getString("error");
		// "...#access_token=abc&expires_in=0" completes with access_token "abc"; an error of
		// "access_denied" is a cancel.
		if ("access_denied".equals(error)) {
			listener.onCancel();
		} else if (error != null || values.getString("access_token") == null) {
			// With no error and no token, the message reads "null: null".
			listener.onError(new Throwable(error + ": " + values.getString("error_description")));
		} else {
			listener.onComplete(values);
		}
	}
}
