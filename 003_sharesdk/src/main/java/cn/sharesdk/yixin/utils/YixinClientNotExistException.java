package cn.sharesdk.yixin.utils;

/** The Yixin app is not installed. */
public class YixinClientNotExistException extends Exception {
	public YixinClientNotExistException() {
		// The message is fixed, and the exception carries no cause.
		super("the Yixin app is not installed");
	}
}
