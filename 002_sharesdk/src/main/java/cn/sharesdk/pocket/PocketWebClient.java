/*
 * Watches the Pocket login page for a URL starting with redirectUri. On the first match it stops
 * loading, closes the screen and, on a new thread, swaps the request token for an access token.
 * The body is split into a Bundle of key=value pairs and passed to listener.onComplete, or an
 * error goes to onError. The redirected and finished flags keep this to one run.
 */
package cn.sharesdk.pocket;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeContext;

/**
 * Pocket 重写父类方法
 */
public class PocketWebClient extends cn.sharesdk.framework.authorize.AuthorizeWebClient {
	
	private boolean redirected = false;
	
	private boolean finished;
	
	public PocketWebClient(AuthorizeContext activity) {
		super(activity);
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A matching redirect is consumed here; any other URL falls through to the parent.
		return interceptRedirect(view, url) || super.shouldOverrideUrlLoading(view, url);
	}
	
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (interceptRedirect(view, url)) {
			return;
		}
		super.onPageStarted(view, url, favicon);
	}
	
	/** 解析服务器返回的数据 */
	protected void parseAuthResult(String raw) {
		// Stops a second run if it is called again.
		if(finished)return;
		finished = true;
		
		PocketApi api = PocketApi.getInstance(activity.getAuthorizeHelper().getPlatform());
		String rawValue = api.requestAccessToken();
		if (rawValue != null && rawValue.length() > 0) {
			String[] valueSplit = rawValue.split("&");
			Bundle values = new Bundle();
			for (String value : valueSplit) {
				if (value != null) {
					// "access_token=t1&username=u" gives {access_token=t1, username=u}. A pair
					// without "=" is skipped, and only the text between the first and second "="
					// is kept as the value.
					String[] valueParts = value.split("=");
					if (valueParts.length >= 2) {
						String key = valueParts[0];
						value = valueParts[1];
						values.putString(key, value);
					}
				}
			}
			// If no pair was parsed, the raw body becomes the error message.
			if (values.size() <= 0) {
				// 错误描述
				if (listener != null) {
					listener.onError(new Throwable(rawValue));
				}
			}else{
				// 授权成功
				if (listener != null) {
					listener.onComplete(values);
				}
			}

		} else {
			// 出现错误
			if (listener != null) {
				listener.onError(new Throwable());
			}
		}
	}
	
	/** 判断是否重定向 */
	private boolean interceptRedirect(WebView view, String url) {
		// The redirect can show up in both shouldOverrideUrlLoading and onPageStarted, so
		// redirected makes only the first one count.
		if (url != null && url.startsWith(redirectUri)&&!redirected) {
			redirected = true;
			view.stopLoading();
			activity.finish();
			// The token post runs off the UI thread; the raw argument is not read, so null is
			// passed.
			new Thread() {
				public void run() {
					try {
						parseAuthResult(null);
					}catch(Throwable t) {
						cn.sharesdk.framework.utils.SdkLog.error(t);
					}
				}
			}.start();
			return true;
		}
		return false;
	}
}
