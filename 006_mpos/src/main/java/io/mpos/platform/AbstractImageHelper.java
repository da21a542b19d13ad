package io.mpos.platform;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;

public abstract class AbstractImageHelper {
    /**
     * Upper bound in pixels for the longer side after resizing. Images at or below it keep their
     * size.
     */
    private static final int HIGHEST_DIMENSION = 960;
    private static final String NO_IMAGE_ERROR = "The provided image is null";
    private static final String COMPRESSING_MESSAGE_LOG = "Compressing image";
    private static final String SUCCESSFUL_COMPRESSION_LOG_MESSAGE = "Compression finished: initial size %d B, final size %d B, compression time %d ms";
    /**
     * Estimated base64 growth per byte. Plain base64 yields 4 characters per 3 bytes (about 1.33),
     * so this estimate errs slightly high.
     */
    private static final double BASE64_FACTOR = 1.37;
    private static final int BASE64_HEADER_LENGTH = 814;
    /**
     * 1.5 * 1024 * 1024.
     */
    private static final int MAXIMUM_BASE64_LENGTH = 1_572_864; // 1.5 MB
    private static final String BASE64_TOO_BIG_ERROR = "The provided image is too big. Its base64 encoding is higher than 1.5 MB";
    protected static final Profiler profiler = Profiler.getInstance();
    protected static final String RESIZING_START_LOG = "Resizing BufferedImage from %f X %f started";
    protected static final String RESIZING_STOP_LOG = "Resizing BufferedImage to %d X %d successful";
    protected static final String ERROR_CLOSING_OUTPUTSTREAM = "Error closing output stream";

    private String TAG;

    public AbstractImageHelper(String tag) {
        TAG = tag;
    }

    /**
     * Validates the input image and compresses it.  It also validates the result to make sure it complies with the maximum size requirements
     *
     * @param sourceImage image file bytes to be compressed
     * @return the compressed image file bytes
     */
    public byte[] compressImage(byte[] sourceImage) {
        // startCompression throws when sourceImage is null, so the sourceImage.length read below
        // is only reached with an image.
        startCompression(sourceImage);
        long start = System.nanoTime();
        byte[] image = internalCompressImage(sourceImage);
        long stop = System.nanoTime();
        stopCompression(sourceImage.length, image.length, start, stop);
        // The limit is checked on the compressed output, after the success log, so a compressed
        // image can still be rejected here.
        failIfBase64ForImageSurpassesLimit(image.length);
        return image;
    }

    protected abstract byte[] internalCompressImage(byte[] sourceImage);

    /**
     * Utility method to calculate the new size of the buffered image if compression is required.
     *
     * @param originalWidth the original image width
     * @param originalHeight the original image height
     * @return a {@code ResizedDimensions} containing the new width and height.
     */
    protected ResizedDimensions resizeDimensions(double originalWidth, double originalHeight) {
        double ratio = originalWidth / originalHeight;

        // if no image exceeds the maximum allowed size, we just return the original size
        if (Math.max(originalWidth, originalHeight) <= HIGHEST_DIMENSION) {
            return new ResizedDimensions(originalWidth, originalHeight);
        }

        double newWidth;
        double newHeight;

        if (originalWidth > originalHeight) {
            newWidth = HIGHEST_DIMENSION;
            // The cast truncates the derived side toward zero. Example: 2000 x 1000 gives ratio 2,
            // so the result is 960 x 480.
            newHeight = (int) (newWidth / ratio);
        } else {
            // equal width and height also end up here and are scaled by height
            newHeight = HIGHEST_DIMENSION;
            // Example: 1500 x 3000 gives ratio 0.5, so the result is 480 x 960.
            newWidth = (int) (newHeight * ratio);
        }

        return new ResizedDimensions(newWidth,newHeight);
    }

    /**
     * Holds doubles, though a resized side is whole. The unresized path passes the original values
     * through unchanged.
     */
    protected class ResizedDimensions {
        private double width;
        private double height;

        public ResizedDimensions(double width, double height) {
            this.width = width;
            this.height = height;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }
    }

    private void failIfBase64ForImageSurpassesLimit(long imageSize) {
        // With 1.37 per byte plus 814, a compressed image of 1,147,482 bytes or more exceeds the
        // limit (1,147,482 * 1.37 + 814 ≈ 1,572,864.3).
        double base64Size = imageSize * BASE64_FACTOR + BASE64_HEADER_LENGTH;
        boolean isTooBig = base64Size > MAXIMUM_BASE64_LENGTH;

        if (isTooBig) {
            logErrorAndFail(BASE64_TOO_BIG_ERROR);
        }
    }

    /**
     * Always throws MposRuntimeException, so the byte[] return value is never produced.
     */
    private byte[] logErrorAndFail(String message) {
        Log.e(TAG, message);
        profiler.endMeasurementWithError(Profiler.Category.IMAGE_COMPRESSION, message);
        throw new MposRuntimeException(new DefaultMposError(ErrorType.TRANSACTION_ACTION_ERROR, message));
    }

    private void startCompression(byte[] sourceImage) {
        Log.i(TAG, COMPRESSING_MESSAGE_LOG);
        profiler.beginMeasurement(Profiler.Category.IMAGE_COMPRESSION, COMPRESSING_MESSAGE_LOG);

        // The measurement has already begun at this point, so the failure closes it with an error.
        if (sourceImage == null) {
            logErrorAndFail(NO_IMAGE_ERROR);
        }
    }

    private void stopCompression(long initialSize, long finalSize, double start, double stop) {
        // Nanoseconds to milliseconds. The long cast in the message truncates, e.g. 25,400,000 ns
        // is logged as 25 ms.
        double duration = (stop-start) / 1_000_000;
        String finalMessage = String.format(SUCCESSFUL_COMPRESSION_LOG_MESSAGE, initialSize, finalSize, (long) duration);
        profiler.endMeasurement(Profiler.Category.IMAGE_COMPRESSION, finalMessage);
        Log.i(TAG, finalMessage);
    }
}
