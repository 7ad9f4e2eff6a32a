package cn.sharesdk.framework.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A file's bytes in a request body, read from the file when the request is sent. */
public class FilePart extends MultipartBody {
	private File file;

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public InputStream open() throws IOException {
		// The file is opened only now. An unset file throws NullPointerException, a missing one
		// FileNotFoundException.
		return new FileInputStream(file);
	}
}
