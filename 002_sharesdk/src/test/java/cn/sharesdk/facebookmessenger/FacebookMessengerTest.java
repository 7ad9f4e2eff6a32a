/*
 * Tests the FacebookMessenger platform, built over MessengerApi, against the FacebookService from
 * StandIn.service. It covers sign-in through the web dialog or through the Facebook app's
 * ProxyAuth activity, and sharing text, which needs a chat address. It also covers user info, a
 * paged friend list, and custom Graph calls. Custom calls are keyed by the action number passed to
 * customerProtocol, such as 100 or 101.
 */
package cn.sharesdk.facebookmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.FacebookService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class FacebookMessengerTest {
	private FacebookService facebook;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		facebook = StandIn.service(FacebookService.class);
		platform = results.platform("FacebookMessenger", MessengerApi.class);
	}

	@Test
	public void signInThroughTheWebDialog() throws Exception {
		results.signIn(platform);
		assertTrue(platform.isValid());
	}

	@Test
	public void signInThroughTheFacebookApp() throws Exception {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.facebook.katana";
		app.activityInfo.name = "com.facebook.katana.ProxyAuth";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.facebook.katana.action.AUTHORIZE").setPackage("com.facebook.katana"), app);
		platform.authorize(null);
		ShadowActivity page = shadowOf(Browser.open());
		ShadowActivity.IntentForResult sent = page.getNextStartedActivityForResult();
		assertEquals("test-facebook-key", sent.intent.getStringExtra("client_id"));
		// The app's OK reply holds the token and its lifetime in seconds; the token ends up in the
		// platform db.
		page.receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("oauth_token", "app-token").putExtra("oauth_token_expires", 3600));
		results.next("complete 1");
		assertEquals("app-token", platform.getDb().getToken());
	}

	@Test
	public void shareSendsTheTextToTheChatAddressWhichIsNeeded() throws Exception {
		results.signIn(platform);
		FacebookMessenger.ShareParams sp = new FacebookMessenger.ShareParams();
		sp.setText("hello over chat");
		platform.share(sp);
		// With no address the share fails and nothing is sent; the same params then succeed once
		// address is set.
		assertTrue(results.next("error 9").error.getMessage().startsWith("Please specify a chat user"));

		sp.set("address", "-100002@chat.facebook.com");
		platform.share(sp);
		results.next("complete 9");
		// The service records messages per chat address in sending order.
		assertEquals("hello over chat", facebook.messages.get("-100002@chat.facebook.com").get(0));
	}

	@Test
	public void userInfoFriendsAndCustomCall() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		results.next("complete 8");
		assertEquals("Stand-in User", platform.getDb().get("nickname"));
		// User info stores the work history as a JSON array string; the check looks for start_date
		// 201204 in it.
		assertTrue(platform.getDb().get("workJSONArrayStr").contains("\"start_date\":201204"));

		platform.listFriend(1, 1, null);
		// With both arguments 1, the single entry returned is the second friend, so the first is
		// skipped.
		assertEquals("Second Friend", ((ArrayList<HashMap<String, Object>>) results.next("complete 2").res.get("data")).get(0).get("name"));

		// The reply for a known Graph path completes under action 100; an unknown path fails under
		// action 101 with "Unknown path" in the message.
		platform.customerProtocol("https://graph.facebook.com/100001", "GET", 100, null, null);
		assertEquals("100001", results.next("complete 100").res.get("id"));
		platform.customerProtocol("https://graph.facebook.com/no/such", "GET", 101, null, null);
		assertTrue(results.next("error 101").error.getMessage().contains("Unknown path"));
	}
}
