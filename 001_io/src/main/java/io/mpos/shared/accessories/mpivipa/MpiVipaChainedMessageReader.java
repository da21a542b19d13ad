package io.mpos.shared.accessories.mpivipa;

import io.mpos.shared.helper.Log;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * MpiVipaChainedMessageReader reads in all {@link IsoBlockFrame} (ISO 7816
 * blocks), whereas those with the chained bit are queued. When all chained bits
 * are read, all frames are returned at once, so it reverses the chaining. This
 * class won't stall till all chains are collected, but
 * <ul>
 * <li>if the next block is chained too, nothing is returned, except NULL. The
 * block's information is queued.</li>
 * <li>if the next block is not chained, the queue is flushed and returned in
 * one big array.</li>
 * </ul>
 */
public class MpiVipaChainedMessageReader {

    private static final String TAG = "MiuraChainedMessageReader";
    /**
     * The lowest PCB bit set means more blocks of this message follow.
     */
    private static final byte PCB_IS_CHAINED = 1;

    /**
     * State carries across calls, so blocks of two messages must not be fed interleaved through
     * one instance.
     */
    private ByteArrayOutputStream queuedData;

    public MpiVipaChainedMessageReader() {
        queuedData = new ByteArrayOutputStream();
    }

    private boolean hasPreviousParts() {
        if (queuedData.size() > 0) {
            return true;
        }
        return false;
    }

    private void queueData(final byte[] data) {
        try {
            queuedData.write(data);
        } catch (IOException e) {
            Log.e(TAG, "queueing iso data failed", e);
        }
    }

    /**
     * Returns null while a chain is open, so the caller must keep feeding blocks until a frame
     * comes back.
     */
    public IsoBlockFrame process(final IsoBlockFrame isoBlockFrame) {
        // this part is the first part and has chaining
        if ((isoBlockFrame.getPcb() & PCB_IS_CHAINED) == PCB_IS_CHAINED && !hasPreviousParts()) {
            queueData(isoBlockFrame.getInf());

            return null;
        }
        // next part is not first part and this part has chaining
        if ((isoBlockFrame.getPcb() & PCB_IS_CHAINED) == PCB_IS_CHAINED && hasPreviousParts()) {
            queueData(isoBlockFrame.getInf());

            return null;
        }
        // next part is last part, previous parts are chained
        if (hasPreviousParts()) {
            queueData(isoBlockFrame.getInf());

            byte[] joinedData = getQueueAndReset();
            // The joined frame takes the NAD and PCB of the last block, whose chaining bit is
            // clear, with all INF fields in arrival order.
            return IsoBlockFrame.createUnsafeIsoBlockFrame(isoBlockFrame.getNad(), isoBlockFrame.getPcb(), joinedData);
        }
        // next and only part is not chained
        return isoBlockFrame;
    }

    private byte[] getQueueAndReset() {
        byte[] data = queuedData.toByteArray();
        queuedData.reset();
        return data;
    }
}
