/*
 * Splits one byte array into slices of at most chunkSize and writes them to a jssc port one call
 * at a time. The read position lives in offset, and setData resets it.
 */
package io.mpos.comlinks.serialport.io;

import io.mpos.shared.helper.Log;

import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortException;

public class JsscChunkWriter {

    private SerialPort port;
    private int chunkSize;
    private byte[] data;
    private int offset;

    public JsscChunkWriter(SerialPort port, int chunkSize) {
        this.port = port;
        this.chunkSize = chunkSize;
    }

    public void setData(byte[] data) {
        this.data = data;
        this.offset = 0;
    }

    public boolean writeNextChunk() throws SerialPortException {
        if (data == null) {
            return false;
        }

        if (offset >= data.length) {
            return false;
        }

        // For 2500 bytes and a chunk size of 1024, the calls write 0-1024, 1024-2048 and
        // 2048-2500. After that, isDone is true.
        int endIndex = Math.min(offset + chunkSize, data.length);
        byte[] chunk = Arrays.copyOfRange(data, offset, endIndex);

        boolean result = port.writeBytes(chunk);
        Log.d("JsscChunkWriter", "result of writing chunk " + offset + "-" + endIndex + ": " + result);
        // The offset advances even when writeBytes returns false, so a failed chunk is not
        // retried.
        offset = endIndex;

        return result;
    }

    /**
     * An empty array is done at once, and writeNextChunk then returns false without touching the
     * port.
     */
    public boolean isDone() {
        if (data == null) {
            return true;
        }

        return offset == data.length;
    }
}
