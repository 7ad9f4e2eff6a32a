/*
 * Defines Parcelable value types for parts of a user profile: an age range, a cover with nested
 * cover info and cover photo, emails, organizations, places lived, URLs, an image and a name. Each
 * type is written to and read from an Android Parcel through the ParcelReader and ParcelWriter
 * helpers. Every type keeps a set of numeric field ids recording which fields are present. Its
 * Creator's static write method emits only those ids between beginObjectHeader and
 * finishObjectHeader, and createFromParcel reads headers up to the object's end, dispatching on
 * the field id and adding each decoded id to a fresh set. The ids used by a reader and writer pair
 * must stay identical, because the id is the only link between a value and its field.
 */
package cn.sharesdk.google;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

/**
 * Acts only as a namespace: all state and behaviour sit in the nested static classes, and none of
 * them refers to an instance of UserData.
 */
public class UserData
{
	/**
	 * Age bounds carried under wire ids 1 (versionCode), 2 (min) and 3 (max); a bound absent from
	 * the parcel reads back as 0, so only the package-private field set tells a missing bound from
	 * a real 0.
	 */
	public static final class AgeRange implements Parcelable
	{
		/**
		 * Android finds this public static field named CREATOR when it rebuilds the object from a
		 * Parcel, so renaming it or making it non-public stops AgeRange from being unparcelled.
		 */
		public static final AgeRangeCreator CREATOR = new AgeRangeCreator();
		/**
		 * Holds the ids that were actually decoded; writeAgeRange writes a value only when its id
		 * is in this set, so a field set through no path that adds its id is never written.
		 */
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private int min;
		private int max;
		
		/**
		 * A new range has versionCode 1 but an empty id set, and nothing in this file adds ids to
		 * it afterwards, so writing it emits an object with no fields; reading that back gives
		 * versionCode 0, min 0 and max 0.
		 */
		public AgeRange()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		/**
		 * Called by the Creator with the decoded values; the set is kept by reference, so it is
		 * the same set getFieldsSet returns.
		 */
		AgeRange(Set<Integer> fieldsSet, int versionCode, int min, int max)
		{
			this.fieldsSet = fieldsSet;
			this.versionCode = versionCode;
			this.min = min;
			this.max = max;
		}
		
		Set<Integer> getFieldsSet()
		{
			return this.fieldsSet;
		}
		
		int getVersionCode()
		{
			return this.versionCode;
		}
		
		public int getMax()
		{
			return this.max;
		}
		
		public int getMin()
		{
			return this.min;
		}
		
		/**
		 * Returns 0, declaring under the Parcelable contract that no file descriptors are
		 * flattened into the parcel.
		 */
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			// Hands off to the Creator's static writer, so the encoding of ids 1 to 3 lives next
			// to the decoding in createFromParcel and the two can be kept in step.
			AgeRangeCreator.writeAgeRange(this, parcel, flags);
		}
		
		public static class AgeRangeCreator
			implements Parcelable.Creator<AgeRange>
		{
			public AgeRangeCreator()
			{
			}
			
			/**
			 * Decodes fields in whatever order they appear; a repeated id overwrites the earlier
			 * value and is recorded once in the set, and any id that never appears leaves its
			 * local at the default set just below.
			 */
			@Override
			public AgeRange createFromParcel(Parcel parcel)
			{
				Set<Integer> fieldsSet = new HashSet<>();
				// Defaults to 0 when id 1 is missing, unlike the public constructor, which uses 1.
				int versionCode = 0;
				int min = 0;
				int max = 0;
				try
				{
					// The loop below is bounded by this end position, so data past the object,
					// such as the caller's next value, is left unread.
					int end = ParcelReader.readObjectEnd(parcel);
					while (parcel.dataPosition() < end)
					{
						// The header carries the field id that getFieldId extracts, and the same
						// header is passed to readInt so it can take the value that belongs to it.
						int header = ParcelReader.readHeader(parcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								versionCode = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								min = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								max = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(3));
								continue;
							}
							// Unknown ids are skipped rather than rejected, so a parcel that has
							// extra fields still yields the known ones.
							default :
								ParcelReader.skipUnknownField(parcel, header);
								continue;
						}
					}
					// The loop stops only once the position is at or past end, so inequality here
					// means a field was read beyond end. The Throwable is thrown and caught on the
					// spot, which only prints a stack trace; the range is still returned.
					if (parcel.dataPosition() != end)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + end);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable t)
				{
					// Any failure while decoding is printed and swallowed, and the method goes on
					// to return a range built from whatever was read before it, so callers never
					// get an exception from here.
					t.printStackTrace();
				}
				return new AgeRange(fieldsSet, versionCode, min, max);
			}
			
			public AgeRange[] newArray(int size)
			{
				return new AgeRange[size];
			}
			
			/**
			 * Writes present fields in id order 1, 2, 3. With fieldsSet {1, 3}, versionCode and
			 * max go out under ids 1 and 3 and min is left out, so a reader sees min as 0.
			 */
			static void writeAgeRange(AgeRange ageRange, Parcel parcel, int flags)
			{
				int versionCodeIdx = 1;
				// The returned start is passed to finishObjectHeader at the end, and every field
				// write must sit between the two calls.
				int start = ParcelWriter.beginObjectHeader(parcel);
				Set<Integer> fieldsSet = ageRange.getFieldsSet();
				if (fieldsSet.contains(versionCodeIdx)) {
					ParcelWriter.writeInt(parcel, 1, ageRange.getVersionCode());
				}
				if (fieldsSet.contains(2)) {
					ParcelWriter.writeInt(parcel, 2, ageRange.getMin());
				}
				if (fieldsSet.contains(3)) {
					ParcelWriter.writeInt(parcel, 3, ageRange.getMax());
				}
				ParcelWriter.finishObjectHeader(parcel, start);
			}
		}
	}
	
	/**
	 * Cover data under wire ids 1 (versionCode), 2 (coverInfo), 3 (coverPhoto) and 4 (layout); the
	 * two nested parts are Parcelable objects with their own headers, ids and field sets.
	 */
	public static final class Cover implements Parcelable
	{
		public static final CoverCreator CREATOR = new CoverCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		/**
		 * Stays null unless id 2 was decoded; id 3 does the same for coverPhoto.
		 */
		private Cover.CoverInfo coverInfo;
		private Cover.CoverPhoto coverPhoto;
		private int layout;
		
		/**
		 * Starts with an empty id set and null nested parts, so writing it emits an empty object
		 * and a reader gets null info, null photo and layout 0.
		 */
		public Cover()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		/**
		 * Takes the decoded nested objects as they are; the id set is stored by reference, not
		 * copied.
		 */
		Cover(Set<Integer> fieldsSet, int versionCode, Cover.CoverInfo coverInfo, Cover.CoverPhoto coverPhoto, int layout)
		{
			this.fieldsSet = fieldsSet;
			this.versionCode = versionCode;
			this.coverInfo = coverInfo;
			this.coverPhoto = coverPhoto;
			this.layout = layout;
		}
		
		Set<Integer> getFieldsSet()
		{
			return this.fieldsSet;
		}
		
		int getVersionCode()
		{
			return this.versionCode;
		}
		
		/**
		 * Package-private, like getCoverPhoto, so the nested parts are reachable only from this
		 * package, including the writer below.
		 */
		Cover.CoverInfo getCoverInfo()
		{
			return this.coverInfo;
		}
		
		Cover.CoverPhoto getCoverPhoto()
		{
			return this.coverPhoto;
		}
		
		public int getLayout()
		{
			return this.layout;
		}
		
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			// Passes flags on to writeCover, which forwards them to both nested writes; the other
			// writers in this file do not use flags.
			CoverCreator.writeCover(this, parcel, flags);
		}
		
		public static class CoverCreator
			implements Parcelable.Creator<Cover>
		{
			public CoverCreator()
			{
			}
			
			@Override
			public Cover createFromParcel(Parcel parcel)
			{
				Set<Integer> fieldsSet = new HashSet<>();
				int versionCode = 0;
				// Null defaults survive when the parcel has no id 2 or id 3, so callers of
				// getCoverInfo and getCoverPhoto must allow for null.
				Cover.CoverInfo coverInfo = null;
				Cover.CoverPhoto coverPhoto = null;
				int layout = 0;
				try
				{
					int end = ParcelReader.readObjectEnd(parcel);
					while (parcel.dataPosition() < end)
					{
						int header = ParcelReader.readHeader(parcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								versionCode = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								// CoverInfo.CREATOR is passed so the nested value is decoded by
								// CoverInfoCreator's own loop, where ids 2 and 3 mean image
								// offsets rather than Cover fields; ids are scoped to the object
								// being read.
								coverInfo = ParcelReader.readParcelable(parcel, header, Cover.CoverInfo.CREATOR);
								fieldsSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								// Same pattern with CoverPhoto.CREATOR, whose ids 2 to 4 are
								// height, url and width.
								coverPhoto = ParcelReader.readParcelable(parcel, header, Cover.CoverPhoto.CREATOR);
								fieldsSet.add(Integer.valueOf(3));
								continue;
							}
							case 4 :
							{
								layout = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(4));
								continue;
							}
							default :
								// Unknown ids are skipped so newer parcels with extra Cover fields
								// still decode.
								ParcelReader.skipUnknownField(parcel, header);
								continue;
						}
					}
					// Reached with a mismatch only when a read went past end; the self-caught
					// Throwable just logs, and the partly built Cover is still returned.
					if (parcel.dataPosition() != end)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + end);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable t)
				{
					// Swallows any decoding failure, including one raised while a nested part is
					// read, and falls through to build a Cover from what was read so far.
					t.printStackTrace();
				}
				return new Cover(fieldsSet, versionCode, coverInfo, coverPhoto, layout);
			}
			
			public Cover[] newArray(int size)
			{
				return new Cover[size];
			}
			
			/**
			 * Writes ids 1 to 4 in order inside one object header; the nested parts are written in
			 * full under ids 2 and 3, each within this outer object.
			 */
			static void writeCover(Cover cover, Parcel parcel, int flags)
			{
				int versionCodeIdx = 1;
				// Keep start for finishObjectHeader below; the nested objects must be written
				// before that call so they fall inside this object.
				int start = ParcelWriter.beginObjectHeader(parcel);
				Set<Integer> fieldsSet = cover.getFieldsSet();
				if (fieldsSet.contains(versionCodeIdx))
					ParcelWriter.writeInt(parcel, 1, cover.getVersionCode());
				if (fieldsSet.contains(2))
					ParcelWriter.writeParcelable(parcel, 2, cover.getCoverInfo(), flags, true);
				if (fieldsSet.contains(3))
					ParcelWriter.writeParcelable(parcel, 3, cover.getCoverPhoto(), flags, true);
				if (fieldsSet.contains(4))
					ParcelWriter.writeInt(parcel, 4, cover.getLayout());
				ParcelWriter.finishObjectHeader(parcel, start);
			}
		}
		
		/**
		 * Image offsets for a cover under wire ids 1 (versionCode), 2 (leftImageOffset) and 3
		 * (topImageOffset); both offsets read as 0 when absent.
		 */
		public static final class CoverInfo implements Parcelable
		{
			public static final CoverInfoCreator CREATOR = new CoverInfoCreator();
			private final Set<Integer> fieldsSet;
			private final int versionCode;
			private int leftImageOffset;
			private int topImageOffset;
			
			public CoverInfo()
			{
				// Version 1 with an empty id set, so a Cover carrying a freshly built CoverInfo
				// under id 2 writes an inner object with no fields.
				this.versionCode = 1;
				this.fieldsSet = new HashSet<>();
			}
			
			CoverInfo(Set<Integer> fieldsSet, int versionCode, int leftImageOffset, int topImageOffset)
			{
				this.fieldsSet = fieldsSet;
				this.versionCode = versionCode;
				this.leftImageOffset = leftImageOffset;
				this.topImageOffset = topImageOffset;
			}
			
			Set<Integer> getFieldsSet()
			{
				return this.fieldsSet;
			}
			
			int getVersionCode()
			{
				return this.versionCode;
			}
			
			public int getLeftImageOffset()
			{
				return this.leftImageOffset;
			}
			
			public int getTopImageOffset()
			{
				return this.topImageOffset;
			}
			
			public int describeContents()
			{
				return 0;
			}
			
			@Override
			public void writeToParcel(Parcel parcel, int flags)
			{
				CoverInfoCreator.writeCoverInfo(this, parcel, flags);
			}
			
			public static class CoverInfoCreator
				implements Parcelable.Creator<CoverInfo>
			{
				public CoverInfoCreator()
				{
				}
				
				@Override
				public CoverInfo createFromParcel(Parcel parcel)
				{
					Set<Integer> fieldsSet = new HashSet<>();
					int versionCode = 0;
					int leftImageOffset = 0;
					int topImageOffset = 0;
					try
					{
						// Bounding by this object's end is what lets the outer Cover loop carry on
						// at its next header after this read.
						int end = ParcelReader.readObjectEnd(parcel);
						while (parcel.dataPosition() < end)
						{
							int header = ParcelReader.readHeader(parcel);
							switch (ParcelReader.getFieldId(header))
							{
								case 1 :
								{
									versionCode = ParcelReader.readInt(parcel, header);
									fieldsSet.add(Integer.valueOf(1));
									continue;
								}
								case 2 :
								{
									leftImageOffset = ParcelReader.readInt(parcel, header);
									fieldsSet.add(Integer.valueOf(2));
									continue;
								}
								case 3 :
								{
									topImageOffset = ParcelReader.readInt(parcel, header);
									fieldsSet.add(Integer.valueOf(3));
									continue;
								}
								// Unknown ids are skipped without error.
								default :
									ParcelReader.skipUnknownField(parcel, header);
									continue;
							}
						}
						// Only an overrun past end reaches this point; it is logged through a
						// locally caught Throwable and does not stop the return below.
						if (parcel.dataPosition() != end)
						{
							try
							{
								throw new Throwable("Overread allowed size end=" + end);
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					}
					catch (Throwable t)
					{
						// Errors are printed and the partly decoded info is returned with 0 for
						// any offset not yet read.
						t.printStackTrace();
					}
					return new CoverInfo(fieldsSet, versionCode, leftImageOffset, topImageOffset);
				}
				
				public CoverInfo[] newArray(int size)
				{
					return new CoverInfo[size];
				}
				
				/**
				 * Writes ids 1 to 3 in order for the ids present, enclosed in its own object
				 * header.
				 */
				static void writeCoverInfo(CoverInfo info, Parcel parcel, int flags)
				{
					int versionCodeIdx = 1;
					int start = ParcelWriter.beginObjectHeader(parcel);
					Set<Integer> fieldsSet = info.getFieldsSet();
					if (fieldsSet.contains(versionCodeIdx)) {
						ParcelWriter.writeInt(parcel, 1, info.getVersionCode());
					}
					if (fieldsSet.contains(2)) {
						ParcelWriter.writeInt(parcel, 2, info.getLeftImageOffset());
					}
					if (fieldsSet.contains(3)) {
						ParcelWriter.writeInt(parcel, 3, info.getTopImageOffset());
					}
					ParcelWriter.finishObjectHeader(parcel, start);
				}
			}
		}
		
		/**
		 * Cover image data under wire ids 1 (versionCode), 2 (height), 3 (url) and 4 (width); the
		 * string sits between the two ints, so id order does not follow field type.
		 */
		public static final class CoverPhoto implements Parcelable
		{
			/**
			 * Cover's reader passes this CREATOR for id 3, so it must keep this name and type.
			 */
			public static final CoverPhotoCreator CREATOR = new CoverPhotoCreator();
			private final Set<Integer> fieldsSet;
			private final int versionCode;
			private int height;
			private String url;
			private int width;
			
			/**
			 * Version 1, empty id set, null url; writing it produces a field-less object.
			 */
			public CoverPhoto()
			{
				this.versionCode = 1;
				this.fieldsSet = new HashSet<>();
			}
			
			CoverPhoto(Set<Integer> fieldsSet, int versionCode, int height, String url, int width)
			{
				this.fieldsSet = fieldsSet;
				this.versionCode = versionCode;
				this.height = height;
				this.url = url;
				this.width = width;
			}
			
			Set<Integer> getFieldsSet()
			{
				return this.fieldsSet;
			}
			
			int getVersionCode()
			{
				return this.versionCode;
			}
			
			public int getHeight()
			{
				return this.height;
			}
			
			public String getUrl()
			{
				return this.url;
			}
			
			public int getWidth()
			{
				return this.width;
			}
			
			public int describeContents()
			{
				return 0;
			}
			
			@Override
			public void writeToParcel(Parcel parcel, int flags)
			{
				CoverPhotoCreator.writeCoverPhoto(this, parcel, flags);
			}
			
			public static class CoverPhotoCreator
				implements Parcelable.Creator<CoverPhoto>
			{
				public CoverPhotoCreator()
				{
				}
				
				@Override
				public CoverPhoto createFromParcel(Parcel parcel)
				{
					Set<Integer> fieldsSet = new HashSet<>();
					int versionCode = 0;
					int height = 0;
					String url = null;
					int width = 0;
					try
					{
						int end = ParcelReader.readObjectEnd(parcel);
						while (parcel.dataPosition() < end)
						{
							int header = ParcelReader.readHeader(parcel);
							switch (ParcelReader.getFieldId(header))
							{
								case 1 :
								{
									versionCode = ParcelReader.readInt(parcel, header);
									fieldsSet.add(Integer.valueOf(1));
									continue;
								}
								case 2 :
								{
									height = ParcelReader.readInt(parcel, header);
									fieldsSet.add(Integer.valueOf(2));
									continue;
								}
								case 3 :
								{
									// The string read is tied to id 3, matching writeCoverPhoto,
									// which writes the url under id 3.
									url = ParcelReader.readString(parcel, header);
									fieldsSet.add(Integer.valueOf(3));
									continue;
								}
								case 4 :
								{
									width = ParcelReader.readInt(parcel, header);
									fieldsSet.add(Integer.valueOf(4));
									continue;
								}
								default :
									// Skips ids this type does not define.
									ParcelReader.skipUnknownField(parcel, header);
									continue;
							}
						}
						// A mismatch after the loop can only mean an overrun; it is printed and
						// the photo is still returned.
						if (parcel.dataPosition() != end)
						{
							try
							{
								throw new Throwable("Overread allowed size end=" + end);
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					}
					catch (Throwable t)
					{
						// Failures are logged and swallowed, leaving defaults for fields not yet
						// decoded.
						t.printStackTrace();
					}
					return new CoverPhoto(fieldsSet, versionCode, height, url, width);
				}
				
				public CoverPhoto[] newArray(int size)
				{
					return new CoverPhoto[size];
				}
				
				/**
				 * Emits present ids in order 1 to 4 inside one object header; width goes after the
				 * url string, in the same id order the reader expects.
				 */
				static void writeCoverPhoto(CoverPhoto coverPhoto, Parcel parcel, int flags)
				{
					int versionCodeIdx = 1;
					int start = ParcelWriter.beginObjectHeader(parcel);
					Set<Integer> fieldsSet = coverPhoto.getFieldsSet();
					if (fieldsSet.contains(versionCodeIdx)) {
						ParcelWriter.writeInt(parcel, 1, coverPhoto.getVersionCode());
					}
					if (fieldsSet.contains(2)) {
						ParcelWriter.writeInt(parcel, 2, coverPhoto.getHeight());
					}
					if (fieldsSet.contains(3)) {
						ParcelWriter.writeString(parcel, 3, coverPhoto.getUrl(), true);
					}
					if (fieldsSet.contains(4)) {
						ParcelWriter.writeInt(parcel, 4, coverPhoto.getWidth());
					}
					ParcelWriter.finishObjectHeader(parcel, start);
				}
			}
		}
	}
	
	/**
	 * Email entry under wire ids 1 (versionCode), 2 (primary), 3 (type) and 4 (value); primary
	 * reads as false and type as 0 when absent.
	 */
	public static final class Emails implements Parcelable
	{
		public static final EmailsCreator CREATOR = new EmailsCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private boolean primary;
		private int type;
		private String value;
		
		/**
		 * Version 1 with no recorded ids, so nothing but an empty object is written for it.
		 */
		public Emails()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		/**
		 * Stores the decoded values as given; the set is shared with the caller, not copied.
		 */
		Emails(Set<Integer> fieldsSet, int versionCode, boolean primary, int type, String value)
		{
			this.fieldsSet = fieldsSet;
			this.versionCode = versionCode;
			this.primary = primary;
			this.type = type;
			this.value = value;
		}
		
		Set<Integer> getFieldsSet()
		{
			return this.fieldsSet;
		}
		
		int getVersionCode()
		{
			return this.versionCode;
		}
		
		public boolean getPrimary()
		{
			return this.primary;
		}
		
		public int getType()
		{
			return this.type;
		}
		
		public String getValue()
		{
			return this.value;
		}
		
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			EmailsCreator.writeEmails(this, parcel, flags);
		}
		
		public static class EmailsCreator
			implements Parcelable.Creator<Emails>
		{
			public EmailsCreator()
			{
			}
			
			@Override
			public Emails createFromParcel(Parcel parcel)
			{
				Set<Integer> fieldsSet = new HashSet<>();
				int versionCode = 0;
				boolean primary = false;
				int type = 0;
				String value = null;
				try
				{
					int end = ParcelReader.readObjectEnd(parcel);
					while (parcel.dataPosition() < end)
					{
						int header = ParcelReader.readHeader(parcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								versionCode = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								// The boolean is read from the header for id 2, and writeEmails
								// writes it with writeBoolean under the same id.
								primary = ParcelReader.readBoolean(parcel, header);
								fieldsSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								type = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(3));
								continue;
							}
							case 4 :
							{
								value = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(4));
								continue;
							}
							default :
								// Ids beyond 4 are skipped, so extra fields do not break decoding.
								ParcelReader.skipUnknownField(parcel, header);
								continue;
						}
					}
					// Position past end after the loop means an overrun; it is logged through a
					// locally caught Throwable and the email is still returned.
					if (parcel.dataPosition() != end)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + end);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable t)
				{
					// Any error is printed and the entry is built from the values decoded up to
					// that point.
					t.printStackTrace();
				}
				return new Emails(fieldsSet, versionCode, primary, type, value);
			}
			
			public Emails[] newArray(int size)
			{
				return new Emails[size];
			}
			
			/**
			 * Writes ids 1 to 4 for those present, in order, between the object header calls.
			 */
			static void writeEmails(Emails email, Parcel parcel, int flags)
			{
				int versionCodeIdx = 1;
				int start = ParcelWriter.beginObjectHeader(parcel);
				Set<Integer> fieldsSet = email.getFieldsSet();
				if (fieldsSet.contains(versionCodeIdx)) {
					ParcelWriter.writeInt(parcel, 1, email.getVersionCode());
				}
				if (fieldsSet.contains(2)) {
					ParcelWriter.writeBoolean(parcel, 2, email.getPrimary());
				}
				if (fieldsSet.contains(3)) {
					ParcelWriter.writeInt(parcel, 3, email.getType());
				}
				if (fieldsSet.contains(4)) {
					ParcelWriter.writeString(parcel, 4, email.getValue(), true);
				}
				ParcelWriter.finishObjectHeader(parcel, start);
			}
		}
	}
	
	/**
	 * Organization entry under wire ids 1 (versionCode), 2 name, 3 department, 4 title, 5
	 * description, 6 location, 7 primary, 8 startDate, 9 endDate and 10 type; the dates are kept
	 * as plain strings and are never parsed here.
	 */
	public static final class Organizations implements Parcelable
	{
		public static final OrganizationsCreator CREATOR = new OrganizationsCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private String name;
		private String department;
		private String title;
		private String description;
		private String location;
		private boolean primary;
		private String startDate;
		private String endDate;
		private int type;
		
		/**
		 * Version 1 with an empty id set; every string stays null, primary false and type 0.
		 */
		public Organizations()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		/**
		 * Receives the ten decoded values in wire-id order after the set and version; the set is
		 * stored by reference.
		 */
		Organizations(Set<Integer> fieldsSet, int versionCode, String name, String department, String title, String description,
				String location, boolean primary, String startDate, String endDate, int type)
		{
			this.fieldsSet = fieldsSet;
			this.versionCode = versionCode;
			this.name = name;
			this.department = department;
			this.title = title;
			this.description = description;
			this.location = location;
			this.primary = primary;
			this.startDate = startDate;
			this.endDate = endDate;
			this.type = type;
		}
		
		Set<Integer> getFieldsSet()
		{
			return this.fieldsSet;
		}
		
		int getVersionCode()
		{
			return this.versionCode;
		}
		
		public String getName()
		{
			return this.name;
		}
		
		public String getDepartment()
		{
			return this.department;
		}
		
		public String getTitle()
		{
			return this.title;
		}
		
		public String getDescription()
		{
			return this.description;
		}
		
		public String getLocation()
		{
			return this.location;
		}
		
		public boolean getPrimary()
		{
			return this.primary;
		}
		
		public String getStartDate()
		{
			return this.startDate;
		}
		
		public String getEndDate()
		{
			return this.endDate;
		}
		
		public int getType()
		{
			return this.type;
		}
		
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			OrganizationsCreator.writeOrganizations(this, parcel, flags);
		}
		
		public static class OrganizationsCreator
			implements Parcelable.Creator<Organizations>
		{
			public OrganizationsCreator()
			{
			}
			
			@Override
			public Organizations createFromParcel(Parcel parcel)
			{
				Set<Integer> fieldsSet = new HashSet<>();
				int versionCode = 0;
				String name = null;
				String department = null;
				String title = null;
				String description = null;
				String location = null;
				boolean primary = false;
				String startDate = null;
				String endDate = null;
				int type = 0;
				try
				{
					int end = ParcelReader.readObjectEnd(parcel);
					while (parcel.dataPosition() < end)
					{
						int header = ParcelReader.readHeader(parcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								versionCode = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								name = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								department = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(3));
								continue;
							}
							case 4 :
							{
								title = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(4));
								continue;
							}
							case 5 :
							{
								description = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(5));
								continue;
							}
							case 6 :
							{
								location = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(6));
								continue;
							}
							case 7 :
							{
								primary = ParcelReader.readBoolean(parcel, header);
								fieldsSet.add(Integer.valueOf(7));
								continue;
							}
							case 8 :
							{
								// Dates come in as strings under ids 8 and 9, with no check on
								// their format or order.
								startDate = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(8));
								continue;
							}
							case 9 :
							{
								endDate = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(9));
								continue;
							}
							case 10 :
							{
								type = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(10));
								continue;
							}
							default :
								// Unknown ids are skipped, so extra fields do not stop the known
								// ones from loading.
								ParcelReader.skipUnknownField(parcel, header);
								continue;
						}
					}
					// An overrun past end is only logged through a self-caught Throwable; the
					// entry is returned anyway.
					if (parcel.dataPosition() != end)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + end);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable t)
				{
					// Errors are printed and a partly filled entry is returned.
					t.printStackTrace();
				}
				return new Organizations(fieldsSet, versionCode, name, department, title, description, location, primary, startDate, endDate, type);
			}
			
			public Organizations[] newArray(int size)
			{
				return new Organizations[size];
			}
			
			/**
			 * Writes the present ids 1 to 10 in order; id 1 is tested with a literal here, which
			 * the reader matches with its case 1.
			 */
			static void writeOrganizations(Organizations organizations, Parcel parcel, int flags)
			{
				int start = ParcelWriter.beginObjectHeader(parcel);
				Set<Integer> fieldsSet = organizations.getFieldsSet();
				if (fieldsSet.contains(1)) {
					ParcelWriter.writeInt(parcel, 1, organizations.getVersionCode());
				}
				if (fieldsSet.contains(2)) {
					ParcelWriter.writeString(parcel, 2, organizations.getName(), true);
				}
				if (fieldsSet.contains(3)) {
					ParcelWriter.writeString(parcel, 3, organizations.getDepartment(), true);
				}
				if (fieldsSet.contains(4)) {
					ParcelWriter.writeString(parcel, 4, organizations.getTitle(), true);
				}
				if (fieldsSet.contains(5)) {
					ParcelWriter.writeString(parcel, 5, organizations.getDescription(), true);
				}
				if (fieldsSet.contains(6)) {
					ParcelWriter.writeString(parcel, 6, organizations.getLocation(), true);
				}
				if (fieldsSet.contains(7)) {
					ParcelWriter.writeBoolean(parcel, 7, organizations.getPrimary());
				}
				if (fieldsSet.contains(8)) {
					ParcelWriter.writeString(parcel, 8, organizations.getStartDate(), true);
				}
				if (fieldsSet.contains(9)) {
					ParcelWriter.writeString(parcel, 9, organizations.getEndDate(), true);
				}
				if (fieldsSet.contains(10)) {
					ParcelWriter.writeInt(parcel, 10, organizations.getType());
				}
				ParcelWriter.finishObjectHeader(parcel, start);
			}
		}
	}
	
	/**
	 * Place entry under wire ids 1 (versionCode), 2 (primary) and 3 (value); value reads as null
	 * and primary as false when absent.
	 */
	public static final class PlacesLived implements Parcelable
	{
		public static final PlacesLivedCreator CREATOR = new PlacesLivedCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private boolean primary;
		private String value;
		
		/**
		 * Version 1 and an empty id set, so it writes as an empty object.
		 */
		public PlacesLived()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		PlacesLived(Set<Integer> fieldsSet, int versionCode, boolean primary, String value)
		{
			this.fieldsSet = fieldsSet;
			this.versionCode = versionCode;
			this.primary = primary;
			this.value = value;
		}
		
		Set<Integer> getFieldsSet()
		{
			return this.fieldsSet;
		}
		
		int getVersionCode()
		{
			return this.versionCode;
		}
		
		public boolean getPrimary()
		{
			return this.primary;
		}
		
		public String getValue()
		{
			return this.value;
		}
		
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			PlacesLivedCreator.writePlacesLived(this, parcel, flags);
		}
		
		public static class PlacesLivedCreator
			implements Parcelable.Creator<PlacesLived>
		{
			public PlacesLivedCreator()
			{
			}
			
			@Override
			public PlacesLived createFromParcel(Parcel parcel)
			{
				Set<Integer> fieldsSet = new HashSet<>();
				int versionCode = 0;
				boolean primary = false;
				String value = null;
				try
				{
					int end = ParcelReader.readObjectEnd(parcel);
					while (parcel.dataPosition() < end)
					{
						int header = ParcelReader.readHeader(parcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								versionCode = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								primary = ParcelReader.readBoolean(parcel, header);
								fieldsSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								value = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(3));
								continue;
							}
							default :
								// Unknown ids are skipped.
								ParcelReader.skipUnknownField(parcel, header);
								continue;
						}
					}
					// A mismatch here only arises from reading past end; it is printed and the
					// place is still returned.
					if (parcel.dataPosition() != end)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + end);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable t)
				{
					// Failures are logged, and the values read so far are used.
					t.printStackTrace();
				}
				return new PlacesLived(fieldsSet, versionCode, primary, value);
			}
			
			public PlacesLived[] newArray(int size)
			{
				return new PlacesLived[size];
			}
			
			/**
			 * Writes ids 1 to 3 in order when present, inside one object header.
			 */
			static void writePlacesLived(PlacesLived placesLived, Parcel parcel, int flags)
			{
				int versionCodeIdx = 1;
				int start = ParcelWriter.beginObjectHeader(parcel);
				Set<Integer> fieldsSet = placesLived.getFieldsSet();
				if (fieldsSet.contains(versionCodeIdx)) {
					ParcelWriter.writeInt(parcel, 1, placesLived.getVersionCode());
				}
				if (fieldsSet.contains(2)) {
					ParcelWriter.writeBoolean(parcel, 2, placesLived.getPrimary());
				}
				if (fieldsSet.contains(3)) {
					ParcelWriter.writeString(parcel, 3, placesLived.getValue(), true);
				}
				ParcelWriter.finishObjectHeader(parcel, start);
			}
		}
	}
	
	/**
	 * URL entry with the same layout as Emails: wire ids 1 (versionCode), 2 (primary), 3 (type)
	 * and 4 (value); the two types share ids but have separate Creators.
	 */
	public static final class Urls implements Parcelable
	{
		public static final UrlsCreator CREATOR = new UrlsCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private boolean primary;
		private int type;
		private String value;
		
		/**
		 * Version 1 with no ids recorded, so it writes no fields.
		 */
		public Urls()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		Urls(Set<Integer> fieldsSet, int versionCode, boolean primary, int type, String value)
		{
			this.fieldsSet = fieldsSet;
			this.versionCode = versionCode;
			this.primary = primary;
			this.type = type;
			this.value = value;
		}
		
		Set<Integer> getFieldsSet()
		{
			return this.fieldsSet;
		}
		
		int getVersionCode()
		{
			return this.versionCode;
		}
		
		public boolean getPrimary()
		{
			return this.primary;
		}
		
		public int getType()
		{
			return this.type;
		}
		
		public String getValue()
		{
			return this.value;
		}
		
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			UrlsCreator.writeUrls(this, parcel, flags);
		}
		
		public static class UrlsCreator
			implements Parcelable.Creator<Urls>
		{
			public UrlsCreator()
			{
			}
			
			@Override
			public Urls createFromParcel(Parcel parcel)
			{
				Set<Integer> fieldsSet = new HashSet<>();
				int versionCode = 0;
				boolean primary = false;
				int type = 0;
				String value = null;
				try
				{
					int end = ParcelReader.readObjectEnd(parcel);
					while (parcel.dataPosition() < end)
					{
						int header = ParcelReader.readHeader(parcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								versionCode = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								primary = ParcelReader.readBoolean(parcel, header);
								fieldsSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								type = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(3));
								continue;
							}
							case 4 :
							{
								value = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(4));
								continue;
							}
							default :
								// Skips ids this type does not define.
								ParcelReader.skipUnknownField(parcel, header);
								continue;
						}
					}
					// Reading past end is only logged here, through a Throwable caught at once.
					if (parcel.dataPosition() != end)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + end);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable t)
				{
					// Errors are printed and a partial entry is returned.
					t.printStackTrace();
				}
				return new Urls(fieldsSet, versionCode, primary, type, value);
			}
			
			public Urls[] newArray(int size)
			{
				return new Urls[size];
			}
			
			/**
			 * Emits present ids 1 to 4 in order between beginObjectHeader and finishObjectHeader.
			 */
			static void writeUrls(Urls urls, Parcel parcel, int flags)
			{
				int versionCodeIdx = 1;
				int start = ParcelWriter.beginObjectHeader(parcel);
				Set<Integer> fieldsSet = urls.getFieldsSet();
				if (fieldsSet.contains(versionCodeIdx)) {
					ParcelWriter.writeInt(parcel, 1, urls.getVersionCode());
				}
				if (fieldsSet.contains(2)) {
					ParcelWriter.writeBoolean(parcel, 2, urls.getPrimary());
				}
				if (fieldsSet.contains(3)) {
					ParcelWriter.writeInt(parcel, 3, urls.getType());
				}
				if (fieldsSet.contains(4)) {
					ParcelWriter.writeString(parcel, 4, urls.getValue(), true);
				}
				ParcelWriter.finishObjectHeader(parcel, start);
			}
		}
	}
	
	/**
	 * Image reference under wire ids 1 (versionCode) and 2 (url); url is null when absent.
	 */
	public static final class Image implements Parcelable
	{
		public static final ImageCreator CREATOR = new ImageCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private String url;
		
		/**
		 * Version 1 and an empty id set, so a fresh image writes no url.
		 */
		public Image()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		Image(Set<Integer> fieldsSet, int versionCode, String url)
		{
			this.fieldsSet = fieldsSet;
			this.versionCode = versionCode;
			this.url = url;
		}
		
		Set<Integer> getFieldsSet()
		{
			return this.fieldsSet;
		}
		
		int getVersionCode()
		{
			return this.versionCode;
		}
		
		public String getUrl()
		{
			return this.url;
		}
		
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			ImageCreator.writeImage(this, parcel, flags);
		}
		
		public static class ImageCreator
			implements Parcelable.Creator<Image>
		{
			public ImageCreator()
			{
			}
			
			@Override
			public Image createFromParcel(Parcel parcel)
			{
				Set<Integer> fieldsSet = new HashSet<>();
				int versionCode = 0;
				String url = null;
				try
				{
					int end = ParcelReader.readObjectEnd(parcel);
					while (parcel.dataPosition() < end)
					{
						int header = ParcelReader.readHeader(parcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								versionCode = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								url = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(2));
								continue;
							}
							default :
								// Unknown ids are skipped without error.
								ParcelReader.skipUnknownField(parcel, header);
								continue;
						}
					}
					// An overrun past end is logged and the image is still returned.
					if (parcel.dataPosition() != end)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + end);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable t)
				{
					// Failures are printed and the image holds whatever was read.
					t.printStackTrace();
				}
				return new Image(fieldsSet, versionCode, url);
			}
			
			public Image[] newArray(int size)
			{
				return new Image[size];
			}
			
			/**
			 * Writes id 1 and then id 2 when present, inside one object header.
			 */
			static void writeImage(Image image, Parcel parcel, int flags)
			{
				int versionCodeIdx = 1;
				int start = ParcelWriter.beginObjectHeader(parcel);
				Set<Integer> fieldsSet = image.getFieldsSet();
				if (fieldsSet.contains(versionCodeIdx))
					ParcelWriter.writeInt(parcel, 1, image.getVersionCode());
				if (fieldsSet.contains(2))
					ParcelWriter.writeString(parcel, 2, image.getUrl(), true);
				ParcelWriter.finishObjectHeader(parcel, start);
			}
		}
	}
	
	/**
	 * Person name under wire ids 1 (versionCode), 2 familyName, 3 givenName, 4 middleName, 5
	 * honorificPrefix, 6 honorificSuffix and 7 displayName; each part is null when its id is
	 * absent.
	 */
	public static final class Name implements Parcelable
	{
		public static final NameCreator CREATOR = new NameCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private String familyName;
		private String givenName;
		private String middleName;
		private String honorificPrefix;
		private String honorificSuffix;
		private String displayName;
		
		/**
		 * Version 1, empty id set, all name parts null.
		 */
		public Name()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		/**
		 * Takes the six parts in wire-id order after the set and version; the set is kept by
		 * reference.
		 */
		Name(Set<Integer> fieldsSet, int versionCode, String familyName, String givenName, String middleName, String honorificPrefix,
				String honorificSuffix, String displayName)
		{
			this.fieldsSet = fieldsSet;
			this.versionCode = versionCode;
			this.familyName = familyName;
			this.givenName = givenName;
			this.middleName = middleName;
			this.honorificPrefix = honorificPrefix;
			this.honorificSuffix = honorificSuffix;
			this.displayName = displayName;
		}
		
		Set<Integer> getFieldsSet()
		{
			return this.fieldsSet;
		}
		
		int getVersionCode()
		{
			return this.versionCode;
		}
		
		public String getFamilyName()
		{
			return this.familyName;
		}
		
		public String getGivenName()
		{
			return this.givenName;
		}
		
		public String getMiddleName()
		{
			return this.middleName;
		}
		
		public String getHonorificPrefix()
		{
			return this.honorificPrefix;
		}
		
		public String getHonorificSuffix()
		{
			return this.honorificSuffix;
		}
		
		public String getDisplayName()
		{
			return this.displayName;
		}
		
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			NameCreator.writeName(this, parcel, flags);
		}
		
		public static class NameCreator
			implements Parcelable.Creator<Name>
		{
			public NameCreator()
			{
			}
			
			@Override
			public Name createFromParcel(Parcel parcel)
			{
				Set<Integer> fieldsSet = new HashSet<>();
				int versionCode = 0;
				String familyName = null;
				String givenName = null;
				String middleName = null;
				String honorificPrefix = null;
				String honorificSuffix = null;
				String displayName = null;
				try
				{
					int end = ParcelReader.readObjectEnd(parcel);
					while (parcel.dataPosition() < end)
					{
						int header = ParcelReader.readHeader(parcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								versionCode = ParcelReader.readInt(parcel, header);
								fieldsSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								familyName = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								givenName = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(3));
								continue;
							}
							case 4 :
							{
								middleName = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(4));
								continue;
							}
							case 5 :
							{
								honorificPrefix = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(5));
								continue;
							}
							case 6 :
							{
								honorificSuffix = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(6));
								continue;
							}
							case 7 :
							{
								displayName = ParcelReader.readString(parcel, header);
								fieldsSet.add(Integer.valueOf(7));
								continue;
							}
							default :
								// Ids beyond 7 are skipped.
								ParcelReader.skipUnknownField(parcel, header);
								continue;
						}
					}
					// Only an overrun past end reaches this branch; it is logged and the name is
					// still returned.
					if (parcel.dataPosition() != end)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + end);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable t)
				{
					// Any error is printed, leaving null for parts not yet decoded.
					t.printStackTrace();
				}
				return new Name(fieldsSet, versionCode, familyName, givenName, middleName, honorificPrefix, honorificSuffix, displayName);
			}
			
			public Name[] newArray(int size)
			{
				return new Name[size];
			}
			
			/**
			 * Writes the present ids 1 to 7 in order between the object header calls, matching the
			 * reader's case numbers.
			 */
			static void writeName(Name name, Parcel parcel, int flags)
			{
				int versionCodeIdx = 1;
				int start = ParcelWriter.beginObjectHeader(parcel);
				Set<Integer> fieldsSet = name.getFieldsSet();
				if (fieldsSet.contains(versionCodeIdx)) {
					ParcelWriter.writeInt(parcel, 1, name.getVersionCode());
				}
				if (fieldsSet.contains(2)) {
					ParcelWriter.writeString(parcel, 2, name.getFamilyName(), true);
				}
				if (fieldsSet.contains(3)) {
					ParcelWriter.writeString(parcel, 3, name.getGivenName(), true);
				}
				if (fieldsSet.contains(4)) {
					ParcelWriter.writeString(parcel, 4, name.getMiddleName(), true);
				}
				if (fieldsSet.contains(5)) {
					ParcelWriter.writeString(parcel, 5, name.getHonorificPrefix(), true);
				}
				if (fieldsSet.contains(6)) {
					ParcelWriter.writeString(parcel, 6, name.getHonorificSuffix(), true);
				}
				if (fieldsSet.contains(7)) {
					ParcelWriter.writeString(parcel, 7, name.getDisplayName(), true);
				}
				ParcelWriter.finishObjectHeader(parcel, start);
			}
		}
	}
	
}
