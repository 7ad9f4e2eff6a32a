/*
 * Checks the web sign-in of LinkedinTokenExchanger. After StandIn.start and Results.forget, a
 * fresh instance is given key, secret and redirect URI. authorize then opens a page. Either
 * Browser.signIn completes the flow, where the code is exchanged for a token, or the test feeds
 * the page's WebView client a redirect carrying another state. Both outcomes arrive in results
 * under action 1.
 */
package cn.sharesdk.linkedin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
public class LinkedinWebAuthHelperTest {
	private LinkedinTokenExchanger exchanger;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		Results.forget(LinkedinTokenExchanger.class);
		exchanger = LinkedinTokenExchanger.getInstance(new ApiHost(RuntimeEnvironment.getApplication()));
		exchanger.setAppKey("test-linkedin-key", "test-linkedin-secret", "https://app.example.com/linkedin/callback");
	}

	@Test
	public void theCodeIsExchangedForTheAccessToken() throws Exception {
		exchanger.authorize(results);
		Browser.signIn();
		// expires_in arrives as the string 5183999, not as a number.
		assertEquals("5183999", results.next("complete 1").res.get("expires_in"));
	}

	@Test
	public void aRedirectWithAnotherStateIsAnError() throws Exception {
		exchanger.authorize(results);
		// The WebView is found in the opened page's decor view, so its client can be called by
		// hand.
		WebView view = Browser.webView(Browser.open().getWindow().getDecorView());
		// The state forged does not match the one authorize sent, so the client reports an error
		// instead of exchanging the code c.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://app.example.com/linkedin/callback?code=c&state=forged");
		assertTrue(results.next("error 1").error.getMessage().startsWith("The state does not match"));
	}
}
