/*
 * Models an ISO 7816 command APDU and turns it into bytes. The constructors fix the four header
 * bytes and can also set a data field and an Le byte. setData derives the Lc encoding from the
 * data length. getType sorts the command into one of four cases from Lc and Le, and serialize uses
 * that case to choose the byte layout.
 */
package io.mpos.specs.iso7816;

import java.nio.ByteBuffer;

public class ApduCommand {
	/**
	 * These are the four case codes that getType returns; serialize switches on them to choose the
	 * layout.
	 */
	public static final int TYPE_NODATA_NORESPONSE = 1;
	public static final int TYPE_NODATA_RESPONSE = 2;
	public static final int TYPE_DATA_NORESPONSE = 3;
	public static final int TYPE_DATA_RESPONSE = 4;

	// 255 bytes
	public static final int SMALL_PACKET_MAX_SIZE = (0xFF);
	// 65535 bytes
	public static final int BIG_PACKET_MAX_SIZE = (0xFFFF);	
	
	private final byte cla;
	private final byte ins;
	private final byte p1;
	private final byte p2;
	/**
	 * Defaults to a single zero byte, which getType reads as no data field; setData replaces it.
	 */
	private byte[] lc = {0};
	private byte[] data = null;
	/**
	 * Zero means no Le byte is written, since getType counts only a non-zero value as expecting a
	 * response.
	 */
	private byte le = 0;
	
	public ApduCommand(byte mCla, byte mIns, byte mP1, byte mP2) {
		cla = mCla;
		ins = mIns;
		p1 = mP1;
		p2 = mP2;
	}
	
	public ApduCommand(byte mCla, byte mIns, byte mP1, byte mP2, byte[] mData) {
		cla = mCla;
		ins = mIns;
		p1 = mP1;
		p2 = mP2;
		setData(mData);
	}
	
	public ApduCommand(byte mCla, byte mIns, byte mP1, byte mP2, byte mLe) {
		cla = mCla;
		ins = mIns;
		p1 = mP1;
		p2 = mP2;
		le = mLe;
	}

	public ApduCommand(byte mCla, byte mIns, byte mP1, byte mP2, byte[] mData, byte mLe) {
		cla = mCla;
		ins = mIns;
		p1 = mP1;
		p2 = mP2;
		setData(mData);
		le = mLe;
	}

	private void setData(byte[] mData) {
		// Rejects anything over 65535 bytes, the most that the three-byte Lc form can carry.
		if (mData.length > BIG_PACKET_MAX_SIZE) {
			throw new RuntimeException("data too big");
		}
		data = mData;
		lc = getDataLength(mData);
	}

	// Short (1 byte) or extended (3 bytes, leading 0x00) Lc encoding
	private byte[] getDataLength(byte[] mData) {
		int len = mData.length;
		// Only lengths 0 to 255 use the one-byte form; 256 and above take the three-byte form.
		// Example: 300 bytes gives 00 01 2C.
		if (len <= SMALL_PACKET_MAX_SIZE) {
			return new byte[] { (byte) (len & 0xFF) };
		}
		return new byte[] { 0x00, (byte) (len >>> 8), (byte) (len & 0xFF) };
	}

	public int getType() {
		// An empty data array still yields Lc {0}, so it counts as having no data and nothing
		// after the header is sent for it.
		boolean hasData = lc[0] != 0 || lc.length > 1;
		boolean hasReply = le != 0;
		if (hasData) {
			if (hasReply) {
				return TYPE_DATA_RESPONSE;
			} else {
				return TYPE_DATA_NORESPONSE;
			}
		} else {
			if (hasReply) {
				return TYPE_NODATA_RESPONSE;
			} else {
				return TYPE_NODATA_NORESPONSE;
			}
		}
	}

	/**
	 * Example: 3 data bytes with Le 0x10 give TYPE_DATA_RESPONSE and a 9-byte array: the header,
	 * Lc 03, the three data bytes, then 10.
	 */
	public byte[] serialize() {
		int type = getType();
		ByteBuffer buffer;
		switch (type) {
			case TYPE_NODATA_NORESPONSE:
				buffer = ByteBuffer.allocate(4);
				buffer.put(cla);
				buffer.put(ins);
				buffer.put(p1);
				buffer.put(p2);
				break;
			case TYPE_NODATA_RESPONSE:
				buffer = ByteBuffer.allocate(5);
				buffer.put(cla);
				buffer.put(ins);
				buffer.put(p1);
				buffer.put(p2);
				buffer.put(le);
				break;
			case TYPE_DATA_NORESPONSE:
				buffer = ByteBuffer.allocate(4 + lc.length + data.length);
				buffer.put(cla);
				buffer.put(ins);
				buffer.put(p1);
				buffer.put(p2);
				buffer.put(lc);
				buffer.put(data);
				break;
			case TYPE_DATA_RESPONSE:
				buffer = ByteBuffer.allocate(4 + lc.length + data.length + 1);
				buffer.put(cla);
				buffer.put(ins);
				buffer.put(p1);
				buffer.put(p2);
				buffer.put(lc);
				buffer.put(data);
				buffer.put(le);
				break;
			default:
				throw new RuntimeException("Cannot serialize due to invalid type: " + type);
		}
		// Each allocation matches the exact number of bytes put, so the backing array holds the
		// whole APDU with no spare room.
		return buffer.array();
	}
	
	public byte getCla() {
		return cla;
	}
	
	public byte getIns() {
		return ins;
	}

	public byte getP1() {
		return p1;
	}

	public byte getP2() {
		return p2;
	}

	public byte[] getLc() {
		// Returns the stored array itself, so a caller that changes it also changes what serialize
		// writes.
		return lc;
	}

	public byte[] getData() {
		return data;
	}

	public byte getLe() {
		return le;
	}

}
