package cn.sharesdk.framework.network;

import java.io.InputStream;

/** Reads the reply of a raw post as a stream. */
public interface RawNetworkCallback {
	/**
	 * Gets an error status's body too, or null when there is none.
	 */
	void onResponse(InputStream is);
}
