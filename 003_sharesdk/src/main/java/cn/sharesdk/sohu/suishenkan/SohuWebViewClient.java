/*
 * Watches the authorization WebView for the redirect URI. When the redirect appears, it stops the
 * page, finishes the activity and parses the token fragment into a Bundle for the listener,
 * reporting only once per client.
 */
package cn.sharesdk.sohu.suishenkan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;

public class SohuWebViewClient extends AuthorizeWebClient {

	/** 不要重复回调 登录最后回调时，仅当此值为false时回调*/
	private boolean callbackHandled;
	
	
	public SohuWebViewClient(AuthorizeContext authorize) {
		super(authorize);
	}
	
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		// Prefix match ignoring case on both strings; loading stops before parsing, so the
		// redirect target never loads.
		if (url.toLowerCase().startsWith((redirectUri.toLowerCase()))) {
			
			view.stopLoading();
			activity.finish();
			parseCallback(url);
			
		} else {
			
			super.onPageStarted(view, url, favicon);
			
		}
	}
	
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Same capture as onPageStarted; returning true keeps the WebView from loading the
		// redirect itself.
		if (url.startsWith(redirectUri.toLowerCase())) {
			
			view.stopLoading();
			activity.finish();
			parseCallback(url);
			
			return true;
			
		} else {
			
			return super.shouldOverrideUrlLoading(view, url);
			
		}
	}
	
	
	protected void parseCallback(String url) {
		// Both hooks can fire for one redirect, and this flag lets only the first report.
		if (callbackHandled) {
			return ;
		} else {
			callbackHandled = true;
		}
		
		if (listener == null) {
			return;
		}
		
		if (!url.contains("access_token")
				|| !url.contains("expires_in")) {
			listener.onError(new Throwable(url));
			return;
		}
		
		Bundle values = new Bundle();
		
		try {
			
			// Parameters are read after '#', so cb#access_token=abc&expires_in=3600 gives two
			// entries; with no '#' the whole URL is split, and pieces without exactly one '=' are
			// dropped.
			String query = url.substring(url.indexOf('#') + 1);
			String[] blocks = query.split("&");
			
			for (String block : blocks) {
				
				String[] param = block.split("=");
				
				if (param.length == 2) {
					values.putString(param[0], param[1]);
				}
				
			}
			
		} catch (Throwable t) {
			listener.onError(new Throwable());
			return;
		}
		
		listener.onComplete(values);
		
	}
	
}
