package cn.sharesdk.pinterest;

/** A pin of an image URL names no source URL. */
public class SourceUrlNotFoundException extends Exception {
	public SourceUrlNotFoundException() {
		// The message is fixed, and the exception carries no cause.
		super("a pin of an image URL needs a source URL");
	}
}
