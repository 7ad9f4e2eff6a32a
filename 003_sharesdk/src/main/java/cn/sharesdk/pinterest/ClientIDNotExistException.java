package cn.sharesdk.pinterest;

/** The share names no Pinterest client id. */
public class ClientIDNotExistException extends Exception {
	public ClientIDNotExistException() {
		// The message is fixed, and the exception carries no cause.
		super("no Pinterest client id is set");
	}
}
