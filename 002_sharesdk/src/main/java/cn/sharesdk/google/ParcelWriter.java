package cn.sharesdk.google;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes a profile part as a block of numbered fields: the block's length, then for each field its
 * id and its value's length before the value. ParcelReader reads the same form.
 */
public class ParcelWriter {

	/** Starts a block; the position it returns is handed to finishObjectHeader. */
	public static int beginObjectHeader(Parcel parcel) {
		// This placeholder for the length is overwritten by finishObjectHeader.
		parcel.writeInt(0);
		return parcel.dataPosition();
	}

	/** Ends the block that began at this position, writing its length before it. */
	public static void finishObjectHeader(Parcel parcel, int start) {
		int end = parcel.dataPosition();
		// For example, a placeholder at 8 gives start 12; a 20-byte value ends at 32, so 20 is
		// written at 8 and writing goes on at 32.
		parcel.setDataPosition(start - 4);
		parcel.writeInt(end - start);
		parcel.setDataPosition(end);
	}

	public static void writeInt(Parcel parcel, int id, int value) {
		parcel.writeInt(id);
		// This is the byte length of an int value.
		parcel.writeInt(4);
		parcel.writeInt(value);
	}

	public static void writeBoolean(Parcel parcel, int id, boolean value) {
		writeInt(parcel, id, value ? 1 : 0);
	}

	/** A null string is written as an empty field when writeNull is set, else left out. */
	public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
		if (value != null || writeNull) {
			int start = beginField(parcel, id);
			if (value != null) {
				parcel.writeString(value);
			}
			finishObjectHeader(parcel, start);
		}
	}

	/** A null part is written as an empty field when writeNull is set, else left out. */
	public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
		if (value != null || writeNull) {
			int start = beginField(parcel, id);
			if (value != null) {
				value.writeToParcel(parcel, flags);
			}
			finishObjectHeader(parcel, start);
		}
	}

	private static int beginField(Parcel parcel, int id) {
		parcel.writeInt(id);
		return beginObjectHeader(parcel);
	}
}
