package cn.sharesdk.framework.utils;

import android.os.Bundle;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Small static helpers of the platforms. */
public class R {

	/** The parameters of a URL's query and fragment, decoded, in one Bundle. */
	public static Bundle urlToBundle(String url) {
		Bundle bundle = new Bundle();
		int start = url.indexOf('?');
		int hash = url.indexOf('#');
		String params = start < 0 ? "" : url.substring(start + 1, hash > start ? hash : url.length());
		if (hash >= 0) {
			params += "&" + url.substring(hash + 1);
		}
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					bundle.putString(URLDecoder.decode(pair.substring(0, eq), "utf-8"),
							URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
				} catch (Throwable t) {
					SdkLog.error(t);
				}
			}
		}
		return bundle;
	}

	/** The time of a "yyyy-MM-dd HH:mm:ss" date in milliseconds, or 0 if it can't be read. */
	public static long strToDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
		} catch (Throwable t) {
			return 0;
		}
	}

	/** The time of a date such as "Wed Oct 10 20:19:24 +0800 2012" in milliseconds, or 0 if it can't be read. */
	public static long parseTwitterDate(String date) {
		try {
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(date).getTime();
		} catch (Throwable t) {
			return 0;
		}
	}
}
