package io.mpos.shared.helper;

import bolts.Task;

import io.mpos.internal.callback.SignatureImageHelper;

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
    public static long MILLISECONDS_PER_MINUTE = 60 * 1000;

    public static String createRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Runs on Bolts' shared background executor, or on the calling thread when synchronous
     * execution is enforced. The Future carries the callable's result or exception.
     */
    public static <T> Future<T> runAsync(Callable<T> task) {
        if (ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD) {
            FutureTask<T> future = new FutureTask<T>(task);
            future.run();
            return future;
        }
        return Task.BACKGROUND_EXECUTOR.submit(task);
    }

    /**
     * The decoded bytes are read as UTF-8. null input gives null.
     */
    public static String decodeBase64(String base64) {
        if (base64 == null) return null;
        byte[] bytes = SignatureImageHelper.decode(base64, SignatureImageHelper.DEFAULT);
        try {
            return new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException ignored) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            Log.e(TAG, "wtf utf-8 isn't supported???");
        }
        return null;
    }

    /**
     * Unlike decodeBase64, an empty string also gives null here.
     */
    public static byte[] decodeBase64AsBytes(String base64) {
        if (base64 == null || base64.length() == 0) {
            return null;
        } else {
            return SignatureImageHelper.decode(base64, SignatureImageHelper.DEFAULT);
        }
    }

    public static String encodeBase64(String s) {
        if (s == null) return null;
        try {
            byte[] data = s.getBytes("utf-8");
            return SignatureImageHelper.encode(data, SignatureImageHelper.DEFAULT);
        } catch (UnsupportedEncodingException ignored) {
            Log.e(TAG, "wtf utf-8 isn't supported???");
        }
        return null;
    }

    public static String encodeBase64(byte[] data) {
        if (data == null) return null;
        return SignatureImageHelper.encode(data, SignatureImageHelper.DEFAULT);
    }

    /**
     * A negative size or null character gives "", and so does size 0. Longer strings repeat whole:
     * size 3 with "ab" gives "ababab".
     */
    public static String fillStringWithCharacter(int size, String character) {
        if (size < 0 || character == null) return "";

        StringBuilder builder = new StringBuilder(size);

        for (int i = 0; i < size; i++) {
            builder.append(character);
        }

        return builder.toString();
    }

    /**
     * Pads with "" up to requiredSize; for example ["a"] with 3 gives ["a", "", ""]. Null elements
     * in the input are kept. With a null array, a negative size throws NegativeArraySizeException.
     */
    public static String[] ensureStringArrayWithSize(String[] array, int requiredSize) {
        // when there is no array given we create an array of empty strings
        if (array == null) {
            String[] emptyArray = new String[requiredSize];
            for (int i = 0; i < requiredSize; i++) {
                emptyArray[i] = "";
            }
            return emptyArray;
        }

        // When the array is bigger than what is required we fail
        if (array.length > requiredSize) {
            // The message has no separators, e.g. "...required size.required:3given:4".
            throw new RuntimeException("The array size is greater than the required size." +
                    "required:" + requiredSize + "given:" + array.length);
        }

        // When the array is already the required size we do nothing here.
        if (array.length == requiredSize) {
            // The caller's array itself is returned, not a copy.
            return array;
        }

        // When we have a smaller array we create a new array with the correct size and fill in what is good.
        // we then fill in the rest with ""
        String[] newArray = new String[requiredSize];
        int originalArraySize = array.length;
        for (int i = 0; i < requiredSize; i++) {
            if (i < originalArraySize) {
                newArray[i] = array[i];
            } else {
                newArray[i] = "";
            }
        }
        return newArray;
    }

    public static void setEnforceSynchronousExecutionOnSameThread(boolean enabled) {
        ENFORCE_SYNCHRONOUS_EXECUTION_ON_SAME_THREAD = enabled;
    }

    /**
     * True when value is one of the given constants.
     */
    public static <T extends Enum<T>> boolean isInEnum(T value, T[] values) {
        return java.util.Arrays.asList(values).contains(value);
    }
}
