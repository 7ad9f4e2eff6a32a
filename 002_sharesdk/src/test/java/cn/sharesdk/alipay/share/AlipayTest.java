/*
 * Drives Alipay sharing end to end under Robolectric. install puts an Alipay package into the
 * shadow package manager, with or without an Activity for the send intent, and each share is
 * answered by launching the app's ShareEntryActivity with an errCode. The Results object is the
 * platform's listener, and next names the event each step expects and hands back its res or error.
 * Tests cover text, image and web page shares, the app's cancel and error answers, and sharing
 * with no app or with an app that lacks the share Activity.
 */
package cn.sharesdk.alipay.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.ane.apshare.ShareEntryActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		platform = results.platform("Alipay", AlipayShareManager.class);
	}

	/**
	 * With takesShares false the package is present but nothing resolves the send intent, which
	 * the last test expects to end in AlipayNotSupportedException rather than
	 * AlipayClientNotExistException.
	 */
	private void install(boolean takesShares) {
		PackageInfo app = new PackageInfo();
		app.packageName = "com.eg.android.AlipayGphone";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		if (takesShares) {
			ResolveInfo share = new ResolveInfo();
			share.activityInfo = new ActivityInfo();
			share.activityInfo.packageName = app.packageName;
			share.activityInfo.name = "com.alipay.share.ShareActivity";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
					new Intent("com.alipay.share.sdk.SEND").setPackage(app.packageName), share);
		}
	}

	/** Shares, and answers as the Alipay app through the app's entry Activity; returns what the app received. */
	private Intent shareAndAnswer(Platform.ShareParams sp, int errCode) throws Exception {
		platform.share(sp);
		Intent sent = Browser.started();
		// The answer carries the transaction of the Intent that reached the app, so the reply is
		// tied to that share; below, errCode 0, -2 and -3 are expected to come back as complete,
		// cancel and error.
		Robolectric.buildActivity(ShareEntryActivity.class, new Intent().putExtra("errCode", errCode)
				.putExtra("errStr", "failed in the app").putExtra("transaction", sent.getStringExtra("transaction"))).setup();
		return sent;
	}

	private static Platform.ShareParams share(int type) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.set("shareType", type);
		return sp;
	}

	@Test
	public void shareTextThroughTheApp() throws Exception {
		install(true);
		assertTrue(platform.isClientValid());
		Platform.ShareParams sp = share(Platform.SHARE_TEXT);
		sp.setText("hello alipay");
		assertEquals("hello alipay", shareAndAnswer(sp, 0).getStringExtra("text"));
		results.next("complete 9");
	}

	@Test
	public void shareAnImageOrAWebPageAndTheAppsCancelOrError() throws Exception {
		install(true);
		File image = File.createTempFile("photo", ".png");
		FileOutputStream out = new FileOutputStream(image);
		// An 8 by 8 PNG is written so that the image path names a real file.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Platform.ShareParams sp = share(Platform.SHARE_IMAGE);
		sp.setImagePath(image.getPath());
		assertEquals(image.getPath(), shareAndAnswer(sp, -2).getStringExtra("imagePath"));
		results.next("cancel 9");

		sp = share(Platform.SHARE_IMAGE);
		sp.setImageUrl("https://img.example.com/alipay.png");
		// A bitmap under imageData, beside the image URL, is expected to reach the app as
		// thumbData bytes.
		sp.set("imageData", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		Intent sent = shareAndAnswer(sp, 0);
		assertEquals("https://img.example.com/alipay.png", sent.getStringExtra("imageUrl"));
		assertNotNull(sent.getByteArrayExtra("thumbData"));
		results.next("complete 9");

		sp = share(Platform.SHARE_WEBPAGE);
		sp.set("url", "https://news.example.com/alipay");
		sp.set("title", "A page");
		sent = shareAndAnswer(sp, -3);
		assertEquals("https://news.example.com/alipay", sent.getStringExtra("webpageUrl"));
		assertEquals("A page", sent.getStringExtra("title"));
		// On error, the app's errStr is expected inside the error message.
		assertTrue(results.next("error 9").error.getMessage().contains("failed in the app"));
	}

	@Test
	public void withoutTheAppOrWithOneThatTakesNoSharesTheShareIsAnError() throws Exception {
		assertFalse(platform.isClientValid());
		Platform.ShareParams sp = share(Platform.SHARE_TEXT);
		sp.setText("nowhere");
		platform.share(sp);
		assertTrue(results.next("error 9").error instanceof AlipayClientNotExistException);

		install(false);
		platform.share(sp);
		assertTrue(results.next("error 9").error instanceof AlipayNotSupportedException);
		// Neither failing share may launch anything, so no Activity was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
