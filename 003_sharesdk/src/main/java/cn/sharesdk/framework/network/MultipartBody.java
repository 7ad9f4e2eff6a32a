package cn.sharesdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

/** A request body, or a part of one, whose bytes are read when the request is sent. */
public abstract class MultipartBody {

	public abstract InputStream open() throws IOException;
}
