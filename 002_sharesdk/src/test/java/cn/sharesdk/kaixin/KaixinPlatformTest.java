/*
 * Calls KaixinPlatform directly, without the Platform wrapper, so addRecord, getUserInfo,
 * getFriends and sendRequest return their HashMap to the test. Only authorize reports through
 * results. setUp calls Results.forget before getInstance, then sets the client id and redirect URI
 * on the instance it gets. signIn grants INTERNET, authorizes with results as the listener,
 * finishes the browser sign-in and copies the returned access_token into the api for the calls
 * that follow.
 */
package cn.sharesdk.kaixin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.ApiHost;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.KaiXinService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class KaixinPlatformTest {
	private KaiXinService kaixin;
	private KaixinPlatform api;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		kaixin = StandIn.service(KaiXinService.class);
		Results.forget(KaixinPlatform.class);
		api = KaixinPlatform.getInstance(new ApiHost(RuntimeEnvironment.getApplication()));
		api.setClientId("test-kaixin-key");
		api.setRedirectUri("https://app.example.com/kaixin/callback");
	}

	private void signIn() throws Exception {
		// The permission must be granted before authorize, because the first test shows that
		// without it authorize reports an error mentioning permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		api.authorize(results);
		Browser.signIn();
		// Later calls use the token set here from the completion result of action 1.
		api.setAccessToken((String) results.next("complete 1").res.get("access_token"));
	}

	@Test
	public void signInNeedsTheInternetPermission() throws Exception {
		api.authorize(results);
		assertTrue(results.next("error 1").error.getMessage().contains("permission"));
		signIn();
		// The current user's uid is checked as the integer 3000001, not as a string.
		assertEquals(3000001, api.getCurrentUser().get("uid"));
	}

	@Test
	public void addRecordAnswersTheRecordWithItsPicture() throws Exception {
		signIn();
		File image = Results.image();
		// The third argument is null, and the service reply comes back as the return value.
		HashMap<String, Object> res = api.addRecord("from part 001", image.getPath(), null);
		HashMap<String, Object> record = ((ArrayList<HashMap<String, Object>>) res.get("data")).get(0);
		assertEquals("from part 001", ((HashMap<String, Object>) record.get("main")).get("content"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), kaixin.pictures.get(String.valueOf(record.get("rid"))));
	}

	@Test
	public void userInfoByIdAndFriends() throws Exception {
		signIn();
		assertEquals(1, ((ArrayList<?>) api.getUserInfo("3000001").get("users")).size());
		// With arguments 5 and 1 the first friend listed is the second one.
		HashMap<String, Object> friends = api.getFriends(5, 1, null);
		assertEquals("Second Friend", ((ArrayList<HashMap<String, Object>>) friends.get("users")).get(0).get("name"));
	}

	@Test
	public void customCallAnswersAndAnUnsignedOneIsTheErrorReply() throws Exception {
		signIn();
		// With null params the parsed body is returned, and its total equals the service's record
		// count.
		assertEquals(kaixin.records.size(), api.sendRequest("https://api.kaixin001.com/records/me.json", "GET", null, null).get("total"));
		api.setAccessToken("revoked");
		// Once the token is one the service rejects, the error body comes back as a map holding an
		// error field rather than being thrown, and the method is given in lower case here.
		assertEquals("invalid access_token", api.sendRequest("https://api.kaixin001.com/users/me.json", "get", null, null).get("error"));
	}
}
