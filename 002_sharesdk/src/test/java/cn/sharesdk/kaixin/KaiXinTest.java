/*
 * Drives the KaiXin platform, built by results.platform over KaiXinClient, against the
 * KaiXinService taken from StandIn. It covers sign-in, sharing, the profile, friend and following
 * lists, and custom calls. Each test makes a Platform call and then reads its outcome from
 * results.next under a label such as "complete 9" or "error 9". The service object is kept so the
 * test can compare what the platform sent with what the service stored, such as picture bytes
 * keyed by record id.
 */
package cn.sharesdk.kaixin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import standin.KaiXinService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class KaiXinTest {
	private KaiXinService kaixin;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		// Kept so assertions can read the service's stored records and pictures.
		kaixin = StandIn.service(KaiXinService.class);
		platform = results.platform("KaiXin", KaiXinClient.class);
	}

	@Test
	public void signInKeepsTokenAndRefreshToken() throws Exception {
		results.signIn(platform);
		assertTrue(platform.isValid());
		// The refresh token has to land in the platform's db beside the access token.
		assertNotNull(platform.getDb().get("refresh_token"));
	}

	@Test
	public void shareAddsARecordWithItsPictureAndEmptyTextIsAnError() throws Exception {
		File image = Results.image();
		KaiXin.ShareParams sp = new KaiXin.ShareParams();
		sp.setText("a record from part 002");
		sp.setImagePath(image.getPath());
		platform.share(sp);
		// This test has not signed in yet, so the browser sign-in runs here, between the share
		// call and reading its outcome.
		Browser.signIn();

		// The share's completion result holds a data list, and its first entry is the added
		// record, with the text under main.content and its id under rid.
		HashMap<String, Object> record = ((ArrayList<HashMap<String, Object>>) results.next("complete 9").res.get("data")).get(0);
		assertEquals("a record from part 002", ((HashMap<String, Object>) record.get("main")).get("content"));
		// The picture the service filed under that rid must match the image file byte for byte.
		assertArrayEquals(Files.readAllBytes(image.toPath()), kaixin.pictures.get(String.valueOf(record.get("rid"))));

		// An empty ShareParams has no text, so the same share call ends in an error with this
		// message, not in a completion.
		platform.share(new KaiXin.ShareParams());
		assertEquals("Share text should not be empty or null!", results.next("error 9").error.getMessage());
	}

	@Test
	public void userInfoKeepsTheProfile() throws Exception {
		results.signIn(platform);
		// A null argument asks for the signed-in user, so the result name comes from the service
		// and the db takes the user id.
		platform.showUser(null);
		assertEquals("Stand-in User", results.next("complete 8").res.get("name"));
		assertEquals("3000001", platform.getDb().getUserId());
		// The work list is stored as JSON text, so start_date 201005 is matched as a raw
		// substring.
		assertTrue(platform.getDb().get("workJSONArrayStr").contains("\"start_date\":201005"));
	}

	@Test
	public void friendListStartsAtCountTimesPage() throws Exception {
		results.signIn(platform);
		// With count 1 and page 1 the list starts at offset 1 × 1 = 1, so the first user is the
		// second friend, while total still counts both.
		platform.listFriend(1, 1, null);
		HashMap<String, Object> res = results.next("complete 2").res;
		assertEquals("Second Friend", ((ArrayList<HashMap<String, Object>>) res.get("users")).get(0).get("name"));
		assertEquals(2, res.get("total"));
	}

	@Test
	public void followingsGiveTheUsersAndTheNextCursor() throws Exception {
		results.signIn(platform);
		platform.listFollowings(1, 0, null);
		HashMap<String, Object> res = results.next("complete 2").res;
		assertEquals("1_false", res.get("nextCursor"));
		HashMap<String, Object> friend = ((ArrayList<HashMap<String, Object>>) res.get("list")).get(0);
		assertEquals("3000002", friend.get("snsuid"));
		// The birthday comes back as the string form of R.strToDate, so the expected value is
		// built with the same call.
		assertEquals(String.valueOf(cn.sharesdk.framework.utils.R.strToDate("1990-1-2 00:00:00")), friend.get("birthday"));

		platform.listFollowings(1, 1, null);
		// Only the cursor text is checked: page 0 gives 1_false and page 1 gives 2_true.
		assertEquals("2_true", results.next("complete 2").res.get("nextCursor"));
	}

	@Test
	public void customCallAnswersAndItsErrorReplyIsAnError() throws Exception {
		results.signIn(platform);
		// The outcome is labeled with action code 100 as passed in, and the reply's total must
		// equal the service's record count.
		platform.customerProtocol("https://api.kaixin001.com/records/me.json", "GET", 100, new HashMap<String, Object>(), null);
		assertEquals(kaixin.records.size(), results.next("complete 100").res.get("total"));

		// An unknown path with null params ends as error 101 carrying the service's reply text.
		platform.customerProtocol("https://api.kaixin001.com/no/such.json", "GET", 101, null, null);
		assertTrue(results.next("error 101").error.getMessage().contains("no such api"));
	}
}
