/*
 * Turns a Bolts continuation into failure reporting. When the preceding task is cancelled or
 * faulted, then wraps its error in an internal-inconsistency MposError and hands it to a
 * FailureListener. The three factories bind that listener to a result callback, an HTTP service
 * listener, or an account callback together with its transaction. A successful task triggers no
 * callback, and then returns null in every case.
 */
package io.mpos.network.sydatra.support;

import bolts.Continuation;
import bolts.Task;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.provider.service.callback.AccountCallback;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.Transaction;

public class FailureContinuation<T, K> implements Continuation<T, K> {

    private final String description;
    private final FailureListener listener;

    public FailureContinuation(String description, FailureListener failureListener) {
        this.description = description;
        this.listener = failureListener;
    }

    public static <T> FailureContinuation forCallback(final String description, final ResultCallback<?> resultCallback) {
        return new FailureContinuation<T, Object>(description, new FailureListener() {

            @Override
            public void onFailure(MposError error) {
                resultCallback.onFailure(error);
            }
        });
    }

    public static <T> FailureContinuation forHttpListener(final String description, final HttpServiceListener<T> httpServiceListener) {
        return new FailureContinuation<T, Object>(description, new FailureListener() {

            @Override
            public void onFailure(MposError error) {
                // A task failure has no HTTP response object, so null is passed as the first
                // argument.
                httpServiceListener.onHTTPServiceFailure(null, error);
            }
        });
    }


    public static <T> FailureContinuation forTransactionCallback(final String description, final Transaction transaction, final AccountCallback callback) {
        return new FailureContinuation<T, Object>(description, new FailureListener() {

            @Override
            public void onFailure(MposError error) {
                callback.failure(transaction, error);
            }
        });
    }

    @Override
    public K then(Task<T> task) {
        // Cancelled and faulted tasks are reported the same way.
        if (task.isCancelled() || task.isFaulted()) {
            // For example, the description "Voiding" gives "Voiding failed with an error: "
            // followed by the task error's text.
            DefaultMposError error = new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, String.format("%s failed with an error: %s", description, task.getError()));
            // The task's error is also added to the MposError itself, so it goes with the message
            // text.
            error.add(task.getError());
            listener.onFailure(error);
        }
        // The continuation never produces a value, so the next task in the chain receives null.
        return null;
    }
}
