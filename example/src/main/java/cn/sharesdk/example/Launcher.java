package cn.sharesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Browser;
import standin.StandIn;

/**
 * Starts the example under Robolectric, the Android host here, with the stand-in services of
 * stubs/ running: java [-Dexample.fields="NAME=VALUE;..."] cn.sharesdk.example.Launcher PLATFORM TEXT [IMAGE_PATH]
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		// Passed as system properties because JUnitCore runs Host by class and gives it no
		// arguments; args[0] is required.
		System.setProperty("example.platform", args[0]);
		System.setProperty("example.text", args.length > 1 ? args[1] : "");
		System.setProperty("example.image", args.length > 2 ? args[2] : "");
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit code 0 only when Host passed, 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Boots the app's Activity, and plays the user at the sign-in page it opens. */
	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void run() throws Exception {
			StandIn.start();
			// Android grants the manifest's INTERNET permission at install
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
					.putExtra("platform", System.getProperty("example.platform"))
					.putExtra("text", System.getProperty("example.text"));
			// Added only when given, so the activity reads null rather than "" for no image.
			if (!System.getProperty("example.image").isEmpty()) {
				intent.putExtra("image", System.getProperty("example.image"));
			}
			if (!System.getProperty("example.fields", "").isEmpty()) {
				intent.putExtra("fields", System.getProperty("example.fields").split(";"));
			}
			Activity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
			// An activity that already finished, for example with no such platform, opened no
			// page.
			if (!activity.isFinishing()) {
				// a platform that tries its app first opens the web page when the app is missing
				Activity page = Browser.open();
				// When the first page has no WebView, the next started Activity is taken as the
				// sign-in page.
				Browser.signIn(Browser.webView(page.getWindow().getDecorView()) == null ? Browser.open() : page);
			}
			// Waits up to 60 s; idling the main looper lets the work posted by runOnUiThread, such
			// as finish, run.
			long end = System.currentTimeMillis() + 60000;
			while (!activity.isFinishing() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
				if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
					// a page where the user confirms, such as a share page
					Browser.signIn();
				}
			}
		}
	}
}
