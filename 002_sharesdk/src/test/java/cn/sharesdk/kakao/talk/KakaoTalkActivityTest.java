/*
 * Drives KakaoTalkActivity for its two actions, auth and share. answer builds the page, hands it
 * an ApiHost and results as listener, and shows it. It then takes the intent the opened activity
 * started for a result and answers that intent with a chosen result code and reply. The tests
 * check the handed-on intent and what reaches results, under action 1 for auth and action 9 for
 * share.
 */
package cn.sharesdk.kakao.talk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.sharesdk.framework.ApiHost;
import cn.sharesdk.framework.Results;
import standin.Browser;

/** The page that hands a sign-in or a share to the KakaoTalk app, played here by the test, and reports its result. */
@RunWith(RobolectricTestRunner.class)
public class KakaoTalkActivityTest {
	private Results results = new Results();

	/** Shows the page for this action, and answers the intent it hands to the app with this result. */
	private Intent answer(String action, Intent extras, int resultCode, Intent reply) throws Exception {
		KakaoTalkActivity page = new KakaoTalkActivity();
		page.setAction(action);
		page.setPlatformAndListener(new ApiHost(RuntimeEnvironment.getApplication()), results);
		page.show(RuntimeEnvironment.getApplication(), extras);
		// Browser.open gives the activity the page opened, and its shadow records intents started
		// for a result.
		ShadowActivity shell = shadowOf(Browser.open());
		ShadowActivity.IntentForResult sent = shell.getNextStartedActivityForResult();
		// If nothing was started for a result, no answer is delivered and null is returned.
		if (sent != null) {
			shell.receiveResult(sent.intent, resultCode, reply);
			return sent.intent;
		}
		return null;
	}

	/**
	 * Builds a reply from alternating key and value strings: login("a", "1", "b", "2") puts a=1
	 * and b=2. An odd count reads past the end and throws ArrayIndexOutOfBoundsException.
	 */
	private static Intent login(String... extras) {
		Intent reply = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			reply.putExtra(extras[i], extras[i + 1]);
		}
		return reply;
	}

	@Test
	public void signInHandsTheIntentToTheAppAndReportsItsRedirect() throws Exception {
		// For auth the app intent goes in the intent extra, and the started intent keeps its
		// action.
		Intent sent = answer("auth", new Intent().putExtra("intent", new Intent("com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY")),
				Activity.RESULT_OK, login("com.kakao.sdk.talk.redirectUrl", "kakao123://oauth?code=abc"));
		assertEquals("com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY", sent.getAction());
		// The reply's redirectUrl extra becomes the completion result.
		assertEquals("kakao123://oauth?code=abc", results.next("complete 1").res.get("com.kakao.sdk.talk.redirectUrl"));
	}

	@Test
	public void aSignInErrorANotSupportedAppAndACancel() throws Exception {
		Intent extras = new Intent().putExtra("intent", new Intent("com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY"));
		// An error type plus a description becomes an error whose message joins them as
		// type;msg=description.
		answer("auth", extras, Activity.RESULT_OK, login("com.kakao.sdk.talk.error.type", "AuthError", "com.kakao.sdk.talk.error.description", "denied"));
		assertEquals("AuthError;msg=denied", results.next("error 1").error.getMessage());
		// NotSupportError does not give an error: it completes with redirectUrl set to LoggedOut.
		answer("auth", extras, Activity.RESULT_OK, login("com.kakao.sdk.talk.error.type", "NotSupportError"));
		assertEquals("LoggedOut", results.next("complete 1").res.get("com.kakao.sdk.talk.redirectUrl"));
		// A cancel result with no reply intent is reported as cancel 1.
		answer("auth", extras, Activity.RESULT_CANCELED, null);
		results.next("cancel 1");
	}

	@Test
	public void shareHandsTheUriToTheAppAndNeedsOne() throws Exception {
		// For share the uri extra becomes the started intent's data, and the reply extras become
		// the completion result.
		Intent sent = answer("share", new Intent().putExtra("uri", "kakaolink://send?msg=hello"), Activity.RESULT_OK, login("result", "sent"));
		assertEquals("kakaolink://send?msg=hello", sent.getDataString());
		assertEquals("sent", results.next("complete 9").res.get("result"));

		// An empty uri is reported as error 9 with the message Missing parameters.
		answer("share", new Intent().putExtra("uri", ""), Activity.RESULT_OK, null);
		assertEquals("Missing parameters", results.next("error 9").error.getMessage());
	}
}
