package io.mpos.shared.concurrent;

import bolts.Task;

import io.mpos.shared.helper.Log;

import java.util.concurrent.Callable;

public class ConcurrentHelper {

    private final static String TAG = "ConcurrentHelper";

    /**
     * Logs the exception and hands it to the default uncaught exception handler from within a task.
     */
    public static void throwUncaughtExceptionOnMainThread(final Exception pException) {
        // The returned task is not kept, so callers get no result or failure back from this call.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() {
                Log.e(TAG, " Oops. An uncaught exception=", pException);
                // Uses the process-wide default handler, not the current thread's own handler.
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                handler.uncaughtException(Thread.currentThread(), pException);
                return null;
            }
        });
    }

}
