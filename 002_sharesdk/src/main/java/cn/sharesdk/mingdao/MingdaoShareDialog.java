package cn.sharesdk.mingdao;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.RegisterView;

import java.util.HashMap;

/**
 * The share page of Mingdao: it shows the share URL (with the link, text and image) in a WebView;
 * once the user posts, Mingdao's page goes to /share/done with the post's id, or with an error.
 */
public class MingdaoShareDialog extends FakeActivity {
	private String url;
	private boolean post;
	private PlatformActionListener listener;

	/** The share page's URL; with post, its query is posted to the page instead of sent in the URL. */
	public void setUrl(String url, boolean post) {
		this.url = url;
		this.post = post;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate() {
		RegisterView view = new RegisterView(activity);
		WebView webView = view.getWebView();
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Only the /share/done path is taken over, on any host; other pages load as usual.
				if (!"/share/done".equals(uri.getPath())) {
					return false;
				}
				finish();
				// An error parameter wins over an id, and the listener gets null for the platform.
				if (uri.getQueryParameter("error") != null) {
					listener.onError(null, Platform.ACTION_SHARE, new Throwable(uri.getQueryParameter("error")));
				} else {
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("id", uri.getQueryParameter("id"));
					listener.onComplete(null, Platform.ACTION_SHARE, res);
				}
				return true;
			}
		});
		activity.setContentView(view);
		if (post) {
			// With post, the URL must hold a '?': the part before it is the address, and the part
			// after it is posted as the body.
			webView.postUrl(url.substring(0, url.indexOf('?')), url.substring(url.indexOf('?') + 1).getBytes());
		} else {
			webView.loadUrl(url);
		}
	}
}
