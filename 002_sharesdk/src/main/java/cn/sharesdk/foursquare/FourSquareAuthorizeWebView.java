/*
 * Watches the Foursquare authorization page and, on the first load of a URL that starts with the
 * redirect URI (compared case-insensitively), closes the activity and reports the parsed fragment
 * parameters to the listener.
 */
package cn.sharesdk.foursquare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeContext;

/** FourSquare授权的WebView监听器 */
public class FourSquareAuthorizeWebView extends cn.sharesdk.framework.authorize.AuthorizeWebClient {
	private boolean tokenRequested;

	public FourSquareAuthorizeWebView(AuthorizeContext activity) {
		super(activity);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			handleCallbackUrl(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			handleCallbackUrl(url);
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	protected void handleCallbackUrl(String url) {
		// Both callbacks can see the same redirect, so the flag lets only the first one report.
		if (tokenRequested) {
			return;
		}
		tokenRequested = true;

		if (!url.contains("access_token")) {
			if (listener != null) {
				listener.onError(new Throwable());
			}
			return;
		}

		Bundle params = new Bundle();
		try {
			// Parameters come from the fragment after '#'; "…#access_token=abc" yields
			// access_token=abc, and any piece that does not split into exactly two parts is
			// dropped.
			String str = url.substring(url.indexOf('#')+1);
	        for (String s : str.split("&")) {
		          String[] v = s.split("=");
		          if(v.length == 2)
		              params.putString(v[0], v[1]);
	        }
		} catch (Throwable e) {
			if (listener != null) {
				listener.onError(new Throwable());
			}
			return;
		}

		if (listener != null) {
			listener.onComplete(params);
		}
	}

}
