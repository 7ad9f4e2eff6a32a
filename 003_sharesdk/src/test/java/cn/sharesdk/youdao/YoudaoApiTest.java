/*
 * Tests YoudaoApi's OAuth 1 sign-in and its signed calls against the notes service from
 * StandIn.service, in the sandbox environment. setUp registers the app key and secret with the
 * service and then hands the same pair to the API. The signIn helper stores the token and token
 * secret that the sign-in result carries, and every later call depends on them.
 */
package cn.sharesdk.youdao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.ApiHost;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.StandIn;
import standin.YoudaoService;

@RunWith(RobolectricTestRunner.class)
public class YoudaoApiTest {
	private YoudaoService youdao;
	private YoudaoApi api;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		youdao = StandIn.service(YoudaoService.class);
		// Registered first, so that the service knows the key and secret the API signs with below.
		youdao.apps.put("test-youdao-key", "test-youdao-secret");
		Results.forget(YoudaoApi.class);
		api = YoudaoApi.getInstance(new ApiHost(RuntimeEnvironment.getApplication()));
		api.setAppKeyAndSecret("test-youdao-key", "test-youdao-secret");
		api.setServerEnvironment("sandbox");
		api.setRedirectUri("https://app.example.com/youdao/callback");
	}

	private void signIn() throws Exception {
		api.authorize(results);
		Browser.signIn();
		Results.Result signedIn = results.next("complete 1");
		api.setTokenAndSecret((String) signedIn.res.get("oauth_token"), (String) signedIn.res.get("oauth_token_secret"));
	}

	@Test
	public void signInThroughOAuthOne() throws Exception {
		signIn();
		assertEquals("standin", api.getUserInfo(null).get("user"));
	}

	@Test
	public void signInAgainAndCallsInOneSecondAreSignedAnew() throws Exception {
		signIn();
		// A second sign-in replaces the stored token pair; the two profile reads that follow run
		// back to back, often within the same second, and both must succeed.
		signIn();
		assertEquals("standin", api.getUserInfo(null).get("user"));
		assertEquals("standin", api.getUserInfo(null).get("user"));
	}

	@Test
	public void createANoteWithAnUploadedResource() throws Exception {
		signIn();
		File image = Results.image();
		// The upload returns the resource's URL, which the note's content embeds in an img tag;
		// the service keeps the uploaded bytes under that URL.
		String url = String.valueOf(api.uploadResource(image.getPath()).get("url"));
		HashMap<String, Object> created = api.createNote("A note", "<img src=\"" + url + "\"/> text", "me", null, null);

		Map<String, String> note = youdao.notes.get(youdao.notes.size() - 1);
		assertEquals(note.get("path"), created.get("path"));
		assertEquals("A note", note.get("title"));
		assertEquals("<img src=\"" + url + "\"/> text", note.get("content"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), youdao.resources.get(url));
	}

	@Test
	public void customRequestsAndTheErrorOfAnUnsignedSession() throws Exception {
		signIn();
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("content", "by a custom request");
		api.request("https://sandbox.note.youdao.com/yws/open/note/create.json", "POST", fields, null);
		assertEquals("by a custom request", youdao.notes.get(youdao.notes.size() - 1).get("content"));
		assertEquals("standin", api.request("https://sandbox.note.youdao.com/yws/open/user/get.json", "GET", null, null).get("user"));

		// With a token the service does not know, getUserInfo returns the service's error code in
		// its map rather than throwing.
		api.setTokenAndSecret("revoked", "");
		assertEquals("207", api.getUserInfo(null).get("error"));
	}
}
