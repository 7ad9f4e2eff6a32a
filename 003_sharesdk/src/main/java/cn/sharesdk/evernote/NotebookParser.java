/*
 * Decodes a notebook reply from a field-tagged binary stream into nested HashMaps keyed by
 * readable names. readNotebook walks the outer reply: field 0 holds the notebook struct, which
 * readNotebookFields unpacks, while fields 1 and 2 hold error structs that the inherited
 * StructReader helpers read and that end in a thrown Throwable. Each struct reader loops over
 * field headers until a stop code, checks the wire type before reading a value, and passes
 * mismatched or unknown fields to protocol.skip. Small lookup methods turn integer enum codes into
 * names and return null for codes they do not know.
 */
package cn.sharesdk.evernote;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every read here goes through the protocol and input fields set up by StructReader, so all reads
 * advance one shared stream position.
 */
public class NotebookParser extends StructReader {

	public NotebookParser(ThriftReader protocol) {
		super(protocol);
	}

	/**
	 * Returns the filled map on success. It returns an empty map if the stop header arrives before
	 * field 0, and it throws as soon as an error field is decoded, so no partial notebook is
	 * returned in that case.
	 */
	public HashMap<String, Object> readNotebook() throws Throwable {
		HashMap<String, Object> notebook = new HashMap<String, Object>();

		while (true) {
			// Each header is a pair: type[0] is the wire type code and type[1] is the field id. A
			// type of 0 marks the end of the struct.
			int[] type = this.protocol.readFieldBegin();
			if (type[0] == 0) {
				break;
			}
			
			switch (type[1]) {
				case 0:
					if (type[0] == 12) {
						readNotebookFields(notebook);
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 1:
					if (type[0] == 12) {
						HashMap<String, Object> error = new HashMap<String, Object>();
						readParameterError(error);
						// The message has the form "parameter (errorCode)". For parameter
						// "Notebook.name" and code 2 it reads "Notebook.name (BAD_DATA_FORMAT)". A
						// missing field or an unknown code appears as the text null.
						String errorMsg = error.get("parameter") + " ("
								+ error.get("errorCode") + ")";
						throw new Throwable(errorMsg);
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 2:
					if (type[0] == 12) {
						HashMap<String, Object> error = new HashMap<String, Object>();
						readErrorMessage(error);
						// The message is built the same way from the message text and the named
						// error code. For example, "bad auth" with code 8 gives "bad auth
						// (INVALID_AUTH)".
						String errorMsg = error.get("message") + " ("
								+ error.get("errorCode") + ")";
						throw new Throwable(errorMsg);
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				default:
					// Other top-level fields are skipped by type, so any extra reply fields do not
					// stop the loop.
					this.protocol.skip(type[0]);
			}
		}
		return notebook;
	}

	/**
	 * Fills the caller's map in place with one key per recognised field. A field that appears
	 * twice keeps its last value, and an absent field leaves no key. It must start right after the
	 * struct header, so the next read is a field header. It returns once it has consumed the stop
	 * code.
	 */
	public void readNotebookFields(HashMap<String, Object> notebook)
			throws Throwable {
		while (true) {
			int[] type = this.protocol.readFieldBegin();
			if (type[0] == 0) {
				break;
			}
			
			switch (type[1]) {
				case 1:
					if (type[0] == 11) {
						// Strings come through protocol.readString, while fixed-width numbers and
						// booleans are read straight from the shared DataInputStream. Both consume
						// the same stream, so the reads must follow the wire order exactly.
						notebook.put("guid", this.protocol.readString());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 2:
					if (type[0] == 11) {
						notebook.put("name", this.protocol.readString());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 5:
					if (type[0] == 8) {
						// DataInputStream reads an i32 as four big-endian bytes, an i64 as eight
						// and a boolean as one byte, where any nonzero byte means true.
						notebook.put("updateSequenceNum", input.readInt());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 6:
					if (type[0] == 2) {
						notebook.put("defaultNotebook", input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 7:
					if (type[0] == 10) {
						notebook.put("serviceCreated", input.readLong());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 8:
					if (type[0] == 10) {
						notebook.put("serviceUpdated", input.readLong());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 10:
					if (type[0] == 12) {
						HashMap<String, Object> publishing = new HashMap<String, Object>();
						readPublishing(publishing);
						notebook.put("publishing", publishing);
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 11:
					if (type[0] == 2) {
						notebook.put("published", input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 12:
					if (type[0] == 11) {
						notebook.put("stack", this.protocol.readString());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 13:
					if (type[0] == 15) {
						// listType[1] gives the element count, and each element is read as an i64.
						// A count of 0 stores an empty list under the key.
						int[] listType = this.protocol.readListBegin();
						ArrayList<Long> sharedNotebookIds = new ArrayList<Long>();
						for (int i = 0; i < listType[1]; i++) {
							sharedNotebookIds.add(input.readLong());
						}
						notebook.put("sharedNotebookIds", sharedNotebookIds);
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 14:
					if (type[0] == 15) {
						ArrayList<HashMap<String, Object>> sharedNotebooks = new ArrayList<HashMap<String, Object>>();
						int[] listType = this.protocol.readListBegin();
						// Each element is a struct that ends in its own stop code, so
						// readSharedNotebook consumes exactly one element on each pass.
						for (int i = 0; i < listType[1]; i++) {
							HashMap<String, Object> sharedNotebook = new HashMap<String, Object>();
							readSharedNotebook(sharedNotebook);
							sharedNotebooks.add(sharedNotebook);
						}
						notebook.put("sharedNotebooks", sharedNotebooks);
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 15:
					if (type[0] == 12) {
						HashMap<String, Object> businessNotebook = new HashMap<String, Object>();
						readBusinessNotebook(businessNotebook);
						notebook.put("businessNotebook", businessNotebook);
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 16:
					if (type[0] == 12) {
						// The contact struct is decoded by UserReader on the same protocol, so the
						// stream position carries over when it returns.
						UserReader reader = new UserReader(this.protocol);
						HashMap<String, Object> contact = new HashMap<String, Object>();
						reader.readUserFields(contact);
						notebook.put("contact", contact);
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 17:
					if (type[0] == 12) {
						HashMap<String, Object> restrictions = new HashMap<String, Object>();
						readRestrictions(restrictions);
						notebook.put("restrictions", restrictions);
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				default:
					// Ids the code does not handle, such as 3, 4 or 9, are skipped, and reading
					// continues with the next header.
					this.protocol.skip(type[0]);
			}
		}
	}

	/**
	 * Reads the publishing struct: a uri, a sort order, a direction flag and a description.
	 * Unknown or mistyped fields are skipped until the stop code.
	 */
	private void readPublishing(HashMap<String, Object> publishing)
			throws Throwable {
		while (true) {
			int[] type = this.protocol.readFieldBegin();
			if (type[0] == 0) {
				break;
			}
			
			switch (type[1]) {
				case 1:
					if (type[0] == 11) {
						publishing.put("uri", this.protocol.readString());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 2:
					if (type[0] == 8) {
						// Order codes 1 to 5 become names. For example, 2 stores "UPDATED", while
						// 0 or 6 stores null under "order", so the key is still present.
						publishing.put("order", notebookOrderName(this.input.readInt()));
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 3:
					if (type[0] == 2) {
						publishing.put("ascending", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 4:
					if (type[0] == 11) {
						publishing.put("publicDescription", this.protocol.readString());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				default:
					this.protocol.skip(type[0]);
			}
		}
	}

	/**
	 * Maps a publishing sort code to its name. Only 1 through 5 are known, and anything else
	 * returns null.
	 */
	private String notebookOrderName(int i) {
		switch (i) {
		case 1:
			return "CREATED";
		case 2:
			return "UPDATED";
		case 3:
			return "RELEVANCE";
		case 4:
			return "UPDATE_SEQUENCE_NUMBER";
		case 5:
			return "TITLE";
		default:
			return null;
		}
	}

	/**
	 * Decodes one shared-notebook struct into the given map, covering field ids 1 to 13. Field 11
	 * is turned into a privilege name, and field 13 is a nested struct read by
	 * readRecipientSettings.
	 */
	private void readSharedNotebook(HashMap<String, Object> sharedNotebook)
			throws Throwable {
		while (true) {
			int[] type = this.protocol.readFieldBegin();
			if (type[0] == 0) {
				break;
			}
			
			switch (type[1]) {
				case 1:
					if (type[0] == 10) {
						sharedNotebook.put("id", this.input.readLong());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 2:
					if (type[0] == 8) {
						sharedNotebook.put("userId", this.input.readInt());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 3:
					if (type[0] == 11) {
						sharedNotebook.put("notebookGuid", this.protocol.readString());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 4:
					if (type[0] == 11) {
						sharedNotebook.put("email", this.protocol.readString());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 5:
					if (type[0] == 2) {
						sharedNotebook.put("notebookModifiable",
								this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 6:
					if (type[0] == 2) {
						sharedNotebook.put("requireLogin", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 7:
					if (type[0] == 10) {
						sharedNotebook.put("serviceCreated", this.input.readLong());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 8:
					if (type[0] == 11) {
						sharedNotebook.put("shareKey", this.protocol.readString());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 9:
					if (type[0] == 11) {
						sharedNotebook.put("username", this.protocol.readString());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 10:
					if (type[0] == 10) {
						sharedNotebook.put("serviceUpdated", this.input.readLong());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 11:
					if (type[0] == 8) {
						// Privilege codes 0 to 5 become names. For example, 4 stores
						// "FULL_ACCESS", and any other code stores null.
						sharedNotebook.put("privilege", 
								privilegeName(this.input.readInt()));
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 12:
					if (type[0] == 2) {
						sharedNotebook.put("allowPreview", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 13:
					if (type[0] == 12) {
						HashMap<String, Object> userAttributes = new HashMap<String, Object>();
						readRecipientSettings(userAttributes);
						// The nested settings map is stored even when it is empty, for instance
						// when the struct holds only a stop code.
						sharedNotebook.put("recipientSettings", userAttributes);
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				default:
					this.protocol.skip(type[0]);
			}
		}
		
	}
	
	/**
	 * Used for both shared-notebook and business-notebook privileges. Codes 0 to 5 map to names,
	 * and any other code returns null.
	 */
	private String privilegeName(int privilege) {
		switch (privilege) {
		case 0:
			return "READ_NOTEBOOK";
		case 1:
			return "MODIFY_NOTEBOOK_PLUS_ACTIVITY";
		case 2:
			return "READ_NOTEBOOK_PLUS_ACTIVITY";
		case 3:
			return "GROUP";
		case 4:
			return "FULL_ACCESS";
		case 5:
			return "BUSINESS_FULL_ACCESS";
		default:
			return null;
		}
	}
	
	/**
	 * Reads two boolean notification flags from the recipient settings struct. Other fields are
	 * skipped until the stop code.
	 */
	private void readRecipientSettings(HashMap<String, Object> attributes) throws Throwable {
		while (true) {
			int[] type = this.protocol.readFieldBegin();
			if (type[0] == 0) {
				break;
			}
			
			switch (type[1]) {
				case 1:
					if (type[0] == 2) {
						attributes.put("reminderNotifyEmail", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 2:
					if (type[0] == 2) {
						attributes.put("reminderNotifyInApp", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				default:
					this.protocol.skip(type[0]);
			}
		}
	}
	
	/**
	 * Reads the business notebook struct: a description string, a privilege code named by
	 * privilegeName and a recommended flag.
	 */
	private void readBusinessNotebook(HashMap<String, Object> noteBook)
			throws Throwable {
		while (true) {
			int[] type = this.protocol.readFieldBegin();
			if (type[0] == 0) {
				break;
			}
			
			switch (type[1]) {
				case 1:
					if (type[0] == 11) {
						noteBook.put("notebookDescription", this.protocol.readString());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 2:
					if (type[0] == 8) {
						noteBook.put("privilege", privilegeName(this.input.readInt()));
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 3:
					if (type[0] == 2) {
						noteBook.put("recommended", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				default:
					this.protocol.skip(type[0]);
			}
		}
	}
	
	/**
	 * Fields 1 to 18 are boolean restriction flags, and fields 19 and 20 are i32 enums named by
	 * sharedNotebookRestrictionName. A flag the server leaves out gets no key, so callers must
	 * treat a missing key as unset.
	 */
	private void readRestrictions(HashMap<String, Object> restrictions)
			throws Throwable {
		while (true) {
			int[] type = this.protocol.readFieldBegin();
			if (type[0] == 0) {
				break;
			}
			
			switch (type[1]) {
				case 1:
					if (type[0] == 2) {
						restrictions.put("noReadNotes", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 2:
					if (type[0] == 2) {
						restrictions.put("noCreateNotes", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 3:
					if (type[0] == 2) {
						restrictions.put("noUpdateNotes", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 4:
					if (type[0] == 2) {
						restrictions.put("noExpungeNotes", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 5:
					if (type[0] == 2) {
						restrictions.put("noShareNotes", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 6:
					if (type[0] == 2) {
						restrictions.put("noEmailNotes", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 7:
					if (type[0] == 2) {
						restrictions.put("noSendMessageToRecipients", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 8:
					if (type[0] == 2) {
						restrictions.put("noUpdateNotebook", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 9:
					if (type[0] == 2) {
						restrictions.put("noExpungeNotebook", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 10:
					if (type[0] == 2) {
						restrictions.put("noSetDefaultNotebook", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 11:
					if (type[0] == 2) {
						restrictions.put("noSetNotebookStack", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 12:
					if (type[0] == 2) {
						restrictions.put("noPublishToPublic", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 13:
					if (type[0] == 2) {
						restrictions.put("noPublishToBusinessLibrary", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 14:
					if (type[0] == 2) {
						restrictions.put("noCreateTags", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 15:
					if (type[0] == 2) {
						restrictions.put("noUpdateTags", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 16:
					if (type[0] == 2) {
						restrictions.put("noExpungeTags", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 17:
					if (type[0] == 2) {
						restrictions.put("noSetParentTag", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 18:
					if (type[0] == 2) {
						restrictions.put("noCreateSharedNotebooks", this.input.readBoolean());
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 19:
					if (type[0] == 8) {
						restrictions.put("updateWhichSharedNotebookRestrictions", 
								sharedNotebookRestrictionName(this.input.readInt()));
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				case 20:
					if (type[0] == 8) {
						restrictions.put("expungeWhichSharedNotebookRestrictions", 
								sharedNotebookRestrictionName(this.input.readInt()));
					} else {
						this.protocol.skip(type[0]);
					}
					break;
				default:
					this.protocol.skip(type[0]);
			}
		}
	}
	
	/**
	 * Only codes 0 and 1 are known, and every other value returns null.
	 */
	private String sharedNotebookRestrictionName(int r) {
		switch (r) {
		case 0:
			return "ONLY_JOINED_OR_PREVIEW";
		case 1:
			return "NO_SHARED_NOTEBOOKS";
		default:
			return null;
		}
	}
}
