/*
 * Runs the Renren platform under Robolectric against a RenrenService from StandIn. It signs in
 * either through the app from RenrenApp or through the web page, then checks a photo-then-feed
 * share, profile storage and custom calls. Every test except the app one goes through
 * signInThroughTheWeb, which opens the page before signing in. Results are read in order from the
 * Results listener.
 */
package cn.sharesdk.renren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import cn.sharesdk.framework.utils.R;
import standin.Browser;
import standin.RenrenApp;
import standin.RenrenService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RenrenTest {
	private RenrenService renren;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		renren = StandIn.service(RenrenService.class);
		platform = results.platform("Renren", RenrenPlatform.class);
	}

	/** Without the Renren app the sign-in through it fails, and the web page signs in instead. */
	private void signInThroughTheWeb() throws Exception {
		platform.authorize(null);
		Browser.open();
		Browser.signIn();
		results.next("complete 1");
	}

	@Test
	public void signInThroughTheAppsAccount() throws Exception {
		RenrenApp.install();
		platform.authorize(null);
		Activity page = Browser.open();
		// The app approves the request, the sign-in completes as action 1, and the page that
		// launched the app finishes.
		RenrenApp.approve();
		results.next("complete 1");
		assertTrue(page.isFinishing());
		assertEquals("7000001", platform.getDb().getUserId());
		// An app sign-in leaves a token ending in "-7000001", the user id.
		assertTrue(platform.getDb().getToken().endsWith("-7000001"));
	}

	@Test
	public void signInThroughTheWebThenTheSessionKey() throws Exception {
		signInThroughTheWeb();
		assertTrue(platform.isValid());
		assertEquals("7000001", platform.getDb().getUserId());
		// After a web sign-in the token is also stored under oauth_token.
		assertEquals(platform.getDb().getToken(), platform.getDb().get("oauth_token"));
	}

	@Test
	public void shareUploadsThePhotoThenPutsTheFeed() throws Exception {
		signInThroughTheWeb();
		File image = Results.image();
		Renren.ShareParams sp = new Renren.ShareParams();
		sp.title = "a title";
		sp.titleUrl = "https://news.example.com/1";
		sp.comment = "look";
		sp.setText("the description");
		sp.setImagePath(image.getPath());
		platform.share(sp);

		results.next("complete 9");
		assertArrayEquals(Files.readAllBytes(image.toPath()), renren.photos.get(String.valueOf(renren.photos.size())));
		JSONObject last = renren.feeds.get(renren.feeds.size() - 1);
		// The shared text becomes the feed's description and titleUrl its targetUrl.
		assertEquals("the description", last.getString("description"));
		assertEquals("http://fmn.rrimg.com/photos/" + renren.photos.size() + "_large.jpg", last.getString("imageUrl"));
		assertEquals("https://news.example.com/1", last.getString("targetUrl"));
	}

	@Test
	public void userInfoKeepsTheProfile() throws Exception {
		signInThroughTheWeb();
		platform.showUser(null);
		results.next("complete 8");
		assertEquals("Stand-in User", platform.getDb().get("nickname"));
		assertEquals("1", platform.getDb().get("gender"));
		// The birthday is kept as the decimal string of R.dateStrToLong for 1990-03-05; education
		// and work are kept as JSON array strings.
		assertEquals(String.valueOf(R.dateStrToLong("1990-03-05")), platform.getDb().get("birthday"));
		assertTrue(platform.getDb().get("educationJSONArrayStr").contains("\"background\":4"));
		assertTrue(platform.getDb().get("workJSONArrayStr").contains("\"start_date\":201200"));
	}

	@Test
	public void customCallAndItsErrorReply() throws Exception {
		signInThroughTheWeb();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", 7000001);
		platform.customerProtocol("https://api.renren.com/v2/user/get", "GET", 100, params, null);
		assertTrue(results.next("complete 100").res.containsKey("response"));

		platform.customerProtocol("https://api.renren.com/v2/feed/put", "POST", 101, params, null);
		// Posting a feed with only a userId fails as action 101; params is then changed in place
		// to the unknown user 9 for the third call.
		results.next("error 101");
		params.put("userId", 9);
		platform.customerProtocol("https://api.renren.com/v2/user/get", "GET", 102, params, null);
		assertTrue(results.next("error 102").error.getMessage().contains("no such user"));
	}
}
