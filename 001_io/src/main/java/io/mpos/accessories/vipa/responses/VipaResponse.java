/*
 * Turns a received block frame into an APDU response holding its status words, an unsolicited flag
 * and a parsed TLV. fromFrame deserializes the frame's information field and reads bit 0x40 of the
 * PCB to set the unsolicited flag. It then parses the data bytes as a run of TLVs.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.iso7816.ApduResponse;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public final class VipaResponse extends ApduResponse {

    private TlvObject tlv = null;
    private boolean isUnsolicited;

    private VipaResponse(byte sw1, byte sw2, byte[] data) {
        super(sw1, sw2, data);
    }

    public static VipaResponse fromFrame(IsoBlockFrame frame) {
        byte[] inf = frame.getInf();
        ApduResponse iso7816 = ApduResponse.deserialize(inf);
        VipaResponse apdu = new VipaResponse(iso7816.getSw1(), iso7816.getSw2(), iso7816.getData());

        byte pcb = frame.getPcb();
        apdu.isUnsolicited = (pcb & (byte) 0x40) == (byte) 0x40;

        // Parse failures are swallowed. tlv stays null when the data is absent or empty, and also
        // when parsing fails partway through, because the assignment happens only after the loop
        // ends.
        try {
            if (apdu.getData() != null && apdu.getData().length > 0) {
                ByteBuffer buf = ByteBuffer.wrap(apdu.getData());
                List<TlvObject> items = new LinkedList<>();
                while (buf.hasRemaining()) {
                    items.add(TlvObject.deserialize(buf));
                }
                // A single TLV is kept as it is, while two or more are wrapped in a new
                // ConstructedTlv so that callers get one root object.
                if (items.size() == 1) {
                    apdu.tlv = items.get(0);
                } else {
                    ConstructedTlv ct = new ConstructedTlv();
                    ct.addItems(items);
                    apdu.tlv = ct;
                }
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException | BufferUnderflowException | BufferOverflowException ex) {
            // noop
        }

        return apdu;
    }

    public TlvObject getTlv() {
        return tlv;
    }

    public boolean getUnsolicited() {
        return isUnsolicited;
    }

    @Override
    public String toString() {
        return "VipaResponse{" +
                "statusWord=" + ByteHelper.toHexString(new byte[] {getSw1(), getSw2()}) +
                ", isUnsolicited=" + isUnsolicited +
                ", tlv=" + tlv +
                '}';
    }
}
