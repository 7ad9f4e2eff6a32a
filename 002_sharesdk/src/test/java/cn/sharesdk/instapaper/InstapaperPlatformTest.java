package cn.sharesdk.instapaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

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
		api.saveOAuthToken("test-instapaper-key", "test-instapaper-secret");
		// the login form's web client asks part 002's InstapaperApi for the token
		InstapaperApi.getInstance(host).setToken("test-instapaper-key", "test-instapaper-secret");
		api.authorize(results);
		Browser.signIn();
		HashMap<String, Object> token = results.next("complete 1").res;
		api.saveOAuthSecret((String) token.get("oauth_token"), (String) token.get("oauth_token_secret"));
	}

	@Test
	public void signInGivesTheAccount() throws Exception {
		assertEquals("standin", ((ArrayList<HashMap<String, Object>>) api.verifyCredentials(null).get("fakelist")).get(0).get("username"));
	}

	@Test
	public void addBookmark() throws Exception {
		api.addBookmark("https://news.example.com/part-001", "Part 001", "kept");
		assertEquals("https://news.example.com/part-001", instapaper.bookmarks.get(instapaper.bookmarks.size() - 1).getString("url"));
	}

	@Test
	public void customCallAnswersTheListAndTheErrorReply() throws Throwable {
		assertEquals(2, ((ArrayList<Object>) api.sendRequest("https://www.instapaper.com/api/1/bookmarks/list", "GET", null, null).get("fakelist")).size());
		assertTrue(api.sendRequest("https://www.instapaper.com/api/1/no/such", "POST", new HashMap<String, Object>(), null).containsKey("error_code"));
	}
}
