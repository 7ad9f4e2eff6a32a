package cn.sharesdk.google;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads the blocks of numbered fields that ParcelWriter writes. */
public class ParcelReader {

	/** Reads a block's length; returns the position where the block ends. */
	public static int readObjectEnd(Parcel parcel) {
		int length = parcel.readInt();
		// The length counts the bytes after the length itself.
		return parcel.dataPosition() + length;
	}

	/** Reads a field's header, which getFieldId and the field readers take. */
	public static int readHeader(Parcel parcel) {
		return parcel.readInt();
	}

	public static int getFieldId(int header) {
		return header;
	}

	public static int readInt(Parcel parcel, int header) {
		// An int field holds its length, always 4, before the value, and the length is skipped
		// here.
		parcel.readInt();
		return parcel.readInt();
	}

	public static boolean readBoolean(Parcel parcel, int header) {
		return readInt(parcel, header) != 0;
	}

	/** The string of the field, or null for an empty field. */
	public static String readString(Parcel parcel, int header) {
		int end = readObjectEnd(parcel);
		// A block of length 0 is an empty field and is read as null.
		String value = end == parcel.dataPosition() ? null : parcel.readString();
		// Jumping to the end skips any bytes that the read left behind.
		parcel.setDataPosition(end);
		return value;
	}

	/** The part of the field, made by the creator, or null for an empty field. */
	public static <T> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
		int end = readObjectEnd(parcel);
		T value = end == parcel.dataPosition() ? null : creator.createFromParcel(parcel);
		parcel.setDataPosition(end);
		return value;
	}

	public static void skipUnknownField(Parcel parcel, int header) {
		parcel.setDataPosition(readObjectEnd(parcel));
	}
}
