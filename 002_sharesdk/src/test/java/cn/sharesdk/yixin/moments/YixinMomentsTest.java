/*
 * Tests the YixinMoments platform over YixinImpl, installing the im.yixin package at chosen
 * version codes through Robolectric's package manager. The client check fails with no app and with
 * version 1, and each case gives its own exception type on share. It passes with version 2. A
 * share with version 2 starts an intent for the app, and the test answers by building
 * YXEntryActivity with that intent's transaction extra and error code 0, after which results get
 * complete 9.
 */
package cn.sharesdk.yixin.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.ane.yxapi.YXEntryActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import cn.sharesdk.yixin.utils.YixinClientNotExistException;
import cn.sharesdk.yixin.utils.YixinImpl;
import cn.sharesdk.yixin.utils.YixinTimelineNotSupportedException;
import standin.Browser;

@RunWith(RobolectricTestRunner.class)
public class YixinMomentsTest {
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		platform = results.platform("YixinMoments", YixinImpl.class);
	}

	/**
	 * Called more than once in one test to move the app from one version code to another.
	 */
	private void install(int versionCode) {
		PackageInfo app = new PackageInfo();
		app.packageName = "im.yixin";
		app.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
	}

	private static YixinMoments.ShareParams moments(String text) {
		YixinMoments.ShareParams sp = new YixinMoments.ShareParams();
		sp.setText(text);
		return sp;
	}

	@Test
	public void theClientCheckNeedsAnAppThatSharesToMoments() throws Exception {
		assertFalse(platform.isClientValid());
		platform.share(moments("no app"));
		// With no app the share is reported as YixinClientNotExistException.
		assertTrue(results.next("error 9").error instanceof YixinClientNotExistException);

		install(1);
		assertFalse(platform.isClientValid());
		platform.share(moments("old app"));
		// Version 1 fails the check, and the share is reported as
		// YixinTimelineNotSupportedException.
		assertTrue(results.next("error 9").error instanceof YixinTimelineNotSupportedException);

		install(2);
		assertTrue(platform.isClientValid());
	}

	@Test
	public void shareGoesToTheAppWhoseAnswerReachesTheListener() throws Exception {
		install(2);
		platform.share(moments("to my moments"));
		Intent sent = Browser.started();
		assertEquals("im.yixin", sent.getPackage());
		// The scene extra is 1 here, and 0 is the default if it were missing.
		assertEquals(1, sent.getIntExtra("scene", 0));
		assertEquals("to my moments", sent.getStringExtra("text"));

		// The answer copies the transaction extra from the sent intent and sets errCode 0, and
		// setup creates and starts the activity before complete 9 is read.
		Robolectric.buildActivity(YXEntryActivity.class, new Intent()
				.putExtra("_yxmessage_transaction", sent.getStringExtra("_yxmessage_transaction")).putExtra("_yxmessage_errCode", 0)).setup();
		results.next("complete 9");
	}
}
