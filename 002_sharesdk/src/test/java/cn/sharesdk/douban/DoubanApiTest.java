/*
 * Tests DoubanApi directly, without a Platform. Each test starts signed in, with the access token
 * from the browser sign-in set on the client by hand. Replies are checked against what the
 * DoubanService records: its statuses and the images it keeps by status id.
 */
package cn.sharesdk.douban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import standin.DoubanService;
import standin.StandIn;

/** Part 001's DoubanApi, an API client of its own, over 003's DoubanAuthorizeClient. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class DoubanApiTest {
	private DoubanService douban;
	private DoubanApi api;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		douban = StandIn.service(DoubanService.class);
		Results.forget(DoubanApi.class);
		api = DoubanApi.getInstance(new ApiHost(RuntimeEnvironment.getApplication()));
		api.setClientInfo("test-douban-key", "test-douban-secret");
		api.setRedirectUri("https://app.example.com/douban/callback");
		// authorize must come before Browser.signIn, which completes the sign-in that event
		// complete 1 then reports; its access_token is passed to setAccessToken so the later calls
		// carry it.
		api.authorize(results);
		Browser.signIn();
		api.setAccessToken((String) results.next("complete 1").res.get("access_token"));
	}

	@Test
	public void signInGivesTheOwnUser() throws Exception {
		assertEquals("1000001", new JSONObject(api.requestUserInfo(null)).getString("id"));
	}

	@Test
	public void publishStatusWithAnImage() throws Exception {
		File image = Results.image();
		String id = new JSONObject(api.publishStatus("from part 001", image.getPath())).getString("id");
		// The service keeps uploaded images by the status id of the reply, so the stored bytes
		// must match the file's.
		assertArrayEquals(Files.readAllBytes(image.toPath()), douban.images.get(id));
	}

	@Test
	public void friendsTakeNumericIdsOnly() throws Exception {
		assertEquals(2, ((ArrayList<HashMap<String, Object>>) api.getFollowing("1000001").get("fakelist")).size());
		assertEquals(2, ((ArrayList<HashMap<String, Object>>) api.getFollowers("1000003").get("fakelist")).size());
		assertEquals("1000003", ((ArrayList<HashMap<String, Object>>) api.getFollowInCommon("1000002").get("fakelist")).get(0).get("id"));
		// A non-numeric id such as standin is answered with null rather than an exception.
		assertNull(api.getFollowing("standin"));
	}

	@Test
	public void customCallAndItsErrorReply() throws Throwable {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("text", "by a custom call");
		api.httpRequest("https://api.douban.com/shuo/v2/statuses/", "POST", params, null);
		assertEquals("by a custom call", douban.statuses.get(douban.statuses.size() - 1).getString("text"));
		try {
			// With no params the status has no text, and the service's text_required error is
			// expected to surface as a RuntimeException.
			api.httpRequest("https://api.douban.com/shuo/v2/statuses/", "POST", null, null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("text_required"));
		}
	}
}
