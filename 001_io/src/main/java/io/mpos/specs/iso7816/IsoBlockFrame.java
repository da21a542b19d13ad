package io.mpos.specs.iso7816;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;

/**
 * Representation of an ISO block frame. The basic structure and fields of ISO block frames are:
 * <ul>
 *     <li>NAD Node Address (1 Byte)</li>
 *     <li>PCB Protocol Control Byte (1 Byte)</li>
 *     <li>LEN Specifying number of bytes in INF (1 Byte)</li>
 *     <li>INF Information Field (0-255 Byte)</li>
 *     <li>LRC Longitudinal Redundancy Check (1 Byte)</li>
 * </ul>
 *
 * <br>
 * LEN is derived from the INF field and the LRC is computed as the XOR of all preceding bytes.
 */
public class IsoBlockFrame {

    private byte nad; // Node Address
    private byte pcb; // Protocol Control Byte
    private byte len; // Specifying number of bytes in INF
    private byte[] inf; // Information Field
    private byte lrc; // Longitudinal redundancy check

    /**
     * This constructor derives LEN and LRC itself, so frames built here always carry a matching
     * checksum.
     */
    public IsoBlockFrame(byte nad, byte pcb, byte[] inf) {
        if(inf == null) throw new IllegalArgumentException("The INF field must not be null!");
        if(inf.length > 255)
            throw new IllegalArgumentException("The INF field is too long. It is expected to be less than 256 bytes long.");

        this.nad = nad;
        this.pcb = pcb;
        // The cast keeps the wire byte: 200 INF bytes are stored as -56 and sent as 0xC8.
        this.len = (byte)inf.length;
        this.inf = inf;
        // All fields must be set before this call, because computeLrc() reads nad, pcb, len and
        // inf.
        this.lrc = computeLrc();
    }

    /**
     * The LRC is not validated and the checks for the arguments are omitted.
     * @param nad The Node Address
     * @param pcb The Protocol Control Byte
     * @param inf The Information Field as byte array
     * @return The IsoBlockFrame Object without applying certain constraints
     */
    public static IsoBlockFrame createUnsafeIsoBlockFrame(byte nad, byte pcb, byte[] inf) {
        return new IsoBlockFrame(nad, pcb, inf, true);
    }

    /**
     * A null INF becomes empty. LEN stays 0 whatever the INF length, so serialize() writes LEN 0
     * followed by every INF byte.
     */
    private IsoBlockFrame(byte nad, byte pcb, byte[] inf, boolean unsafe) {
        if(inf == null) inf = new byte[0];

        this.nad = nad;
        this.pcb = pcb;
        this.len = (byte)0;
        this.inf = inf;
        this.lrc = (byte)0; // Deliberately set the LRC wrong
    }

    /**
     * Create an IsoBlockFrame object from the byte array representation of an IsoBlockFrame. The basic structure and
     * fields of ISO block frames are:
     * <ul>
     *     <li>NAD Node Address (1 Byte)</li>
     *     <li>PCB Protocol Control Byte (1 Byte)</li>
     *     <li>LEN Specifying number of bytes in INF (1 Byte)</li>
     *     <li>INF Information Field (0-255 Byte)</li>
     *     <li>LRC Longitudinal Redundancy Check (1 Byte)</li>
     * </ul>
     * @param raw Raw byte representation of an IsoBlockFrame
     * @return The IsoBlockFrame object
     */
    public static IsoBlockFrame deserialize(byte[] raw) {
        // Four bytes is the smallest frame: NAD, PCB, LEN and LRC with an empty INF.
        if(raw.length < 4) throw new IllegalArgumentException("The raw array is not long enough.");

        byte nad = raw[0];
        byte pcb = raw[1];
        // LEN must be read unsigned: 0xC8 means 200 INF bytes, not -56.
        int len = ByteHelper.signedByteToUnsigned(raw[2]);

        // The total must be exactly LEN + 4, so both trailing and missing bytes are rejected.
        if(raw.length != len + 4) throw new IllegalArgumentException("The LEN field information is not correct. Got " + raw.length + " bytes" +
                " in total, but the LEN field is " + len +"(+4)");

        byte[] inf = new byte[len];
        System.arraycopy(raw, 3, inf, 0, len);

        byte receivedLrc = raw[raw.length-1];

        // Building the frame through the checking constructor recomputes the LRC from the received
        // fields, for comparison with the last byte.
        IsoBlockFrame frame = new IsoBlockFrame(nad, pcb, inf);
        byte lrc = frame.getLrc();

        if(receivedLrc != lrc) throw new IllegalArgumentException("The LRC field is not correct!" + receivedLrc + "!=" + lrc);

        return frame;
    }

    public byte[] serialize() {
        // The size is the INF plus the four single-byte fields, which are written in wire order.
        ByteBuffer buffer = ByteBuffer.allocate(inf.length + 4);
        buffer.put(nad);
        buffer.put(pcb);
        buffer.put(len);
        buffer.put(inf);
        buffer.put(lrc);

        return buffer.array();
    }

    /**
     * The LRC is the XOR of NAD, PCB, LEN and every INF byte. For example, 01 00 02 with INF 10 20
     * gives 0x33.
     */
    private byte computeLrc() {
        byte lrc = 0;

        lrc = (byte)(nad ^ lrc);
        lrc = (byte)(pcb ^ lrc);
        lrc = (byte)(len ^ lrc);

        for(int i=0; i<inf.length; i++) {
            lrc = (byte)(inf[i] ^ lrc);
        }

        return lrc;
    }

    public byte getNad() {
        return nad;
    }

    public byte getPcb() {
        return pcb;
    }

    public byte getLen() {
        return len;
    }

    public byte[] getInf() {
        return inf;
    }

    public byte getLrc() {
        return lrc;
    }

    @Override
    public String toString() {
        return "IsoBlockFrame{" +
                "nad=" + ByteHelper.toHexString(nad) +
                ", pcb=" + ByteHelper.toHexString(pcb) +
                ", len=" + ByteHelper.toHexString(len) +
                ", inf=" + ByteHelper.toHexString(inf) +
                ", lrc=" + ByteHelper.toHexString(lrc) +
                '}';
    }

}
