package cn.sharesdk.framework.network;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A request body, or a part of one, whose bytes are read when the request is sent: here the text
 * appended to it, as UTF-8; the other parts send bytes, a file or parts of their own.
 */
public class MultipartBody {
	private final StringBuilder text = new StringBuilder();

	/**
	 * Returns this, so appends can be chained.
	 */
	public MultipartBody append(String value) {
		text.append(value);
		return this;
	}

	public InputStream open() throws IOException {
		// A fresh stream of the text so far on each open; with no text, it is empty.
		return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
