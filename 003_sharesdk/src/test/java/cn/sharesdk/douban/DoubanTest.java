/*
 * Robolectric tests of the Douban platform reached through ShareSDK, covering sign-in, sharing
 * text with an image, user info, an expired token, a declined sign-in, an error reply and a custom
 * API call. Each test gets the platform by name and routes its results to a Results listener. It
 * reads them in order with next, asserting the kind and the action number. The douban object holds
 * the statuses and images the platform posted, which the tests compare with what they sent.
 */
package cn.sharesdk.douban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import cn.sharesdk.framework.ShareSDK;
import standin.Browser;
import standin.DoubanService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DoubanTest {
	private DoubanService douban;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		douban = StandIn.service(DoubanService.class);
		Results.forget(DoubanApi.class);
		platform = ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), "Douban");
		platform.setPlatformActionListener(results);
	}

	/**
	 * Shared by the tests that need a session; authorization is expected to complete with action
	 * 1.
	 */
	private void signIn() throws Exception {
		platform.authorize(null);
		Browser.signIn();
		Results.Result result = results.next();
		assertEquals("complete 1", result.kind + " " + result.action);
	}

	@Test
	public void signInKeepsTheIssuedToken() throws Exception {
		signIn();
		assertTrue(platform.isValid());
		// Sign-in stores the user's id in the platform's db.
		assertEquals("1000001", platform.getDb().get("userID"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void shareSignsInFirstThenPostsTextAndImage() throws Exception {
		File image = File.createTempFile("photo", ".png");
		image.deleteOnExit();
		// The first four bytes are the PNG signature that R.getBmpFormat looks for.
		Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		Platform.ShareParams sp = new Douban.ShareParams();
		sp.setText("hello from the test");
		sp.setImagePath(image.getPath());
		// share is called without a prior sign-in; the first result read is the share's, with
		// action 9.
		platform.share(sp);
		Browser.signIn();

		Results.Result result = results.next();
		assertEquals("complete 9", result.kind + " " + result.action);
		String id = String.valueOf(result.res.get("id"));
		// Status ids are 1-based positions in douban.statuses, so id 1 is the first status posted.
		assertEquals("hello from the test", douban.statuses.get(Integer.parseInt(id) - 1).getString("text"));
		// The uploaded bytes must match the file exactly.
		assertArrayEquals(Files.readAllBytes(image.toPath()), douban.images.get(id));
		HashMap<String, Object> media = ((ArrayList<HashMap<String, Object>>) ((ArrayList<HashMap<String, Object>>)
				result.res.get("attachments")).get(0).get("media")).get(0);
		assertEquals("https://img.douban.com/view/status/" + id + ".jpg", media.get("src"));
	}

	@Test
	public void userInfoOfTheUserAndById() throws Exception {
		signIn();
		// showUser(null) asks for the signed-in user and is expected to complete with action 8 and
		// to store the nickname and icon in the db.
		platform.showUser(null);
		Results.Result own = results.next();
		assertEquals("complete 8", own.kind + " " + own.action);
		assertEquals("Stand-in User", platform.getDb().get("nickname"));
		assertEquals("https://img.douban.com/icon/ul1000001.jpg", platform.getDb().get("icon"));

		// For a lookup by id, only the reply's uid is checked.
		platform.showUser("1000001");
		Results.Result byId = results.next();
		assertEquals("standin", byId.res.get("uid"));
	}

	@Test
	public void expiredSessionSignsInAgainBeforeTheAction() throws Exception {
		signIn();
		String first = platform.getDb().getToken();
		// A negative expiry makes the stored token expired; the test expects showUser to sign in
		// again and end with a different token.
		platform.getDb().putExpiresIn(-1);
		platform.showUser(null);
		Browser.signIn();
		Results.Result user = results.next();
		assertEquals("complete 8", user.kind + " " + user.action);
		assertNotEquals(first, platform.getDb().getToken());
	}

	@Test
	public void declinedSignInIsACancel() throws Exception {
		platform.authorize(null);
		Activity page = Browser.open();
		WebView view = Browser.webView(page.getWindow().getDecorView());
		// Calls onPageStarted directly with a redirect carrying error=access_denied, which is
		// expected to report a cancel of action 1 and to finish the page.
		shadowOf(view).getWebViewClient().onPageStarted(view,
				"https://app.example.com/douban/callback?error=access_denied", null);
		Results.Result result = results.next();
		assertEquals("cancel 1", result.kind + " " + result.action);
		assertTrue(page.isFinishing());
	}

	@Test
	public void replyCarryingCodeIsAnError() throws Exception {
		signIn();
		// This id's reply is expected to come back as an error of action 8 whose message contains
		// user_not_found.
		platform.showUser("404404");
		Results.Result result = results.next();
		assertEquals("error 8", result.kind + " " + result.action);
		assertTrue(result.error.getMessage().contains("user_not_found"));
	}

	@Test
	public void customCallReachesTheApi() throws Exception {
		signIn();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("text", "posted by a custom call");
		// customerProtocol with action 100 posts the params to the URL; the last status recorded
		// must hold their text.
		platform.customerProtocol("https://api.douban.com/shuo/v2/statuses/", "POST", 100, params, null);
		Results.Result result = results.next();
		assertEquals("complete 100", result.kind + " " + result.action);
		assertEquals("posted by a custom call", douban.statuses.get(douban.statuses.size() - 1).getString("text"));
	}
}
