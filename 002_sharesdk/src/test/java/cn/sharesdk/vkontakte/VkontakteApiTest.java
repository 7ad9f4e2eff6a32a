/*
 * Calls VkontakteApi directly. setUp runs Results.forget, gets an instance for the application,
 * sets the client id, starts authorize with results as the listener, finishes the browser sign-in
 * and copies the access_token into the api, so each test starts signed in. getUserInfo and
 * getFriends return maps or throw. shareContent reports to results and throws when given neither
 * text nor image.
 */
package cn.sharesdk.vkontakte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.ApiHost;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.StandIn;
import standin.VkontakteService;

/** Part 001's VkontakteApi over 003's VkontakteWebviewClient. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class VkontakteApiTest {
	private VkontakteService vk;
	private VkontakteApi api;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		vk = StandIn.service(VkontakteService.class);
		Results.forget(VkontakteApi.class);
		api = VkontakteApi.getInstance(new ApiHost(RuntimeEnvironment.getApplication()));
		api.setClientId("test-vk-client");
		api.startAuthorize(results);
		Browser.signIn();
		api.setAccessToken(String.valueOf(results.next("complete 1").res.get("access_token")));
	}

	@Test
	public void signInGivesTheUser() throws Throwable {
		assertEquals("Stand-in", api.getUserInfo("9000001").get("first_name"));
	}

	@Test
	public void shareUploadsThePhotoThenPostsToTheWall() throws Exception {
		File image = Results.image();
		// Every argument other than the user id, text and image path is false, null or 0f.
		api.shareContent("9000001", false, "from part 001", image.getPath(), null, null, null, 0f, 0f, results);
		results.next("complete 9");
		JSONObject post = vk.posts.get(vk.posts.size() - 1);
		assertEquals("from part 001", post.getString("message"));
		// The attachment is photo, the owner id, an underscore and the photo count, as in
		// photo9000001_1 after one upload, and it is also the key under which the service stored
		// the bytes.
		assertEquals("photo9000001_" + vk.photos.size(), post.getString("attachments"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), vk.photos.get(post.getString("attachments")));
	}

	@Test
	public void friendsFromTheOffset() throws Throwable {
		HashMap<String, Object> response = (HashMap<String, Object>) api.getFriends("9000001", 5, 1).get("response");
		// With 5 and 1 the first item is the second friend, while count still gives all 2.
		assertEquals(2, response.get("count"));
		assertEquals("Second", ((ArrayList<HashMap<String, Object>>) response.get("items")).get(0).get("first_name"));
	}

	@Test
	public void anEmptyShareAndAnUnknownUserAreThrown() throws Throwable {
		try {
			api.shareContent("9000001", false, null, null, null, null, null, 0f, 0f, results);
			// This AssertionError would be caught by the block below, and its message would then
			// fail the assertEquals.
			throw new AssertionError("an empty share was sent");
		} catch (Throwable t) {
			assertEquals("both text and image are null", t.getMessage());
		}
		try {
			api.getUserInfo("1");
			throw new AssertionError("an unknown user gave a profile");
		} catch (Throwable t) {
			// For an unknown user the thrown message contains the reply's empty response array.
			assertTrue(t.getMessage().contains("\"response\":[]"));
		}
	}
}
