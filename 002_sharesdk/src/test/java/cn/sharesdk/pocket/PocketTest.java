/*
 * Tests Pocket built by results.platform over PocketApi. Web sign-in exchanges an approved request
 * token, a share made before sign-in waits for the browser sign-in and then adds the item, and a
 * missing or refused url ends in an error. Share values are given as public fields of anonymous
 * ShareParams subclasses, and the stored items show they are picked up from there.
 */
package cn.sharesdk.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.PocketService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PocketTest {
	private PocketService pocket;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		pocket = StandIn.service(PocketService.class);
		platform = results.platform("Pocket", PocketApi.class);
	}

	@Test
	public void signInExchangesTheApprovedRequestToken() throws Exception {
		results.signIn(platform);
		assertTrue(platform.isValid());
		assertEquals("standin", platform.getDb().get("nickname"));
	}

	@Test
	public void shareSignsInFirstThenAddsTheItemWithItsTags() throws Exception {
		// url, title and tags are public fields of an anonymous subclass rather than values passed
		// through setters.
		Pocket.ShareParams sp = new Pocket.ShareParams() {
			public String url = "https://news.example.com/story";
			public String title = "A story";
			public String[] tags = {"news", "later"};
		};
		platform.share(sp);
		// No sign-in has happened, so the item is added only after this browser sign-in.
		Browser.signIn();

		results.next("complete 9");
		assertEquals("https://news.example.com/story", pocket.items.get(pocket.items.size() - 1).getString("normal_url"));
		// Tags keep their order: index 1 is later.
		assertEquals("later", pocket.items.get(pocket.items.size() - 1).getJSONArray("tags").getString(1));
	}

	@Test
	public void shareWithoutUrlOrWithARefusedUrlIsAnError() throws Exception {
		results.signIn(platform);
		platform.share(new Pocket.ShareParams());
		assertTrue(results.next("error 9").error.getMessage().contains("url is necessary"));

		Pocket.ShareParams sp = new Pocket.ShareParams() {
			public String url = "not a link";
		};
		platform.share(sp);
		// A url the service refuses is reported as response is null, not as the service's own
		// message.
		assertEquals("response is null", results.next("error 9").error.getMessage());
	}
}
