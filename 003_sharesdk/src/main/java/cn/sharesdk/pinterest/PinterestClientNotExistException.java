package cn.sharesdk.pinterest;

/** The Pinterest app is not installed, or is too old to pin. */
public class PinterestClientNotExistException extends Exception {
	public PinterestClientNotExistException() {
		// The message is fixed; it does not say which case applies.
		super("the Pinterest app is not installed or is too old");
	}
}
