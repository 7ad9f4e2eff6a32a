/*
 * Tests the FourSquare platform over FoursquareApi against the FourSquareService from
 * StandIn.service. It covers token sign-in, a check-in at a new venue with a photo, user info, and
 * followings. Followings need the user id from an earlier showUser. Share runs before sign-in, and
 * Browser.signIn completes the sign-in it opens.
 */
package cn.sharesdk.foursquare;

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
import standin.FourSquareService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class FourSquareTest {
	private FourSquareService foursquare;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		foursquare = StandIn.service(FourSquareService.class);
		platform = results.platform("FourSquare", FoursquareApi.class);
	}

	@Test
	public void signInTakesTheTokenFromTheRedirect() throws Exception {
		results.signIn(platform);
		assertTrue(platform.isValid());
	}

	@Test
	public void shareChecksInAtANewVenueWithAPhoto() throws Exception {
		File image = Results.image();
		FourSquare.ShareParams sp = new FourSquare.ShareParams();
		sp.venueName = "Part 002 Cafe";
		sp.latitude = 40.7f;
		// A venue name plus latitude and longitude describe a new venue; leaving them all out
		// fails the share.
		sp.longitude = -74.0f;
		sp.setText("tea here");
		sp.setImagePath(image.getPath());
		platform.share(sp);
		Browser.signIn();

		Results.Result result = results.next("complete 9");
		// The check-in id is "c" followed by the count of check-ins after this share; for example,
		// the first check-in gives "c1". The photo is stored under that id, and the returned URL
		// is built from it.
		String checkin = "c" + foursquare.checkins.size();
		assertEquals("Part 002 Cafe", foursquare.checkins.get(foursquare.checkins.size() - 1).getJSONObject("venue").getString("name"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), foursquare.photos.get(checkin));
		assertEquals("https://irs.4sqi.net/img/general/" + checkin + ".jpg", result.res.get("url"));

		sp = new FourSquare.ShareParams();
		sp.setText("nowhere");
		platform.share(sp);
		// With no venue name or coordinates the share fails before any check-in, with this
		// message.
		assertEquals("venueName or latitude or longtitude is empty or null!", results.next("error 9").error.getMessage());
	}

	@Test
	public void userInfoIsKeptAndAnUnknownUserIsAnError() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		assertEquals("2000001", results.next("complete 8").res.get("id"));
		// The user's icon URL is kept in the db, built from the 100x100 size and the user id
		// 2000001.
		assertEquals("https://irs.4sqi.net/img/user/100x100/2000001.jpg", platform.getDb().get("icon"));

		platform.showUser("404");
		// User "404" is unknown to the service, which answers with a param_error.
		assertTrue(results.next("error 8").error.getMessage().contains("param_error"));
	}

	@Test
	public void followingsNeedTheUserThenPageThroughFriends() throws Exception {
		results.signIn(platform);
		platform.listFollowings(1, 0, null);
		// Followings need the user id, which only showUser stores, so this first call fails.
		results.next("error 2");

		platform.showUser(null);
		results.next("complete 8");
		platform.listFollowings(1, 1, null);
		HashMap<String, Object> res = results.next("complete 2").res;
		// With both arguments 1, the page holds the second friend, and nextCursor is returned as
		// "2_true".
		assertEquals("2_true", res.get("nextCursor"));
		assertEquals("Second", ((ArrayList<HashMap<String, Object>>) res.get("list")).get(0).get("nickname"));
	}
}
