/*
 * Runs the Sohu microblog platform under Robolectric against a SohuMicroBlogService from StandIn:
 * sign-in, text and image shares, an empty share that must send nothing, user lookups and a custom
 * POST call. Results arrive in order through the Results listener and are checked against the
 * statuses and images the service recorded.
 */
package cn.sharesdk.sohu.microblog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.SohuMicroBlogService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SohuMicroBlogTest {
	private SohuMicroBlogService sohu;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		sohu = StandIn.service(SohuMicroBlogService.class);
		platform = results.platform("SohuMicroBlog", MicroBlogApiClient.class);
	}

	@Test
	public void signInKeepsTheToken() throws Exception {
		results.signIn(platform);
		assertTrue(platform.isValid());
	}

	@Test
	public void shareTextAndShareWithImage() throws Exception {
		Platform.ShareParams sp = new SohuMicroBlog.ShareParams();
		sp.setText("just text & more");
		// The first share starts before sign-in; after Browser.signIn it completes, and the
		// ampersand in the text must arrive unchanged.
		platform.share(sp);
		Browser.signIn();
		results.next("complete 9");
		assertEquals("just text & more", sohu.statuses.get(sohu.statuses.size() - 1).getString("text"));

		File image = Results.image();
		sp.setText("with image");
		sp.setImagePath(image.getPath());
		// The second share reuses the params with an image added and needs no sign-in; the service
		// keeps the image under the returned status id.
		platform.share(sp);
		Results.Result result = results.next("complete 9");
		assertArrayEquals(Files.readAllBytes(image.toPath()), sohu.images.get(result.res.get("id")));
		assertEquals("with image", result.res.get("text"));
	}

	@Test
	public void emptyTextIsAnErrorAndSendsNothing() throws Exception {
		results.signIn(platform);
		int statuses = sohu.statuses.size();
		// ShareParams with no text fails as action 9, and the status count must stay the same.
		platform.share(new SohuMicroBlog.ShareParams());
		results.next("error 9");
		assertEquals(statuses, sohu.statuses.size());
	}

	@Test
	public void userInfoOfTheUserAndByIdAndAnUnknownId() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		results.next("complete 8");
		assertEquals("5000001", platform.getDb().get("userID"));
		assertEquals("1", platform.getDb().get("gender"));
		// Own user info stores userID, gender "1" and secretType "0" in the platform database.
		assertEquals("0", platform.getDb().get("secretType"));

		platform.showUser("5000001");
		assertEquals("Stand-in User", results.next("complete 8").res.get("screen_name"));
		platform.showUser("1");
		// An unknown id, 1, arrives as an error for action 8 with a "user not found" message.
		assertTrue(results.next("error 8").error.getMessage().contains("user not found"));
	}

	@Test
	public void customCallPostsWithTheToken() throws Exception {
		results.signIn(platform);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("status", "posted by a custom call");
		platform.customerProtocol("https://api.t.sohu.com/statuses/update.json", "POST", 100, params, null);
		results.next("complete 100");
		assertEquals("posted by a custom call", sohu.statuses.get(sohu.statuses.size() - 1).getString("text"));
	}
}
