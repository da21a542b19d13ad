package io.mpos.internal.processing.callback;

/**
 * The processing callback of a workflow that also looks transactions up, under its own name so that
 * it does not clash with the lookup's result callback.
 */
public interface TransactionProcessingCallback extends TransactionResultCallback {
}
