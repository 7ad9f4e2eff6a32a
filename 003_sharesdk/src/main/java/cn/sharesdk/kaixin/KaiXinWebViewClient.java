/*
 * Watches the authorization WebView for the redirect URI. On a match it stops loading, closes the
 * activity, and parses the key=value pairs after '#' into a Bundle for the listener.
 */
package cn.sharesdk.kaixin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;

/** 网页授权缺省的回调实现 */
public class KaiXinWebViewClient extends AuthorizeWebClient {
	
	public KaiXinWebViewClient(AuthorizeContext ctx) {
		super(ctx);
	}
	
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The prefix test ignores case, so a redirect that differs only in letter case still
		// matches.
		String prefixToken = redirectUri.toLowerCase();
		if (url.toLowerCase().startsWith(prefixToken)) {
			view.stopLoading();
			activity.finish();
			handleRedirectUrl(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String prefixToken = redirectUri.toLowerCase();
		if (url.toLowerCase().startsWith(prefixToken)) {
			view.stopLoading();
			activity.finish();
			handleRedirectUrl(url);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	/**
	 * Reports an error if the URL lacks access_token or expires_in. Pairs that don't split into
	 * exactly two parts are dropped; for example, "#access_token=t&expires_in=3600" gives two
	 * entries.
	 */
	protected void handleRedirectUrl(String url) {
		if(listener!=null){
			if(!url.contains("access_token") || !url.contains("expires_in")){
				listener.onError(new Throwable());
				return;
			}
			Bundle bundle = new Bundle();
			try {
				String[] kvString = url.substring(url.indexOf('#') + 1).split("&");
				for (String elements : kvString) {
					String[] element = elements.split("=");
					if(element.length == 2){
						bundle.putString(element[0], element[1]);
					}
				}
			} catch (Throwable t) {
				listener.onError(new Throwable());
				return;
			}
			listener.onComplete(bundle);
		}
	}
}
