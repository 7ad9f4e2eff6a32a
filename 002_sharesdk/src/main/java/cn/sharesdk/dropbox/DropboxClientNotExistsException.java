package cn.sharesdk.dropbox;

/** The Dropbox app is not installed, or is not signed as the Dropbox app is. */
public class DropboxClientNotExistsException extends Exception {
	public DropboxClientNotExistsException() {
		super("the Dropbox app is not installed");
	}
}
