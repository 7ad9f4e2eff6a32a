package cn.sharesdk.framework.authorize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.FakeActivity;

/**
 * The authorize page: a WebView that shows the platform's sign-in page and hands it to its web
 * client. Its handler loads the page's URL (message 2, the URL as its object) once the API client
 * has made it; without one, or when making it threw, the page closes with an error.
 */
public class AuthorizeContext extends FakeActivity implements Handler.Callback {
	protected BaseApi helper;
	private AuthorizeListener listener;
	private WebView webView;

	public void setAuthorizeListener(AuthorizeListener listener) {
		this.listener = listener;
	}

	/** Shows the page of this API client. */
	public void show(BaseApi helper) {
		this.helper = helper;
		show(helper.getPlatform().getContext(), null);
	}

	public BaseApi getAuthorizeHelper() {
		return helper;
	}

	/** The page's view, with the WebView that shows the sign-in page. */
	protected RegisterView createRegisterView() {
		return new RegisterView(activity);
	}

	@Override
	public void onCreate() {
		// createInstance must run before anything calls CookieSyncManager.getInstance(), so it
		// comes before the view is made.
		CookieSyncManager.createInstance(activity);
		RegisterView view = createRegisterView();
		webView = view.getWebView();
		// The API client's web client reads the final redirect, so it is set before any page
		// loads.
		webView.setWebViewClient(helper.getAuthorizeWebviewClient(this));
		activity.setContentView(view);
		// Bound to the main looper, so loadUrl, finish and the listener run on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper(), this);
		// the URL may cost the API client a request, which Android allows off the main thread only
		new Thread() {
			public void run() {
				Object url;
				try {
					url = helper.getAuthorizeUrl();
				} catch (Throwable t) {
					// A throwable travels as the message's object; handleMessage tells it from a
					// URL by its type.
					url = t;
				}
				handler.sendMessage(handler.obtainMessage(2, url));
			}
		}.start();
	}

	public boolean handleMessage(Message msg) {
		if (msg.what != 2) {
			return false;
		}
		// Anything but a String, null included, closes the page and reports an error.
		if (msg.obj instanceof String) {
			webView.loadUrl((String) msg.obj);
		} else {
			finish();
			listener.onError(msg.obj instanceof Throwable ? (Throwable) msg.obj : new Throwable("no authorize page to show"));
		}
		return true;
	}
}
