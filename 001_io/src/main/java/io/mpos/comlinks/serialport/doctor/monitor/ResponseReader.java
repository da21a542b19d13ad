/*
 * Collects raw serial bytes into ISO block frames and turns each complete frame's information
 * field into an APDU response. Processing errors are logged and the bytes are dropped.
 */
package io.mpos.comlinks.serialport.doctor.monitor;

import io.mpos.shared.helper.Log;
import io.mpos.specs.helper.IsoBlockFrameReader;
import io.mpos.specs.iso7816.ApduResponse;

public class ResponseReader {

    private IsoBlockFrameReader frameReader;

    public ResponseReader() {
        frameReader = new IsoBlockFrameReader();
    }

    public void feed(byte[] data) {
        try {
            frameReader.process(data);
        } catch (Exception e) {
            Log.e("ResponseReader", "FrameReader can't process data", e);
        }
    }

    public boolean hasFrame() {
        return frameReader.hasCompleteFrame();
    }

    /**
     * Call this only after hasFrame returns true. Frames are taken one at a time in the order the
     * frame reader yields them.
     */
    public ApduResponse nextResponse() {
        return ApduResponse.deserialize(frameReader.getNextFrame().getInf());
    }
}
