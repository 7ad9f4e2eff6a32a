package cn.sharesdk.instapaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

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

	/** Plays the user at the login form that the page shows: types the name and password and submits. */
	static void logIn(String password) throws Exception {
		Activity page = Browser.open();
		WebView view = Browser.webView(page.getWindow().getDecorView());
		ShadowWebView shadow = shadowOf(view);
		long end = System.currentTimeMillis() + 10000;
		while (shadow.getLastLoadData() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		String form = shadow.getLastLoadData().data;
		assertTrue(form, form.contains("<form action=\"instapaper://login/\" method=\"get\">"));
		shadow.getWebViewClient().shouldOverrideUrlLoading(view, "instapaper://login/?ID_SIGN=OWELJSFPWECSFEW&u=standin&p=" + password);
		while (!page.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void signInThroughTheLoginFormAndAWrongPasswordIsAnError() throws Exception {
		platform.authorize(null);
		logIn("wrong");
		results.next("error 1");

		platform.authorize(null);
		logIn("secret");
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
		logIn("secret");
		results.next("complete 9");
		assertEquals("for later", instapaper.bookmarks.get(instapaper.bookmarks.size() - 1).getString("description"));

		sp.set("url", "not a link");
		platform.share(sp);
		assertTrue(results.next("error 8").error.getMessage().contains("Invalid URL specified"));
	}

	@Test
	public void userInfoKeepsTheAccount() throws Exception {
		platform.showUser(null);
		logIn("secret");
		results.next("complete 8");
		assertEquals("standin", platform.getDb().get("nickname"));
		assertEquals("54321", platform.getDb().getUserId());
	}

	@Test
	public void customCallAnswersAndAnUnknownOneIsAnError() throws Exception {
		platform.authorize(null);
		logIn("secret");
		results.next("complete 1");
		platform.customerProtocol("https://www.instapaper.com/api/1/bookmarks/list", "POST", 100, new HashMap<String, Object>(), null);
		assertEquals(2, ((ArrayList<Object>) results.next("complete 100").res.get("fakelist")).size());

		platform.customerProtocol("https://www.instapaper.com/api/1/no/such", "GET", 101, null, null);
		assertTrue(results.next("error 101").error.getMessage().contains("1500"));
	}
}
