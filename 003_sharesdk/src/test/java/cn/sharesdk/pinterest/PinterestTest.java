/*
 * Checks that the Pinterest platform shares by handing a PIN_IT intent to the installed Pinterest
 * app, and that it fails without the app or without an image. Results.platform clears the
 * PinterestShareHelper singleton, and no test signs in.
 */
package cn.sharesdk.pinterest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;

@RunWith(RobolectricTestRunner.class)
public class PinterestTest {
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		platform = results.platform("Pinterest", PinterestShareHelper.class);
	}

	private static void installPinterest() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.pinterest";
		// Installs a com.pinterest package with version code 16 through the shadow package
		// manager, so the platform finds the app.
		info.versionCode = 16;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void pinIntentReachesTheAppWithImageAndText() throws Exception {
		installPinterest();
		Platform.ShareParams sp = new Pinterest.ShareParams();
		sp.setText("a pin");
		sp.setImagePath(Results.image().getPath());
		platform.share(sp);
		// The share completes before the intent is inspected: the activity Browser.open returns is
		// already finishing, and the started intent carries the description, partner id and a
		// content URI for the image.
		results.next("complete 9");

		assertTrue(Browser.open().isFinishing());
		Intent pin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.pinterest.action.PIN_IT", pin.getAction());
		assertEquals("a pin", pin.getStringExtra("com.pinterest.EXTRA_DESCRIPTION"));
		assertEquals("test-pinterest-client", pin.getStringExtra("com.pinterest.EXTRA_PARTNER_ID"));
		assertEquals("content", ((Uri) pin.getParcelableExtra("com.pinterest.EXTRA_URI")).getScheme());
	}

	@Test
	public void withoutTheAppOrAnImageTheShareIsAnError() throws Exception {
		platform.share(new Pinterest.ShareParams());
		assertTrue(results.next("error 9").error instanceof PinterestClientNotExistException);

		installPinterest();
		Pinterest.ShareParams sp = new Pinterest.ShareParams();
		// With the app present but only a url and no image path, the error becomes
		// ImageNotFoundException.
		sp.url = "https://example.com/page";
		platform.share(sp);
		assertTrue(results.next("error 9").error instanceof ImageNotFoundException);
	}
}
