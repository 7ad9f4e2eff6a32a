package cn.sharesdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Gets the platform named in the intent, signs in, shares the text (and image, and the platform's own
 * share fields) given there, then shows the user; every result the listener receives is printed and shown. It finishes when done.
 */
public class ExampleActivity extends Activity implements PlatformActionListener {
	private TextView log;
	private Platform platform;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log = new TextView(this);
		setContentView(log);
		// Gives null for an unknown or missing name, which ends the activity below.
		platform = ShareSDK.getPlatform(this, getIntent().getStringExtra("platform"));
		if (platform == null) {
			print("no platform named " + getIntent().getStringExtra("platform"));
			finish();
			return;
		}
		platform.setPlatformActionListener(this);
		// The steps chain through onComplete: sign-in, then share, then user info, then finish;
		// any error or cancel finishes at once.
		platform.authorize(null);
	}

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		if (action == Platform.ACTION_AUTHORIZING) {
			print("signed in to " + platform.getName() + ": user " + platform.getDb().get("userID")
					+ ", token " + platform.getDb().getToken());
			// The "fields" extra may be missing; shareParams treats null as no fields.
			Platform.ShareParams sp = shareParams(getIntent().getStringArrayExtra("fields"));
			sp.setText(getIntent().getStringExtra("text"));
			sp.setImagePath(getIntent().getStringExtra("image"));
			platform.share(sp);
		} else if (action == Platform.ACTION_SHARE) {
			print("shared: " + res);
			platform.showUser(null);
		} else {
			print("user: " + res);
			// Listener calls may come off the main thread, so finishing goes through
			// runOnUiThread.
			runOnUiThread(this::finish);
		}
	}

	public void onError(Platform platform, int action, Throwable t) {
		print("action " + action + " failed: " + t);
		runOnUiThread(this::finish);
	}

	public void onCancel(Platform platform, int action) {
		print("action " + action + " cancelled");
		runOnUiThread(this::finish);
	}

	/**
	 * The platform's own share parameters, with the fields given as NAME=VALUE (venueName=Cafe); a
	 * name that its class has no field for is set as a value of that name (url=https://...).
	 */
	private Platform.ShareParams shareParams(String[] fields) {
		try {
			Platform.ShareParams sp = new Platform.ShareParams();
			try {
				// For a platform class X this looks for X$ShareParams, which must have a public
				// no-argument constructor.
				sp = (Platform.ShareParams) Class.forName(platform.getClass().getName() + "$ShareParams")
						.getConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				// a platform without share parameters of its own reads them by name
			}
			for (String field : fields == null ? new String[0] : fields) {
				String[] pair = field.split("=", 2);
				try {
					Field f = sp.getClass().getField(pair[0]);
					// Only public fields are found; a float field is parsed, and every other field
					// gets the String as it is.
					f.set(sp, f.getType() == float.class ? (Object) Float.valueOf(pair[1]) : pair[1]);
				} catch (NoSuchFieldException e) {
					sp.set(pair[0], pair[1]);
				}
			}
			return sp;
		} catch (Exception e) {
			print("share parameters: " + e);
			return new Platform.ShareParams();
		}
	}

	private void print(final String line) {
		System.out.println(line);
		// Printed at once, and appended to the view on the UI thread.
		runOnUiThread(() -> log.append(line + "\n"));
	}
}
