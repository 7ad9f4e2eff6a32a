/*
 * Intercepts the authorization page's redirect to the callback address, closes the page, and
 * trades the verifier in that address for an access token on a background thread. The token,
 * secret, user id, note store address, web API prefix, shard and expiry go to the listener as one
 * Bundle. A missing verifier is reported as a cancel, and any failure during the exchange is
 * reported as an error.
 */
package cn.sharesdk.evernote;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;

public class EvernoteAuthorizeWebClient extends AuthorizeWebClient {
	/**
	 * Taken from the authorize helper at construction, so fetchAccessToken reaches the same shared
	 * EvernoteClient that issued and stored the request token.
	 */
	private Platform platform;
	
	public EvernoteAuthorizeWebClient(AuthorizeContext context) {
		super(context);
		
		// 获取到Platform的引用
		platform = context.getAuthorizeHelper().getPlatform();
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Only URLs that begin with the redirect URI are taken over; every other URL goes to the
		// parent's handling and loads normally.
		if (url.startsWith(redirectUri)) {
			// 拦截重定向请求，我们接管
			view.stopLoading();
			// The activity is finished before the callback is processed so the page closes at
			// once; the network exchange runs afterwards on its own thread.
			activity.finish();
			handleCallback(url);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	/** The access token, its secret and the user's note store, for the verifier that the callback carried. */
	protected HashMap<String, String> fetchAccessToken(String oauthVerifier) {
		return EvernoteClient.getInstance(platform).fetchAccessToken(oauthVerifier);
	}

	protected void handleCallback(final String callbackUrl) {
		Bundle values = R.urlToBundle(callbackUrl);

		final String oauthVerifier = values.getString("oauth_verifier");
		if (TextUtils.isEmpty(oauthVerifier)) {
			// 因为用户取消而造成未能获取到token
			if (listener != null) {
				listener.onCancel();
			}
			return;
		}

		// 启动一个新的线程获取access token
		new Thread() {
			@Override
			public void run() {
				try 
				{
					HashMap<String, String> fetchedMap = fetchAccessToken(oauthVerifier);
					if (listener != null) {
						Bundle bundle = new Bundle();
						bundle.putString("token", fetchedMap.get("oauth_token"));
						bundle.putString("secret",
								fetchedMap.get("oauth_token_secret"));
						// Stays -1 when edam_userId is absent or not a number: a null value makes
						// parseInt throw, and the empty catch keeps -1.
						int evernoteUserid = -1;
						try {
							evernoteUserid = Integer.parseInt(fetchedMap.get("edam_userId"));
						} catch(Throwable t) {}
						bundle.putInt("userId", evernoteUserid);
						bundle.putString("noteStoreUrl",
								fetchedMap.get("edam_noteStoreUrl"));
						bundle.putString("webApiUrlPrefix",
								fetchedMap.get("edam_webApiUrlPrefix"));
						bundle.putString("shard", fetchedMap.get("edam_shard"));
						// Same fallback as the user id: a missing or malformed edam_expires leaves
						// -1 in the Bundle.
						long evernoteExpires = -1;
						try {
							evernoteExpires = Long.parseLong(fetchedMap.get("edam_expires"));
						} catch(Throwable t) {}
						bundle.putLong("expires", evernoteExpires);
						listener.onComplete(bundle);
					}
				} catch (Throwable t) {
					if (listener != null) {
						listener.onError(t);
					}
				}
			};
		}.start();
	};
}
