package cn.sharesdk.framework.utils;

import java.net.URLEncoder;

/** URL helpers of the platforms. */
public class UrlUtils {

	/** The text URL-encoded in this charset, or the text as it is if the charset is unknown. */
	public static String encode(String text, String charset) {
		try {
			// With "utf-8", "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(text, charset);
		} catch (Throwable t) {
			SdkLog.error(t);
			return text;
		}
	}
}
