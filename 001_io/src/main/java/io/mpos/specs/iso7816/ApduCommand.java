/*
 * Builds short ISO 7816-4 command APDUs from a four-byte header (CLA, INS, P1, P2) plus an
 * optional data field and an optional Le byte, and turns them into raw bytes. The constructors fix
 * the header and may set data through setData, which also derives Lc. getType then classifies the
 * command by whether Lc and Le are non-zero, and serialize picks its byte layout from that class.
 * All fields are set only during construction, so an instance does not change once built.
 */
package io.mpos.specs.iso7816;

import java.nio.ByteBuffer;

/**
 * Class representing a command in terms of the ISO 7816-4 standard for application protocol data units (APDU).
 * The class represents "normal" commands which have a fixed LC and LE length. The "extended" lengths are not supported.
 */
public class ApduCommand {

    /**
     * Type codes returned by getType and switched on in serialize; they only tell which of the
     * optional Lc/data and Le parts are written.
     */
    public final static int TYPE_NODATA_NORESPONSE = 1;
    public final static int TYPE_NODATA_RESPONSE = 2;
    public final static int TYPE_DATA_NORESPONSE = 3;
    public final static int TYPE_DATA_RESPONSE = 4;

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    /**
     * Lc and Le stay 0 when not supplied, and getType reads 0 as absent, so an explicit le of 0
     * also produces no Le byte.
     */
    private byte lc = 0;
    private byte[] data = null;
    private byte le = 0;

    public ApduCommand(byte cla, byte ins, byte p1, byte p2) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }

    /**
     * Data given here goes through setData, so the 255-byte limit and the Lc derivation apply; a
     * null array fails on data.length.
     */
    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        setData(data);
    }

    /**
     * Header plus expected response length only; data stays null and Lc stays 0.
     */
    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
    }

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        setData(data);
        this.le = le;
    }

    /**
     * Lc is the data length cast to a byte. A length of 255 becomes (byte)-1, which still counts
     * as non-zero. An empty array leaves Lc at 0, so the command is then typed and serialized as
     * if it had no data.
     */
    private void setData(byte[] data) {
        if(data.length > 255) {
            throw new RuntimeException("The data is too long. Only up to 255 bytes are accepted by the 'normal' short " +
                    "ApduCommand standard. The extended LC fields are not supported.");
        }
        this.data = data;
        this.lc = (byte)data.length;
    }

    /**
     * Result example: 3 bytes of data with le 0 gives TYPE_DATA_NORESPONSE, and no data with le
     * 0x10 gives TYPE_NODATA_RESPONSE.
     */
    public int getType() {
        boolean hasData = lc != 0;
        boolean hasLe = le != 0;

        if(hasData) {
            if(hasLe) {
                return TYPE_DATA_RESPONSE; // There is data and Le.
            } else {
                return TYPE_DATA_NORESPONSE; // There is data, but no Le.
            }
        } else {
            if(hasLe) {
                return TYPE_NODATA_RESPONSE; // There is no data, but Le.
            } else {
                return TYPE_NODATA_NORESPONSE; // Neither data nor Le.
            }
        }
    }

    /**
     * Each case allocates exactly the bytes it writes, so array() returns the filled backing
     * array. Example: 3 data bytes and a non-zero Le give 6 + 3 = 9 bytes, in the order CLA INS P1
     * P2 Lc data Le.
     */
    public byte[] serialize() {
        int type = getType();

        ByteBuffer buffer;

        switch (type) {
            case TYPE_NODATA_NORESPONSE: {
                buffer = ByteBuffer.allocate(4);
                buffer.put(cla);
                buffer.put(ins);
                buffer.put(p1);
                buffer.put(p2);
                break;
            }
            case TYPE_NODATA_RESPONSE: {
                buffer = ByteBuffer.allocate(5);
                buffer.put(cla);
                buffer.put(ins);
                buffer.put(p1);
                buffer.put(p2);
                buffer.put(le);
                break;
            }
            case TYPE_DATA_NORESPONSE: {
                buffer = ByteBuffer.allocate(5 + data.length);
                buffer.put(cla);
                buffer.put(ins);
                buffer.put(p1);
                buffer.put(p2);
                buffer.put(lc);
                buffer.put(data);
                break;
            }
            case TYPE_DATA_RESPONSE: {
                buffer = ByteBuffer.allocate(6 + data.length);
                buffer.put(cla);
                buffer.put(ins);
                buffer.put(p1);
                buffer.put(p2);
                buffer.put(lc);
                buffer.put(data);
                buffer.put(le);
                break;
            }
            default: {
                throw new RuntimeException("Cannot serialize due to invalid type: " + type);
            }
        }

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

    public byte getLc() {
        return lc;
    }

    /**
     * Returns the stored array itself, so changes by the caller also reach later serialize calls.
     */
    public byte[] getData() {
        return data;
    }

    public byte getLe() {
        return le;
    }

}
