/*
 * Signs a test app in to the YoudaoService through YoudaoNoteApi's sign-in page before each test
 * and sets the returned token on the client. The tests then check the user profile, a note made
 * with an uploaded image, and a custom request along with the error of an unknown API path.
 */
package cn.sharesdk.youdao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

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

/** Part 001's YoudaoNoteApi: OAuth 2 sign-in, then calls with the token. */
@RunWith(RobolectricTestRunner.class)
public class YoudaoNoteApiTest {
	private YoudaoService youdao;
	private YoudaoNoteApi api;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		youdao = StandIn.service(YoudaoService.class);
		// The key and secret registered here are the ones the client is given below, so the
		// service knows the app.
		youdao.apps.put("test-youdao-key", "test-youdao-secret");
		Results.forget(YoudaoNoteApi.class);
		api = YoudaoNoteApi.getInstance(new ApiHost(RuntimeEnvironment.getApplication()));
		api.setAppCredentials("test-youdao-key", "test-youdao-secret");
		api.setEnvironment("sandbox");
		api.setRedirectUri("https://app.example.com/youdao/callback");
		api.startAuthorize(results);
		Browser.signIn();
		// startAuthorize reports into results; after Browser.signIn has gone through the page, the
		// token is read from the result labelled "complete 1".
		api.setAccessToken((String) results.next("complete 1").res.get("accessToken"));
	}

	@Test
	public void signInGivesTheUser() throws Exception {
		assertEquals("standin", api.getUserInfo(null).get("user"));
	}

	@Test
	public void createANoteWithAnUploadedResource() throws Exception {
		File image = Results.image();
		String url = String.valueOf(api.uploadResource(image.getPath()).get("url"));
		HashMap<String, Object> created = api.createNote("A 001 note", "<img src=\"" + url + "\"/>", "me", null, null);
		// The service's last note is the one just created, so its path must equal the path the
		// client returned.
		assertEquals(youdao.notes.get(youdao.notes.size() - 1).get("path"), created.get("path"));
		assertEquals("A 001 note", youdao.notes.get(youdao.notes.size() - 1).get("title"));
		// The service keeps uploaded bytes by their URL, and they must equal the image file's
		// bytes.
		assertArrayEquals(Files.readAllBytes(image.toPath()), youdao.resources.get(url));
	}

	@Test
	public void customRequestsAndTheErrorOfAnUnknownApi() throws Throwable {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("content", "by a custom request");
		api.apiRequest("https://sandbox.note.youdao.com/yws/open/note/create.json", "POST", fields, null);
		assertEquals("by a custom request", youdao.notes.get(youdao.notes.size() - 1).get("content"));
		// An unknown path comes back as a map with error "1002" rather than as a thrown exception.
		assertEquals("1002", api.apiRequest("https://sandbox.note.youdao.com/yws/open/no/such.json", "GET", null, null).get("error"));
	}
}
