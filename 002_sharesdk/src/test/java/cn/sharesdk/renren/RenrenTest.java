/*
 * Runs the Renren platform over RenrenApi against the RenrenService from StandIn. It covers
 * sign-in through the Renren app or the web, four kinds of share, the profile, the friend and
 * following lists, and custom calls. signInThroughTheWeb is the setup most tests share: authorize
 * with a null argument, open the page, finish the browser sign-in, and take complete 1 before the
 * test's own calls. Share assertions read the newest entry of the service's feeds, shares or
 * photos lists.
 */
package cn.sharesdk.renren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.RenrenApp;
import standin.RenrenService;
import standin.StandIn;

/** Part 001's Renren, with its RenrenApi, over 003's web client and app sign-in processor. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class RenrenTest {
	private RenrenService renren;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		renren = StandIn.service(RenrenService.class);
		platform = results.platform("Renren", RenrenApi.class);
	}

	private void signInThroughTheWeb() throws Exception {
		platform.authorize(null);
		Browser.open();
		Browser.signIn();
		results.next("complete 1");
	}

	@Test
	public void signInThroughTheAppsAccountWhenTheClientIsValid() throws Exception {
		assertFalse(platform.isClientValid());
		RenrenApp.install();
		// isClientValid is false before RenrenApp.install and true after it.
		assertTrue(platform.isClientValid());
		platform.authorize(null);
		// The opened page is kept so the test can check that approving in the app finishes it.
		Activity page = Browser.open();
		RenrenApp.approve();
		results.next("complete 1");
		assertTrue(page.isFinishing());
		// The token from the app route ends with -7000001.
		assertTrue(platform.getDb().getToken().endsWith("-7000001"));
	}

	@Test
	public void signInThroughTheWebKeepsTheSession() throws Exception {
		signInThroughTheWeb();
		assertEquals("7000001", platform.getDb().getUserId());
		// The web session keeps the token a second time, under oauth_token.
		assertEquals(platform.getDb().getToken(), platform.getDb().get("oauth_token"));
	}

	@Test
	public void shareIsAFeedALinkAPhotoOrAStatus() throws Exception {
		signInThroughTheWeb();
		Renren.ShareParams sp = new Renren.ShareParams();
		sp.title = "a title";
		sp.titleUrl = "https://news.example.com/1";
		sp.comment = "look";
		sp.setText("the feed");
		// With title, titleUrl, comment and text all set, the share becomes a feed whose
		// description is the text.
		platform.share(sp);
		results.next("complete 9");
		assertEquals("the feed", renren.feeds.get(renren.feeds.size() - 1).getString("description"));

		sp = new Renren.ShareParams();
		sp.set("url", "https://news.example.com/2");
		// With only a url set, the share goes to the shares list with that url.
		platform.share(sp);
		results.next("complete 9");
		assertEquals("https://news.example.com/2", renren.shares.get(renren.shares.size() - 1).getString("url"));

		File image = Results.image();
		sp = new Renren.ShareParams();
		sp.setImagePath(image.getPath());
		platform.share(sp);
		results.next("complete 9");
		// With only an image set, the service files the bytes under the photo count as a string,
		// so the first photo is under "1".
		assertArrayEquals(Files.readAllBytes(image.toPath()), renren.photos.get(String.valueOf(renren.photos.size())));

		sp = new Renren.ShareParams();
		sp.setText("a status");
		platform.share(sp);
		results.next("complete 9");
		// With only text set, the share is a status, also kept in shares, under content.
		assertEquals("a status", renren.shares.get(renren.shares.size() - 1).getString("content"));
	}

	@Test
	public void userInfoKeepsTheProfile() throws Exception {
		signInThroughTheWeb();
		platform.showUser(null);
		results.next("complete 8");
		assertEquals("Stand-in User", platform.getDb().get("nickname"));
		// The profile's gender is stored as the string "1".
		assertEquals("1", platform.getDb().get("gender"));
	}

	@Test
	public void friendListAndFollowingsPageThroughFriends() throws Exception {
		signInThroughTheWeb();
		platform.listFriend(1, 1, null);
		// listFriend with count 1 and page 1 gives id 7000003 first, as an integer.
		assertEquals(7000003, ((ArrayList<HashMap<String, Object>>) results.next("complete 2").res.get("response")).get(0).get("id"));

		platform.listFollowings(1, 0, null);
		HashMap<String, Object> followings = results.next("complete 2").res;
		// With page 0 the cursor is 1_false, and the first user has snsuid 7000002 and gender "0".
		assertEquals("1_false", followings.get("nextCursor"));
		HashMap<String, Object> user = ((ArrayList<HashMap<String, Object>>) followings.get("list")).get(0);
		assertEquals("7000002", user.get("snsuid"));
		assertEquals("0", user.get("gender"));
	}

	@Test
	public void customCallAndItsErrorReply() throws Exception {
		signInThroughTheWeb();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("content", "by a custom call");
		platform.customerProtocol("https://api.renren.com/v2/status/put", "POST", 100, params, null);
		// The POST's content comes back in the response object.
		assertEquals("by a custom call", ((HashMap<String, Object>) results.next("complete 100").res.get("response")).get("content"));

		// This path with null params ends as error 101.
		platform.customerProtocol("https://api.renren.com/v2/share/url/put", "POST", 101, null, null);
		results.next("error 101");
		// userId is added to the same map, so this GET also sends content, and the service answers
		// no such user.
		params.put("userId", 9);
		platform.customerProtocol("https://api.renren.com/v2/user/get", "GET", 102, params, null);
		assertTrue(results.next("error 102").error.getMessage().contains("no such user"));
	}
}
