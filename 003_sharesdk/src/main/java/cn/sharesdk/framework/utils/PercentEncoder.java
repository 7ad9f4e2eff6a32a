/*
 * Encodes the text byte by byte after UTF-8 conversion, so each non-ASCII character becomes
 * several %XX escapes.
 */
package cn.sharesdk.framework.utils;

import java.nio.charset.StandardCharsets;

/** Percent-encodes text as UTF-8, leaving letters, digits and the given safe characters as they are. */
public class PercentEncoder {
	private final String safeChars;
	private final boolean plusForSpace;

	public PercentEncoder(String safeChars, boolean plusForSpace) {
		this.safeChars = safeChars;
		this.plusForSpace = plusForSpace;
	}

	public String escape(String text) {
		StringBuilder escaped = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			// b & 0xff maps a negative byte into 128 to 255, so the bytes of a multi-byte
			// character never pass as letters or digits; e.g. é gives %C3%A9.
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || safeChars.indexOf(c) >= 0) {
				escaped.append(c);
			} else if (c == ' ' && plusForSpace) {
				escaped.append('+');
			} else {
				escaped.append(String.format("%%%02X", b & 0xff));
			}
		}
		return escaped.toString();
	}
}
