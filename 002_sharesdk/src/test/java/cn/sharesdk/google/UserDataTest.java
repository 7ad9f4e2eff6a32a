/*
 * Round-trips UserData's parcelable types, Cover with its info and photo, Emails and AgeRange,
 * through an Android Parcel and checks the values read back. The tests also show that only fields
 * whose ids are in the leading set are written and read; the others come back as defaults.
 */
package cn.sharesdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

	/**
	 * Writes with flags 0 and rewinds to position 0 before reading. It then asserts the reader
	 * stopped exactly at dataSize, so writer and reader agree on the block length. The parcel is
	 * recycled afterwards.
	 */
	private static <T> T writeAndRead(Parcelable part, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		part.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		T read = creator.createFromParcel(parcel);
		assertEquals("the block was read to its end", parcel.dataSize(), parcel.dataPosition());
		parcel.recycle();
		return read;
	}

	/**
	 * Builds the set of field ids that marks which fields are present.
	 */
	private static HashSet<Integer> fields(Integer... ids) {
		return new HashSet<Integer>(Arrays.asList(ids));
	}

	@Test
	public void aCoverWithItsInfoAndPhotoReadsBackEqual() {
		UserData.Cover.CoverInfo info = new UserData.Cover.CoverInfo(fields(1, 2, 3), 1, 12, 34);
		UserData.Cover.CoverPhoto photo = new UserData.Cover.CoverPhoto(fields(1, 2, 3, 4), 1, 480, "https://example.com/c.jpg", 640);
		// A Cover nests its info and photo, so each nested part must also read back its own block
		// for the outer read to line up.
		UserData.Cover read = writeAndRead(new UserData.Cover(fields(1, 2, 3, 4), 1, info, photo, 2), UserData.Cover.CREATOR);

		assertEquals(fields(1, 2, 3, 4), read.getFieldsSet());
		assertEquals(2, read.getLayout());
		assertEquals(34, read.getCoverInfo().getTopImageOffset());
		assertEquals("https://example.com/c.jpg", read.getCoverPhoto().getUrl());
		assertEquals(640, read.getCoverPhoto().getWidth());
	}

	@Test
	public void anEmailReadsBackEqual() {
		UserData.Emails read = writeAndRead(new UserData.Emails(fields(1, 2, 3, 4), 1, true, 3, "standin@example.com"), UserData.Emails.CREATOR);
		assertTrue(read.getPrimary());
		assertEquals(3, read.getType());
		assertEquals("standin@example.com", read.getValue());
	}

	@Test
	public void fieldsNotMarkedPresentAreNotWritten() {
		// Only fields 1 and 3 are present, so the min is not written and reads back as 0, while
		// the max reads back 30.
		UserData.AgeRange read = writeAndRead(new UserData.AgeRange(fields(1, 3), 1, 18, 30), UserData.AgeRange.CREATOR);
		assertEquals(fields(1, 3), read.getFieldsSet());
		assertEquals(0, read.getMin());
		assertEquals(30, read.getMax());

		// With only field 1 set, the email value is not written and reads back null.
		UserData.Emails empty = writeAndRead(new UserData.Emails(fields(1), 1, true, 3, "unsent"), UserData.Emails.CREATOR);
		assertNull(empty.getValue());
		assertEquals(fields(1), empty.getFieldsSet());
	}
}
