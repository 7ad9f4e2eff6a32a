/*
 * Stand-in for Evernote's sandbox service (sandbox.evernote.com), in memory: OAuth 1 sign-in
 * (request token, the authorize page that consents at once, access token), and the user store and
 * note store that speak Thrift's binary protocol over HTTP: getUser, getPublicUserInfo,
 * listNotebooks, createNotebook and createNote. It keeps the notebooks and notes it is sent, and
 * answers a bad call with the EDAM exception that Evernote sends.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.SAXException;

public class EvernoteService extends StandIn.Service {
	private static final String USER_ID = "8000001";
	private static final String NOTE_STORE = "https://sandbox.evernote.com/shard/s1/notestore";
	/** Thrift structs as field id to value maps; strings and binaries are byte[]. */
	public final List<Map<Integer, Object>> notebooks = new ArrayList<>();
	public final List<Map<Integer, Object>> notes = new ArrayList<>();
	/** A request token's callback, and after consent its verifier, under the token. */
	private final Map<String, String[]> requestTokens = new HashMap<>();

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		if (path.equals("/oauth")) {
			return oauth(request);
		}
		if (path.equals("/OAuth.action")) {
			String token = request.params.get("oauth_token");
			String[] grant = requestTokens.get(token);
			if (grant == null) {
				return new StandIn.Response(400, "unknown request token");
			}
			grant[1] = UUID.randomUUID().toString();
			return StandIn.Response.redirect(grant[0] + "?oauth_token=" + token + "&oauth_verifier=" + grant[1]);
		}
		if (path.equals("/edam/user") || path.equals("/shard/s1/notestore")) {
			return thrift(request.body);
		}
		return new StandIn.Response(404, "not found");
	}

	/** The OAuth 1 token endpoint: a request token for a signed request, an access token for a verified one. */
	private StandIn.Response oauth(StandIn.Request request) throws Exception {
		String authorization = String.valueOf(request.header("Authorization"));
		// Only the header's form is checked here, never the signature itself, which Evernote
		// verifies against the consumer secret.
		if (!authorization.startsWith("OAuth ") || !authorization.contains("oauth_consumer_key=")
				|| !authorization.contains("oauth_signature=")) {
			return new StandIn.Response(401, "unsigned request");
		}
		String token = request.params.get("oauth_token");
		if (token == null) {
			String requestToken = UUID.randomUUID().toString().replace("-", "");
			requestTokens.put(requestToken, new String[] {request.params.get("oauth_callback"), null});
			return form("oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		}
		String[] grant = requestTokens.remove(token);
		if (grant == null || grant[1] == null || !grant[1].equals(request.params.get("oauth_verifier"))) {
			return new StandIn.Response(401, "bad verifier");
		}
		String access = "S=s1:U=" + USER_ID + ":" + issue(USER_ID);
		long expires = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
		return form("oauth_token=" + URLEncoder.encode(access, "utf-8") + "&oauth_token_secret=&edam_shard=s1&edam_userId="
				+ USER_ID + "&edam_expires=" + expires + "&edam_noteStoreUrl=" + URLEncoder.encode(NOTE_STORE, "utf-8")
				+ "&edam_webApiUrlPrefix=" + URLEncoder.encode("https://sandbox.evernote.com/shard/s1/", "utf-8"));
	}

	/** One Thrift call: the reply's field 0 holds the result, field 1 the EDAM exception. */
	@SuppressWarnings("unchecked")
	private StandIn.Response thrift(byte[] body) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		int version = in.readInt();
		String method = new String((byte[]) read(in, 11), StandardCharsets.UTF_8);
		int seqId = in.readInt();
		Map<Integer, Object> args = (Map<Integer, Object>) read(in, 12);
		Map<Integer, Object> result = new TreeMap<>();
		if ((version & 0xffff0000) != 0x80010000) {
			return reply(method, seqId, 3, struct(1, "bad protocol version", 2, 7));
		}
		if (method.equals("getPublicUserInfo")) {
			if (!"standin".equals(text(args.get(1)))) {
				result.put(1, struct(1, "User.username", 2, text(args.get(1))));
			} else {
				result.put(0, struct(1, Integer.parseInt(USER_ID), 2, "s1", 3, 1, 4, "standin", 5, NOTE_STORE));
			}
			return reply(method, seqId, 2, result);
		}
		if (userOf(tokenOf(text(args.get(1)))) == null) {
			result.put(1, struct(1, 8, 2, "authenticationToken"));
		} else if (method.equals("getUser")) {
			result.put(0, struct(1, Integer.parseInt(USER_ID), 2, "standin", 3, "standin@example.com", 4, "Stand-in User",
					7, 1, 9, 1300000000000L, 13, true, 14, "s1"));
		} else if (method.equals("listNotebooks")) {
			// No default notebook is made here, so the list is empty until createNotebook is
			// called; an Evernote account always holds at least one notebook.
			result.put(0, new ArrayList<Object>(notebooks));
		} else if (method.equals("createNotebook")) {
			// The notebook's name is not checked here; Evernote refuses a notebook with no name or
			// with a name already in use.
			Map<Integer, Object> notebook = (Map<Integer, Object>) args.get(2);
			notebook.put(1, UUID.randomUUID().toString());
			notebook.put(7, System.currentTimeMillis());
			notebooks.add(notebook);
			result.put(0, notebook);
		} else if (method.equals("createNote")) {
			Map<Integer, Object> note = (Map<Integer, Object>) args.get(2);
			String error = checkNote(note);
			if (error != null) {
				result.put(1, struct(1, error.startsWith("Note.title") ? 5 : 11, 2, error));
			} else {
				// The note's notebook guid is not checked against the notebooks kept here;
				// Evernote refuses a notebook it does not know.
				note.put(1, UUID.randomUUID().toString());
				note.put(5, text(note.get(3)).length());
				note.put(6, System.currentTimeMillis());
				note.put(9, true);
				notes.add(note);
				result.put(0, note);
			}
		} else {
			return reply(method, seqId, 3, struct(1, "Invalid method name: '" + method + "'", 2, 1));
		}
		return reply(method, seqId, 2, result);
	}

	/**
	 * What a note lacks for Evernote: a title, content that is well-formed XML, and a resource for
	 * each en-media hash of its content.
	 */
	@SuppressWarnings("unchecked")
	private static String checkNote(Map<Integer, Object> note) throws Exception {
		// Only an empty title is refused here; Evernote also refuses a title longer than its
		// limit.
		if (text(note.get(2)).isEmpty()) {
			return "Note.title";
		}
		List<String> hashes = new ArrayList<>();
		for (Object resource : note.get(13) == null ? new ArrayList<>() : (List<Object>) note.get(13)) {
			Map<Integer, Object> data = (Map<Integer, Object>) ((Map<Integer, Object>) resource).get(3);
			byte[] hash = MessageDigest.getInstance("MD5").digest((byte[]) data.get(3));
			hashes.add(hex(hash));
			if (!hex((byte[]) data.get(1)).equals(hex(hash))) {
				return "Resource.data.bodyHash";
			}
		}
		try {
			DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
			// With the external DTD not loaded, the content only has to be well-formed XML here;
			// Evernote also validates it against the ENML DTD and refuses elements and attributes
			// that ENML does not allow.
			xml.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xml.newDocumentBuilder().parse(new ByteArrayInputStream(text(note.get(3)).getBytes(StandardCharsets.UTF_8)));
		} catch (SAXException e) {
			return "Note.content";
		}
		Matcher media = Pattern.compile("hash=\"([0-9a-f]+)\"").matcher(text(note.get(3)));
		while (media.find()) {
			if (!hashes.contains(media.group(1))) {
				return "Note.content";
			}
		}
		return null;
	}

	private static String tokenOf(String authToken) {
		return authToken.substring(authToken.lastIndexOf(':') + 1);
	}

	/** The text of a Thrift string as it was sent (bytes) or set here. */
	public static String text(Object value) {
		return value == null ? "" : value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
	}

	/** A struct of (field id, value) pairs. */
	private static Map<Integer, Object> struct(Object... fields) {
		Map<Integer, Object> struct = new TreeMap<>();
		for (int i = 0; i < fields.length; i += 2) {
			struct.put((Integer) fields[i], fields[i + 1]);
		}
		return struct;
	}

	private static StandIn.Response reply(String method, int seqId, int type, Map<Integer, Object> struct) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x80010000 | type);
		write(out, method);
		out.writeInt(seqId);
		write(out, struct);
		return new StandIn.Response(200, bytes.toByteArray(), "application/x-thrift");
	}

	private static Object read(DataInputStream in, int type) throws IOException {
		switch (type) {
		case 2: return in.readBoolean();
		case 3: return in.readByte();
		case 4: return in.readDouble();
		case 6: return in.readShort();
		case 8: return in.readInt();
		case 10: return in.readLong();
		case 11: {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;
		}
		case 12: {
			Map<Integer, Object> struct = new TreeMap<>();
			for (int fieldType; (fieldType = in.readByte()) != 0;) {
				int id = in.readShort();
				struct.put(id, read(in, fieldType));
			}
			return struct;
		}
		case 14:
		case 15: {
			int elementType = in.readByte();
			List<Object> list = new ArrayList<>();
			for (int n = in.readInt(); n > 0; n--) {
				list.add(read(in, elementType));
			}
			return list;
		}
		default:
			throw new IOException("unsupported Thrift type " + type);
		}
	}

	private static int typeOf(Object value) {
		return value instanceof Boolean ? 2 : value instanceof Double ? 4 : value instanceof Integer ? 8
				: value instanceof Long ? 10 : value instanceof Map ? 12 : value instanceof List ? 15 : 11;
	}

	@SuppressWarnings("unchecked")
	private static void write(DataOutputStream out, Object value) throws IOException {
		if (value instanceof Boolean) {
			out.writeBoolean((Boolean) value);
		} else if (value instanceof Double) {
			out.writeDouble((Double) value);
		} else if (value instanceof Integer) {
			out.writeInt((Integer) value);
		} else if (value instanceof Long) {
			out.writeLong((Long) value);
		} else if (value instanceof Map) {
			for (Map.Entry<Integer, Object> field : ((Map<Integer, Object>) value).entrySet()) {
				out.writeByte(typeOf(field.getValue()));
				out.writeShort(field.getKey());
				write(out, field.getValue());
			}
			out.writeByte(0);
		} else if (value instanceof List) {
			List<Object> list = (List<Object>) value;
			out.writeByte(list.isEmpty() ? 12 : typeOf(list.get(0)));
			out.writeInt(list.size());
			for (Object element : list) {
				write(out, element);
			}
		} else {
			byte[] bytes = value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}
}
