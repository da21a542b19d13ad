package io.mpos.shared.helper;

import bolts.Task;

import io.mpos.internal.cache.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A Helper providing some convenience functions.
 */
public class Helper {

    private static final String TAG = "Helper";
    private static boolean ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD = false;
    private static ExecutorService mExecutor = Executors.newFixedThreadPool(5);
    /**
     * 1000 × 60 = 60000.
     */
    public static long MILLISECONDS_PER_MINUTE = 1000l * 60l;

    public static String createRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Runs on the shared Bolts background executor, or on the calling thread when synchronous
     * execution is enforced; the future gives the callable's result or exception.
     */
    public static <T> Future<T> runAsync(final Callable<T> callable) {
        if (ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD) {
            FutureTask<T> task = new FutureTask<T>(callable);
            task.run();
            return task;
        }
        return Task.BACKGROUND_EXECUTOR.submit(callable);
    }

    /**
     * Decodes to UTF-8 text; null input gives null.
     */
    public static String decodeBase64(String in) {
        if (in == null) {
            return null;
        }

        byte[] bytes = Base64Codec.decode(in, 0);

        try {
            return new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "wtf utf-8 isn't supported???");
        }

        return null;
    }

    /**
     * Unlike decodeBase64, an empty string also gives null.
     */
    public static byte[] decodeBase64AsBytes(String in) {
        if (in == null || in.length() == 0) {
            return null;
        }
        return Base64Codec.decode(in, 0);
    }

    /**
     * Encodes the UTF-8 bytes of the string; null input gives null.
     */
    public static String encodeBase64(String in) {
        if (in == null) {
            return null;
        }

        try {
            return Base64Codec.encode(in.getBytes("utf-8"), 0);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "wtf utf-8 isn't supported???");
        }

        return null;
    }

    public static String encodeBase64(byte[] in) {
        if (in == null) {
            return null;
        }

        return Base64Codec.encode(in, 0);
    }

    /**
     * @param length - the number of characters you want in your string
     * @param filler - the string you want to use to fill. Will have as meny occurances as length
     * @return - a string of the given length with the filler repeated to the max length
     * (or an empty string if length is < 0 or filler is null)
     */
    public static String fillStringWithCharacter(int length, String filler) {
        // The filler is appended length times, so the result has length × filler length
        // characters, e.g. (3, "ab") gives "ababab". Length 0 gives "".
        if (length < 0 || filler == null) {
            return "";
        }

        StringBuilder ret = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            ret.append(filler);
        }

        return ret.toString();
    }

    /**
     * Ensures the array to be with the wanted size. If the array has less items than the requested size, that's meant
     * to be filled with empty strings. IF the size provided is lesser, an exception is thrown
     *
     * @param array the string array to be ensured
     * @param size the desired size
     * @return the good array.
     * @throws RuntimeException if the given array has more items than the requested size
     */
    public static String[] ensureStringArrayWithSize(String[] array, int size) {
        // A null array gives size empty strings; a negative size throws.
        if (null == array) {
            array = new String[size];
            for (int i = 0; i < size; i++) {
                array[i] = "";
            }
            return array;
        }

        if (array.length > size) {
            throw new RuntimeException("The array size is greater than the required size." + "required:" + size + "given:" + array.length);
        }

        // Returned as is, not copied, so callers share the array.
        if (array.length == size) {
            return array;
        }

        // Shorter arrays are copied and padded with "", e.g. ["a"] with size 3 gives ["a", "",
        // ""]. Null elements are kept.
        String[] ret = new String[size];
        int index = 0;
        for (index = 0; index < size; index++) {
            if (index < array.length) {
                ret[index] = array[index];
            } else {
                ret[index] = "";
            }
        }
        return ret;
    }

    /**
     * Sets the flag for enforcing synchronous execution on the calling thread.
     */
    public static void setEnforceSynchronousExecutionOnSameThread(boolean enforceSynchronousExecution) {
        Helper.ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD = enforceSynchronousExecution;
    }
}
