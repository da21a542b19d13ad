/*
 * Static utilities shared by the SDK: random UUID strings, a switchable way to run callables in
 * the background, Base64 conversion through Base64Codec with the string variants using UTF-8, and
 * string and array padding helpers. runAsync reads the
 * ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD flag on every call. So
 * setEnforceSynchronousExecutionOnSameThread changes how later calls run without affecting futures
 * already returned.
 */
package io.mpos.shared.helper;

import bolts.Task;

import io.mpos.internal.util.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class Helper {

    private static final String TAG = "Helper";

    private static boolean ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD = false;

    private static ExecutorService mExecutor = Executors.newFixedThreadPool(5);

    public static String createRandomUUID() {
        return UUID.randomUUID().toString();
    }

    public static <T> Future<T> runAsync(Callable<T> callable) {
        // With the flag set, the callable runs to completion on the caller's thread before the
        // future is returned. An exception it throws is kept in the FutureTask and rethrown by
        // get() as ExecutionException, just as on the background path.
        if (ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD) {
            // Runs on the calling thread and returns an already completed future.
            FutureTask<T> task = new FutureTask<T>(callable);
            task.run();
            return task;
        }
        // Otherwise the callable goes to the Bolts background executor, and the returned future
        // may still be pending.
        return Task.BACKGROUND_EXECUTOR.submit(callable);
    }

    public static long MILLISECONDS_PER_MINUTE = 60000; // 60 x 1000

    public static String decodeBase64(String base64EncodedString) {
        if (base64EncodedString == null) {
            return null;
        }
        // Decodes with flag 0 and reads the bytes as UTF-8; an empty input string is decoded,
        // unlike in decodeBase64AsBytes, which returns null for it.
        byte[] decodedBytes = Base64Codec.decode(base64EncodedString, 0);

        String encoding = "utf-8";
        try {
            return new String(decodedBytes, encoding);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "wtf " + encoding + " isn't supported???");
            return null;
        }
    }

    public static byte[] decodeBase64AsBytes(String base64EncodedString) {
        if (base64EncodedString == null || base64EncodedString.length() == 0) {
            return null;
        }
        byte[] decodedBytes = Base64Codec.decode(base64EncodedString, 0);
        return decodedBytes;
    }

    public static String encodeBase64(String stringToBeEncoded) {
        if (stringToBeEncoded == null) {
            return null;
        }
        String encoding = "utf-8";

        try {
            // Encodes the UTF-8 bytes of the string, so decodeBase64 reverses it.
            return Base64Codec.encodeToString(stringToBeEncoded.getBytes(encoding), 0);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "wtf " + encoding + " isn't supported???");
            return null;
        }
    }

    public static String encodeBase64(byte[] arrayToBeEncoded) {
        if (arrayToBeEncoded == null) {
            return null;
        }
        return Base64Codec.encodeToString(arrayToBeEncoded, 0);
    }

    public static String fillStringWithCharacter(int length, String character) {
        // A negative length or a null character gives an empty string. The character argument may
        // be longer than one char and is repeated whole: length 3 and "ab" give "ababab".
        if (length < 0 || character == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(character);
        }
        return builder.toString();
    }

    /**
     * Pads the given array with empty strings up to the given size.
     * 
     * @param array the array to pad, may be null
     * @param size the required size
     * @return array with exactly the given size
     * @throws RuntimeException if the given array is larger than the required size
     */
    public static String[] ensureStringArrayWithSize(String[] array, int size) {
        // recreate array to size required.
        if (null == array) {
            String[] newArr = new String[size];
            for (int i = 0; i < size; i++) {
                newArr[i] = "";
            }
            return newArr;
        }

        // if user send us the array that is more than required.
        if (array.length > size) {
            throw new RuntimeException("The array size is greater than the required size."
                    + "required:" + size + "given:" + array.length);
        } else if (array.length == size) {
            // An array of exactly the right size is returned as the same instance, not a copy, so
            // the caller's array may end up shared.
            return array;
        }

        String[] newArr = new String[size];
        // apply values of the given array.
        int arrayCount = array.length;
        // Copies the existing entries and fills the rest with "": {"a"} with size 3 becomes {"a",
        // "", ""}.
        for (int i = 0; i < size; i++) {
            if (i < arrayCount) {
                newArr[i] = array[i];
            } else {
                newArr[i] = "";
            }
        }
        return newArr;
    }

    public static void setEnforceSynchronousExecutionOnSameThread(
            boolean isEnforceSynchronousExecutionOnSameThread) {
        ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD = isEnforceSynchronousExecutionOnSameThread;
    }
}
