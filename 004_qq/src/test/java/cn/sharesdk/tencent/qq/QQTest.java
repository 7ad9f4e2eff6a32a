/*
 * Tests both directions of the QQ share. Replies that the QQ app sends back to the app's scheme
 * open as ResultReceiver activities and must reach the listener as complete, error or cancel. A
 * ShareView click must start an intent for the QQ app. The listener pushes each callback into a
 * queue, because the click's share runs on its own thread, and next takes the entries from it in
 * order.
 */
package cn.sharesdk.tencent.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QQTest {
	/** What the listener received, as "kind action" with the reply's map or error. */
	private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
	private final PlatformActionListener listener = new PlatformActionListener() {
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			results.add(new Object[] {"complete " + action, res});
		}

		public void onError(Platform platform, int action, Throwable t) {
			results.add(new Object[] {"error " + action, t.getMessage()});
		}

		public void onCancel(Platform platform, int action) {
			results.add(new Object[] {"cancel " + action, null});
		}
	};

	@Before
	public void setUp() {
		ResultReceiver.setScheme("tencent100200");
		ResultReceiver.setPlatformListener(null, listener);
	}

	/**
	 * Waits up to 10 seconds; on a timeout the assertion fails on null before result[1] is read.
	 */
	private Object next(String kindAndAction) throws Exception {
		Object[] result = results.poll(10, TimeUnit.SECONDS);
		assertEquals(kindAndAction, result == null ? null : result[0]);
		return result[1];
	}

	private static Activity reply(String query) {
		// The scheme must match the one set in setUp, tencent100200, which is also the name
		// ShareView builds from app id 100200.
		Intent reply = new Intent(Intent.ACTION_VIEW, Uri.parse("tencent100200://response?" + query));
		return Robolectric.buildActivity(ResultReceiver.class, reply).setup().get();
	}

	@Test
	public void eachReplyOfTheQQAppReachesTheListener() throws Exception {
		Activity receiver = reply("action=shareToQQ&result=complete&response=" + Uri.encode("{\"ret\":0,\"msg\":\"ok\"}"));
		// The receiver is expected to finish itself after handling the reply.
		assertTrue(receiver.isFinishing());
		assertEquals("ok", ((HashMap<?, ?>) next("complete 9")).get("msg"));

		reply("action=shareToQzone&result=error&response=" + Uri.encode("{\"ret\":-6}"));
		// An error carries the raw response JSON as its message, not a parsed map.
		assertEquals("{\"ret\":-6}", next("error 9"));

		reply("action=shareToQQ&result=cancel");
		next("cancel 9");
	}

	@Test
	public void aClickHandsTheShareToTheQQApp() throws Exception {
		ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mqqapi");
		// Registers an activity of the QQ package that handles mqqapi VIEW intents; without it,
		// resolveActivity in ShareView finds nothing, and the listener gets an error instead of an
		// intent being started.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(qq);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(qq, filter);
		ShareView view = new ShareView(RuntimeEnvironment.getApplication());
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText("to QQ");
		view.setShare(null, "100200", sp, listener);
		view.performClick();

		Intent sent = null;
		// The click starts an ActionThread, so the started intent appears later; this polls every
		// 10 ms for up to 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; sent == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals("com.tencent.mobileqq", sent.getPackage());
		assertEquals("to QQ", sent.getData().getQueryParameter("description"));
		assertEquals("tencent100200", sent.getData().getQueryParameter("callback_name"));
	}
}
