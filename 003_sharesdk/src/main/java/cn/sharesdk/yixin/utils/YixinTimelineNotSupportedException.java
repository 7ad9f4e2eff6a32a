package cn.sharesdk.yixin.utils;

/** The installed Yixin app is too old to share to moments. */
public class YixinTimelineNotSupportedException extends Exception {
	/**
	 * The message is fixed, and the exception carries no cause.
	 */
	public YixinTimelineNotSupportedException() {
		super("the Yixin app is too old to share to moments");
	}
}
