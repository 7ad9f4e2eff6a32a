package cn.sharesdk.framework.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Small static helpers of the platforms. */
public class R {

	/** The parameters of a URL's query and fragment, decoded, in one Bundle. */
	public static Bundle urlToBundle(String url) {
		int start = url.indexOf('?');
		int hash = url.indexOf('#');
		String params = start < 0 ? "" : url.substring(start + 1, hash > start ? hash : url.length());
		if (hash >= 0) {
			params += "&" + url.substring(hash + 1);
		}
		return decodeUrl(params);
	}

	/** The parameters of a form-encoded text ("a=1&b=2"), decoded, in one Bundle. */
	public static Bundle decodeUrl(String params) {
		Bundle bundle = new Bundle();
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

	public static int parseInt(String text) {
		return Integer.parseInt(text);
	}

	public static long parseLong(String text) {
		return Long.parseLong(text);
	}

	/** The time of a "yyyy-MM-dd HH:mm:ss" date in milliseconds, or 0 if it can't be read. */
	public static long strToDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
		} catch (Throwable t) {
			return 0;
		}
	}

	/** The time of a "yyyy-MM-dd" date in milliseconds, or 0 if it can't be read. */
	public static long dateStrToLong(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
		} catch (Throwable t) {
			return 0;
		}
	}

	/** The id of the app's string resource of this name, or 0 where there is none. */
	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** PNG for bytes that start as a PNG file does, else JPEG. */
	public static Bitmap.CompressFormat getBmpFormat(byte[] data) {
		boolean png = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		return png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
	}

	/** The format of the image file at this path, by its first bytes. */
	public static Bitmap.CompressFormat getBmpFormat(String path) throws IOException {
		byte[] head = new byte[4];
		InputStream in = new FileInputStream(path);
		in.read(head);
		in.close();
		return getBmpFormat(head);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** The media store's content URI of the image at this path, copying the image into the store when it isn't there. */
	public static Uri pathToContentUri(Context context, String path) {
		try {
			ContentResolver resolver = context.getContentResolver();
			Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = resolver.query(images, new String[] {MediaStore.Images.Media._ID},
					MediaStore.Images.Media.DATA + "=?", new String[] {path}, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return ContentUris.withAppendedId(images, cursor.getLong(0));
					}
				} finally {
					cursor.close();
				}
			}
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			Uri uri = resolver.insert(images, values);
			OutputStream out = resolver.openOutputStream(uri);
			try {
				Files.copy(file.toPath(), out);
			} finally {
				out.close();
			}
			return uri;
		} catch (Throwable t) {
			SdkLog.error(t);
			return null;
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
