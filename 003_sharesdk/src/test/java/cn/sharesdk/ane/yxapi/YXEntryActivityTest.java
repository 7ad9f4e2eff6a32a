/*
 * Checks under Robolectric that the Yixin callback intent, when it launches YXEntryActivity,
 * leaves the Activity finishing. It also checks that a subclass overriding onReceiveMessageFromYX
 * receives a YXMessage whose data holds the intent's extras.
 */
package cn.sharesdk.ane.yxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.sharesdk.yixin.utils.YXMessage;

@RunWith(RobolectricTestRunner.class)
public class YXEntryActivityTest {

	/** The entry Activity of an app that reads what it receives. */
	public static class Reading extends YXEntryActivity {
		/**
		 * Set by the override so that the test can read what arrived.
		 */
		YXMessage received;

		@Override
		public void onReceiveMessageFromYX(YXMessage msg) {
			received = msg;
		}
	}

	@Test
	public void theYixinCallbackReachesTheEntryActivityWhichCloses() {
		Intent callback = new Intent().putExtra("_yxmessage_transaction", "share-1");
		Activity entry = Robolectric.buildActivity(YXEntryActivity.class, callback).setup().get();
		assertTrue(entry.isFinishing());

		// setup runs onCreate, so received is already set when get returns.
		Reading reading = Robolectric.buildActivity(Reading.class, callback).setup().get();
		assertEquals("share-1", reading.received.data.getString("_yxmessage_transaction"));
	}
}
