package cn.sharesdk.framework;

import java.util.HashMap;

/** Receives the result of every platform action, with the action code of Platform. */
public interface PlatformActionListener {
	/**
	 * res may be null, as the authorize completion sends none. Calls come from the platform's
	 * action threads, not the main thread.
	 */
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
