/*
 * Stand-in for the user at the sign-in page: opens the authorize page that the app started, asks
 * the stand-in service for the URL that the page loaded into its WebView, and hands each redirect
 * to the page's WebViewClient, as a WebView does after the user's consent; a login form that the
 * page shows instead it fills and submits. Runs under Robolectric, on its main thread.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class Browser {

	/** Waits for the page that the app starts and signs in through it; returns the page. */
	public static Activity signIn() throws Exception {
		return signIn(open());
	}

	/** Signs in through this open sign-in page; returns it. */
	public static Activity signIn(Activity page) throws Exception {
		WebView view = webView(page.getWindow().getDecorView());
		ShadowWebView shadow = shadowOf(view);
		WebViewClient client = shadow.getWebViewClient();
		String url;
		long end = System.currentTimeMillis() + 10000;
		while ((url = shadow.getLastLoadedUrl()) == null && shadow.getLastLoadData() == null && !page.isFinishing()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the sign-in page loaded no URL");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (url == null && shadow.getLastLoadData() != null) {
			// a login form of the app's own: the stand-in's user signs in
			return submitForm(page, "standin", "secret");
		}
		while (!page.isFinishing() && url != null && url.startsWith("http")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(escape(url)).openConnection();
			connection.setInstanceFollowRedirects(false);
			// Only the Location header is read and no page body is loaded; a WebView would also
			// load each page it lands on and then call onPageFinished, which is never called here.
			String location = connection.getHeaderField("Location");
			if (location == null) {
				throw new AssertionError(url + " answered " + connection.getResponseCode() + " with no redirect");
			}
			if (!client.shouldOverrideUrlLoading(view, location)) {
				client.onPageStarted(view, location, null);
			}
			url = location;
		}
		return page;
	}

	/**
	 * Fills the form that this page shows, its text and password fields with these values in turn,
	 * submits it as a GET to its action, as a user does (the WebView loads it unless the page's
	 * client takes it), and waits for the page to close or show a
	 * form again; returns it.
	 */
	public static Activity submitForm(Activity page, String... values) throws Exception {
		WebView view = webView(page.getWindow().getDecorView());
		ShadowWebView shadow = shadowOf(view);
		long end = System.currentTimeMillis() + 10000;
		while (shadow.getLastLoadData() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		ShadowWebView.LoadDataWithBaseURL shown = shadow.getLastLoadDataWithBaseURL();
		String form = form(view);
		Matcher action = Pattern.compile("<form action=\"([^\"]*)\"").matcher(form);
		if (!action.find()) {
			throw new AssertionError("the page shows no form: " + form);
		}
		// The form's method attribute is never read, whereas a browser sends the form as a POST
		// when its method says post.
		StringBuilder url = new StringBuilder(action.group(1)).append('?');
		Matcher input = Pattern.compile("<input type=\"(\\w+)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?").matcher(form);
		for (int typed = 0; input.find();) {
			String value = input.group(1).equals("hidden") ? input.group(3) : values[typed++];
			url.append(input.group(2)).append('=').append(URLEncoder.encode(value, "utf-8")).append('&');
		}
		String submit = url.substring(0, url.length() - 1);
		if (!shadow.getWebViewClient().shouldOverrideUrlLoading(view, submit)) {
			view.loadUrl(submit);
		}
		while (!page.isFinishing() && shadow.getLastLoadDataWithBaseURL() == shown && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return page;
	}

	/** The page that this WebView shows last as data, a form shown again included. */
	public static String form(WebView view) {
		ShadowWebView shadow = shadowOf(view);
		return shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data : shadow.getLastLoadData().data;
	}

	/** The URL with the characters that a URL can't hold percent-encoded, as a browser sends it. */
	private static String escape(String url) {
		StringBuilder escaped = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || "-._~:/?#[]@!$&'()*+,;=%".indexOf(c) >= 0)) {
				escaped.append(c);
			} else {
				escaped.append(String.format("%%%02X", b & 0xff));
			}
		}
		return escaped.toString();
	}

	/** Waits for the page that the app starts, and opens it. */
	public static Activity open() throws Exception {
		Intent intent = started();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the next Activity that the app starts, a page or another app; returns its intent. */
	public static Intent started() throws Exception {
		Intent intent;
		long end = System.currentTimeMillis() + 10000;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app started no Activity");
			}
			Thread.sleep(10);
		}
		return intent;
	}

	/** The WebView in this view's tree. */
	public static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
