/*
 * Tests the Mingdao platform built by results.platform over MingdaoPlatform on both sign-in
 * routes. With no com.mingdao package installed it signs in through the web, and once such a
 * package is installed through Robolectric's package manager it signs in through the app. Share
 * goes through a share page driven by two Browser.signIn calls, and the post the service keeps is
 * compared field by field. The profile test edits the service's user object and restores it in a
 * finally block, so a failed assertion still leaves the old values behind.
 */
package cn.sharesdk.mingdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.MingdaoService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MingdaoTest {
	private MingdaoService mingdao;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		mingdao = StandIn.service(MingdaoService.class);
		platform = results.platform("Mingdao", MingdaoPlatform.class);
	}

	@Test
	public void withoutTheAppSignInIsThroughTheWeb() throws Exception {
		assertFalse(platform.isClientValid());
		results.signIn(platform);
		assertTrue(platform.isValid());
		// On the web route the stored expiry is 86400.
		assertEquals(86400, platform.getDb().getExpiresIn());
	}

	@Test
	public void signInThroughTheMingdaoAppOrItsCancel() throws Exception {
		PackageInfo app = new PackageInfo();
		app.packageName = "com.mingdao";
		// Version code 37 is enough for isClientValid to return true.
		app.versionCode = 37;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		assertTrue(platform.isClientValid());
		// Cancel goes first and OK second, each answered with the same reply extras, so after the
		// loop the events are taken as cancel 1 and then complete 1.
		for (int resultCode : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			// A null argument still sends outcomes to results, which the platform was built with.
			platform.authorize(null);
			ShadowActivity page = shadowOf(Browser.open());
			ShadowActivity.IntentForResult sent = page.getNextStartedActivityForResult();
			// The intent handed to the app carries the app key.
			assertEquals("test-mingdao-key", sent.intent.getStringExtra("app_key"));
			page.receiveResult(sent.intent, resultCode, new Intent().putExtra("access_token", "app-token")
					.putExtra("expires_in", "7200").putExtra("refresh_token", "app-refresh"));
			// Drops the activities the application recorded as started before the next round opens
			// its page.
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		}
		results.next("cancel 1");
		results.next("complete 1");
		assertEquals("app-token", platform.getDb().getToken());
	}

	@Test
	public void shareGoesThroughTheSharePageWithTheImageAndTheDefaultText() throws Exception {
		File image = Results.image();
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.set("url", "https://news.example.com/mingdao?id=7&lang=en");
		sp.setImagePath(image.getPath());
		platform.share(sp);
		// Browser.signIn is driven twice, once more than in a plain sign-in, before the share's
		// completion is read.
		Browser.signIn();
		Browser.signIn();
		// The returned id is the post count as a string, so the new post is the last in the list.
		assertEquals(String.valueOf(mingdao.posts.size()), results.next("complete 9").res.get("id"));
		Map<String, String> post = mingdao.posts.get(mingdao.posts.size() - 1);
		// No title was set, so the post gets the default title.
		assertEquals("Share to Mingdao", post.get("title"));
		assertEquals("https://news.example.com/mingdao?id=7&lang=en", post.get("url"));
		assertEquals(image.toURI().toString().replace("file:/", "file:///"), post.get("pic"));

		platform.share(new Platform.ShareParams());
		// Without a url the share fails with url is needed.
		assertEquals("url is needed", results.next("error 9").error.getMessage());
	}

	@Test
	public void userInfoKeepsTheProfileAndWork() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		results.next("complete 8");
		assertEquals("Stand-in User", platform.getDb().get("nickname"));
		// The service's gender 2 is stored as "1".
		assertEquals("1", platform.getDb().get("gender"));
		assertTrue(platform.getDb().get("workJSONArrayStr").contains("\"start_date\":201007"));

		// With birth removed and gender set to 1, the profile still completes and the stored
		// gender becomes "0".
		Object birth = mingdao.user.remove("birth");
		mingdao.user.put("gender", 1);
		try {
			platform.showUser(null);
			results.next("complete 8");
			assertEquals("0", platform.getDb().get("gender"));
		} finally {
			// The chained put relies on put returning the user object, and it restores birth and
			// gender 2.
			mingdao.user.put("birth", birth).put("gender", 2);
		}
	}
}
