/*
 * Encodes the pieces of a Thrift binary-protocol message as big-endian byte arrays. Each method
 * writes into its own fresh stream and returns the bytes, so the caller concatenates them in
 * message order. The sequence id is a static counter shared by all instances. messageBegin writes
 * its current value without advancing it, so nextSeqId must be called first to give a message a
 * new id.
 */
package cn.sharesdk.evernote;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ThriftWriter {

	/**
	 * Starts at 0, so the first nextSeqId call returns 1.
	 */
	private static int seqId;

	public int nextSeqId() {
		seqId++;
		return seqId;
	}

	/**
	  字符串前面需要加4个字节表示传输字符串的长度
	  字符串的格式是将字符串转换为utf-8的byte[],使用io流先写入长度,再写入数据,这样字符串的byte[]总长度比原始的字符串长度多4个字节
 	 */
	public byte[] writeString(String str) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// The length prefix counts UTF-8 bytes, not characters: "ab" encodes as 00 00 00 02 61 62,
		// while one Chinese character needs 3 data bytes.
		byte[] buf = str.getBytes("utf-8");
		int size = buf.length;
		dos.writeInt(size);
		dos.write(buf);
		dos.flush();
		dos.close();
		byte[] bts = baos.toByteArray();
		return bts;
	}

	/**
	 * 首先写入一个byte的type(类型)，再写入2个byte的fieldId(id)。
	 */
	public byte[] writeFieldBegin(int type, int fieldId) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// writeByte keeps the low 8 bits and writeShort the low 16, so writeFieldBegin(11, 1)
		// gives the 3 bytes 0B 00 01.
		dos.writeByte(type);
		dos.writeShort(fieldId);
		dos.flush();
		dos.close();
		byte[] bts = baos.toByteArray();
		return bts;
	}
	
	/**
	 * FieldStop表示一个结构体的结束，写入一个值为0的byte来表示结束
	 */
	public byte[] writeFieldStop() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeByte(0);
		dos.flush();
		dos.close();
		byte[] bts = baos.toByteArray();
		return bts;
	}
	
	/**
	 * 先写入一个byte的type，再写入4个byte的int值
	 */
	public byte[] writeTypeAndInt(int type, int value) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeByte(type);
		dos.writeInt(value);
		dos.flush();
		dos.close();
		byte[] bts = baos.toByteArray();
		return bts;
	}
	
	/**
	 * 先写入4个byte的长度，再写入数据
	 */
	public byte[] writeBytes(byte[] dataBuf) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int size = dataBuf.length;
		dos.writeInt(size);
		dos.write(dataBuf);
		dos.flush();
		dos.close();
		byte[] bts = baos.toByteArray();
		return bts;
	}
	
	/**
	 * 写入4个byte的int值
	 */
	public byte[] writeInt(int value) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(value);
		dos.flush();
		dos.close();
		return baos.toByteArray();
	}
	
	/**
	 *先写入版本与消息类型,再写入方法名字符串,
	 *然后写入一个int(4字节)的当前seqid
 	 */
	public byte[] messageBegin(String methodName, int type) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// The version mark fills the high half and the type fills the low bits: with type 1, the
		// first int is 0x80010001.
		dos.writeInt(VERSION_1 | type);
		dos.write(writeString(methodName));
		dos.writeInt(seqId);
		dos.flush();
		dos.close();
		byte[] bts = baos.toByteArray();
		return bts;
	}

    /** Thrift二进制协议版本1的标记 */
	public static final int VERSION_1 = 0x80010000;  
}
