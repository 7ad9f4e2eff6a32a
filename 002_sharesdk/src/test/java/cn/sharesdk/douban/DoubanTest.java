/*
 * Tests the Douban platform through DoubanClient under Robolectric, with Results as the listener;
 * each step reads the next expected event from it, such as complete 9 after a share. Sign-in,
 * sharing with an image from a path or a URL, the user profile, the three friend lists and a
 * custom call are checked against the statuses and images the DoubanService records. Error cases
 * use the user id 404404 or the non-numeric account standin.
 */
package cn.sharesdk.douban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import standin.DoubanService;
import standin.StandIn;

/** Part 002's Douban, with DoubanClient and DoubanWebClient. */
@RunWith(RobolectricTestRunner.class)
public class DoubanTest {
	private DoubanService douban;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		douban = StandIn.service(DoubanService.class);
		platform = results.platform("Douban", DoubanClient.class);
	}

	@Test
	public void signInKeepsTokenAndUser() throws Exception {
		results.signIn(platform);
		assertTrue(platform.isValid());
		assertEquals("1000001", platform.getDb().getUserId());
	}

	@Test
	public void shareSignsInFirstThenPostsTheImageFromAPath() throws Exception {
		File image = Results.image();
		Douban.ShareParams sp = new Douban.ShareParams();
		sp.setText("hello from part 002");
		sp.setImagePath(image.getPath());
		// The share is made while signed out, and its completion is read only after Browser.signIn
		// finishes the sign-in.
		platform.share(sp);
		Browser.signIn();

		String id = String.valueOf(results.next("complete 9").res.get("id"));
		// Status ids count from 1 in the order posted, so id 1 is index 0 of statuses.
		assertEquals("hello from part 002", douban.statuses.get(Integer.parseInt(id) - 1).getString("text"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), douban.images.get(id));
	}

	@Test
	public void shareDownloadsTheImageOfAUrl() throws Exception {
		results.signIn(platform);
		Douban.ShareParams sp = new Douban.ShareParams();
		sp.setText("first");
		sp.setImagePath(Results.image().getPath());
		platform.share(sp);
		String first = String.valueOf(results.next("complete 9").res.get("id"));

		// imageUrl is set as a public field of an anonymous subclass and points at the first
		// status's image; the test expects the second status to store the same bytes as the first.
		Douban.ShareParams again = new Douban.ShareParams() {
			public String imageUrl = "https://img.douban.com/view/status/" + first + ".jpg";
		};
		again.setText("second");
		platform.share(again);
		String second = String.valueOf(results.next("complete 9").res.get("id"));
		assertArrayEquals(douban.images.get(first), douban.images.get(second));
	}

	@Test
	public void userInfoKeepsTheProfileAndAnErrorCodeIsAnError() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		assertEquals("Stand-in User", results.next("complete 8").res.get("name"));
		// After showUser, the profile's icon is expected to be kept in the platform's db.
		assertEquals("https://img.douban.com/icon/ul1000001.jpg", platform.getDb().get("icon"));

		platform.showUser("404404");
		assertTrue(results.next("error 8").error.getMessage().contains("user_not_found"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void followingsFollowersAndBilateralFriends() throws Exception {
		results.signIn(platform);
		// Each list reports under its own event: complete 2 for followings, 11 for followers and
		// 10 for bilaterals, each with its entries under list.
		platform.listFollowings(20, 0, null);
		HashMap<String, Object> followings = results.next("complete 2").res;
		assertEquals("FOLLOWING", followings.get("type"));
		assertEquals(2, ((ArrayList<HashMap<String, Object>>) followings.get("list")).size());

		platform.listFollowers(20, 0, null);
		ArrayList<HashMap<String, Object>> followers = (ArrayList<HashMap<String, Object>>) results.next("complete 11").res.get("list");
		assertEquals("Stand-in Friend", followers.get(0).get("nickname"));

		platform.listBilaterals(20, 0, "1000002");
		HashMap<String, Object> friends = results.next("complete 10").res;
		assertEquals("FRIENDS", friends.get("type"));
		// Friend entries carry the user id as snsuid.
		assertEquals("1000003", ((ArrayList<HashMap<String, Object>>) friends.get("list")).get(0).get("snsuid"));

		// A non-numeric account is expected to end in error 2 instead of a list.
		platform.listFollowings(20, 0, "standin");
		results.next("error 2");
	}

	@Test
	public void customCallReachesTheApi() throws Exception {
		results.signIn(platform);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("text", "posted by a custom call");
		// The action code 100 given to customerProtocol is the one its completion is reported
		// under.
		platform.customerProtocol("https://api.douban.com/shuo/v2/statuses/", "POST", 100, params, null);
		results.next("complete 100");
		assertEquals("posted by a custom call", douban.statuses.get(douban.statuses.size() - 1).getString("text"));
	}
}
