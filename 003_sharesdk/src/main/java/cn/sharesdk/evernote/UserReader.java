/*
 * Decodes a user record and its nested structures from a field-tagged binary stream into nested
 * HashMaps keyed by readable names. readUser walks the outer result. It hands field 0 to
 * readUserFields and turns fields 1 and 2 into a thrown Throwable. readUserFields in turn hands
 * nested structures to readAttributes, readAccounting and readPremiumInfo, each of which fills one
 * sub-map. Every reader runs the same loop: read a field header, stop when its type code is 0,
 * dispatch on the field id, read the value only when the type code matches the read call paired
 * with that id, and skip it otherwise. Small switch helpers turn the integer codes for privilege,
 * service status, business role and group role into names.
 */
package cn.sharesdk.evernote;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Scalar reads (readInt, readLong, readBoolean, readDouble) go through the inherited input. Field
 * headers, strings, lists and skipping go through the reader field.
 */
public class UserReader extends StructReader {
	// this reader calls the protocol "reader"
	private final ThriftReader reader;

	public UserReader(ThriftReader in) {
		super(in);
		// The argument goes both to the superclass constructor and into reader, and every header,
		// string, list and skip call below uses reader.
		reader = in;
	}
	
	// Field 0 holds the user; fields 1 and 2 carry a user or system exception.
	public HashMap<String, Object> readUser() throws Throwable {
		// Collects the decoded user. If the first header is the stop marker, or field 0 never
		// arrives, the map comes back empty rather than null.
		HashMap<String, Object> user = new HashMap<String, Object>();
		while (true) {
			// field[0] is the wire type code, where 0 ends the structure, and it is also the value
			// handed to skip. field[1] is the field id the switch dispatches on.
			int[] field = reader.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch (field[1]) {
				case 0:
					// Field 0 is decoded only as a nested structure. readUserFields reads up to
					// that structure's own stop marker, and then this loop carries on with the
					// outer headers.
					if (field[0] == 12) {
						readUserFields(user);
					} else {
						reader.skip(field[0]);
					}
					break;
				case 1:
					if (field[0] == 12) {
						HashMap<String, Object> ue = new HashMap<String, Object>();
						readParameterError(ue);
						// Decoding stops here. The error map is filled and thrown as a Throwable
						// whose message joins two entries: parameter "notebook" with errorCode 5
						// gives "notebook (5)". An absent entry prints as null, so the message is
						// "null (null)" when both are missing.
						throw new Throwable(ue.get("parameter") + " (" + ue.get("errorCode") + ")");
					} else {
						reader.skip(field[0]);
					}
					break;
				case 2:
					if (field[0] == 12) {
						HashMap<String, Object> ue = new HashMap<String, Object>();
						readErrorMessage(ue);
						// Same pattern as field 1 but using the message entry, so message "quota"
						// with code 19 becomes "quota (19)". Any user fields already put into the
						// map are lost, because nothing is returned.
						throw new Throwable(ue.get("message") + " (" + ue.get("errorCode") + ")");
					} else {
						reader.skip(field[0]);
					}
					break;
				// Unknown field ids are skipped by their type code, so extra fields in the stream
				// do not stop decoding.
				default:
					reader.skip(field[0]);
					break;
			}
		}
		return user;
	}
	
	/**
	 * Fills the caller's map in place instead of returning one. Because it is public, it can
	 * decode a bare user structure without the outer result wrapper. A repeated field id
	 * overwrites the earlier value, and ids missing from the switch, such as 5, 8 and 12, fall to
	 * the default skip.
	 */
	public void readUserFields(HashMap<String, Object> user) throws Throwable {
		while (true) {
			int[] field = reader.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch (field[1]) {
				case 1:
					if (field[0] == 8) {
						user.put("id", input.readInt());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 2:
					if (field[0] == 11) {
						user.put("username", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 3:
					if (field[0] == 11) {
						user.put("email", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 4:
					if (field[0] == 11) {
						user.put("name", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 6:
					if (field[0] == 11) {
						user.put("timezone", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 7:
					if (field[0] == 8) {
						// Stores the name from privilegeName. That name is null for unlisted
						// codes, so the key can be present with a null value.
						user.put("privilege", privilegeName(input.readInt()));
					} else {
						reader.skip(field[0]);
					}
					break;
				case 9:
					if (field[0] == 10) {
						// Timestamps here and below are stored as the raw long values, with no
						// conversion.
						user.put("created", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 10:
					if (field[0] == 10) {
						user.put("updated", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 11:
					if (field[0] == 10) {
						user.put("deleted", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 13:
					if (field[0] == 2) {
						user.put("active", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 14:
					if (field[0] == 11) {
						user.put("shardId", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 15:
					// Each nested structure gets a fresh map, filled by its own reader and stored
					// under one key, which gives a two-level result.
					if (field[0] == 12) {
						HashMap<String, Object> attrs = new HashMap<String, Object>();
						readAttributes(attrs);
						user.put("attributes", attrs);
					} else {
						reader.skip(field[0]);
					}
					break;
				case 16:
					if (field[0] == 12) {
						HashMap<String, Object> accounting = new HashMap<String, Object>();
						readAccounting(accounting);
						user.put("accounting", accounting);
					} else {
						reader.skip(field[0]);
					}
					break;
				case 17:
					if (field[0] == 12) {
						HashMap<String, Object> premiumInfo = new HashMap<String, Object>();
						readPremiumInfo(premiumInfo);
						user.put("premiumInfo", premiumInfo);
					} else {
						reader.skip(field[0]);
					}
					break;
				default:
					reader.skip(field[0]);
					break;
			}
		}
		return;
	}
	
	/**
	 * Maps the privilege code to a name. Only 1, 3, 7, 8 and 9 are named, so privilegeName(2)
	 * returns null instead of throwing.
	 */
	private String privilegeName(int index) {
		String name = null;
		switch (index) {
			case 1:
				name = "NORMAL";
				break;
			case 3:
				name = "PREMIUM";
				break;
			case 7:
				name = "MANAGER";
				break;
			case 8:
				name = "SUPPORT";
				break;
			case 9:
				name = "ADMIN";
				break;
		}
		return name;
	}
	
	/**
	 * Reads the attributes structure with the same header loop. Ids 8 and 10 are not handled and
	 * are skipped, and a field whose type code does not match is skipped rather than rejected.
	 */
	private void readAttributes(HashMap<String, Object> attrs) throws Throwable {
		while (true) {
			int[] field = reader.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch (field[1]) {
				case 1:
					if (field[0] == 11) {
						attrs.put("defaultLocationName", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 2:
					if (field[0] == 4) {
						attrs.put("defaultLatitude", input.readDouble());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 3:
					if (field[0] == 4) {
						attrs.put("defaultLongitude", input.readDouble());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 4:
					if (field[0] == 2) {
						attrs.put("preactivation", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 5:
					if (field[0] == 15) {
						// listHeader[1] is the element count. It sizes the ArrayList and bounds
						// the loop, and every element is read as a string. A count of 0 stores an
						// empty list, while a negative count would make the ArrayList constructor
						// throw IllegalArgumentException.
						int[] listHeader = reader.readListBegin();
						ArrayList<Object> list = new ArrayList<Object>(listHeader[1]);
						for (int i = 0; i < listHeader[1]; i++) {
							list.add(reader.readString());
						}
						attrs.put("viewedPromotions", list);
					} else {
						reader.skip(field[0]);
					}
					break;
				case 6:
					if (field[0] == 11) {
						attrs.put("incomingEmailAddress", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 7:
					if (field[0] == 15) {
						int[] listHeader = reader.readListBegin();
						ArrayList<Object> list = new ArrayList<Object>(listHeader[1]);
						for (int i = 0; i < listHeader[1]; i++) {
							list.add(reader.readString());
						}
						attrs.put("recentMailedAddresses", list);
					} else {
						reader.skip(field[0]);
					}
					break;
				case 9:
					if (field[0] == 11) {
						attrs.put("comments", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 11:
					if (field[0] == 10) {
						attrs.put("dateAgreedToTermsOfService", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 12:
					if (field[0] == 8) {
						attrs.put("maxReferrals", input.readInt());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 13:
					if (field[0] == 8) {
						attrs.put("referralCount", input.readInt());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 14:
					if (field[0] == 11) {
						attrs.put("refererCode", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 15:
					if (field[0] == 10) {
						attrs.put("sentEmailDate", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 16:
					if (field[0] == 8) {
						attrs.put("sentEmailCount", input.readInt());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 17:
					if (field[0] == 8) {
						attrs.put("dailyEmailLimit", input.readInt());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 18:
					if (field[0] == 10) {
						attrs.put("emailOptOutDate", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 19:
					if (field[0] == 10) {
						attrs.put("partnerEmailOptInDate", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 20:
					if (field[0] == 11) {
						attrs.put("preferredLanguage", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 21:
					if (field[0] == 11) {
						attrs.put("preferredCountry", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 22:
					if (field[0] == 2) {
						attrs.put("clipFullPage", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 23:
					if (field[0] == 11) {
						attrs.put("twitterUserName", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 24:
					if (field[0] == 11) {
						attrs.put("twitterId", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 25:
					if (field[0] == 11) {
						attrs.put("groupName", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 26:
					if (field[0] == 11) {
						attrs.put("recognitionLanguage", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 27:
					if (field[0] == 10) {
						attrs.put("customerProfileId", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 28:
					if (field[0] == 11) {
						attrs.put("referralProof", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 29:
					if (field[0] == 2) {
						attrs.put("educationalDiscount", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 30:
					if (field[0] == 11) {
						attrs.put("businessAddress", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 31:
					if (field[0] == 2) {
						attrs.put("hideSponsorBilling", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 32:
					if (field[0] == 2) {
						attrs.put("taxExempt", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				default:
					reader.skip(field[0]);
					break;
			}
		}
		return;
	}
	
	/**
	 * Reads the accounting structure into acc. Id 15 is absent from the switch and is skipped. The
	 * coded fields 4 and 22 are stored as names, and all other fields as raw values.
	 */
	private void readAccounting(HashMap<String, Object> acc) throws Throwable {
		while (true) {
			int[] field = reader.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch (field[1]) {
				case 1:
					if (field[0] == 10) {
						acc.put("uploadLimit", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 2:
					if (field[0] == 10) {
						acc.put("uploadLimitEnd", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 3:
					if (field[0] == 10) {
						acc.put("uploadLimitNextMonth", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 4:
					if (field[0] == 8) {
						// Status codes outside 0 to 5 map to null, so code 6, for example, stores
						// premiumServiceStatus as null.
						acc.put("premiumServiceStatus", premiumServiceStatusName(input.readInt()));
					} else {
						reader.skip(field[0]);
					}
					break;
				case 5:
					if (field[0] == 11) {
						acc.put("premiumOrderNumber", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 6:
					if (field[0] == 11) {
						acc.put("premiumCommerceService", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 7:
					if (field[0] == 10) {
						acc.put("premiumServiceStart", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 8:
					if (field[0] == 11) {
						acc.put("premiumServiceSKU", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 9:
					if (field[0] == 10) {
						acc.put("lastSuccessfulCharge", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 10:
					if (field[0] == 10) {
						acc.put("lastFailedCharge", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 11:
					if (field[0] == 11) {
						acc.put("lastFailedChargeReason", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 12:
					if (field[0] == 10) {
						acc.put("nextPaymentDue", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 13:
					if (field[0] == 10) {
						acc.put("premiumLockUntil", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 14:
					if (field[0] == 10) {
						acc.put("updated", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 16:
					if (field[0] == 11) {
						acc.put("premiumSubscriptionNumber", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 17:
					if (field[0] == 10) {
						acc.put("lastRequestedCharge", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 18:
					if (field[0] == 11) {
						acc.put("currency", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 19:
					if (field[0] == 8) {
						acc.put("unitPrice", input.readInt());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 20:
					if (field[0] == 8) {
						acc.put("businessId", input.readInt());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 21:
					if (field[0] == 11) {
						acc.put("businessName", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 22:
					if (field[0] == 8) {
						// businessRoleName names only 1 and 2, so a role code of 0 is stored as
						// null.
						acc.put("businessRole", businessRoleName(input.readInt()));
					} else {
						reader.skip(field[0]);
					}
					break;
				default:
					reader.skip(field[0]);
					break;
			}
		}
		return;
	}
	
	/**
	 * Unlike the other name helpers, this one starts at 0, which maps to NONE.
	 */
	private String premiumServiceStatusName(int index) {
		String name = null;
		switch (index) {
			case 0:
				name = "NONE";
				break;
			case 1:
				name = "PENDING";
				break;
			case 2:
				name = "ACTIVE";
				break;
			case 3:
				name = "FAILED";
				break;
			case 4:
				name = "CANCELLATION_PENDING";
				break;
			case 5:
				name = "CANCELED";
				break;
		}
		return name;
	}
	
	/**
	 * Two roles are named, and any other code returns null.
	 */
	private String businessRoleName(int index) {
		String name = null;
		switch (index) {
			case 1:
				name = "ADMIN";
				break;
			case 2:
				name = "NORMAL";
				break;
		}
		return name;
	}
	
	/**
	 * Reads the premium-info structure. It has no nested structures, only booleans, two longs, a
	 * string and one coded role.
	 */
	private void readPremiumInfo(HashMap<String, Object> pInfo) throws Throwable {
		while (true) {
			int[] field = reader.readFieldBegin();
			if (field[0] == 0) {
				break;
			}
			switch (field[1]) {
				case 1:
					if (field[0] == 10) {
						pInfo.put("currentTime", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 2:
					if (field[0] == 2) {
						pInfo.put("premium", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 3:
					if (field[0] == 2) {
						pInfo.put("premiumRecurring", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 4:
					if (field[0] == 10) {
						pInfo.put("premiumExpirationDate", input.readLong());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 5:
					if (field[0] == 2) {
						pInfo.put("premiumExtendable", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 6:
					if (field[0] == 2) {
						pInfo.put("premiumPending", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 7:
					if (field[0] == 2) {
						pInfo.put("premiumCancellationPending", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 8:
					if (field[0] == 2) {
						pInfo.put("canPurchaseUploadAllowance", input.readBoolean());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 9:
					if (field[0] == 11) {
						pInfo.put("sponsoredGroupName", reader.readString());
					} else {
						reader.skip(field[0]);
					}
					break;
				case 10:
					if (field[0] == 8) {
						// Codes other than 1 to 3 give a null sponsoredGroupRole.
						pInfo.put("sponsoredGroupRole", sponsoredGroupRoleName(input.readInt()));
					} else {
						reader.skip(field[0]);
					}
					break;
				default:
					reader.skip(field[0]);
					break;
			}
		}
		return;
	}

	/**
	 * Names the three group roles 1 to 3; any other code, including 0, yields null.
	 */
	private String sponsoredGroupRoleName(int index) {
		String name = null;
		switch (index) {
			case 1:
				name = "GROUP_MEMBER";
				break;
			case 2:
				name = "GROUP_ADMIN";
				break;
			case 3:
				name = "GROUP_OWNER";
				break;
		}
		return name;
	}
	
}
