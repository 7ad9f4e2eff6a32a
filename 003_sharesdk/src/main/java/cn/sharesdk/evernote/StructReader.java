/*
 * Holds the shared reading state and the common struct decoders for the parsers in this package.
 * It keeps the field-tagged protocol reader together with that reader's DataInputStream.
 * Subclasses read headers and strings through the protocol and fixed-width values straight from
 * the stream, and both advance the same position. The helpers decode two error structs and an
 * identity/key pair into maps, and errorCodeName turns numeric error codes into names.
 */
package cn.sharesdk.evernote;

import java.io.DataInputStream;
import java.util.HashMap;

// Field type codes read from the stream: 0 stop, 2 bool, 8 i32, 10 i64,
// 11 string, 12 struct, 15 list.
public class StructReader {

	protected ThriftReader protocol;
	protected DataInputStream input;

	public StructReader(ThriftReader protocol) {
		this.protocol = protocol;
		// The stream is taken once from the protocol, so direct reads stay in step with the
		// protocol's own header and string reads.
		input = protocol.getInputStream();
	}
	
	/**
	 * Reads field 1 as a named error code and field 2 as the parameter name until the stop code.
	 * Unknown or mistyped fields are skipped.
	 */
	protected void readParameterError(HashMap<String, Object> error) throws Throwable {
		while (true) {
			int[] type = protocol.readFieldBegin();
			if (type[0] == 0) {
				break;
			}
			
			switch (type[1]) {
			case 1:
				if (type[0] == 8) {
					error.put("errorCode", errorCodeName(input.readInt()));
				} else {
					protocol.skip(type[0]);
				}
				break;
			case 2:
				if (type[0] == 11) {
					error.put("parameter", protocol.readString());
				} else {
					protocol.skip(type[0]);
				}
				break;
			default:
				protocol.skip(type[0]);
			}
		}
	}
	
	/**
	 * Reads the error-message struct: field 1 is a named error code, field 2 the message text and
	 * field 3 a rate-limit duration.
	 */
	protected void readErrorMessage(HashMap<String, Object> error) throws Throwable {
		while (true) {
			int[] type = protocol.readFieldBegin();
			if (type[0] == 0) {
				break;
			}
			
			switch (type[1]) {
			case 1:
				if (type[0] == 8) {
					error.put("errorCode", errorCodeName(input.readInt()));
				} else {
					protocol.skip(type[0]);
				}
				break;
			case 2:
				if (type[0] == 11) {
					error.put("message", protocol.readString());
				} else {
					protocol.skip(type[0]);
				}
				break;
			case 3:
				if (type[0] == 8) {
					// The rate-limit duration is stored as the raw int, without any conversion.
					error.put("rateLimitDuration", input.readInt());
				} else {
					protocol.skip(type[0]);
				}
				break;
			default:
				protocol.skip(type[0]);
			}
		}
	}
	
	/**
	 * Reads two string fields into the keys "identify" and "key". Other fields are skipped.
	 */
	protected void readIdentityKey(HashMap<String, Object> identityKey) throws Throwable {
		while (true) {
			int[] type = protocol.readFieldBegin();
			if (type[0] == 0) {
				break;
			}
			
			switch (type[1]) {
			case 1:
				if (type[0] == 11) {
					identityKey.put("identify", protocol.readString());
				} else {
					protocol.skip(type[0]);
				}
				break;
			case 2:
				if (type[0] == 11) {
					identityKey.put("key", protocol.readString());
				} else {
					protocol.skip(type[0]);
				}
				break;
			default:
				protocol.skip(type[0]);
			}
		}
	}
	
	/**
	 * Codes 1 to 19 map to names. For example, 8 gives "INVALID_AUTH", while 0, negative values
	 * and anything above 19 give null.
	 */
	protected String errorCodeName(int code) {
		switch (code) {
		case 1:
			return "UNKNOWN";
		case 2:
			return "BAD_DATA_FORMAT";
		case 3:
			return "PERMISSION_DENIED";
		case 4:
			return "INTERNAL_ERROR";
		case 5:
			return "DATA_REQUIRED";
		case 6:
			return "LIMIT_REACHED";
		case 7:
			return "QUOTA_REACHED";
		case 8:
			return "INVALID_AUTH";
		case 9:
			return "AUTH_EXPIRED";
		case 10:
			return "DATA_CONFLICT";
		case 11:
			return "ENML_VALIDATION";
		case 12:
			return "SHARD_UNAVAILABLE";
		case 13:
			return "LEN_TOO_SHORT";
		case 14:
			return "LEN_TOO_LONG";
		case 15:
			return "TOO_FEW";
		case 16:
			return "TOO_MANY";
		case 17:
			return "UNSUPPORTED_OPERATION";
		case 18:
			return "TAKEN_DOWN";
		case 19:
			return "RATE_LIMIT_REACHED";
		default:
			return null;
		}
	}
}
