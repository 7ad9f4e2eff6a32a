package cn.sharesdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;

import cn.sharesdk.framework.authorize.AuthorizeListener;

import org.robolectric.RuntimeEnvironment;
import standin.Browser;

import java.io.File;
import java.nio.file.Files;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A listener that keeps every result it receives, for a test to take in order: a platform's, or
 * an API client's sign-in (as action 1, the token values as the map).
 */
public class Results implements PlatformActionListener, AuthorizeListener {
	/**
	 * Unbounded and blocking, so callbacks from any thread are kept while the test thread waits in
	 * next().
	 */
	private final LinkedBlockingQueue<Result> queue = new LinkedBlockingQueue<Result>();

	public static class Result {
		public final String kind;
		public final int action;
		public final HashMap<String, Object> res;
		public final Throwable error;

		Result(String kind, int action, HashMap<String, Object> res, Throwable error) {
			this.kind = kind;
			this.action = action;
			this.res = res;
			this.error = error;
		}

		@Override
		public String toString() {
			// Used as the failure message in next(String), so a mismatch shows the error or the
			// map.
			return kind + " " + action + " " + (error != null ? error : res);
		}
	}

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		queue.add(new Result("complete", action, res, null));
	}

	public void onError(Platform platform, int action, Throwable t) {
		queue.add(new Result("error", action, null, t));
	}

	public void onCancel(Platform platform, int action) {
		queue.add(new Result("cancel", action, null, null));
	}

	/**
	 * An API client's sign-in is reported as action 1, with every Bundle value copied into the
	 * map.
	 */
	public void onComplete(Bundle values) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		for (String key : values.keySet()) {
			res.put(key, values.get(key));
		}
		queue.add(new Result("complete", Platform.ACTION_AUTHORIZING, res, null));
	}

	public void onError(Throwable t) {
		// API client callbacks have no platform, so null is passed on.
		onError(null, Platform.ACTION_AUTHORIZING, t);
	}

	public void onCancel() {
		onCancel(null, Platform.ACTION_AUTHORIZING);
	}

	/** The next result, waiting for it up to ten seconds. */
	public Result next() throws InterruptedException {
		// Returns null after ten seconds. The test then fails instead of hanging.
		Result result = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("no result reached the listener", result);
		return result;
	}

	/** The next result, which must be of this kind and action, such as "complete 9". */
	public Result next(String kindAndAction) throws InterruptedException {
		Result result = next();
		// Compares "kind action" only. The contents of res or error are left to the caller.
		assertEquals(String.valueOf(result), kindAndAction, result.kind + " " + result.action);
		return result;
	}

	/**
	 * The platform of this name as an app gets it, reporting here, its API client made anew. The app
	 * holds the INTERNET permission of its manifest, as Android grants it at install.
	 */
	public Platform platform(String name, Class<?> api) throws Exception {
		// Granted before getPlatform, so network calls of the new platform are allowed from the
		// start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// Forgotten before getPlatform, so the client is built for this test's application.
		forget(api);
		Platform platform = ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), name);
		platform.setPlatformActionListener(this);
		return platform;
	}

	/** Signs the platform in through its page. */
	public void signIn(Platform platform) throws Exception {
		platform.authorize(null);
		Browser.signIn();
		// Fails if any other result is queued ahead of the sign-in's.
		next("complete 1");
	}

	/** A small image file to share. */
	public static File image() throws Exception {
		File image = File.createTempFile("photo", ".png");
		image.deleteOnExit();
		Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		return image;
	}

	/**
	 * Drops a platform's API client singleton: Robolectric gives each test a new application, but the
	 * process, and the singleton bound to the last test's platform, lives on.
	 */
	public static void forget(Class<?> singleton) throws Exception {
		for (Field field : singleton.getDeclaredFields()) {
			// Only static fields of the class's own type are cleared. Field.set throws on a static
			// final field, even when it is accessible.
			if (field.getType() == singleton && Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
	}
}
