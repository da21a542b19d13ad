/*
 * Contract for an asynchronous step: start runs it against a transaction context and reports the
 * outcome through the listener, and abort asks a running step to stop.
 */
package io.mpos.steps.tipping;

import io.mpos.steps.TransactionProcessContext;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

public interface TippingStep {

    void start(TransactionProcessContext context, SuccessFailureListener successFailureListener);

    void abort();
}
