/*
 * Watches the authorize WebView for the redirect URI and turns the redirect's fragment into a
 * Bundle for the listener. When a page starts loading with the redirect prefix (compared
 * case-insensitively in onPageStarted), or a load is overridden with it, it stops loading,
 * finishes the activity and calls parseRedirectUrl. parseRedirectUrl requires both access_token
 * and expires_in in the URL.
 */
package cn.sharesdk.sohu.microblog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;

public class MicroBlogAuthorizeClient extends AuthorizeWebClient {

	public MicroBlogAuthorizeClient(AuthorizeContext authPage) {
		super(authPage);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			parseRedirectUrl(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url.startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			parseRedirectUrl(url);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}


	/**
	 * Example: "<redirect>#access_token=T&expires_in=60" yields access_token=T and expires_in=60.
	 * Without '#', indexOf gives -1 and the whole URL is split. Pieces such as "a" or "a=b=c" that
	 * don't split into exactly two parts are skipped.
	 */
	protected void parseRedirectUrl(String url) {
		if(listener == null) {
			return;
		}
		if(!url.contains("access_token") || !url.contains("expires_in")) {
			listener.onError(new Throwable());
			return;
		}
		Bundle values = new Bundle();
		try {
			int ind = url.indexOf('#');
			url = url.substring(ind + 1);
			String[] arr = url.split("&");
			String[] pair;
			for (String piece : arr) {
				pair = piece.split("=");
				if(pair.length == 2) {
					values.putString(pair[0], pair[1]);
				}
			}
		}catch(Throwable t) {
			listener.onError(new Throwable());
			return;
		}
		listener.onComplete(values);
	}
}
