package cn.sharesdk.google;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

public class UserData
{
	/**
	 * Parcelable holder for min and max whose wire form is a block of numbered fields: 1 is the
	 * version, 2 is min, 3 is max. The fields set records which of them were present.
	 */
	public static final class AgeRange implements Parcelable
	{
		public static final AgeRangeCreator CREATOR = new AgeRangeCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private int min;
		private int max;
		
		/**
		 * A new instance has version 1 and no fields marked present, so nothing but an empty block
		 * is written for it.
		 */
		public AgeRange()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		/**
		 * The set is kept by reference, not copied; changing it later changes what writeToParcel
		 * emits.
		 */
		AgeRange(Set<Integer> paramSet, int paramInt1, int paramInt2, int paramInt3)
		{
			this.fieldsSet = paramSet;
			this.versionCode = paramInt1;
			this.min = paramInt2;
			this.max = paramInt3;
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
		
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel paramParcel, int paramInt)
		{
			AgeRangeCreator.writeAgeRange(this, paramParcel, paramInt);
		}
		
		public static class AgeRangeCreator
			implements Parcelable.Creator<AgeRange>
		{
			public AgeRangeCreator()
			{
			}
			
			@Override
			public AgeRange createFromParcel(Parcel paramParcel)
			{
				Parcel localParcel = paramParcel;
				Set<Integer> localHashSet = new HashSet<>();
				// Fields missing from the parcel keep these defaults: version 0 and zero values,
				// not 1.
				int i = 0;
				int j = 0;
				int k = 0;
				try
				{
					// The reader first takes the end offset of this object's block, and the loop
					// stops there, so fields that belong to a following object are never consumed.
					int m = ParcelReader.readObjectEnd(localParcel);
					while (localParcel.dataPosition() < m)
					{
						int n = ParcelReader.readHeader(localParcel);
						switch (ParcelReader.getFieldId(n))
						{
							case 1 :
							{
								i = ParcelReader.readInt(localParcel, n);
								// Recording the id marks the field as present; the writer sends
								// only ids found in this set, so a field read here is written
								// again on the next parcel.
								localHashSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								j = ParcelReader.readInt(localParcel, n);
								localHashSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								k = ParcelReader.readInt(localParcel, n);
								localHashSet.add(Integer.valueOf(3));
								continue;
							}
							default :
								// Unknown field ids are skipped by their header length, so a
								// parcel written with extra fields still reads; those fields are
								// not kept and will not be written back.
								ParcelReader.skipUnknownField(localParcel, n);
								continue;
						}
					}
					// A position past the end means the last field ran over the block; this is
					// only logged, and the object built so far is still returned.
					if (localParcel.dataPosition() != m)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + m);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable localThrowable)
				{
					localThrowable.printStackTrace();
				}
				return new AgeRange(localHashSet, i, j, k);
			}
			
			public AgeRange[] newArray(int paramInt)
			{
				return new AgeRange[paramInt];
			}
			
			static void writeAgeRange(AgeRange paramAgeRange, Parcel paramParcel, int paramInt)
			{
				// Field 1 always carries versionCode, matching the reader, which stores field 1 as
				// the version.
				int i = 1;
				// The returned value is the header position, and finishObjectHeader needs it to
				// back-fill the block length; every field write must come between the two calls.
				int j = ParcelWriter.beginObjectHeader(paramParcel);
				Set<Integer> localSet = paramAgeRange.getFieldsSet();
				// Only ids in the fields set are written, so an AgeRange made with the public
				// constructor has an empty set and writes an empty block, even after min and max
				// are set.
				if (localSet.contains(i)) {
					ParcelWriter.writeInt(paramParcel, 1, paramAgeRange.getVersionCode());
				}
				if (localSet.contains(2)) {
					ParcelWriter.writeInt(paramParcel, 2, paramAgeRange.getMin());
				}
				if (localSet.contains(3)) {
					ParcelWriter.writeInt(paramParcel, 3, paramAgeRange.getMax());
				}
				ParcelWriter.finishObjectHeader(paramParcel, j);
			}
		}
	}
	
	/**
	 * Parcelable cover with fields 1 version, 2 CoverInfo, 3 CoverPhoto and 4 layout, written only
	 * when their id is in the fields set.
	 */
	public static final class Cover implements Parcelable
	{
		public static final CoverCreator CREATOR = new CoverCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private Cover.CoverInfo coverInfo;
		private Cover.CoverPhoto coverPhoto;
		private int layout;
		
		public Cover()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		Cover(Set<Integer> paramSet, int paramInt1, Cover.CoverInfo paramCoverInfo, Cover.CoverPhoto paramCoverPhoto, int paramInt2)
		{
			this.fieldsSet = paramSet;
			this.versionCode = paramInt1;
			this.coverInfo = paramCoverInfo;
			this.coverPhoto = paramCoverPhoto;
			this.layout = paramInt2;
		}
		
		Set<Integer> getFieldsSet()
		{
			return this.fieldsSet;
		}
		
		int getVersionCode()
		{
			return this.versionCode;
		}
		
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
		public void writeToParcel(Parcel paramParcel, int paramInt)
		{
			CoverCreator.writeCover(this, paramParcel, paramInt);
		}
		
		public static class CoverCreator
			implements Parcelable.Creator<Cover>
		{
			public CoverCreator()
			{
			}
			
			@Override
			public Cover createFromParcel(Parcel paramParcel)
			{
				Parcel localParcel = paramParcel;
				Set<Integer> localHashSet = new HashSet<>();
				int i = 0;
				// The nested objects stay null when their field is absent or reading fails before
				// them.
				Cover.CoverInfo localCoverInfo = null;
				Cover.CoverPhoto localCoverPhoto = null;
				int j = 0;
				try
				{
					int k = ParcelReader.readObjectEnd(localParcel);
					while (localParcel.dataPosition() < k)
					{
						int m = ParcelReader.readHeader(localParcel);
						switch (ParcelReader.getFieldId(m))
						{
							case 1 :
							{
								i = ParcelReader.readInt(localParcel, m);
								localHashSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								// The nested CoverInfo is read from its own block through its
								// CREATOR, so its own fields set comes from that inner block.
								localCoverInfo = ParcelReader.readParcelable(localParcel, m, Cover.CoverInfo.CREATOR);
								localHashSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								localCoverPhoto = ParcelReader.readParcelable(localParcel, m, Cover.CoverPhoto.CREATOR);
								localHashSet.add(Integer.valueOf(3));
								continue;
							}
							case 4 :
							{
								j = ParcelReader.readInt(localParcel, m);
								localHashSet.add(Integer.valueOf(4));
								continue;
							}
							default :
								ParcelReader.skipUnknownField(localParcel, m);
								continue;
						}
					}
					// An end mismatch is logged only; the Cover is returned either way.
					if (localParcel.dataPosition() != k)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + k);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable localThrowable)
				{
					localThrowable.printStackTrace();
				}
				return new Cover(localHashSet, i, localCoverInfo, localCoverPhoto, j);
			}
			
			public Cover[] newArray(int paramInt)
			{
				return new Cover[paramInt];
			}
			
			static void writeCover(Cover cover, Parcel paramParcel, int paramInt)
			{
				// Id 1 is the version field in every type in this file.
				int versionCodeIdx = 1;
				int i = ParcelWriter.beginObjectHeader(paramParcel);
				Set<Integer> localSet = cover.getFieldsSet();
				if (localSet.contains(versionCodeIdx))
					ParcelWriter.writeInt(paramParcel, 1, cover.getVersionCode());
				if (localSet.contains(2))
					ParcelWriter.writeParcelable(paramParcel, 2, cover.getCoverInfo(), paramInt, true);
				if (localSet.contains(3))
					ParcelWriter.writeParcelable(paramParcel, 3, cover.getCoverPhoto(), paramInt, true);
				if (localSet.contains(4))
					ParcelWriter.writeInt(paramParcel, 4, cover.getLayout());
				ParcelWriter.finishObjectHeader(paramParcel, i);
			}
		}
		
		/**
		 * Offsets of the cover image: field 1 version, 2 left offset, 3 top offset.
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
				this.versionCode = 1;
				this.fieldsSet = new HashSet<>();
			}
			
			CoverInfo(Set<Integer> paramSet, int paramInt1, int paramInt2, int paramInt3)
			{
				this.fieldsSet = paramSet;
				this.versionCode = paramInt1;
				this.leftImageOffset = paramInt2;
				this.topImageOffset = paramInt3;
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
			public void writeToParcel(Parcel paramParcel, int paramInt)
			{
				CoverInfoCreator.writeCoverInfo(this, paramParcel, paramInt);
			}
			
			public static class CoverInfoCreator
				implements Parcelable.Creator<CoverInfo>
			{
				public CoverInfoCreator()
				{
				}
				
				@Override
				public CoverInfo createFromParcel(Parcel paramParcel)
				{
					Parcel localParcel = paramParcel;
					Set<Integer> localHashSet = new HashSet<>();
					int i = 0;
					int j = 0;
					int k = 0;
					try
					{
						// The object's end offset bounds the loop so reading stays inside this
						// block.
						int m = ParcelReader.readObjectEnd(localParcel);
						while (localParcel.dataPosition() < m)
						{
							int n = ParcelReader.readHeader(localParcel);
							switch (ParcelReader.getFieldId(n))
							{
								case 1 :
								{
									i = ParcelReader.readInt(localParcel, n);
									localHashSet.add(Integer.valueOf(1));
									continue;
								}
								case 2 :
								{
									j = ParcelReader.readInt(localParcel, n);
									localHashSet.add(Integer.valueOf(2));
									continue;
								}
								case 3 :
								{
									k = ParcelReader.readInt(localParcel, n);
									localHashSet.add(Integer.valueOf(3));
									continue;
								}
								default :
									ParcelReader.skipUnknownField(localParcel, n);
									continue;
							}
						}
						// Reading past the end is reported but not treated as an error.
						if (localParcel.dataPosition() != m)
						{
							try
							{
								throw new Throwable("Overread allowed size end=" + m);
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					}
					catch (Throwable localThrowable)
					{
						localThrowable.printStackTrace();
					}
					return new CoverInfo(localHashSet, i, j, k);
				}
				
				public CoverInfo[] newArray(int paramInt)
				{
					return new CoverInfo[paramInt];
				}
				
				static void writeCoverInfo(CoverInfo info, Parcel paramParcel, int flags)
				{
					// The writer mirrors the reader: 1 version, 2 left, 3 top.
					int i = 1;
					int j = ParcelWriter.beginObjectHeader(paramParcel);
					Set<Integer> localSet = info.getFieldsSet();
					if (localSet.contains(i)) {
						ParcelWriter.writeInt(paramParcel, 1, info.getVersionCode());
					}
					if (localSet.contains(2)) {
						ParcelWriter.writeInt(paramParcel, 2, info.getLeftImageOffset());
					}
					if (localSet.contains(3)) {
						ParcelWriter.writeInt(paramParcel, 3, info.getTopImageOffset());
					}
					ParcelWriter.finishObjectHeader(paramParcel, j);
				}
			}
		}
		
		/**
		 * Cover photo fields: 1 version, 2 height, 3 url, 4 width. Height comes before url and
		 * width comes last, so the ids do not follow alphabetical or size order; keep them as they
		 * are.
		 */
		public static final class CoverPhoto implements Parcelable
		{
			public static final CoverPhotoCreator CREATOR = new CoverPhotoCreator();
			private final Set<Integer> fieldsSet;
			private final int versionCode;
			private int height;
			private String url;
			private int width;
			
			public CoverPhoto()
			{
				this.versionCode = 1;
				this.fieldsSet = new HashSet<>();
			}
			
			CoverPhoto(Set<Integer> paramSet, int paramInt1, int paramInt2, String paramString, int paramInt3)
			{
				this.fieldsSet = paramSet;
				this.versionCode = paramInt1;
				this.height = paramInt2;
				this.url = paramString;
				this.width = paramInt3;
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
			public void writeToParcel(Parcel paramParcel, int paramInt)
			{
				CoverPhotoCreator.writeCoverPhoto(this, paramParcel, paramInt);
			}
			
			public static class CoverPhotoCreator
				implements Parcelable.Creator<CoverPhoto>
			{
				public CoverPhotoCreator()
				{
				}
				
				@Override
				public CoverPhoto createFromParcel(Parcel paramParcel)
				{
					Parcel localParcel = paramParcel;
					Set<Integer> localHashSet = new HashSet<>();
					int i = 0;
					int j = 0;
					// The url stays null when field 3 is absent.
					String url = null;
					int k = 0;
					try
					{
						int m = ParcelReader.readObjectEnd(localParcel);
						while (localParcel.dataPosition() < m)
						{
							int n = ParcelReader.readHeader(localParcel);
							switch (ParcelReader.getFieldId(n))
							{
								case 1 :
								{
									i = ParcelReader.readInt(localParcel, n);
									localHashSet.add(Integer.valueOf(1));
									continue;
								}
								case 2 :
								{
									j = ParcelReader.readInt(localParcel, n);
									localHashSet.add(Integer.valueOf(2));
									continue;
								}
								case 3 :
								{
									url = ParcelReader.readString(localParcel, n);
									localHashSet.add(Integer.valueOf(3));
									continue;
								}
								case 4 :
								{
									k = ParcelReader.readInt(localParcel, n);
									localHashSet.add(Integer.valueOf(4));
									continue;
								}
								default :
									ParcelReader.skipUnknownField(localParcel, n);
									continue;
							}
						}
						if (localParcel.dataPosition() != m)
						{
							try
							{
								throw new Throwable("Overread allowed size end=" + m);
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					}
					catch (Throwable localThrowable)
					{
						localThrowable.printStackTrace();
					}
					return new CoverPhoto(localHashSet, i, j, url, k);
				}
				
				public CoverPhoto[] newArray(int paramInt)
				{
					return new CoverPhoto[paramInt];
				}
				
				static void writeCoverPhoto(CoverPhoto paramCoverPhoto, Parcel paramParcel, int paramInt)
				{
					int i = 1;
					int j = ParcelWriter.beginObjectHeader(paramParcel);
					Set<Integer> localSet = paramCoverPhoto.getFieldsSet();
					if (localSet.contains(i)) {
						ParcelWriter.writeInt(paramParcel, 1, paramCoverPhoto.getVersionCode());
					}
					if (localSet.contains(2)) {
						ParcelWriter.writeInt(paramParcel, 2, paramCoverPhoto.getHeight());
					}
					if (localSet.contains(3)) {
						// The url is written only when id 3 is marked present; an unset url with
						// the id marked is passed on as is.
						ParcelWriter.writeString(paramParcel, 3, paramCoverPhoto.getUrl(), true);
					}
					if (localSet.contains(4)) {
						ParcelWriter.writeInt(paramParcel, 4, paramCoverPhoto.getWidth());
					}
					ParcelWriter.finishObjectHeader(paramParcel, j);
				}
			}
		}
	}
	
	/**
	 * Email entry: 1 version, 2 primary flag, 3 type, 4 value.
	 */
	public static final class Emails implements Parcelable
	{
		public static final EmailsCreator CREATOR = new EmailsCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private boolean primary;
		private int type;
		private String value;
		
		public Emails()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		Emails(Set<Integer> paramSet, int paramInt1, boolean paramBoolean, int paramInt2, String paramString)
		{
			this.fieldsSet = paramSet;
			this.versionCode = paramInt1;
			this.primary = paramBoolean;
			this.type = paramInt2;
			this.value = paramString;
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
		public void writeToParcel(Parcel paramParcel, int paramInt)
		{
			EmailsCreator.writeEmails(this, paramParcel, paramInt);
		}
		
		public static class EmailsCreator
			implements Parcelable.Creator<Emails>
		{
			public EmailsCreator()
			{
			}
			
			@Override
			public Emails createFromParcel(Parcel paramParcel)
			{
				Parcel localParcel = paramParcel;
				Set<Integer> localHashSet = new HashSet<>();
				int i = 0;
				// Defaults for absent fields: not primary, type 0, value null.
				boolean primary = false;
				int k = 0;
				String value = null;
				try
				{
					int m = ParcelReader.readObjectEnd(localParcel);
					while (localParcel.dataPosition() < m)
					{
						int n = ParcelReader.readHeader(localParcel);
						switch (ParcelReader.getFieldId(n))
						{
							case 1 :
							{
								i = ParcelReader.readInt(localParcel, n);
								localHashSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								primary = ParcelReader.readBoolean(localParcel, n);
								localHashSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								k = ParcelReader.readInt(localParcel, n);
								localHashSet.add(Integer.valueOf(3));
								continue;
							}
							case 4 :
							{
								value = ParcelReader.readString(localParcel, n);
								localHashSet.add(Integer.valueOf(4));
								continue;
							}
							default :
								ParcelReader.skipUnknownField(localParcel, n);
								continue;
						}
					}
					if (localParcel.dataPosition() != m)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + m);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable localThrowable)
				{
					localThrowable.printStackTrace();
				}
				return new Emails(localHashSet, i, primary, k, value);
			}
			
			public Emails[] newArray(int paramInt)
			{
				return new Emails[paramInt];
			}
			
			static void writeEmails(Emails email, Parcel paramParcel, int paramInt)
			{
				int i = 1;
				int j = ParcelWriter.beginObjectHeader(paramParcel);
				Set<Integer> localSet = email.getFieldsSet();
				if (localSet.contains(i)) {
					ParcelWriter.writeInt(paramParcel, 1, email.getVersionCode());
				}
				if (localSet.contains(2)) {
					// Booleans go out with writeBoolean, so the reader must use readBoolean for id
					// 2; swapping it to readInt would misread the field.
					ParcelWriter.writeBoolean(paramParcel, 2, email.getPrimary());
				}
				if (localSet.contains(3)) {
					ParcelWriter.writeInt(paramParcel, 3, email.getType());
				}
				if (localSet.contains(4)) {
					ParcelWriter.writeString(paramParcel, 4, email.getValue(), true);
				}
				ParcelWriter.finishObjectHeader(paramParcel, j);
			}
		}
	}
	
	/**
	 * Organization entry with ten numbered fields; ids 2 to 6 are strings, 7 is the primary flag,
	 * 8 and 9 are dates kept as strings, 10 is the type.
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
		
		public Organizations()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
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
		public void writeToParcel(Parcel paramParcel, int paramInt)
		{
			OrganizationsCreator.writeOrganizations(this, paramParcel, paramInt);
		}
		
		public static class OrganizationsCreator
			implements Parcelable.Creator<Organizations>
		{
			public OrganizationsCreator()
			{
			}
			
			@Override
			public Organizations createFromParcel(Parcel paramParcel)
			{
				Parcel localParcel = paramParcel;
				Set<Integer> localHashSet = new HashSet<>();
				int i = 0;
				String name = null;
				String department = null;
				String title = null;
				String description = null;
				String location = null;
				boolean primary = false;
				String startDate = null;
				String endDate = null;
				// Every field not found in the parcel keeps its null, false or zero default here.
				int type = 0;
				try
				{
					int end = ParcelReader.readObjectEnd(localParcel);
					while (localParcel.dataPosition() < end)
					{
						int header = ParcelReader.readHeader(localParcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								i = ParcelReader.readInt(localParcel, header);
								localHashSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								name = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								department = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(3));
								continue;
							}
							case 4 :
							{
								title = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(4));
								continue;
							}
							case 5 :
							{
								description = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(5));
								continue;
							}
							case 6 :
							{
								location = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(6));
								continue;
							}
							case 7 :
							{
								primary = ParcelReader.readBoolean(localParcel, header);
								localHashSet.add(Integer.valueOf(7));
								continue;
							}
							case 8 :
							{
								// The dates are read as plain strings; no parsing or format check
								// is done.
								startDate = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(8));
								continue;
							}
							case 9 :
							{
								endDate = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(9));
								continue;
							}
							case 10 :
							{
								type = ParcelReader.readInt(localParcel, header);
								localHashSet.add(Integer.valueOf(10));
								continue;
							}
							default :
								ParcelReader.skipUnknownField(localParcel, header);
								continue;
						}
					}
					if (localParcel.dataPosition() != end)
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
				catch (Throwable localThrowable)
				{
					localThrowable.printStackTrace();
				}
				return new Organizations(localHashSet, i, name, department, title, description, location, primary, startDate, endDate, type);
			}
			
			public Organizations[] newArray(int paramInt)
			{
				return new Organizations[paramInt];
			}
			
			static void writeOrganizations(Organizations organizations, Parcel paramParcel, int paramInt)
			{
				// Unlike the other writers, the version id is passed as a literal; the wire layout
				// is the same.
				int i = ParcelWriter.beginObjectHeader(paramParcel);
				Set<Integer> localSet = organizations.getFieldsSet();
				if (localSet.contains(1)) {
					ParcelWriter.writeInt(paramParcel, 1, organizations.getVersionCode());
				}
				if (localSet.contains(2)) {
					ParcelWriter.writeString(paramParcel, 2, organizations.getName(), true);
				}
				if (localSet.contains(3)) {
					ParcelWriter.writeString(paramParcel, 3, organizations.getDepartment(), true);
				}
				if (localSet.contains(4)) {
					ParcelWriter.writeString(paramParcel, 4, organizations.getTitle(), true);
				}
				if (localSet.contains(5)) {
					ParcelWriter.writeString(paramParcel, 5, organizations.getDescription(), true);
				}
				if (localSet.contains(6)) {
					ParcelWriter.writeString(paramParcel, 6, organizations.getLocation(), true);
				}
				if (localSet.contains(7)) {
					ParcelWriter.writeBoolean(paramParcel, 7, organizations.getPrimary());
				}
				if (localSet.contains(8)) {
					ParcelWriter.writeString(paramParcel, 8, organizations.getStartDate(), true);
				}
				if (localSet.contains(9)) {
					ParcelWriter.writeString(paramParcel, 9, organizations.getEndDate(), true);
				}
				if (localSet.contains(10)) {
					ParcelWriter.writeInt(paramParcel, 10, organizations.getType());
				}
				ParcelWriter.finishObjectHeader(paramParcel, i);
			}
		}
	}
	
	/**
	 * Place entry: 1 version, 2 primary flag, 3 value.
	 */
	public static final class PlacesLived implements Parcelable
	{
		public static final PlacesLivedCreator CREATOR = new PlacesLivedCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private boolean primary;
		private String value;
		
		public PlacesLived()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
		PlacesLived(Set<Integer> paramSet, int paramInt, boolean paramBoolean, String paramString)
		{
			this.fieldsSet = paramSet;
			this.versionCode = paramInt;
			this.primary = paramBoolean;
			this.value = paramString;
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
		public void writeToParcel(Parcel paramParcel, int paramInt)
		{
			PlacesLivedCreator.writePlacesLived(this, paramParcel, paramInt);
		}
		
		public static class PlacesLivedCreator
			implements Parcelable.Creator<PlacesLived>
		{
			public PlacesLivedCreator()
			{
			}
			
			@Override
			public PlacesLived createFromParcel(Parcel paramParcel)
			{
				Parcel localParcel = paramParcel;
				Set<Integer> localHashSet = new HashSet<>();
				int i = 0;
				boolean primary = false;
				String value = null;
				try
				{
					int k = ParcelReader.readObjectEnd(localParcel);
					while (localParcel.dataPosition() < k)
					{
						int m = ParcelReader.readHeader(localParcel);
						switch (ParcelReader.getFieldId(m))
						{
							case 1 :
							{
								i = ParcelReader.readInt(localParcel, m);
								localHashSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								// Id 2 is a boolean here, while in Organizations the primary flag
								// is id 7; ids are per type.
								primary = ParcelReader.readBoolean(localParcel, m);
								localHashSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								value = ParcelReader.readString(localParcel, m);
								localHashSet.add(Integer.valueOf(3));
								continue;
							}
							default :
								ParcelReader.skipUnknownField(localParcel, m);
								continue;
						}
					}
					if (localParcel.dataPosition() != k)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + k);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable localThrowable)
				{
					localThrowable.printStackTrace();
				}
				return new PlacesLived(localHashSet, i, primary, value);
			}
			
			public PlacesLived[] newArray(int paramInt)
			{
				return new PlacesLived[paramInt];
			}
			
			static void writePlacesLived(PlacesLived paramPlacesLived, Parcel paramParcel, int paramInt)
			{
				int i = 1;
				int j = ParcelWriter.beginObjectHeader(paramParcel);
				Set<Integer> localSet = paramPlacesLived.getFieldsSet();
				if (localSet.contains(i)) {
					ParcelWriter.writeInt(paramParcel, 1, paramPlacesLived.getVersionCode());
				}
				if (localSet.contains(2)) {
					ParcelWriter.writeBoolean(paramParcel, 2, paramPlacesLived.getPrimary());
				}
				if (localSet.contains(3)) {
					ParcelWriter.writeString(paramParcel, 3, paramPlacesLived.getValue(), true);
				}
				ParcelWriter.finishObjectHeader(paramParcel, j);
			}
		}
	}
	
	/**
	 * Url entry with the same layout as Emails: 1 version, 2 primary, 3 type, 4 value.
	 */
	public static final class Urls implements Parcelable
	{
		public static final UrlsCreator CREATOR = new UrlsCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private boolean primary;
		private int type;
		private String value;
		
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
		public void writeToParcel(Parcel paramParcel, int paramInt)
		{
			UrlsCreator.writeUrls(this, paramParcel, paramInt);
		}
		
		public static class UrlsCreator
			implements Parcelable.Creator<Urls>
		{
			public UrlsCreator()
			{
			}
			
			@Override
			public Urls createFromParcel(Parcel paramParcel)
			{
				Parcel localParcel = paramParcel;
				Set<Integer> localHashSet = new HashSet<>();
				int i = 0;
				boolean primary = false;
				int type = 0;
				String value = null;
				try
				{
					int end = ParcelReader.readObjectEnd(localParcel);
					while (localParcel.dataPosition() < end)
					{
						int header = ParcelReader.readHeader(localParcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								i = ParcelReader.readInt(localParcel, header);
								localHashSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								primary = ParcelReader.readBoolean(localParcel, header);
								localHashSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								type = ParcelReader.readInt(localParcel, header);
								localHashSet.add(Integer.valueOf(3));
								continue;
							}
							case 4 :
							{
								value = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(4));
								continue;
							}
							default :
								ParcelReader.skipUnknownField(localParcel, header);
								continue;
						}
					}
					// An overread is only logged; the object is returned.
					if (localParcel.dataPosition() != end)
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
				catch (Throwable localThrowable)
				{
					localThrowable.printStackTrace();
				}
				return new Urls(localHashSet, i, primary, type, value);
			}
			
			public Urls[] newArray(int paramInt)
			{
				return new Urls[paramInt];
			}
			
			static void writeUrls(Urls urls, Parcel paramParcel, int paramInt)
			{
				int versionCodeIdx = 1;
				int i = ParcelWriter.beginObjectHeader(paramParcel);
				Set<Integer> localSet = urls.getFieldsSet();
				if (localSet.contains(versionCodeIdx)) {
					ParcelWriter.writeInt(paramParcel, 1, urls.getVersionCode());
				}
				if (localSet.contains(2)) {
					ParcelWriter.writeBoolean(paramParcel, 2, urls.getPrimary());
				}
				if (localSet.contains(3)) {
					ParcelWriter.writeInt(paramParcel, 3, urls.getType());
				}
				if (localSet.contains(4)) {
					ParcelWriter.writeString(paramParcel, 4, urls.getValue(), true);
				}
				ParcelWriter.finishObjectHeader(paramParcel, i);
			}
		}
	}
	
	/**
	 * Image with just two fields: 1 version, 2 url.
	 */
	public static final class Image implements Parcelable
	{
		public static final ImageCreator CREATOR = new ImageCreator();
		private final Set<Integer> fieldsSet;
		private final int versionCode;
		private String url;
		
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
		public void writeToParcel(Parcel paramParcel, int paramInt)
		{
			ImageCreator.writeImage(this, paramParcel, paramInt);
		}
		
		public static class ImageCreator
			implements Parcelable.Creator<Image>
		{
			public ImageCreator()
			{
			}
			
			@Override
			public Image createFromParcel(Parcel paramParcel)
			{
				Parcel localParcel = paramParcel;
				Set<Integer> localHashSet = new HashSet<>();
				int i = 0;
				// With no field 2 in the parcel the url stays null and id 2 is not marked, so it
				// will not be written back.
				String url = null;
				try
				{
					int j = ParcelReader.readObjectEnd(localParcel);
					while (localParcel.dataPosition() < j)
					{
						int k = ParcelReader.readHeader(localParcel);
						switch (ParcelReader.getFieldId(k))
						{
							case 1 :
							{
								i = ParcelReader.readInt(localParcel, k);
								localHashSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								url = ParcelReader.readString(localParcel, k);
								localHashSet.add(Integer.valueOf(2));
								continue;
							}
							default :
								ParcelReader.skipUnknownField(localParcel, k);
								continue;
						}
					}
					if (localParcel.dataPosition() != j)
					{
						try
						{
							throw new Throwable("Overread allowed size end=" + j);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Throwable localThrowable)
				{
					localThrowable.printStackTrace();
				}
				return new Image(localHashSet, i, url);
			}
			
			public Image[] newArray(int paramInt)
			{
				return new Image[paramInt];
			}
			
			static void writeImage(Image image, Parcel paramParcel, int paramInt)
			{
				int versionCodeIdx = 1;
				int i = ParcelWriter.beginObjectHeader(paramParcel);
				Set<Integer> localSet = image.getFieldsSet();
				if (localSet.contains(versionCodeIdx))
					ParcelWriter.writeInt(paramParcel, 1, image.getVersionCode());
				if (localSet.contains(2))
					ParcelWriter.writeString(paramParcel, 2, image.getUrl(), true);
				ParcelWriter.finishObjectHeader(paramParcel, i);
			}
		}
	}
	
	/**
	 * Name parts as seven numbered fields; ids 2 to 7 are all strings, so only their ids tell them
	 * apart and a renumbering would silently swap them.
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
		
		public Name()
		{
			this.versionCode = 1;
			this.fieldsSet = new HashSet<>();
		}
		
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
		public void writeToParcel(Parcel paramParcel, int paramInt)
		{
			NameCreator.writeName(this, paramParcel, paramInt);
		}
		
		public static class NameCreator
			implements Parcelable.Creator<Name>
		{
			public NameCreator()
			{
			}
			
			@Override
			public Name createFromParcel(Parcel paramParcel)
			{
				Parcel localParcel = paramParcel;
				Set<Integer> localHashSet = new HashSet<>();
				int i = 0;
				String familyName = null;
				String givenName = null;
				String middleName = null;
				String honorificPrefix = null;
				String honorificSuffix = null;
				String displayName = null;
				try
				{
					// All reads are bounded by this end offset, as in the other creators.
					int end = ParcelReader.readObjectEnd(localParcel);
					while (localParcel.dataPosition() < end)
					{
						int header = ParcelReader.readHeader(localParcel);
						switch (ParcelReader.getFieldId(header))
						{
							case 1 :
							{
								i = ParcelReader.readInt(localParcel, header);
								localHashSet.add(Integer.valueOf(1));
								continue;
							}
							case 2 :
							{
								familyName = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(2));
								continue;
							}
							case 3 :
							{
								givenName = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(3));
								continue;
							}
							case 4 :
							{
								middleName = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(4));
								continue;
							}
							case 5 :
							{
								honorificPrefix = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(5));
								continue;
							}
							case 6 :
							{
								honorificSuffix = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(6));
								continue;
							}
							case 7 :
							{
								displayName = ParcelReader.readString(localParcel, header);
								localHashSet.add(Integer.valueOf(7));
								continue;
							}
							default :
								ParcelReader.skipUnknownField(localParcel, header);
								continue;
						}
					}
					if (localParcel.dataPosition() != end)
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
				catch (Throwable localThrowable)
				{
					// Errors are printed and the partially filled Name is returned.
					localThrowable.printStackTrace();
				}
				return new Name(localHashSet, i, familyName, givenName, middleName, honorificPrefix, honorificSuffix, displayName);
			}
			
			public Name[] newArray(int paramInt)
			{
				return new Name[paramInt];
			}
			
			static void writeName(Name paramName, Parcel paramParcel, int paramInt)
			{
				// The writer uses the same ids as the reader: 2 family, 3 given, 4 middle, 5
				// prefix, 6 suffix, 7 display name.
				int i = 1;
				int j = ParcelWriter.beginObjectHeader(paramParcel);
				Set<Integer> localSet = paramName.getFieldsSet();
				if (localSet.contains(i)) {
					ParcelWriter.writeInt(paramParcel, 1, paramName.getVersionCode());
				}
				if (localSet.contains(2)) {
					ParcelWriter.writeString(paramParcel, 2, paramName.getFamilyName(), true);
				}
				if (localSet.contains(3)) {
					ParcelWriter.writeString(paramParcel, 3, paramName.getGivenName(), true);
				}
				if (localSet.contains(4)) {
					ParcelWriter.writeString(paramParcel, 4, paramName.getMiddleName(), true);
				}
				if (localSet.contains(5)) {
					ParcelWriter.writeString(paramParcel, 5, paramName.getHonorificPrefix(), true);
				}
				if (localSet.contains(6)) {
					ParcelWriter.writeString(paramParcel, 6, paramName.getHonorificSuffix(), true);
				}
				if (localSet.contains(7)) {
					ParcelWriter.writeString(paramParcel, 7, paramName.getDisplayName(), true);
				}
				ParcelWriter.finishObjectHeader(paramParcel, j);
			}
		}
	}
	
}
