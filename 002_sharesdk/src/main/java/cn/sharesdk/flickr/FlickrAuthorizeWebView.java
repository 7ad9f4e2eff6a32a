package cn.sharesdk.flickr;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.utils.R;

import java.net.URLDecoder;

/** Flickr授权的WebView监听器 */
public class FlickrAuthorizeWebView extends cn.sharesdk.framework.authorize.AuthorizeWebClient {
	private int retryCount;
	private boolean tokenRequested;

	/**
	 * Receives the activity that hosts the Flickr authorization page; the redirect prefix redirectUri
	 * marks the callback.
	 */
	public FlickrAuthorizeWebView(AuthorizeContext activity) {
		super(activity);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Catching the redirect here and in onPageStarted covers both paths a WebView may take to
		// the callback URL.
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			handleCallbackUrl(url);
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			handleCallbackUrl(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// A failed load is retried up to four times; the fifth failure goes to the superclass
		// handler.
		retryCount++;
		if (retryCount < 5) {
		    String failingMsg = description + " (" +errorCode + "): " + failingUrl;
		    SdkLog.error(new Throwable(failingMsg));
			// 请求失败时自动重试
		    SdkLog.error("Retrying, count = " + retryCount);
			view.loadUrl(failingUrl);
		} else {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	protected void handleCallbackUrl(String url) {
		// String.valueOf turns a missing oauth_verifier into the text "null", which is still sent
		// to fetchAccessToken.
		String verifier = String.valueOf(R.urlToBundle(url)
				.get("oauth_verifier"));
		// The token exchange is a network call, so it runs off the UI thread; a failure reaches
		// the listener.
		new Thread() {
			public void run() {
				try {
					requestAccessToken(verifier);
				} catch (Throwable e) {
					SdkLog.error(e);
					if (listener != null) {
						listener.onError(e);
					}
				}
			}
		}.start();
		
	}

	private synchronized void requestAccessToken(String verifier) {
	    // Both WebView callbacks can fire for the same redirect, each on its own thread, so only
	    // the first verifier triggers a token request.
	    if (this.tokenRequested) {
            return;
	    }
        tokenRequested = true;
		String response = FlickrApi.create(activity.getAuthorizeHelper().getPlatform())
				.fetchAccessToken(verifier);
		if(response != null && response.length() > 0){
		    String[] arr = response.split("&");
	        Bundle params = new Bundle();
	        for (String kv : arr) {
	            if (kv != null) {
	                // A pair with no "=" is dropped; name and value are decoded after the split.
	                String[] pair = kv.split("=");
	                if (pair.length >= 2) {
	                    params.putString(URLDecoder.decode(pair[0]), URLDecoder.decode(pair[1]));
	                }
	            }
	        }
	        if (params != null && params.size() > 0) {
	            if (listener != null) {
	                listener.onComplete(params);
	            }
	        } else {
	            if (listener != null) {
	                listener.onError(new Throwable());
	            }
	        }
		}else{
		    if (listener != null) {
                listener.onError(new Throwable());
            }
		}
	}
}
