/*
 * Sends HTTP requests over java.net connections and returns the replies as text or as streams.
 * Each overload that takes an api and a platform id logs the event through ShareSDK.logApiEvent,
 * directly or by delegating, and then calls the overload without them. GET and form or multipart
 * POST all end in request, which opens the connection through open, writes any body, reads the
 * reply through reply, and only for POST turns a status of 400 or more into an exception.
 * postStream instead streams a MultipartBody in chunks and hands back the raw reply stream.
 */
package cn.sharesdk.framework.network;

import android.content.Context;
import android.net.Uri;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.JsonMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every HTTP request of the platforms, made with java.net. Parameters, headers and call
 * properties are named values; a request named with its API and platform id is logged as an
 * API event. A reply is returned as text; a GET returns an error status's body too, while a POST
 * throws it as the JSON {"error": body, "status": status}.
 */
@SuppressWarnings("rawtypes")
public class HttpRequester {
	/**
	 * Created lazily by getInstance; the class keeps no other state, so one instance serves every
	 * caller.
	 */
	private static HttpRequester instance;

	/**
	 * Synchronized so that two threads calling at the same moment cannot both create an instance.
	 */
	public static synchronized HttpRequester getInstance() {
		if (instance == null) {
			instance = new HttpRequester();
		}
		return instance;
	}

	public String httpGet(String url, ArrayList<? extends KVPair> params, ArrayList<? extends KVPair> headers,
			ArrayList<? extends KVPair> callProperties, String api, int platformId) {
		ShareSDK.logApiEvent(api, platformId);
		return httpGet(url, params, headers, callProperties);
	}

	public String httpGet(String url, ArrayList<? extends KVPair> params, String api, int platformId) {
		return httpGet(url, params, null, null, api, platformId);
	}

	public String httpGet(String url, ArrayList<? extends KVPair> params, ArrayList<? extends KVPair> headers,
			ArrayList<? extends KVPair> callProperties) {
		String query = encode(params);
		if (query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		// The caller gets no status code, so on a GET an error page and a normal reply look alike.
		return request("GET", url, null, null, headers, callProperties, false);
	}

	public String httpPost(String url, ArrayList<? extends KVPair> params, String api, int platformId) {
		ShareSDK.logApiEvent(api, platformId);
		// With no file, the parameters are sent as a form.
		return httpPost(url, params, null, null, null);
	}

	public String httpPost(String url, ArrayList<? extends KVPair> params, KVPair file,
			ArrayList<? extends KVPair> headers, String api, int platformId) {
		// Passes no call properties, so no User-Agent is set from them.
		return httpPost(url, params, file, headers, null, api, platformId);
	}

	public String httpPost(String url, ArrayList<? extends KVPair> params, KVPair file,
			ArrayList<? extends KVPair> headers, ArrayList<? extends KVPair> callProperties, String api, int platformId) {
		ShareSDK.logApiEvent(api, platformId);
		return httpPost(url, params, file, headers, callProperties);
	}

	/** Posts the parameters as a form, or as multipart form data with the file at the path that file names. */
	public String httpPost(String url, ArrayList<? extends KVPair> params, KVPair file,
			ArrayList<? extends KVPair> headers, ArrayList<? extends KVPair> callProperties) {
		try {
			if (file == null) {
				// Uses the same encoding as a GET query, sent as UTF-8 bytes; a null list sends an
				// empty body.
				byte[] body = encode(params).getBytes("utf-8");
				return request("POST", url, "application/x-www-form-urlencoded", body, headers, callProperties, true);
			}
			// The clock time changes the boundary from one call to the next.
			String boundary = "----part" + System.currentTimeMillis();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Each text parameter becomes its own part, in list order, ahead of the file part;
			// through string concatenation a null value is written as the text null.
			if (params != null) {
				for (KVPair pair : params) {
					body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pair.name
							+ "\"\r\n\r\n" + pair.value + "\r\n").getBytes("utf-8"));
				}
			}
			// file.value holds a path rather than a File, and String.valueOf lets a value of any
			// type name it.
			File f = new File(String.valueOf(file.value));
			// The type is guessed from the file name's extension; an unknown extension gives null,
			// which falls back to application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(f.getName());
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name
					+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: "
					+ (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("utf-8"));
			InputStream in = new FileInputStream(f);
			// The whole file is read into memory before anything is sent; copy closes the file
			// stream.
			copy(in, body);
			// The closing delimiter is the boundary followed by --, which ends the multipart body.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("utf-8"));
			return request("POST", url, "multipart/form-data; boundary=" + boundary, body.toByteArray(),
					headers, callProperties, true);
		} catch (Throwable t) {
			// sneakyThrow throws t itself, so an IOException reaches the caller unwrapped even
			// though no throws clause declares it; the throw keyword only means no return is
			// needed after it.
			throw HttpRequester.<RuntimeException>sneakyThrow(t);
		}
	}

	/** Posts the body with these headers; the reply is returned as a stream, an error status's body included. */
	public InputStream postStream(String url, ArrayList<? extends KVPair> headers, MultipartBody body, String api,
			int platformId) {
		ShareSDK.logApiEvent(api, platformId);
		return postStream(url, headers, body);
	}

	public InputStream postStream(String url, ArrayList<? extends KVPair> headers, MultipartBody body) {
		try {
			// No content type and no call properties are passed, so only the given headers are set
			// and the caller must supply Content-Type.
			HttpURLConnection conn = open("POST", url, null, headers, null);
			conn.setDoOutput(true);
			// A chunk length of 0 picks the default size, so the body is sent without first
			// knowing its length or buffering all of it.
			conn.setChunkedStreamingMode(0);
			OutputStream out = conn.getOutputStream();
			// copy reads body.open() to its end and closes it; for a MultiPart, every part's
			// stream is opened at this point.
			copy(body.open(), out);
			out.close();
			// The status is read only after the body has been written; the caller owns the
			// returned stream.
			return reply(conn);
		} catch (Throwable t) {
			throw HttpRequester.<RuntimeException>sneakyThrow(t);
		}
	}

	/** Posts the body with these headers and hands the reply's stream, an error status's included, to the callback. */
	public void rawPost(String url, ArrayList<? extends KVPair> headers, MultipartBody body, RawNetworkCallback callback,
			String api, int platformId) {
		// The callback runs on the calling thread, after the whole body has been sent.
		callback.onResponse(postStream(url, headers, body, api, platformId));
	}

	public void rawPost(String url, ArrayList<? extends KVPair> headers, MultipartBody body, RawNetworkCallback callback) {
		callback.onResponse(postStream(url, headers, body));
	}

	/** Downloads the file at this URL into the app's cache; returns its path. */
	public String downloadFile(Context context, String url) {
		try {
			String name = Uri.parse(url).getLastPathSegment();
			// The time prefix keeps two downloads of the same name apart; a URL with no path
			// segment is saved as the millis followed by _download.
			File file = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + (name == null ? "download" : name));
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// A status of 400 or more throws an IOException that names the URL and the status, and
			// nothing is saved.
			if (conn.getResponseCode() >= 400) {
				throw new IOException(url + " answered " + conn.getResponseCode());
			}
			copy(conn.getInputStream(), new FileOutputStream(file));
			return file.getPath();
		} catch (Throwable t) {
			throw HttpRequester.<RuntimeException>sneakyThrow(t);
		}
	}

	/** A connection for this method, with the content type, the call properties and then the headers set. */
	private static HttpURLConnection open(String method, String url, String contentType,
			ArrayList<? extends KVPair> headers, ArrayList<? extends KVPair> callProperties) throws IOException {
		// openConnection does not connect yet, so properties can still be set until the request
		// goes out.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if (contentType != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		// Only the call property http.useragent is read; it becomes the User-Agent header, and
		// other names are ignored.
		if (callProperties != null) {
			for (KVPair property : callProperties) {
				if ("http.useragent".equals(property.name) && property.value != null) {
					conn.setRequestProperty("User-Agent", String.valueOf(property.value));
				}
			}
		}
		// Headers are set last, so a header named Content-Type or User-Agent replaces the value
		// set above.
		if (headers != null) {
			for (KVPair header : headers) {
				conn.setRequestProperty(header.name, String.valueOf(header.value));
			}
		}
		return conn;
	}

	/** The reply's body, an error status's included. */
	private static InputStream reply(HttpURLConnection conn) throws IOException {
		// getErrorStream may return null when the error has no body, which is why request checks
		// in for null.
		return conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
	}

	private String request(String method, String url, String contentType, byte[] body,
			ArrayList<? extends KVPair> headers, ArrayList<? extends KVPair> callProperties, boolean throwError) {
		try {
			HttpURLConnection conn = open(method, url, contentType, headers, callProperties);
			// With a null body no output stream is opened.
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// Reading the status or the reply is what sends the request; a null stream leaves the
			// text empty.
			InputStream in = reply(conn);
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, reply);
			}
			// The reply is decoded as UTF-8 whatever charset the server names.
			String text = reply.toString("utf-8");
			// Only for POST: e.g. status 401 with the body denied throws a RuntimeException whose
			// JSON message maps error to denied and status to 401.
			if (throwError && conn.getResponseCode() >= 400) {
				HashMap<String, Object> error = new HashMap<String, Object>();
				error.put("error", text);
				error.put("status", conn.getResponseCode());
				throw new RuntimeException(new JsonMapper().toJson(error));
			}
			return text;
		} catch (Throwable t) {
			// The RuntimeException for an error status passes through here unchanged as well.
			throw HttpRequester.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Copies until read reports the end of the stream, then closes only the input; the output
	 * stays open for the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
	}

	/**
	 * Builds name=value pairs joined by &, with both sides URL-encoded as UTF-8; e.g. (q, "a b")
	 * and (n, 1) give q=a+b&n=1. A null list gives an empty string, and a null value is encoded as
	 * the text null.
	 */
	private static String encode(ArrayList<? extends KVPair> params) {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			try {
				for (KVPair pair : params) {
					if (query.length() > 0) {
						query.append('&');
					}
					query.append(URLEncoder.encode(pair.name, "utf-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(pair.value), "utf-8"));
				}
			} catch (Throwable t) {
				throw HttpRequester.<RuntimeException>sneakyThrow(t);
			}
		}
		return query.toString();
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original Throwable is thrown as it is;
		// callers choose RuntimeException as T.
		throw (T) thrown;
	}
}
