/*
 * Runs the NetEase microblog platform under Robolectric against a NetEaseService from StandIn:
 * sign-in, a two-step image share, user info for the signed-in user and by name, and a custom POST
 * call. Each result is taken in order from the Results listener and checked against the images and
 * statuses the service recorded.
 */
package cn.sharesdk.netease.microblog;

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
import cn.sharesdk.framework.utils.R;
import standin.Browser;
import standin.NetEaseService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NetEaseMicroBlogTest {
	private NetEaseService netease;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		netease = StandIn.service(NetEaseService.class);
		platform = results.platform("NetEaseMicroBlog", NetEaseApi.class);
	}

	@Test
	public void signInKeepsTheToken() throws Exception {
		results.signIn(platform);
		assertTrue(platform.isValid());
	}

	@Test
	public void shareUploadsTheImageFirstThenPostsItsLinkWithTheText() throws Exception {
		File image = Results.image();
		Platform.ShareParams sp = new NetEaseMicroBlog.ShareParams();
		sp.setText("status with image");
		sp.setImagePath(image.getPath());
		platform.share(sp);
		Browser.signIn();

		Results.Result result = results.next("complete 9");
		String link = "http://126.fm/img" + netease.images.size();
		assertEquals(link + " status with image", result.res.get("text"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), netease.images.get(link));

		// The same params are reused with the image cleared; the platform is now signed in, so
		// this share goes straight to a plain status.
		sp.setImagePath(null);
		sp.setText("text only");
		platform.share(sp);
		results.next("complete 9");
		assertEquals("text only", netease.statuses.get(netease.statuses.size() - 1).getString("text"));
	}

	@Test
	public void userInfoOfTheUserAndByNameAndAnUnknownName() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		results.next("complete 8");
		assertEquals("4000001", platform.getDb().get("userID"));
		assertEquals("1", platform.getDb().get("secretType"));
		assertEquals("0", platform.getDb().get("gender"));
		// snsregat holds the decimal string of R.parseTwitterDate's result for the registration
		// date, so the expected value is built through that call.
		assertEquals(String.valueOf(R.parseTwitterDate("Tue Mar 01 10:00:00 +0800 2011")), platform.getDb().get("snsregat"));

		platform.showUser("standin");
		assertEquals("4000001", results.next("complete 8").res.get("id"));
		platform.showUser("nobody");
		// An unknown name arrives as an error for action 8 whose message names user_not_exist.
		assertTrue(results.next("error 8").error.getMessage().contains("user_not_exist"));
	}

	@Test
	public void customCallPostsWithTheToken() throws Exception {
		results.signIn(platform);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("status", "posted by a custom call");
		platform.customerProtocol("https://api.t.163.com/statuses/update.json", "POST", 100, params, null);
		results.next("complete 100");
		assertEquals("posted by a custom call", netease.statuses.get(netease.statuses.size() - 1).getString("text"));
	}
}
