/*
 * Drives InstapaperPlatform directly against the InstapaperService from StandIn.service. setUp
 * resets the cached InstapaperPlatform and InstapaperApi and gives both the consumer key and
 * secret, since the login form's web client reads them from InstapaperApi. It then signs in
 * through Browser and saves the returned access token and secret. Tests verify the account,
 * re-show the form after a wrong password, add a bookmark, and make custom calls.
 */
package cn.sharesdk.instapaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.ApiHost;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.InstapaperService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class InstapaperPlatformTest {
	private InstapaperService instapaper;
	private InstapaperPlatform api;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		instapaper = StandIn.service(InstapaperService.class);
		Results.forget(InstapaperPlatform.class);
		Results.forget(InstapaperApi.class);
		ApiHost host = new ApiHost(RuntimeEnvironment.getApplication());
		api = InstapaperPlatform.getInstance(host);
		// Consumer key and secret, needed before authorize builds the login request.
		api.saveOAuthToken("test-instapaper-key", "test-instapaper-secret");
		// the login form's web client asks part 002's InstapaperApi for the token
		InstapaperApi.getInstance(host).setToken("test-instapaper-key", "test-instapaper-secret");
		api.authorize(results);
		Browser.signIn();
		HashMap<String, Object> token = results.next("complete 1").res;
		// The access token and secret from "complete 1" are saved so the later calls are signed.
		api.saveOAuthSecret((String) token.get("oauth_token"), (String) token.get("oauth_token_secret"));
	}

	@Test
	public void signInGivesTheAccountAndAWrongPasswordShowsTheFormAgain() throws Exception {
		// verifyCredentials wraps the reply array under "fakelist"; its first entry is the
		// account.
		assertEquals("standin", ((ArrayList<HashMap<String, Object>>) api.verifyCredentials(null).get("fakelist")).get(0).get("username"));

		api.authorize(results);
		// A wrong password re-shows the form with the 401 message on the same page, which then
		// accepts the right password.
		Activity page = Browser.submitForm(Browser.open(), "standin", "wrong");
		assertTrue(Browser.form(Browser.webView(page.getWindow().getDecorView())).contains("#401: The email or password is incorrect."));
		Browser.submitForm(page, "standin", "secret");
		results.next("complete 1");
	}

	@Test
	public void addBookmark() throws Exception {
		api.addBookmark("https://news.example.com/part-001", "Part 001", "kept");
		assertEquals("https://news.example.com/part-001", instapaper.bookmarks.get(instapaper.bookmarks.size() - 1).getString("url"));
	}

	@Test
	public void customCallAnswersTheListAndTheErrorReply() throws Throwable {
		// The bookmark list comes back under "fakelist" with two entries.
		assertEquals(2, ((ArrayList<Object>) api.sendRequest("https://www.instapaper.com/api/1/bookmarks/list", "GET", null, null).get("fakelist")).size());
		try {
			api.sendRequest("https://www.instapaper.com/api/1/no/such", "POST", new HashMap<String, Object>(), null);
			fail();
		} catch (RuntimeException e) {
			// The failure arrives as a RuntimeException whose message holds a 404 status and,
			// escaped inside it, the service's error_code 1500.
			assertTrue(e.getMessage(), e.getMessage().contains("\\\"error_code\\\":1500") && e.getMessage().contains("\"status\":404"));
		}
	}
}
