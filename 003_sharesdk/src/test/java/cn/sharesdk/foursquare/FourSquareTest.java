/*
 * Runs the FourSquare platform under Robolectric against a FourSquareService from StandIn,
 * covering redirect sign-in, a check-in share with a photo, a share refused for lack of a venue,
 * and user lookups. Outcomes are read from the Results queue in arrival order and compared with
 * the venues, check-ins and photos the service recorded.
 */
package cn.sharesdk.foursquare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
public class FourSquareTest {
	private FourSquareService foursquare;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		foursquare = StandIn.service(FourSquareService.class);
		platform = results.platform("FourSquare", FourSquareApi.class);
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
		sp.venueName = "Stand-in Cafe";
		sp.latitude = -33.9f;
		sp.longitude = 151.2f;
		sp.setText("coffee here");
		sp.setImagePath(image.getPath());
		// Sharing before any sign-in leaves the page open; Browser.signIn finishes it and the
		// share result follows directly.
		platform.share(sp);
		Browser.signIn();

		Results.Result result = results.next("complete 9");
		assertEquals("Stand-in Cafe", foursquare.venues.get(foursquare.venues.size() - 1).getString("name"));
		// The checks assume check-in ids are "c" plus the check-in count, so the first is "c1",
		// which keys both the stored photo and the returned url.
		String checkin = "c" + foursquare.checkins.size();
		assertEquals("coffee here", foursquare.checkins.get(foursquare.checkins.size() - 1).getString("shout"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), foursquare.photos.get(checkin));
		assertEquals("https://irs.4sqi.net/img/general/" + checkin + ".jpg", result.res.get("url"));
	}

	@Test
	public void shareWithoutAVenueIsAnErrorAndSendsNothing() throws Exception {
		results.signIn(platform);
		// Counting venues before the share shows that the failed share, which set only text and no
		// venue name or coordinates, added no venue.
		int venues = foursquare.venues.size();
		Platform.ShareParams sp = new FourSquare.ShareParams();
		sp.setText("nowhere");
		platform.share(sp);
		results.next("error 9");
		assertEquals(venues, foursquare.venues.size());
	}

	@Test
	public void userInfoIsKeptAndAnUnknownUserIsAnError() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		Results.Result own = results.next("complete 8");
		assertEquals("2000001", own.res.get("id"));
		assertEquals("Stand-in", platform.getDb().get("nickname"));
		assertEquals("https://irs.4sqi.net/img/user/100x100/2000001.jpg", platform.getDb().get("icon"));
		// Own user info fills the platform database: nickname, an icon url built from the id
		// 2000001, and gender "1".
		assertEquals("1", platform.getDb().get("gender"));

		platform.showUser("404");
		assertTrue(results.next("error 8").error.getMessage().contains("Must provide a valid user ID"));
	}
}
