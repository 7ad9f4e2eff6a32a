/*
 * Checks the Dropbox platform under Robolectric through three sign-in routes: the web page, the
 * Dropbox app's login activity, and the web fallback when no app resolves. It also covers the
 * state check on redirects, user info, and sharing an image or a file. Each test takes the
 * DropboxService from StandIn.service and a Platform built by Results.platform over DropboxClient.
 * Outcomes are read back in order from the Results queue. Keys are "complete N", "error N" or
 * "cancel N", where N matches the action run: 1 for sign-in, 8 for user info, 9 for share.
 */
package cn.sharesdk.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.DropboxService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
	/** The debug certificate, one of the two that DropboxSsoProcessor accepts. */
	private static final String DEBUG_CERTIFICATE = "308201e53082014ea00302010202044e17e115300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303730393035303331375a170d3431303730313035303331375a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d003081890281810096759fe5abea6a0757039b92adc68d672efa84732c3f959408e12efa264545c61f23141026a6d01eceeeaa13ec7087087e5894a3363da8bf5c69ed93657a6890738a80998e4ca22dc94848f30e2d0e1890000ae2cddf543b20c0c3828deca6c7944b5ecd21a9d18c988b2b3e54517dafbc34b48e801bb1321e0fa49e4d575d7f0203010001300d06092a864886f70d0101050500038181002b6d4b65bcfa6ec7bac97ae6d878064d47b3f9f8da654995b8ef4c385bc4fbfbb7a987f60783ef0348760c0708acd4b7e63f0235c35a4fbcd5ec41b3b4cb295feaa7d5c27fa562a02562b7e1f4776b85147be3e295714986c4a9a07183f48ea09ae4d3ea31b88d0016c65b93526b9c45f2967c3d28dee1aff5a5b29b9c2c8639";
	/**
	 * Service handle whose files map, keyed by upload path, is where the share test finds the
	 * uploaded bytes.
	 */
	private DropboxService dropbox;
	private Platform platform;
	/**
	 * Collects the platform callbacks in arrival order; JUnit builds a new test instance per test
	 * method, so each test starts with an empty queue.
	 */
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		dropbox = StandIn.service(DropboxService.class);
		platform = results.platform("Dropbox", DropboxClient.class);
	}

	@Test
	public void signInThroughTheWebPageKeepsTheBearerToken() throws Exception {
		// Runs the default web sign-in; afterwards the stored token secret holds the token type
		// "bearer" and the user id holds the account's uid.
		results.signIn(platform);
		assertTrue(platform.isValid());
		assertEquals("bearer", platform.getDb().getTokenSecret());
		assertEquals("7000001", platform.getDb().getUserId());
	}

	@Test
	public void signInThroughTheDropboxAppHandsItsReplyOn() throws Exception {
		PackageInfo app = new PackageInfo();
		app.packageName = "com.dropbox.android";
		// The package is signed with DEBUG_CERTIFICATE so it passes the certificate check made
		// before the app route is chosen.
		app.signatures = new Signature[] {new Signature(DEBUG_CERTIFICATE)};
		ResolveInfo login = new ResolveInfo();
		login.activityInfo = new ActivityInfo();
		login.activityInfo.packageName = app.packageName;
		login.activityInfo.name = "com.dropbox.android.AuthActivity";
		// Both steps are needed: the package must be installed with its signature, and an activity
		// in it must resolve the AUTHENTICATE_V2 intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent("com.dropbox.android.AUTHENTICATE_V2").setPackage(app.packageName), login);
		DropboxClient client = DropboxClient.getInstance(platform);
		client.setOAuthKeys("test-dropbox-key", "test-dropbox-secret", null);
		client.setClientSecret("test-dropbox-secret");
		client.authorize(results, false);

		// Browser.open returns the page authorize started; the intent that page launched next is
		// the request to the app, carrying the consumer key under CONSUMER_KEY.
		Activity page = Browser.open();
		Intent sent = shadowOf(page).getNextStartedActivity();
		assertEquals("com.dropbox.android.AUTHENTICATE_V1", sent.getAction());
		assertEquals("test-dropbox-key", sent.getStringExtra("CONSUMER_KEY"));
		// Feeds the app's reply to the page as a new intent; its ACCESS_TOKEN comes out as
		// oauth_token in "complete 1" and the page then finishes.
		new Instrumentation().callActivityOnNewIntent(page, new Intent().putExtra("ACCESS_TOKEN", "app-token")
				.putExtra("ACCESS_SECRET", "app-secret").putExtra("UID", "7000001"));
		assertEquals("app-token", results.next("complete 1").res.get("oauth_token"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void withoutTheAppTheSignInFallsBackToTheWebPage() throws Exception {
		// No Dropbox package is installed here, so authorize falls back to the web page; the first
		// page opened is already finishing, and Browser.signIn completes the web flow.
		DropboxClient client = DropboxClient.getInstance(platform);
		client.setClientId("test-dropbox-key");
		client.setRedirectUri("https://app.example.com/dropbox/callback");
		client.setClientSecret("test-dropbox-secret");
		client.authorize(results, false);
		assertTrue(Browser.open().isFinishing());
		Browser.signIn();
		assertEquals("bearer", results.next("complete 1").res.get("token_type"));
	}

	@Test
	public void aRedirectWithAnotherStateIsAnErrorAndADenialACancel() throws Exception {
		// Each iteration starts a fresh authorize and hands one redirect to that page's
		// WebViewClient: first a code whose state differs from the one sent, then an access_denied
		// error.
		String[] redirects = {"?code=c1&state=other", "?error=access_denied"};
		for (String redirect : redirects) {
			platform.authorize(null);
			Activity page = Browser.open();
			WebView view = Browser.webView(page.getWindow().getDecorView());
			WebViewClient client = shadowOf(view).getWebViewClient();
			client.shouldOverrideUrlLoading(view, "https://app.example.com/dropbox/callback" + redirect);
		}
		// Results arrive in loop order: the mismatched state fails with "state mismatch", then the
		// denial is reported as a cancel, not an error.
		assertEquals("state mismatch", results.next("error 1").error.getMessage());
		results.next("cancel 1");
	}

	@Test
	public void userInfoNamesTheAccount() throws Exception {
		results.signIn(platform);
		// Passing null asks for the signed-in account; its display_name is also stored in the
		// platform db as nickname.
		platform.showUser(null);
		assertEquals("Stand-in User", results.next("complete 8").res.get("display_name"));
		assertEquals("Stand-in User", platform.getDb().get("nickname"));
	}

	@Test
	public void shareUploadsTheImageElseTheFile() throws Exception {
		results.signIn(platform);
		File image = Results.image();
		// Three shares in turn: imagePath uploads under /Photos/<name>, filePath alone uploads to
		// /<name>, and params with neither fail as "error 9".
		Dropbox.ShareParams sp = new Dropbox.ShareParams();
		sp.setImagePath(image.getPath());
		platform.share(sp);
		assertEquals("/Photos/" + image.getName(), results.next("complete 9").res.get("path"));
		// Compares the bytes the service received with the file on disk.
		assertArrayEquals(Files.readAllBytes(image.toPath()), dropbox.files.get("/Photos/" + image.getName()));

		sp = new Dropbox.ShareParams();
		sp.filePath = image.getPath();
		platform.share(sp);
		assertEquals("/" + image.getName(), results.next("complete 9").res.get("path"));

		platform.share(new Dropbox.ShareParams());
		assertEquals("Neither filePath nor imagePath is exist", results.next("error 9").error.getMessage());
	}
}
