/*
 * Reassembles chained ISO 7816 block frames into one frame. A frame whose PCB has the chaining bit
 * set adds its INF to a buffer and yields null. The next unchained frame adds its INF too and
 * yields a new frame with its own NAD and PCB and the joined INF, then empties the buffer. An
 * unchained frame with nothing buffered is returned unchanged.
 */
package io.mpos.shared.accessories.mpivipa;

import io.mpos.shared.helper.Log;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MpiVipaChainedMessageReader {
    private static final String TAG = "MiuraChainedMessageReader";
    private static final byte PCB_IS_CHAINED = 0x01;
    private ByteArrayOutputStream queuedData = new ByteArrayOutputStream();

    public MpiVipaChainedMessageReader() {
    }

    private boolean hasPreviousParts() {
        return queuedData.size() > 0;
    }

    private void queueData(byte[] data) {
        try {
            queuedData.write(data);
        } catch (IOException e) {
            // A failed write is only logged, so that part is absent from the joined INF.
            Log.e(TAG, "queueing iso data failed", e);
        }
    }

    /**
     * Example: parts A (chained), B (chained) and C (unchained) return null, null, then one frame
     * whose INF is A+B+C.
     */
    public IsoBlockFrame process(IsoBlockFrame isoBlockFrame) {
        if ((isoBlockFrame.getPcb() & PCB_IS_CHAINED) == PCB_IS_CHAINED && !hasPreviousParts()) {
            queueData(isoBlockFrame.getInf());
            return null;
        }
        if ((isoBlockFrame.getPcb() & PCB_IS_CHAINED) == PCB_IS_CHAINED && hasPreviousParts()) {
            queueData(isoBlockFrame.getInf());
            return null;
        }
        if(hasPreviousParts()) {
            queueData(isoBlockFrame.getInf());
            byte[] infWithAllChainParts = getQueueAndReset();
            return IsoBlockFrame.createUnsafeIsoBlockFrame(isoBlockFrame.getNad(), isoBlockFrame.getPcb(), infWithAllChainParts);
        }
        return isoBlockFrame;
    }

    private byte[] getQueueAndReset() {
        byte[] queuedDataAsInf = queuedData.toByteArray();
        queuedData.reset();
        return queuedDataAsInf;
    }
}
