/*
 * Drives VkontakteClient directly against the VK service from StandIn.service: sign-in through the
 * browser redirect, a share that uploads a photo and then posts to the wall, and profile lookups.
 * The private signIn helper authorizes, plays the user with Browser.signIn and stores the returned
 * access token, which the later calls need.
 */
package cn.sharesdk.vkontakte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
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

@RunWith(RobolectricTestRunner.class)
public class VkontakteClientTest {
	private VkontakteService vk;
	private VkontakteClient client;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		vk = StandIn.service(VkontakteService.class);
		Results.forget(VkontakteClient.class);
		client = VkontakteClient.getInstance(new ApiHost(RuntimeEnvironment.getApplication()));
		client.setClientId("test-vk-client");
	}

	private void signIn() throws Exception {
		client.authorize(results);
		Browser.signIn();
		client.setAccessToken(String.valueOf(results.next("complete 1").res.get("access_token")));
	}

	@Test
	public void signInTakesTokenAndUserFromTheRedirect() throws Exception {
		client.authorize(results);
		Browser.signIn();
		assertEquals("9000001", results.next("complete 1").res.get("user_id"));
	}

	@Test
	public void shareUploadsThePhotoThenPostsItToTheWall() throws Exception {
		signIn();
		File image = Results.image();
		client.share("9000001", false, "on the wall", image.getPath(), null, null, "https://example.com/page", 59.9f, 30.3f, results);

		HashMap<?, ?> response = (HashMap<?, ?>) results.next("complete 9").res.get("response");
		JSONObject post = vk.posts.get(vk.posts.size() - 1);
		assertEquals(post.get("post_id"), response.get("post_id"));
		assertEquals("on the wall", post.getString("message"));
		// Photo ids are numbered by how many photos the service holds, so the newest upload is
		// photo9000001_ followed by that count, photo9000001_1 after a first upload.
		String photo = "photo9000001_" + vk.photos.size();
		// The wall post attaches the photo id first and then the link, joined by a comma.
		assertEquals(photo + ",https://example.com/page", post.getString("attachments"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), vk.photos.get(photo));
	}

	@Test
	public void userInfoAndAnUnknownUser() throws Throwable {
		signIn();
		assertEquals("Stand-in", client.getUserInfo("9000001").get("first_name"));
		try {
			client.getUserInfo("1");
			throw new AssertionError("an unknown user gave a profile");
		} catch (Throwable t) {
			assertTrue(t.getMessage().contains("\"response\":[]"));
		}
	}
}
