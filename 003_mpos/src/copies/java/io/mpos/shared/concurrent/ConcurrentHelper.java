/*
 * Logs the given exception as an error and then passes it, with the current thread, to the JVM's
 * default uncaught exception handler, running both steps inside a callable given to Bolts'
 * Task.call.
 */
package io.mpos.shared.concurrent;

import bolts.Task;

import io.mpos.shared.helper.Log;

import java.util.concurrent.Callable;

public class ConcurrentHelper {

    private static final String TAG = "ConcurrentHelper";

    public static void throwUncaughtExceptionOnMainThread(final Exception exception){
        bolts.Task.call(new Callable<Object>() {
            @Override
            public Object call() {
                Log.e(TAG," Oops. An uncaught exception="+exception);
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                return null;
            }

        });

    }
}
