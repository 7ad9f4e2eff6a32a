/*
 * Tests SohuSuishenkan built over SohuApi. Sign-in stores the token and a user id, a share made
 * before sign-in waits for the browser sign-in and then adds a bookmark, and a missing url or an
 * error status from the service ends in an error. The service's status numbers are checked
 * directly: 60000 for a bookmark, 30000 for a custom user call, and 60001 inside an error message.
 */
package cn.sharesdk.sohu.suishenkan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.SohuSuishenkanService;
import standin.StandIn;

/** Part 002's SohuSuishenkan, with SohuApi and SohuAuthorizeClient. */
@RunWith(RobolectricTestRunner.class)
public class SohuSuishenkanTest {
	private SohuSuishenkanService suishenkan;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		suishenkan = StandIn.service(SohuSuishenkanService.class);
		platform = results.platform("SohuSuishenkan", SohuApi.class);
	}

	@Test
	public void signInKeepsTokenAndOpenId() throws Exception {
		results.signIn(platform);
		assertTrue(platform.isValid());
		assertEquals("6000001", platform.getDb().getUserId());
	}

	@Test
	public void shareSignsInFirstThenAddsABookmark() throws Exception {
		SohuSuishenkan.ShareParams sp = new SohuSuishenkan.ShareParams();
		// A url with two query pairs reaches the stored bookmark unchanged.
		sp.url = "https://news.example.com/a?b=c&d=e";
		sp.setText("a bookmark");
		platform.share(sp);
		Browser.signIn();

		// The completion carries status 60000 as an integer.
		assertEquals(60000, results.next("complete 9").res.get("status"));
		assertEquals("https://news.example.com/a?b=c&d=e", suishenkan.bookmarks.get(suishenkan.bookmarks.size() - 1).getString("url"));
	}

	@Test
	public void bookmarkWithoutUrlOrWithAnErrorStatusIsAnError() throws Exception {
		results.signIn(platform);
		platform.share(new SohuSuishenkan.ShareParams());
		assertTrue(results.next("error 9").error.getMessage().contains("url should not be empty"));

		SohuSuishenkan.ShareParams sp = new SohuSuishenkan.ShareParams();
		sp.url = "not a link";
		platform.share(sp);
		// The service answers not a link with status 60001, which appears in the error message.
		assertTrue(results.next("error 9").error.getMessage().contains("60001"));
	}

	@Test
	public void ownUserInfoOnly() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		assertEquals("Stand-in User", results.next("complete 8").res.get("nick"));
		// The stored profile URL ends in the same id as the user id.
		assertEquals("http://kan.sohu.com/u/6000001", platform.getDb().get("snsUserUrl"));

		// Even the signed-in user's own id given explicitly ends as error 8, while null gave the
		// profile.
		platform.showUser("6000001");
		results.next("error 8");
	}

	@Test
	public void customCallTakesTheSuccessStatuses() throws Exception {
		results.signIn(platform);
		platform.customerProtocol("https://api.sohu.com/rest/i/prv/1/user/get-basic-info", "GET", 100, null, null);
		// With null params this call completes, and its reply status is 30000.
		assertEquals(30000, results.next("complete 100").res.get("status"));
	}
}
