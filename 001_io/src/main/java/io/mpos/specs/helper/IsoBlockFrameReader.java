package io.mpos.specs.helper;

import io.mpos.specs.iso7816.IsoBlockFrame;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * This class is implemented because the frames coming from the reader are not necessarily all in the same read.
 * 
 * This class implements a way to read frames that come not in the same read or that there are more than one frame in one read.
 *
 */
public class IsoBlockFrameReader {
	
	private static final String TAG = "IsoBlockFrameReader";
	
	private Queue<IsoBlockFrame> completeFrames = new LinkedList<IsoBlockFrame>();
	
	/**
	 * Number of bytes already written into currentResponse; it is 0 whenever no frame is in
	 * progress.
	 */
	private int offset = 0;
	
	private byte[] currentResponse = null;
	
	/**
	 * Holds fewer than 3 header bytes until the next process call.
	 */
	private byte[] preBuffer;

	public boolean hasCompleteFrame() {
		if (completeFrames.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when no frame is complete. Frames come out in arrival order.
	 */
	public IsoBlockFrame getNextFrame() {
		return completeFrames.poll();
	}

	public void process(byte[] input) {
		ByteBuffer byteBufferInput = ByteBuffer.wrap(input);
		process(byteBufferInput);
	}

	private void process(ByteBuffer buffer) {
		do {
			
			// Leftover header bytes go in front of the new input so the header is read in one
			// piece.
			if (preBuffer != null) {
				byte[] nextInput = buffer.array();
				buffer = ByteBuffer.wrap(new byte[nextInput.length + preBuffer.length]);
				
				buffer.put(preBuffer);
				buffer.put(nextInput);
				buffer.flip();
				preBuffer = null;
			}
			
			int inputRemaining = buffer.remaining();
			
			// The third byte carries the frame length, so a new frame cannot be sized with fewer
			// than 3 bytes.
			if (currentResponse == null && inputRemaining < 3) {
				// In this case already the first frame is incomplete.
				preBuffer = new byte[inputRemaining];
				buffer.get(preBuffer);
				return;
			}

			// There is a new frame to deal with.
			// Its length is only known once the first 3 bytes are received.
			if (currentResponse == null) {
				// Frame size is the 3 header bytes, plus the unsigned length byte (0 to 255), plus
				// 1 trailing byte. A length byte of 0x05 gives 9 bytes.
				byte[] firstThreeBytes = new byte[3];
				buffer.get(firstThreeBytes);

				// Initialize current response IsoBlockFrame			
				currentResponse = new byte[4 + ByteHelper.signedByteToUnsigned(firstThreeBytes[2])];

				// Copy the first 3 bytes to the newly initialized currentResponse array.
				System.arraycopy(firstThreeBytes, 0, currentResponse, 0, 3);

				// The array has already been initialized and the first 3 bytes already written.
				// Thus we have written 3 bytes into the currentResponse array and we can start
				// the next offset at index=3.
				offset = 3;
			} 

			
			// Take at most what the current frame still needs. Any surplus starts the next frame
			// on the next loop pass.
			int remaining = buffer.remaining();

			// At this point we make sure that there is something to
			// fill in to the currentReponse.
			byte[] next = new byte[Math.min(remaining, currentResponse.length - offset)];
			buffer.get(next);

			// Copy the newly received block of bytes to the current frame
			System.arraycopy(next, 0, currentResponse, offset, next.length);

			// Move the offset pointer past the bytes just written.
			offset += next.length;
			
			// A partial frame persists across process calls until its last byte arrives.
			if (offset == currentResponse.length) {
				// Current frame is complete. We can safely add it to the queue.
				IsoBlockFrame frame = IsoBlockFrame.deserialize(currentResponse);
				completeFrames.add(frame);
				
				// Reset the reader so that it can be ready to start reading the next frame.
				currentResponse = null;
				offset = 0;
			}

		} while (buffer.hasRemaining());
	}
	
}
