/*
 * Runs the KaiXin platform under Robolectric against a KaiXinService from StandIn: sign-in with a
 * refresh token, a record share with a picture, an empty share that must send nothing, user info
 * stored in the platform database, and custom API calls. Results are taken one by one from the
 * Results listener, and their kind and action must match, e.g. "complete 100" for a custom call
 * given action 100.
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
import cn.sharesdk.framework.utils.R;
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
		kaixin = StandIn.service(KaiXinService.class);
		platform = results.platform("KaiXin", KaiXinApi.class);
	}

	@Test
	public void signInKeepsTokenAndRefreshToken() throws Exception {
		results.signIn(platform);
		assertTrue(platform.isValid());
		assertNotNull(platform.getDb().get("refresh_token"));
	}

	@Test
	public void shareAddsARecordWithItsPicture() throws Exception {
		File image = Results.image();
		KaiXin.ShareParams sp = new KaiXin.ShareParams();
		sp.setText("a record from the test");
		sp.setImagePath(image.getPath());
		platform.share(sp);
		// The share starts before any sign-in; completing the page lets it go on to "complete 9".
		Browser.signIn();

		Results.Result result = results.next("complete 9");
		HashMap<String, Object> record = ((ArrayList<HashMap<String, Object>>) result.res.get("data")).get(0);
		// The record id, turned to a string, is the key under which the service stored the
		// uploaded picture.
		String rid = String.valueOf(record.get("rid"));
		assertEquals("a record from the test", ((HashMap<String, Object>) record.get("main")).get("content"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), kaixin.pictures.get(rid));
	}

	@Test
	public void emptyTextIsAnErrorAndSendsNothing() throws Exception {
		results.signIn(platform);
		// An empty ShareParams has no text, so the share fails and the record count must stay the
		// same.
		int records = kaixin.records.size();
		platform.share(new KaiXin.ShareParams());
		results.next("error 9");
		assertEquals(records, kaixin.records.size());
	}

	@Test
	public void userInfoKeepsProfileBirthdayEducationAndCareer() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		results.next("complete 8");
		assertEquals("3000001", platform.getDb().get("userID"));
		assertEquals("Stand-in User", platform.getDb().get("nickname"));
		// The birthday is kept as the decimal string of R.strToDate's result, so the expected
		// value goes through the same call.
		assertEquals(String.valueOf(R.strToDate("1985-3-12 00:00:00")), platform.getDb().get("birthday"));
		assertTrue(platform.getDb().get("educationJSONArrayStr").contains("Stand-in School"));
		assertTrue(platform.getDb().get("workJSONArrayStr").contains("\"start_date\":201005"));

		platform.showUser("3000001");
		assertEquals(1, ((ArrayList<?>) results.next("complete 8").res.get("users")).size());
	}

	@Test
	public void customCallAnswersAndItsErrorReplyIsAnError() throws Exception {
		results.signIn(platform);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("num", 5);
		platform.customerProtocol("https://api.kaixin001.com/records/me.json", "GET", 100, params, null);
		// The answer's total field must equal the number of records the service holds.
		assertEquals(kaixin.records.size(), results.next("complete 100").res.get("total"));

		platform.customerProtocol("https://api.kaixin001.com/no/such.json", "GET", 101, null, null);
		// An unknown path reaches the listener as an error for the caller's action, 101, carrying
		// the service's "no such api" message.
		assertTrue(results.next("error 101").error.getMessage().contains("no such api"));
	}
}
