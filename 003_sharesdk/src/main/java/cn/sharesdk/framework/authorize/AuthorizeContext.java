package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import cn.sharesdk.framework.BaseApi;

import java.util.HashMap;

/** The authorize page: a WebView that shows the platform's sign-in page and hands it to its web client. */
public class AuthorizeContext extends Activity {
	private static final HashMap<String, BaseApi> waiting = new HashMap<String, BaseApi>();
	private BaseApi helper;

	public static void show(BaseApi helper) {
		String key = helper.getPlatform().getName();
		synchronized (waiting) {
			waiting.put(key, helper);
		}
		Context context = helper.getPlatform().getContext();
		Intent intent = new Intent(context, AuthorizeContext.class);
		intent.putExtra("platform", key);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public BaseApi getAuthorizeHelper() {
		return helper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (waiting) {
			helper = waiting.remove(getIntent().getStringExtra("platform"));
		}
		if (helper == null) {
			finish();
			return;
		}
		CookieSyncManager.createInstance(this);
		final WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(helper.getAuthorizeWebviewClient(this));
		setContentView(webView);
		// the URL may cost the API client a request, which Android allows off the main thread only
		new Thread() {
			public void run() {
				final String url = helper.getAuthorizeUrl();
				runOnUiThread(new Runnable() {
					public void run() {
						if (url != null) {
							webView.loadUrl(url);
						} else {
							finish();
							helper.getAuthorizeListener().onError(new Throwable("no authorize page to show"));
						}
					}
				});
			}
		}.start();
	}
}
