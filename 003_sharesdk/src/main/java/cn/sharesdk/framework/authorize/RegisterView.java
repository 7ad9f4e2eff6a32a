package cn.sharesdk.framework.authorize;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** The view of the authorize page: the WebView that shows the platform's sign-in page. */
public class RegisterView extends FrameLayout {
	private final WebView webView;

	public RegisterView(Context context) {
		super(context);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		addView(webView);
	}

	/**
	 * Always this same view; AuthorizeContext sets its client and loads the URL into it.
	 */
	public WebView getWebView() {
		return webView;
	}
}
