package cn.sharesdk.framework.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Bytes of a request body; what is appended after the part joined a MultiPart is still sent. */
public class ByteArrayPart extends MultipartBody {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void append(byte[] data) {
		bytes.write(data, 0, data.length);
	}

	@Override
	public InputStream open() {
		// Copies the bytes appended so far on each open, so every open starts a fresh stream.
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
