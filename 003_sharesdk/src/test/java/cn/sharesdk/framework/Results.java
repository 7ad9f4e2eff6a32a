package cn.sharesdk.framework;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A listener that keeps every result it receives, for a test to take in order. */
public class Results implements PlatformActionListener {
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

	/** The next result, waiting for it up to ten seconds. */
	public Result next() throws InterruptedException {
		Result result = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("no result reached the listener", result);
		return result;
	}

	/**
	 * Drops a platform's API client singleton: Robolectric gives each test a new application, but the
	 * process, and the singleton bound to the last test's platform, lives on.
	 */
	public static void forget(Class<?> singleton) throws Exception {
		Field instance = singleton.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
