package cn.sharesdk.framework.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;

/** A request body made of parts, sent one after another in the order they were appended. */
public class MultiPart extends MultipartBody {
	private final ArrayList<MultipartBody> parts = new ArrayList<MultipartBody>();

	public void append(MultipartBody part) {
		parts.add(part);
	}

	@Override
	public InputStream open() throws IOException {
		ArrayList<InputStream> streams = new ArrayList<InputStream>();
		for (MultipartBody part : parts) {
			// Every part's stream is opened here, up front; reading then runs through them in
			// append order.
			streams.add(part.open());
		}
		// With no parts, the stream is empty.
		return new SequenceInputStream(Collections.enumeration(streams));
	}
}
