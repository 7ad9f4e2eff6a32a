package cn.sharesdk.foursquare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.g;

/** FourSquare授权的WebView监听器 */
public class FourSquareAuthorizeWebView extends cn.sharesdk.framework.authorize.b {
	private boolean tokenRequested;

	public FourSquareAuthorizeWebView(g activity) {
		super(activity);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The prefix match ignores case, so a redirect differing only in letter case is still
		// caught.
		if (url.toLowerCase().startsWith(b_3.toLowerCase())) {
			view.stopLoading();
			a_3.finish();
			handleCallbackUrl(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.toLowerCase().startsWith(b_3.toLowerCase())) {
			view.stopLoading();
			a_3.finish();
			handleCallbackUrl(url);
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	protected void handleCallbackUrl(String url) {
		// Both WebView callbacks may fire for one redirect; only the first is handled.
		if (tokenRequested) {
			return;
		}
		tokenRequested = true;

		// A redirect without a token, such as a denial, is reported as an error.
		if (!url.contains("access_token")) {
			if (c_2 != null) {
				c_2.onError(new Throwable());
			}
			return;
		}

		Bundle params = new Bundle();
		try {
			// The token sits in the fragment after '#'; without '#' indexOf gives -1 and the whole
			// URL is parsed.
			String str = url.substring(url.indexOf('#')+1);
	        for (String s : str.split("&")) {
		          String[] v = s.split("=");
		          // Pairs not of the form key=value are skipped.
		          if(v.length == 2)
		              params.putString(v[0], v[1]);
	        }
		} catch (Throwable e) {
			if (c_2 != null) {
				c_2.onError(new Throwable());
			}
			return;
		}

		if (c_2 != null) {
			c_2.onComplete(params);
		}
	}

}
