package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.UUID;

/**
 * A page of the framework that is not an Activity of its own: show() starts the framework's shell
 * Activity, which hands its life to the page; the page reaches Android through that activity.
 */
public class FakeActivity {
	/**
	 * Pages waiting for their shell Activity, under a random key carried in the intent. The shell
	 * removes its page on creation, so each key is used once.
	 */
	private static final HashMap<String, FakeActivity> waiting = new HashMap<String, FakeActivity>();
	protected Activity activity;

	/** Shows the page; the intent's extras, if any, reach the shell Activity. */
	public void show(Context context, Intent intent) {
		// A fresh key for each show, so pages shown at the same time never share an entry.
		String key = UUID.randomUUID().toString();
		synchronized (waiting) {
			waiting.put(key, this);
		}
		Intent shell = new Intent(context, Shell.class);
		if (intent != null) {
			shell.putExtras(intent);
		}
		// Put after the caller's extras, so a "page" extra from the caller is overwritten.
		shell.putExtra("page", key);
		// Needed because the context may not be an Activity, for instance the application context
		// a Platform keeps.
		shell.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(shell);
	}

	public void onCreate() {
	}

	/** The page's Activity. */
	public Context getContext() {
		// Null until the shell's onCreate has run; startActivity, startActivityForResult and
		// finish need it set.
		return activity;
	}

	/** The result of an Activity that this page started for one. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** An intent that reached the page's Activity while it was shown, such as another app's reply. */
	public void onNewIntent(Intent intent) {
	}

	public void startActivity(Intent intent) {
		activity.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public void finish() {
		activity.finish();
	}

	/** The shell Activity that holds a page. */
	public static class Shell extends Activity {
		private FakeActivity page;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			synchronized (waiting) {
				page = waiting.remove(getIntent().getStringExtra("page"));
			}
			// No page waits under this key, as when the system recreates the shell with the same
			// intent, so the shell closes itself.
			if (page == null) {
				finish();
				return;
			}
			// Set before the page's onCreate, so getContext works inside it.
			page.activity = this;
			page.onCreate();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (page != null) {
				page.onActivityResult(requestCode, resultCode, data);
			}
		}

		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			if (page != null) {
				page.onNewIntent(intent);
			}
		}
	}
}
