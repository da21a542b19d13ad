package io.mpos.payment.callbacks;

import io.mpos.errors.MposError;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * No-op base for step callbacks. A subclass overrides only the outcomes it handles, and every
 * other outcome is silently dropped.
 */
public class EmptyWorkflowCallback {
    public void onFinished() {

    }

    public void onConfirmed() {

    }

    public void onProceed() {

    }

    public void onTransactionsUpdated(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {

    }

    public void onRejected() {

    }

    public void onFailed(MposError error) {

    }

    public void onTimeout() {

    }

    public void onCancelled() {

    }

    public void onError(MposError error) {

    }
}
