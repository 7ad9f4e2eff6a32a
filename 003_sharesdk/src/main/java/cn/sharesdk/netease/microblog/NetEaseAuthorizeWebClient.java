/*
 * Watches the authorization web view for the redirect URI and turns the token fragment of that URL
 * into a Bundle for the listener. Both shouldOverrideUrlLoading and onPageStarted test the URL by
 * prefix, ignoring case, so the redirect is caught in whichever callback sees it. On a match the
 * load is stopped, the hosting activity is finished and handleRedirect runs.
 */
package cn.sharesdk.netease.microblog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;

/** 授权WebClient */
public class NetEaseAuthorizeWebClient extends AuthorizeWebClient {

	public NetEaseAuthorizeWebClient(AuthorizeContext authorizeContext) {
		super(authorizeContext);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
			return;
		}
		super.onPageStarted(view, url, favicon);
	}
	
	/**
	 * Does nothing when no listener is set. Both "access_token" and "expires_in" must appear in
	 * the URL, or onError is raised. Pairs are read from the text after the first '#':
	 * "cb#access_token=a&expires_in=3600" gives access_token=a and expires_in=3600. With no '#',
	 * indexOf returns -1 and the whole URL is split.
	 */
	protected void handleRedirect(String url) {
		if (listener != null) {
			if (url.contains("access_token") && url.contains("expires_in")) {
				Bundle bundle = new Bundle();
				try {
					int tokenIdx = url.indexOf('#');
					String strBundle = url.substring(tokenIdx + 1);
					String[] kvs = strBundle.split("&");
					for (String kv : kvs) {
						String[] keyValue = kv.split("=", 2);
						// A pair without "=" throws on keyValue[1], and the whole authorization is
						// reported as an error; a value holding "=" is kept whole.
						bundle.putString(keyValue[0], keyValue[1]);
					}
				} catch (Throwable t) {
					listener.onError(new Throwable());
					return;
				}
				listener.onComplete(bundle);
			} else {
				listener.onError(new Throwable());
			}
		}
	}

}
