/*
 * Reads Thrift binary-protocol replies from a stream in big-endian order through DataInputStream.
 * setInput must be called first with the expected sequence id; readMessageBegin then checks the
 * header and returns the message type, and readStruct walks the reply's fields, keeping the string
 * in field 1 and skipping all others through skip. All length-prefixed data is read by
 * readFullyChunked.
 */
package cn.sharesdk.evernote;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ThriftReader {
	private DataInputStream input;
	/**
	 * Sequence id the reply must echo; readMessageBegin throws on any other value.
	 */
	private int seqId;

	public void setInput(InputStream stream, int seqId) {
		input = new DataInputStream(stream);
		this.seqId = seqId;
	}

	/**
	 * Read the opening of the message header
	 */
	public int readMessageBegin() throws Throwable {
		// The first int is either a strict-mode header, negative because its top bit is set, or
		// the length of the method name in non-strict mode.
		int size = input.readInt();
		if (size < 0) {
			// strict 模式：高16位为版本号，低8位为消息类型

			int version = size & 0xffff0000;
			if (version != 0x80010000) {
				throw new Throwable("Bad version in readMessageBegin");
			}
			// The method name is read and discarded.
			readString();
			// The cast keeps only the low 8 bits, so the type comes out in the range 0 to 255
			// after masking.
			int type = (byte) (size & 0x000000ff);
			int seqid = input.readInt();
			if (seqid != seqId) {
				throw new Throwable("checkVersion failed: out of sequence response");
			}
			return type;
		} else {
			// 非 strict 模式：size 为方法名长度
			readStringBody(size);
			byte type = input.readByte();
			int seqid = input.readInt();
			if (seqid != seqId) {
				throw new Throwable("checkVersion failed: out of sequence response");
			}
			return type;
		}
	}

	/**
	 * Read a string from the server
	 */
	public String readString() throws Throwable {
		int size = input.readInt();
		return readStringBody(size);
	}

	private String readStringBody(int size) throws Throwable {
		if (size < 0) {
			throw new Throwable("Negative length: " + size);
		}
		byte[] buf = readFullyChunked(size);
		return new String(buf, "UTF-8");
	}

	/**
	 * Reads a struct and returns the string in field 1, skipping all other fields.
	 */
	public String readStruct() throws Throwable {
		// If field 1 appears more than once the last string wins; if it is absent or not a string,
		// null is returned. Field 2 as an i32 is read and dropped.
		String struct = null;
		while (true) {
			int[] field = readFieldBegin();
			int fieldType = field[0];
			int fieldID = field[1];
			if (fieldType == 0) {
				break;
			}
			switch (fieldID) {
			case 1:
				if (fieldType == 11) {
					struct = readString();
				} else {
					skip(fieldType);
				}
				break;
			case 2:
				if (fieldType == 8) {
					input.readInt();
				} else {
					skip(fieldType);
				}
				break;
			default:
				skip(fieldType);
				break;
			}
		}
		return struct;
	}

	/**
	 * Read a field header off the wire.
	 * 
	 * @return out[0]: fieldType out[1]: fieldId
	 * @throws IOException
	 */
	public int[] readFieldBegin() throws IOException {
		int fieldType = input.readByte();
		// A stop field (type 0) carries no id, so reading one would eat bytes that belong to what
		// follows.
		int fieldId = fieldType == 0 ? 0 : input.readShort();
		return new int[] { fieldType, fieldId };
	}

	/**
	 * 跳过指定类型的字段内容
	 */
	public void skip(int type) throws Throwable {
		// Types not listed consume nothing. A map header of key 11, value 8 and size 2 skips
		// string, int, string, int.
		switch (type) {
		case 2: // bool
			input.readBoolean();
			break;
		case 3: // byte
			input.readByte();
			break;
		case 6: // i16
			input.readShort();
			break;
		case 8: // i32
			input.readInt();
			break;
		case 10: // i64
			input.readLong();
			break;
		case 4: // double
			input.readDouble();
			break;
		case 11: // string
			readBytes();
			break;
		case 12: { // struct
			// A nested struct is skipped field by field until its stop byte, recursing for inner
			// values.
			while (true) {
				int[] field = readFieldBegin();
				int fieldType = field[0];
				if (fieldType == 0) {
					break;
				}
				skip(fieldType);
			}
		}
			break;
		case 13: { // map
			int[] map = readMapBegin();
			for (int i = 0; i < map[2]; i++) {
				skip(map[0]);
				skip(map[1]);
			}
		}
			break;
		case 14: { // set
			int[] set = readSetBegin();
			for (int i = 0; i < set[1]; i++) {
				skip(set[0]);
			}
		}
			break;
		case 15: // list
			int[] list = readListBegin();
			for (int i = 0; i < list[1]; i++) {
				skip(list[0]);
			}
			break;
		}

	}

	private byte[] readBytes() throws Throwable {
		int length = input.readInt();
		if (length < 0) {
			throw new Throwable("Negative length: " + length);
		} else {
			return readFullyChunked(length);
		}
	}

	public int[] readSetBegin() throws IOException {
		byte type = input.readByte();
		int size = input.readInt();
		return new int[] { type, size };
	}

	public int[] readMapBegin() throws IOException {
		byte keyType = input.readByte();
		byte valueType = input.readByte();
		int size = input.readInt();
		return new int[] { keyType, valueType, size };
	}

	public int[] readListBegin() throws IOException {
		byte type = input.readByte();
		int size = input.readInt();
		return new int[] { type, size };
	}

	public byte[] readBinary() throws IOException {
		int length = input.readInt();
		return readFullyChunked(length);
	}

	/**
	 * Reads in pieces of at most 8192 bytes, since read may return fewer than asked; for 20000
	 * bytes the loop runs at least three times. A length of 0 returns an empty array without
	 * reading, and an early end of stream throws EOFException.
	 */
	private byte[] readFullyChunked(int length) throws IOException {
		if (length < 0) {
			throw new IOException("Negative length: " + length);
		}
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public void close() throws IOException {
		input.close();
	}

	/**
	 * Package-private access to the wrapped stream.
	 */
	DataInputStream getInputStream() {
		return input;
	}

}
