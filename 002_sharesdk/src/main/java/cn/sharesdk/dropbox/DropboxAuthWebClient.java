/*
 * Watches the authorization WebView for the redirect URL, parses its query into a Bundle, and
 * turns it into a cancel, an error or an authorization code. The state value in the redirect must
 * match the one DropboxClient generated when it built the authorize URL. On a match, a background
 * thread exchanges the code for a token through DropboxClient.requestAccessToken. The JSON reply
 * is flattened into a Bundle of strings for the listener, which is the callback set up in
 * Dropbox.doAuthorize.
 */
package cn.sharesdk.dropbox;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** 
 *此类处理webview授权，授权完成后用返回的code换取access token
 */
public class DropboxAuthWebClient extends AuthorizeWebClient {
	private Platform platform;
	/**
	 * Both WebView callbacks below can see the same redirect. This flag makes handleRedirectUrl
	 * run only once per client, so the listener fires once.
	 */
	private boolean handled;

	public DropboxAuthWebClient(AuthorizeContext authorizeActivity) {
		super(authorizeActivity);
		platform = authorizeActivity.getAuthorizeHelper().getPlatform();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// redirectUri holds the redirect prefix. Matching it ends the web flow before the redirect page
		// loads.
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();

			handleRedirectUrl(url);
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();

			handleRedirectUrl(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	protected void handleRedirectUrl(String url) {
		if (handled) {
			return;
		}

		handled = true;
		url = url.replace(redirectUri, "http://");
		Bundle values = R.urlToBundle(url);

		if ((values != null) && (values.size() > 0)) {

			if (values.containsKey("error")) {
				String error = values.getString("error");

				// A user refusal arrives as error=access_denied and is reported as a cancel. Any
				// other error text becomes an error.
				if ("access_denied".equals(error)) {
					if (listener != null) {
						listener.onCancel();
					}
				} else if (listener != null) {
					listener.onError(new Throwable(error));
				}

				return;
			}

			if (!values.containsKey("code")) {
				if (listener != null) {
					listener.onError(new Throwable());
				}

				return;
			}

			String expectedState = DropboxClient.getInstance(platform).getAuthState();
			// The state must equal the value saved by the most recent getAuthorizeUrl call. If no
			// URL was built yet, the saved value is null and the check fails.
			if (expectedState == null || !expectedState.equals(values.getString("state"))) {
				if (listener != null) {
					listener.onError(new Throwable("state mismatch"));
				}

				return;
			}

			final String code = values.getString("code");
			SdkLog.info("code received");

			// The token request is a blocking HTTP post, so it runs off the WebView's UI thread.
			// The listener is therefore called from this worker thread.
			new Thread() {
				@Override
				public void run() {
					DropboxClient client = DropboxClient.getInstance(platform);

					try {
						String resp = client.requestAccessToken(code);

						parseTokenResponse(resp);
					} catch (Throwable t) {
						if (listener != null) {
							listener.onError(t);
						}
					}
				}
			}.start();
		} else {
			if (listener != null) {
				listener.onError(new Throwable("response is empty"));
			}
		}
	}

	private void parseTokenResponse(String response) {
		JsonMapper hashon = new JsonMapper();
		HashMap<String, Object> jsonRes = hashon.jsonToMap(response);

		// A reply with a "code" key is treated as an error object. For example, msg "bad", code
		// 400 and request "/1/oauth2/token" give "bad (400): /1/oauth2/token".
		if (jsonRes.containsKey("code")) {
			String msg = (String) jsonRes.get("msg");
			String code = String.valueOf(jsonRes.get("code"));
			String request = (String) jsonRes.get("request");
			msg += " (" + code + ")" + ": " + request;

			if (listener != null) {
				listener.onError(new Throwable(msg));
			}

			return;
		}

		if (jsonRes.containsKey("access_token")) {
			//取得token完成
			Bundle values = new Bundle();
			Set<Map.Entry<String, Object>> set = jsonRes.entrySet();

			for (Map.Entry<String, Object> entry : set) {
				// Every value is stored as a string, so numbers in the JSON reach the listener as
				// text.
				values.putString(entry.getKey(), String.valueOf(entry.getValue()));
			}

			if (listener != null) {
				listener.onComplete(values);
			}
		} else {
			if (listener != null) {
				listener.onError(new Throwable());
			}
		}

	}
}
