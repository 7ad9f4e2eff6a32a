/*
 * Checks FlickrApi's authorize web view on its own host. A web sign-in ends in "complete 1" with
 * the username. A callback carrying oauth_problem=user_refused ends in "error 1". A page load that
 * fails is loaded again at the failing URL.
 */
package cn.sharesdk.flickr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.ApiHost;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FlickrAuthorizeWebViewTest {
	private FlickrApi api;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		Results.forget(FlickrApi.class);
		api = FlickrApi.create(new ApiHost(RuntimeEnvironment.getApplication()));
		// The callback URL given here is the one the test later feeds to the page, so the web
		// client treats it as the end of the flow.
		api.setAppKey("test-flickr-key", "test-flickr-secret", "https://app.example.com/flickr/callback");
	}

	@Test
	public void theCallbackIsExchangedForTheAccessTokenAndADeclinedOneIsAnError() throws Exception {
		api.authorize(results);
		Browser.signIn();
		assertEquals("standin", results.next("complete 1").res.get("username"));

		api.authorize(results);
		WebView view = Browser.webView(Browser.open().getWindow().getDecorView());
		// The refusal arrives on the callback URL with no token, and is reported as an error
		// rather than a completion.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://app.example.com/flickr/callback?oauth_problem=user_refused");
		results.next("error 1");
	}

	@Test
	public void aFailedPageIsLoadedAgain() throws Exception {
		api.authorize(results);
		WebView view = Browser.webView(Browser.open().getWindow().getDecorView());
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the client reacts by loading the failing URL
		// again, which becomes the view's last loaded URL.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "no network", "https://www.flickr.com/retry");
		assertEquals("https://www.flickr.com/retry", shadowOf(view).getLastLoadedUrl());
	}
}
