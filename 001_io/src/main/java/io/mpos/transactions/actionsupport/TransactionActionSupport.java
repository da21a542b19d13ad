package io.mpos.transactions.actionsupport;

/**
 * Data that comes with a required {@link io.mpos.transactions.TransactionAction}, for the
 * integrator to answer it.
 */
public interface TransactionActionSupport {
}
