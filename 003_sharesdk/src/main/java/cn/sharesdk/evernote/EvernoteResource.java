package cn.sharesdk.evernote;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One piece of a note: a String is written into the note's ENML as it is, a File is attached as a
 * resource that the note shows by the MD5 hash of its bytes.
 */
public class EvernoteResource<T> {
	public T content;

	/** The MD5 hash of the stream's bytes. */
	public static byte[] hash(InputStream in) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] buffer = new byte[8192];
		// Hashes from the stream's current position to its end; the stream is left open for the
		// caller.
		for (int n; (n = in.read(buffer)) > 0;) {
			md5.update(buffer, 0, n);
		}
		return md5.digest();
	}

	/** The ENML tag that shows the resource of this hash and type in a note. */
	public static String toEnmlMedia(byte[] hash, String mime) {
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			// The mask keeps bytes above 0x7f from printing as negative numbers; a 16-byte MD5
			// gives 32 lowercase hex digits.
			hex.append(String.format("%02x", b & 0xff));
		}
		// The MIME type is put into the tag as given.
		return "<en-media type=\"" + mime + "\" hash=\"" + hex + "\"/>";
	}
}
