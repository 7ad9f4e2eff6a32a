/*
 * Decodes a Thrift-encoded reply carrying one note into nested HashMaps keyed by field name.
 * readNote walks the outer result struct and hands field 0 to readNoteFields, which fills the note
 * and descends into readResource, readResourceData, readResourceAttributes, readNoteAttributes and
 * readApplicationData for nested structs, while error fields become a thrown Throwable. Strings
 * and binaries come from the ThriftReader, and fixed-width numbers and booleans come from its
 * DataInputStream, so both kinds of read must consume the reply strictly in order. Unknown field
 * ids and unexpected wire types go to skip so the next field header stays aligned.
 */
package cn.sharesdk.evernote;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Note对象读取
 */
public class NoteReader extends StructReader {

	// this reader calls the protocol "input" and its stream "protocol"
	private final ThriftReader input;
	/**
	 * Used for fixed-width values, which DataInputStream reads big-endian: 4 bytes for readInt, 8
	 * for readLong and readDouble, 2 for readShort and 1 for readBoolean, matching Thrift's binary
	 * encoding.
	 */
	private final DataInputStream protocol;

	public NoteReader(ThriftReader input) {
		super(input);
		this.input = input;
		this.protocol = input.getInputStream();
	}

	/**
	 * 读取Note对象
	 * @return 读取完毕的Note对象
	 * @throws Throwable 发生错误
	 */
	public HashMap<String, Object> readNote() throws Throwable {
		// Created before the loop, so a reply with no field 0 still returns an empty map rather
		// than null, unlike NoteListReader.
		HashMap<String, Object> note = new HashMap<String, Object>();
		while(true) {
			// field[0] is the wire type (0 ends the struct), field[1] the field id
			int[] field = input.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch(field[1]) {
			case 0:
				// Wire type 12 is a Thrift struct, and the note fields are merged straight into
				// the map that readNote returns, so their keys sit at the top level.
				if(field[0] == 12) {
					readNoteFields(note);
				}else {
					input.skip(field[0]);
				}
				break;
			case 1:
				if(field[0] == 12) {
					HashMap<String, Object> hmErr = new HashMap<String, Object>();
					readParameterError(hmErr);
					// String concatenation turns a missing entry into the text null: parameter X
					// with errorCode 2 gives "X (2)", and an empty map gives "null (null)".
					throw new Throwable(hmErr.get("parameter") + " (" + hmErr.get("errorCode") + ")");
				}else {
					input.skip(field[0]);
				}
				break;
			case 2:
				if(field[0] == 12) {
					HashMap<String, Object> hmErr = new HashMap<String, Object>();
					readErrorMessage(hmErr);
					throw new Throwable(hmErr.get("message") + " (" + hmErr.get("errorCode") + ")");
				}else {
					input.skip(field[0]);
				}
				break;
			case 3:{
				// Field 3 is read with readIdentityKey whatever its wire type, and the method then
				// always throws, ending the parse.
				HashMap<String, Object> hmErr = new HashMap<String, Object>();
				readIdentityKey(hmErr);
				throw new Throwable(hmErr.get("identify") + " (" + hmErr.get("null") + ")");
			}
			default:
				input.skip(field[0]);
				break;
			}
		}
		return note;
	}

	/**
	 * Fills note from a Note struct with one put per recognised field id from 1 to 15. A field
	 * that never appears leaves its key absent, so a get on it returns null.
	 */
	private void readNoteFields(HashMap<String, Object> note) throws Throwable {
		while(true) {
			int[] field = input.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch(field[1]) {
			case 1:
				if(field[0] == 11) {
					String guid = input.readString();
					note.put("guid", guid);
				}else {
					input.skip(field[0]);
				}
				break;
			case 2:
				if(field[0] == 11) {
					note.put("title", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 3:
				if(field[0] == 11) {
					note.put("content", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 4:
				if(field[0] == 11) {
					// Wire type 11 is shared by Thrift strings and binaries, so the field id alone
					// decides between readBinary and readString here.
					note.put("contentHash", input.readBinary());
				}else {
					input.skip(field[0]);
				}
				break;
			case 5:
				if(field[0] == 8) {
					// Type 8 is a 32-bit int, so readInt consumes exactly 4 bytes and the value is
					// stored boxed as an Integer.
					note.put("contentLength", protocol.readInt());
				}else {
					input.skip(field[0]);
				}
				break;
			case 6:
				if(field[0] == 10) {
					// Type 10 is a 64-bit int, and created, updated and deleted are stored as Long
					// exactly as received, with no conversion to a date.
					note.put("created", protocol.readLong());
				}else {
					input.skip(field[0]);
				}
				break;
			case 7:
				if(field[0] == 10) {
					note.put("updated", protocol.readLong());
				}else {
					input.skip(field[0]);
				}
				break;
			case 8:
				if(field[0] == 10) {
					note.put("deleted", protocol.readLong());
				}else {
					input.skip(field[0]);
				}
				break;
			case 9:
				if(field[0] == 2) {
					note.put("active", protocol.readBoolean());
				}else {
					input.skip(field[0]);
				}
				break;
			case 10:
				if(field[0] == 8) {
					note.put("updateSequenceNum", protocol.readInt());
				}else {
					input.skip(field[0]);
				}
				break;
			case 11:
				if(field[0] == 11) {
					note.put("notebookGuid", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 12:
				if(field[0] == 15) {
					// igList[1] is taken as the element count, and each element is read as a
					// string, so this expects a list of strings. A count of 0 stores an empty
					// list.
					int[] igList = input.readListBegin();
					ArrayList<String> tagGuids = new ArrayList<String>();
					for(int i=0;i<igList[1];i++) {
						tagGuids.add(input.readString());
					}
					note.put("tagGuids", tagGuids);
				}else {
					input.skip(field[0]);
				}
				break;
			case 13:
				if(field[0] == 15) {
					int[] igList = input.readListBegin();
					ArrayList<HashMap<String, Object>> resources = new ArrayList<HashMap<String,Object>>();
					for(int i=0;i<igList[1];i++) {
						HashMap<String, Object> r = new HashMap<String, Object>();
						// Each resource element is a struct body read in place by readResource,
						// which stops at its own stop marker and leaves the stream at the next
						// element.
						readResource(r);
						resources.add(r);
					}
					note.put("resources", resources);
				}else {
					input.skip(field[0]);
				}
				break;
			case 14:
				if(field[0] == 12) {
					HashMap<String, Object> na = new HashMap<String, Object>();
					readNoteAttributes(na);
					note.put("attributes", na);
				}else {
					input.skip(field[0]);
				}
				break;
			case 15:
				if(field[0] == 15) {
					int[] igList = input.readListBegin();
					ArrayList<String> tagNames = new ArrayList<String>();
					for(int i=0;i<igList[1];i++) {
						tagNames.add(input.readString());
					}
					note.put("tagNames", tagNames);
				}else {
					input.skip(field[0]);
				}
				break;
			default:
				input.skip(field[0]);
				break;
			}
		}
	}

	/**
	 * Fills one resource map from a Resource struct. Field 10 has no case and goes to skip, as do
	 * ids above 13.
	 */
	private void readResource(HashMap<String, Object> resource) throws Throwable {
		while(true) {
			int[] field = input.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch(field[1]) {
			case 1:
				if(field[0] == 11) {
					resource.put("guid", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 2:
				if(field[0] == 11) {
					resource.put("noteGuid", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 3:
				if(field[0] == 12) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					// Fields 3, 9 and 13 share the same nested layout, so each is decoded by
					// readResourceData into its own map, stored under data, recognition or
					// alternateData.
					readResourceData(data);
					resource.put("data", data);
				}else {
					input.skip(field[0]);
				}
				break;
			case 4:
				if(field[0] == 11) {
					resource.put("mime", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 5:
				if(field[0] == 6) {
					// Type 6 is a 16-bit int, so width, height and duration are stored as signed
					// Short values from -32768 to 32767.
					resource.put("width", protocol.readShort());
				}else {
					input.skip(field[0]);
				}
				break;
			case 6:
				if(field[0] == 6) {
					resource.put("height", protocol.readShort());
				}else {
					input.skip(field[0]);
				}
				break;
			case 7:
				if(field[0] == 6) {
					resource.put("duration", protocol.readShort());
				}else {
					input.skip(field[0]);
				}
				break;
			case 8:
				if(field[0] == 2) {
					resource.put("active", protocol.readBoolean());
				}else {
					input.skip(field[0]);
				}
				break;
			case 9:
				if(field[0] == 12) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					readResourceData(data);
					resource.put("recognition", data);
				}else {
					input.skip(field[0]);
				}
				break;
			case 11:
				if(field[0] == 12) {
					HashMap<String, Object> ra = new HashMap<String, Object>();
					readResourceAttributes(ra);
					resource.put("attributes", ra);
				}else {
					input.skip(field[0]);
				}
				break;
			case 12:
				if(field[0] == 8) {
					resource.put("updateSequenceNum", protocol.readInt());
				}else {
					input.skip(field[0]);
				}
				break;
			case 13:
				if(field[0] == 12) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					readResourceData(data);
					resource.put("alternateData", data);
				}else {
					input.skip(field[0]);
				}
				break;
			default:
				input.skip(field[0]);
				break;
			}
		}
	}

	/**
	 * Decodes the nested data struct into at most three keys. bodyHash and body use readBinary,
	 * size is a 4-byte int, and any field not sent leaves its key absent.
	 */
	private void readResourceData(HashMap<String, Object> resourceData) throws Throwable {
		while(true) {
			int[] field = input.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch(field[1]) {
			case 1:
				if(field[0] == 11) {
					resourceData.put("bodyHash", input.readBinary());
				}else {
					input.skip(field[0]);
				}
				break;
			case 2:
				if(field[0] == 8) {
					resourceData.put("size", protocol.readInt());
				}else {
					input.skip(field[0]);
				}
				break;
			case 3:
				if(field[0] == 11) {
					resourceData.put("body", input.readBinary());
				}else {
					input.skip(field[0]);
				}
				break;
			default:
				input.skip(field[0]);
				break;
			}
		}
	}

	/**
	 * Reads the resource attribute struct. latitude, longitude and altitude are Thrift doubles
	 * (type 4) taken as 8 bytes each, and field 12 nests application data read by
	 * readApplicationData.
	 */
	private void readResourceAttributes(HashMap<String, Object> attributes) throws Throwable {
		while(true) {
			int[] field = input.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch(field[1]) {
			case 1:
				if(field[0] == 11) {
					attributes.put("sourceURL", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 2:
				if(field[0] == 10) {
					attributes.put("timestamp", protocol.readLong());
				}else {
					input.skip(field[0]);
				}
				break;
			case 3:
				if(field[0] == 4) {
					attributes.put("latitude", protocol.readDouble());
				}else {
					input.skip(field[0]);
				}
				break;
			case 4:
				if(field[0] == 4) {
					attributes.put("longitude", protocol.readDouble());
				}else {
					input.skip(field[0]);
				}
				break;
			case 5:
				if(field[0] == 4) {
					attributes.put("altitude", protocol.readDouble());
				}else {
					input.skip(field[0]);
				}
				break;
			case 6:
				if(field[0] == 11) {
					attributes.put("cameraMake", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 7:
				if(field[0] == 11) {
					attributes.put("cameraModel", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 8:
				if(field[0] == 2) {
					attributes.put("clientWillIndex", protocol.readBoolean());
				}else {
					input.skip(field[0]);
				}
				break;
			case 9:
				if(field[0] == 11) {
					attributes.put("recoType", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 10:
				if(field[0] == 11) {
					attributes.put("fileName", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 11:
				if(field[0] == 2) {
					attributes.put("attachment", protocol.readBoolean());
				}else {
					input.skip(field[0]);
				}
				break;
			case 12:
				if(field[0] == 12) {
					HashMap<String, Object> ad = new HashMap<String, Object>();
					readApplicationData(ad);
					attributes.put("applicationData", ad);
				}else {
					input.skip(field[0]);
				}
				break;
			default:
				input.skip(field[0]);
				break;
			}
		}
	}

	/**
	 * Field ids here are not contiguous: 2 to 9 and 25 have no case, so those fields, like any id
	 * above 28, go through skip and never reach the map.
	 */
	private void readNoteAttributes(HashMap<String, Object> attributes) throws Throwable {
		while(true) {
			int[] field = input.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch(field[1]) {
			case 1:
				if(field[0] == 10) {
					attributes.put("subjectDate", protocol.readLong());
				}else {
					input.skip(field[0]);
				}
				break;
			case 10:
				if(field[0] == 4) {
					attributes.put("latitude", protocol.readDouble());
				}else {
					input.skip(field[0]);
				}
				break;
			case 11:
				if(field[0] == 4) {
					attributes.put("longitude", protocol.readDouble());
				}else {
					input.skip(field[0]);
				}
				break;
			case 12:
				if(field[0] == 4) {
					attributes.put("altitude", protocol.readDouble());
				}else {
					input.skip(field[0]);
				}
				break;
			case 13:
				if(field[0] == 11) {
					attributes.put("author", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 14:
				if(field[0] == 11) {
					attributes.put("source", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 15:
				if(field[0] == 11) {
					attributes.put("sourceURL", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 16:
				if(field[0] == 11) {
					attributes.put("sourceApplication", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 17:
				if(field[0] == 10) {
					attributes.put("shareDate", protocol.readLong());
				}else {
					input.skip(field[0]);
				}
				break;
			case 18:
				if(field[0] == 10) {
					attributes.put("reminderOrder", protocol.readLong());
				}else {
					input.skip(field[0]);
				}
				break;
			case 19:
				if(field[0] == 10) {
					attributes.put("reminderDoneTime", protocol.readLong());
				}else {
					input.skip(field[0]);
				}
				break;
			case 20:
				if(field[0] == 10) {
					attributes.put("reminderTime", protocol.readLong());
				}else {
					input.skip(field[0]);
				}
				break;
			case 21:
				if(field[0] == 11) {
					attributes.put("placeName", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 22:
				if(field[0] == 11) {
					attributes.put("contentClass", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 23:
				if(field[0] == 12) {
					HashMap<String, Object> ad = new HashMap<String, Object>();
					readApplicationData(ad);
					attributes.put("applicationData", ad);
				}else {
					input.skip(field[0]);
				}
				break;
			case 24:
				if(field[0] == 11) {
					attributes.put("lastEditedBy", input.readString());
				}else {
					input.skip(field[0]);
				}
				break;
			case 26:
				if(field[0] == 13) {
					// igMap[2] is taken as the entry count: for a count of 2, four strings are
					// read, alternating key and value.
					int[] igMap = input.readMapBegin();
					HashMap<String, Object> classifications = new HashMap<String, Object>();
					for(int i=0;i<igMap[2];i++) {
						// Java evaluates the arguments left to right, so the key is read before
						// its value, and a repeated key keeps only the last value.
						classifications.put(input.readString(), input.readString());
					}
					attributes.put("classifications", classifications);
				}else {
					input.skip(field[0]);
				}
				break;
			case 27:
				if(field[0] == 8) {
					attributes.put("creatorId", protocol.readInt());
				}else {
					input.skip(field[0]);
				}
				break;
			case 28:
				if(field[0] == 8) {
					attributes.put("lastEditorId", protocol.readInt());
				}else {
					input.skip(field[0]);
				}
				break;
			default:
				input.skip(field[0]);
				break;
			}
		}
	}

	/**
	 * Reads the application-data struct shared by note and resource attributes, storing field 1 as
	 * keysOnly and field 2 as fullMap.
	 */
	private void readApplicationData(HashMap<String, Object> applicationData) throws Throwable {
		while(true) {
			int[] field = input.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch(field[1]) {
			case 1:
				if(field[0] == 14) {
					// Type 14 is a Thrift set. igSet[1] is the element count, and the entries go
					// into an ArrayList in wire order, so repeated values are kept.
					int[] igSet = input.readSetBegin();
					ArrayList<String> keysOnly = new ArrayList<String>();
					for(int i=0;i<igSet[1];i++) {
						keysOnly.add(input.readString());
					}
					applicationData.put("keysOnly", keysOnly);
				}else {
					input.skip(field[0]);
				}
				break;
			case 2:
				if(field[0] == 13) {
					int[] igMap = input.readMapBegin();
					HashMap<String, Object> fullMap = new HashMap<String, Object>();
					for(int i=0;i<igMap[2];i++) {
						fullMap.put(input.readString(), input.readString());
					}
					applicationData.put("fullMap", fullMap);
				}else {
					input.skip(field[0]);
				}
				break;
			default:
				input.skip(field[0]);
				break;
			}
		}
	}
}
