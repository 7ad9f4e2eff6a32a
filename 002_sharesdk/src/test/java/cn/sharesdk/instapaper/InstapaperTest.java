/*
 * Tests the Instapaper platform over InstapaperApi against the InstapaperService from
 * StandIn.service. It covers sign-in through the login form, including a retry after a wrong
 * password, sharing a URL as a bookmark, user info, and custom calls. Share and showUser run
 * before any sign-in, and Browser.signIn completes the login they open.
 */
package cn.sharesdk.instapaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.InstapaperService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class InstapaperTest {
	private InstapaperService instapaper;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		instapaper = StandIn.service(InstapaperService.class);
		platform = results.platform("Instapaper", InstapaperApi.class);
	}

	@Test
	public void signInThroughTheLoginFormAfterAWrongPasswordShowsItAgain() throws Exception {
		platform.authorize(null);
		Activity page = Browser.submitForm(Browser.open(), "standin", "wrong");
		String form = Browser.form(Browser.webView(page.getWindow().getDecorView()));
		// After the wrong password the page stays open and the form is written back into the same
		// web view.
		assertFalse(page.isFinishing());
		assertTrue(form, form.contains("<form action=\"instapaper://login/\" method=\"get\">"));
		assertTrue(form, form.contains("#401: The email or password is incorrect."));
		// The form is put in place as content, not loaded from a URL, so the view has no last
		// loaded URL.
		assertNull(shadowOf(Browser.webView(page.getWindow().getDecorView())).getLastLoadedUrl());

		Browser.submitForm(page, "standin", "secret");
		results.next("complete 1");
		assertTrue(platform.isValid());
	}

	@Test
	public void shareAddsABookmarkAndARefusedUrlIsAnError() throws Exception {
		Instapaper.ShareParams sp = new Instapaper.ShareParams();
		sp.set("url", "https://news.example.com/long-read");
		sp.set("title", "A long read");
		sp.setText("for later");
		platform.share(sp);
		Browser.signIn();
		results.next("complete 9");
		// The share text is stored as the bookmark's description.
		assertEquals("for later", instapaper.bookmarks.get(instapaper.bookmarks.size() - 1).getString("description"));

		// The same params are reused with only the URL changed, so the refusal comes from the URL
		// alone.
		sp.set("url", "not a link");
		platform.share(sp);
		assertTrue(results.next("error 9").error.getMessage().contains("Invalid URL specified"));
	}

	@Test
	public void userInfoKeepsTheAccount() throws Exception {
		// Not signed in yet, so showUser first opens the login; afterwards the username is kept as
		// nickname and the account id as user id.
		platform.showUser(null);
		Browser.signIn();
		results.next("complete 8");
		assertEquals("standin", platform.getDb().get("nickname"));
		assertEquals("54321", platform.getDb().getUserId());
	}

	@Test
	public void customCallAnswersAndAnUnknownOneIsAnError() throws Exception {
		results.signIn(platform);
		// The list reply comes back under "fakelist" with two entries; an unknown path fails under
		// action 101 with error code 1500 in the message.
		platform.customerProtocol("https://www.instapaper.com/api/1/bookmarks/list", "POST", 100, new HashMap<String, Object>(), null);
		assertEquals(2, ((ArrayList<Object>) results.next("complete 100").res.get("fakelist")).size());

		platform.customerProtocol("https://www.instapaper.com/api/1/no/such", "GET", 101, null, null);
		assertTrue(results.next("error 101").error.getMessage().contains("1500"));
	}
}
