/*
 * Watches the authorization WebView for navigation to the redirect URI. On a match it stops
 * loading, closes the page and copies the key=value pairs from the URL fragment into a Bundle for
 * the listener. Both onPageStarted and shouldOverrideUrlLoading can see the same redirect, so the
 * finished flag lets handleRedirect act only once per client.
 */
package cn.sharesdk.sohu.suishenkan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;

/**
 * 搜狐随身看平台的授权页。
 */
public class SohuAuthorizeClient extends AuthorizeWebClient {
	/**
	 * 构造 一个 SohuAuthorizeClient 实例
	 * @param activity    WebView所属
	 */
	public SohuAuthorizeClient(AuthorizeContext activity) {
		super(activity);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Both sides are lowercased, so a difference in letter case still counts as the redirect.
		if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
			return;
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(redirectUri.toLowerCase())) {
			view.stopLoading();
			activity.finish();
			this.handleRedirect(url);
			// Returning true tells the WebView the URL was handled, so it is not loaded.
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Set on the first call and never cleared, so a second redirect on the same client is ignored.
	 */
	private boolean finished;

	/** 解析回调地址中#之后的授权参数，并通知授权监听器 */
	protected void handleRedirect(final String url) {
		if (finished) {
			return;
		} else {
			finished = true;
		}

		if (listener != null) {
			// If either key is absent, the whole URL is passed as the error message.
			if (!url.contains("access_token") || !url.contains("expires_in")) {
				listener.onError(new Throwable(url));
				return;
			}
			final Bundle values = new Bundle();
			try {
				// For r#access_token=abc&expires_in=3600&open_id=u this yields three entries.
				// Without a '#', indexOf gives -1 and the whole URL is split. Pieces that do not
				// split into exactly two parts are dropped, and values are not URL-decoded.
				String fragment = url.substring(url.indexOf('#') + 1);
				String[] pair = fragment.split("&");
				for (String p : pair) {
					String[] param = p.split("=");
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
}
