package cn.sharesdk.pinterest;

/** The device's Android is too old for the Pinterest app. */
public class SystemVersionTooLowException extends Exception {
	public SystemVersionTooLowException() {
		// The message is fixed; it does not carry the device's version.
		super("Pinterest needs Android 2.2 or newer");
	}
}
