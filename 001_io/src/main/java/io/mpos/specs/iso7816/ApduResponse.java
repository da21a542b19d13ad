package io.mpos.specs.iso7816;

import java.nio.ByteBuffer;

/**
 * A class representing a response to an {@link ApduCommand} in terms of ISO 7816-4.
 * Every command is answered with a status (sw) code; responses may additionally contain data.
 * Therefore the {@link ApduResponse} class contains a {@link ApduResponse#sw1},
 * a {@link ApduResponse#sw2} and another optional data field.
 */
public class ApduResponse {

    public final static int CODE_NORMAL_PROCESSING = 0x10;
    public final static int CODE_WARNING_PROCESSING = 0x20;
    public final static int CODE_EXECUTION_ERROR = 0x30;
    public final static int CODE_CHECKING_ERROR = 0x40;

    private final byte sw1;
    private final byte sw2;
    private byte[] data = null;

    public ApduResponse(byte sw1, byte sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public ApduResponse(byte sw1, byte sw2, byte[] data) {
        this.sw1 = sw1;
        this.sw2 = sw2;
        this.data = data;
    }

    /**
     * Data comes first and SW1 SW2 come last, which is the trailer order deserialize() expects.
     */
    public byte[] serialize() {
        ByteBuffer buffer;

        if(data != null) {
            buffer = ByteBuffer.allocate(data.length + 2);
            buffer.put(data);
        } else {
            buffer = ByteBuffer.allocate(2);
        }

        buffer.put(sw1);
        buffer.put(sw2);

        return buffer.array();
    }

    /**
     * The last two bytes are always SW1 and SW2, and anything before them is data. A 2-byte input
     * yields an empty, non-null data array.
     */
    public static ApduResponse deserialize(byte[] bytes) {
        int bytesLength = bytes.length;

        if(bytesLength < 2) throw new IllegalArgumentException("The given byte array is too short (length <= 2)");

        byte[] data = new byte[bytesLength - 2];
        System.arraycopy(bytes, 0, data, 0, bytesLength - 2);

        byte sw1 = bytes[bytesLength - 2];
        byte sw2 = bytes[bytesLength - 1];

        return new ApduResponse(sw1, sw2, data);
    }

    /**
     * The byte casts are needed because Java bytes are signed. sw1 holds -112 for 0x90, so a
     * comparison with a plain 0x90 would never match.
     */
    public int getSWCode() {
        // When command operation succeeds
        if(sw1 == (byte)0x90 && sw2 == (byte)0x00) {
            return CODE_NORMAL_PROCESSING;
        } else if(sw1 == (byte)0x61) {
            return CODE_NORMAL_PROCESSING; // More data is available for retrieval.
        } else if(sw1 == (byte)0x62 || sw1 == (byte)0x63) {
            return CODE_WARNING_PROCESSING;
        } else if(sw1 == (byte)0x64 || sw1 == (byte)0x65 || sw1 == (byte)0x66) {
            return CODE_EXECUTION_ERROR;
        } else if(sw1 == (byte)0x67 && sw2 == (byte)0x00) {
            return CODE_CHECKING_ERROR;
        } else if(sw1 == (byte)0x68 || sw1 == (byte)0x69 || sw1 == (byte)0x6A) {
            return CODE_CHECKING_ERROR;
        } else if(sw1 == (byte)0x6B && sw2 == (byte)0x00) {
            return CODE_CHECKING_ERROR;
        } else if(sw1 == (byte)0x6C) {
            return CODE_CHECKING_ERROR;
        } else if(sw1 == (byte)0x6D && sw2 == (byte)0x00) {
            return CODE_CHECKING_ERROR;
        } else if(sw1 == (byte)0x6E && sw2 == (byte)0x00) {
            return CODE_CHECKING_ERROR;
        } else if(sw1 == (byte)0x6F && sw2 == (byte)0x00) {
            return CODE_CHECKING_ERROR;
        } else {
            return CODE_EXECUTION_ERROR; // Any other SW is treated as an execution error by default.
        }
    }

    public byte[] getData() {
        return data;
    }

    /**
     * This is true for any non-null array, including the empty one that deserialize() gives a
     * status-only response.
     */
    public boolean hasData() {
        if(data != null) return true;
        else return false;
    }

    public byte getSw2() {
        return sw2;
    }

    public byte getSw1() {
        return sw1;
    }

}
